package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.HorizontalArrangement;

/**
 * LabeledTextField. Campo de texto com rótulo à esquerda.
 *
 * <p>Pilha interna (sem geometria manual): {@code HorizontalArrangement}
 * (AlignVertical = 2, Gap = 8) com um {@code Label} de {@code labelWidth}
 * e um {@code TextField} ocupando o resto.
 */
public class LabeledTextField extends HorizontalArrangement {

    public String labelText = "";
    public int labelWidth = 90;
    public int[] labelColor = Theme.TEXT_MUTED;

    /** Texto digitado (sincronizado com o {@code TextField} interno). */
    public String value = "";
    public boolean focused = false;
    public boolean masked = false;
    /** Raio do contorno em pixels (8 = padrão). */
    public int arc = 8;

    public Runnable onEnter;

    // Componentes internos persistentes
    private final Label lbl = new Label();
    private final TextField field = new TextField();

    public LabeledTextField() {
        this.AlignVertical = 2;
        this.Gap = 8;
        this.Height = 28;
        lbl.fontSize = 12;
        lbl.TextAlignment = 2;
        // Typing copies the field text back into value. render then pushes value into the field
        // every frame, so assigning value replaces what the field shows.
        field.onTextChanged = newVal -> value = newVal;
        // render addresses the children by index, so the label must stay at 0 and the field at 1.
        addComponent(lbl, labelWidth, Height);
        addComponent(field, 0, Height);
    }

    public LabeledTextField(String label) {
        this();
        this.labelText = label;
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;
        // Atualiza o Label reutilizado com as propriedades atuais
        lbl.Text = labelText;
        lbl.color = labelColor;
        // Atualiza o TextField reutilizado
        field.value = value;
        field.Text = value;
        field.focused = focused;
        field.masked = masked;
        field.arc = arc;
        // Ajusta tamanhos dos filhos (evita adicionar outros)
        children.get(0).prefWidth = labelWidth;
        children.get(0).prefHeight = Height;
        children.get(1).prefHeight = Height;
        // Renderiza o arrangement interno com os componentes atualizados
        super.render(d);
        // Sincroniza focused de volta (o TextField pode alterar o próprio focus)
        focused = field.focused;
    }

    @Override
    public void handleInput(Input in) {
        if (!Visible) return;
        // An unfocused field gets no input at all, clicks included, so focus has to be set from
        // outside or by the inner TextField.
        if (!focused) return; // input só vai se o campo tiver foco

        // Encaminha para o arrangement interno (que encaminha para os componentes)
        super.handleInput(in);

        // Teclas específicas do LabeledTextField (Enter)
        if (onEnter != null && in.isKeyPressed(10)) {
            onEnter.run();
        }
    }
}
