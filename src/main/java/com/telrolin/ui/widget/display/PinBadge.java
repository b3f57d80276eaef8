package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * Selo redondo de "fixado" no canto de um ícone (Dock, GradientIconTile).
 * Fixado: alfinete branco sobre o acento; não fixado: alfinete apagado.
 */
public class PinBadge implements Widget {

    public int cx, cy;
    public int radius = 8;
    public boolean pinned;

    public PinBadge(int cx, int cy, boolean pinned) {
        this.cx = cx; this.cy = cy; this.pinned = pinned;
    }

    @Override
    public void render(Display d) {
        int[] bg = pinned ? Theme.ACCENT : Theme.BG_ELEVATED;
        int[] fg = pinned ? new int[]{255, 255, 255} : Theme.TEXT_MUTED;
        // The fill uses alpha 240, and the 160-alpha ring in Theme.BORDER is drawn after it so it
        // stays on top.
        d.setColor(bg[0], bg[1], bg[2], 240);
        d.fillCircle(cx, cy, radius);
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 160);
        d.drawCircle(cx, cy, radius);
        // Alfinete: cabeça redonda e agulha
        d.setColor(fg[0], fg[1], fg[2]);
        // The head sits 2 px above center. The needle runs 7 px down to cy + 5, inside the default
        // radius of 8.
        d.fillCircle(cx, cy - 2, 3);
        d.drawLine(cx, cy - 2, cx, cy + 5);
    }
}
