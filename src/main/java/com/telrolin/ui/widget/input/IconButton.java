package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;

/**
 * IconButton. Botão circular com glifo vetorial, hover (halo) e
 * estado ativo.
 *
 * <p>Sombra discreta opcional via {@link #haloShadow}.
 */
public class IconButton implements Widget {

    /**
     * (x, y) is the centre of the button, not its top-left corner.
     */
    public int x, y, size;
    public String icon;
    public int[] color = Theme.TEXT_PRIMARY;
    public int[] activeColor = Theme.ACCENT;
    public int[] hoverHaloColor = Theme.BG_GLASS;
    public boolean active = false;

    /** Quando true, desenha uma sombra discreta sob o botão (apenas fora do hover). */
    public boolean haloShadow = false;
    /** Cor da sombra (discreta). Padrão: preto. */
    public int[] haloColor = {0, 0, 0};
    /** Opacidade da sombra (60 ≈ bem discreta). */
    public int haloAlpha = 60;

    public IconButton(int x, int y, int size, String icon) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.icon = icon;
    }

    public boolean contains(int mx, int my) {
        // The clickable radius is the same as the hover halo's, size / 2 + 8. Example: size 24
        // gives 20 px.
        int r = size / 2 + 8;
        return Math.hypot(mx - x, my - y) <= r;
    }

    /** Renderiza o botão. {@code hovered} desenha o halo de hover no lugar da sombra. */
    public void render(Display d, boolean hovered) {
        int r = size / 2;
        if (haloShadow && !hovered) {
            // Sombra discreta sob o botão (exceto em hover, quando dá lugar ao halo)
            d.setColor(haloColor[0], haloColor[1], haloColor[2], haloAlpha);
            // The shadow is drawn first and offset 2 px right and 4 px down, so the icon covers
            // most of it.
            d.fillCircle(x + 2, y + 4, r);
        }
        if (hovered) {
            // Halo de hover
            d.setColor(hoverHaloColor[0], hoverHaloColor[1], hoverHaloColor[2]);
            d.fillCircle(x, y, r + 8);
        }
        int[] c = active ? activeColor : color;
        // The top-left corner of the icon box is derived from the centre.
        d.drawVectorIcon(icon, x - size / 2, y - size / 2, size, c[0], c[1], c[2]);
    }

    @Override
    public void render(Display d) {
        render(d, false);
    }
}
