/*
 * Builds a modal card for adding or editing one income or expense entry and hands the result back
 * through callbacks. A non-empty initialName switches to edit mode, which changes the titles and
 * enlarges the card; when createdAt is given, it also adds a row with creation and edit
 * timestamps. The name and amount fields plus the isIncome flag hold the user's input. The owner
 * sets onSave and onCancel and, when save fires, reads getTransactionName, getAmount and isIncome.
 * render draws a dimming overlay under the card, and handleInput maps Esc to cancel.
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
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

/**
 * Modal completo para Adicionar ou Editar uma Transacao Financeira.
 * Exibe campos de nome, valor, tipo (Receita/Despesa) e data de criacao/edicao.
 */
public class FinanceTransactionForm implements Widget {

    private final VerticalArrangement layout;

    /**
     * The button lambdas look these up at click time, so they may be set after construction; a
     * null callback makes its button a no-op.
     */
    public Runnable onSave;
    public Runnable onCancel;

    private final TextField nameField;
    private final TextField amountField;
    /**
     * Starts as initialIncome and changes only when one of the two type buttons is clicked; it is
     * the value isIncome() reports.
     */
    private boolean isIncome;

    private static final int[] COLOR_CARD = {24, 26, 38};
    private static final int[] COLOR_CARD_BORDER = {42, 44, 62};
    private static final int[] COLOR_ACCENT = {99, 102, 241};
    private static final int[] COLOR_CANCEL = {48, 50, 68};
    private static final int[] COLOR_GREEN = {46, 213, 115};
    private static final int[] COLOR_RED = {255, 71, 87};
    private static final int[] COLOR_MUTED = {100, 105, 135};
    private static final int[] COLOR_DATE_INFO = {70, 74, 105};
    private static final int[] COLOR_OVERLAY = {8, 8, 16, 210};
    private static final int[] COLOR_INCOME_SEL = {32, 90, 52};
    private static final int[] COLOR_EXPENSE_SEL = {100, 35, 40};

    public String getTransactionName() { return nameField.Text; }
    public boolean isIncome() { return isIncome; }

    /**
     * Accepts either a comma or a dot as the decimal separator, so "12,50" becomes "12.50" and
     * parses to 12.5. Text that still fails to parse, such as an empty field or "1.234,56" (which
     * turns into "1.234.56"), yields 0, so the caller cannot tell a blank entry from an explicit
     * zero.
     */
    public double getAmount() {
        try {
            return Double.parseDouble(amountField.Text.replace(",", "."));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Cria o modal de formulario de transacao.
     *
     * @param screenWidth   Largura da tela
     * @param screenHeight  Altura da tela
     * @param initialName   Nome inicial (vazio = nova transacao)
     * @param initialAmount Valor inicial
     * @param initialIncome Tipo inicial: true = Receita, false = Despesa
     * @param createdAt     Data de criacao formatada (null se nao aplicavel)
     * @param updatedAt     Data de ultima edicao formatada (null se nunca editada)
     */
    public FinanceTransactionForm(int screenWidth, int screenHeight,
            String initialName, double initialAmount, boolean initialIncome,
            String createdAt, String updatedAt) {

        // initialName must be non-null. Edit mode adds 40 px of height, equal to the date row's 28
        // px plus one 12 px gap; the larger height is kept even when createdAt is null and that
        // row is skipped.
        boolean isEditing = !initialName.isEmpty();
        int cardW = Math.min(380, screenWidth - 32);
        int cardH = isEditing ? 300 : 260;

        isIncome = initialIncome;

        layout = new VerticalArrangement(0, 0, screenWidth, screenHeight);
        layout.AlignHorizontal = 3;
        layout.AlignVertical = 2;
        layout.padding = 16;

        VerticalScrollArrangement card = new VerticalScrollArrangement(0, 0, cardW, cardH);
        card.BackgroundColor = COLOR_CARD;
        card.radius = 24;
        card.Gap = 12;
        card.padding = 32;

        // Titulo
        HorizontalArrangement titleRow = new HorizontalArrangement(0, 0, cardW - 48, 34);
        titleRow.AlignVertical = 2;
        titleRow.Gap = 10;
        Label icon = new Label();
        icon.iconName = isEditing ? "edit" : "add";
        icon.Text = "";
        icon.fontSize = 20;
        icon.fontStyle = 1;
        icon.color = COLOR_ACCENT;
        titleRow.addComponent(icon, 28, 28);
        Label title = new Label();
        title.Text = isEditing ? "Editar Transação" : "Nova Transação";
        title.fontSize = 18;
        title.fontStyle = 1;
        title.color = Theme.TEXT_PRIMARY;
        titleRow.addComponent(title, 0, 28);
        card.addComponent(titleRow, 0, 34);

        // Divider
        HorizontalArrangement divider = new HorizontalArrangement(0, 0, 0, 1);
        divider.BackgroundColor = COLOR_CARD_BORDER;
        card.addComponent(divider, 0, 1);

        // Campo nome
        Label nameHint = makeFieldLabel("Nome da transação");
        card.addComponent(nameHint, 0, 14);
        nameField = new TextField();
        nameField.Hint = "Ex: Salário, Aluguel...";
        nameField.Text = initialName;
        card.addComponent(nameField, 0, 40);

        // Campo valor
        Label amountHint = makeFieldLabel("Valor (R$)");
        card.addComponent(amountHint, 0, 14);
        amountField = new TextField();
        amountField.Hint = "0,00";
        // A zero or negative amount leaves the field with no text, so only the hint is set.
        // String.format uses the default locale and may emit a comma, e.g. 1500.5 becomes
        // "1500,50", which getAmount converts back.
        if (initialAmount > 0) amountField.Text = String.format("%.2f", initialAmount);
        card.addComponent(amountField, 0, 40);

        // Seletores de tipo: Receita / Despesa
        Label typeHint = makeFieldLabel("Tipo de Transação");
        card.addComponent(typeHint, 0, 14);
        HorizontalArrangement typeSelector = new HorizontalArrangement(0, 0, 0, 38);
        typeSelector.Gap = 12;

        Button incBtn = new Button();
        incBtn.Text = "▲ Receita";
        incBtn.Shape = 1;
        incBtn.FontSize = 13;
        incBtn.FontBold = true;

        Button expBtn = new Button();
        expBtn.Text = "▼ Despesa";
        expBtn.Shape = 1;
        expBtn.FontSize = 13;
        expBtn.FontBold = true;

        // Recolors both buttons from the current isIncome so that exactly one of them looks
        // selected; each click handler sets the flag first and then calls this.
        Runnable updateBtns = () -> {
            if (isIncome) {
                incBtn.BackgroundColor = COLOR_INCOME_SEL;
                incBtn.TextColor = COLOR_GREEN;
                expBtn.BackgroundColor = COLOR_CARD_BORDER;
                expBtn.TextColor = COLOR_MUTED;
            } else {
                incBtn.BackgroundColor = COLOR_CARD_BORDER;
                incBtn.TextColor = COLOR_MUTED;
                expBtn.BackgroundColor = COLOR_EXPENSE_SEL;
                expBtn.TextColor = COLOR_RED;
            }
        };
        incBtn.onClick = () -> { isIncome = true; updateBtns.run(); };
        expBtn.onClick = () -> { isIncome = false; updateBtns.run(); };
        // Runs once at build time so the initial colors match initialIncome before any click.
        updateBtns.run();

        typeSelector.addComponent(incBtn, 0, 38);
        typeSelector.addComponent(expBtn, 0, 38);
        card.addComponent(typeSelector, 0, 38);

        // Informacoes de data de criacao e edicao (visivel somente se nao for nova transacao)
        if (isEditing && createdAt != null) {
            HorizontalArrangement dateRow = new HorizontalArrangement(0, 0, 0, 28);
            dateRow.BackgroundColor = new int[]{18, 20, 32};
            dateRow.radius = 8;
            dateRow.padding = 8;
            dateRow.Gap = 14;
            dateRow.AlignVertical = 2;

            Label createdLbl = makeDateInfoLabel("🕐 Criado: " + createdAt);
            dateRow.addComponent(createdLbl, 0, 12);

            if (updatedAt != null) {
                Label updatedLbl = makeDateInfoLabel("✏ Editado: " + updatedAt);
                updatedLbl.color = new int[]{160, 120, 55};
                dateRow.addComponent(updatedLbl, 0, 12);
            }

            card.addComponent(dateRow, 0, 28);
        }

        // Botoes de acao
        HorizontalArrangement btns = new HorizontalArrangement(0, 0, 0, 44);
        btns.Gap = 12;

        Button cancelBtn = new Button();
        cancelBtn.Text = "Cancelar";
        cancelBtn.BackgroundColor = COLOR_CANCEL;
        cancelBtn.TextColor = Theme.TEXT_PRIMARY;
        cancelBtn.FontSize = 14;
        cancelBtn.Shape = 1;
        cancelBtn.onClick = () -> { if (onCancel != null) onCancel.run(); };
        btns.addComponent(cancelBtn, 0, 44);

        Button saveBtn = new Button();
        saveBtn.Text = isEditing ? "Salvar" : "Adicionar";
        saveBtn.BackgroundColor = COLOR_ACCENT;
        saveBtn.TextColor = new int[]{255, 255, 255};
        saveBtn.FontSize = 14;
        saveBtn.FontBold = true;
        saveBtn.Shape = 1;
        saveBtn.onClick = () -> { if (onSave != null) onSave.run(); };
        btns.addComponent(saveBtn, 0, 44);
        card.addComponent(btns, 0, 44);

        layout.addComponent(card, cardW, cardH);
    }

    /**
     * Shared style for the small captions above each input, which keeps all three captions
     * consistent.
     */
    private Label makeFieldLabel(String text) {
        Label lbl = new Label();
        lbl.Text = text;
        lbl.fontSize = 11;
        lbl.fontStyle = 1;
        lbl.color = COLOR_MUTED;
        return lbl;
    }

    /**
     * A smaller, plain-style variant used for the timestamp labels; the edit label overrides its
     * color after creation.
     */
    private Label makeDateInfoLabel(String text) {
        Label lbl = new Label();
        lbl.Text = text;
        lbl.fontSize = 9;
        lbl.fontStyle = 0;
        lbl.color = COLOR_DATE_INFO;
        return lbl;
    }

    @Override
    public void render(Display d) {
        // The overlay is filled across the whole layout before the card renders, so it dims
        // everything beneath the modal.
        d.setColor(COLOR_OVERLAY[0], COLOR_OVERLAY[1], COLOR_OVERLAY[2], COLOR_OVERLAY[3]);
        d.fillRect(layout.Left, layout.Top, layout.Width, layout.Height);
        layout.render(d);
    }

    @Override
    public void handleInput(Input in) {
        // 27 = Esc
        if (in.isKeyPressed(27)) {
            // Consuming the key and returning early means the cancel runs without the layout
            // handling any input in the same call.
            in.consumeKey(27);
            if (onCancel != null) onCancel.run();
            return;
        }
        layout.handleInput(in);
    }
}
