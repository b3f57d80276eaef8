/*
 * Draws an animated spinner with no stored animation state. Each render works out the rotation
 * from the system clock, so the speed does not depend on how often render is called.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

public class LoadingSpinner implements Widget {

    public int cx, cy, radius = 16;
    public int[] color = Theme.ACCENT;

    public LoadingSpinner(int cx, int cy) {
        this.cx = cx; this.cy = cy;
    }

    @Override
    public void render(Display display) {
        long now = System.currentTimeMillis();
        // The angle advances one degree every 3 ms, making a full turn about every 1.08 s.
        int baseAngle = (int)((now / 3) % 360);

        // Dots along a 270 degree arc, growing and brightening toward the head
        for (int i = 0; i < 270; i += 15) {
            double rad = Math.toRadians(baseAngle + i);
            int dx = cx + (int)(Math.cos(rad) * radius);
            int dy = cy + (int)(Math.sin(rad) * radius);
            int dotSize = 2 + i / 45;
            int alpha = 80 + (int)(175.0 * (i / 270.0));

            // Each channel is scaled by alpha/255, which darkens toward black rather than blending
            // with the background. The clamp keeps every channel within 0–255.
            int[] faded = new int[]{
                Math.max(0, Math.min(255, color[0] * alpha / 255)),
                Math.max(0, Math.min(255, color[1] * alpha / 255)),
                Math.max(0, Math.min(255, color[2] * alpha / 255))
            };
            display.setColor(faded[0], faded[1], faded[2]);
            display.fillRoundRect(dx - dotSize / 2, dy - dotSize / 2, dotSize, dotSize, dotSize);
        }
    }
}
