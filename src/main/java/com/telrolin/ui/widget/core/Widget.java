/*
 * Contract for UI elements: each must render to a Display. Input handling is optional and ignored
 * by default.
 */
package com.telrolin.ui.widget.core;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;

public interface Widget {
    void render(Display d);
    default void handleInput(Input in) {}
}
