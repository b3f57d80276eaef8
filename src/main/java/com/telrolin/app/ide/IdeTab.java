package com.telrolin.app.ide;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;

/**
 * Interface comum para as abas do IDE.
 */
public interface IdeTab {
    /**
     * Every tab receives its area as x, y, w and h on each update and render call.
     */
    void update(Input input, int x, int y, int w, int h);
    void render(Display display, int x, int y, int w, int h);
    void onTabSelected();
}
