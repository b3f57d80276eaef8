package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.CircleWidget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;

/**
 * ToastNotification — notificação flutuante no canto superior direito.
 *
 * <p>Dimensões padrão:
 * <ul>
 *   <li>280 px largura × 46 px altura</li>
 *   <li>Posicionado 16px da borda direita, logo abaixo da status bar</li>
 * </ul>
 *
 * Animação controlada pela propriedade Progress (0.0 → 1.0).
 */
public class ToastNotification implements Widget {

    public String Title           = "Olha só!";
    public String Message         = "";
    public String Icon            = "";
    /** Progresso de animação 0.0 → 1.0. Controla deslize vertical. */
    public float  Progress        = 0.5f;
    public boolean Visible        = true;
    /** Largura em px (default 280). */
    public int    Width           = 280;
    /** Altura da status bar para posicionar o toast abaixo dela. */
    public int    StatusBarHeight = 22;

    private AbsoluteArrangement tree;

    @Override
    public void render(Display d) {
        // The toast is hidden while Message is empty, which is the default. A Title alone does not
        // show it.
        if (!Visible || Message.isEmpty()) return;

        int W = d.getWidth();
        int toastH    = 46;
        // The right edge sits 16px from the display edge.
        int toastX    = W - Width - 16;
        // Posição vertical: slide-down (progress 0→0.1) estável (0.1→0.85) slide-up (0.85→1)
        int toastY = StatusBarHeight + 10;

        if (Progress > 0.85f) {
            // Slide-up (esconder)
            float hideP = (1.0f - Progress) / 0.15f;
            // This is continuous with the stable band. Progress 0.85 gives StatusBarHeight+10 (32
            // by default), and 1.0 moves it 35px higher, to -3, just past the top.
            toastY = (int)(toastY - (1.0f - hideP) * 35);
        } else if (Progress < 0.1f) {
            // Slide-down (mostrar)
            float showP = Progress / 0.1f;
            // y goes from StatusBarHeight-20 at Progress 0 to StatusBarHeight+10 at 0.1, meeting
            // the stable position.
            toastY = (int)(StatusBarHeight - 20 + showP * 30);
        }

        // The tree is rebuilt every frame and kept so handleInput routes to the layout last drawn.
        // Before the first render, input is ignored.
        tree = new AbsoluteArrangement(0, 0, d.getWidth(), d.getHeight());

        // Sombra projetada (offset 1px, 2px para efeito de profundidade)
        Panel shadow = new Panel(toastX + 1, toastY + 2, Width, toastH);
        shadow.color    = new int[]{0, 0, 0};
        shadow.alpha    = 75;
        shadow.radius   = 12;
        shadow.bordered = false;
        tree.addComponent(shadow);

        // Fundo Aurora glassmorphism (BG_GLASS translúcido)
        Panel body = new Panel(toastX, toastY, Width, toastH);
        body.radius    = 12;
        body.color     = Theme.BG_GLASS;
        body.alpha     = 230;
        body.bordered  = true;
        body.lineColor = Theme.BORDER;
        tree.addComponent(body);

        // Badge de indicador à esquerda (Acento circular)
        CircleWidget badge = new CircleWidget(toastX + 22, toastY + 23, 12, Theme.ACCENT);
        badge.alpha = 60;
        tree.addComponent(badge);

        // Ícone "info"
        Label iconLbl = new Label(toastX + 16, toastY + 16, 20, "");
        iconLbl.iconName  = "info";
        iconLbl.fontName  = "SansSerif";
        iconLbl.fontSize  = 11;
        iconLbl.color     = Theme.TEXT_PRIMARY;
        iconLbl.Height    = 16;
        tree.addComponent(iconLbl);

        // Título (Negrito em destaque)
        Label titleLbl = new Label(toastX + 42, toastY + 7, 100, Title);
        titleLbl.fontName  = "SansSerif";
        titleLbl.fontStyle = Font.BOLD;
        titleLbl.fontSize  = 10;
        titleLbl.color     = Theme.TEXT_PRIMARY;
        titleLbl.Height    = 16;
        tree.addComponent(titleLbl);

        // Mensagem (Secundário abaixo)
        String msg = Message.length() > 36 ? Message.substring(0, 33) + "..." : Message;
        Label msgLbl = new Label(toastX + 42, toastY + 21, Width - 50, msg);
        msgLbl.fontName  = "SansSerif";
        msgLbl.fontSize  = 10;
        msgLbl.color     = Theme.TEXT_SECONDARY;
        msgLbl.Height    = 16;
        tree.addComponent(msgLbl);

        tree.render(d);
    }

    @Override
    public void handleInput(Input in) {
        if (tree != null) tree.handleInput(in);
    }
}
