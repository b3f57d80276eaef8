/*
 * Shows a two-button confirm dialog on top of a Modal. Each constructor computes the button
 * positions once, and the buttons are public so callers can attach handlers. render builds a fresh
 * tree from the modal and both buttons, draws it, and then draws the body text through the modal.
 * handleInput does nothing until the first render has created the tree.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;

public class ConfirmDialog implements Widget {

    public final Modal modal;
    public final Button confirmButton;
    public final Button cancelButton;
    public String body;

    private AbsoluteArrangement tree;

    /**
     * This form centres a 320×160 modal on the screen. The button pair is 272 px wide (130 + 12 +
     * 130), so if modal.w is 320, startX is modal.x + 24; cancel goes on the left and confirm on
     * the right.
     */
    public ConfirmDialog(int screenW, int screenH, String title, String body, String confirmLabel, String cancelLabel) {
        this.modal = new Modal(screenW, screenH, 320, 160, title);
        this.body = body;

        int btnW = 130;
        int btnH = 34;
        int btnGap = 12;
        int btnY = modal.y + modal.h - btnH - 16;
        int startX = modal.x + (modal.w - (btnW * 2 + btnGap)) / 2;

        cancelButton = new Button();
        cancelButton.Left = startX; cancelButton.Top = btnY; cancelButton.Width = btnW; cancelButton.Height = btnH;
        cancelButton.Text = cancelLabel;
        cancelButton.BackgroundColor = Theme.BG_SURFACE;
        cancelButton.TextColor = Theme.TEXT_PRIMARY;

        confirmButton = new Button();
        confirmButton.Left = startX + btnW + btnGap; confirmButton.Top = btnY; confirmButton.Width = btnW; confirmButton.Height = btnH;
        confirmButton.Text = confirmLabel;
        confirmButton.BackgroundColor = Theme.DANGER;
        confirmButton.TextColor = Theme.TEXT_PRIMARY;
    }

    /**
     * This form places the modal at a given position and passes false to Modal. Each button is at
     * most 90 px wide and shrinks to (w - 48) / 2 in narrow dialogs; for example, w = 160 gives
     * buttons 56 px wide.
     */
    public ConfirmDialog(int x, int y, int w, int h, String title, String body, String confirmLabel, String cancelLabel) {
        this.modal = new Modal(x, y, w, h, title, false);
        this.body = body;

        int btnW = Math.min(90, (w - 48) / 2);
        int btnH = 26;
        int btnGap = 8;
        int btnY = modal.y + modal.h - btnH - 12;
        int totalBtnW = (btnW * 2) + btnGap;
        int startX = modal.x + (modal.w - totalBtnW) / 2;

        cancelButton = new Button();
        cancelButton.Left = startX; cancelButton.Top = btnY; cancelButton.Width = btnW; cancelButton.Height = btnH;
        cancelButton.Text = cancelLabel;
        cancelButton.BackgroundColor = Theme.BG_SURFACE;
        cancelButton.TextColor = Theme.TEXT_PRIMARY;

        confirmButton = new Button();
        confirmButton.Left = startX + btnW + btnGap; confirmButton.Top = btnY; confirmButton.Width = btnW; confirmButton.Height = btnH;
        confirmButton.Text = confirmLabel;
        confirmButton.BackgroundColor = Theme.DANGER;
        confirmButton.TextColor = Theme.TEXT_PRIMARY;
    }

    @Override
    public void render(Display display) {
        tree = new AbsoluteArrangement(0, 0, display.getWidth(), display.getHeight());
        tree.addComponent(modal);
        tree.addComponent(cancelButton);
        tree.addComponent(confirmButton);
        tree.render(display);
        // The body is drawn after the tree so it appears on top of the modal's background.
        modal.renderBody(display, body);
    }

    @Override
    public void handleInput(Input input) {
        if (tree != null) { tree.handleInput(input); }
    }
}
