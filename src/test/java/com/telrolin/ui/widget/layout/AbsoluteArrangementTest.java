package com.telrolin.ui.widget.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;

import org.junit.jupiter.api.Test;

class AbsoluteArrangementTest {

    @Test
    void clickWhoseCallbackAddsAComponentDoesNotCrash() {
        AbsoluteArrangement tree = new AbsoluteArrangement(0, 0, 480, 320);
        Button ok = new Button(10, 10, 100, 30, "OK", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
        ok.onClick = () -> tree.addComponent(new Label(10, 60, 200, "Salvo"));
        tree.addComponent(ok);
        tree.addComponent(new Label(10, 100, 200, "Pronto"));

        tree.handleInput(FakeDevices.mouse(20, 20, true, 0));

        assertEquals(3, tree.children.size());
    }
}
