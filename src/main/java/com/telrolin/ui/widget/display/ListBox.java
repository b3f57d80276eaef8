/*
 * Shows a list of strings inside a rectangle, scrolled in steps of one ItemHeight by the mouse
 * wheel, and selects the item under a mouse press. handleInput keeps scrollOffset between 0 and
 * maxScroll() and maps the pointer's y plus that offset to an index. render uses the same offset
 * to place rows, draws them clipped to the box, and adds a scroll thumb when the rows are taller
 * than the box.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de textos com seleção. SelectionIndex começa em 1 (0 = nada escolhido);
 * clicar num item o escolhe e chama AfterPicking(). A roda do mouse rola a lista.
 */
public class ListBox implements Widget {

    public int Left, Top, Width, Height;
    public List<String> Elements = new ArrayList<>();
    public String Selection = "";
    public int SelectionIndex = 0;
    public int ItemHeight = 30;
    public int FontSize = 13;
    public int[] BackgroundColor = Theme.BG_SURFACE;   // 4º valor opcional = alfa
    public int[] TextColor = Theme.TEXT_PRIMARY;
    public int[] SelectionColor = Theme.ACCENT;
    public int[] SelectionTextColor = {255, 255, 255};
    /**
     * Pixels the rows are shifted up; handleInput clamps it to 0..maxScroll().
     */
    public int scrollOffset = 0;
    public Runnable onAfterPicking;

    public ListBox() {}

    public ListBox(int x, int y, int w, int h) {
        this.Left = x; this.Top = y; this.Width = w; this.Height = h;
    }

    public void AfterPicking() {
        if (onAfterPicking != null) onAfterPicking.run();
    }

    /**
     * Example: 10 items of 30 px in a 200 px box give 300 − 200 = 100. When all rows fit, the
     * result is 0 and the wheel has no effect.
     */
    private int maxScroll() {
        return Math.max(0, Elements.size() * ItemHeight - Height);
    }

    @Override
    public void handleInput(Input in) {
        int mx = in.getMouseX(), my = in.getMouseY();
        // Presses and wheel turns outside the box are ignored; the right and bottom edges count as
        // outside.
        if (mx < Left || mx >= Left + Width || my < Top || my >= Top + Height) return;
        int scroll = in.getMouseScroll();
        // One wheel step moves one full row.
        if (scroll != 0) scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset + scroll * ItemHeight));
        if (in.isMousePressed()) {
            // Example: Top 100, press at y 145, offset 30 gives (45 + 30) / 30 = 2, the third
            // element, stored as SelectionIndex 3. A press below the last row leaves the selection
            // as it was.
            int idx = (my - Top + scrollOffset) / ItemHeight;
            if (idx < Elements.size()) {
                SelectionIndex = idx + 1;
                Selection = Elements.get(idx);
                AfterPicking();
            }
            // The press is consumed even when it landed on the empty space below the rows.
            in.clearBuffer();
        }
    }

    @Override
    public void render(Display d) {
        int[] bg = BackgroundColor;
        d.setColor(bg[0], bg[1], bg[2], bg.length >= 4 ? bg[3] : 255);
        d.fillRoundRect(Left, Top, Width, Height, 8);

        d.pushClip();
        d.clipRect(Left, Top, Width, Height);
        // A partly hidden row is still drawn. With offset 45 and rows of 30 px, drawing starts at
        // row 1, placed at Top − 15, and the clip hides its upper part.
        int first = Math.max(0, scrollOffset / ItemHeight);
        for (int i = first; i < Elements.size(); i++) {
            int y = Top + i * ItemHeight - scrollOffset;
            if (y >= Top + Height) break;
            // SelectionIndex is one-based, so 0 highlights nothing.
            boolean sel = i + 1 == SelectionIndex;
            if (sel) {
                Panel hl = new Panel(Left + 2, y + 2, Width - 4, ItemHeight - 4);
                hl.color = SelectionColor;
                hl.alpha = 220;
                hl.radius = 6;
                hl.bordered = false;
                hl.render(d);
            }
            Label lbl = new Label(Left + 10, y, Width - 20, Elements.get(i));
            lbl.Height = ItemHeight;
            lbl.fontSize = FontSize;
            lbl.color = sel ? SelectionTextColor : TextColor;
            lbl.render(d);
        }
        d.popClip();

        // Barra de rolagem quando a lista não cabe
        int total = Elements.size() * ItemHeight;
        if (total > Height && Height > 0) {
            // Thumb height is proportional to the visible share, with a minimum of 16. With a box
            // of 200 px and rows totalling 400 px, the thumb is 100 px.
            int thumbH = Math.max(16, Height * Height / total);
            // Example: offset 100 of maxScroll 200 gives Top + (200 − 100) × 100 / 200 = Top + 50.
            int thumbY = Top + (Height - thumbH) * scrollOffset / Math.max(1, maxScroll());
            d.setColor(110, 120, 140, 170);
            d.fillRoundRect(Left + Width - 5, thumbY, 3, thumbH, 3);
        }
    }
}
