/*
 * Vertical layout whose optional hooks run before the inherited drawing and input handling,
 * letting a host draw or react first.
 */
package com.telrolin.app.settings;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.util.function.Consumer;

public class SettingsCanvas extends VerticalArrangement {
    public Consumer<Display> onRender;
    public Consumer<Input> onUpdate;

    public SettingsCanvas(int w, int h) {
        // Starts 58 pixels down and shortens by 58 so the bottom edge stays at h.
        super(0, 58, w, h - 58);
    }

    @Override
    public void render(Display g) {
        if (onRender != null) onRender.accept(g);
        super.render(g);
    }

    @Override
    public void handleInput(Input in) {
        if (onUpdate != null) onUpdate.accept(in);
        super.handleInput(in);
    }
}
