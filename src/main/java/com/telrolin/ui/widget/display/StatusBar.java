/*
 * Draws a fixed-height top bar and turns mouse presses on it into callbacks. render paints a
 * frosted background panel, a bottom divider and a logo at the left. It then lays out the
 * right-hand cluster from the right edge leftward: date and time, battery, settings gear, optional
 * Wi-Fi and the robot button. While doing so it records the robot button's x and the
 * control-center span, and handleInput tests clicks against them; until the first render the span
 * matches nothing and the robot button is off, so only logo clicks work. Coordinates assume the
 * bar sits at the display origin.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.services.BackgroundServices;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;

/**
 * StatusBar UI Widget. Minimal menu bar with logo, icons and date/time.
 */
public class StatusBar implements Widget {
    /**
     * Zero or a negative value makes render use the display width instead.
     */
    public int Width = 0; // 0 = full width
    public int Height = 22;
    /**
     * A negative value draws a plugged-in icon instead of a battery gauge, as decided in
     * renderBattery.
     */
    public int BatteryPercent = 100;
    public boolean Locked = false;
    public boolean ShowWifi = true;
    public boolean ShowBluetooth = false;
    public boolean Visible = true;
    public int[] BackgroundColor = {25, 25, 28};
    public int BackgroundAlpha = 200; // Frosted

    public Runnable onLogoClick;
    public Runnable onControlCenterClick;
    public Runnable onJarbisClick;

    /** Ativado quando Jarbis está ativo; destaca o botão com pulsação ciano. */
    public boolean jarbisActive = false;

    // Hit zones para detectar cliques
    private int controlCenterZoneStart = Integer.MAX_VALUE;
    /**
     * Start and end begin inverted so the control-center range test matches no x until render
     * replaces them with the real cluster span.
     */
    private int controlCenterZoneEnd   = Integer.MIN_VALUE;
    /**
     * -1 means the robot button has not been laid out yet, and handleInput ignores it until render
     * stores a real x.
     */
    private int jarbisBtnX  = -1;
    private int jarbisBtnW  = 20;

    @Override
    public void handleInput(Input in) {
        if (!Visible) return;
        if (in.isMousePressed()) {
            int mx = in.getMouseX();
            int my = in.getMouseY();
            // Only presses whose y falls within 0..Height count, measured in the bar's own
            // coordinates.
            if (my >= 0 && my <= Height) {
                // The logo zone is the first 50 px; a hit there consumes the input and returns, so
                // no other zone can fire on the same press.
                if (mx >= 0 && mx <= 50 && onLogoClick != null) {
                    onLogoClick.run();
                    in.clearBuffer();
                    return;
                }
                // The control-center and robot zones are checked without an early return, but
                // render starts the control-center span one pixel past the robot button's right
                // edge, so one press cannot match both.
                if (mx >= controlCenterZoneStart && mx <= controlCenterZoneEnd
                        && onControlCenterClick != null) {
                    onControlCenterClick.run();
                    in.clearBuffer();
                }
                if (jarbisBtnX >= 0 && mx >= jarbisBtnX && mx <= jarbisBtnX + jarbisBtnW
                        && onJarbisClick != null) {
                    onJarbisClick.run();
                    in.clearBuffer();
                }
            }
        }
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;

        int w = Width > 0 ? Width : d.getWidth();

        // ── Painel de Fundo Frosted ──────────────────────────────────────
        Panel bg = new Panel(0, 0, w, Height);
        bg.color        = BackgroundColor;
        bg.alpha        = BackgroundAlpha;
        bg.radius       = 0;
        bg.bordered     = false;
        bg.render(d);

        // Linha divisora inferior sutil
        Divider sep = Divider.horizontal(0, Height - 1, w);
        sep.color = new int[]{80, 80, 90};
        sep.alpha = 80;
        sep.render(d);

        // ── Elementos da esquerda: Logo do sistema ───────────────────────
        new VectorIconWidget(10, (Height - 14) / 2, 14, "logo", Theme.TEXT_PRIMARY).render(d);

        // ── Elementos da direita: data / bateria / WiFi / Jarbis ─────────
        int barH = Height;
        // rx is the running right edge; each element below subtracts its width from it, so items
        // are placed right to left.
        int rx   = w - 12; // borda direita com margem mínima

        // 1. Data e Hora
        String dt = formatDateTime();
        // The font is set before measuring so that the width matches the 11-pt label drawn next.
        d.setFont("SansSerif", Font.PLAIN, 11);
        int dtw = d.getTextWidth(dt);
        rx -= dtw;
        Label timeLbl = new Label(rx, 0, dtw, dt);
        timeLbl.Height    = barH;
        timeLbl.fontName  = "SansSerif";
        timeLbl.fontStyle = Font.PLAIN;
        timeLbl.fontSize  = 11;
        timeLbl.color     = Theme.TEXT_PRIMARY;
        timeLbl.render(d);

        // Espaço entre hora e ícones
        int clusterEnd = rx;
        // clusterEnd keeps the time label's left x as the right end of the control-center zone;
        // the 16 px gap then separates the time from the icons.
        rx -= 16;

        // 2. Bateria
        int batteryY = (barH - 10) / 2;
        // The battery spans rx-20 to rx, centred vertically for its 10 px body. Worked layout for
        // w=800 with a 100 px time string: rx goes 788, 688, 672, the battery lands at 652, the
        // gear at 630, Wi-Fi at 608 and the robot at 586.
        renderBattery(d, rx - 20, batteryY, BatteryPercent);
        rx -= 20;

        // 3. Central de Controle (Settings Gear)
        rx -= 22;
        Label cc = new Label(rx, 0, 20, "");
        cc.Height = barH;
        cc.iconName = "settings";
        cc.fontName = "SansSerif";
        cc.fontStyle = Font.PLAIN;
        cc.fontSize = 11;
        cc.color    = Theme.TEXT_PRIMARY;
        cc.render(d);

        // 4. Wi-Fi
        if (ShowWifi) {
            rx -= 22;
            Label wifi = new Label(rx, 0, 20, "");
            wifi.Height    = barH;
            wifi.iconName  = "wifi";
            wifi.fontName  = "SansSerif";
            wifi.fontStyle = Font.PLAIN;
            wifi.fontSize  = 11;
            wifi.color     = Theme.TEXT_PRIMARY;
            wifi.render(d);
        }

        // 5. Botão Jarbis — robô em vetor (com pulsação ciano quando ativo)
        rx -= 22;
        // Recorded on every frame, so handleInput tests clicks against where the button was last
        // drawn, including the shift when Wi-Fi is hidden.
        jarbisBtnX = rx;
        jarbisBtnW = 20;
        // Glow pulsante de borda quando Jarbis está ativo
        if (jarbisActive) {
            long pulse = System.currentTimeMillis();
            // The phase completes a cycle every 1200 ms; glowAlpha = 60 + 40·sin + 40 stays
            // between 60 and 140, for example 100 at phase 0.
            double phase = (pulse % 1200) / 1200.0 * Math.PI * 2;
            int glowAlpha = 60 + (int)(Math.sin(phase) * 40 + 40);
            d.setColor(88, 232, 255, glowAlpha);
            int gy = (barH - 16) / 2;
            d.fillOval(rx - 2, gy - 2, 24, 20);
        }
        // Ícone robô desenhado em primitivas, centrado na barra
        int iy = (barH - 14) / 2;
        // The active state swaps the shell colour to cyan and raises the alpha of every robot
        // part.
        int[] shellCol = jarbisActive ? new int[]{88, 232, 255} : Theme.TEXT_PRIMARY;
        // Corpo do robô
        d.setColor(shellCol[0], shellCol[1], shellCol[2], jarbisActive ? 220 : 160);
        d.fillRoundRect(rx + 2, iy, 14, 12, 4);
        // Tela/rosto
        d.setColor(12, 28, 45, 230);
        d.fillRoundRect(rx + 3, iy + 1, 12, 10, 3);
        // Olhos ciano
        d.setColor(88, 232, 255, jarbisActive ? 255 : 200);
        d.fillOval(rx + 5, iy + 3, 3, 3);
        d.fillOval(rx + 11, iy + 3, 3, 3);
        // Boca
        d.setColor(88, 232, 255, jarbisActive ? 255 : 180);
        d.fillRoundRect(rx + 6, iy + 8, 6, 2, 1);
        // Base
        d.setColor(shellCol[0], shellCol[1], shellCol[2], jarbisActive ? 180 : 100);
        d.fillRoundRect(rx + 5, iy + 13, 8, 3, 2);

        // Atualiza a hit-zone da central de controle com a área do cluster de ícones
        int clusterStart = rx + jarbisBtnW + 1; // o botão Jarbis tem o seu próprio clique
        // With the example layout the zone runs from 607 to 688, covering Wi-Fi, the gear and the
        // battery but neither the robot button nor the time.
        controlCenterZoneStart = clusterStart;
        controlCenterZoneEnd = clusterEnd;
    }

    private void renderBattery(Display d, int x, int y, int pct) {
        // A negative percentage means external power: only the plug icon is drawn, with no gauge.
        if (pct < 0) {
            new VectorIconWidget(x + 3, y - 2, 14, "plugged_in", Theme.TEXT_PRIMARY).render(d);
            return;
        }
        int bw = 20;
        int bh = 10;
        Panel body = new Panel(x, y, bw, bh);
        body.radius     = 2;
        body.bordered   = true;
        body.lineColor  = Theme.TEXT_MUTED;
        body.color      = new int[]{0, 0, 0};
        body.alpha      = 0;
        body.render(d);

        // Tip of the battery
        Panel nub = new Panel(x + bw, y + 3, 1, 4);
        nub.radius   = 0;
        nub.bordered = false;
        nub.color    = Theme.TEXT_MUTED;
        nub.render(d);

        // The fill width scales the 18 px interior by pct and is at least 1 px: pct 50 gives 9 and
        // pct 0 gives 1.
        int fw = Math.max(1, (int) ((bw - 2) * (pct / 100.0)));
        // Above 50 is green, 21 to 50 is amber, and 20 or below is red.
        int[] fColor = (pct > 50) ? Theme.GREEN : ((pct > 20) ? Theme.AMBER : Theme.RED);
        Panel fill = new Panel(x + 1, y + 1, fw, bh - 2);
        fill.radius   = 1;
        fill.bordered = false;
        fill.color    = fColor;
        fill.render(d);
    }

    private static String formatDateTime() {
        String date = BackgroundServices.getDataAtual(); // dd/MM/yyyy
        String time = BackgroundServices.getHoraAtual();
        try {
            // A three-part day/month/year string is expected; any other shape, or a non-numeric
            // month, falls back to the raw date plus one space and the time.
            String[] p = date.split("/");
            if (p.length == 3) {
                // Index 0 is a placeholder so that the month number indexes the array directly.
                String[] months = {"", "Jan","Fev","Mar","Abr","Mai","Jun",
                                   "Jul","Ago","Set","Out","Nov","Dez"};
                int m = Integer.parseInt(p[1]);
                // The day part is kept as given, followed by the month abbreviation (month 3 gives
                // Mar) or the raw month text if it is outside 1–12, then two spaces and the time.
                return p[0] + " de " + (m >= 1 && m <= 12 ? months[m] : p[1]) + "  " + time;
            }
        } catch (Exception ignored) {}
        return date + " " + time;
    }
}
