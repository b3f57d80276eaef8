/*
 * Keeps a 30 by 20 grid of packed RGB pixels and draws it as a zoomed canvas, together with a
 * scrollable sidebar of file actions, a ten-colour palette, a clear button, an AI prompt field
 * with its button, an open-drawing modal and a timed toast. render recomputes the whole layout
 * from the display size each frame and stores that size in W and H. handleInput repeats the same
 * arithmetic to hit-test the mouse, so the two must change together, and render must run before
 * input is handled. Saving, loading, importing, exporting, AI generation and exit are handed to
 * the public callbacks, and each is skipped when null. Button-like actions fire on the press edge
 * tracked by mouseWasPressed, while painting follows the held mouse and the arrow keys.
 */
package com.telrolin.app.paint;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.ColorPalette;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.RoundButton;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.ShadowPanel;
import com.telrolin.ui.widget.navigation.SidebarPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Canvas de desenho 30x20 pixels.
 * Suporta paleta, painel de App e integração com IA.
 */
public class PixelCanvas implements Widget {
    /**
     * Indexed [column][row], so the first index runs 0..29 across and the second 0..19 down; each
     * cell holds 0xRRGGBB, and 0xFFFFFF marks an empty cell.
     */
    public int[][] desenho = new int[30][20];
    /**
     * The cursor is the keyboard painting position and also jumps to the last cell the mouse
     * painted; each colour component is 0..255 and they are packed into a cell value when
     * painting.
     */
    public int cursorX = 0, cursorY = 0, colorR = 0, colorG = 0, colorB = 0;
    /**
     * Only applyPaint checks this, so it gates arrow-key painting but not mouse painting.
     */
    public boolean isPainting = true;
    /**
     * Display size cached by render for handleInput's layout math; both are zero until the first
     * render.
     */
    private int W, H;

    // Sidebar State
    private int desenharSidebarScrollY = 0; 
    /**
     * Button state from the previous frame; comparing it with the current state turns a held mouse
     * into a single click for the sidebar, the AI controls, the modal and the clear control.
     */
    private boolean mouseWasPressed = false;

    // Current drawing file name
    public String currentDrawingFile = "desenho.draw";
    /**
     * Index into the sidebar items, or -1; handleInput sets it and render uses it for the
     * highlight.
     */
    private int hoveredAppButton = -1;

    /**
     * Its geometry and value are rewritten on every render from the layout and aiPrompt; this
     * class never passes input to the field, and typing goes through handleInput instead.
     */
    private TextField aiPromptField = new TextField(0, 0, 0, 0);
    public String aiPrompt = "";
    /**
     * While true, the AI button shows "..." and both the button and Enter skip onGenerateAi.
     */
    public boolean isAiLoading = false;
    public boolean isTypingAi = false;
    public String aiError = "";
    
    // Open drawing modal state
    public boolean isOpening = false;
    /**
     * Names shown in the open modal, limited to the first eight; clicking one passes it to
     * onOpenDrawing.
     */
    public List<String> fileList = new ArrayList<>();
    private int hoveredFileIndex = -1;

    // Toast Notification state
    public String notificationMessage = "";
    /**
     * Milliseconds when the toast was set; render shows the message for 2500 ms after that.
     */
    public long notificationTime = 0;

    /**
     * Replaces any toast still showing and restarts its timer.
     */
    public void showToast(String message) {
        this.notificationMessage = message;
        this.notificationTime = System.currentTimeMillis();
    }

    // Callbacks
    public Runnable onSave;
    public Runnable onLoadFileList;
    public Runnable onImportFromHost;
    public Runnable onExportToHost;
    /**
     * Receives the current prompt text; nothing in this class sets isAiLoading, so whoever
     * supplies this callback decides when the button is busy.
     */
    public Consumer<String> onGenerateAi;
    public Consumer<String> onOpenDrawing; 
    public Runnable onExit;

    /**
     * Starts with every cell empty.
     */
    public PixelCanvas() {
        for (int i = 0; i < 30; i++)
            for (int j = 0; j < 20; j++)
                desenho[i][j] = 0xFFFFFF; // Transparente (Branco)
    }

    @Override
    public void render(Display display) {
        // Cached so handleInput can rebuild the same layout.
        W = display.getWidth();
        H = display.getHeight();

        int SIDEBAR_WIDTH = 130;
        int SIDEBAR_ITEM_HEIGHT = 32;

        // The sidebar starts below the top 84 pixels and fills the rest of the height; drawing
        // between beginClip and endClip keeps scrolled buttons inside it.
        SidebarPanel sidebar = new SidebarPanel(0, 84, SIDEBAR_WIDTH, H - 84);
        sidebar.bgColor = Theme.BG_SURFACE;
        sidebar.borderColor = Theme.BORDER;
        sidebar.borderAlpha = 255;
        sidebar.beginClip(display);

            // Only the length of bItems matters here, because each button is drawn with empty text
            // and its icon from bIcons; both arrays must keep the same length and the order of the
            // action indices in handleInput.
            String[] bItems = {"Novo", "Salvar", "Abrir", "Importar", "Exportar"};
            String[] bIcons = {"add", "save", "folder", "download", "upload"};
            int totalContentH = bItems.length * SIDEBAR_ITEM_HEIGHT;
            // With H = 200 the visible height is 116, minus 10 gives 106, and 5 items of 32 pixels
            // are 160, so maxScroll is 54; when everything fits, it is 0.
            int maxScroll = Math.max(0, totalContentH - ((H - 84) - 10));
            for (int i = 0; i < bItems.length; i++) {
                // desenharSidebarScrollY is zero or negative, so scrolling moves the items up.
                int by = 84 + desenharSidebarScrollY + (i * SIDEBAR_ITEM_HEIGHT);
                // Skips items lying wholly above or below the sidebar.
                if (by > H || by + SIDEBAR_ITEM_HEIGHT < 84) continue;

            // The hovered item gets a darkened accent, with blue divided by 3 instead of 4.
            int[] bg = (i == hoveredAppButton) ? new int[]{Theme.ACCENT[0]/4, Theme.ACCENT[1]/4, Theme.ACCENT[2]/3} : Theme.BG_BASE;
            Button btn = new Button(5, by + 4, SIDEBAR_WIDTH - 10, SIDEBAR_ITEM_HEIGHT - 8, "", bg, Theme.TEXT_PRIMARY);
            btn.iconName = bIcons[i]; // Set the vector icon
            btn.fontStyle = 0; // Plain font
            btn.fontSize = 12;
            btn.render(display);
        }

        if (maxScroll > 0) {
            // Thumb height follows the visible share of the list and is at least 20: with H = 200,
            // 116 * 116 / 160 gives 84.
            int scrollbarH = Math.max(20, (H - 84) * (H - 84) / totalContentH);
            // Maps scroll 0..-maxScroll onto the track: at -54 of 54 the thumb moves 116 - 84 = 32
            // pixels down, to y 116.
            int scrollbarY = 84 + (int)((float)(-desenharSidebarScrollY) / maxScroll * ((H - 84) - scrollbarH));
            display.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
            display.fillRoundRect(SIDEBAR_WIDTH - 6, scrollbarY, 4, scrollbarH, 4);
        }
        sidebar.endClip(display);

        // Cell size must fit 30 columns in the main area less 40 pixels and 20 rows in the height
        // less 200, capped at 12 and never below 1; for 800 by 600, min(12, 21) and min(12, 20)
        // give 12.
        int cellW = Math.min(12, ((W - SIDEBAR_WIDTH) - 40) / 30);
        int cellH = Math.min(12, (H - 200) / 20);
        int cellSize = Math.min(cellW, cellH);
        if (cellSize < 1) cellSize = 1;

        int canvasW = 30 * cellSize;
        int canvasH = 20 * cellSize;
        // Centres the canvas right of the sidebar: 800 wide with cellSize 12 gives 130 + (670 -
        // 360) / 2 = 285.
        int offsetX = SIDEBAR_WIDTH + ((W - SIDEBAR_WIDTH) - canvasW) / 2;
        int offsetY = 135; // Below the AI input

        // Canvas Container with Shadow
        ShadowPanel canvasChrome = new ShadowPanel(offsetX - 4, offsetY - 4, canvasW + 8, canvasH + 8);
        canvasChrome.radius = 8;
        canvasChrome.color = Theme.BG_SURFACE;
        canvasChrome.borderColor = Theme.BORDER;
        canvasChrome.shadowAlpha = 80;
        canvasChrome.render(display);

        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 20; j++) {
                int c = desenho[i][j];
                // Empty cells draw as a two-tone checkerboard; white painted from the palette has
                // the same value, so it looks the same.
                if (c == 0xFFFFFF) {
                    // Transparent/White pattern
                    if ((i + j) % 2 == 0) display.setColor(255, 255, 255);
                    else display.setColor(240, 240, 240);
                } else {
                    // Unpacks 0xRRGGBB into its three components.
                    display.setColor((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
                }
                display.fillRect(offsetX + i * cellSize, offsetY + j * cellSize, cellSize, cellSize);
            }
        }

        // Grid lines
        display.setColor(200, 200, 200); // Slightly lighter grid
        // Inclusive bounds draw 31 vertical and 21 horizontal lines, so both outer edges are
        // closed.
        for (int i = 0; i <= 30; i++) display.fillRect(offsetX + i * cellSize, offsetY, 1, canvasH);
        for (int j = 0; j <= 20; j++) display.fillRect(offsetX, offsetY + j * cellSize, canvasW, 1);
        
        // Cursor Highlight
        display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
        // The outline is one pixel larger than the cell so it covers the grid lines around it.
        display.drawRect(offsetX + cursorX * cellSize, offsetY + cursorY * cellSize, cellSize + 1, cellSize + 1);

        // Palette UI (Below Canvas)
        int paletteY = H - 40;
        // Centres a 240-pixel strip of ten swatches 24 pixels apart in the main area; handleInput
        // uses the same origin and step.
        int paletteX = SIDEBAR_WIDTH + ((W - SIDEBAR_WIDTH) - 240) / 2;

        // Palette Grid logic
        int[][] pal = {{0,0,0}, {255,255,255}, {255,0,0}, {0,255,0}, {0,0,255}, 
                       {255,255,0}, {0,255,255}, {255,0,255}, {136,136,136}, {255,165,0}};
        ColorPalette palette = new ColorPalette(paletteX + 10, paletteY + 10, pal);
        palette.circular = false; // Paint canvas swatches should be strict squares
        palette.swatchRadius = 10;
        palette.swatchGap = 24;
        palette.selectionRingColor = Theme.ACCENT;
        // Marks the first swatch equal to the current colour; if none matches, selectedIndex is
        // left as the palette sets it.
        for (int i = 0; i < pal.length; i++) {
            if (colorR == pal[i][0] && colorG == pal[i][1] && colorB == pal[i][2]) {
                palette.selectedIndex = i;
                break;
            }
        }
        palette.render(display);

        // The clear button sits past the swatch strip; handleInput handles its click in the
        // palette row.
        RoundButton clearBtn = new RoundButton(paletteX + 270, paletteY + 10, 10, "close");
        clearBtn.bgColor = Theme.ACCENT;
        clearBtn.iconColor = new int[]{255, 255, 255};
        clearBtn.iconSize = 14;
        clearBtn.dropShadow = false;
        clearBtn.render(display);

        // AI INPUT (TOP-CENTER)
        int aiInputY = 96;
        int mainW = W - SIDEBAR_WIDTH;
        int totalAiW = 290;
        // Centres a 290-pixel group made of the 200-pixel field, a 10-pixel gap and the 40-pixel
        // button.
        int aiInputX = SIDEBAR_WIDTH + (mainW - totalAiW) / 2;
        int aiInputW = 200;
        int aiBtnX = aiInputX + aiInputW + 10;
        int aiBtnW = 40;

        aiPromptField.x = aiInputX;
        aiPromptField.y = aiInputY;
        aiPromptField.w = aiInputW;
        aiPromptField.h = 24;
        aiPromptField.placeholder = "Descreva p/ IA...";
        aiPromptField.value = aiPrompt;
        aiPromptField.render(display);

        // IA Button
        Button aiBtn = new Button();
        aiBtn.Left = aiBtnX;
        aiBtn.Top = aiInputY;
        aiBtn.Width = aiBtnW;
        aiBtn.Height = 24;
        aiBtn.Text = isAiLoading ? "..." : "";
        aiBtn.iconName = "stars";
        aiBtn.Shape = 1;
        aiBtn.BackgroundColor = Theme.ACCENT;
        aiBtn.TextColor = new int[]{255, 255, 255};
        aiBtn.render(display);

        // Any error prints in red bold to the right of the AI button.
        if (!aiError.isEmpty()) {
            display.setColor(255, 50, 50);
            display.setFont("SansSerif", 1, 12);
            display.print(aiError, aiBtnX + aiBtnW + 10, aiInputY + 16);
        }

        // --- UNIFIED OPEN/LOAD MODAL ---
        if (isOpening) {
            // handleInput builds the modal with the same arguments, so its rows and bounds match
            // this drawing.
            Modal modal = new Modal(W, H, 340, 260, "Abrir Desenho");
            modal.render(display);
            
            if (fileList.isEmpty()) {
                display.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
                display.setFont("SansSerif", 0, 12);
                display.print("Nenhum desenho salvo ainda.", modal.x + 20, modal.y + 70);
            } else {
                // Shows at most eight names, 22 pixels apart, starting 44 pixels below the modal
                // top; the highlight spans 14 pixels above to 6 below each baseline.
                for (int i = 0; i < Math.min(fileList.size(), 8); i++) {
                    int iy = modal.y + 44 + i * 22;
                    if (i == hoveredFileIndex) {
                        display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 50);
                        display.fillRoundRect(modal.x + 12, iy - 14, modal.w - 24, 20, 6);
                    }
                    display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
                    display.setFont("SansSerif", 0, 12);
                    display.print(fileList.get(i), modal.x + 20, iy);
                }
            }
        }

        // Toast Notification render
        if (!notificationMessage.isEmpty() && System.currentTimeMillis() - notificationTime < 2500) {
            // The font is set before measuring so tw matches the drawn text; the pill adds 20
            // pixels on each side and is centred on the full width.
            display.setFont("SansSerif", 1, 14);
            int tw = display.getTextWidth(notificationMessage);
            int tx = (W - tw) / 2;
            int ty = H - 45;
            display.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 240);
            display.fillRoundRect(tx - 20, ty - 16, tw + 40, 32, 16);
            display.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
            display.drawRoundRect(tx - 20, ty - 16, tw + 40, 32, 16);
            display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            display.print(notificationMessage, tx, ty + 5);
        }
    }

    @Override
    public void handleInput(Input input) {
        int mx = input.getMouseX();
        int my = input.getMouseY();
        boolean pressed = input.isMousePressed();

        // While the modal is open it takes all input, so painting, the sidebar, the palette and
        // the keys get nothing this frame.
        if (isOpening) {
            // Key code 27 closes the modal before any click is checked.
            if (input.consumeKey(27)) { isOpening = false; return; }
            Modal modal = new Modal(W, H, 340, 260, "Abrir Desenho");
            
            // Recomputed each frame from the mouse, using the same band as the highlight drawn in
            // render.
            hoveredFileIndex = -1;
            for (int i = 0; i < Math.min(fileList.size(), 8); i++) {
                int iy = modal.y + 44 + i * 22;
                if (mx >= modal.x + 12 && mx < modal.x + modal.w - 12 && my >= iy - 14 && my < iy + 6) {
                    hoveredFileIndex = i;
                    break;
                }
            }

            // Only the press edge acts, so holding the button over a row opens it once.
            if (pressed && !mouseWasPressed) {
                if (hoveredFileIndex >= 0) {
                    if (onOpenDrawing != null) {
                        onOpenDrawing.accept(fileList.get(hoveredFileIndex));
                    }
                    isOpening = false;
                    input.clearBuffer(); // the click is taken, as a Button takes it (the tab bar lies under this row)
                } else {
                    // Click outside modal to close
                    if (mx < modal.x || mx >= modal.x + modal.w || my < modal.y || my >= modal.y + modal.h) {
                        // A click inside the modal but not on a row leaves it open.
                        isOpening = false;
                    }
                }
            }
            // Updated before the early return so the press edge stays correct after the modal
            // closes.
            mouseWasPressed = pressed;
            return;
        }

        // These constants and the arithmetic below repeat render's, using the W and H it stored;
        // changing one side without the other makes clicks miss what is drawn.
        int SIDEBAR_WIDTH = 130;
        int SIDEBAR_ITEM_HEIGHT = 32;
        
        String[] bItems = {"Novo", "Salvar", "Abrir", "Importar", "Exportar"};
        int totalContentH = bItems.length * SIDEBAR_ITEM_HEIGHT;
        int maxScroll = Math.max(0, totalContentH - ((H - 84) - 10));
                // Each wheel step moves 15 pixels, and a positive value makes the offset more
                // negative; it is clamped to 0 at the top and to -maxScroll at the bottom.
                int wheel = input.getMouseScroll();
                if (wheel != 0) {
                    desenharSidebarScrollY -= wheel * 15;
                    if (desenharSidebarScrollY > 0) desenharSidebarScrollY = 0;
                    if (desenharSidebarScrollY < -maxScroll) desenharSidebarScrollY = -maxScroll;
                }

        // Hover is reset and recomputed every frame; items scrolled fully out of view cannot be
        // hovered.
        hoveredAppButton = -1;
        String[] bItemsIter = {"Novo", "Salvar", "Abrir", "Importar", "Exportar"};
        for (int i = 0; i < bItems.length; i++) {
            int by = 84 + desenharSidebarScrollY + (i * SIDEBAR_ITEM_HEIGHT);
            if (by > H || by + SIDEBAR_ITEM_HEIGHT < 84) continue;
            
            // Uses the same inset as the drawn button: 5 pixels at the sides and 4 at top and
            // bottom.
            if (mx >= 5 && mx <= SIDEBAR_WIDTH - 5 && my >= by + 4 && my <= by + SIDEBAR_ITEM_HEIGHT - 4) {
                hoveredAppButton = i;
            }
        }

        int cellW = Math.min(12, ((W - SIDEBAR_WIDTH) - 40) / 30);
        int cellH = Math.min(12, (H - 200) / 20);
        int cellSize = Math.min(cellW, cellH);
        if (cellSize < 1) cellSize = 1;

        int canvasW = 30 * cellSize;
        int canvasH = 20 * cellSize;
        int offsetX = SIDEBAR_WIDTH + ((W - SIDEBAR_WIDTH) - canvasW) / 2;
        int offsetY = 135;

        int paletteY = H - 40;
        int paletteX = SIDEBAR_WIDTH + ((W - SIDEBAR_WIDTH) - 240) / 2;
        int aiInputY = 96;
        
        int mainW = W - SIDEBAR_WIDTH;
        int totalAiW = 290;
        int aiInputX = SIDEBAR_WIDTH + (mainW - totalAiW) / 2;
        int aiInputW = 200;
        int aiBtnX = aiInputX + aiInputW + 10;
        int aiBtnW = 40;

        // Edge detection for mouse click
        if (pressed && !mouseWasPressed) {
            // AI Input click
            if (my >= aiInputY && my <= aiInputY + 24 && mx >= aiInputX && mx <= aiInputX + aiInputW) {
                // Any click elsewhere ends typing, including a click on the AI button itself.
                isTypingAi = true;
            } else {
                isTypingAi = false;
            }

            // AI Button click
            if (my >= aiInputY && my <= aiInputY + 24 && mx >= aiBtnX && mx <= aiBtnX + aiBtnW) {
                // Same guard as Enter: no request while one is loading or when the prompt is
                // empty.
                if (!isAiLoading && !aiPrompt.isEmpty() && onGenerateAi != null) {
                    onGenerateAi.accept(aiPrompt);
                }
            }

            // hoveredAppButton follows the bItems order: 0 clears, 1 saves, 2 opens, 3 imports and
            // 4 exports.
            if (hoveredAppButton == 0) {
                // Clears to empty cells and shows a toast; no callback is involved.
                for (int i = 0; i < 30; i++) for (int j = 0; j < 20; j++) desenho[i][j] = 0xFFFFFF;
                showToast("Tudo limpo!");
            } else if (hoveredAppButton == 1 && onSave != null) {
                onSave.run();
            } else if (hoveredAppButton == 2 && onLoadFileList != null) {
                // Runs before isOpening is set, so the modal lists whatever fileList holds after
                // this call.
                onLoadFileList.run();
                isOpening = true;
            } else if (hoveredAppButton == 3 && onImportFromHost != null) {
                onImportFromHost.run();
            } else if (hoveredAppButton == 4 && onExportToHost != null) {
                onExportToHost.run();
            }
        }

        // Painting uses the held state, not the press edge, so dragging fills each cell the
        // pointer is over on each frame.
        if (pressed) {
            // Drawing on canvas
            if (mx >= offsetX && mx < offsetX + canvasW && my >= offsetY && my < offsetY + canvasH) {
                // Integer division picks the cell: with offsetX 285 and cellSize 12, mx 300 gives
                // column 1.
                int gridX = (mx - offsetX) / cellSize;
                int gridY = (my - offsetY) / cellSize;
                // Guards the array index on top of the pixel bounds test above.
                if (gridX >= 0 && gridX < 30 && gridY >= 0 && gridY < 20) {
                    desenho[gridX][gridY] = (colorR << 16) | (colorG << 8) | colorB;
                    cursorX = gridX; cursorY = gridY; // Sync cursor with mouse
                }
            }

            // Palette Selection
            if (my >= paletteY && my <= paletteY + 20 && mx >= paletteX && mx < paletteX + 240) {
                // The swatch index comes from a 24-pixel step, so mx at paletteX + 50 gives index
                // 2, red; this table must keep the order of the palette drawn in render.
                int pIndex = (mx - paletteX) / 24;
                int[] pal = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x888888, 0xFFA500};
                if (pIndex >= 0 && pIndex < pal.length) {
                    int pColor = pal[pIndex];
                    // Unpacks into the components that render compares to mark the selected
                    // swatch.
                    colorR = (pColor >> 16) & 0xFF;
                    colorG = (pColor >> 8) & 0xFF;
                    colorB = pColor & 0xFF;
                }
            }
            
            // Clear Button
            if (my >= paletteY && my <= paletteY + 20 && mx >= paletteX + 260 && mx <= paletteX + 320) {
                // Clears only on the press edge, so holding over it does not keep clearing; unlike
                // Novo, it shows no toast.
                if (!mouseWasPressed) {
                    for (int i = 0; i < 30; i++) for (int j = 0; j < 20; j++) desenho[i][j] = 0xFFFFFF;
                }
            }
        }

        // Keyboard fallback/shortcuts
        while (true) {
            // Reads key codes and characters in pairs until both come back 0, draining all
            // buffered input this frame.
            int key = input.getNextKey();
            char c = input.getNextChar();
            if (key == 0 && c == 0) break;
            
            // While typing, every key goes to the prompt and continue skips the shortcuts, so
            // arrows don't move the cursor and Escape only ends typing instead of exiting.
            if (isTypingAi) {
                if (key == java.awt.event.KeyEvent.VK_BACK_SPACE && aiPrompt.length() > 0) {
                    aiPrompt = aiPrompt.substring(0, aiPrompt.length() - 1);
                } else if (key == java.awt.event.KeyEvent.VK_ENTER) {
                    if (!isAiLoading && !aiPrompt.isEmpty() && onGenerateAi != null) {
                        onGenerateAi.accept(aiPrompt);
                    }
                    isTypingAi = false;
                } else if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
                    isTypingAi = false;
                } else if (c >= 32 && c != 127 && !Character.isISOControl(c)) {
                    // Accepts printable characters only, up to 50 of them.
                    if (aiPrompt.length() < 50) aiPrompt += c;
                }
                continue;
            }

            // Arrows move the cursor, clamped to 0..29 and 0..19, and paint the new cell through
            // applyPaint.
            if (key == java.awt.event.KeyEvent.VK_LEFT) { cursorX = Math.max(0, cursorX - 1); applyPaint(); }
            else if (key == java.awt.event.KeyEvent.VK_RIGHT) { cursorX = Math.min(29, cursorX + 1); applyPaint(); }
            else if (key == java.awt.event.KeyEvent.VK_UP) { cursorY = Math.max(0, cursorY - 1); applyPaint(); }
            else if (key == java.awt.event.KeyEvent.VK_DOWN) { cursorY = Math.min(19, cursorY + 1); applyPaint(); }
            else if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
                // Escape, when not typing and with no modal open, asks the owner to exit.
                if (onExit != null) onExit.run();
            }
        }
        // Stored after all click checks so the next frame can tell a new press from a held one.
        mouseWasPressed = pressed;
    }

    /**
     * Paints the cursor cell with the current colour only when isPainting is set; the mouse path
     * writes cells directly instead.
     */
    private void applyPaint() {
        if (isPainting) {
            desenho[cursorX][cursorY] = (colorR << 16) | (colorG << 8) | colorB;
        }
    }
}
