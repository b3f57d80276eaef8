/*
 * Draws a centered floating panel for a voice assistant: an animated robot avatar with rotating
 * HUD dots, a status line, the heard transcript or the reply, a bar waveform and a close button.
 * Callers push state through setState, setTranscript and setResponse, and nothing is drawn or
 * hit-tested unless Visible is true. Each render call first runs advanceAnimation, which moves
 * every phase, angle and colour by a fixed step per frame, and then draws with those values. The
 * close button's rectangle is stored during render and read by handleInput, so the hit area is
 * only over the panel after at least one render.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.app.jarbis.JarbisVoiceController;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;
import java.util.Random;

/**
 * JarbisOverlayWidget - Assistente de voz Jarbis (Aurora AI).
 *
 * Painel flutuante centralizado contendo:
 *  • Avatar robótico JyroBot animado:
 *      – respiração flutuando (sine wave)
 *      – olhos piscando aleatoriamente
 *      – boca animada quando falando (open/close)
 *      – braços em gesto quando respondendo
 *      – círculos de HUD rodando ao redor
 *      – aura luminosa com cor conforme o estado
 *  • Texto de estado, transcrição e resposta
 *  • Waveform visual quando ouvindo ou falando
 *  • Botão de fechar
 */
public class JarbisOverlayWidget implements Widget {

    // ── Visibilidade e callbacks ──────────────────────────────────────────
    public boolean Visible  = false;
    /**
     * Optional callback; a press on the close button is ignored while this is null.
     */
    public Runnable onClose;

    // ── Estado atual ──────────────────────────────────────────────────────
    private JarbisVoiceController.State currentState = JarbisVoiceController.State.IDLE;
    /**
     * Shown in quotes with a confirmation hint whenever non-null, and while it is set the response
     * text is hidden.
     */
    private String transcript = null;
    private String response   = null;
    /**
     * Wall-clock stamp from setResponse; render clears the response once more than
     * RESPONSE_DISPLAY_MS has passed since it.
     */
    private long   responseTime = 0;
    private static final long RESPONSE_DISPLAY_MS = 12_000; // 12s

    // ── Animação ──────────────────────────────────────────────────────────
    private final Random rng = new Random();
    private long lastFrameMs    = 0;
    /**
     * Advances by FLOAT_SPEED per rendered frame, not per millisecond, so one bob cycle takes
     * about 2π/0.04 ≈ 157 frames whatever the frame rate.
     */
    private double floatPhase   = 0;      // fase do sine wave de flutuação
    private static final double FLOAT_SPEED = 0.04; // radianos por frame
    private static final double FLOAT_AMP   = 4.0;  // pixels de amplitude

    /**
     * Multiplies the mouth's vertical radius; randomized while speaking and eased back to 1.0
     * otherwise.
     */
    private double mouthOpenness = 1.0;   // escala de abertura da boca
    private long   lastMouthFrame = 0;

    /**
     * Arm angles in degrees, swung by armPhase while speaking and eased back to 8 and -8 in other
     * states.
     */
    private double leftArmAngle  = 8.0;   // graus
    private double rightArmAngle = -8.0;  // graus
    private double armPhase      = 0;
    private static final double ARM_GESTURE_SPEED = 0.15;

    /**
     * Time of the next blink; 0 means not yet scheduled, and the first advanceAnimation call sets
     * it.
     */
    private long   nextBlink     = 0;
    /**
     * Any value below 1.0 means a blink is in progress; it drops to 0.12 and then climbs back to
     * 1.0.
     */
    private double eyeScaleY     = 1.0;   // 1=aberto, 0.12=fechado
    private long   blinkStart    = 0;
    /**
     * A blink takes 70 ms to close and 90 ms to reopen, 160 ms in all.
     */
    private static final long BLINK_CLOSE_MS = 70;
    private static final long BLINK_OPEN_MS  = 90;

    private double wanderX = 0;
    /**
     * Only advances while listening, and render only applies it while listening, so the avatar
     * returns to center as soon as the state changes.
     */
    private double wanderPhase = 0;
    private static final double WANDER_SPEED = 0.015;
    private static final double WANDER_AMP   = 28.0;

    /**
     * Ring angles in degrees that grow or shrink without bound; they are passed straight to sin
     * and cos, so no wrap is needed.
     */
    private double ring1Angle = 0;
    private double ring2Angle = 0;

    /**
     * Mutated in place each frame toward the colour of the current state; it starts at the IDLE
     * target.
     */
    private int[] auraColor = {159, 180, 200};

    // ── Botão fechar ──────────────────────────────────────────────────────
    private int closeBtnX, closeBtnY, closeBtnW = 70, closeBtnH = 24;
    /**
     * Set by handleInput and read by render to colour the button, so the highlight reflects the
     * last input pass.
     */
    private boolean closeHovered = false;

    // ── Palette do JyroBot ────────────────────────────────────────────────
    private static final int[] SHELL      = {243, 245, 250};
    /**
     * Robot palette as RGB triples, read by index when calling setColor.
     */
    private static final int[] SHELL_DARK = {216, 221, 232};
    private static final int[] BODY_LIGHT = {233, 237, 245};
    private static final int[] BODY_DARK  = {217, 222, 232};
    private static final int[] SCREEN_COL = {18, 40, 58};
    private static final int[] ACCENT     = {88, 232, 255};

    // ── Dimensões do painel ────────────────────────────────────────────────
    private static final int PANEL_W = 340;
    /**
     * Fixed panel size; render centers it on the display and uses these sizes to place every other
     * element.
     */
    private static final int PANEL_H = 270;

    // ── API pública ───────────────────────────────────────────────────────

    public void setState(JarbisVoiceController.State s) { this.currentState = s; }
    /**
     * Passing null hides the transcript and lets a pending response show again.
     */
    public void setTranscript(String t)  { this.transcript = t; }
    /**
     * Each call restarts the 12-second display window.
     */
    public void setResponse(String r)    { this.response = r; this.responseTime = System.currentTimeMillis(); }

    // ── Input ─────────────────────────────────────────────────────────────

    @Override
    public void handleInput(Input in) {
        // While hidden, neither the hover flag nor the callback is touched, so a stale hover flag
        // can remain from before hiding.
        if (!Visible) return;
        // Bounds are inclusive on both ends, so the hit area is closeBtnW+1 by closeBtnH+1 pixels,
        // placed where the last render drew the button.
        int mx = in.getMouseX(), my = in.getMouseY();

        // Verificar hover do botão de fechar
        closeHovered = mx >= closeBtnX && mx <= closeBtnX + closeBtnW
                    && my >= closeBtnY && my <= closeBtnY + closeBtnH;

        // Fires on every call where the mouse reads as pressed over the button.
        if (in.isMousePressed() && closeHovered && onClose != null) {
            onClose.run();
        }
    }

    // ── Render ────────────────────────────────────────────────────────────

    @Override
    public void render(Display d) {
        // Animation only advances while visible, so hidden time freezes the phases, and an expired
        // response is not cleared until the next visible frame.
        if (!Visible) return;

        int W = d.getWidth(), H = d.getHeight();
        // The current time drives blink timing, mouth timing and response expiry.
        long now = System.currentTimeMillis();

        // Avançar animações
        advanceAnimation(now);

        // Auto-limpar resposta expirada
        if (response != null && (now - responseTime) > RESPONSE_DISPLAY_MS) {
            // Expiry example: a reply set at t=0 is still drawn at 12,000 ms and dropped on the
            // first frame after that.
            response = null;
        }

        // Centers horizontally and sits 20 px above vertical center; on a 1280×720 display this
        // gives px=470 and py=205.
        int px = (W - PANEL_W) / 2;
        int py = (H - PANEL_H) / 2 - 20;

        // ── Painel de fundo ─────────────────────────────────────────────
        Panel bg = new Panel(px, py, PANEL_W, PANEL_H);
        bg.radius  = 24;
        bg.color   = new int[]{20, 22, 38};
        bg.alpha   = 240;
        bg.bordered = true;
        bg.lineColor = new int[]{160, 100, 255};
        bg.lineAlpha = 120;
        bg.render(d);

        // ── Título ──────────────────────────────────────────────────────
        Label title = new Label(px, py + 12, PANEL_W, "Aurora");
        title.Height = 24;
        title.TextAlignment = 1;
        title.fontName  = "SansSerif"; title.fontStyle = Font.BOLD; title.fontSize = 18;
        title.color     = new int[]{180, 140, 255};
        title.render(d);

        // ── Avatar Jyrobot ──────────────────────────────────────────────
        int cx = px + PANEL_W / 2;
        // The avatar's rest point is 100 px below the panel top; the rings stay on it while the
        // robot bobs and wanders around it.
        int avatarCY = py + 100;

        // Rings de HUD
        drawHudRings(d, cx, avatarCY);

        // Flutuação (sine wave)
        double floatY = Math.sin(floatPhase) * FLOAT_AMP;
        // floatY ranges over ±4 px; the cast truncates toward zero, so the visible offset moves in
        // whole pixels from -3 to 3 most of the time.
        int avatarY = (int)(avatarCY + floatY);

        // Erramento lateral quando ouvindo
        double wander = Math.sin(wanderPhase) * WANDER_AMP;
        // Wander spans ±28 px; at WANDER_SPEED 0.015 rad per frame a full sweep takes about 419
        // frames.
        int avatarX = (int)(cx + (currentState == JarbisVoiceController.State.LISTENING ? wander : 0));

        // Rings are drawn before the robot, so the robot covers them where they overlap.
        drawRobot(d, avatarX, avatarY);

        // ── Estado ──────────────────────────────────────────────────────
        String stateLabel = switch (currentState) {
            // Switch expressions over an enum with no default must list every constant, so adding
            // a State constant stops this from compiling until a case is added here and in the
            // other switches.
            case IDLE      -> "Pronto";
            case LISTENING -> "Ouvindo...";
            case SPEAKING  -> "Falando...";
            case ERROR     -> "Erro de microfone";
        };

        // These colours match the aura targets in advanceAnimation; SPEAKING reuses the ACCENT
        // array itself.
        int[] stateColor = switch (currentState) {
            case IDLE      -> new int[]{180, 200, 220};
            case LISTENING -> new int[]{46, 204, 113};
            case SPEAKING  -> ACCENT;
            case ERROR     -> new int[]{255, 179, 71};
        };

        // Painel de transcrição/resposta
        Panel textBg = new Panel(px + 12, py + PANEL_H - 96, PANEL_W - 24, 76);
        // The text area spans from 96 px to 20 px above the panel bottom, 76 px tall and inset 12
        // px on each side.
        textBg.radius   = 16;
        textBg.color    = new int[]{5, 8, 15};
        textBg.alpha    = 180;
        textBg.bordered = true;
        textBg.lineColor = new int[]{255, 255, 255};
        textBg.lineAlpha = 20;
        textBg.render(d);

        // Label de estado
        Label stateLbl = new Label(px, py + PANEL_H - 80, PANEL_W, stateLabel);
        // The status line sits 80 px above the panel bottom, above both the transcript and the
        // response.
        stateLbl.TextAlignment = 1;
        stateLbl.fontName  = "SansSerif"; stateLbl.fontStyle = Font.BOLD; stateLbl.fontSize = 14;
        stateLbl.color     = stateColor;
        stateLbl.render(d);

        // Transcrição ou resposta
        if (transcript != null) {
            // The transcript is wrapped in literal double quotes before the prefix is added.
            String tLine = "\"" + transcript + "\"";
            Label tLbl = new Label(px + 16, py + PANEL_H - 68, PANEL_W - 32, "Você falou: " + tLine);
            tLbl.Height  = 32;
            tLbl.WordWrap = true; tLbl.disableEllipsis = true;
            tLbl.TextAlignment = 1;
            tLbl.fontName = "SansSerif"; tLbl.fontStyle = Font.BOLD; tLbl.fontSize = 13;
            tLbl.color    = new int[]{240, 245, 255};
            tLbl.render(d);

            // The hint is drawn whenever a transcript is present, whatever the current state.
            Label hint = new Label(px, py + PANEL_H - 40, PANEL_W, "Diga \"sim\" ou \"não\" para confirmar");
            hint.Height = 16;
            hint.TextAlignment = 1;
            hint.fontName = "SansSerif"; hint.fontStyle = Font.PLAIN; hint.fontSize = 12;
            hint.color = new int[]{150, 180, 220};
            hint.render(d);
        }
        // The transcript takes priority: a response is only drawn while no transcript is set, but
        // it keeps its expiry clock running.
        if (response != null && transcript == null) {
            Label respLbl = new Label(px + 16, py + PANEL_H - 74, PANEL_W - 32, response);
            // While speaking, the waveform sits at 42 px above the bottom, so the label is cut to
            // 32 px (from -74 to -42); in other states it can use 54 px, down to -20.
            respLbl.Height = (currentState == JarbisVoiceController.State.SPEAKING) ? 32 : 54;
            respLbl.WordWrap = true; respLbl.disableEllipsis = true;
            respLbl.TextAlignment = 1;
            respLbl.fontName = "SansSerif"; respLbl.fontStyle = Font.PLAIN; respLbl.fontSize = 13;
            respLbl.color    = new int[]{240, 245, 255};
            respLbl.render(d);
        }

        // ── Waveform visual ───────────────────────────────────────────
        if (currentState == JarbisVoiceController.State.LISTENING
         || currentState == JarbisVoiceController.State.SPEAKING) {
            // With a transcript the waves move below the hint to 26 px above the bottom; otherwise
            // they sit at 42 px, just under a speaking response.
            int waveY = (transcript != null) ? py + PANEL_H - 26 : py + PANEL_H - 42;
            // Uses the status colour, so the bars are green while listening and accent cyan while
            // speaking.
            drawWaveform(d, px + 16, waveY, PANEL_W - 32, stateColor);
        }

        // ── Botão fechar ─────────────────────────────────────────────
        closeBtnX = px + PANEL_W - closeBtnW - 12;
        // Coordinates are saved in fields so the next handleInput tests against where the button
        // was actually drawn.
        closeBtnY = py + 12;
        Panel closePanel      = new Panel(closeBtnX, closeBtnY, closeBtnW, closeBtnH);
        closePanel.radius     = 12;
        // Hover turns the button opaque red; otherwise it is white at alpha 30, a faint tint on
        // the dark panel.
        closePanel.color      = closeHovered ? new int[]{255, 60, 80} : new int[]{255, 255, 255};
        closePanel.alpha      = closeHovered ? 255 : 30;
        closePanel.bordered   = false;
        closePanel.render(d);

        Label closeLbl = new Label(closeBtnX, closeBtnY, closeBtnW, "✕ Fechar");
        closeLbl.Height = closeBtnH;
        closeLbl.TextAlignment = 1;
        closeLbl.fontName  = "SansSerif"; closeLbl.fontStyle = Font.BOLD; closeLbl.fontSize = 12;
        closeLbl.color     = closeHovered ? new int[]{255, 255, 255} : new int[]{200, 200, 200};
        closeLbl.render(d);
    }

    // =====================================================================
    // Animação — avanço de todos os estados
    // =====================================================================

    private void advanceAnimation(long now) {
        // ── Flutuação ────────────────────────────────────────────────
        floatPhase += FLOAT_SPEED;
        // Wrapping keeps the phase within 0 to 2π so it never grows large; sin gives the same
        // result either way.
        if (floatPhase > Math.PI * 2) floatPhase -= Math.PI * 2;

        // ── HUD rings ────────────────────────────────────────────────
        ring1Angle += 1.5;
        // The outer dots turn 1.5° per frame one way and the inner pair 1.0° per frame the other
        // way.
        ring2Angle -= 1.0;

        // ── Piscar de olhos ───────────────────────────────────────────
        if (nextBlink == 0) {
            // The first blink is scheduled 3000 to 5500 ms after the first animated frame.
            nextBlink = now + 3000 + (long)(rng.nextDouble() * 2500);
        }
        // The phase is picked from the time since blinkStart, not by stepping per frame, so a
        // blink lasts 160 ms at any frame rate.
        if (eyeScaleY < 1.0) {
            long dt = now - blinkStart;
            if (dt < BLINK_CLOSE_MS) {
                // Closing example: at dt=35 ms the scale is 1 - 0.5×0.88 = 0.56.
                eyeScaleY = 1.0 - (dt / (double)BLINK_CLOSE_MS) * 0.88;
            } else if (dt < BLINK_CLOSE_MS + BLINK_OPEN_MS) {
                // Opening example: at dt=115 ms the scale is 0.12 + (45/90)×0.88 = 0.56.
                eyeScaleY = 0.12 + ((dt - BLINK_CLOSE_MS) / (double)BLINK_OPEN_MS) * 0.88;
            } else {
                // Restoring exactly 1.0 ends the blink, because the outer test checks for a value
                // below 1.0.
                eyeScaleY = 1.0;
            }
        } else if (now >= nextBlink) {
            // 0.99 is just below 1.0, enough to route the next frames into the timed branch above,
            // which then sets the real scale from blinkStart.
            blinkStart = now; eyeScaleY = 0.99;
            // The next blink is drawn from the same 3000 to 5500 ms range, counted from the start
            // of this one.
            nextBlink  = now + 3000 + (long)(rng.nextDouble() * 2500);
        }

        // ── Errante pelo HUD quando ouvindo ─────────────────────────
        switch (currentState) {
            // ERROR and IDLE fall to the default branch, and LISTENING skips it, so the arms and
            // mouth keep whatever pose they had when listening began.
            case LISTENING -> {
                wanderPhase += WANDER_SPEED;
                if (wanderPhase > Math.PI * 2) wanderPhase -= Math.PI * 2;
            }
            case SPEAKING -> {
                // Gesticular braços
                armPhase += ARM_GESTURE_SPEED;
                if (armPhase > Math.PI * 2) armPhase -= Math.PI * 2;
                // The left arm swings between -14° and 30°; the right uses cosine, a quarter cycle
                // out of phase, and swings between -30° and 14°.
                leftArmAngle  = 8 + Math.sin(armPhase) * 22;
                rightArmAngle = -8 - Math.cos(armPhase) * 22;
                // Boca animada
                if (now - lastMouthFrame > 110) {
                    // Mouth changes are timed by the clock: a new openness at most about every 110
                    // ms, independent of frame rate.
                    lastMouthFrame = now;
                    // Openness is random in [0.3, 1.9).
                    mouthOpenness = 0.3 + rng.nextDouble() * 1.6;
                }
            }
            // Eases 8% of the remaining distance per frame, so from 30° the left arm is back near
            // 8° within a few dozen frames.
            default -> {
                // Lerp braços para posição de repouso
                leftArmAngle  = lerp(leftArmAngle, 8, 0.08);
                rightArmAngle = lerp(rightArmAngle, -8, 0.08);
                mouthOpenness = lerp(mouthOpenness, 1.0, 0.1);
            }
        }

        // ── Aura ─────────────────────────────────────────────────────
        int[] targetAura = switch (currentState) {
            // The IDLE target equals auraColor's starting value, so a widget that stays idle keeps
            // a steady aura.
            case IDLE      -> new int[]{159, 180, 200};
            case LISTENING -> new int[]{46, 204, 113};
            case SPEAKING  -> new int[]{88, 232, 255};
            case ERROR     -> new int[]{255, 179, 71};
        };
        // Integer lerp truncates after each step; example from idle to listening: red goes 159 +
        // (46 - 159)×0.08 = 149.96, stored as 149.
        auraColor[0] = lerpI(auraColor[0], targetAura[0], 0.08);
        auraColor[1] = lerpI(auraColor[1], targetAura[1], 0.08);
        auraColor[2] = lerpI(auraColor[2], targetAura[2], 0.08);
    }

    // =====================================================================
    // Desenho do JyroBot
    // =====================================================================

    private void drawRobot(Display d, int cx, int cy) {
        // At scale 0.55 the base size s is 110 px, and every robot dimension below is a fraction
        // of s.
        final double scale = 0.55; // Tamanho do robô ajustado para caber no widget
        int s = (int)(200 * scale);

        // ── Sombra oval no chão ─────────────────────────────────────
        double shadowScale = 0.85 + 0.15 * Math.abs(Math.sin(floatPhase));
        // The shadow follows the bob; shadowScale runs from 0.85 to 1.0, so the shadow is at most
        // 33×5 px, 44 px below the robot center.
        int shadowW = (int)(s * 0.30 * shadowScale);
        int shadowH = (int)(s * 0.052 * shadowScale);
        int shadowX = cx - shadowW / 2, shadowY = cy + (int)(s * 0.40);
        d.setColor(200, 205, 216, 80);
        d.fillOval(shadowX, shadowY, shadowW, shadowH);

        // ── Braço esquerdo ──────────────────────────────────────────
        drawArm(d, cx - (int)(s * 0.225), cy - (int)(s * 0.01), s, leftArmAngle, true);

        // ── Braço direito ───────────────────────────────────────────
        drawArm(d, cx + (int)(s * 0.225), cy - (int)(s * 0.01), s, rightArmAngle, false);

        // ── Corpo ────────────────────────────────────────────────────
        int bodyX = cx - (int)(s * 0.17), bodyY = cy - (int)(s * 0.04);
        // The body is 37×41 px with corner radius 16, starting 4 px above the center, and it is
        // painted after the arms so it covers their tops.
        int bodyW = (int)(s * 0.34),      bodyH = (int)(s * 0.38);
        int bodyR = (int)(s * 0.15);

        // Drawing order sets layering: shadow, arms, body, neck, head glow, ears and cap, head,
        // screen, eyes and mouth, each over the last.
        d.setColor(BODY_LIGHT[0], BODY_LIGHT[1], BODY_LIGHT[2]);
        d.fillRoundRect(bodyX, bodyY, bodyW, bodyH, bodyR);

        // Highlight esquerdo no corpo
        d.setColor(255, 255, 255, 90);
        // Soft highlight on the body's left side, 9×18 px.
        d.fillOval(cx - (int)(s*0.075) - (int)(s*0.045), cy + (int)(s*0.05) - (int)(s*0.09), (int)(s*0.09), (int)(s*0.18));

        // Linha divisória escura no corpo
        d.setColor(SHELL_DARK[0], SHELL_DARK[1], SHELL_DARK[2], 180);
        // The divider line lies 17 px below center, across the full body width.
        int cpY = cy + (int)(s * 0.16);
        d.fillRect(bodyX, cpY, bodyW, 2);

        // ── Pescoço ──────────────────────────────────────────────────
        int neckX = cx - (int)(s * 0.03), neckY = cy - (int)(s * 0.075);
        // The neck is a 6×4 px block bridging the head and the body top.
        int neckW = (int)(s * 0.06),      neckH = (int)(s * 0.045);
        d.setColor(SHELL_DARK[0], SHELL_DARK[1], SHELL_DARK[2]);
        d.fillRoundRect(neckX, neckY, neckW, neckH, 4);

        // ── Cabeça ───────────────────────────────────────────────────
        int headW = (int)(s * 0.44), headH = (int)(s * 0.27);
        // The head is 48×29 px, centered 23 px above the avatar point.
        int headCY = cy - (int)(s * 0.210);
        int headX  = cx - headW / 2, headY = headCY - headH / 2;

        // Borda de brilho (aura/accent)
        for (int i = 3; i >= 1; i--) {
            // Glow layers spread 18, 12 and 6 px with alpha 18, 26 and 34; the widest and faintest
            // is painted first, so alpha builds up toward the head.
            int spread = i * 6;
            // Uses the eased auraColor, so the head glow shifts gradually when the state changes.
            d.setColor(auraColor[0], auraColor[1], auraColor[2], 18 + (4 - i) * 8);
            d.fillRoundRect(headX - spread, headY - spread, headW + spread*2, headH + spread*2, (int)(s*0.14) + spread);
        }

        // Orelhas
        int earH = (int)(s * 0.090), earW = (int)(s * 0.034), earR = (int)(s * 0.012);
        // The ears hang slightly outside each side of the head and are painted before the shell,
        // so the shell covers their inner edge.
        int earY = headCY - (int)(s * 0.045);
        d.setColor(SHELL_DARK[0], SHELL_DARK[1], SHELL_DARK[2]);
        d.fillRoundRect(headX - (int)(s*0.030), earY, earW, earH, earR);
        d.fillRoundRect(headX + headW - (int)(s*0.004), earY, earW, earH, earR);

        // Moicano (capa decorativa no topo da cabeça)
        int capW = (int)(s * 0.10), capH = (int)(s * 0.040), capX = cx - capW / 2, capY = headY - capH;
        // The top block sits directly above the head and reuses SHELL_DARK, which is still the
        // current colour from the ears.
        d.fillRoundRect(capX, capY, capW, capH, 4);

        // Cabeça principal
        d.setColor(SHELL[0], SHELL[1], SHELL[2]);
        // The main shell is painted over the glow, leaving only the glow margin visible around it.
        d.fillRoundRect(headX, headY, headW, headH, (int)(s * 0.14));

        // Glossy highlight no topo
        d.setColor(255, 255, 255, 180);
        d.fillOval(cx - (int)(headW*0.3) - (int)(s*0.05), headY + 2, (int)(s*0.10), (int)(s*0.032));

        // Tela de visor interno
        int screenW = headW - (int)(s * 0.05), screenH = headH - (int)(s * 0.05);
        // The visor is the head inset by 5 px in each dimension, centered on the head.
        int screenX = cx - screenW / 2, screenY = headCY - screenH / 2;
        d.setColor(SCREEN_COL[0], SCREEN_COL[1], SCREEN_COL[2]);
        d.fillRoundRect(screenX, screenY, screenW, screenH, (int)(s * 0.11));

        // Reflexo na tela
        d.setColor(255, 255, 255, 40);
        d.fillRoundRect(screenX + (int)(s*0.015), screenY + (int)(s*0.012), (int)(screenW * 0.35), (int)(s*0.020), 4);

        // ── Olhos ────────────────────────────────────────────────────
        int eyeR = (int)(s * 0.034), eyeH = (int)(s * 0.028);
        // Eyes are 6 px wide with a 3 px half-height, 8 px either side of center, just below the
        // head center.
        int eyeY = headCY + (int)(s * 0.005);
        // X values are the left edges of the ovals, found by subtracting the radius from each
        // eye's center.
        int lEyeX = cx - (int)(s*0.075) - eyeR;
        int rEyeX = cx + (int)(s*0.075) - eyeR;

        // Brilho dos olhos (outer glow)
        for (int i = 2; i >= 1; i--) {
            // Two glow layers at alpha 80 and 40, 6 and 3 px larger than the eye, both shrinking
            // with eyeScaleY during a blink.
            d.setColor(ACCENT[0], ACCENT[1], ACCENT[2], 40 * i);
            int gsp = i * 3;
            d.fillOval(lEyeX - gsp, eyeY - gsp - (int)(eyeH * eyeScaleY / 2), eyeR*2 + gsp*2, (int)(eyeH * eyeScaleY) + gsp*2);
            d.fillOval(rEyeX - gsp, eyeY - gsp - (int)(eyeH * eyeScaleY / 2), eyeR*2 + gsp*2, (int)(eyeH * eyeScaleY) + gsp*2);
        }

        // Olhos principais (com piscada)
        d.setColor(ACCENT[0], ACCENT[1], ACCENT[2]);
        // The height is clamped to 2 px; fully closed, (int)(3×0.12) is 0, so the eye still shows
        // as a thin 4 px oval.
        int eyeDrawH = Math.max(2, (int)(eyeH * eyeScaleY));
        d.fillOval(lEyeX, eyeY - eyeDrawH, eyeR*2, eyeDrawH*2);
        d.fillOval(rEyeX, eyeY - eyeDrawH, eyeR*2, eyeDrawH*2);

        // ── Boca ─────────────────────────────────────────────────────
        int mouthRX = (int)(s * 0.022), mouthRY = (int)(s * 0.020 * mouthOpenness);
        // The mouth's top edge sits 6 px below the head center; its half-height is
        // (int)(2.2×openness), so 0 at 0.3, 2 at 1.0 and 4 at 1.9.
        int mouthCY = headCY + (int)(s * 0.055);
        // Boca brilho
        d.setColor(ACCENT[0], ACCENT[1], ACCENT[2], 50);
        // The glow oval is 3 px larger on every side and is not clamped, so it stays visible even
        // when the mouth half-height truncates to 0.
        d.fillOval(cx - mouthRX - 3, mouthCY - 3, mouthRX*2 + 6, mouthRY*2 + 6);
        d.setColor(ACCENT[0], ACCENT[1], ACCENT[2]);
        // The 2 px minimum keeps a closed mouth visible as a line.
        d.fillOval(cx - mouthRX, mouthCY, mouthRX*2, Math.max(2, mouthRY*2));
    }

    /**
     * Approximates a rotated arm without any transform: the upright 8×28 px rounded rectangle is
     * shifted sideways and shortened from the top according to the angle.
     */
    private void drawArm(Display d, int ax, int ay, int s, double angle, boolean left) {
        double rad = Math.toRadians(angle);
        // Sizes come from s, so the arm scales with the robot.
        int armW = (int)(s * 0.074), armH = (int)(s * 0.260);
        double cosA = Math.cos(rad), sinA = Math.sin(rad);
        // Braço (retângulo rotacionado simulado com offset)
        int bx = ax - armW / 2, by = ay;
        // Sombra
        d.setColor(SHELL_DARK[0] - 10, SHELL_DARK[1] - 10, SHELL_DARK[2] - 10, 120);
        // Example at 30°: tipOffsetX = (int)(28×0.5) = 14 and tipOffsetY = (int)(28×0.134) = 3; at
        // the rest angle of 8° these are 3 and 0.
        int tipOffsetX = (int)(armH * sinA), tipOffsetY = (int)(armH * (1 - cosA));
        d.setColor(SHELL_DARK[0], SHELL_DARK[1], SHELL_DARK[2]);
        // Half of each offset is applied: at 30° the arm moves 7 px sideways, 1 px down, and is 27
        // px tall; negative angles move it left.
        d.fillRoundRect(bx + tipOffsetX / 2, by + tipOffsetY / 2, armW, armH - tipOffsetY / 2, armW);
        // Highlight
        d.setColor(255, 255, 255, 80);
        d.fillOval(bx + tipOffsetX / 2 + 2, by + tipOffsetY / 2 + (int)(s * 0.05), (int)(s * 0.022), (int)(s * 0.09));
    }

    // =====================================================================
    // Rings de HUD rodando ao redor do robô
    // =====================================================================
    private void drawHudRings(Display d, int cx, int cy) {
        // The dotted outer ring has a 90 px radius around the avatar's rest point, so it does not
        // bob with the robot.
        int r = 90;
        d.setColor(88, 232, 255, 40);
        // Ring externo com pontos
        for (int i = 0; i < 36; i++) {
            // There are 36 slots 10° apart, but only even slots are drawn, leaving 18 dots every
            // 20° that turn with ring1Angle.
            double a = Math.toRadians(ring1Angle + i * 10);
            int x = (int)(cx + r * Math.cos(a));
            int y = (int)(cy + r * Math.sin(a));
            // Each dot is a 3 px oval centered on the computed point.
            if (i % 2 == 0) d.fillOval(x - 1, y - 1, 3, 3);
        }
        // Ring interno com brilho
        d.setColor(88, 232, 255, 100);
        // The inner ring carries two bright dots exactly opposite each other, 78 px from center.
        int r2 = 78;
        double a1 = Math.toRadians(ring2Angle);
        double a2 = Math.toRadians(ring2Angle + 180);
        // The loop runs once per opposite dot, drawing the head and then its trail.
        for (double ang : new double[]{a1, a2}) {
            int x = (int)(cx + r2 * Math.cos(ang));
            int y = (int)(cy + r2 * Math.sin(ang));
            d.fillOval(x - 3, y - 3, 6, 6);
            // Rastro do ponto
            for (int j = 0; j < 12; j++) {
                // The trail extends toward larger angles over 12 steps of 5.5°, about 60°, which
                // is behind each dot since ring2Angle decreases every frame.
                double aa = ang + Math.toRadians(j * 5.5);
                int px = (int)(cx + r2 * Math.cos(aa));
                int py = (int)(cy + r2 * Math.sin(aa));
                // Trail alpha fades from 80 at the dot down to 80 - 11×6 = 14 at the far end.
                d.setColor(88, 232, 255, 80 - j * 6);
                d.fillOval(px - 1, py - 1, 3, 3);
            }
        }
    }

    // =====================================================================
    // Waveform visual (ondas de áudio)
    // =====================================================================
    private void drawWaveform(Display d, int x, int y, int w, int[] color) {
        // Bars are fixed at 24 and spaced w/24 apart; for the 308 px width passed by render that
        // is 12 px per bar, each 3 px wide.
        int bars = 24;
        int barW = 3, gap = w / bars;
        for (int i = 0; i < bars; i++) {
            int bh;
            if (currentState == JarbisVoiceController.State.LISTENING
             || currentState == JarbisVoiceController.State.SPEAKING) {
                // Heights are random from 4 to 17 px on every frame, centered on y, so the bars
                // flicker rather than follow any audio.
                bh = 4 + (int)(rng.nextDouble() * 14);
            } else {
                bh = 4;
            }
            d.setColor(color[0], color[1], color[2], 160);
            d.fillRoundRect(x + i * gap, y - bh / 2, barW, bh, 2);
        }
    }

    // =====================================================================
    // Helpers de interpolação
    // =====================================================================
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Truncating toward zero means each step falls short of the exact lerp by less than one unit.
     */
    private static int lerpI(int a, int b, double t)          { return (int)(a + (b - a) * t); }
}
