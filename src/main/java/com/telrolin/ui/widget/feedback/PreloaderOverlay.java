package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * PreloaderOverlay — overlay de carregamento fullscreen com spinner animado.
 *
 * <p>Exibe um fundo semitransparente sobre toda a tela com um card central
 * contendo um spinner circular animado e texto de status.
 *
 * <p>Uso em um Screen:
 * <pre>
 * private PreloaderOverlay preloader;
 *
 * // Inicializar
 * preloader = new PreloaderOverlay("Carregando e verificando...");
 *
 * // Atualizar texto de status
 * preloader.setSubtitle("Conectando ao servidor...");
 *
 * // Renderizar por cima do conteúdo
 * preloader.render(d);
 *
 * // Ocultar quando concluir
 * preloader.setVisible(false);
 * </pre>
 */
public class PreloaderOverlay implements Widget {

    /** Título principal — ex: "Carregando e verificando..." */
    public String title;

    /** Texto secundário de status — ex: "Conectando ao servidor..." */
    public String subtitle = "";

    /** Controla visibilidade do overlay. */
    public boolean visible = true;

    /** Tamanho do spinner em px (raio). */
    public int spinnerRadius = 18;

    /** Cor do spinner (acento). */
    public int[] spinnerColor = Theme.ACCENT;

    /** Largura do card central. */
    public int cardWidth = 280;

    /** Altura do card central. */
    public int cardHeight = 130;

    public PreloaderOverlay(String title) {
        this.title = title;
    }

    public PreloaderOverlay(String title, String subtitle) {
        this.title    = title;
        this.subtitle = subtitle;
    }

    /** Atualiza o texto do subtítulo (status durante o carregamento). */
    public void setSubtitle(String text) {
        this.subtitle = text;
    }

    /** Exibe/oculta o overlay. */
    public void setVisible(boolean v) {
        this.visible = v;
    }

    @Override
    public void render(Display d) {
        // When hidden, nothing is drawn, not even the dim layer.
        if (!visible) return;

        List<String> subLines = new ArrayList<>();
        if (subtitle != null && !subtitle.isEmpty()) {
            String[] words = subtitle.split(" ");
            String currentLine = "";
            // Wrapping counts characters, not pixels. The running line keeps a trailing space, so
            // a line closes slightly before 40 visible characters. A single word over 40
            // characters gets a line of its own.
            int maxCharsPerLine = 40; 
            
            for (String w : words) {
                if ((currentLine.length() + w.length()) > maxCharsPerLine) {
                    if (!currentLine.isEmpty()) subLines.add(currentLine.trim());
                    currentLine = w + " ";
                } else {
                    currentLine += w + " ";
                }
            }
            if (!currentLine.isEmpty()) subLines.add(currentLine.trim());
        }
        // Only lines beyond the first grow the card, by 16px each. Three lines give hOffset 32 and
        // a 162px card at the default height.
        int hOffset = Math.max(0, subLines.size() - 1) * 16;
        int currentCardHeight = cardHeight + hOffset;

        int W = d.getWidth();
        int H = d.getHeight();

        // The layers are rendered directly rather than through a tree, so the order of the render
        // calls is the draw order.
        Panel dim = new Panel(0, 0, W, H);
        dim.color = new int[]{0, 0, 0};
        dim.alpha = 170; 
        dim.bordered = false;
        dim.render(d);

        int cx = (W - cardWidth)  / 2;
        // The card is recentred as it grows, so it expands equally up and down.
        int cy = (H - currentCardHeight) / 2; 

        Panel shadow = new Panel(cx + 4, cy + 4, cardWidth, currentCardHeight);
        shadow.color    = new int[]{0, 0, 0};
        shadow.alpha    = 120;
        shadow.radius   = 16;
        shadow.bordered = false;
        shadow.render(d);

        Panel card = new Panel(cx, cy, cardWidth, currentCardHeight);
        card.color     = Theme.BG_GLASS;
        card.alpha     = 230;
        card.radius    = 16;
        card.bordered  = true;
        card.lineColor = Theme.BORDER;
        card.render(d);

        // Linha de acento no topo do card
        Panel accentLine = new Panel(cx + 20, cy, cardWidth - 40, 2);
        accentLine.color  = spinnerColor;
        accentLine.alpha  = 140;
        accentLine.radius = 1;
        accentLine.bordered = false;
        accentLine.render(d);

        // Título do card
        if (title != null && !title.isEmpty()) {
            Label titleLbl = new Label(cx + 8, cy + 14, cardWidth - 16, title);
            titleLbl.fontName      = "SansSerif";
            titleLbl.fontStyle     = Font.BOLD;
            titleLbl.fontSize      = 14;
            titleLbl.color         = Theme.TEXT_PRIMARY;
            titleLbl.TextAlignment = 1;
            titleLbl.Height        = 20;
            titleLbl.render(d);
        }

        // Spinner circular (centro do card)
        int spinnerCX = W / 2;
        // Subtracting half of hOffset cancels the growth. The spinner stays about cardHeight/2 + 4
        // below the card top, however many subtitle lines there are.
        int spinnerCY = cy + (currentCardHeight / 2) - (hOffset / 2) + 4;

        // Usa System.currentTimeMillis para animar sem state interno
        long time = System.currentTimeMillis();
        // The spinner advances one degree every 3 ms, a full turn every 1080 ms. Driving it from
        // the clock means render keeps no stored state.
        int angle = (int)((time / 3) % 360); // rotação contínua

        // Desenha arco de 270° com pontos a cada 15°
        d.setColor(spinnerColor[0], spinnerColor[1], spinnerColor[2]);
        // Dots sit at i = 0, 15, ..., 255, which makes 18 dots.
        for (int i = 0; i < 270; i += 15) {
            double rad = Math.toRadians(angle + i);
            int px = spinnerCX + (int)(Math.cos(rad) * spinnerRadius);
            int py = spinnerCY + (int)(Math.sin(rad) * spinnerRadius);

            // Tamanho varia com posição no arco (efeito comet trail)
            int size = 2 + (i / 36); // 2 a 9 px
            // Alpha runs from 80 at i=0 to 245 at i=255. blend scales each channel toward black by
            // alpha/255, so the tail is the darkest part.
            int alpha = 80 + (int)(175.0 * (i / 270.0)); // transparência progressiva

            // Simula alpha escurecendo a cor do spinner
            d.setColor(
                blend(0, spinnerColor[0], alpha),
                blend(0, spinnerColor[1], alpha),
                blend(0, spinnerColor[2], alpha)
            );
            d.fillRoundRect(px - size / 2, py - size / 2, size, size, size);
        }

        // Subtítulo de status OU reticências (fallback)
        if (!subLines.isEmpty()) {
            // This equals cy + cardHeight - 26. The first subtitle line keeps its place, and extra
            // lines extend into the added height.
            int startY = cy + currentCardHeight - 26 - hOffset; 
            for (int i = 0; i < subLines.size(); i++) {
                Label subLbl = new Label(cx + 8, startY + (i * 16), cardWidth - 16, subLines.get(i));
                subLbl.fontName      = "SansSerif";
                subLbl.fontStyle     = Font.PLAIN;
                subLbl.fontSize      = 11;
                subLbl.color         = Theme.TEXT_MUTED;
                subLbl.TextAlignment = 1;
                subLbl.Height        = 16;
                subLbl.render(d);
            }
        } else {
            // Reticências animadas quando não há texto
            int dots = (int)((time / 400) % 4);
            // Four phases of 400 ms each, the last one empty, give a 1.6 s cycle.
            String dotStr = dots == 0 ? "." : dots == 1 ? ".." : dots == 2 ? "..." : "";
            Label dotLbl = new Label(cx + 8, cy + currentCardHeight - 26, cardWidth - 16, dotStr);
            dotLbl.fontName      = "SansSerif";
            dotLbl.fontStyle     = Font.BOLD;
            dotLbl.fontSize      = 14;
            dotLbl.color         = spinnerColor;
            dotLbl.TextAlignment = 1;
            dotLbl.Height        = 16;
            dotLbl.render(d);
        }
    }

    @Override
    public void handleInput(Input in) {
        // Não trata entrada
    }

    // ──── Helper ────────────────────────────────────────────────────────────────

    /**
     * Blend de cor: combina base com target conforme alpha (0-255).
     * Simula transparência sem API de alpha por cor.
     */
    private static int blend(int base, int target, int alpha) {
        // The result is clamped to 0–255. With base 0 it scales target by alpha/255, e.g. target
        // 200 at alpha 128 gives 100.
        return Math.max(0, Math.min(255, base + ((target - base) * alpha) / 255));
    }
}
