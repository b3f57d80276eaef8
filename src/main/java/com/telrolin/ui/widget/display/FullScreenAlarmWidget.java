package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Full-screen takeover shown when an alarm/timer fires.
 * Covers the entire screen (black background at 230 alpha) with bold white text
 * and a centered Desligar button.
 */
public class FullScreenAlarmWidget implements Widget {

    public String  Title     = "";
    public boolean Visible   = false;

    public Runnable onDismiss = null;

    // Button bounds stored after each render for input hit-testing
    private int _bx, _by, _bw = 200, _bh = 60;

    // ── Input handling ───────────────────────────────────────────────────────

    /**
     * Dismisses the alarm when the Desligar button is clicked.
     */
    public void handleMouseInput(Input input) {
        // Without onDismiss, clicks are ignored even though the button is drawn. The hit box comes
        // from the last render; before any render, it covers 0–200 × 0–60.
        if (!Visible || onDismiss == null) return;
        if (input.isMousePressed()) {
            int mx = input.getMouseX(), my = input.getMouseY();
            if (mx >= _bx && mx <= _bx + _bw && my >= _by && my <= _by + _bh) {
                dismiss();
            }
        }
    }

    /** Runs the dismiss callback, e.g. on Enter key. */
    public void dismiss() {
        // Visible is never cleared here. The callback or the caller must hide the widget.
        if (onDismiss != null) onDismiss.run();
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void render(Display d) {
        if (!Visible) return;

        int W = d.getWidth();
        int H = d.getHeight();

        // Full-screen dark panel
        Panel overlay = new Panel(0, 0, W, H);
        overlay.color   = new int[]{ 0, 0, 0 };
        overlay.alpha   = 230;
        overlay.radius  = 0;
        overlay.bordered = false;
        overlay.render(d);

        // Big title text centered
        Label titleLbl = new Label(0, H / 2 - 20, W, Title);
        // Title must be non-null, because its length picks the font size.
        titleLbl.fontName  = "SansSerif";
        titleLbl.fontStyle = 1;
        titleLbl.fontSize  = Title.length() > 17 ? 28 : 48; // nomes longos de alarme/atividade cabem inteiros
        titleLbl.WordWrap  = true;
        titleLbl.color     = new int[]{ 255, 255, 255 };
        titleLbl.TextAlignment = 1;
        titleLbl.render(d);

        // Dismiss button
        int btnW = 200, btnH = 60;
        // For example, an 800×600 screen puts the button at 300,370 and the hint at y 444.
        int bx = (W - btnW) / 2;
        int by = (H - btnH) / 2 + 100;
        // The bounds are stored for handleMouseInput, which tests them with inclusive edges.
        _bx = bx; _by = by; _bw = btnW; _bh = btnH;

        Button btn = new Button();
        btn.Left   = bx; btn.Top    = by;
        btn.Width  = btnW; btn.Height = btnH;
        btn.Text   = "Desligar";
        btn.BackgroundColor = Theme.ACCENT;
        btn.TextColor       = Theme.TEXT_PRIMARY;
        btn.Shape  = 1;
        btn.FontSize = 22;
        btn.render(d);

        // Hint text
        Label hint = new Label(0, by + btnH + 14, W, "ou aperte ENTER");
        hint.Height = 16;
        hint.fontName  = "SansSerif";
        hint.fontStyle = 0;
        hint.fontSize  = 11;
        hint.color     = new int[]{ 150, 150, 160 };
        hint.TextAlignment = 1;
        hint.render(d);
    }
}
