/*
 * Shows a centred modal that asks one question, edits the answer in a TextArea and reports the
 * outcome through callbacks. A caller invokes show with the question, the current value and save
 * and skip callbacks; show computes the layout and makes the modal visible. Each frame, render
 * draws a dimmed backdrop, the panel, the text area and two buttons, and handleInput turns Enter,
 * Esc, button clicks or an outside click into a save or a skip. Any other input goes to the
 * TextArea. Closing is left to the caller, which must call dismiss.
 */
package com.telrolin.app.eusou;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.TextArea;

/**
 * Glassmorphism modal for collecting user profile attributes.
 *
 * Translucent panel, accent button, ESC to skip, Enter to save.
 */
public class ProfileInputModal implements Widget {

    /**
     * Gates both render and handleInput; show sets it and dismiss clears it, and the save and skip
     * paths leave it true.
     */
    public boolean visible = false;

    private String   question = "";
    private TextArea textArea;
    private Runnable skipCallback;
    private java.util.function.Consumer<String> saveCallback;

    // Layout (computed on show, in absolute screen coords)
    private int modalX, modalY, modalW, modalH;
    private int screenW, screenH;

    // Button hover states
    private boolean hovSave = false;
    private boolean hovSkip = false;

    public ProfileInputModal(int screenW, int screenH) {
        this.screenW = screenW;
        this.screenH = screenH;
        // The size and position given here are replaced by show, which lays the area out against
        // the modal.
        textArea = new TextArea(0, 0, 300, 100);
        textArea.placeholder = "Sua resposta...";
    }

    /**
     * A null currentValue starts the text area empty; calling show again replaces the callbacks
     * and recomputes the layout.
     */
    public void show(String question, String currentValue,
                     java.util.function.Consumer<String> onSave,
                     Runnable onSkip) {
        this.question      = question;
        this.saveCallback  = onSave;
        this.skipCallback  = onSkip;
        textArea.value     = currentValue != null ? currentValue : "";

        // Width keeps a 30px margin each side, up to 520px; for an 800x600 screen modalW is 520,
        // modalX is 140 and modalY is 180.
        modalW = Math.min(screenW - 60, 520);
        modalH = 240;
        modalX = (screenW - modalW) / 2;
        modalY = (screenH - modalH) / 2;

        // Position TextArea inside modal
        textArea.Left   = modalX + 20;
        textArea.Top    = modalY + 76;
        textArea.Width  = modalW - 40;
        textArea.Height = 100;

        visible = true;
    }

    public void dismiss() { visible = false; }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public void render(Display g) {
        // When hidden nothing is drawn, not even the backdrop.
        if (!visible) return;

        // Dim backdrop
        g.setColor(0, 0, 0, 170);
        g.fillRect(0, 0, screenW, screenH);

        // Drop shadow
        g.setColor(0, 0, 0, 90);
        // The same rounded shape offset 5px right and down, drawn before the panel so only its
        // edge shows.
        g.fillRoundRect(modalX + 5, modalY + 5, modalW, modalH, 16);

        // Panel
        g.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 255);
        g.fillRoundRect(modalX, modalY, modalW, modalH, 16);
        g.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 100);
        g.drawRoundRect(modalX, modalY, modalW, modalH, 16);

        // Header label (style 0 = plain)
        g.setFont("SansSerif", 0, 11);
        g.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2], 200);
        g.print("Preencha seu perfil", modalX + 20, modalY + 22);

        // Question (style 1 = bold)
        g.setFont("SansSerif", 1, 14);
        g.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2], 255);
        // Questions over 58 characters are cut to 55 plus an ellipsis, so a 60-character question
        // shows as 56 characters.
        String q = question.length() > 58 ? question.substring(0, 55) + "…" : question;
        g.print(q, modalX + 20, modalY + 52);

        // Hairline separator
        g.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 60);
        g.drawLine(modalX + 20, modalY + 62, modalX + modalW - 20, modalY + 62);

        // TextArea
        textArea.render(g);

        // Buttons
        renderButtons(g);

        // Footer hint
        g.setFont("SansSerif", 0, 10);
        g.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2], 140);
        String hint = "Enter salvar  ·  Esc pular";
        int hw = g.getTextWidth(hint);
        g.print(hint, modalX + (modalW - hw) / 2, modalY + modalH - 6);
    }

    /**
     * With modalW 520 at modalX 140 and modalY 180, btnW is 232, saveX is 408, skipX is 164 and
     * btnY is 370; handleInput repeats these formulas, so both must change together.
     */
    private void renderButtons(Display g) {
        int btnH  = 30;
        int btnY  = modalY + modalH - 50;
        int btnW  = (modalW - 56) / 2;
        int saveX = modalX + modalW - 20 - btnW;
        int skipX = saveX - btnW - 12;

        // "Pular" — secondary
        int[] skipBg = hovSkip
            ? new int[]{Theme.BG_ELEVATED[0] + 10, Theme.BG_ELEVATED[1] + 10, Theme.BG_ELEVATED[2] + 10}
            : Theme.BG_ELEVATED;
        g.setColor(skipBg[0], skipBg[1], skipBg[2], 220);
        g.fillRoundRect(skipX, btnY, btnW, btnH, 10);
        g.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 100);
        g.drawRoundRect(skipX, btnY, btnW, btnH, 10);
        g.setFont("SansSerif", 0, 12);
        g.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2], 255);
        int sw = g.getTextWidth("Pular");
        g.print("Pular", skipX + (btnW - sw) / 2, btnY + btnH / 2 + 4);

        // "Salvar" — accent
        int[] saveBg = hovSave ? Theme.ACCENT_DARK : Theme.ACCENT;
        g.setColor(saveBg[0], saveBg[1], saveBg[2], hovSave ? 255 : 230);
        g.fillRoundRect(saveX, btnY, btnW, btnH, 10);
        g.setColor(255, 255, 255, hovSave ? 15 : 35);
        // A faint white overlay on the top half of the save button gives it a gloss, dimmer while
        // hovered.
        g.fillRoundRect(saveX + 2, btnY + 2, btnW - 4, btnH / 2 - 2, 8);
        g.setFont("SansSerif", 1, 12);
        g.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2], 255);
        int tw = g.getTextWidth("Salvar");
        g.print("Salvar", saveX + (btnW - tw) / 2, btnY + btnH / 2 + 4);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public void handleInput(Input input) {
        // While hidden the input buffer is left untouched for other widgets.
        if (!visible) return;

        // Enter (10) → save
        if (input.consumeKey(10) || input.consumeKey(10)) {
            if (saveCallback != null) saveCallback.accept(textArea.value);
            input.clearBuffer();
            return;
        }

        // Esc (27) → skip
        if (input.consumeKey(27) || input.consumeKey(27)) {
            if (skipCallback != null) skipCallback.run();
            input.clearBuffer();
            return;
        }

        // Mouse press — check buttons / outside click
        if (input.isMousePressed()) {
            int mx = input.getMouseX();
            int my = input.getMouseY();
            int btnH  = 30;
            int btnY  = modalY + modalH - 50;
            int btnW  = (modalW - 56) / 2;
            int saveX = modalX + modalW - 20 - btnW;
            int skipX = saveX - btnW - 12;

            if (mx >= saveX && mx <= saveX + btnW && my >= btnY && my <= btnY + btnH) {
                if (saveCallback != null) saveCallback.accept(textArea.value);
                input.clearBuffer();
                return;
            }
            if (mx >= skipX && mx <= skipX + btnW && my >= btnY && my <= btnY + btnH) {
                if (skipCallback != null) skipCallback.run();
                input.clearBuffer();
                return;
            }
            // Click outside modal → same as skip
            if (mx < modalX || mx > modalX + modalW || my < modalY || my > modalY + modalH) {
                if (skipCallback != null) skipCallback.run();
                input.clearBuffer();
                return;
            }
        }

        // Update hover states
        int mx    = input.getMouseX();
        int my    = input.getMouseY();
        int btnH  = 30;
        int btnY  = modalY + modalH - 50;
        int btnW  = (modalW - 56) / 2;
        int saveX = modalX + modalW - 20 - btnW;
        int skipX = saveX - btnW - 12;
        hovSave = mx >= saveX && mx <= saveX + btnW && my >= btnY && my <= btnY + btnH;
        hovSkip = mx >= skipX && mx <= skipX + btnW && my >= btnY && my <= btnY + btnH;

        // Delegate remaining events (typing, arrows) to TextArea
        textArea.handleInput(input);
        input.clearBuffer();
    }
}
