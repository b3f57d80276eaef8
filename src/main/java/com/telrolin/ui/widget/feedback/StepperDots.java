package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.Label;

import java.awt.Font;

/**
 * StepperDots — indicador de progresso por etapas (bolinhas wizard).
 *
 * <p>Dimensões padrão:
 * <ul>
 *   <li>Diâmetro de bolinha: 12 px</li>
 *   <li>Gap entre bolinhas:  60 px</li>
 * </ul>
 *
 * Uso típico (quiz wizard de etapas):
 * <pre>
 * StepperDots dots = new StepperDots(PHONE_W / 2, 70,
 *     new String[]{"Gênero","Idade","Nível","Diff"});
 * dots.currentStep = 0;   // etapa atual (0-based)
 * dots.render(d);
 * </pre>
 */
public class StepperDots implements Widget {

    /** Centro horizontal do grupo de bolinhas. */
    public int cx, y;
    /** Rótulos textuais de cada etapa. */
    public String[] stepNames;
    /** Índice da etapa ativa (0-based). */
    public int currentStep = 0;
    /** Raio de cada bolinha em px. */
    public int dotRadius = 6;
    /** Distância entre centros de bolinhas consecutivas em px. */
    public int dotGap = 60;
    /** Tamanho da fonte dos rótulos. */
    public int labelSize = 9;
    /** Cor da bolinha ativa. */
    public int[] activeColor   = Theme.ACCENT;
    /** Cor das bolinhas concluídas (etapas anteriores). */
    public int[] doneColor     = Theme.GREEN;
    /** Cor das bolinhas futuras (não iniciadas). */
    public int[] inactiveColor = Theme.BG_GLASS;
    /** Cor das linhas de conexão entre bolinhas. */
    public int[] lineColor     = Theme.BORDER;
    /** Cor dos rótulos da etapa ativa e das concluídas. */
    public int[] labelActive   = Theme.TEXT_PRIMARY;
    /** Cor dos rótulos das etapas futuras. */
    public int[] labelInactive = Theme.TEXT_MUTED;

    public StepperDots(int cx, int y, String[] stepNames) {
        this.cx        = cx;
        this.y         = y;
        this.stepNames = stepNames;
    }

    @Override
    public void render(Display d) {
        // stepNames must not be null. An empty array draws nothing.
        int n = stepNames.length;
        // The dots are centred on cx. With 4 steps and gap 60, totalW is 180 and the centres fall
        // at cx-90, cx-30, cx+30 and cx+90.
        int totalW = (n - 1) * dotGap;
        int startX = cx - totalW / 2;

        // Linhas de conexão (drawn before dots so dots paint over them)
        for (int i = 0; i < n - 1; i++) {
            // Each segment runs from the edge of one dot to the edge of the next, not centre to
            // centre.
            int lx1 = startX + i * dotGap + dotRadius;
            int lx2 = startX + (i + 1) * dotGap - dotRadius;
            // Segments before the current step use the done colour at full alpha. The rest use the
            // line colour at alpha 100.
            d.setColor(i < currentStep ? doneColor[0] : lineColor[0],
                       i < currentStep ? doneColor[1] : lineColor[1],
                       i < currentStep ? doneColor[2] : lineColor[2],
                       i < currentStep ? 255 : 100);
            d.drawLine(lx1, y, lx2, y);
        }

        for (int i = 0; i < n; i++) {
            int dx = startX + i * dotGap;

            // Bolinha (componente estrutural)
            int[] col;
            // A currentStep past the last index marks every dot done. A negative one marks every
            // dot as future.
            if (i < currentStep)      col = doneColor;
            else if (i == currentStep) col = activeColor;
            else                       col = inactiveColor;

            CircleWidget dot = new CircleWidget(dx, y, dotRadius, col);
            dot.render(d);

            // Anel de destaque na bolinha ativa
            if (i == currentStep) {
                // The ring is drawn after the dot, 3px outside it at alpha 80, so it shows as a
                // halo.
                CircleWidget ring = new CircleWidget(dx, y, dotRadius + 3, activeColor);
                ring.filled = false;
                ring.alpha  = 80;
                ring.render(d);
            }

            // Rótulo (componente textual flutuante)
            int[] lc = (i <= currentStep) ? labelActive : labelInactive;
            // The font is set before measuring so the width matches the label font. The label is
            // then centred by subtracting half of that width.
            d.setFont("SansSerif", Font.PLAIN, labelSize);
            int tw = d.getTextWidth(stepNames[i]);
            Label lbl = new Label(dx - tw / 2, y + dotRadius + labelSize + 3, tw + 2, stepNames[i]);
            lbl.fontName  = "SansSerif";
            lbl.fontStyle = Font.PLAIN;
            lbl.fontSize  = labelSize;
            lbl.color     = lc;
            lbl.render(d);
        }
    }
}
