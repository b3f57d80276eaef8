package com.telrolin.app.other;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * OtherCanvas - Container widget that runs optional render/input handlers
 * and then forwards rendering and input to its child components.
 */
public class OtherCanvas implements Widget {
    public int x, y, w, h;
    public List<Widget> components = new ArrayList<>();

    // Event handlers
    public Consumer<Display> onRender;
    public Consumer<Input> onHandleInput;

    public OtherCanvas(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void addComponent(Widget widget) {
        components.add(widget);
    }

    public void clearComponents() {
        components.clear();
    }

    @Override
    public void render(Display display) {
        // Fire custom render if attached
        if (onRender != null) {
            onRender.accept(display);
        }
        // Render all children over a copy of the list
        List<Widget> componentsCopy = new ArrayList<>(components);
        for (Widget w : componentsCopy) {
            w.render(display);
        }
    }

    @Override
    public void handleInput(Input input) {
        // The canvas handler sees the input before any child does, as in render().
        if (onHandleInput != null) {
            onHandleInput.accept(input);
        }
        // Iterating over a copy lets a handler or child add or remove children during the pass
        // without a ConcurrentModificationException. Such changes take effect on the next call.
        List<Widget> componentsCopy = new ArrayList<>(components);
        for (Widget w : componentsCopy) {
            w.handleInput(input);
        }
    }
}
