package com.telrolin.ui.widget.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrolin.core.api.Input;
import com.telrolin.ui.FakeDevices;

import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextFieldTest {

    @Test
    void enterSubmitsTheCharactersTypedInTheSameFrame() {
        TextField field = new TextField(0, 0, 200, 30);
        field.focused = true;
        String[] sent = {null};
        field.onEnter = () -> sent[0] = field.Text;

        // "oi" typed and Enter pressed before the next frame: keys 0, 0, ENTER beside chars 'o', 'i', 0
        ArrayDeque<Integer> keys = new ArrayDeque<>(List.of(0, 0, KeyEvent.VK_ENTER));
        ArrayDeque<Character> chars = new ArrayDeque<>(List.of('o', 'i', (char) 0));
        Input mouse = FakeDevices.mouse(0, 0, false, 0);
        Input in = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[]{Input.class}, (p, m, a) ->
                m.getName().equals("getNextKey") ? (Object) (keys.isEmpty() ? 0 : keys.poll())
                : m.getName().equals("getNextChar") ? (Object) (chars.isEmpty() ? (char) 0 : chars.poll())
                : m.invoke(mouse, a));
        field.handleInput(in);

        assertEquals("oi", sent[0]);
    }
}
