/*
 * Shows a clickable list or grid item. handleInput tracks hover and fires onClick. render draws a
 * glass panel, an optional vector icon, a title and an optional subtitle, using the hover state
 * left by the last handleInput.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * Card genérico com ícone, título e subtítulo — item de lista ou grid.
 */
public class Card implements Widget {

    public int x, y, w, h;
    public int radius = 15;
    public String icon, title, subtitle;
    public int[] iconColor = Theme.ACCENT;

    public Runnable onClick;
    /**
     * Button state from the previous handleInput, used to find the frame on which the button goes
     * down.
     */
    private boolean hovered = false;
    private boolean prevPressed = false;

    public Card(int x, int y, int w, int h, String icon, String title, String subtitle) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.icon = icon; this.title = title; this.subtitle = subtitle;
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public void handleInput(Input in) {
        int mx = in.getMouseX(); int my = in.getMouseY();
        hovered = contains(mx, my);
        boolean pressed = in.isMousePressed();
        // Fires only on the change from released to pressed while over the card, so holding the
        // button does not repeat the click. A press that starts outside and drags in does not fire
        // either.
        if (pressed && !prevPressed && hovered && onClick != null) {
            onClick.run();
        }
        prevPressed = pressed;
    }

    /**
     * Lets a caller choose the highlight; the parameter shadows the field. A hovered card passes
     * 180 instead of 120 to drawGlassPanel.
     */
    public void render(Display d, boolean hovered) {
        Theme.drawGlassPanel(d, x, y, w, h, radius, hovered ? 180 : 120);

        if (icon != null) {
            // iconColor needs at least three entries, read as the three colour channels.
            d.drawVectorIcon(icon, x + 15, y + 15, 28, iconColor[0], iconColor[1], iconColor[2]);
        }

        Label titleLbl = new Label(x + 55, y + 25, w - 60, title);
        titleLbl.fontName = "SansSerif"; titleLbl.fontStyle = 1;
        titleLbl.fontSize = 16; titleLbl.color = Theme.TEXT_PRIMARY;
        titleLbl.render(d);

        if (subtitle != null && !subtitle.isEmpty()) {
            Label subLbl = new Label(x + 55, y + 45, w - 60, subtitle);
            subLbl.fontName = "SansSerif"; subLbl.fontStyle = 0;
            subLbl.fontSize = 14; subLbl.color = Theme.TEXT_MUTED;
            subLbl.render(d);
        }
    }

    @Override
    public void render(Display d) {
        render(d, hovered);
    }
}
