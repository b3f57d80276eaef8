/*
 * Draws the hardware dashboard and turns keyboard and mouse input into focus, scroll and card-open
 * events. The owner writes the memory, processor and disk fields and the callbacks. Each render
 * rebuilds the layout from them, showing either three summary cards or, chosen by expandedCard,
 * one full-height detail view. The scroll container is kept across frames so its offset persists,
 * and render records the viewport height that ensureCardVisible later uses. handleInput handles
 * keys itself, then forwards the event to the layout built by the last render, whose cards read
 * this instance's focusedCard, mouseMoved and callbacks.
 */
package com.telrolin.app.hardware;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.ProgressBar;
import com.telrolin.ui.widget.feedback.TrafficLights;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.awt.Font;

/**
 * Motor gráfico do "Meu Computador" - Design Dashboard Imersivo
 */
public class HardwareCanvas implements Widget {

    public long maxMemory;
    public long allocatedMemory;
    public long freeMemory;
    public int availableProcessors;
    public long totalSpace;
    public long freeSpace;

    /**
     * Keyboard-highlighted card, kept in 0..2 by the arrow keys; in expandedCard, -1 means grid
     * mode and any other value is the card shown full screen.
     */
    public int focusedCard = 0;
    public int expandedCard = -1;

    private int lastMouseX = -1;
    private int lastMouseY = -1;
    /**
     * True when the pointer position differs from the previous handleInput call; cards take focus
     * on hover only while it is set, so an idle pointer over a card does not override arrow-key
     * focus.
     */
    private boolean mouseMoved = false;

    public Runnable onExit;
    public Runnable onCloseCard;
    public CardClickListener onCardClicked;

    /**
     * Layout figures assumed by ensureCardVisible: each grid slot is 80 pixels plus a 20-pixel
     * gap, so card n starts at n * 100.
     */
    private static final int CARD_H = 80;
    private static final int CARD_GAP = 20;

    private VerticalArrangement rootLayout;
    /**
     * Created once and reused, unlike the layout around it, so scrollY survives the per-frame
     * rebuild.
     */
    private final VerticalScrollArrangement scrollArea = new VerticalScrollArrangement();
    private int viewportHeight = 0;

    @FunctionalInterface
    public interface CardClickListener {
        void onCardClicked(int index);
    }

    @Override
    public void render(Display d) {
        int W = d.getWidth();
        int H = d.getHeight();
        // 78 is the header band; the body layout starts below it, and the stored height feeds
        // ensureCardVisible.
        viewportHeight = H - 78;

        // 1. FUNDO
        int[] bgTop = { Theme.clampColor(Theme.BG_BASE[0]), Theme.clampColor(Theme.BG_BASE[1]),
                Theme.clampColor(Theme.BG_BASE[2]) };
        int[] bgBottom = { Theme.clampColor(Theme.BG_BASE[0] - 10), Theme.clampColor(Theme.BG_BASE[1] - 10),
                Theme.clampColor(Theme.BG_BASE[2] - 10) };
        new Backdrop(0, 0, W, H, bgTop, bgBottom, true).render(d);

        // 2. CABEÇALHO
        String title = expandedCard == -1 ? "Meu Computador" : getTitleForCard(expandedCard);
        Theme.drawWindowHeader(d, title, false);

        // 3. CONTAINER RAIZ
        rootLayout = new VerticalArrangement(0, 78, W, H - 78);
        rootLayout.BackgroundColor = null;

        VerticalScrollArrangement scroll = this.scrollArea;
        // Emptied first because components are re-added on every frame.
        scroll.clearComponents();
        scroll.BackgroundColor = null;

        if (expandedCard == -1) {
            // Modo Grid de Cards
            long used = allocatedMemory - freeMemory;
            
            // Info Card
            scroll.addComponent(new HardwareCard("info", getTitleForCard(0), "Sistema Aurora OS",
                    Theme.ACCENT, 0), W, 100);

            // Memory Card
            scroll.addComponent(new HardwareCard("cpu", getTitleForCard(1), formatBytes(used) + " usados de " + formatBytes(maxMemory),
                    Theme.AMBER, 1), W, 100);

            // Processor & Storage Card
            scroll.addComponent(new HardwareCard("save", getTitleForCard(2), availableProcessors + " Pensadores | " + formatBytes(freeSpace) + " livres",
                    Theme.GREEN, 2), W, 100);
        } else {
            // Modo Tela Cheia (Dashboard) do Card
            scroll.addComponent(new ExpandedCardView(expandedCard), W, getExpandedContentHeight(expandedCard, H) + 20);
        }

        rootLayout.addComponent(scroll, 0, 0);
        rootLayout.render(d);
    }

    @Override
    public void handleInput(Input in) {
        int key = in.getNextKey();
        // Escape works in two levels: it first closes an open card, and exits the app only from
        // the grid.
        if (key == 27) { // VK_ESCAPE
            if (expandedCard != -1) {
                if (onCloseCard != null) onCloseCard.run();
            } else {
                if (onExit != null) onExit.run();
            }
            return;
        }

        // Arrow keys move focus only in grid mode and stop at the first and last card instead of
        // wrapping, then scroll the focused card into view.
        if (key == 38) { // VK_UP
            if (expandedCard == -1) {
                focusedCard--;
                if (focusedCard < 0) focusedCard = 0;
                ensureCardVisible();
            }
        } else if (key == 40) { // VK_DOWN
            if (expandedCard == -1) {
                focusedCard++;
                if (focusedCard > 2) focusedCard = 2;
                ensureCardVisible();
            }
        } else if (key == 10) { // VK_ENTER
            if (expandedCard == -1 && onCardClicked != null) {
                onCardClicked.onCardClicked(focusedCard);
            }
        }

        // Built at 18,38 only to hit-test its close button, so a press on it exits even while a
        // card is expanded.
        TrafficLights tl = new TrafficLights(18, 38);
        if (in.isMousePressed() && tl.closeContains(in.getMouseX(), in.getMouseY())) {
            if (onExit != null) onExit.run();
            return;
        }

        int scrollDelta = in.getMouseScroll();
        if (scrollDelta != 0) {
            // Each scroll step moves 30 pixels and the result is held at or above 0; scrollY 20
            // with delta -1 gives max(0, -10) = 0.
            scrollArea.scrollY = Math.max(0, scrollArea.scrollY + (scrollDelta * 30));
        }

        mouseMoved = (in.getMouseX() != lastMouseX || in.getMouseY() != lastMouseY);
        lastMouseX = in.getMouseX();
        lastMouseY = in.getMouseY();

        // Null until the first render has built a layout; after that it dispatches to the cards
        // created in that frame.
        if (rootLayout != null) rootLayout.handleInput(in);
    }

    private void ensureCardVisible() {
        // Example: card 2 spans 200 to 300. With scrollY 0 and a 250-pixel viewport its bottom
        // overflows, so scrollY becomes 300 - 250 = 50. Moving back to card 0 (top 0 < 50) resets
        // it to 0.
        int cardTop = focusedCard * (CARD_H + CARD_GAP);
        int cardBottom = cardTop + CARD_H + CARD_GAP;
        // 300 is used until render has stored a positive viewport height.
        int viewH = viewportHeight > 0 ? viewportHeight : 300;

        if (cardTop < scrollArea.scrollY) {
            scrollArea.scrollY = cardTop;
        } else if (cardBottom > scrollArea.scrollY + viewH) {
            scrollArea.scrollY = cardBottom - viewH;
        }
    }

    /**
     * Any index other than 0 or 1 falls through to the third title.
     */
    private String getTitleForCard(int idx) {
        if (idx == 0) return "Sobre o Computador";
        if (idx == 1) return "Memória (Cérebro Curto)";
        return "Processador e Espaço";
    }

    /**
     * Fills the body below the header but never drops under a per-card minimum; with H 240, card 0
     * gets max(220, 160) = 220, while with H 600 every card gets 520.
     */
    private int getExpandedContentHeight(int idx, int H) {
        int minHeight = 220;
        if (idx == 1) minHeight = 180;
        if (idx == 2) minHeight = 200;
        return Math.max(minHeight, H - 80);
    }

    /**
     * Finds the 1024-power unit through the logarithm: 1536 gives log(1536)/log(1024) ≈ 1.06, so
     * exp 1, prefix K and "1.5 KB". Values under 1024 skip the logarithm and print as plain bytes.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %cB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * One grid card; as an inner class it reads focusedCard, mouseMoved and onCardClicked of the
     * enclosing canvas directly.
     */
    private class HardwareCard extends Panel {
        public String icon;
        public String title;
        public String subtitle;
        public int[] iconColor;
        public int index;
        public int Left, Top, Width, Height = 80;

        public HardwareCard(String icon, String title, String subtitle, int[] iconColor, int index) {
            super(0, 0, 0, 0);
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.iconColor = iconColor;
            this.index = index;
            this.radius = 15;
            this.alpha = 120;
            this.hoverAlpha = 180;
        }

        @Override
        public void render(Display d) {
            // The drawn box is inset 20 pixels on each side and loses 20 pixels of height, leaving
            // the gap between cards.
            this.x = Left + 20;
            this.y = Top;
            this.w = Width - 40;
            this.h = Height - 20;

            // Selection follows focusedCard, so keyboard and mouse focus share one highlight.
            boolean isSelected = (focusedCard == this.index);
            
            // Usando a primitiva Panel
            super.render(d, isSelected);

            // The icon sits at a 15-pixel inset and is tinted with the first three entries of
            // iconColor.
            if (this.icon != null) {
                d.drawVectorIcon(this.icon, this.x + 15, this.y + 15, 28, this.iconColor[0], this.iconColor[1], this.iconColor[2]);
            }

            Label titleLbl = new Label(this.x + 55, this.y + 25, this.w - 60, this.title);
            titleLbl.fontName = "SansSerif"; titleLbl.fontStyle = Font.BOLD; titleLbl.fontSize = 16;
            titleLbl.color = Theme.TEXT_PRIMARY;
            titleLbl.render(d);

            if (this.subtitle != null && !this.subtitle.isEmpty()) {
                Label subLbl = new Label(this.x + 55, this.y + 45, this.w - 60, this.subtitle);
                subLbl.fontName = "SansSerif"; subLbl.fontStyle = Font.PLAIN; subLbl.fontSize = 14;
                subLbl.color = Theme.TEXT_MUTED;
                subLbl.render(d);
            }
        }

        @Override
        public void handleInput(Input in) {
            int mx = in.getMouseX(); int my = in.getMouseY();
            // The hit area matches the inset rectangle drawn in render.
            if (mx >= Left + 20 && mx <= Left + Width - 20 && my >= Top && my <= Top + Height - 20) {
                // Hover moves focus only when the pointer actually moved in this call.
                if (mouseMoved) focusedCard = index;
                if (in.isMousePressed()) {
                    if (onCardClicked != null) onCardClicked.onCardClicked(index);
                    in.clearBuffer();
                }
            }
        }
    }

    /**
     * Full-height detail for the open card: index 0 prints system properties, 1 shows heap figures
     * with a usage bar, and 2 shows processors and drive space.
     */
    private class ExpandedCardView extends Panel {
        public int index;
        public int Left, Top, Width, Height;

        public ExpandedCardView(int index) {
            super(0, 0, 0, 0);
            this.index = index;
            this.radius = 15;
            // Equal alpha values keep the panel from changing on hover; render also passes false
            // for selection.
            this.alpha = 140; this.hoverAlpha = 140;
        }

        @Override
        public void render(Display d) {
            this.x = Left + 20; this.y = Top; this.w = Width - 40; this.h = Height - 20;
            super.render(d, false);

            int cx = this.x; int renderY = this.y; int cw = this.w;
            d.setFont("SansSerif", Font.PLAIN, 14);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);

            if (this.index == 0) {
                d.print("Sistema Operacional:", cx + 20, renderY + 40);
                d.print("  " + System.getProperty("os.name") + " (" + System.getProperty("os.version") + ")", cx + 20, renderY + 60);
                d.print("Java Runtime:", cx + 20, renderY + 100);
                d.print("  " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")", cx + 20, renderY + 120);
                d.print("Arquitetura:", cx + 20, renderY + 160);
                d.print("  " + System.getProperty("os.arch"), cx + 20, renderY + 180);
            } else if (this.index == 1) {
                long used = allocatedMemory - freeMemory;
                // Share of the maximum heap in use; the bar turns red above 0.8, amber above 0.6
                // and green otherwise, so 700 MB used of 1000 MB gives 0.7, amber, progress 70.
                float percent = (float) used / maxMemory;
                d.print("Memória Total (Heap): " + formatBytes(maxMemory), cx + 20, renderY + 40);
                d.print("Memória Alocada: " + formatBytes(allocatedMemory), cx + 20, renderY + 70);
                d.print("Memória Usada: " + formatBytes(used), cx + 20, renderY + 100);
                ProgressBar bar = new ProgressBar(cx + 20, renderY + 130, cw - 40);
                bar.h = 10; bar.showText = false; bar.progress = Math.round(percent * 100);
                bar.colorFill = percent > 0.8f ? Theme.RED : (percent > 0.6f ? Theme.AMBER : Theme.GREEN);
                bar.render(d);
            } else if (this.index == 2) {
                d.print("Pensadores Disponíveis: " + availableProcessors, cx + 20, renderY + 40);
                // Storage lines and bar appear only when a drive size was recorded, which also
                // keeps the division below off a zero total.
                if (totalSpace > 0) {
                    d.print("Armazenamento (C:):", cx + 20, renderY + 90);
                    d.print("  Total: " + formatBytes(totalSpace), cx + 20, renderY + 110);
                    d.print("  Livre: " + formatBytes(freeSpace), cx + 20, renderY + 130);
                    // Used share of the drive; 100 GB free of 500 GB gives (500 - 100) / 500 = 0.8
                    // and progress 80.
                    float percent = (float) (totalSpace - freeSpace) / totalSpace;
                    ProgressBar bar = new ProgressBar(cx + 20, renderY + 160, cw - 40);
                    bar.h = 10; bar.showText = false; bar.progress = Math.round(percent * 100);
                    bar.colorFill = Theme.ACCENT;
                    bar.render(d);
                }
            }
        }
    }
}
