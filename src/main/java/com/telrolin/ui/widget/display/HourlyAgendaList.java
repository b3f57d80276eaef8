/*
 * Lists the 24 hours of a day as fixed-height rows that scroll by pixel offset, showing each
 * hour's note. On every render or handleInput call it rebuilds a Button and labels for only the
 * visible rows. A row Button's click sets selectedHour and calls onHourClicked. handleClick gives
 * a separate hit test that selects the hour and returns it without calling onHourClicked.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;

import java.util.function.IntConsumer;

/**
 * Hourly agenda list (24 rows).
 * Each row represents an hour of day and shows its note, if any.
 * Clicking a row selects that hour and calls onHourClicked.
 */
public class HourlyAgendaList implements Widget {

    public int x, y, w, h;
    public int rowHeight = 32;
    public int scrollOffset = 0;

    /**
     * Indexed by hour 0 to 23; a null or empty entry shows only the hour label.
     */
    public String[] notes = new String[24];
    /**
     * -1 means no row is highlighted.
     */
    public int selectedHour = -1;

    public int[] colorRow = Theme.BG_SURFACE;
    public int[] colorSelectedRow = Theme.PRIMARY;
    public int[] colorHourText = Theme.TEXT_MUTED;
    public int[] colorNoteText = Theme.TEXT_PRIMARY;

    public HourlyAgendaList(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * amount is in rows. The offset is clamped to 0 up to 24 * rowHeight - h: with rowHeight 32
     * and h 300, the maximum is 468.
     */
    public void handleScroll(int amount) {
        scrollOffset += amount * rowHeight;
        int maxScroll = Math.max(0, 24 * rowHeight - h);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
    }

    public int handleClick(int mx, int my) {
        if (!contains(mx, my)) return -1;
        // Maps the click to a row in content space: with y 100, my 150 and scrollOffset 64, the
        // index is (50 + 64) / 32 = 3, so 03:00.
        int index = (my - y + scrollOffset) / rowHeight;
        if (index >= 0 && index < 24) {
            selectedHour = index;
            return index;
        }
        return -1;
    }

    private void buildAndRun(Display d, Input in) {
        int startIdx = scrollOffset / rowHeight;
        // The +1 keeps a partly shown last row: with scrollOffset 40 and h 300, rows 1 through 10
        // are built.
        int endIdx = Math.min(24, (scrollOffset + h) / rowHeight + 1);

        // Clipping cuts the partly visible top and bottom rows at the widget's edges and is undone
        // at the end of the loop.
        if (d != null) d.setClip(x, y, w, h);

        for (int hour = startIdx; hour < endIdx; hour++) {
            int rowY = y + hour * rowHeight - scrollOffset;
            boolean selected = (hour == selectedHour);
            
            // Subtracting 2 from the height leaves a 2-pixel gap between rows.
            Button rowBtn = new Button(x, rowY, w, rowHeight - 2, "", selected ? colorSelectedRow : colorRow, colorHourText);
            rowBtn.Shape = 2;
            // The lambda needs an effectively final copy of the loop variable.
            int hIdx = hour;
            rowBtn.onClick = () -> {
                selectedHour = hIdx;
                if (onHourClicked != null) onHourClicked.accept(hIdx);
            };
            
            if (d != null) rowBtn.render(d);
            if (in != null) rowBtn.handleInput(in);
            
            HorizontalArrangement rowContent = new HorizontalArrangement(x, rowY, w, rowHeight - 2);
            rowContent.AlignVertical = 2;
            rowContent.Gap = 10;
            
            Label hourLbl = new Label(0, 0, 50, String.format("%02d:00", hour));
            hourLbl.fontStyle = 1;
            hourLbl.fontSize = 12;
            hourLbl.color = colorHourText;
            hourLbl.TextAlignment = 1;
            rowContent.addComponent(hourLbl, 50, rowHeight - 2);
            
            String note = notes[hour];
            if (note != null && !note.isEmpty()) {
                Label noteLbl = new Label(0, 0, w - 60, note);
                noteLbl.fontStyle = 0;
                noteLbl.fontSize = 12;
                noteLbl.color = colorNoteText;
                rowContent.addComponent(noteLbl, 0, rowHeight - 2);
            }
            
            if (d != null) rowContent.render(d);
        }

        if (d != null) d.clearClip();
    }

    public IntConsumer onHourClicked;

    @Override public void render(Display d) { buildAndRun(d, null); }
    /**
     * Only rows in the visible range get Buttons, so clicks can select only hours currently on
     * screen.
     */
    @Override public void handleInput(Input in) { buildAndRun(null, in); }
}
