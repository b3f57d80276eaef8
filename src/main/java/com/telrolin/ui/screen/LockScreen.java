package com.telrolin.ui.screen;

import com.telrolin.core.api.Display;
import com.telrolin.ui.declarative.State;
import com.telrolin.ui.declarative.UIBuilder;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Arquitetura Declarativa da Tela de Bloqueio (Lock Screen) do Aurora OS.
 * Utiliza a classe Backdrop para desenhar um plano de fundo em gradiente
 * com círculos luminosos translúcidos.
 */
public class LockScreen extends Screen {

    // Estados declarativos
    public State<String> timeState = new State<>("");
    public State<String> dateState = new State<>("");
    public State<String> passwordDotsState = new State<>("");
    public State<String> messageState = new State<>("");
    public State<Boolean> caretVisibleState = new State<>(true);

    public LockScreen() {
        // Desabilita a exibição do título padrão herdado de Screen
        this.TitleVisible = false;
        // With no background color, render paints the gradient and circles itself before
        // super.render draws the widgets.
        this.BackgroundColor = null; 

        Label timeLbl = UIBuilder.label(timeState);
        timeLbl.fontName = "SansSerif";
        timeLbl.fontStyle = 1;
        timeLbl.fontSize = 44;
        timeLbl.color = new int[]{255, 255, 255};
        timeLbl.TextAlignment = 1;

        // Converte a data mecanica (DD/MM/YYYY) em texto bonito no estilo "sábado, 10 de maio"
        Label dateLbl = UIBuilder.label("");
        // friendlyDate expects day/month/year as three numbers separated by slashes; anything else
        // is shown as received.
        dateState.subscribe(date -> {
            dateLbl.Text = friendlyDate(date);
        });
        dateLbl.fontName = "SansSerif";
        dateLbl.fontStyle = 0;
        dateLbl.fontSize = 11;
        dateLbl.color = new int[]{240, 240, 245};
        dateLbl.TextAlignment = 1;

        // Campo de senha desenhado sob medida (pílula translúcida)
        PasswordWidget pwWidget = new PasswordWidget(passwordDotsState, caretVisibleState);

        Label msgLbl = UIBuilder.label(messageState);
        msgLbl.fontName = "SansSerif";
        msgLbl.fontStyle = 0;
        msgLbl.fontSize = 10;
        msgLbl.color = new int[]{255, 69, 58}; // Cor vermelha de erro
        msgLbl.TextAlignment = 1;

        // Layout Root
        VerticalArrangement root = this.getLayout();
        root.AlignVertical = 2;
        root.AlignHorizontal = 3;
        root.Gap = 15;
        
        root.addComponent(timeLbl, 0, 50);
        root.addComponent(dateLbl, 0, 20);
        
        SpacerWidget spacer = new SpacerWidget();
        root.addComponent(spacer, 0, 20); // Spacer adicional de 20px para descer os campos
        
        // The fixed 190x24 slot fits the drawing: the 16th dot is centered at offset 15 + 15 * 11
        // = 180, and with radius 3 it ends at 183.
        root.addComponent(pwWidget, 190, 24);
        root.addComponent(msgLbl, 0, 20);
    }

    @Override
    public void render(Display display) {
        // The screen takes the display size on every frame, and the backdrop and circles are
        // rebuilt each time.
        int W = display.getWidth();
        int H = display.getHeight();
        this.Width = W;
        this.Height = H;

        // 1. Renderiza o Backdrop em gradiente
        Backdrop backdrop = new Backdrop(0, 0, W, H, new int[]{160, 48, 140}, new int[]{25, 25, 65}, true);
        backdrop.render(display);

        // 2. Renderiza círculos com transparência alfa leve
        CircleWidget c1 = new CircleWidget(W / 3, H / 3, 150, new int[]{255, 100, 100});
        c1.alpha = 40;
        c1.render(display);

        CircleWidget c2 = new CircleWidget(2 * W / 3, H / 2, 180, new int[]{130, 80, 220});
        c2.alpha = 50;
        c2.render(display);

        CircleWidget c3 = new CircleWidget(W / 2, 3 * H / 4, 200, new int[]{10, 132, 255});
        c3.alpha = 30;
        c3.render(display);

        // Renderiza os textos e barras declarativamente
        super.render(display);
    }

    /**
     * Any parse or date error, such as month 13, falls back to the raw string, and null becomes
     * "". Day and month names are always Portuguese (Brazil), whatever the default locale.
     */
    private static String friendlyDate(String dateStr) {
        try {
            String[] parts = dateStr.split("/");
            if (parts.length == 3) {
                int day = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int year = Integer.parseInt(parts[2]);
                LocalDate date = LocalDate.of(year, month, day);
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", new Locale("pt", "BR"));
                String formatted = date.format(fmt);
                // Primeira letra maiúscula (sábado -> Sábado)
                return formatted.substring(0, 1).toUpperCase() + formatted.substring(1);
            }
        } catch (Exception e) {
            // Ignora silenciosamente
        }
        return dateStr != null ? dateStr : "";
    }

    /**
     * Renderização do campo de senha em forma de pílula translúcida arredondada.
     */
    public static class PasswordWidget implements Widget {
        public int Left, Top, Width, Height;
        public State<String> passwordDotsState;
        public State<Boolean> caretVisibleState;

        public PasswordWidget(State<String> passwordDots, State<Boolean> caretVisible) {
            this.passwordDotsState = passwordDots;
            this.caretVisibleState = caretVisible;
        }

        @Override
        public void render(Display display) {
            // Fundo translúcido branco sutil
            Panel pwPanel = new Panel(Left, Top, Width, Height);
            pwPanel.radius = 12;
            pwPanel.color = new int[]{255, 255, 255};
            pwPanel.alpha = 30; // muito translúcido (frosted glass)
            pwPanel.bordered = true;
            pwPanel.lineColor = new int[]{255, 255, 255};
            pwPanel.render(display);

            // Both states are read on every render, so this widget needs no subscription.
            String dots = passwordDotsState.get();
            boolean caret = caretVisibleState.get();
            // Only the length of the string matters; its characters are never drawn.
            int dotCount = dots != null ? dots.length() : 0;

            // Se o campo estiver vazio, exibe um rótulo placeholder acinzentado
            if (dotCount == 0) {
                Label placeholder = new Label(Left, Top + 2, Width, "Sua Senha Secreta");
                // Top + 2 and Height - 4 inset the text 2 px at the top and at the bottom of the
                // pill.
                placeholder.Height = Height - 4;
                placeholder.fontName = "SansSerif";
                placeholder.fontStyle = 0;
                placeholder.fontSize = 10;
                placeholder.color = new int[]{180, 180, 185};
                placeholder.TextAlignment = 1;
                placeholder.render(display);
            } else {
                // Desenha as bolinhas da senha digitada (no máximo 16)
                int startDotsX = Left + 15;
                // At most 16 dots are drawn; extra characters are not shown.
                for (int i = 0; i < Math.min(dotCount, 16); i++) {
                    new CircleWidget(startDotsX + i * 11, Top + 12, 3, new int[]{255, 255, 255}).render(display);
                }
            }

            // Cursor de texto, visível conforme o estado do caret
            if (caret && dotCount < 16) {
                // The caret sits where the next dot would go: with 3 dots it is at Left + 48. At
                // 16 dots that spot would be Left + 191, past the 190 px pill, so the caret is
                // hidden.
                int cx = Left + 15 + dotCount * 11;
                Panel caretPnl = new Panel(cx, Top + 5, 2, 14);
                caretPnl.color = new int[]{255, 255, 255};
                caretPnl.alpha = 255;
                caretPnl.radius = 0;
                caretPnl.bordered = false;
                caretPnl.render(display);
            }
        }
    }

    /**
     * Espaçador invisível.
     */
    public static class SpacerWidget implements Widget {
        public int Left, Top, Width, Height;

        /**
         * Draws nothing; only the slot it takes in the layout matters.
         */
        @Override
        public void render(Display display) {}
    }
}
