/*
 * Draws a translucent glass header, then a row holding an optional back button, the title and an
 * optional right-aligned trailing label. The row is rebuilt from the public fields on every render
 * and handleInput call, so changes show on the next frame. Only the back button persists between
 * calls: its size and colours are fixed when it is first created, but onClick is re-bound on every
 * build.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;

// ─── App Top Bar ────────────────────────────────────────
// Barra superior glassmorphism com título, botão voltar e área trailing.

public class AppTopBar implements Widget {
    /**
     * Only Height has a default (30); Left, Top and Width start at 0.
     */
    public int Left, Top, Width, Height = 30;
    public boolean Visible = true;

    public String title = "";
    public int titleSize = 11;
    public int titleStyle = 1;
    public int[] titleColor = Theme.TEXT_PRIMARY;

    public String trailing = "";
    public int trailingSize = 9;
    public int[] trailingColor = Theme.TEXT_MUTED;
    public int trailingWidth = 80;

    public boolean showBack = false;
    public int backWidth = 64;
    public Runnable onBack;

    private Button backBtn;

    public AppTopBar() {}
    public AppTopBar(int left, int top, int width, int height) {
        Left = left; Top = top; Width = width; Height = height;
    }

    private HorizontalArrangement buildTree() {
        // Barras com altura >= 50 reservam 24px no topo
        int contentTop = Top, contentHeight = Height;
        // E.g. Height 60 puts the row at Top+24 with height 36; bars under 50 use the full height.
        if (Height >= 50) {
            contentTop += 24;
            contentHeight -= 24;
        }
        HorizontalArrangement row = new HorizontalArrangement(Left, contentTop, Width, contentHeight);
        row.AlignVertical = 2;
        row.Gap = 6;

        if (showBack) {
            if (backBtn == null) {
                // The back-button background is derived from the accent colour, with red and green
                // quartered and blue divided by three.
                int[] bg = {Theme.ACCENT[0] / 4, Theme.ACCENT[1] / 4, Theme.ACCENT[2] / 3};
                backBtn = new Button(0, 0, backWidth, 20, "Voltar", bg, Theme.ACCENT);
                backBtn.Shape = 1;
                backBtn.FontSize = 10;
            }
            // Re-bound on every build so a changed onBack takes effect on the reused button.
            backBtn.onClick = onBack;
            row.addComponent(backBtn, backWidth, 20);
        }

        Label titleLbl = new Label();
        titleLbl.Text = title;
        titleLbl.fontStyle = titleStyle;
        titleLbl.fontSize = titleSize;
        titleLbl.color = titleColor;
        row.addComponent(titleLbl, 0, 20);

        // A null or empty trailing text adds no label.
        if (trailing != null && !trailing.isEmpty()) {
            Label trailLbl = new Label();
            trailLbl.Text = trailing;
            trailLbl.fontSize = trailingSize;
            trailLbl.color = trailingColor;
            trailLbl.TextAlignment = 2;
            row.addComponent(trailLbl, trailingWidth, 16);
        }

        return row;
    }

    public void render(Display d) {
        if (!Visible) return;
        // The glass panel covers the full Height, including the reserved top strip.
        Theme.drawGlassPanel(d, Left, Top, Width, Height, 0, 180);
        buildTree().render(d);
    }

    public void handleInput(Input in) {
        if (!Visible) return;
        // A fresh row is built for input as well, so the labels are new objects on each call.
        buildTree().handleInput(in);
    }
}
