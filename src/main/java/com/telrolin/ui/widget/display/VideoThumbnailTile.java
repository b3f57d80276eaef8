/*
 * Paints a rounded video card in layers, each drawn over the previous one: an optional hover glow,
 * three offset shadows, the thumbnail image or a gradient with a video icon, a border, a top
 * sheen, hover dimming, a centred play button and a duration badge, then a title and caption below
 * the card. contains gives callers the hit test for deciding the hovered flag passed to render. It
 * covers only the card, not the text beneath it. The one-argument render draws the non-hovered
 * state.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;
import java.awt.image.BufferedImage;

/**
 * Miniatura de vídeo com imagem de thumbnail.
 * Quando não há thumbnail faz fallback para um gradiente.
 */
public class VideoThumbnailTile implements Widget {
    public int x;
    public int y;
    public int w;
    public int h;
    public String title;
    public String duration; // Ex: "12:34"
    public BufferedImage thumbnail;

    public VideoThumbnailTile(int x, int y, int w, int h, String title) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.title = title;
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void render(Display d) {
        // render padrão (não-hover)
        render(d, false);
    }

    /**
     * Renderização com estado hover/focus para feedback interativo.
     * Quando hovered=true: borda acento, play maior, overlay escurecido.
     */
    public void render(Display d, boolean hovered) {
        // The corner radius is shared by all layers; the glow rings add 4 and 2 to it so that
        // their corners stay concentric with the card.
        int radius = 14;

        // ── Glow de foco (borda externa colorida) ────────────────────────────
        if (hovered) {
            // Two accent rings, a faint outer one and a stronger inner one, are drawn first so the
            // card covers all but their 4 px and 2 px edges.
            d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 60);
            d.fillRoundRect(x - 4, y - 4, w + 8, h + 8, radius + 4);
            d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 140);
            d.fillRoundRect(x - 2, y - 2, w + 4, h + 4, radius + 2);
        }

        // ── Sombra em camadas (3 passes) ─────────────────────────────────────
        Panel s3 = new Panel(x + 4, y + 8, w, h);
        // The shadows get darker and closer to the card, with offsets (4,8), (2,4) and (1,2) at
        // alphas 30, 55 and 80. They are drawn before the image so that it covers their overlap.
        s3.color = new int[]{0,0,0}; s3.alpha = 30; s3.radius = radius; s3.bordered = false;
        s3.render(d);
        Panel s2 = new Panel(x + 2, y + 4, w, h);
        s2.color = new int[]{0,0,0}; s2.alpha = 55; s2.radius = radius; s2.bordered = false;
        s2.render(d);
        Panel s1 = new Panel(x + 1, y + 2, w, h);
        s1.color = new int[]{0,0,0}; s1.alpha = 80; s1.radius = radius; s1.bordered = false;
        s1.render(d);

        // ── Thumbnail ou gradiente placeholder ───────────────────────────────
        if (thumbnail != null) {
            // The clip rounds the image corners; clearClip must follow, or every later draw would
            // stay confined to the card.
            d.setClipRoundRect(x, y, w, h, radius);
            d.drawBufferedImage(thumbnail, x, y, w, h);
            d.clearClip();
        } else {
            // The fallback is a gradient from the surface colour to the base colour, with a muted
            // video icon near the vertical middle.
            d.drawGradient(x, y, w, h, Theme.BG_SURFACE[0], Theme.BG_SURFACE[1], Theme.BG_SURFACE[2], Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2], true);
            Label filmLbl = new Label(x, y + h / 2 - 14, w, "");
            filmLbl.iconName    = "video";
            filmLbl.fontName    = "SansSerif";
            filmLbl.fontStyle   = Font.PLAIN;
            filmLbl.fontSize    = 24;
            filmLbl.color       = Theme.TEXT_MUTED;
            filmLbl.TextAlignment = 1; // centro
            filmLbl.Height      = 28;
            filmLbl.render(d);
        }

        // ── Borda ────────────────────────────────────────────────────────────
        d.setColor(hovered ? Theme.ACCENT[0] : 60, hovered ? Theme.ACCENT[1] : 60, hovered ? Theme.ACCENT[2] : 70, hovered ? 200 : 80);
        // The border is the accent colour at alpha 200 when hovered, and otherwise (60,60,70) at
        // alpha 80.
        d.drawRoundRect(x, y, w, h, radius);

        // ── Brilho no terço superior ─────────────────────────────────────────
        d.setColor(255, 255, 255, hovered ? 22 : 15);
        // A translucent white band over the top third, stronger on hover.
        d.fillRoundRect(x, y, w, h / 3, radius);

        // ── Overlay escurecido quando hover ──────────────────────────────────
        if (hovered) {
            d.setColor(0, 0, 0, 50);
            d.fillRoundRect(x, y, w, h, radius);
        }

        // ── Botão Play ───────────────────────────────────────────────────────
        int playSize = hovered ? 52 : 44;
        // The play circle is 52 px on hover and 44 otherwise, and is centred: w=200 and h=120
        // without hover give px = x+78 and py = y+38.
        int px = x + (w - playSize) / 2;
        int py = y + (h - playSize) / 2;
        // Brilho atrás do play (transparente sem hover)
        d.setColor(255, 255, 255, hovered ? 30 : 0);
        // The halo's alpha is 0 without hover, so it only shows when hovered.
        d.fillRoundRect(px - 3, py - 3, playSize + 6, playSize + 6, (playSize + 6) / 2);
        CircleWidget playCir = new CircleWidget(px + playSize / 2, py + playSize / 2, playSize / 2, hovered ? Theme.ACCENT : new int[]{20,20,20});
        playCir.alpha = hovered ? 230 : 130;
        playCir.render(d);
        // Ícone play ligeiramente deslocado para a direita
        int iconOffset = 3;
        // The icon is inset 11 px on each side, so it measures 30 or 22 px, and is moved 3 px to
        // the right.
        d.drawVectorIcon("play", px + 11 + iconOffset, py + 11, playSize - 22, 255, 255, 255);

        // ── Duração ──────────────────────────────────────────────────────────
        if (duration != null && !duration.isEmpty()) {
            // The font is set before measuring so that tw matches the bold 11-pt label.
            d.setFont("SansSerif", Font.BOLD, 11);
            int tw = d.getTextWidth(duration);
            // The badge sits 4 px from the right edge and 5 px above the bottom, with 6 px of
            // padding on each side of the text.
            Panel durBg = new Panel(x + w - tw - 16, y + h - 22, tw + 12, 17);
            durBg.color = new int[]{0,0,0}; durBg.alpha = 185; durBg.radius = 6; durBg.bordered = false;
            durBg.render(d);
            Label durLbl = new Label(x + w - tw - 10, y + h - 10, tw + 4, duration);
            durLbl.fontName  = "SansSerif";
            durLbl.fontStyle = Font.BOLD;
            durLbl.fontSize  = 11;
            durLbl.color     = new int[]{255,255,255};
            durLbl.render(d);
        }

        // ── Texto embaixo ────────────────────────────────────────────────────
        if (title != null) {
            String displayTitle = title;
            // Remove extensão de vídeo para exibição limpa
            String lower = displayTitle.toLowerCase();
            // The match runs on the lowercase copy so extensions are found regardless of case, but
            // the cut is made on the original to keep its casing; the match guarantees that a dot
            // exists.
            if (lower.matches(".*\\.(mp4|avi|mov|flv|mkv|webm)$")) {
                displayTitle = displayTitle.substring(0, displayTitle.lastIndexOf('.'));
            }
            // This allows about 7 px per character, with a floor of 12: w=200 allows 28, so a
            // longer title becomes 25 characters plus an ellipsis.
            int maxChars = Math.max(12, w / 7);
            if (displayTitle.length() > maxChars) {
                displayTitle = displayTitle.substring(0, maxChars - 3) + "…";
            }

            // The title and caption are drawn below the card's bottom edge, outside the area that
            // contains tests.
            Label titleLbl = new Label(x, y + h + 7, w, displayTitle);
            titleLbl.fontName    = "SansSerif";
            titleLbl.fontStyle   = Font.BOLD;
            titleLbl.fontSize    = 12;
            titleLbl.color       = hovered ? Theme.ACCENT : Theme.TEXT_PRIMARY;
            titleLbl.TextAlignment = 1;
            titleLbl.Height      = 16;
            titleLbl.render(d);

            // Label "Vídeo" secundário
            Label subLbl = new Label(x, y + h + 25, w, "Vídeo");
            subLbl.fontName    = "SansSerif";
            subLbl.fontStyle   = Font.PLAIN;
            subLbl.fontSize    = 10;
            subLbl.color       = Theme.TEXT_MUTED;
            subLbl.TextAlignment = 1;
            subLbl.Height      = 13;
            subLbl.render(d);
        }
    }
}
