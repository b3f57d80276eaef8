/*
 * Draws a round radio marker with a filled inner dot when checked and the button's text to its
 * right, reusing Button's click handling. The click handler only ever sets the state to true and
 * then calls Changed. Two state fields, Checked and the legacy checked, are reconciled at each
 * render through syncedChecked, so whichever one changed since the last render wins.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;

public class RadioButton extends Button {

    // ── Propriedades nativas ──
    public boolean Checked = false;
    public int[] AccentColor = Theme.PRIMARY;
    public Runnable onChanged;
    public void Changed() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    // ── Retrocompatibilidade ──
    @Deprecated public int x = 0, y = 0, size = 16;
    @Deprecated public String label = "";
    @Deprecated public boolean checked = false;
    @Deprecated public int[] colorText = Theme.TEXT_PRIMARY;
    @Deprecated public int[] colorBg = Theme.BG_SURFACE;
    @Deprecated public int[] colorBorder = Theme.BORDER;
    @Deprecated public int[] colorChecked = Theme.PRIMARY;

    /**
     * Value of Checked after the previous render; a field differing from it is the one changed
     * since.
     */
    private boolean syncedChecked = false;

    public RadioButton() {
        this.Width = 200; this.Height = 20;
        this.FontSize = 12;
        // Sets both state fields so they already agree at the next render.
        onClick = () -> { Checked = true; checked = true; Changed(); };
    }

    public RadioButton(int x, int y, String label) {
        this();
        this.Left = x; this.Top = y;
        this.x = x; this.y = y;
        // A null label becomes an empty string.
        this.Text = label != null ? label : "";
        this.label = Text;
    }

    public boolean contains(int mx, int my, Display d) {
        return super.contains(mx, my);
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;
        int lx = Left > 0 ? Left : x, ly = Top > 0 ? Top : y;
        // The legacy size defaults to 16, so the Height-based fallback applies only when size is
        // set to 0 or less.
        int sz = size > 0 ? size : Math.min(Height, 16);
        // If both fields changed since the last render, the legacy checked wins.
        if (checked != syncedChecked) Checked = checked;
        else if (Checked != syncedChecked) checked = Checked;
        syncedChecked = Checked;
        boolean on = Checked;
        int[] bg = BackgroundColor != null ? BackgroundColor : colorBg;
        int[] ac = AccentColor != null ? AccentColor : colorChecked;
        String lbl = Text != null && !Text.isEmpty() ? Text : label;

        d.setColor(bg[0], bg[1], bg[2]);
        d.fillCircle(lx + sz / 2, ly + sz / 2, sz / 2);
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
        d.drawCircle(lx + sz / 2, ly + sz / 2, sz / 2);
        if (on) {
            d.setColor(ac[0], ac[1], ac[2]);
            // Inner dot is 3 px smaller in radius, e.g. a 16 px marker gives radius 8 outside and
            // 5 inside.
            d.fillCircle(lx + sz / 2, ly + sz / 2, sz / 2 - 3);
        }
        if (lbl != null && !lbl.isEmpty()) {
            int style = FontBold ? 1 : 0;
            // Texto à direita do círculo
            Label textLbl = new Label(lx + sz + 8, ly + sz - 3, Width - sz - 8, lbl);
            textLbl.fontName = "SansSerif";
            textLbl.fontStyle = style;
            textLbl.fontSize = FontSize;
            textLbl.color = TextColor != null ? TextColor : colorText;
            textLbl.render(d);
        }
    }
}
