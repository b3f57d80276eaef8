package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * 侧边栏面板背景。自带 beginClip/endClip 裁剪内容。
 * 使用方式:
 * SidebarPanel sidebar = new SidebarPanel(x, y, w, h);
 * sidebar.beginClip(d); // sidebar content rendered here via absolute coords
 * sidebar.endClip(d);
 * sidebar.render(d);  // for background only
 */
public class SidebarPanel implements Widget {
    public int x, y, w, h;
    public int[] bgColor = Theme.BG_SURFACE;
    public int[] borderColor = Theme.BORDER;
    public int borderAlpha = 80;
    public boolean drawBorder = true;
    /**
     * The top border is off by default; drawBorder covers only the right edge.
     */
    public boolean drawTop = false;

    public SidebarPanel(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean contains(int mx, int my) {
        // Edges are inclusive, so the border column at x + w hits.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /** Render background and set clip for sidebar content. Always paired with endClip(). */
    public void beginClip(Display d) {
        // Background and border are drawn before setClip; the right border at x + w lies outside
        // the w-wide clip.
        d.setColor(bgColor[0], bgColor[1], bgColor[2]);
        d.fillRect(x, y, w, h);
        if (drawBorder) {
            d.setColor(borderColor[0], borderColor[1], borderColor[2], borderAlpha);
            d.drawLine(x + w, y, x + w, y + h);
        }
        if (drawTop) {
            d.setColor(borderColor[0], borderColor[1], borderColor[2], borderAlpha);
            d.drawLine(x, y, x + w, y);
        }
        d.setClip(x, y, w, h);
    }

    /** Release clip set by beginClip(). */
    public void endClip(Display d) {
        d.clearClip();
    }

    @Override
    public void render(Display d) {
        d.setColor(bgColor[0], bgColor[1], bgColor[2]);
        d.fillRect(x, y, w, h);
        if (drawBorder) {
            d.setColor(borderColor[0], borderColor[1], borderColor[2], borderAlpha);
            d.drawLine(x + w, y, x + w, y + h);
        }
        if (drawTop) {
            d.setColor(borderColor[0], borderColor[1], borderColor[2], borderAlpha);
            d.drawLine(x, y, x + w, y);
        }
    }
}
