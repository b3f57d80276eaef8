/*
 * Draws a select box as a main button with an arrow label, plus a separate popup list drawn by
 * renderPopup, and routes input to the component trees the last render built. render and
 * renderPopup rebuild fresh AbsoluteArrangement trees each frame; handleInput and handlePopupInput
 * forward input to them, so clicks act on the buttons from the previous frame. Typed characters
 * build a lowercase filter that updateFilter applies to Elements, filling filteredElements, which
 * the popup rows, keyboard navigation, scrolling and selection all index. renderPopup records the
 * list position and height in currentListY/currentListH, and later hit tests and scroll limits
 * read them. Opening through toggleDropdown closes whichever instance the static activeDropdown
 * held before.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;
import com.telrolin.ui.widget.layout.Panel;

/**
 * Dropdown (select). Caixa clicável que exibe a opção selecionada e um seletor 
 * em forma de seta, com pesquisa por digitação (Type-ahead),
 * filtragem ao vivo, navegação por teclado e barra de rolagem.
 *
 * <p>Pilha visual (popup): Panel (fundo da lista), Button (uma por opção),
 * Label (estado vazio) em {@code AbsoluteArrangement}.
 *
 * <p>API de saída para widgets externos: {@code AfterSelecting(String selection)}.
 */
public class Dropdown implements Widget {

    // ------------------------------------------------------------------
    // Propriedades nativas
    // ------------------------------------------------------------------
    public int Left, Top, Width, Height = 26;
    /**
     * Enabled gates only handleInput; render and renderPopup check Visible alone.
     */
    public boolean Enabled = true, Visible = true;
    public java.util.List<String> Elements = new java.util.ArrayList<>();
    public String Selection = "";
    /**
     * One-based: render shows Elements.get(SelectionIndex - 1), and selectFilteredItem stores the
     * Elements index plus one.
     */
    public int SelectionIndex = 0; // 0 = nenhum
    public String Hint = "Selecionar..."; // texto placeholder
    public int MaxVisibleItems = 6; // altura máxima da lista suspensa
    /**
     * Upper bound used when renderPopup flips the list above the box: the space above is measured
     * from here, and a shrunk list never starts above it.
     */
    public int minListY = 0; // top limit (ex: header height) para evitar lista sumir por cima
    /**
     * Run by AfterSelecting with no argument, so callbacks read Selection, which
     * selectFilteredItem sets before calling it.
     */
    public Runnable onAfterSelecting;

    /** Evento chamado imediatamente após a seleção da opção. Permite reatribuir. */
    public void AfterSelecting(String selection) {
        if (onAfterSelecting != null) {
            onAfterSelecting.run();
        }
    }

    // ------------------------------------------------------------------
    // Aparência
    // ------------------------------------------------------------------
    public int[] BackgroundColor = Theme.BG_SURFACE;
    public int[] TextColor = Theme.TEXT_PRIMARY;
    public int[] AccentColor = Theme.PRIMARY;

    // ------------------------------------------------------------------
    // Estado Interno
    // ------------------------------------------------------------------
    public boolean isOpen = false;
    /**
     * Static, so it is shared by every Dropdown; it points at the instance opened last, or null
     * once that one closes.
     */
    public static Dropdown activeDropdown = null; // Tracks which dropdown is open to avoid multiple overlapping open
    /**
     * Always lowercase, because typed characters are lowercased before being appended.
     */
    private String searchFilter = "";
    /**
     * Index into filteredElements of the first visible row.
     */
    private int scrollOffset = 0;
    /**
     * Index into filteredElements of the highlighted row; -1 when nothing matches.
     */
    private int hoverIndex = -1;
    private java.util.List<String> filteredElements = new java.util.ArrayList<>();

    // Stored popup coordinates and sizes for correct hit detection during input handling
    private int currentListY = -1;
    private int currentListH = 0;

    // ------------------------------------------------------------------
    // Retrocompatibilidade
    // ------------------------------------------------------------------
    @Deprecated public int x = 0, y = 0, w = 100, h = 26;
    /**
     * Initialised to the same list object as Elements, so it only tracks Elements while Elements
     * itself is not reassigned.
     */
    @Deprecated public java.util.List<String> options = Elements;
    /**
     * Zero-based legacy index; render falls back to it for the caption when SelectionIndex is out
     * of range.
     */
    @Deprecated public int selectedIndex = -1;
    @Deprecated public int[] colorBg = Theme.BG_SURFACE;
    @Deprecated public int[] colorText = Theme.TEXT_PRIMARY;
    @Deprecated public int[] colorHighlight = Theme.PRIMARY;
    @Deprecated public int[] colorBorder = Theme.BORDER;

    /**
     * Null until the first render, so handleInput skips forwarding until then.
     */
    private AbsoluteArrangement btnTree;
    private AbsoluteArrangement popupTree;

    public Dropdown() {}

    /**
     * Fills both the current and the legacy geometry fields, so either set resolves to the same
     * box.
     */
    public Dropdown(int x, int y, int w) {
        this.Left = x; this.Top = y; this.Width = w;
        this.x = x; this.y = y; this.w = w;
    }

    /**
     * The first option added while nothing is selected becomes the selection; selectedIndex is
     * left unchanged.
     */
    public void addOption(String opt) {
        Elements.add(opt);
        if (SelectionIndex == 0) {
            SelectionIndex = 1;
            Selection = opt;
        }
    }

    // ------------------------------------------------------------------
    // Interação (combo box com pesquisa rápida)
    // ------------------------------------------------------------------
    
    @Override
    public void handleInput(Input in) {
        if (!Visible || !Enabled) return;
        
        // A current field of 0 or less falls back to its legacy counterpart, e.g. Left 0 and x 40
        // place the box at 40.
        int lx = Left > 0 ? Left : x, ly = Top > 0 ? Top : y;
        int lw = Width > 0 ? Width : w, lh = Height > 0 ? Height : h;

        // Close dropdown if clicking completely outside its area (main and popup list)
        if (in.isMousePressed() && isOpen) {
            int mx = in.getMouseX();
            int my = in.getMouseY();

            // Popup list calculations
            int visibleCount = Math.min(Math.max(filteredElements.size(), 1), MaxVisibleItems);
            int defaultListH = visibleCount * lh;
            int listY = (currentListY != -1) ? currentListY : ly + lh;
            int listH = (currentListH != 0) ? currentListH : defaultListH;

            // Edges are inclusive on both sides, so a click exactly on the bottom edge of the box
            // also counts as inside the list's top edge.
            boolean mouseInMain = mx >= lx && mx <= lx + lw && my >= ly && my <= ly + lh;
            boolean mouseInList = mx >= lx && mx <= lx + lw && my >= listY && my <= listY + listH;

            if (!mouseInList && !mouseInMain) {
                isOpen = false;
                if (activeDropdown == this) activeDropdown = null;
            }
        }

        // 1. Processa botão principal
        if (btnTree != null) {
            btnTree.handleInput(in);
        }

        // 2. Processa cliques nos itens da lista se estiver aberto
        if (isOpen && popupTree != null) {
            popupTree.handleInput(in);
        }

        // 3. Rolagem e teclado com a lista aberta
        if (isOpen) {
            // Scroll mouse wheel
            int scroll = in.getMouseScroll();
            if (scroll != 0) {
                // Rows that fit in the recorded list, e.g. a 156 px list with 26 px rows gives 6.
                int currentMax = (currentListH != 0) ? (currentListH / Math.max(1, lh)) : MaxVisibleItems;
                if (currentMax < 1) currentMax = 1;
                scrollOffset += scroll;
                // Limits the offset so the last page stays full: 10 matches with 6 rows allow
                // offsets 0 to 4.
                scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, filteredElements.size() - currentMax)));
            }

            // Keyboard search filtering & navigation
            if (in.consumeKey(java.awt.event.KeyEvent.VK_DOWN)) {
                hoverIndex++;
                if (hoverIndex >= filteredElements.size()) {
                    // With no matches this lands on -1, which the Enter check treats as nothing to
                    // select.
                    hoverIndex = filteredElements.size() - 1;
                }
                ensureHoverVisible();
            } else if (in.consumeKey(java.awt.event.KeyEvent.VK_UP)) {
                hoverIndex--;
                if (hoverIndex < 0) {
                    hoverIndex = 0;
                }
                ensureHoverVisible();
            } else if (in.consumeKey(java.awt.event.KeyEvent.VK_ENTER)) {
                if (hoverIndex >= 0 && hoverIndex < filteredElements.size()) {
                    selectFilteredItem(hoverIndex);
                }
            } else if (in.consumeKey(java.awt.event.KeyEvent.VK_ESCAPE)) {
                isOpen = false;
                if (activeDropdown == this) activeDropdown = null;
            } else if (in.consumeKey(java.awt.event.KeyEvent.VK_BACK_SPACE)) {
                if (searchFilter.length() > 0) {
                    // Shortening the filter recomputes the matches, which resets the highlight to
                    // the first match and scrolls back to the top.
                    searchFilter = searchFilter.substring(0, searchFilter.length() - 1);
                    updateFilter();
                }
            } else {
                char c = in.getNextChar();
                // Keeps printable characters only: control codes below 32 and DEL (127) are
                // ignored.
                if (c >= 32 && c != 127) {
                    searchFilter += Character.toLowerCase(c);
                    updateFilter();
                }
            }
        }
    }

    /**
     * Scrolls by the least amount that brings hoverIndex into view, e.g. hover 7 with offset 0 and
     * 6 rows sets the offset to 2.
     */
    private void ensureHoverVisible() {
        int currentMax = (currentListH != 0) ? (currentListH / Math.max(1, (Height > 0 ? Height : h))) : MaxVisibleItems;
        if (currentMax < 1) currentMax = 1;
        if (hoverIndex < scrollOffset) {
            scrollOffset = hoverIndex;
        } else if (hoverIndex >= scrollOffset + currentMax) {
            scrollOffset = hoverIndex - currentMax + 1;
        }
    }

    /**
     * Case-insensitive substring match in Elements order; an empty filter matches every element,
     * and duplicates are kept.
     */
    private void updateFilter() {
        filteredElements.clear();
        String lowerFilter = searchFilter.toLowerCase();
        for (String el : Elements) {
            if (el.toLowerCase().contains(lowerFilter)) {
                filteredElements.add(el);
            }
        }
        hoverIndex = filteredElements.isEmpty() ? -1 : 0;
        scrollOffset = 0;
    }

    /**
     * indexOf maps the chosen text back to its first occurrence in Elements, so duplicate options
     * all resolve to the first copy.
     */
    private void selectFilteredItem(int index) {
        String val = filteredElements.get(index);
        // find original index in full elements list to update selectedIndex & SelectionIndex
        int realIndex = Elements.indexOf(val);
        SelectionIndex = realIndex + 1;
        Selection = val;
        selectedIndex = realIndex;
        isOpen = false;
        if (activeDropdown == this) activeDropdown = null;
        AfterSelecting(Selection);
    }

    /**
     * Clearing the recorded geometry on close makes the next open's hit tests use the default
     * position until renderPopup runs again.
     */
    private void toggleDropdown() {
        isOpen = !isOpen;
        if (!isOpen) {
            currentListY = -1;
            currentListH = 0;
            if (activeDropdown == this) activeDropdown = null;
        }
        if (isOpen) {
            // The previous dropdown is closed by flag only; its recorded geometry is left as it
            // was.
            if (activeDropdown != null && activeDropdown != this) {
                activeDropdown.isOpen = false;
            }
            activeDropdown = this;
            
            // On open: reset search string and compute items
            searchFilter = "";
            updateFilter();
            // With nothing selected (SelectionIndex 0) this becomes 0, so the first element is
            // looked up and highlighted if it matches.
            int currentIdx = Math.max(0, SelectionIndex - 1);
            if (currentIdx < Elements.size()) {
                String currentSel = Elements.get(currentIdx);
                hoverIndex = filteredElements.indexOf(currentSel);
                if (hoverIndex == -1 && !filteredElements.isEmpty()) {
                    hoverIndex = 0;
                }
                ensureHoverVisible();
            }
        }
    }

    /**
     * Always reports unhandled; clicks reach toggleDropdown and selectFilteredItem only through
     * the button trees.
     */
    public boolean handleMouseClick(int mx, int my) {
        return false; // mouse click actions are triggered by inner button logic
    }

    /** processa a rolagem do mouse em cima da lista suspensa (popup visível acima de tudo) */
    public void handlePopupInput(Input in) {
        // Same hit area as handleInput: recorded geometry from renderPopup, or one row below the
        // box per visible item before any render.
        if (!isOpen) return;
        
        int mx = in.getMouseX();
        int my = in.getMouseY();
        int lx = Left > 0 ? Left : x, ly = Top > 0 ? Top : y;
        int lw = Width > 0 ? Width : w, lh = Height > 0 ? Height : h;

        // Área da lista (última posição calculada pelo renderPopup, ou a padrão)
        int visibleCount = Math.min(Math.max(filteredElements.size(), 1), MaxVisibleItems);
        int defaultListH = visibleCount * lh;

        int listY = (currentListY != -1) ? currentListY : ly + lh;
        int listH = (currentListH != 0) ? currentListH : defaultListH;

        // Scrolling here is applied only while the pointer is over the list, unlike handleInput,
        // which scrolls anywhere while open.
        boolean mouseInList = mx >= lx && mx <= lx + lw && my >= listY && my <= listY + listH;
        // 0. Clique numa opção: a lista fica por cima, o campo que está por baixo não leva o clique
        if (mouseInList && in.isMousePressed() && popupTree != null) popupTree.handleInput(in);

        // 1. Scroll
        if (mouseInList) {
            int scroll = in.getMouseScroll();
            if (scroll != 0) {
                int currentMax = (currentListH != 0) ? (currentListH / Math.max(1, lh)) : MaxVisibleItems;
                if (currentMax < 1) currentMax = 1;
                scrollOffset += scroll;
                scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, filteredElements.size() - currentMax)));
            }
        }

    }

    // ------------------------------------------------------------------
    // Renderização
    // ------------------------------------------------------------------
    
    @Override
    public void render(Display d) {
        if (!Visible) return;
        
        // Manual hierarchy tree rebuilding for main closed button ONLY
        int lx = Left > 0 ? Left : x, ly = Top > 0 ? Top : y;
        int lw = Width > 0 ? Width : w, lh = Height > 0 ? Height : h;
        int[] bg = BackgroundColor != null ? BackgroundColor : colorBg;
        int[] fg = TextColor != null ? TextColor : colorText;
        int[] hi = AccentColor != null ? AccentColor : colorHighlight;

        // Prepare absolute root tracker
        btnTree = new AbsoluteArrangement(0, 0, d.getWidth(), d.getHeight());
        btnTree.clipChildren = false; // Overlap layouts freely

        // Dropdown closed main button text
        String text = SelectionIndex > 0 && SelectionIndex <= Elements.size() ? Elements.get(SelectionIndex - 1) : (selectedIndex >= 0 && selectedIndex < Elements.size() ? Elements.get(selectedIndex) : Hint);
        // While typing, the caption shows the filter followed by a bar instead of the selection.
        if (isOpen && searchFilter.length() > 0) {
            text = searchFilter + "|";
        }
        d.setFont("SansSerif", java.awt.Font.PLAIN, 14);
        // Keeps 30 px free for the arrow; characters are dropped one at a time until the text plus
        // "..." fits.
        if (d.getTextWidth(text) > lw - 30) {
            while (text.length() > 0 && d.getTextWidth(text + "...") > lw - 30) {
                text = text.substring(0, text.length() - 1);
            }
            text += "...";
        }
        
        Button mainBtn = new Button();
        mainBtn.Left = lx; mainBtn.Top = ly; mainBtn.Width = lw; mainBtn.Height = lh;
        mainBtn.Text = text;
        mainBtn.TextAlignment = 0;
        mainBtn.BackgroundColor = bg;
        mainBtn.TextColor = fg;
        mainBtn.Shape = 1;
        mainBtn.onClick = () -> toggleDropdown();
        btnTree.addComponent(mainBtn);

        // Arrow indicator box on right side
        Label arrow = new Label(lx + lw - 24, ly, 24, isOpen ? "▲" : "▼");
        arrow.Height = lh;
        arrow.color = fg;
        arrow.fontSize = 10;
        arrow.TextAlignment = 1;
        btnTree.addComponent(arrow);

        // Render main button layout manually
        btnTree.render(d);
    }

    /**
     * Builds the list tree each frame and records its final position and height for the input
     * methods.
     */
    public void renderPopup(Display d) {
        if (!Visible || !isOpen) return;

        int lx = Left > 0 ? Left : x, ly = Top > 0 ? Top : y;
        int lw = Width > 0 ? Width : w, lh = Height > 0 ? Height : h;
        int[] bg = BackgroundColor != null ? BackgroundColor : colorBg;
        int[] fg = TextColor != null ? TextColor : colorText;
        int[] hi = AccentColor != null ? AccentColor : colorHighlight;

        popupTree = new AbsoluteArrangement(0, 0, d.getWidth(), d.getHeight());
        popupTree.clipChildren = false;

        // Filtered list not yet computed: compute items and position hover on the selection
        if (filteredElements.isEmpty() && searchFilter.isEmpty() && !Elements.isEmpty()) {
            updateFilter();
            int currentIdx = Math.max(0, SelectionIndex - 1);
            if (currentIdx < Elements.size()) {
                String currentSel = Elements.get(currentIdx);
                hoverIndex = filteredElements.indexOf(currentSel);
                if (hoverIndex == -1 && !filteredElements.isEmpty()) {
                    hoverIndex = 0;
                }
                ensureHoverVisible();
            }
        }

        // Render popup list
        int visibleCount = Math.min(filteredElements.size(), MaxVisibleItems);
        if (filteredElements.isEmpty()) visibleCount = 1; // Placeholder box
        
        int listY = ly + lh;
        int listH = visibleCount * lh;
        
        // Flip or shrink when the list would run past the display, e.g. height 600, box at 560, 26
        // px rows and 6 items: listH 156, space below 14, space above 560, so the list moves up to
        // y 404.
        if (listY + listH > d.getHeight()) {
            int spaceBelow = d.getHeight() - (ly + lh);
            int spaceAbove = ly - minListY;
            
            if (spaceAbove > spaceBelow && spaceAbove >= listH) {
                listY = ly - listH;
            } else if (spaceAbove > spaceBelow) {
                // Not enough room above either: shows as many whole rows as fit above, at least
                // one.
                visibleCount = Math.max(1, spaceAbove / lh);
                listH = visibleCount * lh;
                listY = Math.max(minListY, ly - listH);
            } else {
                // Below wins ties and keeps at least one row, so with under one row of space the
                // list can still overrun the bottom.
                visibleCount = Math.max(1, spaceBelow / lh);
                listH = visibleCount * lh;
            }
        }
        
        currentListY = listY;
        currentListH = listH;
        
        Panel listBg = new Panel(lx, listY, lw, listH);
        listBg.color = bg;
        listBg.radius = 0;
        listBg.bordered = true;
        listBg.lineColor = Theme.BORDER;
        listBg.alpha = 255;
        popupTree.addComponent(listBg);

        if (!filteredElements.isEmpty()) {
            for (int i = 0; i < visibleCount; i++) {
                int dataIndex = scrollOffset + i;
                if (dataIndex >= filteredElements.size()) break;
                
                int optY = listY + i * lh;
                String optText = filteredElements.get(dataIndex);
                
                int realIndex = Elements.indexOf(optText);
                // A row counts as selected when it matches either the one-based or the legacy
                // zero-based index.
                boolean selected = (realIndex == SelectionIndex - 1 || realIndex == selectedIndex);
                boolean hovered = (dataIndex == hoverIndex);
                
                // Element text with ellipsis if it is too long
                d.setFont("SansSerif", java.awt.Font.PLAIN, 14);
                if (d.getTextWidth(optText) > lw - 16) {
                    while (optText.length() > 0 && d.getTextWidth(optText + "...") > lw - 16) {
                        optText = optText.substring(0, optText.length() - 1);
                    }
                    optText += "...";
                }
                
                Button optBtn = new Button();
                optBtn.Left = lx; optBtn.Top = optY; optBtn.Width = lw; optBtn.Height = lh;
                optBtn.Text = optText;
                optBtn.TextAlignment = 0;
                // Hover takes precedence, so a highlighted selected row shows the hover colour,
                // not the accent.
                if (hovered) {
                    optBtn.BackgroundColor = Theme.SURFACE_HOVER;
                    optBtn.TextColor = fg;
                } else if (selected) {
                    optBtn.BackgroundColor = hi;
                    optBtn.TextColor = Theme.TEXT_INVERSE;
                } else {
                    optBtn.BackgroundColor = bg;
                    optBtn.TextColor = fg;
                }
                optBtn.Shape = 2;
                
                // Captures the filtered index, which selectFilteredItem resolves against
                // filteredElements at click time.
                final int finalDataIndex = dataIndex;
                optBtn.onClick = () -> selectFilteredItem(finalDataIndex);
                popupTree.addComponent(optBtn);
            }

            // Draw Scrollbar if overflow is active
            if (filteredElements.size() > visibleCount) {
                int sbW = 4;
                int sbX = lx + lw - sbW - 2;
                // Thumb length scales with the visible share, e.g. 6 of 12 rows in a 156 px list
                // gives 78 px, never below 10 px.
                float viewRatio = (float) visibleCount / filteredElements.size();
                int sbH = Math.max(10, (int)(listH * viewRatio));
                
                // The denominator is positive because this branch requires more matches than
                // visible rows.
                float scrollRatio = (float) scrollOffset / (filteredElements.size() - visibleCount);
                int sbY = listY + (int)((listH - sbH) * scrollRatio);
                
                Panel scrollbar = new Panel(sbX, sbY, sbW, sbH);
                scrollbar.color = Theme.TEXT_MUTED;
                scrollbar.radius = 2;
                popupTree.addComponent(scrollbar);
            }
        } else {
            // Empty state feedback
            Label noRes = new Label(lx, listY, lw, "Sem resultados");
            noRes.Height = lh;
            noRes.color = fg;
            noRes.fontSize = 14;
            noRes.TextAlignment = 0;
            popupTree.addComponent(noRes);
        }

        // Draw entire popup directly on top
        popupTree.render(d);
    }
}
