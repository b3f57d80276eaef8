package com.telrolin.app.launcher;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;

/**
 * Widget wrapper that delegates rendering and input handling to LauncherApp's
 * legacy renderer and input handler.
 */
public class LauncherCanvas implements Widget {

    public LauncherApp app;

    public LauncherCanvas(LauncherApp app, int W, int H) {
        this.app = app;
    }

    /**
     * Both overrides forward to the app given at construction, so it must be non-null before the
     * first render or input.
     */
    @Override
    public void render(Display d) {
        app.renderLauncher();
    }

    @Override
    public void handleInput(Input in) {
        app.legacyHandleInput(in);
    }
}
