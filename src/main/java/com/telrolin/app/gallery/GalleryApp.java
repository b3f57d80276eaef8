/*
 * Shows the pictures in the user's image folder as a paged 3-by-2 thumbnail grid and as a
 * full-screen viewer with cursor-anchored zoom, panning, export and deletion, plus a
 * password-gated vault that adds encrypted .sec files to the list. A single AppCanvas widget sends
 * each frame's drawing to renderAll and each input pass to handleInputAll, and both branch on the
 * GRID/VIEW state and on the two modal flags. Rendering records the display size and positions the
 * shared widgets, and handleMouse reuses those sizes and positions for hit-testing, so a frame
 * must be drawn before clicks are recognised. Encrypted images are decrypted on demand into
 * temporary .dec copies whose paths are kept in tempFiles and deleted when the vault is locked,
 * when an image is deleted, or when the app is destroyed.
 */
package com.telrolin.app.gallery;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.system.CryptoUtils;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.IconButton;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.navigation.Pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static com.telrolin.ui.theme.Theme.ACCENT;
import static com.telrolin.ui.theme.Theme.BG_BASE;
import static com.telrolin.ui.theme.Theme.BG_GLASS;
import static com.telrolin.ui.theme.Theme.BG_SURFACE;
import static com.telrolin.ui.theme.Theme.GREEN;
import static com.telrolin.ui.theme.Theme.TEXT_MUTED;
import static com.telrolin.ui.theme.Theme.TEXT_PRIMARY;
import static com.telrolin.ui.theme.Theme.TEXT_SECONDARY;

/**
 * Galeria de Imagens.
 *
 * Grade de miniaturas 3×2 com paginação, navegação entre imagens,
 * zoom livre com pan e cofre criptografado (.sec → .dec temporário).
 */
public class GalleryApp implements Application {

    /**
     * Set in init; every storage, display and notification call goes through it, so the methods
     * that touch storage depend on init having run first.
     */
    private OperatingSystem os;

    /**
     * Storage paths of the listed images in listing order, except that openImageDirectly can
     * insert at the front; indexes into it are global across pages.
     */
    private List<String> images = new ArrayList<>();
    /**
     * Global index of the highlighted or opened image; clampSelection pulls it back into range
     * whenever the list shrinks.
     */
    private int selectedIndex = 0;
    /**
     * Zero-based grid page; its first thumbnail is the image at currentPage * PER_PAGE.
     */
    private int currentPage   = 0;
    /**
     * While true, loadImages also lists .sec files; only a correct password in
     * handlePasswordSubmit flips it.
     */
    private boolean vaultUnlocked = false;
    /**
     * Decrypted temporary copies created by resolveForDisplay. The set is synchronized because
     * exportCurrentFile resolves paths on a background thread while the render loop adds and
     * clears entries, and a set keeps repeated frames from recording the same path twice.
     */
    private final Set<String> tempFiles = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Modal flags: while showPasswordPrompt is set every key goes to handlePasswordUpdate, and
     * while showDeleteConfirm is set only the confirm and cancel keys are read.
     */
    private boolean showPasswordPrompt = false;
    /**
     * Built up one character at a time; cleared each time the vault button opens the prompt.
     */
    private String  typedPassword      = "";
    private boolean passwordError      = false;
    private boolean showDeleteConfirm  = false;

    /**
     * GRID shows thumbnails; VIEW shows one image and makes isFullScreen return true.
     */
    private enum ViewState { GRID, VIEW }
    private ViewState state = ViewState.GRID;

    private static final int COLS     = 3;
    private static final int ROWS     = 2;
    /**
     * Six thumbnails per page, used for all page math; for example image 13 sits on page 13 / 6 =
     * 2, slot 1.
     */
    private static final int PER_PAGE = COLS * ROWS;

    // ── Estado do Canvas ──
    private int lastW, lastH;
    /**
     * Slot within the current page (0 to 5) under the cursor, not a global index; -1 when no
     * thumbnail is hovered.
     */
    private int hoveredThumb = -1;
    /**
     * Button state from the previous pass, so a click fires once on the press edge rather than on
     * every pass while the button is held.
     */
    private boolean mouseWasPressed = false;
    /**
     * Arrow hover flags are computed in handleMouse and only read by renderViewer to draw the
     * halo.
     */
    private boolean hoveredPrevArrow = false;
    private boolean hoveredNextArrow = false;

    /**
     * One pagination widget reused on every pass; renderGrid and handleMouse both rewrite its
     * geometry and page fields before using it.
     */
    private final Pagination pagination = new Pagination(0, 0, 140);

    // Widgets do modal de senha (prompt do cofre)
    private final TextField passwordField = new TextField(0, 0, 0, 0);

    // ── Estado do Zoom ───────────────────────────────────────────────
    private float zoom = 1.0f;
    /**
     * Top-left corner of the zoomed image on screen; renderViewer clamps it so that, once zoomed,
     * it stays zero or negative.
     */
    private float panX = 0, panY = 0;
    /**
     * A single press starts at most one of the three drag modes, and releasing the button clears
     * all of them.
     */
    private boolean isDraggingMap = false;
    private boolean isDraggingScrollV = false;
    private boolean isDraggingScrollH = false;
    /**
     * Cursor and pan at the start of a drag, so each pass recomputes the pan from these anchors
     * instead of adding up per-pass deltas.
     */
    private int dragStartX = 0, dragStartY = 0;
    private float dragStartPanX = 0, dragStartPanY = 0;

    // ── Widgets da toolbar e modal (framework) ───────────────────────
    private final Button vaultBtn     = new Button(0, 26, 90, 24, "Cofre",     BG_GLASS, TEXT_PRIMARY);
    /**
     * Left is overwritten by renderGrid on every pass from the display width; only the size, label
     * and colours given here persist.
     */
    private final Button importBtn    = new Button(0, 26, 100, 24, "Importar", BG_GLASS, TEXT_PRIMARY);
    /**
     * renderViewer overwrites the position and size of both viewer buttons on every pass, so the
     * constructor values only supply the label and colours.
     */
    private final Button exportBtn    = new Button(0, 0, 110, 32, "Exportar",  ACCENT,   new int[]{255,255,255});
    private final Button exitBtn      = new Button(0, 0,  90, 32, "Voltar",    BG_GLASS, TEXT_PRIMARY);
    /**
     * Drawn only in the empty grid, where renderGrid centres it below the empty-state text.
     */
    private final Button bigImportBtn = new Button(0, 0, 160, 36, "Importar Fotos", ACCENT, new int[]{255,255,255});


    /**
     * Trash icon in the viewer action bar; renderViewer sets its centre and size, and handleMouse
     * hit-tests it.
     */
    private final IconButton deleteBtn = new IconButton(0, 0, 34, "trash");
    /**
     * Computed in handleMouse; it also decides whether a press opens the delete confirmation.
     */
    private boolean hoveredDeleteBtn = false;

    // ──────────────────────────────────────────────────────────────────
    //  Ciclo de vida
    // ──────────────────────────────────────────────────────────────────

    private Screen screen;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        // loadImages lists files through os.getStorage(), so os has to be assigned before this
        // call.
        loadImages();
        wireButtonCallbacks();
        // buildScreen reads the display size, so the Screen takes the display's dimensions at
        // launch.
        buildScreen();
    }

    /**
     * Registra os callbacks dos botões e define seus estilos.
     */
    private void wireButtonCallbacks() {
        // ── Header: botão Cofre ──────────────────────────────────────
        vaultBtn.arc     = 12;
        vaultBtn.fontSize = 12;
        // Opening the prompt always starts from an empty password with no error ring, whether the
        // vault is about to be unlocked or locked again.
        vaultBtn.onClick = () -> {
            showPasswordPrompt = true;
            typedPassword      = "";
            passwordError      = false;
        };

        // ── Header: botão Importar ───────────────────────────────────
        importBtn.arc      = 12;
        importBtn.fontSize = 12;
        // Import is handed to the file manager; see openImport.
        importBtn.onClick  = this::openImport;

        // ── Viewer: botão Exportar ───────────────────────────────────
        exportBtn.arc      = 16;
        exportBtn.fontSize = 13;
        exportBtn.onClick  = this::exportCurrentFile;

        // ── Viewer: botão Voltar ─────────────────────────────────────
        exitBtn.arc      = 16;
        exitBtn.fontSize = 13;
        // Going back to the grid keeps selectedIndex, so the same thumbnail stays ringed.
        exitBtn.onClick  = () -> state = ViewState.GRID;

        // Red tint for both the trash icon and its hover halo.
        deleteBtn.hoverHaloColor = new int[]{220, 60, 60};
        deleteBtn.color = new int[]{220, 60, 60};

        // ── Grid vazia: botão Importar Fotos ─────────────────────────
        bigImportBtn.arc      = 18;
        bigImportBtn.fontSize = 14;
        bigImportBtn.onClick  = this::openImport;
    }

    /**
     * Constrói e armazena a Screen raiz. O conteúdo principal (toolbar,
     * grade, viewer e modais) é desenhado por renderAll / renderGrid /
     * renderViewer, via um único AppCanvas que delega para eles.
     */
    private void buildScreen() {
        screen = new Screen();
        screen.Title       = "Galeria";
        screen.TitleVisible = false; // título é desenhado pelo renderGrid
        screen.BackgroundColor = BG_BASE;
        // These sizes are taken once here, while renderAll reads the live display size on every
        // frame for its layout.
        screen.Width  = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();

        // One canvas widget draws and handles everything, so the Screen's own component layout
        // positions nothing else.
        screen.addComponent(new AppCanvas(), 0, 0);
    }

    /** Delega para renderAll/handleInputAll — ver buildScreen. */
    private class AppCanvas implements Widget {
        @Override public void render(Display d)    { renderAll(d); }
        @Override public void handleInput(Input in) { handleInputAll(in); }
    }

    @Override public Screen getScreen() { return screen; }

    @Override
    public void onDestroy() {
        // The os check covers destruction before init; the decrypted temporary files are deleted
        // together with the image cache.
        if (os != null) { os.getDisplay().clearImageCache(); clearTempFiles(); }
    }

    /**
     * Requests full screen only while a single image is being viewed.
     */
    @Override
    public boolean isFullScreen() { return state == ViewState.VIEW; }

    // ══════════════════════════════════════════════════════════════════
    //  Renderização base (delega tudo para os renders separados)
    // ══════════════════════════════════════════════════════════════════

    private void renderAll(Display d) {
        int W = d.getWidth(), H = d.getHeight();
        // Saved for handleMouse, which runs outside render and needs the same dimensions to
        // hit-test what was drawn.
        lastW = W; lastH = H;

        // Each modal belongs to one state and is drawn after that state's base view so it sits on
        // top.
        if (state == ViewState.GRID) {
            renderGrid(d, W, H);
            if (showPasswordPrompt) renderPasswordPrompt(d, W, H);
        } else {
            renderViewer(d, W, H);
            if (showDeleteConfirm) renderDeleteConfirm(d, W, H);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  Grade de miniaturas
    // ══════════════════════════════════════════════════════════════════

    private void renderGrid(Display d, int W, int H) {
        d.background(BG_BASE[0], BG_BASE[1], BG_BASE[2]);

        // Layout da toolbar: Importar antes do Cofre
        final int vaultX = W - 100;
        // The header buttons are right-aligned: with W = 800 the vault button sits at x 700 and
        // the import button at 590.
        final int impX   = vaultX - 110;

        // Área entre a borda esquerda do header e o botão Importar
        final int leftOffset  = 80;
        // The title is centred between x 80 and the import button; with W = 800 that gives 80 +
        // 510 / 2 = 335.
        final int titleCenterX = leftOffset + (impX - leftOffset) / 2;

        // ── Cabeçalho ────────────────────────────────────────────────
        Theme.drawWindowHeader(d, "Galeria", false, titleCenterX);

        // Botão do cofre
        vaultBtn.Left = vaultX; vaultBtn.Top = 26;
        // The label and fill follow the vault state on every frame, switching to "Aberto" on GREEN
        // once it is unlocked.
        vaultBtn.Text = vaultUnlocked ? "Aberto" : "Cofre";
        vaultBtn.BackgroundColor = vaultUnlocked ? GREEN : BG_GLASS;
        vaultBtn.render(d);

        // Botão importar
        importBtn.Left = impX; importBtn.Top = 26;
        importBtn.render(d);

        // ── Conteúdo ──────────────────────────────────────────────────
        if (images == null || images.isEmpty()) {
            // Estado vazio
            final int blockH = 108;
            // Centres the title, subtitle and button block vertically: H = 600 gives startY 246,
            // the subtitle at 280 and the button at 318.
            final int startY = (H - blockH) / 2;

            Label emptyTitle = new Label(0, startY, W, "Nenhuma foto encontrada");
            emptyTitle.fontName   = "SansSerif";
            emptyTitle.fontStyle  = java.awt.Font.BOLD;
            emptyTitle.fontSize   = 20;
            emptyTitle.color      = TEXT_PRIMARY;
            // Alignment 1 centres the text across the full width W.
            emptyTitle.TextAlignment = 1;
            emptyTitle.Height = 24;
            emptyTitle.render(d);

            Label emptySub = new Label(0, startY + 34, W, "Importe fotos do computador para a sua galeria");
            emptySub.fontName   = "SansSerif";
            emptySub.fontStyle  = java.awt.Font.PLAIN;
            emptySub.fontSize   = 14;
            emptySub.color      = TEXT_MUTED;
            emptySub.TextAlignment = 1;
            emptySub.Height = 18;
            emptySub.render(d);

            // Centring uses the button's own width, which is 160 as constructed.
            bigImportBtn.Left = (W - bigImportBtn.Width) / 2;
            bigImportBtn.Top  = startY + 72;
            bigImportBtn.render(d);
            // With nothing to show, both the grid and the pagination pill are skipped.
            return;
        }

        // Three columns and two rows with 5-pixel gutters: W = 800 and H = 600 give 256-by-255
        // thumbnails, and the 30 and 90 leave margins plus room for the header and the pagination
        // pill.
        int thumbW = (W - 30) / COLS;
        int thumbH = (H - 90) / ROWS;
        int gridX  = 10;
        // handleMouse recomputes these origins and sizes with the same formulas; changing one side
        // without the other misaligns clicks.
        int gridY  = 66;

        // ── Miniaturas ────────────────────────────────────────────────
        for (int i = 0; i < PER_PAGE; i++) {
            int idx = currentPage * PER_PAGE + i;
            // The last page can be partial; for example 7 images leave a single thumbnail on page
            // 1.
            if (idx >= images.size()) break;

            int col = i % COLS;
            int row = i / COLS;
            // Column 2 at W = 800 starts at 10 + 2 * 261 = 532 and ends at 788.
            int tx  = gridX + col * (thumbW + 5);
            int ty  = gridY + row * (thumbH + 5);

            Panel hoverPanel;
            if (i == hoveredThumb) {
                // Pulsing inflation: the sine times 2 truncates to -2..2, so the halo grows
                // between 2 and 6 pixels around the hovered thumbnail.
                int inflate = (int)(Math.sin(System.currentTimeMillis() / 150.0) * 2.0) + 4;
                hoverPanel = new Panel(tx - inflate, ty - inflate, thumbW + inflate*2, thumbH + inflate*2);
                hoverPanel.radius = 14;
                hoverPanel.color = ACCENT;
                hoverPanel.alpha = 120;
                hoverPanel.bordered = false;
            } else {
                // Thumbnails that are not hovered get a faint shadow offset 3 pixels down and
                // right instead.
                hoverPanel = new Panel(tx + 3, ty + 3, thumbW, thumbH);
                hoverPanel.radius = 12;
                hoverPanel.color = new int[]{0, 0, 0};
                hoverPanel.alpha = 60;
                hoverPanel.bordered = false;
            }
            hoverPanel.render(d);

            // Anel de seleção com glow
            if (idx == selectedIndex) {
                // Two nested outlines, 2 and 3 pixels out, form the selection ring; because
                // selection is global, the ring only appears on the page that holds selectedIndex.
                Panel ring1 = new Panel(tx - 2, ty - 2, thumbW + 4, thumbH + 4);
                ring1.radius = 12; ring1.filled = false; ring1.lineColor = ACCENT;
                ring1.render(d);

                Panel ring2 = new Panel(tx - 3, ty - 3, thumbW + 6, thumbH + 6);
                ring2.radius = 13; ring2.filled = false; ring2.lineColor = ACCENT;
                ring2.render(d);
            }

            // Resolve o caminho (arquivos .sec são descriptografados na pasta Temp)
            String resolved = resolveForDisplay(images.get(idx));
            // For .sec entries this draws the decrypted temporary copy, and the first draw of each
            // such entry triggers the decryption.
            d.drawImage(resolved, tx, ty, thumbW, thumbH);


            // Borda sutil
            Panel frame = new Panel(tx, ty, thumbW, thumbH);
            frame.radius = 10; frame.filled = false;
            frame.lineColor = new int[]{255, 255, 255}; frame.lineAlpha = 30;
            frame.render(d);

            // Brilho sutil no terço superior
            Panel gloss = new Panel(tx, ty, thumbW, thumbH / 3);
            gloss.radius = 10; gloss.color = new int[]{255, 255, 255};
            gloss.alpha = 15; gloss.bordered = false;
            gloss.render(d);

            // Legenda com o nome ao passar o mouse
            if (i == hoveredThumb) {
                int capH  = 20;
                // The caption strip covers the bottom 20 pixels of the hovered thumbnail.
                Panel nameCap = new Panel(tx, ty + thumbH - capH, thumbW, capH);
                nameCap.radius = 10; nameCap.color = new int[]{0, 0, 0};
                nameCap.alpha = 140; nameCap.bordered = false;
                nameCap.render(d);

                // The text is inset 6 pixels on each side, and long names arrive already shortened
                // to 28 characters.
                Label nameLbl = new Label(tx + 6, ty + thumbH - capH + 3, thumbW - 12,
                                          getDisplayNameForImage(idx));
                nameLbl.fontName  = "SansSerif";
                nameLbl.fontStyle = java.awt.Font.PLAIN;
                nameLbl.fontSize  = 11;
                nameLbl.color     = new int[]{255, 255, 255};
                nameLbl.Height    = 14;
                nameLbl.render(d);
            }
        }

        // ── Barra de paginação ────────────────────────────────────────
        int pillW = 140, pillH = 32;
        int pillX = (W - pillW) / 2;
        // The pill sits 45 pixels above the bottom edge; handleMouse tests the same 140-by-32 box
        // so that a click on the pill does not also hit a thumbnail underneath.
        int pillY = H - 45;

        Panel pillBg = new Panel(pillX, pillY, pillW, pillH);
        pillBg.radius = 16; pillBg.color = BG_GLASS; pillBg.alpha = 220;
        pillBg.render(d);

        // Atualiza coordenadas caso a janela tenha sido redimensionada.
        // currentPage já foi atualizado pelo handleMouse (fora do render).
        int totalPages = totalPages();
        // The geometry is reassigned on every frame, so a resized display moves the pill.
        pagination.x = pillX; pagination.y = pillY;
        pagination.w = pillW; pagination.h = pillH;
        pagination.page = currentPage;
        pagination.pageCount = totalPages;
        pagination.render(d);
    }

    // ══════════════════════════════════════════════════════════════════
    //  Visualizador em tela cheia
    // ══════════════════════════════════════════════════════════════════

    private void renderViewer(Display d, int W, int H) {
        d.background(0, 0, 0);

        // 0. Limita o pan às bordas
        float imgW = W * zoom;
        // The image is stretched to the display size times zoom, so at zoom 1 it fills the screen
        // exactly whatever its own proportions.
        float imgH = H * zoom;
        
        // Clamping happens here, so keyboard, wheel and drag updates may overshoot and are
        // corrected on the next frame. At W = 800 and zoom 2, imgW is 1600 and panX is held within
        // -800..0; at zoom 1 the centring gives panX 0.
        if (imgW <= W) {
            panX = (W - imgW) / 2f; // Centraliza se menor que a tela
        } else {
            if (panX > 0) panX = 0; // Trava esquerda
            if (panX < W - imgW) panX = W - imgW; // Trava direita
        }
        
        if (imgH <= H) {
            panY = (H - imgH) / 2f; // Centraliza se menor que a tela
        } else {
            if (panY > 0) panY = 0; // Trava topo
            if (panY < H - imgH) panY = H - imgH; // Trava baixo
        }

        // 1. Imagem redimensionada pelo zoom
        if (images != null && !images.isEmpty() && selectedIndex < images.size()) {
            // selectedIndex is checked against the size because deletions can shrink the list.
            d.drawImage(resolveForDisplay(images.get(selectedIndex)), (int)panX, (int)panY, (int)imgW, (int)imgH);
        }

        // 2. Barras de rolagem quando há zoom
        int scrollThickness = 12;
        if (imgW > W) { // Barra Horizontal
            // The bar length is the visible fraction: zoom 2 on W = 800 gives a ratio of 0.5 and a
            // 400-pixel bar, and the bar is never shorter than 20 pixels.
            float ratio = (float)W / imgW;
            int barW = Math.max(20, (int)(W * ratio));
            // The bar offset maps the hidden left part of the image onto the screen width: panX
            // -400 with imgW 1600 puts the bar at x 200.
            int barX = (int)((-panX / imgW) * W);
            Panel hScrollBg = new Panel(0, H - scrollThickness, W, scrollThickness);
            hScrollBg.color = new int[]{0, 0, 0}; hScrollBg.alpha = 100; hScrollBg.render(d);
            Panel hScrollBar = new Panel(barX, H - scrollThickness, barW, scrollThickness);
            hScrollBar.radius = 6; hScrollBar.color = new int[]{150, 150, 150}; hScrollBar.render(d);
        }
        if (imgH > H) { // Barra Vertical
            float ratio = (float)H / imgH;
            int barH = Math.max(20, (int)(H * ratio));
            // The vertical bar uses the same mapping along the right edge.
            int barY = (int)((-panY / imgH) * H);
            Panel vScrollBg = new Panel(W - scrollThickness, 0, scrollThickness, H);
            vScrollBg.color = new int[]{0, 0, 0}; vScrollBg.alpha = 100; vScrollBg.render(d);
            Panel vScrollBar = new Panel(W - scrollThickness, barY, scrollThickness, barH);
            vScrollBar.radius = 6; vScrollBar.color = new int[]{150, 150, 150}; vScrollBar.render(d);
        }

        // 3. HUD de Contador no Topo Direita
        String counter = (selectedIndex + 1) + " / " + (images != null ? images.size() : 0)
                       + (zoom > 1.0f ? String.format(" (%.1fx)", zoom) : "");
        // The counter is 1-based and gains the zoom factor with one decimal once zoomed, for
        // example "3 / 10 (2.1x)".
        Label counterLbl = new Label(W - 120, 34, 100, counter);
        counterLbl.fontName  = "SansSerif";
        counterLbl.fontStyle = java.awt.Font.BOLD;
        counterLbl.fontSize  = 14;
        counterLbl.color     = TEXT_PRIMARY;
        counterLbl.TextAlignment = 3;
        counterLbl.Height    = 16;
        counterLbl.render(d);

        // 3b. Nome do arquivo centralizado no topo
        String fileName = getDisplayNameForImage(selectedIndex);
        // An empty name means selectedIndex is out of range, and then no title is drawn.
        if (!fileName.isEmpty()) {
            Label nameLbl = new Label(20, 30, W - 160, fileName);
            nameLbl.fontName = "SansSerif";
            nameLbl.fontStyle = java.awt.Font.PLAIN;
            nameLbl.fontSize = 13;
            nameLbl.color = TEXT_SECONDARY;
            nameLbl.TextAlignment = 1; // Centro
            nameLbl.Height = 18;
            nameLbl.render(d);
        }

        // 4. Barra de ações: Voltar, Exportar e lixeira
        int btnW = 100, btnH = 32, btnGap = 8, delSize = 34;
        // The bar holds two 100-pixel buttons, two 8-pixel gaps, the 34-pixel trash icon and 10
        // pixels of padding on each side, 270 pixels in all, so at W = 800 it starts at x 265.
        int barW = (btnW * 2) + (btnGap * 2) + delSize + 20;
        int barH = 50;
        int barX = (W - barW) / 2;
        // The bar top at H - 70 matches the threshold in handleMouse, where at zoom 1 a press
        // below it does not start a map drag.
        int barY = H - 70;
        
        Panel actionBarBg = new Panel(barX, barY, barW, barH);
        actionBarBg.radius = 25; actionBarBg.color = BG_SURFACE;
        actionBarBg.alpha = 210; actionBarBg.render(d);
        
        // Positions are written on every frame because handleMouse hit-tests these same button
        // objects.
        exitBtn.Left = barX + 10; exitBtn.Top = barY + 9; exitBtn.Width = btnW; exitBtn.Height = btnH; exitBtn.render(d);
        exportBtn.Left = exitBtn.Left + btnW + btnGap; exportBtn.Top = barY + 9; exportBtn.Width = btnW; exportBtn.Height = btnH; exportBtn.render(d);
        
        // The icon is placed by its centre, as the half-size offsets here and for the arrows show:
        // at W = 800 the centre lands at 383 + 108 + 17 = 508.
        deleteBtn.x = exportBtn.Left + btnW + btnGap + delSize/2;
        deleteBtn.y = barY + barH / 2;
        deleteBtn.size = delSize;
        deleteBtn.render(d, hoveredDeleteBtn);

        // 5. Setas de navegação laterais
        if (images != null && images.size() > 1 && zoom == 1.0f) {
            // Arrows are drawn only at zoom 1 with more than one image; once zoomed, the arrow
            // keys and drags pan instead.
            int arrowSize = 48;
            int arrowY    = (H - arrowSize) / 2;

            // A new IconButton is built on each frame, and handleMouse builds matching ones at the
            // same centres for hit-testing.
            IconButton prevBtn = new IconButton(20 + arrowSize/2, arrowY + arrowSize/2, arrowSize, "prev");
            prevBtn.color = TEXT_PRIMARY;
            prevBtn.hoverHaloColor = BG_SURFACE;
            prevBtn.render(d, hoveredPrevArrow);

            IconButton nextBtn = new IconButton(W - 20 - arrowSize/2, arrowY + arrowSize/2, arrowSize, "next");
            nextBtn.color = TEXT_PRIMARY;
            nextBtn.hoverHaloColor = BG_SURFACE;
            nextBtn.render(d, hoveredNextArrow);
        }

        // Hover e cliques são tratados em handleMouse; nenhum
        // .Click() nem .contains() mora no render.
    }

    // ══════════════════════════════════════════════════════════════════
    //  Modal de senha
    // ══════════════════════════════════════════════════════════════════

    /**
     * Renderiza o modal de senha do cofre.
     * O Modal do framework cuida do overlay e da moldura; o campo de
     * texto é reposicionado a cada frame a partir da posição do Modal.
     */
    private void renderPasswordPrompt(Display d, int W, int H) {
        // The Modal is rebuilt on every frame from the display size, and its x, y and w drive the
        // layout of the field below.
        Modal modal = new Modal(W, H, 300, 100, "Senha do Cofre:");
        modal.render(d);

        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;

        // Campo de texto
        passwordField.x       = mX + 16;
        passwordField.y       = mY + 36;
        passwordField.w       = mW - 32;
        passwordField.h       = 24;
        passwordField.arc     = 6;
        // The field only displays typedPassword; keystrokes are gathered by handlePasswordUpdate,
        // not by the field itself.
        passwordField.value   = typedPassword;
        passwordField.masked  = true;
        passwordField.focused = true;
        passwordField.render(d);

        // Borda vermelha sobre o campo com erro
        if (passwordError) {
            // Uses the same rectangle as the field and is drawn on top after a wrong password,
            // until the next edit clears the error.
            Panel errorRing = new Panel(mX + 16, mY + 36, mW - 32, 24);
            errorRing.radius    = 6;
            errorRing.filled    = false;
            errorRing.lineColor = new int[]{255, 100, 100};
            errorRing.render(d);
        }

        modal.renderHint(d, "Enter pra ir ou Esc pra voltar");
    }

    private void renderDeleteConfirm(Display d, int W, int H) {
        // When no name is available, the message falls back to a generic warning.
        String name = getDisplayNameForImage(selectedIndex);
        Modal modal = new Modal(W, H, 300, 120, "Excluir esta foto?");
        modal.titleColor = new int[]{220, 60, 60};
        modal.render(d);

        Label msg = new Label(modal.x + 16, modal.y + 32, modal.w - 32,
            name.isEmpty() ? "Essa ação não pode ser desfeita." : name + " será apagada para sempre.");
        msg.fontName = "SansSerif"; msg.fontStyle = java.awt.Font.PLAIN;
        msg.fontSize = 12; msg.color = TEXT_PRIMARY; msg.Height = 34;
        msg.render(d);

        modal.renderHint(d, "Enter pra excluir • Esc pra cancelar");
    }

    // ══════════════════════════════════════════════════════════════════
    //  Input
    // ══════════════════════════════════════════════════════════════════

    private void handleInputAll(Input in) {
        // Mouse input is handled on every pass before the modal checks below, which only gate the
        // keyboard.
        handleMouse(in);

        // While the password prompt is open, every key goes to the prompt and the rest of the
        // keyboard handling is skipped.
        if (showPasswordPrompt) { handlePasswordUpdate(in); return; }

        if (showDeleteConfirm) {
            // The confirmation consumes one key per pass: Escape cancels, Enter deletes, and any
            // other key leaves the modal up.
            int dKey = in.getNextKey();
            if (dKey == 27) showDeleteConfirm = false;
            else if (dKey == 10) deleteCurrentImage();
            return;
        }

        int key = in.getNextKey();
        // Escape steps back one level: from the viewer to the grid, and from the grid out of the
        // app.
        if (key == 27) {
            if (state == ViewState.VIEW) state = ViewState.GRID;
            else os.exitCurrentApplication();
            return;
        }

        if (state == ViewState.VIEW) {
            // An empty list leaves nothing to view, so the state falls back to the grid.
            if (images == null || images.isEmpty()) { state = ViewState.GRID; return; }
            
            if (key == 127) { showDeleteConfirm = true; return; } // Tecla Delete
            
            // When zoomed, held keys are polled with isKeyPressed, so panning repeats by 15 pixels
            // on every pass; when not zoomed, the queued key is used so that one press moves
            // exactly one image.
            if (zoom > 1.0f) {
                // Se ampliado: Setas rolam a vista livremente
                if (in.isKeyPressed(37)) panX += 15;
                if (in.isKeyPressed(39)) panX -= 15;
                if (in.isKeyPressed(38)) panY += 15;
                if (in.isKeyPressed(40)) panY -= 15;
            } else {
                // Se não ampliado: Setas navegam entre as imagens
                if (key == 37) openImage((selectedIndex - 1 + images.size()) % images.size());
                // Both directions wrap around; from index 0 the previous key opens the last image
                // through (0 - 1 + size) % size.
                if (key == 39) openImage((selectedIndex + 1) % images.size());
            }
        } else {
            // In the grid the arrows move the selection without wrapping and keep the page in step
            // with it.
            if (images == null || images.isEmpty()) return;
            if (key == 37) { selectedIndex = Math.max(0, selectedIndex - 1); currentPage = selectedIndex / PER_PAGE; }
            if (key == 39) { selectedIndex = Math.min(images.size() - 1, selectedIndex + 1); currentPage = selectedIndex / PER_PAGE; }
            if (key == 38) { selectedIndex = Math.max(0, selectedIndex - COLS); currentPage = selectedIndex / PER_PAGE; }
            // Down clamps to the last image when a full row step would overshoot: with 7 images,
            // index 5 goes to 6, which is on page 1.
            if (key == 40) { if (selectedIndex + COLS < images.size()) selectedIndex += COLS; else selectedIndex = images.size()-1; currentPage = selectedIndex / PER_PAGE; }
            // Enter opens the selected image in the viewer.
            if (key == 10) openImage(selectedIndex);
        }
    }

    /**
     * Every opening, by key, click, arrow or after a deletion, resets zoom and pan so the viewer
     * starts fitted to the screen.
     */
    private void openImage(int index) {
        selectedIndex = index;
        state = ViewState.VIEW;
        zoom = 1.0f; panX = 0; panY = 0; // Reseta o zoom ao abrir uma foto
    }

    /**
     * Puts the path at the front of the list if it is not already there, then opens it; an
     * insertion shifts every existing index by one.
     */
    public void openImageDirectly(String path) {
        if (images == null) images = new ArrayList<>();
        if (!images.contains(path)) images.add(0, path);
        // indexOf finds the path whether it was just inserted at 0 or was already listed.
        openImage(images.indexOf(path));
    }

    private void handlePasswordUpdate(Input in) {
        // The key code and the typed character are both read on each pass, because Enter and
        // Backspace are accepted in either form.
        int key = in.getNextKey();
        char c  = in.getNextChar();

        if (key == 27) { showPasswordPrompt = false; return; }
        // On a wrong password the prompt stays open; see handlePasswordSubmit.
        if (key == 10 || c == '\n' || c == '\r') { handlePasswordSubmit(); return; }

        // Backspace removes the last character and clears the error ring, and does nothing to an
        // empty password.
        if (key == 8 || c == '\b' || c == '\u007f') {
            if (typedPassword.length() > 0) typedPassword = typedPassword.substring(0, typedPassword.length() - 1);
            passwordError = false; return;
        }

        // Only printable characters are appended; control characters and DEL are ignored.
        if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
            typedPassword += c;
            passwordError = false;
        }
    }

    private void handleMouse(Input in) {
        int mx = in.getMouseX(), my = in.getMouseY();
        boolean pressed = in.isMousePressed();
        // Uses the size recorded by the last render rather than the display, so the hit boxes
        // match what was drawn.
        int W = lastW;
        int H = lastH;

        // Before the first render there is no layout to hit-test, so only the button state is
        // recorded, which also keeps a press held across that first frame from counting as a
        // click.
        if (W == 0) { mouseWasPressed = pressed; return; }

        if (state == ViewState.GRID) {
            // Header: Cofre (botão) e depois Importar
            if (pressed && !mouseWasPressed && vaultBtn.contains(mx, my)) {
                // Each header button returns right after its click, so one press triggers at most
                // one action.
                vaultBtn.Click();
                mouseWasPressed = pressed;
                return;
            }
            if (pressed && !mouseWasPressed && importBtn.contains(mx, my)) {
                importBtn.Click();
                mouseWasPressed = pressed;
                return;
            }

            // Estado vazio: botão "Importar Fotos" centralizado
            if ((images == null || images.isEmpty())
                    && pressed && !mouseWasPressed && bigImportBtn.contains(mx, my)) {
                bigImportBtn.Click();
                mouseWasPressed = pressed;
                return;
            }

            // Grade de miniaturas
            int thumbW = (W - 30) / COLS;
            // Must mirror renderGrid's layout; onPill stops a click on the pagination pill from
            // also opening a thumbnail underneath it.
            int thumbH = (H - 90) / ROWS;
            int gridX  = 10, gridY = 66;
            int pillX = (W - 140) / 2, pillY = H - 45;
            boolean onPill = mx >= pillX && mx < pillX + 140 && my >= pillY && my < pillY + 32;
            int newHov = -1;

            if (images != null) {
                for (int i = 0; i < PER_PAGE; i++) {
                    int idx = currentPage * PER_PAGE + i;
                    if (idx >= images.size()) break;

                    int col = i % COLS, row = i / COLS;
                    int tx  = gridX + col * (thumbW + 5);
                    int ty  = gridY + row * (thumbH + 5);

                    if (!onPill && mx >= tx && mx < tx + thumbW && my >= ty && my < ty + thumbH) {
                        newHov = i;
                        // A press on a thumbnail opens it straight away in the viewer, using its
                        // global index.
                        if (pressed && !mouseWasPressed) openImage(idx);
                        break;
                    }
                }
            }
            // Hover is cleared when the cursor is off every thumbnail or on the pill.
            hoveredThumb = newHov;

            // Paginação: atualiza estados e processa cliques
            int totalPages = totalPages();
            // The geometry is also set here because this runs before the next render, and
            // prevContains and nextContains need the current layout.
            pagination.page      = currentPage;
            pagination.pageCount = totalPages;
            pagination.w = 140; pagination.h = 32;
            pagination.x = (W - pagination.w) / 2;
            pagination.y = H - 45;

            if (pressed && !mouseWasPressed) {
                // Page changes are clamped to 0..totalPages-1, so pressing past either end does
                // nothing; selectedIndex does not change.
                if (pagination.prevContains(mx, my))
                    currentPage = Math.max(0, currentPage - 1);
                else if (pagination.nextContains(mx, my))
                    currentPage = Math.min(totalPages - 1, currentPage + 1);
            }
        } else {
            // Visualizador em tela cheia
            if (showDeleteConfirm) return;

            // A negative scroll value multiplies zoom by 1.1 and a positive one divides it by 1.1,
            // and the result is held within 1..10.
            int scroll = in.getMouseScroll();
            if (scroll != 0) {
                float oldZoom = zoom;
                if (scroll < 0) zoom *= 1.1f; // Scroll pra baixo (Zoom in)
                if (scroll > 0) zoom /= 1.1f; // Scroll pra cima (Zoom out)
                if (zoom < 1.0f) zoom = 1.0f; // Tamanho mínimo
                if (zoom > 10.0f) zoom = 10.0f; // Tamanho máximo
                
                // Zoom mantendo fixo o ponto sob o cursor
                panX = mx - (mx - panX) * (zoom / oldZoom);
                // Keeps the image point under the cursor fixed: going from zoom 1 to 1.1 at mx 400
                // with panX 0 gives panX = 400 - 400 * 1.1 = -40, which renderViewer's clamp
                // (-80..0) leaves alone.
                panY = my - (my - panY) * (zoom / oldZoom);
            }

            // Setas de navegação (clique tem prioridade sobre iniciar-arraste)
            int arrowSize = 48;
            // The arrow hit boxes are rebuilt from the same numbers renderViewer uses to draw
            // them.
            int arrowY    = (H - arrowSize) / 2;

            // Mesma área de clique das setas desenhadas em renderViewer.
            int  prevCx = 20 + arrowSize / 2;
            int  nextCx = W - 20 - arrowSize / 2;
            int  prevCy = arrowY + arrowSize / 2;
            int  nextCy = arrowY + arrowSize / 2;
            IconButton prevBtn = new IconButton(prevCx, prevCy, arrowSize, "prev");
            IconButton nextBtn = new IconButton(nextCx, nextCy, arrowSize, "next");

            // Arrows only react while they are drawn, that is with more than one image and no
            // zoom.
            boolean hasMany  = images != null && images.size() > 1 && zoom == 1.0f;
            hoveredPrevArrow = hasMany && prevBtn.contains(mx, my);
            hoveredNextArrow = hasMany && nextBtn.contains(mx, my);
            hoveredDeleteBtn = deleteBtn.contains(mx, my);

            int scrollThickness = 12;
            float imgW = W * zoom;
            float imgH = H * zoom;
            // The scrollbar strips are the bottom and right 12 pixels, and each is active only
            // when its axis overflows.
            boolean onHScroll = imgW > W && my >= H - scrollThickness;
            boolean onVScroll = imgH > H && mx >= W - scrollThickness;

            if (pressed) {
                // The first matching target wins, in this order: scrollbars, export, back, delete,
                // previous, next, and finally a map drag.
                if (!mouseWasPressed) { // Press inicial
                    if (onHScroll) { isDraggingScrollH = true; dragStartX = mx; dragStartPanX = panX; }
                    else if (onVScroll) { isDraggingScrollV = true; dragStartY = my; dragStartPanY = panY; }
                    else if (exportBtn.contains(mx, my)) { exportBtn.Click(); }
                    else if (exitBtn.contains(mx, my))   { exitBtn.Click(); }
                    else if (hoveredDeleteBtn) { showDeleteConfirm = true; }
                    else if (hoveredPrevArrow) { openImage((selectedIndex - 1 + Math.max(1, images.size())) % Math.max(1, images.size())); }
                    else if (hoveredNextArrow) { openImage((selectedIndex + 1) % Math.max(1, images.size())); }
                    else if (my < H - 70 || zoom > 1.0f) { // Permite arraste livre quando em zoom (mesmo com app bar)
                        // A map drag starts above the action bar at zoom 1, or anywhere when
                        // zoomed, but the image only moves while zoom stays above 1.
                        isDraggingMap = true; dragStartX = mx; dragStartY = my; dragStartPanX = panX; dragStartPanY = panY; 
                    }
                } else { // Segurando o mouse (Arraste scroll/mapa)
                    if (isDraggingScrollH) {
                        float dx = mx - dragStartX;
                        // Dragging a scrollbar moves the image against the bar, scaled by imgW /
                        // W: at zoom 2 on W = 800, a 100-pixel drag shifts panX by -200.
                        panX = dragStartPanX - (dx / W) * imgW;
                    } else if (isDraggingScrollV) {
                        float dy = my - dragStartY;
                        panY = dragStartPanY - (dy / H) * imgH;
                    } else if (isDraggingMap && zoom > 1.0f) {
                        // A map drag moves the image one to one with the cursor, measured from the
                        // recorded anchors.
                        panX = dragStartPanX + (mx - dragStartX);
                        panY = dragStartPanY + (my - dragStartY);
                    }
                }
            } else { // Largando o arraste
                // Releasing the button ends every drag mode.
                isDraggingMap = false;
                isDraggingScrollH = false;
                isDraggingScrollV = false;
            }
        }

        // Recorded after all handling so that the next pass can detect a fresh press.
        mouseWasPressed = pressed;
    }

    // ══════════════════════════════════════════════════════════════════
    //  Lógica de arquivos
    // ══════════════════════════════════════════════════════════════════

    private void loadImages() {
        // Rebuilds the list from scratch; it runs at start-up and after each vault toggle.
        images.clear();
        String picturesDir = "USUARIO/Imagem";
        // Creates the folder on first use so that the listing below has a folder to read.
        if (!os.getStorage().exists(picturesDir)) os.getStorage().createDirectory(picturesDir);

        List<String> files = os.getStorage().listDirectory(picturesDir);
        if (files != null) {
            for (String f : files) {
                // Subdirectories are skipped, so only files directly in the folder are listed.
                if (os.getStorage().isDirectory(picturesDir + "/" + f)) continue;
                // The extension checks are case-insensitive, so a name ending in .JPG is included.
                String name = f.toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp")) {
                    images.add(picturesDir + "/" + f);
                } else if (vaultUnlocked && name.endsWith(".sec")) {
                    // Encrypted .sec files are listed only while the vault is unlocked.
                    images.add(picturesDir + "/" + f);
                }
            }
        }
        // The list may have shrunk, for instance when the vault is locked again, so the selection
        // and page are pulled back into range.
        clampSelection();
    }

    private void clampSelection() {
        // An empty list resets both values to 0 instead of clamping them to -1.
        if (images.isEmpty()) { selectedIndex = 0; currentPage = 0; return; }
        selectedIndex = Math.max(0, Math.min(selectedIndex, images.size() - 1));
        // If the list drops from 13 to 7 images while on page 2, totalPages becomes 2 and
        // currentPage becomes 1.
        currentPage   = Math.min(currentPage, Math.max(0, totalPages() - 1));
    }

    private String getDisplayNameForImage(int index) {
        // Any out-of-range index yields the empty string, which the callers treat as having no
        // name.
        if (images.isEmpty() || index < 0 || index >= images.size()) return "";
        String path = images.get(index);
        int idx = path.lastIndexOf('/');
        String name = idx >= 0 ? path.substring(idx + 1) : path;
        // Names over 28 characters keep their first 25 characters plus "...", so the result is
        // never longer than 28.
        return name.length() <= 28 ? name : name.substring(0, 25) + "...";
    }

    private int totalPages() {
        // Ceiling division with at least one page: 0 images give 1 page, 6 give 1, and 7 give 2.
        return Math.max(1, (images.size() + PER_PAGE - 1) / PER_PAGE);
    }

    /**
     * Reads the stored password file, trims its UTF-8 text and passes it through
     * CryptoUtils.decrypt; a missing file or any exception yields the empty string.
     */
    private String getMasterPassword() {
        if (!os.getStorage().exists("SYS.H/AppData/Security/senha.txt")) return "";
        try (java.io.InputStream is = os.getStorage().readFile("SYS.H/AppData/Security/senha.txt")) {
            if (is != null) {
                byte[] b = is.readAllBytes();
                return CryptoUtils.decrypt(new String(b, java.nio.charset.StandardCharsets.UTF_8).trim());
            }
        } catch (Exception ignored) {}
        return "";
    }

    private String resolveForDisplay(String virtualPath) {
        // Encrypted entries are shown through a decrypted copy in the Temp folder, named after the
        // file plus .dec; for example USUARIO/Imagem/a.sec becomes SYS.H/AppData/Temp/a.sec.dec.
        if (virtualPath.endsWith(".sec")) {
            String tempPath = "SYS.H/AppData/Temp/" + virtualPath.substring(virtualPath.lastIndexOf('/') + 1) + ".dec";
            // Decryption runs only when no copy exists yet, so later frames reuse the copy until
            // clearTempFiles deletes it.
            if (!os.getStorage().exists(tempPath)) {
                try (java.io.InputStream is = os.getStorage().readFile(virtualPath);
                     java.io.OutputStream out = os.getStorage().writeFile(tempPath, false)) {
                    CryptoUtils.decryptStream(is, out, getMasterPassword());
                } catch (Exception ignored) {}
            }
            // Exceptions during decryption are ignored and the temp path is used either way, and
            // the path is recorded so that it gets deleted later.
            virtualPath = tempPath;
            tempFiles.add(tempPath);
        }
        // On desktop storage the virtual path becomes an absolute host path, which drawImage and
        // the java.io.File in exportCurrentFile then receive; any other storage gets the virtual
        // path back unchanged.
        if (os.getStorage() instanceof com.telrolin.desktop.storage.DesktopStorage ds) {
            return ds.resolve(virtualPath).toAbsolutePath().toString();
        }
        return virtualPath;
    }

    private void clearTempFiles() {
        // Iterating a synchronized set requires holding its lock, because the export thread can
        // add entries at the same time.
        synchronized (tempFiles) {
            for (String t : tempFiles) os.getStorage().delete(t);
            tempFiles.clear();
        }
    }

    private void handlePasswordSubmit() {
        // A correct password toggles the vault, so the same prompt both unlocks it and locks it
        // again.
        if (typedPassword.equals(getMasterPassword())) {
            vaultUnlocked = !vaultUnlocked;
            // Locking deletes the decrypted copies before the .sec entries drop out of the list.
            if (!vaultUnlocked) clearTempFiles();
            showPasswordPrompt = false;
            // Reloading adds or removes the .sec entries and clamps the selection.
            loadImages(); // Recarrega para mostrar ou ocultar as fotos do cofre
        }
        else
            passwordError = true;
    }

    private void openImport() {
        // Launches a new file manager instance and then opens its import dialog; the gallery list
        // is not reloaded here.
        com.telrolin.app.filemanager.FileManagerApp app = new com.telrolin.app.filemanager.FileManagerApp();
        os.launchApplication(app);
        app.openImportDialog();
    }

    private void deleteCurrentImage() {
        // The modal closes whichever branch runs.
        showDeleteConfirm = false;
        if (!images.isEmpty() && selectedIndex < images.size()) {
            String virtualPath = images.get(selectedIndex);
            // Deletes the stored file and then every decrypted temp copy; the copies for the
            // remaining images are recreated on demand the next time they are drawn.
            os.getStorage().delete(virtualPath);
            clearTempFiles();
            images.remove(selectedIndex);
            // Deleting the last image leaves selectedIndex past the end, and clamping moves it to
            // the new last image, while deleting in the middle shows the image that slid into that
            // index.
            clampSelection();
            os.showNotification("Foto excluída.");
            // Reopening resets the zoom, and an empty list returns to the grid.
            if (images.isEmpty()) state = ViewState.GRID;
            else openImage(selectedIndex);
        } else state = ViewState.GRID;
    }

    private void exportCurrentFile() {
        // The path is captured before the thread starts, so a later change of selection does not
        // change what gets exported.
        if (images.isEmpty() || selectedIndex >= images.size()) return;
        String virtualPath = images.get(selectedIndex);
        // Runs on its own thread because showing the AWT FileDialog blocks until the user closes
        // it.
        new Thread(() -> {
            try {
                String absPath = resolveForDisplay(virtualPath);
                java.io.File file = new java.io.File(absPath);
                // Export only goes ahead when resolveForDisplay produced an existing host file,
                // which for .sec entries is the decrypted copy.
                if (file.exists()) {
                    java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Exportar para o Computador", java.awt.FileDialog.SAVE);
                    // Suggests the source file's name, which for vault images includes the .dec
                    // suffix.
                    fd.setFile(file.getName());
                    fd.setVisible(true);
                    // A null file name means the dialog was cancelled.
                    if (fd.getFile() != null) {
                        String path = fd.getDirectory() + fd.getFile();
                        // Replaces any file already at the chosen location.
                        java.nio.file.Files.copy(file.toPath(), java.nio.file.Paths.get(path), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        os.showNotification("Imagem exportada com sucesso.");
                    }
                }
            } catch (Exception e) {
                // Any failure in resolving the path, showing the dialog or copying the file ends
                // in this single generic notification.
                os.showNotification("Erro ao exportar a imagem.");
            }
        }).start();
    }

}
