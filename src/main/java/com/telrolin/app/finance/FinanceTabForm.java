/*
 * Builds a centered modal card for naming a finance tab and reports the outcome through two
 * callbacks. The constructor assembles the whole widget tree once: a title row, a text field
 * prefilled with initialName, and cancel and save buttons. The title and button wording depend on
 * whether initialName is empty. The owner assigns onSave and onCancel, then reads getTabName when
 * save fires. render dims the screen behind the card, and handleInput turns Esc into a cancel.
 */
package com.telrolin.app.finance;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;

/**
 * Modal para criar ou renomear uma aba de financeiro.
 * Exibe um campo de texto individual para o nome da aba.
 */
public class FinanceTabForm implements Widget {

    private final VerticalArrangement layout;

    /**
     * The button lambdas read these fields at click time, not at build time, so the callbacks may
     * be assigned after construction; a null callback makes the click do nothing.
     */
    public Runnable onSave;
    public Runnable onCancel;

    private final TextField nameField;

    private static final int[] COLOR_CARD = {30, 32, 44};
    private static final int[] COLOR_ACCENT = {99, 102, 241};
    private static final int[] COLOR_CANCEL = {55, 58, 75};
    private static final int[] COLOR_MUTED = {120, 124, 150};
    private static final int[] COLOR_OVERLAY = {10, 10, 18, 200};

    /**
     * Returns the field's live text exactly as typed, untrimmed and possibly empty, so any
     * validation is left to the caller.
     */
    public String getTabName() { return nameField.Text; }

    /**
     * @param screenWidth  Largura da tela
     * @param screenHeight Altura da tela
     * @param initialName  Nome inicial da aba (vazio = criar nova, preenchido = editar nome)
     */
    public FinanceTabForm(int screenWidth, int screenHeight, String initialName) {
        // Caps the card at 420 px but keeps 40 px of total margin on narrow screens, e.g. a 360 px
        // wide screen gives a 320 px card.
        int cardW = Math.min(420, screenWidth - 40);
        int cardH = 206;

        layout = new VerticalArrangement(0, 0, screenWidth, screenHeight);
        layout.AlignHorizontal = 3;
        layout.AlignVertical = 2;

        VerticalArrangement card = new VerticalArrangement(0, 0, cardW, cardH);
        card.BackgroundColor = COLOR_CARD;
        card.radius = 16;
        card.Gap = 10;
        card.padding = 18;

        HorizontalArrangement titleRow = new HorizontalArrangement(0, 0, cardW - 48, 32);
        titleRow.AlignVertical = 2;
        Label icon = new Label();
        // initialName must be non-null because isEmpty is called on it; an empty name selects the
        // create wording here, in the title and on the save button.
        icon.Text = initialName.isEmpty() ? "＋" : "✎";
        icon.fontSize = 20;
        icon.fontStyle = 1;
        icon.color = COLOR_ACCENT;
        titleRow.addComponent(icon, 28, 28);
        Label title = new Label();
        title.Text = initialName.isEmpty() ? "Nova Aba" : "Renomear Aba";
        title.fontSize = 18;
        title.fontStyle = 1;
        title.color = Theme.TEXT_PRIMARY;
        titleRow.addComponent(title, 0, 28);
        card.addComponent(titleRow, 0, 32);

        HorizontalArrangement divider = new HorizontalArrangement(0, 0, 0, 1);
        divider.BackgroundColor = new int[]{55, 58, 80};
        card.addComponent(divider, 0, 1);

        Label hint = new Label();
        hint.Text = "Nome da aba";
        hint.fontSize = 11;
        hint.fontStyle = 1;
        hint.color = COLOR_MUTED;
        card.addComponent(hint, 0, 14);

        nameField = new TextField();
        nameField.Hint = "Ex: Pessoal, Empresa, Projetos...";
        nameField.Text = initialName;
        card.addComponent(nameField, 0, 38);

        HorizontalArrangement btns = new HorizontalArrangement(0, 0, 0, 42);
        btns.Gap = 12;
        Button cancelBtn = new Button();
        cancelBtn.Text = "Cancelar";
        cancelBtn.BackgroundColor = COLOR_CANCEL;
        cancelBtn.FontSize = 14;
        cancelBtn.Shape = 1;
        cancelBtn.onClick = () -> { if (onCancel != null) onCancel.run(); };
        btns.addComponent(cancelBtn, 0, 42);

        Button saveBtn = new Button();
        saveBtn.Text = initialName.isEmpty() ? "Criar" : "Salvar";
        saveBtn.BackgroundColor = COLOR_ACCENT;
        saveBtn.FontSize = 14;
        saveBtn.FontBold = true;
        saveBtn.Shape = 1;
        saveBtn.onClick = () -> { if (onSave != null) onSave.run(); };
        btns.addComponent(saveBtn, 0, 42);
        card.addComponent(btns, 0, 42);

        layout.addComponent(card, cardW, cardH);
    }

    @Override
    public void render(Display d) {
        // The translucent overlay covers the full layout area and is painted before the card, so
        // it sits underneath the card.
        d.setColor(COLOR_OVERLAY[0], COLOR_OVERLAY[1], COLOR_OVERLAY[2], COLOR_OVERLAY[3]);
        d.fillRect(layout.Left, layout.Top, layout.Width, layout.Height);
        layout.render(d);
    }

    @Override
    public void handleInput(Input in) {
        // 27 = Esc
        if (in.isKeyPressed(27)) {
            // The key is consumed and the method returns early, so the layout receives no input on
            // the call that cancels.
            in.consumeKey(27);
            if (onCancel != null) onCancel.run();
            return;
        }
        layout.handleInput(in);
    }
}
