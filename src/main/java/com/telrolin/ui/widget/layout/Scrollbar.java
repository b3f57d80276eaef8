/*
 * A vertical scrollbar whose thumb size and position come from maxScroll and scrollOffset.
 * Pressing inside a padded area around the track sets scrollOffset so the thumb centers on the
 * cursor. Static drag state lets only one scrollbar drag at a time, identified by an id computed
 * from its bounds, and the drag ends on release.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

public class Scrollbar implements Widget {

    public int x, y, width, height;
    public int scrollOffset;
    public int maxScroll;

    /**
     * Static, so the claim outlives any single instance; an instance built again with the same
     * bounds gets the same id and keeps dragging.
     */
    private static boolean globalDragging = false;
    private static int globalDragId = -1;

    public Scrollbar(int x, int y, int width, int height, int scrollOffset, int maxScroll) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scrollOffset = scrollOffset;
        this.maxScroll = maxScroll;
    }

    @Override
    public void render(Display d) {
        // This also guards the division by maxScroll below.
        if (maxScroll <= 0) return;

        Panel track = new Panel(x, y, width, height);
        track.color = new int[]{Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]};
        track.alpha = 100;
        track.radius = 0;
        track.bordered = false;
        track.render(d);

        // The thumb is the viewport's share of the track, at least 30 pixels: height 200 and
        // maxScroll 300 give 200*200/500 = 80.
        float thumbHeight = Math.max(30, (float) height * height / (float) (height + maxScroll));
        float thumbY = (float) y + ((float) scrollOffset / maxScroll * (height - thumbHeight));

        Panel thumb = new Panel(x, (int) thumbY, width, (int) thumbHeight);
        thumb.color = new int[]{Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]};
        thumb.alpha = 200;
        thumb.radius = Math.min(width, 8);
        thumb.bordered = false;
        thumb.render(d);
    }

    @Override
    public void handleInput(Input in) {
        if (in == null) return;
        // Cleared before the maxScroll check, so a scrollbar with nothing to scroll still sees the
        // release.
        if (!in.isMousePressed() && globalDragging) {
            globalDragging = false;
            globalDragId = -1;
        }
        if (maxScroll <= 0) return;

        int mx = in.getMouseX();
        int my = in.getMouseY();
        int scrollId = x + y * 31 + width * 17 + height * 7;

        if (in.isMousePressed()) {
            // The hit area extends 20 pixels left and right of the track and 10 above and below
            // it.
            boolean overTrack = mx >= x - 20 && mx <= x + width + 20 && my >= y - 10 && my <= y + height + 10;
            
            if (!globalDragging && overTrack) {
                globalDragging = true;
                globalDragId = scrollId;
            }

            if (globalDragging && globalDragId == scrollId) {
                float thumbHeight = Math.max(30, (float) height * height / (float) (height + maxScroll));
                // Continuing the example, a press at y+100 gives clickY 60 over 120 pixels of
                // travel, so percent is 0.5 and scrollOffset becomes 150.
                float clickY = my - y - thumbHeight / 2f;
                float trackHeight = height - thumbHeight;
                // When the thumb fills the track there is no travel, and the offset is left
                // unchanged.
                if (trackHeight > 0) {
                    float percent = clickY / trackHeight;
                    percent = Math.max(0, Math.min(1, percent));
                    scrollOffset = (int) (percent * maxScroll);
                }
            }
        } else {
            if (globalDragging && globalDragId == scrollId) {
                globalDragging = false;
                globalDragId = -1;
            }
        }
    }
}
