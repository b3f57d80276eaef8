/*
 * Draws one settings row of the chosen Type over a full-width clickable background and routes
 * input to its controls. render and handleInput both call buildAndRun, which rebuilds the
 * background, labels and arrangements each time, so both see the same layout. The Switch and
 * Slider are the only children kept between calls: each is created on first use, gets toggled or
 * sliderValue copied into it on every call, and has a callback that writes user changes back to
 * that field before calling onToggle or onSlide. Visible false disables both drawing and input.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.Slider;
import com.telrolin.ui.widget.input.Switch;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.util.function.IntConsumer;

public class SettingsRow implements Widget {

    // ── Propriedades ─────────────────────────────────────────────────────────
    public int Left, Top, Width;

    public enum Type { TOGGLE, SLIDER, VALUE, INFO, SELECTABLE }

    public int Height = 52;
    public boolean Visible = true;
    public Type type = Type.INFO;
    public String label = "";
    public String value = "";
    public boolean selected = false;
    public boolean hovered = false;
    public Runnable onClick;
    /**
     * Applied on both sides: with Width 300 and padding 14, the content spans Left + 14 to Left +
     * 286, which is 272 px wide.
     */
    public int padding = 14;

    // Toggle
    public boolean toggled = false;
    public Runnable onToggle;

    // Slider
    public int sliderValue = 0;
    public int sliderMax   = 10;
    /**
     * Used both for the fill left of the thumb and for the numeric value label.
     */
    public int[] sliderColor = Theme.ACCENT;
    public IntConsumer onSlide;

    // ── Sub-widgets persistentes (não recriados a cada frame) ────────────────
    private Switch sw;
    private Slider slider;

    // ── Método compartilhado ──────────────────────────────────────────────────
    private void buildAndRun(Display d, Input in) {
        if (!Visible) return;

        // Fundo clicável
        Button bgBtn = new Button(Left, Top, Width, Height, "", Theme.BG_GLASS, Theme.TEXT_PRIMARY);
        bgBtn.Shape = 1;
        bgBtn.onClick = onClick;
        if (d  != null) bgBtn.render(d);
        // Slider rows skip the background's input, so clicks on a slider row never reach onClick.
        if (in != null && type != Type.SLIDER) bgBtn.handleInput(in);

        int x = Left + padding;
        int w = Width - padding * 2;

        if (type == Type.TOGGLE) {
            if (sw == null) {
                sw = new Switch();
                sw.Width = 50; sw.Height = 20;
                // Copies sw.On into toggled as soon as the switch changes, so the sync below does
                // not undo the user's change on the next call.
                sw.onChanged = () -> { toggled = sw.On; if (onToggle != null) onToggle.run(); };
            }
            // Pushing toggled into the switch on every call lets outside code change the field and
            // see the switch follow.
            sw.On = toggled; // sincroniza estado externo → widget
            HorizontalArrangement row = new HorizontalArrangement(x, Top, w, Height);
            row.AlignVertical = 2;
            row.addComponent(makeLabel(label, 12, Theme.TEXT_PRIMARY), 0, 20);
            row.addComponent(sw, 50, 20);
            if (d  != null) row.render(d);
            if (in != null) row.handleInput(in);

        } else if (type == Type.SLIDER) {
            if (slider == null) {
                slider = new Slider();
                // MinValue is set only once; MaxValue, thumb position and color are refreshed on
                // each call below, so changes to sliderMax, sliderValue and sliderColor show up.
                slider.MinValue = 0;
                slider.Height = 12;
                slider.onPositionChanged = v -> { sliderValue = v; if (onSlide != null) onSlide.accept(v); };
            }
            slider.MaxValue  = sliderMax;
            slider.ThumbPosition = sliderValue; // sincroniza
            slider.ColorLeft = sliderColor;

            Label valLbl = makeLabel(String.valueOf(sliderValue), 10, sliderColor);
            valLbl.fontStyle = 1;
            HorizontalArrangement header = new HorizontalArrangement(0, 0, w, 20);
            header.AlignVertical = 2;
            header.addComponent(makeLabel(label, 12, Theme.TEXT_PRIMARY), 0, 20);
            header.addComponent(valLbl, 24, 20);

            // With the default Height of 52, the column is 44 px tall and starts at Top + 4, which
            // fits the 20 px header, the 4 px gap and the 12 px track.
            VerticalArrangement col = new VerticalArrangement(x, Top + 4, w, Height - 8);
            col.Gap = 4;
            col.addComponent(header, 0, 20);
            col.addComponent(slider, 0, 12);
            if (d  != null) col.render(d);
            if (in != null) col.handleInput(in); // passa para o slider interno

        } else if (type == Type.VALUE) {
            HorizontalArrangement row = new HorizontalArrangement(x, Top, w, Height);
            row.AlignVertical = 2;
            row.Gap = 6;
            // The label keeps a fixed 130 px, the value wraps in the remaining width without an
            // ellipsis, and a 14 px chevron closes the row.
            row.addComponent(makeLabel(label, 12, Theme.TEXT_PRIMARY), 130, 20);
            Label vLbl = makeLabel(value, 11, Theme.TEXT_MUTED);
            vLbl.WordWrap = true; vLbl.disableEllipsis = true; vLbl.TextAlignment = 2;
            row.addComponent(vLbl, 0, Height - 8);
            row.addComponent(makeLabel("›", 14, Theme.BORDER), 14, 20);
            if (d  != null) row.render(d);
            if (in != null) row.handleInput(in);

        } else if (type == Type.INFO) {
            HorizontalArrangement row = new HorizontalArrangement(x, Top, w, Height);
            row.AlignVertical = 2;
            row.Gap = 6;
            // Same layout as VALUE without the chevron, and with the colors swapped: a muted label
            // and a primary-colored value.
            row.addComponent(makeLabel(label, 11, Theme.TEXT_MUTED), 130, 20);
            Label vLbl = makeLabel(value, 11, Theme.TEXT_PRIMARY);
            vLbl.WordWrap = true; vLbl.disableEllipsis = true; vLbl.TextAlignment = 2;
            row.addComponent(vLbl, 0, Height - 8);
            if (d  != null) row.render(d);
            if (in != null) row.handleInput(in);

        } else if (type == Type.SELECTABLE) {
            HorizontalArrangement row = new HorizontalArrangement(x, Top, w, Height);
            row.AlignVertical = 2;
            row.addComponent(makeLabel(label, 12, selected ? Theme.ACCENT : Theme.TEXT_PRIMARY), 0, 20);
            // Selected rows color the label with the accent and add a check icon; unselected rows
            // show only the label.
            if (selected) {
                Label chk = makeLabel("", 12, Theme.ACCENT);
                chk.iconName = "check";
                row.addComponent(chk, 20, 20);
            }
            if (d  != null) row.render(d);
            if (in != null) row.handleInput(in);
        }
    }

    @Override public void render(Display d)      { buildAndRun(d, null); }
    @Override public void handleInput(Input in) { buildAndRun(null, in); }

    // ── Helper para alocação de Label ─────────────────────────────────────────
    private static Label makeLabel(String text, int size, int[] color) {
        // Sets only text, size and color; no position is set here, and each label is placed only
        // by being added to an arrangement.
        Label l = new Label();
        l.Text = text; l.fontSize = size; l.color = color;
        return l;
    }
}
