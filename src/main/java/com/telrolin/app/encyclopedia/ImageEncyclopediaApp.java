/*
 * Shows the images listed by the AI image index as a paged 3-by-2 thumbnail grid. After a click or
 * Enter it shows one full-screen image that can be zoomed with the mouse wheel and panned by
 * dragging, scroll bars or arrow keys. One canvas widget sends every frame to renderAll and every
 * input pass to handleInputAll, and both switch on the GRID or VIEW state. Rendering records the
 * display size in lastW and lastH, and the mouse code rebuilds the same grid, pagination and arrow
 * geometry from those values, so layout numbers must change in both places together. renderViewer
 * also clamps panX and panY, so input may leave them out of range until the next frame is drawn.
 */
package com.telrolin.app.encyclopedia;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.IconButton;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.navigation.Pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Imagens IA — mostra as imagens geradas pela IA numa grade paginada.
 * Visualizador com zoom, movimentação livre e setas laterais.
 */
public class ImageEncyclopediaApp implements Application {

    /**
     * Set in init and used for storage, display size, notifications and exiting, so no other
     * method works before init.
     */
    private OperatingSystem os;

    /**
     * Storage paths in display order, last index entry first after loadImages reverses them;
     * entries with no image path are left out.
     */
    private List<String> images = new ArrayList<>();
    /**
     * Index into images across all pages, unlike hoveredThumb, which counts slots within the
     * current page.
     */
    private int selectedIndex = 0;
    private int currentPage = 0;

    private enum ViewState {
        GRID, VIEW
    }

    private ViewState state = ViewState.GRID;

    private static final int COLS = 3;
    private static final int ROWS = 2;
    /**
     * Six thumbnails per page: page p shows images p*6 through p*6+5.
     */
    private static final int PER_PAGE = COLS * ROWS;

    // Cache layout dims
    private int lastW, lastH;

    // Interatividade de Mouse Grid
    private int hoveredThumb = -1;
    /**
     * Button state from the previous input pass; a click counts only on the pass where the button
     * goes from up to down, so holding it does not repeat actions.
     */
    private boolean mouseWasPressed = false;
    private boolean hoveredPrevArrow = false;
    private boolean hoveredNextArrow = false;

    /**
     * Shared by renderGrid and handleMouse, which both overwrite its position, page and page count
     * before using it.
     */
    private final Pagination pagination = new Pagination(0, 0, 140);

    // Controle Visualizador
    private float zoom = 1.0f;
    /**
     * Top-left corner of the scaled image on screen; once renderViewer clamps it, it is zero or
     * negative when zoomed.
     */
    private float panX = 0f, panY = 0f;
    private boolean isDraggingMap = false;
    private boolean isDraggingScrollV = false;
    private boolean isDraggingScrollH = false;
    /**
     * Mouse position and pan at the start of a drag; drags are measured from these rather than
     * frame to frame, so no rounding error builds up.
     */
    private int dragStartX = 0, dragStartY = 0;
    private float dragStartPanX = 0f, dragStartPanY = 0f;

    // Botões Premium da Barra Inferior
    private final Button exportBtn = new Button(0, 0, 110, 32, "Exportar", Theme.ACCENT, new int[]{255, 255, 255});
    private final Button exitBtn = new Button(0, 0, 110, 32, "Fechar", new int[]{220, 60, 60}, new int[]{255, 255, 255});

    private Screen screen;

    public static ImageEncyclopediaApp fromHtmlFile(String absolutePath) {
        return new ImageEncyclopediaApp();
    }

    @Override
    public void init(OperatingSystem os) {
        // Order matters: loadImages and buildScreen both read os, and buildScreen sizes the screen
        // from the display.
        this.os = os;
        loadImages();
        wireButtonCallbacks();
        buildScreen();
    }

    private void wireButtonCallbacks() {
        exportBtn.arc = 16;
        exportBtn.fontSize = 13;
        exportBtn.onClick = this::exportCurrentFile;

        exitBtn.arc = 16;
        exitBtn.fontSize = 13;
        // Leaves the viewer for the grid rather than closing the app; the next openImage resets
        // zoom and pan.
        exitBtn.onClick = () -> {
            state = ViewState.GRID;
        };
    }

    @Override
    public com.telrolin.ui.widget.core.Screen getScreen() {
        return screen;
    }

    @Override
    public void onDestroy() {
        if (os != null) os.getDisplay().clearImageCache();
    }

    @Override
    public boolean isFullScreen() {
        return state == ViewState.VIEW;
    }

    // --- Construção da Tela (Unificada) ---

    private void buildScreen() {
        screen = new Screen();
        screen.Title = "Imagens IA";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width  = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();

        // Um único canvas desenha e trata toda a interface
        screen.addComponent(new AppCanvas(), 0, 0);
    }

    /**
     * Single widget at the origin that forwards every draw and input pass to the outer app, so all
     * state lives in the app's fields.
     */
    private class AppCanvas implements Widget {
        @Override public void render(Display d) { renderAll(d); }
        @Override public void handleInput(Input in) { handleInputAll(in); }
    }

    private void renderAll(Display d) {
        int W = d.getWidth();
        int H = d.getHeight();
        // Kept for handleMouse, which has no display to ask; until the first frame lastW is 0 and
        // mouse input is ignored.
        lastW = W; lastH = H;

        if (state == ViewState.GRID) {
            renderGrid(d, W, H);
        } else {
            renderViewer(d, W, H);
        }
    }

    private void renderGrid(Display d, int W, int H) {
        d.background(Theme.BG_BASE[0],Theme.BG_BASE[1],Theme.BG_BASE[2]);
        Theme.drawWindowHeader(d, "Imagens IA", false, W / 2);

        if (images == null || images.isEmpty()) {
            int startY = H/2 - 20;
            Label emptyTitle = new Label(0, startY, W, "Nenhuma imagem gerada pela IA encontrada");
            emptyTitle.fontName = "SansSerif"; emptyTitle.fontStyle = java.awt.Font.BOLD; emptyTitle.fontSize = 20;
            emptyTitle.color = Theme.TEXT_PRIMARY; emptyTitle.TextAlignment = 1; emptyTitle.Height = 24;
            emptyTitle.render(d);
            return;
        }

        // Three columns with 5-pixel gaps and a 10-pixel left margin: at W 960 each thumbnail is
        // 310 wide and the third ends at x 950. Rows start at 66, below the header, and H 600
        // gives 255-pixel rows.
        int thumbW = (W - 30) / COLS;
        int thumbH = (H - 90) / ROWS;
        int gridX = 10, gridY = 66;

        for (int i = 0; i < PER_PAGE; i++) {
            int idx = currentPage * PER_PAGE + i;
            if (idx >= images.size()) break;
            int col = i % COLS, row = i / COLS;
            int tx = gridX + col * (thumbW + 5);
            int ty = gridY + row * (thumbH + 5);

            // Hover: cartão pulsante; senão, sombra suave
            if (i == hoveredThumb) {
                // sin swings between -1 and 1, so the int cast of twice it lies in -2..2 and the
                // accent card grows 2 to 6 pixels past each edge, one cycle about every 940 ms,
                // moving only as frames are redrawn.
                int inflate = (int) (Math.sin(System.currentTimeMillis() / 150.0) * 2.0) + 4;
                Panel hoverPanel = new Panel(tx - inflate, ty - inflate, thumbW + inflate * 2, thumbH + inflate * 2);
                hoverPanel.radius = 14;
                hoverPanel.color = Theme.ACCENT;
                hoverPanel.alpha = 120;
                hoverPanel.bordered = false;
                hoverPanel.render(d);
            } else {
                Panel shadow = new Panel(tx + 3, ty + 3, thumbW, thumbH);
                shadow.radius = 12;
                shadow.color = new int[]{0, 0, 0};
                shadow.alpha = 60;
                shadow.bordered = false;
                shadow.render(d);
            }

            // Seleção (borda multi-ring premium)
            if (idx == selectedIndex) {
                // Two outline rings 2 and 3 pixels outside the cell mark the keyboard selection,
                // which can differ from the hovered slot.
                Panel ring1 = new Panel(tx - 2, ty - 2, thumbW + 4, thumbH + 4);
                ring1.radius = 12; ring1.filled = false; ring1.lineColor = Theme.ACCENT;
                ring1.render(d);
                Panel ring2 = new Panel(tx - 3, ty - 3, thumbW + 6, thumbH + 6);
                ring2.radius = 13; ring2.filled = false; ring2.lineColor = Theme.ACCENT;
                ring2.render(d);
            }

            // Desenha a miniatura da imagem
            String resolved = resolveForDisplay(images.get(idx));
            // Each thumbnail is stretched to the cell size.
            d.drawImage(resolved, tx, ty, thumbW, thumbH);

            // Detalhe de borda e brilho premium (Glossy Highlight)
            Panel frame = new Panel(tx, ty, thumbW, thumbH);
            frame.radius = 10; frame.filled = false; frame.lineColor = new int[]{255, 255, 255}; frame.lineAlpha = 30;
            frame.render(d);

            // Reflexo glossy no terço superior
            Panel gloss = new Panel(tx, ty, thumbW, thumbH / 3);
            gloss.radius = 10; gloss.color = new int[]{255, 255, 255}; gloss.alpha = 15; gloss.bordered = false;
            gloss.render(d);
        }

        // Paginação premium
        int pillW = 140, pillH = 32;
        // Pill centred 45 pixels above the bottom; handleMouse repeats these 140 by 32 numbers for
        // its hit tests.
        int pillX = (W - pillW) / 2, pillY = H - 45;

        Panel pillBg = new Panel(pillX, pillY, pillW, pillH);
        pillBg.radius = 16; pillBg.color = Theme.BG_GLASS; pillBg.alpha = 220;
        pillBg.render(d);

        int totalPages = totalPages();
        pagination.x = pillX; pagination.y = pillY; pagination.w = pillW; pagination.h = pillH;
        pagination.page = currentPage; pagination.pageCount = totalPages;
        pagination.render(d);
    }

    private void renderViewer(Display d, int W, int H) {
        // Fundo Preto Imersivo
        d.background(0, 0, 0);

        // Restringe o panning aos limites da imagem
        float imgW = W * zoom;
        // The image is drawn at the screen size times zoom.
        float imgH = H * zoom;

        // Example: W 800 and zoom 2 give imgW 1600, so panX is held between -800 and 0; at zoom 1
        // the image fills the width and panX becomes 0. These clamps also correct values pushed
        // out of range by keys, drags or zooming.
        if (imgW <= W) {
            panX = (W - imgW) / 2f; // Centrar horizontalmente se couber
        } else {
            if (panX > 0) panX = 0; // Trava bordas da esquerda
            if (panX < W - imgW) panX = W - imgW; // Trava bordas da direita
        }

        if (imgH <= H) {
            panY = (H - imgH) / 2f; // Centrar verticalmente se couber
        } else {
            if (panY > 0) panY = 0; // Trava bordas de cima
            if (panY < H - imgH) panY = H - imgH; // Trava bordas de baixo
        }

        // Desenha a imagem expandida dinamicamente
        if (images != null && !images.isEmpty() && selectedIndex < images.size()) {
            String resolved = resolveForDisplay(images.get(selectedIndex));
            d.drawImage(resolved, (int) panX, (int) panY, (int) imgW, (int) imgH);
        }

        // --- INDICADORES DE ROLAGEM (Scroll bars) ---
        int scrollThickness = 12;
        if (imgW > W) {
            // Bar length is the visible fraction of the width, at least 20 pixels, and its left
            // edge tracks the part hidden off the left side: W 800, imgW 1600 and panX -400 give a
            // 400-wide bar at x 200.
            float ratio = (float) W / imgW;
            int barW = Math.max(20, (int) (W * ratio));
            int barX = (int) ((-panX / imgW) * W);
            // Fundo da barra horizontal
            Panel hScrollBg = new Panel(0, H - scrollThickness, W, scrollThickness);
            hScrollBg.color = new int[]{0, 0, 0}; hScrollBg.alpha = 100;
            hScrollBg.render(d);
            // Barrinha deslizante
            Panel hScrollBar = new Panel(barX, H - scrollThickness, barW, scrollThickness);
            hScrollBar.radius = 6; hScrollBar.color = new int[]{150, 150, 150};
            hScrollBar.render(d);
        }
        if (imgH > H) {
            // Same proportions as the horizontal bar, along the height.
            float ratio = (float) H / imgH;
            int barH = Math.max(20, (int) (H * ratio));
            int barY = (int) ((-panY / imgH) * H);
            // Fundo da barra vertical
            Panel vScrollBg = new Panel(W - scrollThickness, 0, scrollThickness, H);
            vScrollBg.color = new int[]{0, 0, 0}; vScrollBg.alpha = 100;
            vScrollBg.render(d);
            // Barrinha deslizante
            Panel vScrollBar = new Panel(W - scrollThickness, barY, scrollThickness, barH);
            vScrollBar.radius = 6; vScrollBar.color = new int[]{150, 150, 150};
            vScrollBar.render(d);
        }

        // Contador no Topo Direito Premium
        String counter = (selectedIndex + 1) + " / " + (images != null ? images.size() : 0) +
                (zoom > 1.0f ? String.format(" (%.1fx)", zoom) : "");
        // Text such as "3 / 12 (2.0x)"; the zoom factor appears only above 1.
        Label counterLbl = new Label(W - 120, 34, 100, counter);
        counterLbl.fontName = "SansSerif";
        counterLbl.fontStyle = java.awt.Font.BOLD;
        counterLbl.fontSize = 14;
        counterLbl.color = Theme.TEXT_PRIMARY;
        counterLbl.TextAlignment = 3; // Direita
        counterLbl.Height = 16;
        counterLbl.render(d);

        // Barra Premium Inferior
        int barW = 260, barH = 50;
        // Bar top sits 70 pixels above the bottom; at zoom 1 handleMouse does not start a drag
        // from presses below H - 70, leaving that band to the buttons.
        int barX = (W - barW) / 2, barY = H - 70;

        Panel actionBarBg = new Panel(barX, barY, barW, barH);
        actionBarBg.radius = 25; actionBarBg.color = Theme.BG_SURFACE; actionBarBg.alpha = 210;
        actionBarBg.render(d);

        // Botão Exportar
        int btnW = 110, btnH = 32;
        // Bounds are set every frame because handleMouse hit-tests exportBtn and exitBtn with
        // whatever bounds the last render left.
        exportBtn.Left = barX + 10;
        exportBtn.Top = barY + 9;
        exportBtn.Width = btnW;
        exportBtn.Height = btnH;
        exportBtn.render(d);

        // Botão Fechar
        exitBtn.Left = barX + barW - 10 - btnW;
        exitBtn.Top = barY + 9;
        exitBtn.Width = btnW;
        exitBtn.Height = btnH;
        exitBtn.render(d);

        // Setas de Navegação Laterais Premium, só com mais de uma imagem e sem zoom
        if (images != null && images.size() > 1 && zoom == 1.0f) {
            int arrowSize = 48;
            int arrowY = (H - arrowSize) / 2;
            
            // Anterior
            IconButton prevBtn = new IconButton(20 + arrowSize / 2, arrowY + arrowSize / 2, arrowSize, "prev");
            prevBtn.color = Theme.TEXT_PRIMARY; prevBtn.hoverHaloColor = Theme.BG_SURFACE;
            prevBtn.render(d, hoveredPrevArrow);

            // Próxima
            IconButton nextBtn = new IconButton(W - 20 - arrowSize / 2, arrowY + arrowSize / 2, arrowSize, "next");
            nextBtn.color = Theme.TEXT_PRIMARY; nextBtn.hoverHaloColor = Theme.BG_SURFACE;
            nextBtn.render(d, hoveredNextArrow);
        }
    }

    // --- Input Unificado ---

    private void handleInputAll(Input in) {
        // Rato (Body)
        handleMouse(in);

        // Teclado (Atalhos)
        int key = in.getNextKey();
        // The mouse was already handled above, so a click and a key in the same pass both take
        // effect.
        if (key == 27) { // ESC
            if (state == ViewState.VIEW) state = ViewState.GRID;
            else os.exitCurrentApplication();
            return;
        }

        if (state == ViewState.VIEW) {
            // The wrap-around steps below use the list size as a modulus, so an empty list sends
            // the app back to the grid first.
            if (images == null || images.isEmpty()) {
                state = ViewState.GRID;
                return;
            }
            // Se estiver com zoom (panning interno)
            if (zoom > 1.0f) {
                // Mover o mapa via setas direcionais!
                if (in.isKeyPressed(37)) panX += 15; // LEFT
                // isKeyPressed reads held keys, so panning repeats 15 pixels every pass while an
                // arrow is held; renderViewer clamps the result.
                if (in.isKeyPressed(39)) panX -= 15; // RIGHT
                if (in.isKeyPressed(38)) panY += 15; // UP
                if (in.isKeyPressed(40)) panY -= 15; // DOWN
            } else {
                // Navegar via setas de teclado (zoom normal)
                if (key == 37) openImage((selectedIndex - 1 + images.size()) % images.size());
                // Wraps both ways: with 5 images, left from 0 opens 4 and right from 4 opens 0.
                if (key == 39) openImage((selectedIndex + 1) % images.size());
            }
        } else {
            if (images == null || images.isEmpty()) return;

            if (key == 37) { // ESQUERDA
                // Grid keys clamp instead of wrapping, and the page follows the selection, e.g.
                // index 7 moves to page 1.
                selectedIndex = Math.max(0, selectedIndex - 1);
                currentPage = selectedIndex / PER_PAGE;
            }
            if (key == 39) { // DIREITA
                selectedIndex = Math.min(images.size() - 1, selectedIndex + 1);
                currentPage = selectedIndex / PER_PAGE;
            }
            if (key == 38) { // CIMA
                selectedIndex = Math.max(0, selectedIndex - COLS);
                currentPage = selectedIndex / PER_PAGE;
            }
            if (key == 40) { // BAIXO
                // Down from the last row lands on the last image: with 6 images, index 4 goes to 5
                // rather than 7.
                if (selectedIndex + COLS < images.size()) selectedIndex += COLS;
                else selectedIndex = images.size() - 1;
                currentPage = selectedIndex / PER_PAGE;
            }
            if (key == 10) { // ENTER
                openImage(selectedIndex);
            }
        }
    }

    private void openImage(int index) {
        // Zoom and pan restart for each opened image; renderViewer recentres the image at zoom 1.
        selectedIndex = index;
        state = ViewState.VIEW;
        zoom = 1.0f; panX = 0; panY = 0;
    }

    private void handleMouse(Input in) {
        int mx = in.getMouseX(), my = in.getMouseY();
        boolean pressed = in.isMousePressed();
        int W = lastW, H = lastH;
        // No layout exists before the first frame, but the button state is still recorded so a
        // press held since then is not read as a new click.
        if (W == 0) { mouseWasPressed = pressed; return; }

        if (state == ViewState.GRID) {
            // Lógica de Grid
            int thumbW = (W-30)/COLS, thumbH = (H-90)/ROWS, gridX = 10, gridY = 66;
            int pillX = (W - 140) / 2, pillY = H - 45;
            // Rows can extend under the pill: at H 600 the second row ends at y 581 while the pill
            // starts at 555, so presses on the pill never open a thumbnail.
            boolean onPill = mx >= pillX && mx < pillX + 140 && my >= pillY && my < pillY + 32;
            int newHov = -1;
            if (images != null) {
                for (int i = 0; i < PER_PAGE; i++) {
                    int idx = currentPage*PER_PAGE + i;
                    if (idx >= images.size()) break;
                    int col = i%COLS, row = i/COLS;
                    int tx = gridX + col*(thumbW+5), ty = gridY + row*(thumbH+5);

                    if (!onPill && mx >= tx && mx < tx+thumbW && my >= ty && my < ty+thumbH) {
                        // Stores the slot on the page, 0 to 5, which renderGrid compares with its
                        // own loop counter.
                        newHov = i;
                        if (pressed && !mouseWasPressed) {
                            // openImage takes the global index, which includes the page offset.
                            openImage(idx);
                        }
                        break;
                    }
                }
            }
            hoveredThumb = newHov;

            // Paginação clique
            int totalPages = totalPages();
            pagination.page = currentPage;
            pagination.pageCount = totalPages;
            pagination.w = 140; pagination.h = 32;
            pagination.x = (W - pagination.w) / 2; pagination.y = H - 45;

            // Page changes clamp to 0 and totalPages - 1; totalPages is at least 1, so the upper
            // bound is never negative.
            if (pressed && !mouseWasPressed) {
                if (pagination.prevContains(mx, my)) {
                    currentPage = Math.max(0, currentPage - 1);
                } else if (pagination.nextContains(mx, my)) {
                    currentPage = Math.min(totalPages - 1, currentPage + 1);
                }
            }

        } else {
            // Lógica de Visualizador
            int scroll = in.getMouseScroll();
            if (scroll != 0) {
                float oldZoom = zoom;
                // A negative wheel value zooms in by 10% per notch and a positive one zooms out,
                // kept within 1x to 10x.
                if (scroll < 0) zoom *= 1.1f; // ZOOM IN
                if (scroll > 0) zoom /= 1.1f; // ZOOM OUT

                if (zoom < 1.0f) zoom = 1.0f;
                if (zoom > 10.0f) zoom = 10.0f;

                // Ajustar pivot do zoom ao redor do mouse
                panX = mx - (mx - panX) * (zoom / oldZoom);
                // Keeps the image point under the cursor fixed: with mx 400, panX 0 and zoom going
                // from 1 to 1.1, panX becomes 400 - 400*1.1 = -40.
                panY = my - (my - panY) * (zoom / oldZoom);
            }

            // Setas laterais hover e clique
            int arrowSize = 48;
            int arrowY = (H - arrowSize) / 2;
            int prevCx = 20 + arrowSize / 2;
            int nextCx = W - 20 - arrowSize / 2;
            int prevCy = arrowY + arrowSize / 2;
            int nextCy = arrowY + arrowSize / 2;

            IconButton prevBtn = new IconButton(prevCx, prevCy, arrowSize, "prev");
            IconButton nextBtn = new IconButton(nextCx, nextCy, arrowSize, "next");

            // Same condition renderViewer uses to draw the arrows, so hidden arrows neither
            // highlight nor respond to clicks.
            boolean hasMany = images != null && images.size() > 1 && zoom == 1.0f;
            hoveredPrevArrow = hasMany && prevBtn.contains(mx, my);
            hoveredNextArrow = hasMany && nextBtn.contains(mx, my);

            int scrollThickness = 12;
            float imgW = W * zoom;
            float imgH = H * zoom;
            // Scroll strips are the 12-pixel bands along the bottom and right edges, active only
            // when the image overflows that axis.
            boolean onHScroll = imgW > W && my >= H - scrollThickness;
            boolean onVScroll = imgH > H && mx >= W - scrollThickness;

            if (pressed) {
                // Each new press triggers one action, tried in order: scroll bars, buttons,
                // arrows, then dragging the image.
                if (!mouseWasPressed) {
                    if (onHScroll) {
                        isDraggingScrollH = true;
                        dragStartX = mx;
                        dragStartPanX = panX;
                    } else if (onVScroll) {
                        isDraggingScrollV = true;
                        dragStartY = my;
                        dragStartPanY = panY;
                    } else if (exportBtn.contains(mx, my)) {
                        exportBtn.Click();
                    } else if (exitBtn.contains(mx, my)) {
                        exitBtn.Click();
                    } else if (hoveredPrevArrow) {
                        // Math.max(1, ...) keeps the modulus nonzero; hoveredPrevArrow already
                        // requires more than one image.
                        openImage((selectedIndex - 1 + Math.max(1, images.size())) % Math.max(1, images.size()));
                    } else if (hoveredNextArrow) {
                        openImage((selectedIndex + 1) % Math.max(1, images.size()));
                    } else if (my < H - 70 || zoom > 1.0f) { // Click e drag na imagem
                        isDraggingMap = true;
                        dragStartX = mx; dragStartY = my;
                        dragStartPanX = panX; dragStartPanY = panY;
                    }
                } else {
                    if (isDraggingScrollH) {
                        float dx = mx - dragStartX;
                        // The bar moves in screen units, so the drag is scaled by imgW / W: with W
                        // 800 and imgW 1600, 10 pixels of mouse travel move the image 20 the
                        // opposite way.
                        panX = dragStartPanX - (dx / W) * imgW;
                    } else if (isDraggingScrollV) {
                        float dy = my - dragStartY;
                        panY = dragStartPanY - (dy / H) * imgH;
                    } else if (isDraggingMap && zoom > 1.0f) {
                        // Dragging the image moves it one to one with the mouse, and only while
                        // zoomed.
                        panX = dragStartPanX + (mx - dragStartX);
                        panY = dragStartPanY + (my - dragStartY);
                    }
                }
            } else {
                isDraggingMap = false;
                isDraggingScrollH = false;
                isDraggingScrollV = false;
            }
        }
        // Recorded after all branches so the next pass can detect a new press.
        mouseWasPressed = pressed;
    }

    // --- Auxiliares ---

    private void loadImages() {
        images.clear();
        List<com.telrolin.core.ai.AiImageEncyclopedia.Entry> entries =
                com.telrolin.core.ai.AiImageEncyclopedia.loadIndex(os.getStorage());
        for (com.telrolin.core.ai.AiImageEncyclopedia.Entry e : entries) {
            if (e.imagePath != null && !e.imagePath.isEmpty()) images.add(e.imagePath);
        }
        // Inverte a ordem do índice
        Collections.reverse(images);
        // After the reverse, the last index entry comes first; clampSelection then brings the
        // selection and page within the new list.
        clampSelection();
    }

    private void clampSelection() {
        if (images.isEmpty()) { selectedIndex = 0; currentPage = 0; return; }
        // Example: selectedIndex 10 with 4 images becomes 3; an empty list resets both to 0.
        selectedIndex = Math.max(0, Math.min(selectedIndex, images.size() - 1));
        currentPage = Math.min(currentPage, Math.max(0, totalPages() - 1));
    }

    /**
     * Ceiling division with a floor of 1: 0 images give 1 page, 6 give 1 and 7 give 2.
     */
    private int totalPages() { return Math.max(1, (images.size() + PER_PAGE - 1) / PER_PAGE); }

    private String resolveForDisplay(String virtualPath) {
        // DesktopStorage maps a storage path to a real file and returns its absolute path; with
        // any other storage the path reaches the display unchanged.
        if (os.getStorage() instanceof DesktopStorage)
            return ((DesktopStorage) os.getStorage()).resolve(virtualPath).toAbsolutePath().toString();
        return virtualPath;
    }

    private void exportCurrentFile() {
        if (images.isEmpty() || selectedIndex >= images.size()) return;
        // The path is read before the thread starts, so changing the selection while the dialog is
        // open does not change what is exported.
        final String virtualPath = images.get(selectedIndex);
        // The save dialog blocks until it is closed, so it runs off the input thread.
        new Thread(() -> {
            try {
                String absPath = resolveForDisplay(virtualPath);
                java.io.File file = new java.io.File(absPath);
                // If the file is missing, the method ends with no dialog and no notification.
                if (file.exists()) {
                    java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Exportar para o Computador", java.awt.FileDialog.SAVE);
                    fd.setFile(file.getName());
                    fd.setVisible(true);
                    // getFile is null when the dialog is cancelled, so nothing is copied.
                    if (fd.getFile() != null) {
                        String path = fd.getDirectory() + fd.getFile();
                        // An existing file at the chosen path is overwritten; any failure in this
                        // block shows the error notification.
                        java.nio.file.Files.copy(file.toPath(), java.nio.file.Paths.get(path), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        os.showNotification("Imagem exportada com sucesso.");
                    }
                }
            } catch (Exception e) { os.showNotification("Erro ao exportar a imagem."); }
        }).start();
    }
}
