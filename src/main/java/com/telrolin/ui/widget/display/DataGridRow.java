/*
 * Draws one striped row of a scrollable data grid and, on input, turns a click anywhere on the row
 * into onClick. Each render or handleInput call rebuilds a Button background and a
 * HorizontalArrangement of cell labels from the current fields, so changes to values, scrollX or
 * colors take effect on the next frame.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;

import java.util.List;

public class DataGridRow implements Widget {
    public int x, y, w, h;
    public boolean isEven;
    public List<String> values;
    public int colWidth, scrollX, clipW;
    public Runnable onClick;

    public DataGridRow(int x, int y, int w, int h, boolean isEven, List<String> values, int colWidth, int scrollX, int clipW) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.isEven = isEven; this.values = values; this.colWidth = colWidth; this.scrollX = scrollX; this.clipW = clipW;
    }

    @Override
    public void handleInput(Input in) { buildAndRun(null, in); }

    @Override
    public void render(Display d) { buildAndRun(d, null); }

    private void buildAndRun(Display d, Input in) {
        // Alternating row shade comes from isEven, and the Button only draws when a Display is
        // passed and only takes input when an Input is passed.
        Button bgBtn = new Button(x, y, w, h, "", isEven ? new int[]{26, 26, 34} : new int[]{30, 30, 38}, Theme.TEXT_PRIMARY);
        bgBtn.Shape = 2;
        bgBtn.onClick = onClick;
        if (d != null) bgBtn.render(d);
        if (in != null) bgBtn.handleInput(in);

        HorizontalArrangement row = new HorizontalArrangement(x + 15 + scrollX, y, w, h);
        row.AlignVertical = 2;
        row.Gap = 0;

        for (int j = 0; j < values.size(); j++) {
            String val = values.get(j);
            int cx = x + 15 + j * colWidth + scrollX;
            // Columns whose left edge, shifted by scrollX, lies past clipW are dropped along with
            // every later column.
            if (cx > clipW) break;
            
            // Assumes about 7 pixels per character: with colWidth 70, maxChars is 10, so a
            // 15-character value becomes its first 9 characters plus an ellipsis.
            int maxChars = colWidth / 7;
            if (val.length() > maxChars) val = val.substring(0, Math.max(1, maxChars - 1)) + "\u2026";
            
            Label lbl = new Label(0, 0, colWidth, val);
            lbl.fontSize = 11; lbl.color = new int[] { 255, 255, 255 };
            
            row.addComponent(lbl, colWidth, h);
        }
        if (d != null) row.render(d);
    }
    
    // Overloads that ignore the mouse arguments
    public void render(Display d, int mx, int my) { render(d); }
    public void handleInput(int mx, int my, boolean pressed) {}
}
