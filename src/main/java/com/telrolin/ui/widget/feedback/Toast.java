/*
 * Shows one message in a rounded bubble near the bottom of the screen for durationMs after show().
 * There is no timer: each render reads the clock, draws nothing once time is up, and fades the
 * bubble and text together near the end.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;

/**
 * Toast — notificação flutuante temporária.
 *
 * Fade-out linear nos últimos 300ms. Desaparece automaticamente após durationMs.
 */
public class Toast implements Widget {

    public String message;
    /**
     * The value -1 means never shown, and isVisible requires shownAt >= 0, so a new Toast draws
     * nothing.
     */
    public long shownAt = -1;
    public int durationMs = 2000;
    public int[] bgColor = Theme.BG_GLASS;
    public int[] textColor = Theme.TEXT_PRIMARY;

    public void show(String message) {
        this.message = message;
        // Calling show again replaces the text and restarts the full duration.
        this.shownAt = System.currentTimeMillis();
    }

    public boolean isVisible() {
        return shownAt >= 0 && (System.currentTimeMillis() - shownAt) < durationMs;
    }

    @Override
    public void render(Display d) {
        if (!isVisible()) return;

        // Mede a largura da mensagem
        d.setFont("SansSerif", Font.BOLD, 13);
        // The font is set first so the width is measured with the same bold 13 font the label
        // draws with, and 32 adds 16 px of padding on each side.
        int tw = d.getTextWidth(message);
        int w = tw + 32;
        int h = 36;
        int x = (d.getWidth() - w) / 2;
        int y = d.getHeight() - 70;

        // Fade-out linear nos últimos 300ms
        long elapsed = System.currentTimeMillis() - shownAt;
        int fadeWindow = 300;
        int alpha = 230;
        if (elapsed > durationMs - fadeWindow) {
            // With durationMs 2000, at elapsed 1850 this gives 230 * 150 / 300 = 115. Math.max
            // keeps alpha at 0 if the clock has passed durationMs since isVisible was checked.
            alpha = (int)((230L * Math.max(0, durationMs - elapsed)) / fadeWindow);
        }

        Panel bubble = new Panel(x, y, w, h);
        bubble.color    = bgColor;
        bubble.alpha    = alpha;
        bubble.radius   = 18;
        bubble.bordered = false;
        bubble.render(d);

        Label lbl = new Label(x + 16, y + h / 2 + 5, w - 20, message);
        lbl.fontName  = "SansSerif";
        lbl.fontStyle = Font.BOLD;
        lbl.fontSize  = 13;
        lbl.color     = textColor;
        lbl.alpha     = alpha;
        lbl.render(d);
    }
}
