/*
 * Places children row by row into a grid of equal cells that divide a fixed Width and Height;
 * children beyond Columns * Rows are not drawn.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;

public class TableArrangement extends Arrangement {

    public int Columns = 2;
    public int Rows    = 2;

    public TableArrangement() {}
    public TableArrangement(int left, int top, int width, int height, int columns, int rows) {
        Left=left; Top=top; Width=width; Height=height;
        Columns=Math.max(1,columns); Rows=Math.max(1,rows);
    }

    @Override public void render(Display d) {
        if (!Visible) return;
        int aw = Width>0?Width:0;
        int ah = Height>0?Height:0;

        drawBackground(d, Left, Top, aw, ah);
        // Guards the cell divisions; with the default AUTOMATIC size nothing is laid out.
        if (Columns<=0 || Rows<=0 || aw<=0 || ah<=0) return;

        int cellW = aw/Columns;
        int cellH = ah/Rows;

        for (int i=0;i<children.size();i++){
            int col = i % Columns;
            int row = i / Columns;
            if (row>=Rows) break;
            Entry e = children.get(i);

            int cx = Left + col*cellW;
            int cy = Top  + row*cellH;
            // A positive preferred size is capped to the cell and centered in it, while
            // FILL_PARENT or AUTOMATIC fills the cell. Example: 300 wide with 2 columns gives
            // cellW 150, and child 3 lands in column 1, row 1.
            int cw = e.prefWidth >0 ? Math.min(e.prefWidth,cellW)  : cellW;
            int ch = e.prefHeight>0 ? Math.min(e.prefHeight,cellH) : cellH;
            int ox = cx + (cellW-cw)/2;
            int oy = cy + (cellH-ch)/2;

            setF(e.widget,"Left",ox);
            setF(e.widget,"Top", oy);
            setF(e.widget,"Width", cw);
            setF(e.widget,"Height",ch);
            e.widget.render(d);
        }
    }
}
