/*
 * Draws a centered confirmation modal with a title, a subtitle, a row of four choice buttons and a
 * hint line, and reports the chosen choice through onSelected. render rebuilds the whole tree in
 * buildTree only when the display size or SelectedIndex differ from the cached values, then draws
 * it, and handleInput forwards to that same tree. A button click stores its index in
 * SelectedIndex, so the next render rebuilds and the highlight moves. Input is ignored until
 * render has run once while Visible, because root is first created there.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;

import java.util.function.IntConsumer;

public class PowerMenuWidget implements Widget {

    // ── Estado público ────────────────────────────────────────────────────────
    public boolean Visible = false;
    /** 1=Tchau 2=Deixa Pra Lá 3=De Novo 4=Soneca */
    public int SelectedIndex = 1;
    /**
     * Called with the clicked button's index after SelectedIndex is updated; when null, clicks
     * only change the selection.
     */
    public IntConsumer onSelected = null;

    // ── Layout ────────────────────────────────────────────────────────────────
    private int _btnW = 74, _btnH = 22, _spacing = 10;
    private int _startX, _btnY;

    private static final int[] ACTION_INDICES = { 4, 3, 2, 1 };

    // ── Cache ─────────────────────────────────────────────────────────────────
    private AbsoluteArrangement root;
    /**
     * Size and selection that the current root was built for; -1 forces a build on the first
     * visible render.
     */
    private int lastW = -1, lastH = -1, lastSelected = -1;

    private void buildTree(int W, int H) {
        root = new AbsoluteArrangement(0, 0, W, H);

        Modal modal = new Modal(W, H, 340, 145, null);
        root.addComponent(modal, W, H);

        // ── Textos (usam px do modal) ─────────────────────────────────────────
        int px = modal.x, py = modal.y, pw = modal.w, ph = modal.h;

        Label title = new Label(px, py + 28, pw, "Hora de dar Tchau");
        title.fontName = "SansSerif"; title.fontStyle = 1; title.fontSize = 13;
        title.color = new int[]{255, 255, 255}; title.TextAlignment = 1;
        root.addComponent(title, pw, 20);

        Label sub = new Label(px, py + 48, pw, "Tem certeza que quer desligar tudo agora?");
        sub.fontName = "SansSerif"; sub.fontStyle = 0; sub.fontSize = 10;
        sub.color = new int[]{157, 157, 162}; sub.TextAlignment = 1;
        root.addComponent(sub, pw, 20);

        // ── Botões ────────────────────────────────────────────────────────────
        String[] labels  = { "Soneca", "De Novo", "Deixa Pra Lá", "Tchau" };
        int[]    indices = { 4, 3, 2, 1 };
        int btnW = 74, btnH = 22, spacing = 10;
        // Four buttons and three gaps make 4 * 74 + 3 * 10 = 326 px; with a 340 px wide modal,
        // startX = px + 7 and the buttons start at offsets 0, 84, 168 and 252.
        int totalW = 4 * btnW + 3 * spacing;
        int startX = px + (pw - totalW) / 2;
        int btnY   = py + 85;

        for (int i = 0; i < 4; i++) {
            int bx = startX + i * (btnW + spacing);
            // Buttons are placed left to right as 4, 3, 2, 1; only index 1 turns red when
            // selected, other selected buttons turn blue, and unselected ones stay grey.
            boolean sel    = (indices[i] == SelectedIndex);
            boolean danger = (indices[i] == 1);

            int[] bg = sel
                ? (danger ? new int[]{255, 69, 58} : new int[]{10, 132, 255})
                : new int[]{60, 60, 65};
            int[] fg = sel ? new int[]{255,255,255} : new int[]{240,240,245};

            // Copied into a final local so each lambda captures its own index rather than the loop
            // variable.
            final int ai = indices[i];
            Button btn = new Button();
            btn.Left  = bx;
            btn.Top   = btnY;
            btn.Width  = btnW;
            btn.Height = btnH;
            btn.Text   = labels[i];
            btn.BackgroundColor = bg;
            btn.TextColor       = fg;
            btn.Shape           = 1;
            btn.FontSize        = 10;
            btn.FontBold        = false;
            btn.FontItalic      = false;
            btn.onClick         = () -> { SelectedIndex = ai; if (onSelected != null) onSelected.accept(SelectedIndex); };
            root.addComponent(btn, btnW, btnH);
        }

        // ── Dica ──────────────────────────────────────────────────────────────
        Label hint = new Label(px, py + ph - 26, pw,
                "Use as Setinhas para escolher e ENTER para confirmar");
        hint.Height = 16;
        hint.fontName = "SansSerif"; hint.fontStyle = 0; hint.fontSize = 8;
        hint.color = new int[]{142, 142, 147}; hint.TextAlignment = 1;
        root.addComponent(hint, pw, 16);

        lastW = W; lastH = H; lastSelected = SelectedIndex;
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;
        int W = d.getWidth(), H = d.getHeight();
        // Rebuilding on a changed SelectedIndex is what redraws the highlight after a click or
        // after an outside change to the field.
        if (root == null || lastW != W || lastH != H || lastSelected != SelectedIndex)
            buildTree(W, H);
        root.render(d);
    }

    @Override
    public void handleInput(Input input) {
        if (!Visible || root == null) return;
        root.handleInput(input);
    }

    @Deprecated
    public void handleMouseInput(Input input) { handleInput(input); }
}
