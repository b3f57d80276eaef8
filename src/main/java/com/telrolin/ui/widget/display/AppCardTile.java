/*
 * Draws a square launcher tile and routes its clicks. render and handleInput both call
 * buildAndRun, which rebuilds throwaway Panel, Label and Button objects on every call. It draws
 * when given a Display and dispatches when given an Input. While not selected, an invisible button
 * the size of the card runs onClick. While selected, a dark layer carries up to two labelled
 * buttons wired to onClickAction1 and onClickAction2. hovered and selected are only read here, so
 * the owner must set them.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Card quadrado do Launcher — visual renderizado via primitivas, input via Button invisível.
 */
public class AppCardTile implements Widget {

    /**
     * Top-left corner and side length of the square card. Every panel, label and hit box below is
     * placed as an offset from x and y.
     */
    public int x, y, size;
    public String letter;
    public String name;
    public String subtitle;
    /**
     * baseColor fills the whole card. overlayColor tints only the part from y + 50 down, drawn
     * over it at alpha 110.
     */
    public int[] baseColor;
    public int[] overlayColor;
    /**
     * selected replaces the letter, name and subtitle with the name at the top plus the darkened
     * action area. hovered draws the outline only while the card is not selected.
     */
    public boolean hovered;
    public boolean selected;

    // Botões de opção (quando selecionado)
    public String action1Label, action2Label;
    public boolean action1Hovered, action2Hovered;
    /**
     * Each call of buildAndRun reads these handlers afresh, so they can be swapped between frames.
     */
    public Runnable onClick, onClickAction1, onClickAction2;

    public AppCardTile(int x, int y, int size, String letter, String name, String subtitle, int[] baseColor, int[] overlayColor) {
        this.x = x; this.y = y; this.size = size;
        this.letter = letter; this.name = name; this.subtitle = subtitle;
        this.baseColor = baseColor; this.overlayColor = overlayColor;
    }

    /**
     * Half-open test: with x = 0 and size = 130, mx from 0 through 129 hits and 130 misses.
     */
    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + size && my >= y && my < y + size;
    }

    public boolean containsAction1(int mx, int my) {
        return mx >= x + 15 && mx <= x + size - 15 && my >= y + 65 && my <= y + 95;
    }

    public boolean containsAction2(int mx, int my) {
        return mx >= x + 15 && mx <= x + size - 15 && my >= y + 98 && my <= y + 128;
    }

    @Override
    public void render(Display d) {
        buildAndRun(d, null);
    }

    @Override
    public void handleInput(Input in) {
        buildAndRun(null, in);
    }

    /**
     * In render and handleInput exactly one of d and in is non-null. Every drawing step checks d
     * and every dispatch checks in, so one layout serves both passes.
     */
    private void buildAndRun(Display d, Input in) {
        // 1. Sombra
        if (d != null) {
            Panel shadow = new Panel(x + 2, y + 3, size, size);
            shadow.color = new int[]{0, 0, 0}; shadow.alpha = 45; shadow.radius = 16; shadow.bordered = false;
            shadow.render(d);
        }

        // 2. Botão invisível para controle de cliques e input
        Button cardBtn = new Button(x, y, size, size, "", baseColor, Theme.TEXT_PRIMARY);
        cardBtn.Shape = 1;
        // The lambda reads the onClick field when the button fires, not when it is built, and
        // skips a null handler.
        cardBtn.onClick = () -> { if (onClick != null) onClick.run(); };

        // 3. Renderização Visual Pura
        if (d != null) {
            // Base
            Panel card = new Panel(x, y, size, size);
            card.color = baseColor; card.radius = 14; card.bordered = false;
            card.render(d);

            Panel lowerTint = new Panel(x, y + 50, size, size - 50);
            lowerTint.color = overlayColor; lowerTint.alpha = 110; lowerTint.radius = 14; lowerTint.bordered = false;
            lowerTint.render(d);

            Panel shine = new Panel(x, y, size, 45);
            shine.color = new int[]{255, 255, 255}; shine.alpha = 20; shine.radius = 14; shine.bordered = false;
            shine.render(d);

            // Borda Hover
            if (hovered && !selected) {
                Panel border = new Panel(x, y, size, size);
                border.color = new int[]{255, 255, 255}; border.alpha = 0; border.radius = 14;
                border.filled = false; border.bordered = true; border.lineColor = new int[]{255, 255, 255}; border.lineAlpha = 55;
                border.render(d);
            }

            // Conteúdo Card
            if (!selected) {
                // A null or empty letter shows as a question mark, so the card never renders
                // blank.
                String fl = letter != null && !letter.isEmpty() ? letter : "?";
                d.setFont("SansSerif", 1, 34);
                // The font is set before measuring so the width matches the drawn text. The x
                // offset then centres it: size 130 and width 20 give x + 55.
                int flW = d.getTextWidth(fl);
                Label flLbl = new Label(x + size / 2 - flW / 2, y + 62, flW + 2, fl);
                flLbl.fontStyle = 1; flLbl.fontSize = 34; flLbl.color = new int[]{255, 255, 255};
                flLbl.render(d);

                String nm = name != null ? name : "";
                // Names over 14 characters keep their first 12 plus an ellipsis, so a 20-character
                // name becomes 13 characters. Names of 14 or fewer stay whole.
                if (nm.length() > 14) nm = nm.substring(0, 12) + "…";
                d.setFont("SansSerif", 1, 10);
                int nmW = d.getTextWidth(nm);
                Label nmLbl = new Label(x + size / 2 - nmW / 2, y + 80, nmW + 2, nm);
                nmLbl.fontStyle = 1; nmLbl.fontSize = 10; nmLbl.color = new int[]{255, 255, 255};
                nmLbl.render(d);

                if (subtitle != null && !subtitle.isEmpty()) {
                    d.setFont("SansSerif", 0, 9);
                    int stW = d.getTextWidth(subtitle);
                    Label stLbl = new Label(x + size / 2 - stW / 2, y + 94, stW + 2, subtitle);
                    stLbl.fontStyle = 0; stLbl.fontSize = 9; stLbl.color = new int[]{255, 255, 255}; stLbl.alpha = 150;
                    stLbl.render(d);
                }
            } else {
                String nm = name != null ? name : "";
                if (nm.length() > 14) nm = nm.substring(0, 12) + "…";
                d.setFont("SansSerif", 1, 11);
                int nmW = d.getTextWidth(nm);
                Label nmLbl = new Label(x + size / 2 - nmW / 2, y + 15, nmW + 2, nm);
                nmLbl.fontStyle = 1; nmLbl.fontSize = 11; nmLbl.color = new int[]{255, 255, 255};
                nmLbl.render(d);
            }
        }
        
        // Despacha o input pro button principal
        if (in != null && !selected) cardBtn.handleInput(in);

        // --- BOTOES DE ACAO (quando selecionado) ---
        if (selected) {
            if (d != null) {
                // Drawn after the name so the dark layer covers it while the action buttons, drawn
                // next, sit on top.
                Panel overlay = new Panel(x, y, size, size);
                overlay.color = new int[]{0, 0, 0}; overlay.alpha = 165; overlay.radius = 14; overlay.bordered = false;
                overlay.render(d);
            }

            if (action1Label != null) {
                // Both action buttons are inset 15 on each side and 26 tall, the first at y + 36
                // and the second at y + 66. Each exists only when its label is non-null.
                Button a1 = new Button(x + 15, y + 36, size - 30, 26, action1Label, new int[]{40, 42, 55}, new int[]{255, 255, 255});
                a1.Shape = 1; a1.FontSize = 11; a1.FontBold = true;
                a1.onClick = onClickAction1;
                if (d != null) a1.render(d);
                if (in != null) a1.handleInput(in);
            }
            if (action2Label != null) {
                Button a2 = new Button(x + 15, y + 66, size - 30, 26, action2Label, new int[]{38, 38, 46}, new int[]{200, 200, 210});
                a2.Shape = 1; a2.FontSize = 11; a2.FontBold = false;
                a2.onClick = onClickAction2;
                if (d != null) a2.render(d);
                if (in != null) a2.handleInput(in);
            }
        }
    }
}
