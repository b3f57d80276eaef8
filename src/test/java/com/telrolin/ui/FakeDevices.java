package com.telrolin.ui;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BiFunction;

/** Test devices: a Display with 6 px per character that records print() calls, and a mouse-only Input. */
public final class FakeDevices {

    private FakeDevices() {}

    /** print(text, x, y) is recorded as "x,y:text". */
    public static Display display(List<String> printed) {
        return (Display) Proxy.newProxyInstance(Display.class.getClassLoader(), new Class<?>[]{Display.class}, (p, m, a) -> {
            switch (m.getName()) {
                // Width is 6 px per character: null is 0, "abc" is 18.
                case "getTextWidth": return a[0] == null ? 0 : ((String) a[0]).length() * 6;
                case "getWidth": return 480;
                case "getHeight": return 320;
                case "print": printed.add(a[1] + "," + a[2] + ":" + a[0]); return null;
                // Any other call returns 0 when it returns int, otherwise null.
                default: return m.getReturnType() == int.class ? 0 : null;
            }
        });
    }

    /** Mouse at (x, y); clearBuffer() releases the press; the wheel amount is read once. */
    public static Input mouse(int x, int y, boolean pressed, int scroll) {
        // One-element arrays let the handler change press and wheel state between calls.
        boolean[] down = {pressed};
        int[] wheel = {scroll};
        return (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[]{Input.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getMouseX": return x;
                case "getMouseY": return y;
                case "isMousePressed": return down[0];
                case "clearBuffer": down[0] = false; return null;
                // The scroll amount is reported once, then 0 until a new fake is made.
                case "getMouseScroll": int s = wheel[0]; wheel[0] = 0; return s;
                default:
                    Class<?> r = m.getReturnType();
                    // Each primitive return type gets its zero value, because a proxy may not hand
                    // back null for a primitive.
                    return r == boolean.class ? false : r == int.class ? (Object) 0 : r == char.class ? (Object) (char) 0 : null;
            }
        });
    }

    /** A system answering each call by its name; a null answer is false, 0 or null by the return type. */
    public static OperatingSystem os(BiFunction<String, Object[], Object> answer) {
        return (OperatingSystem) Proxy.newProxyInstance(OperatingSystem.class.getClassLoader(), new Class<?>[]{OperatingSystem.class}, (p, m, a) -> {
            Object r = answer.apply(m.getName(), a);
            Class<?> t = m.getReturnType();
            // A test's answer need only cover the calls it cares about; everything else falls to
            // these defaults.
            return r != null ? r : t == boolean.class ? false : t == int.class ? (Object) 0 : null;
        });
    }
}
