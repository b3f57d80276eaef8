/*
 * Static helpers that build widget trees by nesting calls. vbox and hbox create an arrangement,
 * set its size and add each child with a size read from the child when it is an Arrangement (or,
 * in hbox, a Button), otherwise -1. Style helpers set fields on the object they receive and return
 * that same object, so they can wrap a builder call inline. The label and button helpers create
 * widgets, and the State-based label stays bound to its state.
 */
package com.telrolin.ui.declarative;

import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Arrangement;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.util.function.Consumer;

/**
 * Builder utilitário para ajudar na criação declarativa de árvores de Widgets.
 * Permite estruturar layouts e aplicar temas de forma ultra-compacta.
 */
public class UIBuilder {

    /**
     * The child-only vbox and hbox overloads pass FILL for both dimensions.
     */
    public static final int FILL = 0;
    public static final int AUTO = -1;

    // --- Layout Builders ---

    public static VerticalArrangement vbox(int width, int height, Widget... children) {
        VerticalArrangement va = new VerticalArrangement();
        va.Width = width;
        va.Height = height;
        for (Widget child : children) {
            // Other widgets are added at -1 by -1, while a nested arrangement keeps its own size;
            // for example, a vbox built with 200, 50 goes in as 200 by 50.
            int wWidth = -1;
            int wHeight = -1;
            if (child instanceof Arrangement) {
                wWidth = ((Arrangement) child).Width;
                wHeight = ((Arrangement) child).Height;
            }
            va.addComponent(child, wWidth, wHeight);
        }
        return va;
    }

    public static VerticalArrangement vbox(Widget... children) {
        return vbox(FILL, FILL, children);
    }

    public static HorizontalArrangement hbox(int width, int height, Widget... children) {
        HorizontalArrangement ha = new HorizontalArrangement();
        ha.Width = width;
        ha.Height = height;
        for (Widget child : children) {
            int wWidth = -1;
            int wHeight = -1;
            if (child instanceof Arrangement) {
                wWidth = ((Arrangement) child).Width;
                wHeight = ((Arrangement) child).Height;
            } else if (child instanceof Button) {
                wWidth = ((Button) child).Width;
                wHeight = ((Button) child).Height;
            }
            ha.addComponent(child, wWidth, wHeight);
        }
        return ha;
    }

    public static HorizontalArrangement hbox(Widget... children) {
        return hbox(FILL, FILL, children);
    }

    // --- Style Modifiers ---

    public static <T extends Arrangement> T bg(T arrangement, int[] color) {
        arrangement.BackgroundColor = color;
        return arrangement;
    }

    public static <T extends Arrangement> T align(T arrangement, int horizontal, int vertical) {
        arrangement.AlignHorizontal = horizontal;
        arrangement.AlignVertical = vertical;
        return arrangement;
    }

    public static <T extends Arrangement> T gap(T arrangement, int gap) {
        arrangement.Gap = gap;
        return arrangement;
    }

    // --- Widget Builders ---

    public static Label label(String text) {
        return new Label(0, 0, 0, text);
    }

    public static Label label(State<String> textState) {
        Label lbl = label(textState.get());
        // The label starts with the current value from get(), and each later value the state
        // delivers overwrites Text.
        textState.subscribe(val -> lbl.Text = val);
        return lbl;
    }

    public static Label label(String text, int width, int height) {
        return new Label(0, 0, 0, text);
    }

    public static Button button(String text, java.util.function.Consumer<Button> onClick) {
        final Button btn = new Button();
        btn.Width = -1; // WRAP_CONTENT por padrão
        btn.Height = -1; // WRAP_CONTENT por padrão
        btn.Text = text;
        // The handler receives the same button, so it can change its text or colours when clicked.
        btn.onClick = () -> onClick.accept(btn);
        return btn;
    }

    public static Button button(String text, int width, int height, java.util.function.Consumer<Button> onClick) {
        final Button btn = new Button();
        btn.Width = width;
        btn.Height = height;
        btn.Text = text;
        btn.onClick = () -> onClick.accept(btn);
        return btn;
    }

    /**
     * This overload is for buttons and sets both the background and the text colour in one call.
     */
    public static <T extends Button> T bg(T btn, int[] bgColor, int[] fgColor) {
        btn.BackgroundColor = bgColor;
        btn.TextColor = fgColor;
        return btn;
    }
}
