/*
 * Splits its width into one tab per label. getClickedIndex maps a pressed pointer's x to a tab
 * index. handleInput stores that index in activeIndex, notifies onTabSelected and consumes the
 * press. render fills the background, then for each tab draws either a pill or an underline under
 * the active tab and finally its centred label. Tab edges come from the same i × Width / n formula
 * in both directions, so what is drawn matches what is clicked.
 */
package com.telrolin.ui.widget.navigation;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Barra de abas de larguras iguais. A aba ativa é sublinhada com activeColor,
 * ou, com pillStyle, desenhada como pílula. Um clique numa aba a ativa e chama onTabSelected.
 */
public class TabBar implements Widget {

    public int Left, Top, Width, Height;
    public String[] labels = new String[0];
    /**
     * Not range-checked. A value outside 0..labels.length − 1 highlights no tab.
     */
    public int activeIndex = 0;
    public int[] bgColor = Theme.BG_SURFACE;
    public int[] activeColor = Theme.ACCENT;
    public int[] textActive = Theme.TEXT_PRIMARY;
    public int[] textInactive = Theme.TEXT_MUTED;
    public boolean pillStyle = false;
    public IntConsumer onTabSelected;

    public TabBar(int x, int y, int w, int h) {
        this.Left = x; this.Top = y; this.Width = w; this.Height = h;
    }

    public TabBar(int x, int y, int w, int h, String[] labels) {
        this(x, y, w, h);
        // The caller's array is kept as the same reference. addTab later replaces it with a longer
        // copy.
        this.labels = labels;
    }

    public void addTab(String label) {
        // Each call allocates a new array one slot longer and puts the label last.
        labels = Arrays.copyOf(labels, labels.length + 1);
        labels[labels.length - 1] = label;
    }

    /** Índice da aba sob (mx, my) quando o mouse está pressionado; -1 se nenhuma. */
    public int getClickedIndex(int mx, int my, boolean pressed) {
        // Returns −1 when the pointer is not pressed, when there are no labels, or when Width is 0
        // or less. The last check also rules out the division by zero below.
        if (!pressed || labels.length == 0 || Width <= 0) return -1;
        if (mx < Left || mx >= Left + Width || my < Top || my >= Top + Height) return -1;
        // Multiplying before dividing keeps the result exact. For example, Left 0, Width 300, 3
        // labels and mx 250 give 250 × 3 / 300 = 2.
        return (mx - Left) * labels.length / Width;
    }

    @Override
    public void handleInput(Input in) {
        int idx = getClickedIndex(in.getMouseX(), in.getMouseY(), in.isMousePressed());
        if (idx < 0) return;
        activeIndex = idx;
        // The listener runs after activeIndex has been updated, so it sees the new tab.
        if (onTabSelected != null) onTabSelected.accept(idx);
        in.clearBuffer();
    }

    @Override
    public void render(Display d) {
        d.setColor(bgColor[0], bgColor[1], bgColor[2]);
        d.fillRect(Left, Top, Width, Height);
        int n = labels.length;
        for (int i = 0; i < n; i++) {
            // Each width is the difference of cumulative edges, so the widths differ by at most 1
            // px and add up to Width. For example, Width 100 with 3 tabs gives x 0, 33, 66 and
            // widths 33, 33, 34.
            int x = Left + i * Width / n, w = Left + (i + 1) * Width / n - x;
            boolean active = i == activeIndex;
            if (active && pillStyle) {
                Panel pill = new Panel(x + 6, Top + 5, w - 12, Height - 10);
                pill.color = activeColor;
                pill.alpha = 220;
                pill.radius = 12;
                pill.lineColor = new int[]{255, 255, 255};
                pill.lineAlpha = 30;
                pill.render(d);
            } else if (active) {
                d.setColor(activeColor[0], activeColor[1], activeColor[2]);
                d.fillRoundRect(x + 10, Top + Height - 3, w - 20, 3, 2);
            }
            Label lbl = new Label(x + 4, Top, w - 8, labels[i]);
            lbl.Height = Height;
            lbl.TextAlignment = 1;
            lbl.fontSize = 13;
            lbl.fontStyle = active ? 1 : 0;
            lbl.color = active ? textActive : textInactive;
            lbl.render(d);
        }
    }
}
