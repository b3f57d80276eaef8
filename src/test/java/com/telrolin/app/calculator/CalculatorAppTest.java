/*
 * Drives the calculator through a real Swing display and input. It types an expression, presses
 * Enter, then reads the private history list by reflection to check that one Enter adds exactly
 * one entry.
 */
package com.telrolin.app.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.desktop.swing.SwingInput;
import com.telrolin.ui.FakeDevices;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.List;

class CalculatorAppTest {

    /** Typed 7/2 and Enter (a key code 10 and a char '\n', as Swing gives them): one result, one history line. */
    @Test
    void enterComputesOnce() throws Exception {
        Display display = new SwingDisplay(new Dimension(960, 640));
        SwingInput in = new SwingInput();
        // The lambda answers only getDisplay and getInput and returns null for any other method
        // name.
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getDisplay") ? display : name.equals("getInput") ? in : null);
        CalculatorApp app = new CalculatorApp();
        app.init(os);
        for (char c : "7/2".toCharArray()) in.injectKey(c, c);
        app.getScreen().handleInput(in);
        // Key code 10 and the newline char arrive together as one Swing Enter event, and the
        // assertion below expects them to count once, not twice.
        in.injectKey(10, '\n');
        app.getScreen().handleInput(in);
        Field history = CalculatorApp.class.getDeclaredField("history");
        history.setAccessible(true);
        assertEquals(1, ((List<?>) history.get(app)).size(), history.get(app).toString());
    }
}
