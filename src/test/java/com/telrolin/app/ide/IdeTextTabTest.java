package com.telrolin.app.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.core.api.Display;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

class IdeTextTabTest {

    /** Caret at the end of line 7, then the text is replaced by one empty line (Excluir): the caret stands at 1:1. */
    @Test
    void aShorterTextTakesTheCaretInsideIt() {
        Display display = new SwingDisplay(new Dimension(960, 640));
        SwingInput in = new SwingInput();
        IdeTextTab tab = new IdeTextTab(FakeDevices.os((name, a) -> name.equals("getDisplay") ? display : null),
                new ArrayList<>(List.of("a", "b", "c", "d", "e", "f", "}")));
        for (int i = 0; i < 7; i++) {
            in.injectKey(i < 6 ? 40 : 39, '\0');   // six times down, once right: 7:2
            tab.update(in, 0, 84, 480, 236);
        }
        List<String> empty = new ArrayList<>(List.of(""));
        tab.setTextLines(empty);
        tab.render(display, 0, 84, 480, 236);
        in.injectKey('x', 'x');
        tab.update(in, 0, 84, 480, 236);
        assertEquals(List.of("x"), empty);
    }
}
