/*
 * Vertical layout with host-set render and input hooks plus key-code constants; drawing calls the
 * hook before the children, while input reaches the children before the hook.
 */
package com.telrolin.app.shortcutcreator;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.util.function.Consumer;

public class ShortcutCreatorCanvas extends VerticalArrangement {
    public Consumer<Display> onRender;
    public Consumer<Input> onUpdate;

    public static final int KEY_ESC = 27, KEY_ENTER = 10, KEY_BACKSPACE = 8;
    public static final int KEY_UP = 38, KEY_DOWN = 40, KEY_LEFT = 37, KEY_RIGHT = 39;

    public ShortcutCreatorCanvas(int left, int top, int width, int height) {
        super(left, top, width, height);
        AlignHorizontal = 3;
        AlignVertical = 2;
    }

    @Override
    public void render(Display g) {
        if (onRender != null) onRender.accept(g);
        super.render(g);
    }

    @Override
    public void handleInput(Input in) {
        // Children get this input first, so the hook runs after the widgets have handled it.
        super.handleInput(in);
        if (onUpdate != null) onUpdate.accept(in);
    }
}
