package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.VerticalArrangement;

/**
 * MultilineText. Área de texto EXIBIDA que preserva `\n`.
 *
 * <p>Interno: múltiplos Labels em um {@code VerticalArrangement}, onde cada
 * linha é um Label com {@code fontSize}/{@code fontStyle}/{@code color}/
 * {@code Width}/{@code lineHeight}. Sem uso de {@code graphics2D} direto.
 *
 * <p>Quebra: se {@code wrapAt} > 0, linhas mais longas são quebradas a cada
 * {@code wrapAt} caracteres.
 */
public class MultilineText implements Widget {

    public int Left, Top, Width, Height;

    public boolean Visible = true;

    // ------------------------------------------------------------------
    // Conteúdo e aparência
    // ------------------------------------------------------------------
    public String text = "";
    public int fontSize = 12;
    public int fontStyle = 0;
    public int[] color = Theme.TEXT_PRIMARY;
    public int lineHeight = 16;

    /** Quantidade de caracteres por linha antes de quebrar (0 = sem limite). */
    public int wrapAt = 0;

    // ------------------------------------------------------------------
    // Construtores
    // ------------------------------------------------------------------
    public MultilineText() {
    }

    public MultilineText(int left, int top, int width, String text) {
        this.Left = left;
        this.Top = top;
        this.Width = width;
        this.text = text;
    }

    // ------------------------------------------------------------------
    // Renderização
    // ------------------------------------------------------------------
    @Override
    public void render(Display d) {
        // A null or empty text draws nothing and takes no space.
        if (!Visible || text == null || text.isEmpty()) return;

        // A limit of -1 keeps trailing empty strings, so "a\n" gives two lines and the blank one
        // still takes lineHeight.
        String[] rawLines = text.split("\n", -1);

        VerticalArrangement col = new VerticalArrangement(Left, Top, Width, -1);
        col.Gap = 0;

        for (String raw : rawLines) {
            // Lines are split by character count, not by pixel width or at word boundaries.
            // Example: wrapAt 10 turns 25 characters into pieces of 10, 10 and 5.
            if (wrapAt > 0 && raw.length() > wrapAt) {
                // Quebra manual por número de caracteres
                for (int start = 0; start < raw.length(); ) {
                    int end = Math.min(start + wrapAt, raw.length());
                    addLine(col, raw.substring(start, end));
                    start = end;
                }
            } else {
                addLine(col, raw);
            }
        }

        col.render(d);
    }

    private void addLine(VerticalArrangement col, String lineText) {
        Label lbl = new Label();
        lbl.Text = lineText;
        lbl.fontSize = fontSize;
        lbl.fontStyle = fontStyle;
        lbl.color = color;
        lbl.Width = Width;
        lbl.Height = lineHeight;
        // Every line takes exactly lineHeight, whatever fontSize is.
        col.addComponent(lbl, 0, lineHeight);
    }

    @Override
    public void handleInput(Input in) {
        // MultilineText não tem interação direta (apenas exibe)
    }
}
