/*
 * Draws a bordered grid with a bold header row and vertically scrolled data rows. Columns share
 * the width equally and rows have a fixed height. scrollOffset is a pixel offset that handleScroll
 * moves by whole rows and clamps, and render turns it into the index of the first row to draw.
 * Rows are stored as given, so a row may hold fewer or more cells than there are columns.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class Table implements Widget {
    public int x, y, w, h;
    public String[] columns;
    public List<String[]> rows = new ArrayList<>();
    public int rowHeight = 25;
    /**
     * Pixels scrolled past the first data row; handleScroll keeps it a multiple of rowHeight
     * within 0..maxScroll.
     */
    public int scrollOffset = 0;
    public int[] colorBg = Theme.BG_SURFACE;
    public int[] colorHeader = Theme.BORDER;
    public int[] colorBorder = Theme.BORDER;
    public int[] colorText = Theme.TEXT_PRIMARY;

    public Table(int x, int y, int w, int h, String[] columns) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.columns = columns;
    }

    public void addRow(String[] data) {
        rows.add(data);
    }

    public void handleScroll(int amount) {
        // amount counts rows, and a negative amount scrolls up.
        scrollOffset += amount * rowHeight;
        if (scrollOffset < 0) scrollOffset = 0;
        // Scrolling stops when the last row reaches the bottom of the body below the header: 10
        // rows of 25 px with h=125 give 250 - 100 = 150, so the first visible row is 6.
        int maxScroll = Math.max(0, rows.size() * rowHeight - (h - rowHeight));
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
    }

    @Override
    public void render(Display d) {
        Panel bg = new Panel(x, y, w, h);
        bg.color = colorBg;
        bg.radius = 0;
        bg.bordered = true;
        bg.lineColor = colorBorder;
        bg.lineAlpha = 255;
        bg.render(d);

        // Without columns, only the framed background is drawn.
        if (columns == null || columns.length == 0) return;

        // Integer division leaves the leftover pixels blank at the right; w=100 with 3 columns
        // gives 33 px per column.
        int colWidth = w / columns.length;

        // Cabeçalho da Tabela
        Panel headerBg = new Panel(x, y, w, rowHeight);
        headerBg.color = colorHeader;
        headerBg.radius = 0;
        headerBg.bordered = true;
        headerBg.lineColor = colorBorder;
        headerBg.lineAlpha = 255;
        headerBg.render(d);

        for (int c = 0; c < columns.length; c++) {
            int cx = x + (c * colWidth);
            Label colLbl = new Label(cx + 8, y + (rowHeight / 2) + 4, colWidth - 16, columns[c]);
            colLbl.fontName = "SansSerif";
            colLbl.fontStyle = Font.BOLD;
            colLbl.fontSize = 12;
            colLbl.color = colorText;
            colLbl.render(d);

            // Separators go at each column's left edge except the first, and span the full table
            // height, rows included.
            if (c > 0) {
                Divider div = Divider.vertical(cx, y, h);
                div.color = colorBorder;
                div.alpha = 255;
                div.render(d);
            }
        }

        // Linhas
        int startIdx = scrollOffset / rowHeight;
        // One more than the rows that fully fit, so a partly visible last row is still tried;
        // h=125 gives 5.
        int maxVisible = (h - rowHeight) / rowHeight + 1;

        for (int i = startIdx; i < rows.size() && i < startIdx + maxVisible; i++) {
            int rowY = y + rowHeight + (i * rowHeight) - scrollOffset;
            // Skips rows that would start inside the header or end more than 10 px past the bottom
            // edge.
            if (rowY < y + rowHeight || rowY + rowHeight > y + h + 10) continue; // Clip if out of bounds

            String[] rowData = rows.get(i);
            // The loop stops at whichever is shorter, so extra cells are ignored, and missing or
            // null cells are left blank.
            for (int c = 0; c < columns.length && c < rowData.length; c++) {
                int cx = x + (c * colWidth);
                if (rowData[c] != null) {
                    Label rowLbl = new Label(cx + 8, rowY + (rowHeight / 2) + 4, colWidth - 16, rowData[c]);
                    rowLbl.fontName = "SansSerif";
                    rowLbl.fontStyle = Font.PLAIN;
                    rowLbl.fontSize = 12;
                    rowLbl.color = colorText;
                    rowLbl.render(d);
                }
            }
            Divider rdiv = Divider.horizontal(x, rowY + rowHeight, w);
            rdiv.color = colorBorder;
            rdiv.alpha = 255;
            rdiv.render(d);
        }
    }
}
