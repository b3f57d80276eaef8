/*
 * Lays out the children in one scrollable column and draws a scrollbar on the right whenever the
 * content is taller than the viewport. render measures the children and splits leftover height
 * among FILL_PARENT entries. It then clamps scrollY, writes each child's bounds and draws the
 * children under a clip that leaves out the scrollbar strip. handleInput hit-tests the thumb and
 * track against the content height that the last render cached. It applies thumb drags, track
 * clicks, the wheel, content dragging and two key codes to scrollY, then forwards input to the
 * children. Input therefore always acts on the previous frame's layout.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;

import java.util.ArrayList;

// ─── Vertical Scroll Arrangement ────────────────────────────────────────
// Scrollable vertical container.  Renders a scrollbar on the right side.
// Children are positioned absolutely each frame, offset by scrollY.

public class VerticalScrollArrangement extends Arrangement {

    /**
     * Pixels the content is shifted up, clamped to 0..(content height minus Height) by both render
     * and handleInput.
     */
    public int scrollY = 0;

    /**
     * Mouse Y from the previous frame during a content drag, or -1 when no drag is active; a value
     * other than -1 also blocks track jumps.
     */
    private int lastDragY = -1;
    /**
     * Set from a press on the thumb until release; it brightens the thumb and stops content
     * dragging.
     */
    private boolean draggingThumb = false;
    /**
     * Makes a held press on the track jump only once until the button is released.
     */
    private boolean trackPressed = false;
    /**
     * Snapshots taken at thumb press, so the drag offset is measured from the origin rather than
     * accumulated each frame.
     */
    private int dragStartMouseY = -1;
    private int dragStartScrollY = -1;
    /**
     * Content height from the last render; 0 before the first render, which disables scrollbar
     * hit-testing and the final clamp in handleInput.
     */
    private int cachedTotalH = 0;

    // Scrollbar geometry
    private static final int SCROLLBAR_TRACK_W = 14;
    /**
     * The minimum thumb height keeps the thumb grabbable when the content is much taller than the
     * viewport.
     */
    private static final int SCROLLBAR_THUMB_W = 5;
    private static final int SCROLLBAR_PADDING = 2;
    private static final int SCROLLBAR_MIN_H   = 28;

    public VerticalScrollArrangement() {}

    public VerticalScrollArrangement(int left, int top, int width, int height) {
        Left = left; Top = top; Width = width; Height = height;
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;

        int aw = Width  > 0 ? Width  : 0;
        int ah = Height > 0 ? Height : 0;

        // 0. Background
        drawBackground(d, Left, Top, aw, ah);

        // The background is still drawn for a zero-size area, but layout is skipped, so scrollY
        // and cachedTotalH keep their old values.
        if (aw <= 0 || ah <= 0) return;

        // 1. Compute layout (prefHeight 0 = share the remaining height)
        int pad = padding;
        // The track width is always reserved, even when the content fits and no scrollbar is
        // drawn.
        int contentW = aw - SCROLLBAR_TRACK_W - pad * 2;
        if (contentW < 0) contentW = 0;

        int n = children.size();
        int[] naturalW = new int[n];
        int[] naturalH = new int[n];
        int usedH = 0;
        int fillCount = 0;

        for (int i = 0; i < n; i++) {
            Entry e = children.get(i);
            if (e.prefHeight == FILL_PARENT) { fillCount++; }
            else { naturalH[i] = resolveH(e, 0); usedH += naturalH[i]; }
            naturalW[i] = resolveW(e, contentW);
        }

        // n children have n-1 gaps; e.g. three children of 50 with Gap 10 give usedH 170, and
        // padding 5 makes totalH 180.
        if (n > 1) usedH += Gap * (n - 1);

        int innerAh = Math.max(0, ah - pad * 2);
        // E.g. innerAh 200, usedH 120 and two fill children give 40 each; if usedH exceeds innerAh
        // the share is 0, and the integer-division remainder stays empty.
        int fillShare = fillCount > 0
                ? Math.max(0, (innerAh - usedH) / fillCount)
                : 0;
        int totalH = usedH + fillShare * fillCount + (n > 0 ? pad * 2 : 0);

        // Clamp scroll
        int maxScroll = Math.max(0, totalH - ah);
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));
        cachedTotalH = totalH;

        // 2. Clip to viewport (excluding scrollbar area)
        d.pushClip();
        // Children are clipped short of the scrollbar strip so they never paint over it.
        d.clipRect(Left, Top, aw - SCROLLBAR_TRACK_W, ah);

        // 3. Position children
        int y = Top + pad - scrollY;
        for (int i = 0; i < n; i++) {
            Entry e = children.get(i);
            int cw = naturalW[i];
            int ch = (e.prefHeight == FILL_PARENT) ? fillShare : naturalH[i];
            int cx = alignX(Left + pad, contentW, cw);
            // Bounds are rewritten every frame, so any position set on a child from outside is
            // overwritten here.
            setF(e.widget, "Left",   cx);
            setF(e.widget, "Top",    y);
            setF(e.widget, "Width",  cw);
            setF(e.widget, "Height", ch);
            y += ch + Gap;
        }

        // 4. Render children (in reverse order)
        for (int i = n - 1; i >= 0; i--) {
            Entry e = children.get(i);
            e.widget.render(d);
        }

        d.popClip();

        // 5. Scrollbar (only if content overflows)
        if (totalH > ah && ah > 0) {
            int trackX = Left + aw - SCROLLBAR_TRACK_W;
            int thumbX = trackX + SCROLLBAR_PADDING;
            int thumbW = SCROLLBAR_THUMB_W;

            // Track background
            d.setColor(40, 40, 40, 60);
            d.fillRoundRect(trackX, Top + SCROLLBAR_PADDING,
                            SCROLLBAR_TRACK_W - SCROLLBAR_PADDING, ah - SCROLLBAR_PADDING * 2, 6);

            // Thumb
            float proportion = (float) ah / totalH;
            // E.g. ah 100 and totalH 400 give 25, raised to 28; availThumb is 100-28-4 = 68, so
            // scrollY 150 of 300 places the thumb 34px below Top+2.
            int thumbH = Math.max(SCROLLBAR_MIN_H, (int)(ah * proportion));
            int availThumb = ah - thumbH - SCROLLBAR_PADDING * 2;
            int thumbY = Top + SCROLLBAR_PADDING +
                    (totalH - ah > 0
                            ? (int)((float) scrollY / (totalH - ah) * availThumb) : 0);

            // Thumb colour: brighter when dragging
            if (draggingThumb) {
                d.setColor(140, 180, 255, 220);
            } else {
                d.setColor(110, 120, 140, 170);
            }
            d.fillRoundRect(thumbX, thumbY, thumbW, thumbH, thumbW);
        }
    }

    @Override
    public void handleInput(Input in) {
        if (!Visible) return;

        int mx = in.getMouseX();
        int my = in.getMouseY();
        int aw = Width  > 0 ? Width  : 0;
        int ah = Height > 0 ? Height : 0;
        boolean over = mx >= Left && mx < Left + aw && my >= Top && my < Top + ah;

        // ── Scrollbar thumb interaction ──────────────────────────
        if (cachedTotalH > ah && ah > 0) {
            int scrollbarX = Left + aw - SCROLLBAR_TRACK_W;
            int thumbX = scrollbarX + SCROLLBAR_PADDING;
            float proportion = (float) ah / cachedTotalH;
            int thumbH = Math.max(SCROLLBAR_MIN_H, (int)(ah * proportion));
            int availThumb = ah - thumbH - SCROLLBAR_PADDING * 2;
            int thumbY = Top + SCROLLBAR_PADDING +
                    (cachedTotalH - ah > 0
                            ? (int)((float) scrollY / (cachedTotalH - ah) * availThumb) : 0);

            // Hover detection
            boolean overThumb = mx >= scrollbarX && mx < scrollbarX + SCROLLBAR_TRACK_W &&
                                my >= thumbY && my < thumbY + thumbH;
            boolean overTrack = mx >= scrollbarX && mx < scrollbarX + SCROLLBAR_TRACK_W &&
                                my >= Top && my < Top + ah;

            if (in.isMousePressed()) {
                if (!draggingThumb && overThumb) {
                    draggingThumb = true;
                    dragStartMouseY = my;
                    dragStartScrollY = scrollY;
                } else if (!draggingThumb && overTrack && lastDragY == -1 && !trackPressed) {
                    // Click on track: jump up/down by one viewport
                    trackPressed = true;
                    if (my < thumbY) {
                        scrollY -= ah;
                    } else if (my > thumbY + thumbH) {
                        scrollY += ah;
                    }
                }
                if (draggingThumb) {
                    // scrollY = start + delta × maxScroll/availThumb; e.g. 300/68 ≈ 4.4, so a 10px
                    // drag scrolls 44.
                    int deltaY = my - dragStartMouseY;
                    if (availThumb > 0) {
                        float scrollPerPixel = (float)(cachedTotalH - ah) / availThumb;
                        scrollY = dragStartScrollY + (int)(deltaY * scrollPerPixel);
                    }
                }
            } else {
                draggingThumb = false;
                trackPressed = false;
            }
        } else {
            draggingThumb = false;
            trackPressed = false;
        }

        if (over) {
            int wheel = in.getMouseScroll();
            if (wheel != 0) scrollY += wheel * 30;
            // A press over the content starts a drag; each later frame moves scrollY opposite to
            // the pointer (200→180 adds 20). Once a drag has started it continues over the
            // scrollbar strip.
            if (in.isMousePressed() && !draggingThumb) {
                boolean overScrollbar = cachedTotalH > ah && ah > 0 &&
                        mx >= Left + aw - SCROLLBAR_TRACK_W;
                if (!overScrollbar || lastDragY >= 0) {
                    if (lastDragY >= 0) {
                        scrollY -= (my - lastDragY);
                    }
                    lastDragY = my;
                }
            } else {
                lastDragY = -1;
            }
        } else {
            lastDragY = -1;
        }
        // These keys are consumed here, so the children never see them.
        if (in.consumeKey(38)) scrollY -= 40;
        if (in.consumeKey(40)) scrollY += 40;

        // Clamp
        if (cachedTotalH > 0 && ah > 0) {
            scrollY = Math.max(0, Math.min(scrollY, Math.max(0, cachedTotalH - ah)));
        }

        // Forward input to children; mouse presses only count while hovering
        Input childInput = new Input() {
            public boolean isKeyPressed(int keyCode) { return in.isKeyPressed(keyCode); }
            public boolean consumeKey(int keyCode) { return in.consumeKey(keyCode); }
            public char getNextChar() { return in.getNextChar(); }
            public int getNextKey() { return in.getNextKey(); }
            public void clearBuffer() { in.clearBuffer(); }
            public int getMouseX() { return in.getMouseX(); }
            public int getMouseY() { return in.getMouseY(); }
            public int getMouseScroll() { return in.getMouseScroll(); }
            public boolean isMousePressed() { return over && in.isMousePressed(); }
            public boolean isMouseRightClicked() { return over && in.isMouseRightClicked(); }
            public void consumeRightClick() { in.consumeRightClick(); }
        };
        // Iterating over a copy lets a child's handler add or remove children without breaking the
        // loop.
        for (Arrangement.Entry e : new java.util.ArrayList<>(children)) e.widget.handleInput(childInput);
    }

    /**
     * With AlignHorizontal 2 the child is right-aligned and with 3 it is centred; e.g. left 10, aw
     * 100, cw 40 gives 70 or 40. Any other value is left-aligned.
     */
    private int alignX(int left, int aw, int cw) {
        switch (AlignHorizontal) {
            case 2:  return left + aw - cw;
            case 3:  return left + (aw - cw) / 2;
            default: return left;
        }
    }
}
