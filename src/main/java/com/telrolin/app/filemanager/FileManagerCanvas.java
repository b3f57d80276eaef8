/*
 * Adapts the Widget interface to two optional callbacks: render forwards the Display to onRender
 * and handleInput forwards the Input to onUpdate.
 */
package com.telrolin.app.filemanager;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;

public class FileManagerCanvas implements Widget {
    /**
     * When null, the matching Widget call does nothing.
     */
    public java.util.function.Consumer<Display> onRender;
    public java.util.function.Consumer<Input> onUpdate;
    
    public FileManagerCanvas(int w, int h) {}
    
    @Override
    public void render(Display g) {
        if (onRender != null) onRender.accept(g);
    }
    
    @Override
    public void handleInput(Input input) {
        if (onUpdate != null) onUpdate.accept(input);
    }
}
