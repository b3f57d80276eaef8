/*
 * A text-entry dialog. Each render builds a new tree with a translucent overlay over the given
 * bounds, a centred 140 px dialog panel, a title, the persistent TextField, an optional red
 * outline and a hint bar. The field's text is reloaded from value on every render, and handleInput
 * copies it back after forwarding input, so value is the only place the text persists between
 * frames. Enter and Escape are caught before the tree sees them.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.event.KeyEvent;

public class InputModal implements Widget {

    public int Left, Top, Width, Height;
    public boolean Visible = true;
    public String title = "";
    public String hint = "Enter confirmar · Esc cancelar";
    public String value = "";
    public boolean masked = false;
    public boolean errorBorder = false;

    public Runnable onConfirm, onCancel;

    /**
     * This single field instance is reused across frames because render overwrites its text with
     * value each time. Typed characters survive only because handleInput writes them back into
     * value.
     */
    private final TextField field = new TextField();
    private AbsoluteArrangement tree;

    public InputModal() {}

    public InputModal(String title, String hint) {
        this.title = title; this.hint = hint;
    }

    @Override
    public void render(Display display) {
        if (!Visible) return;

        tree = new AbsoluteArrangement(0, 0, display.getWidth(), display.getHeight());

        Panel overlay = new Panel(Left, Top, Width, Height);
        overlay.color = Theme.BG_BASE;
        overlay.radius = 0;
        overlay.bordered = false;
        overlay.alpha = 200;
        tree.addComponent(overlay);

        // The dialog is Width - 40 wide, capped at 400, and centred in the modal's bounds. For
        // example, Width 300 gives dw 260 and dx = Left + 20.
        int dw = Math.min(Width - 40, 400);
        int dh = 140;
        int dx = Left + (Width - dw) / 2;
        int dy = Top + (Height - dh) / 2;

        tree.addComponent(new Panel(dx, dy, dw, dh));

        Label titleLbl = new Label(dx + 16, dy + 10, dw - 32, title);
        titleLbl.fontStyle = 1;
        titleLbl.fontSize = 13;
        titleLbl.color = Theme.TEXT_PRIMARY;
        titleLbl.Height = 20;
        tree.addComponent(titleLbl);

        int fieldY = dy + 42;
        field.x = dx + 16; field.y = fieldY; field.w = dw - 32; field.h = 30;
        field.Text = value; field.value = value; field.focused = true;
        field.masked = masked;

        // When set, an outline is drawn 1 px outside the field with the field's corner radius. It
        // is added before the field so the field is drawn over its inner edge.
        if (errorBorder) {
            Panel errBorder = new Panel(field.x - 1, field.y - 1, field.w + 2, field.h + 2);
            errBorder.color = null;
            errBorder.bordered = true;
            errBorder.lineColor = new int[]{220, 60, 60};
            errBorder.lineAlpha = 200;
            errBorder.radius = field.arc;
            tree.addComponent(errBorder);
        }

        tree.addComponent(field);

        HintBar hintBar = new HintBar(dx, dy + dh - 24, dw, hint);
        hintBar.Height = 24;
        hintBar.bgColor = Theme.BG_BASE;
        tree.addComponent(hintBar);

        tree.render(display);
    }

    @Override
    public void handleInput(Input input) {
        if (!Visible || tree == null) return;

        // On Enter the method returns whether or not onConfirm is set, so the key never reaches
        // the field. The input buffer is cleared only after a callback has run.
        if (input.consumeKey(KeyEvent.VK_ENTER) || input.consumeKey(KeyEvent.VK_ENTER)) {
            if (onConfirm != null) { onConfirm.run(); input.clearBuffer(); }
            return;
        }
        if (input.consumeKey(KeyEvent.VK_ESCAPE) || input.consumeKey(KeyEvent.VK_ESCAPE)) {
            if (onCancel != null) { onCancel.run(); input.clearBuffer(); }
            return;
        }

        // All other input goes to the tree, which includes the focused field, and the edited text
        // is then saved to value for the next render.
        tree.handleInput(input);
        value = field.Text;
    }
}
