package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * A row of color swatches (circles or rounded squares).
 * The selected swatch gets a highlighted ring.
 *
 * Usage:
 *   ColorPalette p = new ColorPalette(startX, cy, colors);
 *   p.selectedIndex = idx;
 *   p.render(d);
 */
public class ColorPalette implements Widget {

    public int x, y;   // leftmost swatch center

    // Colors to display: each entry is {r, g, b}
    public int[][] colors;
    /**
     * An index outside colors, such as -1, draws no selection ring.
     */
    public int selectedIndex = 0;

    public int swatchRadius = 11;
    public int swatchGap = 28;   // center-to-center spacing
    public boolean circular = true;

    public int[] selectionRingColor = Theme.TEXT_PRIMARY;

    /**
     * Every entry of colors needs at least three values. A null array fails in indexAt and render.
     */
    public ColorPalette(int x, int y, int[][] colors) {
        this.x = x;
        this.y = y;
        this.colors = colors;
    }

    // Returns the index of the swatch that occupies screen pos (mx, my),
    // or -1 if none.
    public int indexAt(int mx, int my) {
        // Swatch i is centred at x + i * swatchGap. When hit areas overlap, the loop returns the
        // lowest index.
        for (int i = 0; i < colors.length; i++) {
            int cx = x + i * swatchGap;
            // With the defaults, each circular hit radius is 15, giving a 30 px span on a 28 px
            // spacing. Neighbours therefore share 2 px, and the left swatch wins.
            if (circular) {
                // swatchRadius is relative to center; hit-test with a small tolerance
                if (Math.hypot(mx - cx, my - y) <= swatchRadius + 4) return i;
            } else {
                // The square hit area matches the drawn square exactly, with inclusive edges and
                // no extra tolerance.
                int half = swatchRadius;
                if (mx >= cx - half && mx <= cx + half
                && my >= y - half && my <= y + half) return i;
                }
            }
            return -1;
        }

        // Call on mouse press to get clicked index, or -1.
        public int getClickedIndex(int mx, int my, boolean justPressed) {
            // A held button reports nothing. Only the press frame yields an index.
            if (!justPressed) return -1;
            return indexAt(mx, my);
        }

        @Override
        public void render(Display d) {
            for (int i = 0; i < colors.length; i++) {
                int cx = x + i * swatchGap;
                int[] c = colors[i];

                // Outer ring for selected swatch
                if (i == selectedIndex) {
                    // The ring sits 3 px outside the swatch, so the fill drawn afterwards does not
                    // cover it.
                    d.setColor(selectionRingColor[0], selectionRingColor[1], selectionRingColor[2], 180);
                    if (circular) {
                        d.drawCircle(cx, y, swatchRadius + 3);
                    } else {
                        d.drawRoundRect(cx - swatchRadius - 3, y - swatchRadius - 3,
                        (swatchRadius + 3) * 2, (swatchRadius + 3) * 2, 4);
                        }
                    }

                    // Fill swatch
                    d.setColor(c[0], c[1], c[2]);
                    if (circular) {
                        d.fillCircle(cx, y, swatchRadius);
                    } else {
                        d.fillRoundRect(cx - swatchRadius, y - swatchRadius,
                        swatchRadius * 2, swatchRadius * 2, 4);
                        }

                        // Thin border
                        d.setColor(0, 0, 0, 60);
                        // Only circular swatches get the dark border. Square ones are drawn
                        // without it.
                        if (circular) d.drawCircle(cx, y, swatchRadius);
                    }
                }
            }
