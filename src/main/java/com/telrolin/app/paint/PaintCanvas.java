/*
 * A drawing screen that lays out its widget tree lazily on the first render, using that frame's
 * display size, and paints strokes through canvasGraphics, which is never assigned in this class.
 * The inner widget classes read and write the outer fields directly (selectedColor, brushSize,
 * lastX/lastY, the AI prompt), so the tree and this object share one set of state. The save and
 * open dialogs are plain flags: render draws them over the tree, and handleInput gives them all
 * input first. File, AI and exit work is handed to the public callbacks, and toolbar labels are
 * dispatched by exact string match.
 */
package com.telrolin.app.paint;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalScrollArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * PaintCanvas
 * Drawing UI with a top toolbar, a drawing area, and a bottom bar
 * for choosing colors and brush sizes.
 */
public class PaintCanvas implements Widget {

    // Drawing State
    public BufferedImage canvasImage;
    /**
     * Pen for DrawArea strokes and the Novo/Limpar fill; it must be set before the first press on
     * the image or clear action, or those calls throw a NullPointerException.
     */
    public Graphics2D canvasGraphics;

    /**
     * Size of the painted region, the hit area in DrawArea and the rectangle cleared by
     * Novo/Limpar, independent of the widget sizes from the layout.
     */
    public int canvasW, canvasH;
    /**
     * Compared by reference in ColorDot, so it holds either a PALETTE row or the eraser's fresh
     * white array, which no dot matches.
     */
    public int[] selectedColor = { 0, 0, 0 };
    public int brushSize = 4;
    /**
     * Set by any stroke and cleared by Novo/Limpar; nothing in this class reads it.
     */
    public boolean isDirty = false;

    /**
     * While true, handleInput sends every key to saveFileName and nothing else gets input; Enter
     * runs onSave and Escape just closes.
     */
    public boolean isSaving = false;
    public String saveFileName = "desenho";
    /**
     * Set by the Abrir button; cleared by Escape or by picking a file from the list.
     */
    public boolean isOpening = false;
    /**
     * Read only when Abrir rebuilds the buttons, right after onLoadFileList runs, so that callback
     * must fill it before returning or the dialog shows the previous contents.
     */
    public List<String> fileList = new ArrayList<>();
    public int fileListSelectedIdx = 0;

    /**
     * Dims the generate button and blocks the click path; the Enter path in the prompt does not
     * check it.
     */
    public boolean isAiLoading = false;
    /**
     * Printed in red under the prompt when non-empty; isEmpty is called on it every frame, so it
     * must never be null.
     */
    public String aiError = "";
    /**
     * When true, AiInputWidget drains the key queue and Escape unfocuses the prompt instead of
     * reaching onExit.
     */
    public boolean isTypingAi = false;
    public String aiPrompt = "";
    
    /**
     * A toast is shown while less than 2500 ms have passed since notificationTime.
     */
    public String notificationMessage = "";
    public long notificationTime = 0;

    // Event Callbacks
    public Runnable onSave;
    /**
     * Runs just before the file buttons are rebuilt from fileList.
     */
    public Runnable onLoadFileList;
    /**
     * Receives the chosen file name; the open dialog closes after it returns.
     */
    public java.util.function.Consumer<String> onOpenImage;
    public Runnable onImportFromHost;
    public Runnable onExportToHost;
    /**
     * Receives the current prompt, which is left as typed afterwards.
     */
    public java.util.function.Consumer<String> onGenerateAi;
    /**
     * Runs on Escape only when no dialog is open and the prompt is not focused.
     */
    public Runnable onExit;

    // Palette colors
    public static final int[][] PALETTE = {
        {0,0,0}, {85,85,85}, {170,170,170}, {255,255,255},
        {255,69,58}, {255,159,10}, {255,214,10}, {48,209,88},
        {10,132,255}, {94,92,230}, {191,90,242}, {255,55,95}
    };

    /**
     * Previous point of the stroke in image pixels; -1 means no stroke is in progress, so the next
     * press stamps a dot instead of joining a line to a stale point.
     */
    private int lastX = -1, lastY = -1;
    /**
     * The layout is built once, so later changes in display size do not move or resize the
     * widgets.
     */
    private boolean layoutBuilt = false;

    /**
     * Placed at y 84 with height H - 84, leaving the top 84 pixels of the display to others.
     */
    private VerticalArrangement root;
    /**
     * Created on the first Abrir and reused, being cleared and refilled on each later one.
     */
    private VerticalScrollArrangement fileListScroll;

    // --- Custom Widgets ---

    public class DrawArea implements Widget {
        public int Left, Top;
        public int Width = 0;
        public int Height = 0; // 0 = fill remaining
        
        /**
         * Always draws the image canvasW by canvasH at (Left + 10, Top + 6), whatever Width and
         * Height are; the shadow sits 4 px lower right and the border 2 px outside the image.
         */
        @Override
        public void render(Display d) {
            int cx = Left + 10, cy = Top + 6;
            // Shadow
            d.setColor(0, 0, 0, 100);
            d.fillRoundRect(cx + 4, cy + 4, canvasW, canvasH, 12);
            // Border
            d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2]);
            d.fillRoundRect(cx - 2, cy - 2, canvasW + 4, canvasH + 4, 10);
            d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
            d.drawRoundRect(cx - 2, cy - 2, canvasW + 4, canvasH + 4, 10);
            // Image
            d.drawBufferedImage(canvasImage, cx, cy, canvasW, canvasH);
        }
        @Override
        public void handleInput(Input i) {
            // Each call with the mouse pressed inside the image extends the stroke; for example
            // with Left 0 and Top 0 the image starts at (10, 6), so a press at (60, 56) paints
            // pixel (50, 50).
            if (i.isMousePressed()) {
                int cx = Left + 10, cy = Top + 6;
                int mx = i.getMouseX(), my = i.getMouseY();
                // The bounds are half-open; leaving the image resets the stroke so re-entering
                // does not draw a line across the edge.
                if (mx >= cx && mx < cx + canvasW && my >= cy && my < cy + canvasH) {
                    int px = mx - cx, py = my - cy;
                    canvasGraphics.setColor(new Color(selectedColor[0], selectedColor[1], selectedColor[2]));
                    // Colour and stroke are set again on every event, so a change of colour or
                    // brush mid-stroke applies at once.
                    canvasGraphics.setStroke(new BasicStroke(brushSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    if (lastX >= 0 && lastY >= 0) {
                        canvasGraphics.drawLine(lastX, lastY, px, py);
                    } else {
                        // Centres the first dot on the press: brushSize 6 at (50, 50) fills an
                        // oval at (47, 47) that is 6 by 6.
                        canvasGraphics.fillOval(px - brushSize / 2, py - brushSize / 2, brushSize, brushSize);
                    }
                    lastX = px; lastY = py;
                    isDirty = true;
                } else {
                    lastX = -1; lastY = -1;
                }
            } else {
                // Releasing the button ends the stroke, so the next press starts a separate one.
                lastX = -1; lastY = -1;
            }
        }
    }

    public class ColorDot implements Widget {
        public int Left, Top, Width = 28, Height = 28;
        public int[] color;
        public ColorDot(int[] c) { color = c; }
        @Override public void render(Display d) {
            int cx = Left + Width/2, cy = Top + Height/2;
            // Reference comparison: only the dot holding the same PALETTE row is ringed, and the
            // eraser array rings none.
            if (selectedColor == color) {
                d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 180);
                d.fillCircle(cx, cy, 14);
            }
            d.setColor(color[0], color[1], color[2]);
            d.fillCircle(cx, cy, 11);
            d.setColor(0, 0, 0, 60);
            d.drawCircle(cx, cy, 11);
        }
        @Override public void handleInput(Input i) {
            if (i.isMousePressed()) {
                int mx = i.getMouseX(), my = i.getMouseY();
                int cx = Left + Width/2, cy = Top + Height/2;
                // The hit radius of 14 matches the highlight ring, so any click on the drawn ring
                // selects the colour.
                if (Math.hypot(mx - cx, my - cy) <= 14) {
                    selectedColor = color; showToast("Cor escolhida!"); i.clearBuffer();
                }
            }
        }
    }

    public class BrushDot implements Widget {
        public int Left, Top, Width = 28, Height = 28;
        public int size; public int index;
        public BrushDot(int size, int index) { this.size = size; this.index = index; }
        @Override public void render(Display d) {
            int cx = Left + Width/2, cy = Top + Height/2;
            // Compared by value; with sizes 2, 6 and 12 at most one dot is ringed.
            if (brushSize == size) {
                d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 180);
                d.fillCircle(cx, cy, 14);
            }
            d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2]);
            d.fillCircle(cx, cy, 11);
            d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
            d.drawCircle(cx, cy, 11);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            // Preview radius is half the brush with a floor of 1: 2 gives 1, 6 gives 3, 12 gives
            // 6.
            d.fillCircle(cx, cy, Math.max(1, size / 2));
        }
        @Override public void handleInput(Input i) {
            if (i.isMousePressed()) {
                int mx = i.getMouseX(), my = i.getMouseY();
                int cx = Left + Width/2, cy = Top + Height/2;
                if (Math.hypot(mx - cx, my - cy) <= 14) {
                    brushSize = size;
                    // Index 0 and 1 pick the first two labels; any other index gets "Grosso".
                    showToast("Pincel " + (index==0?"Fino":index==1?"Médio":"Grosso"));
                    i.clearBuffer();
                }
            }
        }
    }

    public class Spacer implements Widget {
        public int Left, Top, Width, Height;
        public int[] color;
        /**
         * With a null colour nothing is drawn and the spacer only takes up room in its
         * arrangement.
         */
        public Spacer(int w, int h, int[] c) { Width=w; Height=h; color=c; }
        @Override public void render(Display d) {
            if (color != null) {
                d.setColor(color[0], color[1], color[2]);
                d.fillRect(Left, Top, Width, Height);
            }
        }
    }

    public class AiInputWidget implements Widget {
        public int Left, Top, Width = 210, Height = 40;
        @Override public void render(Display d) {
            // The prompt box is 130 wide at Left, so the generate button starts at Left + 140;
            // both rows begin 8 px below Top.
            int aiInputW = 130, aiInputX = Left, aiInputY = Top + 8;
            int aiBtnX = aiInputX + aiInputW + 10, aiBtnW = 70;

            d.setColor(Theme.BG_SURFACE[0], Theme.BG_SURFACE[1], Theme.BG_SURFACE[2]);
            d.fillRoundRect(aiInputX, aiInputY, aiInputW, 24, 4);
            if (isTypingAi) d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
            else d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
            d.drawRoundRect(aiInputX, aiInputY, aiInputW, 24, 4);
            
            d.setFont("SansSerif", Font.PLAIN, 12);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            String dPrompt = aiPrompt;
            // The caret blinks, shown during the first 500 ms of each second.
            if (isTypingAi && System.currentTimeMillis() % 1000 < 500) dPrompt += "|";
            // The placeholder appears only when the prompt is empty and not focused.
            if (aiPrompt.isEmpty() && !isTypingAi) {
                d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
                d.print("Descreva p/ IA...", aiInputX + 5, aiInputY + 16);
            } else {
                d.print(dPrompt, aiInputX + 5, aiInputY + 16);
            }

            // Generate button, dimmed while loading
            int[] genBg = isAiLoading ? new int[]{Theme.ACCENT[0]/2, Theme.ACCENT[1]/2, Theme.ACCENT[2]/2} : Theme.ACCENT;
            // A new button is built each frame only to draw it; clicks on it are found by the hit
            // test in handleInput.
            Button genBtn = new Button(aiBtnX, aiInputY, 40, 24, isAiLoading ? "..." : "", genBg, new int[]{255,255,255});
            genBtn.iconName = "stars"; genBtn.Shape = 1; genBtn.render(d);

            if (!aiError.isEmpty()) {
                d.setColor(255, 100, 100);
                d.setFont("SansSerif", Font.PLAIN, 10);
                d.print(aiError, aiInputX, aiInputY + 35);
            }
        }
        @Override public void handleInput(Input i) {
            if (isTypingAi) {
                // Drains the queue until both key and char come back empty, treating 27, 10 and 8
                // as Escape, Enter and Backspace; Enter sends the prompt without the empty or
                // loading checks the button applies.
                while (true) {
                    int key = i.getNextKey(); char c = i.getNextChar();
                    if (key == 0 && c == '\0') break;
                    if (key == 27) isTypingAi = false;
                    else if (key == 10) { if (onGenerateAi != null) onGenerateAi.accept(aiPrompt); isTypingAi = false; }
                    else if (key == 8) { if (aiPrompt.length() > 0) aiPrompt = aiPrompt.substring(0, aiPrompt.length() - 1); }
                    else if (c >= ' ' && c != 127 && !Character.isISOControl(c)) {
                        // Printable characters only, capped at 30 so the prompt stays short for
                        // the 130 px box.
                        if (aiPrompt.length() < 30) aiPrompt += c;
                    }
                }
            }
            if (i.isMousePressed()) {
                int mx = i.getMouseX(), my = i.getMouseY();
                int aiInputW = 130, aiInputX = Left, aiInputY = Top + 8;
                // This width of 40 matches the drawn button.
                int aiBtnX = aiInputX + aiInputW + 10, aiBtnW = 40;
                // The hit row runs from Top + 8 to Top + 32 inclusive; a click in the box focuses
                // it, a click on the button sends a non-empty prompt when not loading, and any
                // other click unfocuses.
                if (my >= aiInputY && my <= aiInputY + 24) {
                    if (mx >= aiInputX && mx <= aiInputX + aiInputW) { isTypingAi = true; i.clearBuffer(); return; }
                    if (mx >= aiBtnX && mx <= aiBtnX + aiBtnW) { 
                        if (!isAiLoading && !aiPrompt.isEmpty() && onGenerateAi != null) onGenerateAi.accept(aiPrompt);
                        isTypingAi = false; i.clearBuffer(); return;
                    }
                }
                if (isTypingAi) isTypingAi = false;
            }
        }
    }

    private void buildLayout(int W, int H) {
        // Child heights are 44 and 60 for the bars, with the draw area between them.
        root = new VerticalArrangement(0, 84, W, H - 84);
        root.BackgroundColor = Theme.BG_BASE;

        // TOP TOOLBAR using standard API buttons with Icons
        HorizontalScrollArrangement topBar = new HorizontalScrollArrangement();
        topBar.Width = 0; topBar.Height = 44; topBar.AlignVertical = 2; topBar.Gap = 6;
        topBar.BackgroundColor = Theme.BG_SURFACE;
        
        Spacer pad = new Spacer(12, 1, Theme.BG_SURFACE);
        topBar.addComponent(pad);

        // Labels and icons pair by index, and each label is what handleToolbarClick compares, so
        // both arrays must keep the same length and the labels must match its checks.
        String[] bItems = {"Novo", "Abrir", "Importar", "Exportar", "Guardar", "Limpar", "Borracha"};
        String[] bIcons = {"add", "folder", "download", "upload", "save", "trash", "close"};
        for (int i = 0; i < bItems.length; i++) {
            String item = bItems[i];
            Button btn = new Button();
            btn.iconName = bIcons[i]; 
            btn.Width = 36; btn.Height = 36;
            btn.BackgroundColor = Theme.BG_BASE; 
            btn.TextColor = Theme.TEXT_PRIMARY; btn.Shape = 1;
            // Each lambda captures its own item, so every button dispatches its own label.
            btn.onClick = () -> handleToolbarClick(item);
            topBar.addComponent(btn);
        }

        topBar.addComponent(new Spacer(10, 1, Theme.BG_SURFACE));
        topBar.addComponent(new AiInputWidget());

        // DRAWING AREA (center, fills remaining space)
        DrawArea drawArea = new DrawArea();

        // BOTTOM PALETTE
        HorizontalScrollArrangement bottomBar = new HorizontalScrollArrangement();
        bottomBar.Width = 0; bottomBar.Height = 60; 
        bottomBar.BackgroundColor = Theme.BG_SURFACE; bottomBar.AlignVertical = 2; bottomBar.Gap = 12;
        
        Spacer spacer = new Spacer(10, 1, Theme.BG_GLASS);
        bottomBar.addComponent(spacer);

        Label lblCores = new Label(); 
        lblCores.Text = "CORES"; 
        lblCores.fontName = "SansSerif";
        lblCores.fontStyle = Font.BOLD; 
        lblCores.FontSize = 12;
        lblCores.color = Theme.TEXT_MUTED; 
        lblCores.Width = 50; lblCores.Height = 20; lblCores.TextAlignment = 1;
        bottomBar.addComponent(lblCores);

        // Each dot keeps the PALETTE row itself, which the reference check in ColorDot depends on.
        for (int i = 0; i < PALETTE.length; i++) bottomBar.addComponent(new ColorDot(PALETTE[i]));

        Spacer div = new Spacer(1, 40, Theme.BORDER); // Divider
        bottomBar.addComponent(div);

        Label lblPincel = new Label(); 
        lblPincel.Text = "PINCEL"; 
        lblPincel.fontName = "SansSerif";
        lblPincel.fontStyle = Font.BOLD; 
        lblPincel.FontSize = 12;
        lblPincel.color = Theme.TEXT_MUTED; 
        lblPincel.Width = 50; lblPincel.Height = 20; lblPincel.TextAlignment = 1;
        bottomBar.addComponent(lblPincel);
        
        // The array position becomes the BrushDot index that picks its toast label.
        int[] sizes = {2, 6, 12};
        for (int i = 0; i < sizes.length; i++) bottomBar.addComponent(new BrushDot(sizes[i], i));

        root.addComponent(topBar, 0, 44);
        root.addComponent(drawArea, 0, 0);
        root.addComponent(bottomBar, 0, 60);
    }

    private void handleToolbarClick(String item) {
        // Novo and Limpar do the same thing: paint canvasW by canvasH white and clear isDirty.
        if (item.equals("Novo") || item.equals("Limpar")) {
            canvasGraphics.setColor(Color.WHITE); canvasGraphics.fillRect(0, 0, canvasW, canvasH);
            isDirty = false; showToast("Tudo limpo!");
        } else if (item.equals("Abrir")) {
            if (onLoadFileList != null) onLoadFileList.run();
            // onLoadFileList runs first so the rebuilt buttons reflect the refreshed fileList.
            buildFileList(); isOpening = true;
        } else if (item.equals("Importar")) {
            if (onImportFromHost != null) onImportFromHost.run();
        } else if (item.equals("Exportar")) {
            if (onExportToHost != null) onExportToHost.run();
        } else if (item.equals("Guardar")) {
            // Only opens the dialog; onSave runs later on Enter, and saveFileName keeps its last
            // value.
            isSaving = true;
        } else if (item.equals("Borracha")) {
            // The eraser paints white with a fresh array, so no colour dot shows as selected.
            selectedColor = new int[]{255, 255, 255}; showToast("Borracha selecionada");
        }
    }

    /**
     * Rebuilds every entry on each call; each button captures its own file name.
     */
    private void buildFileList() {
        if (fileListScroll == null) {
            fileListScroll = new VerticalScrollArrangement();
            fileListScroll.Width = 0; fileListScroll.Height = 180; fileListScroll.Gap = 4;
        }
        fileListScroll.clearComponents();
        
        // An empty list shows a single muted label instead of buttons.
        if (fileList.isEmpty()) {
            Label noFiles = new Label(); 
            noFiles.Text = "Nenhuma imagem encontrada."; 
            noFiles.color = Theme.TEXT_MUTED;
            noFiles.Width = 0; noFiles.Height = 30; 
            fileListScroll.addComponent(noFiles);
        } else {
            for (String f : fileList) {
                Button btn = new Button();
                btn.Text = f; btn.Width = 0; btn.Height = 26;
                btn.BackgroundColor = Theme.BG_GLASS; btn.TextColor = Theme.TEXT_PRIMARY;
                btn.onClick = () -> { if(onOpenImage != null) onOpenImage.accept(f); isOpening = false; };
                fileListScroll.addComponent(btn, 0, 26); // Width 0: the list's whole width
            }
        }
    }

    /**
     * Calling again replaces the message and restarts its 2500 ms window.
     */
    private void showToast(String m) {
        this.notificationMessage = m;
        this.notificationTime = System.currentTimeMillis();
    }

    /**
     * Draw order is tree, save dialog, open dialog, then toast, so each later layer covers the
     * earlier ones.
     */
    @Override public void render(Display d) {
        int W = d.getWidth(); int H = d.getHeight();
        if (!layoutBuilt) { buildLayout(W, H); layoutBuilt = true; }
        
        root.render(d);

        if (isSaving) {
            Modal modal = new Modal(W, H, 300, 150, "Guardar Desenho");
            modal.render(d);
            // The Modal's x, y and w give the origin and width for the text and field drawn inside
            // it.
            int mx = modal.x, my = modal.y, mw = modal.w;
            d.setFont("SansSerif", Font.BOLD, 14); 
            d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
            d.print("Nome do seu desenho:", mx + 20, my + 65);
            d.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]); 
            d.fillRoundRect(mx + 20, my + 75, mw - 40, 30, 8);
            d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]); 
            d.drawRoundRect(mx + 20, my + 75, mw - 40, 30, 8);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]); 
            d.print(saveFileName + "|", mx + 30, my + 95);
            d.setColor(Theme.TEXT_MUTED[0],Theme.TEXT_MUTED[1],Theme.TEXT_MUTED[2]);
            d.setFont("SansSerif", Font.BOLD, 12);
            String hint = "Aperte ENTER para guardar ou ESC para cancelar";
            int wh = d.getTextWidth(hint);
            // Centres the hint inside the modal: with mw 300 and a hint 260 wide it starts 20 px
            // in.
            d.print(hint, mx + (mw - wh) / 2, my + 130);
        }

        if (isOpening) {
            Modal modal = new Modal(W, H, 400, 300, "Minhas Imagens");
            modal.render(d);
            // The list is moved into the modal on every frame: 20 px in, 50 px down and 40 px
            // narrower.
            if (fileListScroll != null) { 
                fileListScroll.Left = modal.x + 20; fileListScroll.Top = modal.y + 50; 
                fileListScroll.Width = modal.w - 40; fileListScroll.render(d); 
            }
        }
        
        // Floating toast, shown for 2.5 seconds
        if (!notificationMessage.isEmpty() && System.currentTimeMillis() - notificationTime < 2500) {
            d.setFont("SansSerif", Font.BOLD, 14);
            // Centres the toast 45 px above the bottom: with W 800 and text 100 wide, tx is 350
            // and the pill runs from 330 for 140 px.
            int tw = d.getTextWidth(notificationMessage);
            int tx = (W - tw) / 2, ty = H - 45;
            d.setColor(Theme.BG_GLASS[0], Theme.BG_GLASS[1], Theme.BG_GLASS[2], 240); 
            d.fillRoundRect(tx - 20, ty - 16, tw + 40, 32, 16);
            d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]); 
            d.drawRoundRect(tx - 20, ty - 16, tw + 40, 32, 16);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]); 
            d.print(notificationMessage, tx, ty + 5);
        }
    }

    /**
     * Input goes to exactly one layer, checked in this order: the save dialog, the open dialog,
     * Escape to exit, then the widget tree.
     */
    @Override public void handleInput(Input i) {
        if (isSaving) {
            while (true) {
                int key = i.getNextKey(); char c = i.getNextChar();
                if (key == 0 && c == '\0') break;
                if (key == 27) isSaving = false;
                else if (key == 10) { if (onSave != null) onSave.run(); isSaving = false; }
                else if (key == 8) { if (saveFileName.length() > 0) saveFileName = saveFileName.substring(0, saveFileName.length() - 1); }
                else if (c >= ' ' && c != 127 && !Character.isISOControl(c)) {
                    // Printable characters only, capped at 25.
                    if (saveFileName.length() < 25) saveFileName += c;
                }
            }
            // Mouse input is ignored while the save dialog is open.
            return;
        }
        if (isOpening) {
            // Escape closes the dialog, and the list still gets the same input.
            if (i.consumeKey(27)) isOpening = false;
            if (fileListScroll != null) fileListScroll.handleInput(i);
            return;
        }
        // Skipping consumeKey while typing leaves Escape in the queue for the AI widget, which
        // unfocuses instead of exiting.
        if (!isTypingAi && i.consumeKey(27)) { if (onExit != null) onExit.run(); return; }
        // root stays null until the first render, so input arriving before it is dropped.
        if (root != null) root.handleInput(i);
    }
}
