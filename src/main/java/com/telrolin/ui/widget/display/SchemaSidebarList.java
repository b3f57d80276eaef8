/*
 * Lays out and draws a vertical list of labeled rows followed by an add button, and turns clicks
 * into onRowClicked, onRowDeleted and onAddClicked calls. Positions come only from rowY and
 * addButtonY, which the hit-test methods and buildAndRun share. Both render and handleInput run
 * buildAndRun, which rebuilds every button and label on each call, so changes to the fields or to
 * rowLabels take effect on the next frame with no cache to reset. activeIndex picks the
 * highlighted row, the only one that can show a delete button.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Sidebar de schemas do Schema Builder.
 * Lista de linhas clicáveis + botão de adicionar no final.
 * O cálculo de layout é inteiramente responsabilidade desta classe.
 *
 * Hit-test API:
 *   rowIndexAt(mx, my)  — retorna índice da linha clicada ou -1
 *   deleteHit(mx, my)   — true se o botão deletar da linha ativa foi clicado
 *   addButtonHit(mx, my)— true se o botão "+" foi clicado
 */
public class SchemaSidebarList implements Widget {

    // ── Propriedades de layout ────────────────────────────────────────────────
    public int x, y, w;
    public int rowHeight = 35;
    public int rowGap    = 5;
    public String addLabel = "+ Add";

    // ── Dados ─────────────────────────────────────────────────────────────────
    public final List<String> rowLabels = new ArrayList<>();
    /**
     * Not adjusted by setRows; an index outside the list leaves every row inactive and makes
     * deleteHit return false.
     */
    public int activeIndex  = -1;   // -1 = nenhum ativo
    public int hoveredIndex = -1;
    public boolean addHovered = false;
    /** Se true, permite exibir o botão deletar mesmo quando há apenas 1 item. */
    public boolean allowDeleteWhenSingle = false;

    // ── Callbacks ─────────────────────────────────────────────────────────────
    public IntConsumer onRowClicked;
    public IntConsumer onRowDeleted;
    public Runnable    onAddClicked;

    public SchemaSidebarList(int x, int y, int w) {
        this.x = x; this.y = y; this.w = w;
    }

    public void setRows(List<String> labels) {
        rowLabels.clear();
        // Copies the given labels, so later changes to the caller's list do not reach this widget.
        rowLabels.addAll(labels);
    }

    // ── Cálculo de posições ───────────────────────────────────────────────────
    public int rowY(int i)           { return y + i * rowHeight; }
    public int addButtonY()          { return y + rowLabels.size() * rowHeight; }

    // ── Hit-tests (sem Canvas/Input) ──────────────────────────────────────────
    public int rowIndexAt(int mx, int my) {
        if (mx < x || mx > x + w) return -1;
        for (int i = 0; i < rowLabels.size(); i++) {
            int ry = rowY(i);
            // The clickable band is rowHeight - rowGap tall with inclusive ends, so with the
            // defaults row 2 answers for y + 70 to y + 100, and y + 101 to y + 104 return -1.
            if (my >= ry && my <= ry + rowHeight - rowGap) return i;
        }
        return -1;
    }

    public boolean deleteHit(int mx, int my) {
        if (activeIndex < 0 || activeIndex >= rowLabels.size()) return false;
        // Same condition that buildAndRun uses to decide whether the active row shows its delete
        // button.
        if (rowLabels.size() <= 1 && !allowDeleteWhenSingle) return false;
        int ry = rowY(activeIndex);
        return mx >= x + w - 38 && mx <= x + w - 16 && my >= ry + 7 && my <= ry + 24;
    }

    public boolean addButtonHit(int mx, int my) {
        int ay = addButtonY();
        return mx >= x && mx <= x + w && my >= ay && my <= ay + rowHeight - rowGap;
    }

    // ── Rendering = Input via mesma lógica ────────────────────────────────────
    private void buildAndRun(Display d, Input in) {
        for (int i = 0; i < rowLabels.size(); i++) {
            int ry = rowY(i);
            int rh = rowHeight - rowGap;
            boolean act = (i == activeIndex);

            int[] bgColor = act ? Theme.ACCENT : Theme.BG_BASE;
            // The row button spans the whole row and reports the row index; its text is empty
            // because rowContent draws the label over it.
            Button rowBtn = new Button(x, ry, w - 8, rh, "", bgColor, Theme.TEXT_PRIMARY);
            rowBtn.Shape = 1;
            final int idx = i;
            rowBtn.onClick = () -> { if (onRowClicked != null) onRowClicked.accept(idx); };
            if (d  != null) rowBtn.render(d);
            if (in != null) rowBtn.handleInput(in);

            HorizontalArrangement rowContent = new HorizontalArrangement(x, ry, w - 8, rh);
            rowContent.AlignVertical = 2;
            rowContent.Gap = 4;
            if (act) {
                Panel strip = new Panel(0, 0, 3, rh);
                strip.color = Theme.ACCENT; strip.alpha = 255; strip.radius = 2; strip.bordered = false;
                rowContent.addComponent(strip, 3, rh);
            }
            String label = rowLabels.get(i);
            // Labels over 11 characters are cut to 9 plus an ellipsis before the prefix is added.
            if (label.length() > 11) label = label.substring(0, 9) + "…";
            Label rowLbl = new Label(0, 0, w - 40, "⊞ " + label);
            rowLbl.fontStyle = act ? 1 : 0;
            rowLbl.fontSize  = 11;
            rowLbl.color     = act ? new int[]{255, 255, 255} : Theme.TEXT_PRIMARY;
            rowContent.addComponent(rowLbl, 0, rh);

            if (act && (rowLabels.size() > 1 || allowDeleteWhenSingle)) {
                Button delBtn = new Button(0, 0, 22, 17, "", Theme.RED, new int[]{255, 255, 255});
                delBtn.iconName = "close";
                delBtn.Shape    = 1; delBtn.FontSize = 9; delBtn.FontBold = true;
                delBtn.onClick  = () -> { if (onRowDeleted != null) onRowDeleted.accept(idx); };
                rowContent.addComponent(delBtn, 22, 17);
                // The delete button receives input directly rather than through rowContent, so in
                // a row only it and the row button react to clicks.
                if (in != null) delBtn.handleInput(in);
            }
            if (d != null) rowContent.render(d);
        }

        // Botão de adicionar
        int ay = addButtonY();
        // With the defaults, the add button is 28 px tall, 2 px shorter than a row's clickable
        // band.
        int arh = rowHeight - rowGap - 2;
        Button addBtn = new Button(x, ay, w - 8, arh, addLabel,
                new int[]{22, 88, 42}, Theme.GREEN);
        addBtn.Shape    = 1; addBtn.FontSize = 10; addBtn.FontBold = true;
        addBtn.onClick  = () -> { if (onAddClicked != null) onAddClicked.run(); };
        if (d  != null) addBtn.render(d);
        if (in != null) addBtn.handleInput(in);
    }

    /**
     * Passing null for the unused side lets drawing and input share one layout pass.
     */
    @Override public void render(Display d)      { buildAndRun(d, null); }
    @Override public void handleInput(Input in) { buildAndRun(null, in); }
}
