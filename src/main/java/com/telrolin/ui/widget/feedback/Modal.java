package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;

/**
 * Modal — caixa de diálogo com fundo semitransparente, centralizada na tela
 * ou posicionada em coordenadas fixas.
 */
public class Modal implements Widget {

    /**
     * x and y are the top-left corner in screen pixels. Both constructors fix them, so moving the
     * dialog means creating a new Modal.
     */
    public final int x, y, w, h;
    /** Título exibido na caixa de diálogo. */
    public String title;
    public int[]  titleColor   = Theme.TEXT_PRIMARY;
    /** Se true, renderiza overlay escurecido sobre toda a tela. */
    public boolean dimOverlay  = true;

    private AbsoluteArrangement tree;

    public Modal(int screenW, int screenH, int w, int h, String title) {
        this.w     = w;
        this.h     = h;
        // Integer division sends an odd leftover pixel to the right or bottom. A 300x200 box on a
        // 360x640 screen gives x=30, y=220.
        this.x     = (screenW - w) / 2;
        this.y     = (screenH - h) / 2;
        this.title = title;
    }

    public Modal(int x, int y, int w, int h, String title, boolean dimOverlay) {
        this.x          = x;
        this.y          = y;
        this.w          = w;
        this.h          = h;
        this.title      = title;
        this.dimOverlay = dimOverlay;
    }

    /** Testa se as coordenadas estão dentro do modal. */
    public boolean contains(int mx, int my) {
        // Both edges are inclusive, so the hit area is w+1 by h+1 pixels.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public void render(Display d) {
        // The tree is rebuilt on every render. handleInput therefore only sees the layout of the
        // last frame, and does nothing before the first render.
        tree = new AbsoluteArrangement(0, 0, d.getWidth(), d.getHeight());

        // Overlay escurecido
        if (dimOverlay) {
            Panel dim = new Panel(0, 0, d.getWidth(), d.getHeight());
            dim.color    = new int[]{0, 0, 0};
            dim.alpha    = 160;
            dim.bordered = false;
            tree.addComponent(dim);
        }

        // Sombra projetada abaixo do modal
        Panel shadow = new Panel(x + 4, y + 4, w, h);
        shadow.color    = new int[]{0, 0, 0};
        shadow.radius   = 14;
        shadow.bordered = false;
        tree.addComponent(shadow);

        // Corpo principal do modal
        Panel body = new Panel(x, y, w, h);
        body.color    = Theme.BG_GLASS;
        body.radius   = 14;
        body.bordered = true;
        body.lineColor = Theme.BORDER;
        tree.addComponent(body);

        // Título
        if (title != null && !title.isEmpty()) {
            // The title is skipped when null or empty. Its 16px left inset matches renderHint and
            // renderBody.
            Label titleLbl = new Label(x + 16, y + 10, w - 20, title);
            titleLbl.fontName  = "SansSerif";
            titleLbl.fontStyle = Font.BOLD;
            titleLbl.fontSize  = 14;
            titleLbl.color     = titleColor;
            titleLbl.Height    = 24;
            tree.addComponent(titleLbl);
        }

        tree.render(d);
    }

    @Override
    public void handleInput(Input in) {
        if (tree != null) tree.handleInput(in);
    }

    /**
     * Renderiza o hint em letras pequenas na parte inferior do modal.
     * Deve ser chamado APÓS render().
     */
    public void renderHint(Display d, String hint) {
        // The hint gets a separate tree drawn on its own. It sits on top of the body but never
        // receives input through handleInput.
        AbsoluteArrangement hintTree = new AbsoluteArrangement(0, 0, d.getWidth(), d.getHeight());

        Label hintLbl = new Label(x + 16, y + h - 20, w - 20, hint);
        hintLbl.fontName  = "SansSerif";
        hintLbl.fontStyle = Font.PLAIN;
        hintLbl.fontSize  = 11;
        hintLbl.color     = Theme.TEXT_MUTED;
        hintLbl.Height    = 16;
        hintTree.addComponent(hintLbl);

        hintTree.render(d);
    }

    /**
     * Renderiza o corpo de texto, com quebra de linha automática.
     * Deve ser chamado APÓS render().
     */
    public void renderBody(Display d, String bodyText, int startY) {
        AbsoluteArrangement bodyTree = new AbsoluteArrangement(0, 0, d.getWidth(), d.getHeight());

        // Quebra o texto em múltiplas linhas
        int maxTextW = w - 32;
        int lineHeight = 18;
        int curY = y + startY;

        // Tokeniza por espaço para fazer word-wrap
        String[] words = bodyText.split(" ");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            String test = line.length() == 0 ? word : line + " " + word;
            // Mede a largura com a fonte do corpo (13px)
            d.setFont("SansSerif", Font.PLAIN, 13);
            // The non-empty check lets a word wider than maxTextW stand alone on its own line,
            // instead of emitting an empty label first.
            if (d.getTextWidth(test) > maxTextW && line.length() > 0) {
                // Linha cheia — injeta label e começa nova linha
                Label lineLbl = new Label(x + 16, curY, maxTextW, line.toString());
                lineLbl.fontName  = "SansSerif";
                lineLbl.fontStyle = Font.PLAIN;
                lineLbl.fontSize  = 13;
                lineLbl.color     = Theme.TEXT_SECONDARY;
                lineLbl.Height    = 18;
                bodyTree.addComponent(lineLbl);

                curY  += lineHeight;
                line   = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }

        // Última linha
        if (line.length() > 0) {
            Label lineLbl = new Label(x + 16, curY, maxTextW, line.toString());
            lineLbl.fontName  = "SansSerif";
            lineLbl.fontStyle = Font.PLAIN;
            lineLbl.fontSize  = 13;
            lineLbl.color     = Theme.TEXT_SECONDARY;
            lineLbl.Height    = 18;
            bodyTree.addComponent(lineLbl);
        }

        bodyTree.render(d);
    }

    /**
     * Sobrecarga de renderBody que usa startY padrão (46 px).
     */
    public void renderBody(Display d, String bodyText) {
        // 46px places the body below the title, which starts at y+10 and is 24px tall.
        renderBody(d, bodyText, 46);
    }
}
