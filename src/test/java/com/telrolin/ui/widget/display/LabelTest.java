package com.telrolin.ui.widget.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.ui.FakeDevices;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LabelTest {

    private static List<String> render(Label l) {
        List<String> out = new ArrayList<>();
        l.render(FakeDevices.display(out));
        return out;
    }

    @Test
    void wrapsAtWordsBreaksLongWordsAndTakesTheHeightOfItsLines() {
        Label l = new Label(10, 20, 60, "aaa bbb ccc dddd abcdefghijklmno");
        l.WordWrap = true;
        assertEquals(List.of("10,20:aaa bbb", "10,39:ccc dddd", "10,58:abcdefghij", "10,77:klmno"), render(l));
        assertEquals(4 * 19, l.Height);
    }

    @Test
    void endsTooLongTextWithEllipsisUnlessDisabled() {
        Label l = new Label(0, 20, 60, "abcdefghijklmnop");
        assertEquals(List.of("0,20:abcdefg..."), render(l));
        l.disableEllipsis = true;
        assertEquals(List.of("0,20:abcdefghijklmnop"), render(l));

        Label w = new Label(0, 0, 60, "aaa bbb ccc ddd eee fff");
        w.WordWrap = true;
        w.Height = 38;
        assertEquals(List.of("0,13:aaa bbb", "0,32:ccc ddd..."), render(w));
    }

    @Test
    void alignsInItsWidthAndCentresVerticallyInItsHeight() {
        Label l = new Label(100, 50, 120, "abc");
        l.TextAlignment = 2;
        assertEquals(List.of("202,50:abc"), render(l));
        l.TextAlignment = 0;
        l.centered = true;
        l.Height = 30;
        assertEquals(List.of("151,69:abc"), render(l));
    }
}
