/*
 * Shows a vertical list of full-width buttons, one per added item, each itemHeight tall with no
 * gaps. Items are collected with addItem. The first render or handleInput builds the button tree,
 * and it is reused afterwards, so items added or fields changed later are not shown. Both entry
 * points delegate to the same VerticalArrangement.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.util.ArrayList;
import java.util.List;

public class ActionMenu implements Widget {
    public int x, y, w;

    /**
     * The row height also sets the menu's total height: item count × itemHeight.
     */
    public int itemHeight = 50;

    public static class ActionMenuItem {
        public String icon;
        public String label;
        public int[] color;
        public Runnable onClick;

        public ActionMenuItem(String icon, String label, int[] color,
                              Runnable onClick) {
            this.icon = icon;
            this.label = label;
            this.color = color;
            this.onClick = onClick;
        }
    }

    /**
     * Read only when the tree is built.
     */
    public List<ActionMenuItem> items = new ArrayList<>();
    private VerticalArrangement root;

    public ActionMenu(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    public void addItem(String icon, String label, int[] color,
                        Runnable onClick) {
        items.add(new ActionMenuItem(icon, label, color, onClick));
    }

    /**
     * Each button shows the icon, three spaces and the label. A null item colour falls back to
     * Theme.TEXT_PRIMARY, and the item's onClick is attached directly.
     */
    private void buildTree() {
        root = new VerticalArrangement(x, y, w, items.size() * itemHeight);
        root.Gap = 0;
        for (ActionMenuItem item : items) {
            Button btn = new Button();
            btn.Text = item.icon + "   " + item.label;
            btn.BackgroundColor = Theme.BG_SURFACE;
            btn.TextColor = item.color != null ? item.color : Theme.TEXT_PRIMARY;
            btn.TextAlignment = 0;
            btn.onClick = item.onClick;
            btn.Shape = 0;
            root.addComponent(btn, w, itemHeight);
        }
    }

    public void handleInput(Input in) {
        // Lazy build: whichever of handleInput or render runs first creates the tree.
        if (root == null) buildTree();
        root.handleInput(in);
    }

    /** @deprecated Use {@link #handleInput(Input)} instead */
    @Deprecated
    public void handleInput(int mx, int my, boolean pressed) {}

    public void render(Display d) {
        if (root == null) buildTree();
        root.render(d);
    }

    /** @deprecated Use {@link #render(Display)} instead */
    @Deprecated
    public void render(Display d, int mx, int my) { render(d); }

}
