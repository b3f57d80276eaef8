package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Full-screen black overlay.
 * Set Alpha 0–255 to animate it externally.
 * Renders nothing when Visible == false or Alpha == 0.
 */
public class FadeOverlayWidget implements Widget {

    public int Alpha   = 0;     // 0 = transparent, 255 = fully opaque
    public boolean Visible = true;

    @Override
    public void render(Display d) {
        // Negative Alpha draws nothing.
        if (!Visible || Alpha <= 0) return;

        // The size is read from the display on every render, so the overlay follows resizes.
        Panel overlay = new Panel(0, 0, d.getWidth(), d.getHeight());
        overlay.color   = new int[]{ 0, 0, 0 };
        // Values above 255 are clamped rather than passed through.
        overlay.alpha   = Math.min(255, Alpha);
        overlay.bordered = false;
        overlay.radius   = 0;
        overlay.render(d);
    }
}
