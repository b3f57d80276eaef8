/*
 * Shows a scrollable guide for setting up the AI API key, and is opened by checkAndLaunch when the
 * stored AI configuration is not complete. init wraps the app in a Screen holding one anonymous
 * Widget, which forwards input handling to update and drawing to doRender. doRender lays out the
 * text from top to bottom and records where the two action buttons landed in btn1Y and btn2Y.
 * update hit-tests the pointer against those recorded positions, so clicks only work once a frame
 * has been drawn. update changes scrollY and caps it at 0, while doRender clamps the lower bound
 * because only it knows the content height.
 */
package com.telrolin.app.ia;

import com.telrolin.app.settings.SettingsApp;
import com.telrolin.core.ai.AiConfig;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.core.LayoutApp;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.feedback.TrafficLights;

import java.awt.Desktop;
import java.awt.Font;
import java.net.URI;

public class IaApp implements Application {

    private OperatingSystem os;
    private Display display;
    private Input input;
    /**
     * Pressed state from the previous update, so a click acts once on the press edge rather than
     * on every frame the button is held.
     */
    private boolean mouseWasPressed = false;
    /**
     * Vertical content offset in pixels, kept at 0 or below by update; negative values shift the
     * text upward.
     */
    private int scrollY = 0;
    private Screen screen;

    /**
     * Top edge of each button as drawn in the last doRender, scroll included; -1 until the first
     * render, which makes both hit-tests fail.
     */
    private int btn1Y = -1;
    private int btn2Y = -1;
    /**
     * Both buttons share this x, width and height, for drawing and for hit-testing in update.
     */
    private static final int BTN_X = 20;
    private static final int BTN_W = 180;
    private static final int BTN_H = 30;

    /**
     * Set by every update and read by doRender, which draws a hovered button with alpha 255
     * instead of 200.
     */
    private boolean hoveredBtn1 = false;
    private boolean hoveredBtn2 = false;

    /**
     * Reloads the config from storage on every call. If it reports not configured, this guide is
     * launched and true is returned so a caller can skip its own launch; otherwise nothing is
     * launched and false is returned.
     */
    public static boolean checkAndLaunch(OperatingSystem os) {
        AiConfig config = AiConfig.load(os.getStorage());
        if (!config.isConfigured()) {
            os.launchApplication(new IaApp());
            return true;
        }
        return false;
    }

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.display = os.getDisplay();
        this.input = os.getInput();

        this.screen = new Screen();
        // The title is hidden because doRender draws its own window header.
        this.screen.TitleVisible = false;

        // The single widget is only a bridge; all input and drawing logic lives in update and
        // doRender.
        this.screen.components.add(new Widget() {
            @Override
            public void handleInput(Input input) {
                IaApp.this.update();
            }

            @Override
            public void render(Display display) {
                IaApp.this.doRender();
            }
        });
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    /**
     * Reads one key, the wheel delta and the pointer once per call, then handles scroll, exit,
     * hover and clicks in that order.
     */
    public void update() {
        int key = input.getNextKey();
        int scroll = input.getMouseScroll();
        int mx = input.getMouseX();
        int my = input.getMouseY();
        boolean pressed = input.isMousePressed();
        display.getWidth();
        display.getHeight();

        // Each wheel unit moves 30 px, and a positive delta lowers scrollY. Only the top limit is
        // enforced here: scrollY -30 with a delta of -2 gives 30, which is capped to 0.
        if (scroll != 0) {
            scrollY -= scroll * 30;
            if (scrollY > 0) scrollY = 0;
        }

        // Key code 27 leaves the app at once and skips the rest of the handling.
        if (key == 27) {
            os.exitCurrentApplication();
            return;
        }

        // Bounds are inclusive: with btn1Y 240, the hit area is x 20..200 and y 240..270.
        boolean overBtn1 = btn1Y >= 0 && mx >= BTN_X && mx <= (BTN_X + BTN_W)
                && my >= btn1Y && my <= (btn1Y + BTN_H);
        boolean overBtn2 = btn2Y >= 0 && mx >= BTN_X && mx <= (BTN_X + BTN_W)
                && my >= btn2Y && my <= (btn2Y + BTN_H);

        hoveredBtn1 = overBtn1;
        hoveredBtn2 = overBtn2;

        // Only the change from released to pressed counts as a click.
        if (pressed && !mouseWasPressed) {
            // Close button of the window header
            TrafficLights tl = new TrafficLights(18, 38);
            if (tl.closeContains(mx, my)) {
                os.exitCurrentApplication();
                return;
            }

            if (overBtn1) {
                try {
                    // Opens the key page in the system's default browser through java.awt.Desktop.
                    java.awt.Desktop.getDesktop().browse(new java.net.URI("https://platform.openai.com/api-keys"));
                } catch (Exception e) {
                    // Ignore if open fails
                }
            }
            if (overBtn2) {
                os.launchApplication(new SettingsApp(4)); // Section 4: ROBÔ (IA)
            }
        }

        // Key code 38 scrolls toward the top by 30 px, capped at 0. Key code 40 scrolls the other
        // way with no cap here; doRender clamps it against the content height.
        if (key == 38) {
            scrollY += 30;
            if (scrollY > 0) scrollY = 0;
        }
        if (key == 40) {
            scrollY -= 30;
        }

        // Stored last so that the next call can detect a fresh press.
        mouseWasPressed = pressed;
    }

    /**
     * Paints the background and header first, then clips to the area under the 54 px header so
     * scrolled text cannot paint over it.
     */
    public void doRender() {
        int W = display.getWidth();
        int H = display.getHeight();

        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 0, W, H);

        Theme.drawWindowHeader(display, "Manual IA - Configurar GPT", false);
        display.setClip(0, 54, W, H - 54);

        // Content starts at y 80, shifted by scrollY. y then acts as a running cursor, and after
        // the loop it marks the content's bottom.
        int y = 80 + scrollY;

        display.setFont("SansSerif", Font.BOLD, 16);
        display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
        display.print("Como Configurar a Inteligência Artificial", 20, y);
        y += 30;

        display.setFont("SansSerif", Font.PLAIN, 12);
        display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        
        String[] passos = {
            "O Aurora OS possui integração profunda com IA para automatizar tarefas,",
            "gerenciar arquivos, conversar e criar imagens. Para habilitar esses recursos,",
            "você precisa configurar sua Chave de API (API Key) da OpenAI.",
            "",
            "Passo 1: Criar uma Chave de API",
            "1. Acesse o painel da OpenAI clicando no botão abaixo.",
            "2. Faça login ou crie uma conta.",
            "3. Clique em 'Create new secret key'.",
            "4. Copie a chave gerada (ela começa com 'sk-').",
            "",
            "Passo 2: Configurar no Aurora OS",
            "1. Abra o aplicativo 'Ajustes' na tela inicial.",
            "2. Vá até a seção 'Robô (IA)'.",
            "3. Clique em 'Chave da API' e cole a chave que você copiou.",
            "4. Pressione Enter para salvar.",
            "",
            "Opcional: Você pode alterar os modelos utilizados. Os padrões são:",
            "Chat: gpt-4o-mini | Imagens: gpt-image-1-mini",
            "",
            "Pronto! Agora todos os agentes IA e chatbots do sistema funcionarão perfeitamente."
        };

        // Lines are 20 px apart. With scrollY 0 the title sits at 80 and the first text line at
        // 110, so the Passo 1 heading prints at 190.
        for (String linha : passos) {
            // Lines at y 40 or above are not drawn, but y still advances so the layout below does
            // not shift.
            if (y > 40) {
                display.print(linha, 20, y);
            }
            y += 20;

            // A button follows each step heading, matched by exact text, so rewording either
            // heading stops its button from being drawn. Continuing the trace: y becomes 210, then
            // 240 becomes btn1Y, the button covers 240..270, and the text resumes at 300.
            if (linha.equals("Passo 1: Criar uma Chave de API")) {
                y += 30;
                btn1Y = y;
                // A hovered button is drawn fully opaque; otherwise alpha is 200.
                int alpha = hoveredBtn1 ? 255 : 200;
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], alpha);
                display.fillRoundRect(BTN_X, btn1Y, BTN_W, BTN_H, 8);
                display.setColor(255, 255, 255);
                display.setFont("SansSerif", Font.BOLD, 12);
                display.print("Abrir Painel da OpenAI", BTN_X + 20, btn1Y + 20);
                y += 60;
                display.setFont("SansSerif", Font.PLAIN, 12);
                display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            }

            // Same layout as the first button; update uses the recorded btn2Y to open the settings
            // app.
            if (linha.equals("Passo 2: Configurar no Aurora OS")) {
                y += 30;
                btn2Y = y;
                int alpha = hoveredBtn2 ? 255 : 200;
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], alpha);
                display.fillRoundRect(BTN_X, btn2Y, BTN_W, BTN_H, 8);
                display.setColor(255, 255, 255);
                display.setFont("SansSerif", Font.BOLD, 12);
                display.print("Abrir Ajustes (IA)", BTN_X + 35, btn2Y + 20);
                y += 60;
                display.setFont("SansSerif", Font.PLAIN, 12);
                display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            }
        }

        // Subtracting scrollY gives the content height regardless of scrolling, and the 40 px
        // margin keeps the last line off the bottom edge. For example, y 680 at scrollY -100 gives
        // a height of 780; with H 600, maxScroll is 220.
        int totalHeight = y - scrollY;
        int maxScroll = Math.max(0, totalHeight - H + 40);
        // The lower scroll limit is applied here, including the uncapped steps from key code 40 in
        // update.
        if (scrollY < -maxScroll) scrollY = -maxScroll;

        if (maxScroll > 0) {
            // scrollY is negated into the positive offset LayoutApp works with, then negated back.
            // The track runs from y 80 to 10 px above the bottom edge, at x W-15.
            scrollY = -LayoutApp.handleScrollbarDrag(input, W - 15, 80, 10, H - 90, -scrollY, maxScroll);
            LayoutApp.drawScrollbar(display, W - 15, 80, 10, H - 90, -scrollY, maxScroll);
        }

        // The clip is reset so that later drawing in the same frame is not limited to the content
        // area.
        display.clearClip();
    }

    @Override
    public void onDestroy() {
    }
}
