/*
 * Static helpers that paint screen chrome and overlays onto a Display: bottom bars, full-screen
 * backgrounds, a centred option list, text boxes, dialogs, notifications, progress cards and a
 * scrollbar. Each call builds Panel, Divider, Backdrop, Label, CircleWidget or Scrollbar widgets,
 * sets their fields, renders them at once and drops them, so no state survives between calls
 * beyond the theme colour constants. Render order is the layering: later widgets paint over
 * earlier ones, which is why dimming comes first, then shadow, then body, then text. Most
 * app_layout_* methods only forward their arguments to the matching method, and the scrollbar pair
 * leaves the scroll offset with the caller.
 */
package com.telrolin.ui.core;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;

import java.awt.Font;

public class LayoutApp {

    /**
     * These hold the Theme arrays themselves rather than copies, and are read as three-element [r,
     * g, b] colours by index 0 to 2.
     */
    private static final int[] SURFACE    = Theme.BG_SURFACE;
    private static final int[] SURFACE_HI = Theme.BG_GLASS;
    private static final int[] ACCENT     = Theme.ACCENT;
    private static final int[] TEXT       = Theme.TEXT_PRIMARY;
    private static final int[] MUTED      = Theme.TEXT_MUTED;

    private static final int BAR_H        = 22;
    private static final int APP_HEADER_H = 32;

    /**
     * Draws a 36-pixel bar across the bottom of the display with a thin divider on its top edge.
     * The bar spans the full display width, so it must be drawn after any full-screen background
     * or it will be covered.
     */
    public static void print_barra(Display d, int r, int g, int b) {
        int W = d.getWidth();
        int H = d.getHeight();
        int barH = 36;
        // An all-zero colour is taken to mean "use the theme surface", so pure black cannot be
        // requested; any other triple is used as given, without clamping.
        int[] bg = (r == 0 && g == 0 && b == 0)
                ? SURFACE
                : new int[]{r, g, b};
        Panel p = new Panel(0, H - barH, W, barH);
        p.color    = bg;
        p.radius   = 0;
        p.bordered = false;
        p.render(d);
        Divider top = Divider.horizontal(0, H - barH, W);
        // The divider uses a quarter of each accent channel, e.g. an accent channel of 120 becomes
        // 30, giving a dim line rather than a bright one.
        top.color = new int[]{ACCENT[0]/4, ACCENT[1]/4, ACCENT[2]/4};
        top.render(d);
    }
    public static void app_layout_print_barra(Display d, int r, int g, int b) {
    print_barra(d, r, g, b);
}
    /**
     * Paints the whole screen in the surface colour shifted by r, g, b, then the bottom bar, then
     * the window header. The backdrop must go first because it covers everything beneath it.
     */
    public static void actionbar_barra_1(Display d, String nome, String uri, int r, int g, int b) {
        // Each channel is clamped to 0..255, so negative offsets darken and large ones saturate,
        // e.g. a surface channel of 20 with r = -40 gives 0.
        int bgR = Math.max(0, Math.min(255, SURFACE[0] + r));
        int bgG = Math.max(0, Math.min(255, SURFACE[1] + g));
        int bgB = Math.max(0, Math.min(255, SURFACE[2] + b));
        new Backdrop(0, 0, d.getWidth(), d.getHeight(), new int[]{bgR, bgG, bgB}).render(d);
        print_barra(d, 0, 0, 0);
        Theme.drawWindowHeader(d, nome, false);
    }
    public static void app_layout_actionbar_barra_1(Display d, String nome, String uri, int r, int g, int b) {
    actionbar_barra_1(d, nome, uri, r, g, b);
}
    /**
     * Same layering as actionbar_barra_1, but the offsets apply to a fixed base of (30, 30, 60).
     * For example, r = 10, g = 0, b = 250 gives (40, 30, 255) after clamping.
     */
    public static void actionbar_barra_2(Display d, String nome, String uri, int r, int g, int b) {
        int bgR = Math.max(0, Math.min(255, 30  + r));
        int bgG = Math.max(0, Math.min(255, 30  + g));
        int bgB = Math.max(0, Math.min(255, 60  + b));
        new Backdrop(0, 0, d.getWidth(), d.getHeight(), new int[]{bgR, bgG, bgB}).render(d);
        print_barra(d, 0, 0, 0);
        Theme.drawWindowHeader(d, nome, false);
    }
    public static void app_layout_actionbar_barra_2(Display d, String nome, String uri, int r, int g, int b) {
    actionbar_barra_2(d, nome, uri, r, g, b);
}
    /**
     * Same result as actionbar_barra_1, with no uri parameter.
     */
    public static void actionbar_barra_3(Display d, String nome, int r, int g, int b) {
        int bgR = Math.max(0, Math.min(255, SURFACE[0] + r));
        int bgG = Math.max(0, Math.min(255, SURFACE[1] + g));
        int bgB = Math.max(0, Math.min(255, SURFACE[2] + b));
        new Backdrop(0, 0, d.getWidth(), d.getHeight(), new int[]{bgR, bgG, bgB}).render(d);
        print_barra(d, 0, 0, 0);
        Theme.drawWindowHeader(d, nome, false);
    }
    public static void app_layout_actionbar_barra_3(Display d, String nome, int r, int g, int b) {
    actionbar_barra_3(d, nome, r, g, b);
}
    /**
     * Draws a modal option list: a translucent black layer over the whole display, then a card
     * centred from the display size alone, holding a title band and one row per option. r is the
     * highlighted row as a 1-based index, so r = 0 highlights nothing and r = 2 highlights
     * texto[1].
     */
    public static void list(Display d, String titulo, String[] texto, int quantidade,
                            int x, int y, int margix, int margiy, int r, int g, int b) {
        Panel _dim = new Panel(0, 0, d.getWidth(), d.getHeight());
        _dim.color  = new int[]{0, 0, 0};
        _dim.alpha  = 140;
        _dim.bordered = false;
        _dim.render(d);
        int rowH = 36;
        int cardW = 340;
        // Height is a 50-pixel title area plus 36 per row plus 10 padding. For example, 3 options
        // give 168; on a 480x320 display the card then sits at (70, 76).
        int cardH = 50 + quantidade * rowH + 10;
        int W = d.getWidth(), H = d.getHeight();
        int drawX = (W - cardW) / 2;
        int drawY = (H - cardH) / 2;
        // The shadow is offset 6 right and 8 down and drawn before the glass panel, so only its
        // lower-right edge shows.
        Panel shadow = new Panel(drawX + 6, drawY + 8, cardW, cardH);
        shadow.color  = new int[]{0, 0, 0};
        shadow.alpha  = 100;
        shadow.radius = 16;
        shadow.bordered = false;
        shadow.render(d);
        Theme.drawGlassPanel(d, drawX, drawY, cardW, cardH, 16, 245);
        // The separator sits at the bottom of the 44-pixel title label; rows start 6 pixels below
        // it, at offset 50.
        Divider sep = Divider.horizontal(drawX, drawY + 44, cardW);
        sep.color = new int[]{Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]};
        sep.alpha = 80;
        sep.render(d);
        Label titleLbl = new Label(drawX + 20, drawY, cardW, titulo);
        titleLbl.Height     = 44;
        titleLbl.fontName   = "SansSerif";
        titleLbl.fontStyle  = Font.BOLD;
        titleLbl.fontSize   = 15;
        titleLbl.color      = new int[]{Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]};
        titleLbl.render(d);
        // texto needs at least quantidade entries. A null entry is skipped but still takes its row
        // position, leaving a gap instead of shifting later options up.
        for (int i = 0; i < quantidade; i++) {
            int iy = drawY + 50 + i * rowH;
            if (texto[i] == null) continue;
            boolean isHovered = (r == i + 1);
            if (isHovered) {
                Panel hov = new Panel(drawX + 8, iy, cardW - 16, rowH - 4);
                hov.color  = new int[]{Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]};
                hov.alpha  = 80;
                hov.radius = 8;
                hov.bordered = false;
                hov.render(d);
            }
            if (isHovered) {
                // The accent indicator is 16 tall and placed at iy + (36 - 16) / 2 - 2 = iy + 8,
                // roughly centred in the 32-pixel hover band.
                Panel ind = new Panel(drawX + 12, iy + (rowH - 16) / 2 - 2, 4, 16);
                ind.color  = new int[]{Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]};
                ind.radius = 2;
                ind.bordered = false;
                ind.render(d);
            } else {
                // Rows that are not highlighted get a small muted dot at iy + (36 - 4) / 2 - 2 =
                // iy + 14 in place of the indicator bar.
                CircleWidget cir = new CircleWidget(drawX + 14, iy + (rowH - 4) / 2 - 2, 3,
                        new int[]{Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]});
                cir.alpha = 120;
                cir.render(d);
            }
            // Text starts 34 pixels in, to clear the indicator or dot, and is bold and in primary
            // colour only on the highlighted row.
            Label opt = new Label(drawX + 34, iy, cardW, texto[i]);
            opt.Height    = rowH;
            opt.fontName  = "SansSerif";
            opt.fontStyle = isHovered ? Font.BOLD : Font.PLAIN;
            opt.fontSize  = 14;
            opt.color     = isHovered
                    ? new int[]{Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]}
                    : new int[]{Theme.TEXT_MUTED[0],   Theme.TEXT_MUTED[1],   Theme.TEXT_MUTED[2]};
            opt.render(d);
        }
    }
    public static void app_layout_list(Display d, String titulo, String[] texto, int quantidade,
        int x, int y, int margix, int margiy, int r, int g, int b) {
        list(d, titulo, texto, quantidade, x, y, margix, margiy, r, g, b);
    }
    /**
     * Draws a bordered box spanning the corners (x1, y1) to (x2, y2), with one line of text 16
     * pixels below the top. The text is not wrapped or cut to fit the box.
     */
    public static void print_caixa_texto_simples(Display d, int x1, int y1, int x2, int y2,
                                                  String posicao, String texto) {
        Panel p = new Panel(x1, y1, x2 - x1, y2 - y1);
        p.color    = SURFACE;
        p.radius   = 6;
        p.bordered = true;
        p.lineColor = new int[]{ACCENT[0]/3, ACCENT[1]/3, ACCENT[2]/3};
        p.render(d);
        Label txt = new Label(x1 + 10, y1 + 16, x2 - x1, texto);
        txt.fontName  = "SansSerif";
        txt.fontStyle = Font.PLAIN;
        txt.fontSize  = 11;
        txt.color     = TEXT;
        txt.render(d);
    }
    public static void app_layout_print_caixa_texto_simples(Display d, int x1, int y1, int x2, int y2,
        String posicao, String texto) {
    print_caixa_texto_simples(d, x1, y1, x2, y2, posicao, texto);
}

    /**
     * Unlike print_caixa_texto_simples, x2 here is the card width, not a right edge. The height is
     * fixed at 96 pixels.
     */
    public static void print_caixa_texto(Display d, int x, int y, int x2, String titulo,
                                          int posicao, String acumulador) {
        int w = x2 ;
        int h = 96;

        Panel card = new Panel(x, y, w, h);
        card.color    = SURFACE;
        card.radius   = 8;
        card.bordered = true;
        card.lineColor = new int[]{ACCENT[0]/3, ACCENT[1]/3, ACCENT[2]/3};
        card.render(d);

        Label titleLbl = new Label(x + 12, y+18, w, titulo);
        titleLbl.fontName  = "SansSerif";
        titleLbl.fontStyle = Font.BOLD;
        titleLbl.fontSize  = 12;
        titleLbl.color     = TEXT;
        titleLbl.render(d);

        // acumulador must not be null. Text over 55 characters is cut to its first 52 plus "...",
        // so the shown string is at most 55 characters.
        String display_text = acumulador.length() > 55
                ? acumulador.substring(0, 52) + "..."
                : acumulador;
        Label contentLbl = new Label(x + 12, y+ 36, w, display_text);
        contentLbl.fontName  = "SansSerif";
        contentLbl.fontStyle = Font.PLAIN;
        contentLbl.fontSize  = 11;
        contentLbl.color     = MUTED;
        contentLbl.render(d);
    }
public static void app_layout_print_caixa_texto(Display d, int x, int y, int x2, String titulo,
        int posicao, String acumulador) {
    print_caixa_texto(d, x, y, x2, titulo, posicao, acumulador);
}
    /**
     * Draws a centred 340x120 message dialog over a black layer of alpha 160. It has a shadow, a
     * bordered body, a 38-pixel gradient header strip and a title, with one truncated content line
     * below.
     */
    public static void print_dialogo(Display d, String titulo, String acumulador) {
        Panel _dim = new Panel(0, 0, d.getWidth(), d.getHeight());
        _dim.color  = new int[]{0, 0, 0};
        _dim.alpha  = 160;
        _dim.bordered = false;
        _dim.render(d);
        int W = d.getWidth(), H = d.getHeight();
        int cW = 340, cH = 120;
        int cX = (W - cW) / 2;
        int cY = (H - cH) / 2;
        Panel shadow = new Panel(cX + 3, cY + 3, cW, cH);
        shadow.color  = new int[]{0, 0, 0};
        shadow.radius = 12;
        shadow.bordered = false;
        shadow.render(d);
        Panel body = new Panel(cX, cY, cW, cH);
        body.color     = SURFACE;
        body.radius    = 12;
        body.bordered  = true;
        body.lineColor = new int[]{ACCENT[0]/3, ACCENT[1]/3, ACCENT[2]/3};
        body.render(d);
        // The header's top colour is the glass colour with 10 added to blue; the gradient runs
        // down into the surface colour so it blends with the body.
        Backdrop header = new Backdrop(cX, cY, cW, 38,
                new int[]{SURFACE_HI[0], SURFACE_HI[1], SURFACE_HI[2] + 10},
                new int[]{SURFACE[0], SURFACE[1], SURFACE[2]}, true);
        header.render(d);
        Label titleLbl = new Label(cX + 14, cY + 24, cW, titulo);
        titleLbl.fontName  = "SansSerif";
        titleLbl.fontStyle = Font.BOLD;
        titleLbl.fontSize  = 13;
        titleLbl.color     = TEXT;
        titleLbl.render(d);
        // acumulador must not be null. Longer than 52 characters becomes the first 49 plus "...",
        // keeping it at most 52.
        String content = acumulador.length() > 52
                ? acumulador.substring(0, 49) + "..."
                : acumulador;
        Label contentLbl = new Label(cX + 14, cY + 60, cW, content);
        contentLbl.fontName  = "SansSerif";
        contentLbl.fontStyle = Font.PLAIN;
        contentLbl.fontSize  = 11;
        contentLbl.color     = MUTED;
        contentLbl.render(d);
    }
    public static void app_layout_print_dialogo(Display d, String titulo, String acumulador) {
        print_dialogo(d, titulo, acumulador);
    }
    /**
     * Draws exactly what print_dialogo draws.
     */
    public static void print_dialogo2(Display d, String titulo, String acumulador) {
        print_dialogo(d, titulo, acumulador);
    }
    public static void app_layout_print_dialogo2(Display d, String titulo, String acumulador) {
        print_dialogo2(d, titulo, acumulador);
    }
    /**
     * Also forwards to print_dialogo, so dialogue variants 1 and 2 look the same.
     */
    public static void app_layout_print_dialogo1(Display d, String titulo, String acumulador) {
        print_dialogo(d, titulo, acumulador);
    }
    /**
     * Draws one label of text starting at (x1, y1 + 12) in width x2 - x1. font values of 1 or
     * below select 11-point type, anything higher 13-point. The colour uses r, g, b as given, with
     * no clamping.
     */
    public static void print_paragrafo(Display d, int font, String texto,
                                        int x1, int y1, int x2, int y2, int r, int g, int b) {
        Label lbl = new Label(x1, y1 + 12, x2 - x1, texto);
        lbl.fontName  = "SansSerif";
        lbl.fontStyle = Font.PLAIN;
        lbl.fontSize  = (font <= 1) ? 11 : 13;
        lbl.color     = new int[]{r, g, b};
        lbl.render(d);
    }
    public static void app_layout_print_paragrafo(Display d, int font, String texto,
        int x1, int y1, int x2, int y2, int r, int g, int b) {
    print_paragrafo(d, font, texto, x1, y1, x2, y2, r, g, b);
}
    /**
     * Draws a 200x60 toast whose right edge sits 8 pixels inside the display's right edge. Its
     * vertical position comes entirely from y, so stacking several toasts is up to the caller.
     */
    public static void print_notificacao(Display d, String acumulador, int y) {
        int nW = 200, nH = 60;
        int nX = d.getWidth() - nW - 8;
        Panel shadow = new Panel(nX + 2, y + 2, nW, nH);
        shadow.color  = new int[]{0, 0, 0};
        shadow.radius = 8;
        shadow.bordered = false;
        shadow.render(d);
        Panel body = new Panel(nX, y, nW, nH);
        body.color     = SURFACE;
        body.radius    = 8;
        body.bordered  = true;
        body.lineColor = new int[]{ACCENT[0]/3, ACCENT[1]/3, ACCENT[2]/3};
        body.render(d);
        // The 4-pixel accent strip is drawn after the body so it lies over the body's left border.
        Panel accentBar = new Panel(nX, y, 4, nH);
        accentBar.color  = ACCENT;
        accentBar.radius = 2;
        accentBar.bordered = false;
        accentBar.render(d);
        // Messages over 28 characters become the first 25 plus "...", since the toast holds little
        // text at 10 points.
        String short_msg = acumulador.length() > 28
                ? acumulador.substring(0, 25) + "..."
                : acumulador;
        Label msgLbl = new Label(nX + 10, y + 22, nW, short_msg);
        msgLbl.fontName  = "SansSerif";
        msgLbl.fontStyle = Font.PLAIN;
        msgLbl.fontSize  = 10;
        msgLbl.color     = TEXT;
        msgLbl.render(d);
    }
    public static void app_layout_print_notificacao(Display d, String acumulador, int y) {
        print_notificacao(d, acumulador, y);
    }
    /**
     * Draws a centred 320x110 progress dialog with a title, a subject line, an 8-pixel track and a
     * gradient fill proportional to carregamento, with the percentage in monospaced text.
     */
    public static void print_carregamento(Display d, String titulo, String assunto, int carregamento) {
        Panel _dim = new Panel(0, 0, d.getWidth(), d.getHeight());
        _dim.color  = new int[]{0, 0, 0};
        _dim.alpha  = 140;
        _dim.bordered = false;
        _dim.render(d);
        int W = d.getWidth(), H = d.getHeight();
        int cW = 320, cH = 110;
        int cX = (W - cW) / 2, cY = (H - cH) / 2;
        Panel shadow = new Panel(cX + 2, cY + 2, cW, cH);
        shadow.color  = new int[]{0, 0, 0};
        shadow.radius = 10;
        shadow.bordered = false;
        shadow.render(d);
        Panel body = new Panel(cX, cY, cW, cH);
        body.color     = SURFACE;
        body.radius    = 10;
        body.bordered  = true;
        body.lineColor = new int[]{ACCENT[0]/3, ACCENT[1]/3, ACCENT[2]/3};
        body.render(d);
        Label titleLbl = new Label(cX + 14, cY + 22, cW, titulo);
        titleLbl.fontName  = "SansSerif";
        titleLbl.fontStyle = Font.BOLD;
        titleLbl.fontSize  = 13;
        titleLbl.color     = TEXT;
        titleLbl.render(d);
        Label subLbl = new Label(cX + 14, cY + 42, cW, assunto);
        subLbl.fontName  = "SansSerif";
        subLbl.fontStyle = Font.PLAIN;
        subLbl.fontSize  = 11;
        subLbl.color     = MUTED;
        subLbl.render(d);
        int barX = cX + 14, barY = cY + 58, barW = cW - 28, barH = 8;
        Panel track = new Panel(barX, barY, barW, barH);
        track.color  = new int[]{30, 30, 55};
        track.radius = 4;
        track.bordered = false;
        track.render(d);
        // The percentage is clamped to 0..100 before scaling the 292-pixel track. For example, 50
        // gives 146 and 150 gives the full 292. A zero width skips the fill, while the label still
        // shows the raw value, e.g. "150%".
        int fw = (int)(barW * (Math.max(0, Math.min(100, carregamento)) / 100.0));
        if (fw > 0) {
            new Backdrop(barX, barY, fw, barH,
                    new int[]{ACCENT[0], ACCENT[1], ACCENT[2]},
                    new int[]{130, 80, 220}, false).render(d);
        }
        Label pctLbl = new Label(cX + cW - 40, cY + 68, 40, carregamento + "%");
        pctLbl.fontName  = "Monospaced";
        pctLbl.fontStyle = Font.PLAIN;
        pctLbl.fontSize  = 11;
        pctLbl.color     = MUTED;
        pctLbl.render(d);
    }
    public static void app_layout_carregamento(Display d, String titulo, String assunto, int carregamento) {
    print_carregamento(d, titulo, assunto, carregamento);
}
    /**
     * Draws the progress dialog and then overlays an mm:ss time in its top-right corner. tempo is
     * in seconds, e.g. 125 shows "02:05".
     */
    public static void print_carregamento_tempo(Display d, String titulo, String assunto,
                                                 int carregamento, int tempo) {
        print_carregamento(d, titulo, assunto, carregamento);
        int min = tempo / 60;
        int sec = tempo % 60;
        int W = d.getWidth();
        int H = d.getHeight();
        // These offsets repeat the 320x110 card size and title offset from print_carregamento, so
        // both must change together or the time label will drift off the card.
        int cX = (W - 320) / 2;
        Label timeLbl = new Label(cX + 320 - 60, (H - 110) / 2 + 22, 60,
                String.format("%02d:%02d", min, sec));
        timeLbl.fontName  = "Monospaced";
        timeLbl.fontStyle = Font.BOLD;
        timeLbl.fontSize  = 12;
        timeLbl.color     = ACCENT;
        timeLbl.render(d);
    }
    public static void app_layout_carregamento_tempo(Display d, String titulo, String assunto,
        int carregamento, int tempo) {
    print_carregamento_tempo(d, titulo, assunto, carregamento, tempo);
}
    /**
     * Draws the same bottom bar as print_barra with its default colour, then spreads the given
     * strings evenly across it.
     */
    public static void app_layout_texto_barra(Display d, String[] texto, int quantidade) {
        int W = d.getWidth(), H = d.getHeight();
        int barH = 36;
        Panel bar = new Panel(0, H - barH, W, barH);
        bar.color  = SURFACE;
        bar.radius = 0;
        bar.bordered = false;
        bar.render(d);
        Divider sep = Divider.horizontal(0, H - barH, W);
        sep.color = new int[]{ACCENT[0]/4, ACCENT[1]/4, ACCENT[2]/4};
        sep.render(d);
        // Returning here after the bar is drawn avoids dividing by zero when there are no items.
        if (quantidade <= 0) return;
        // The width minus a 10-pixel margin on each side is split evenly. For example, a 480-wide
        // display with 4 items gives 115-pixel segments starting at x = 10, 125, 240 and 355.
        int segW = (W - 20) / quantidade;
        for (int i = 0; i < quantidade; i++) {
            // Null entries are shown as empty text, so their segment stays blank and the others
            // keep their positions.
            String item = (texto[i] == null) ? "" : texto[i];
            Label lbl = new Label(10 + i * segW, H - 12, segW, item);
            lbl.fontName  = "SansSerif";
            lbl.fontStyle = Font.PLAIN;
            lbl.fontSize  = 11;
            lbl.color     = MUTED;
            lbl.render(d);
        }
    }
     /**
      * The Scrollbar is rebuilt from the caller's offset on every call, so the thumb position
      * reflects only the values passed in.
      */
     public static void drawScrollbar(Display d, int x, int y, int w, int h, int scrollOffset, int maxScroll) {
        Scrollbar scrollbar = new Scrollbar(x, y, w, h, scrollOffset, maxScroll);
        scrollbar.render(d);
    }

    /**
     * Builds a throwaway Scrollbar from the caller's state, lets it process the input, and returns
     * the possibly changed offset. The caller must store that value and pass it back next time,
     * and should use the same geometry as drawScrollbar so the input area matches what is drawn.
     */
    public static int handleScrollbarDrag(Input input, int x, int y, int w, int h, int scrollOffset, int maxScroll) {
        Scrollbar scrollbar = new Scrollbar(x, y, w, h, scrollOffset, maxScroll);
        scrollbar.handleInput(input);
        return scrollbar.scrollOffset;
    }
}
