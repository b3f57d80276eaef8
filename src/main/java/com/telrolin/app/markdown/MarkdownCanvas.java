/*
 * Draws and routes input for a text editor screen: a sidebar of saved-file buttons, a toolbar, a
 * header with the file title, and a paper area. The paper shows wrapped, line-numbered text, a
 * simple formatted preview, or a graph linking words to files, and modal dialogs for naming,
 * passwords, the file list and AI prompts are layered on top. The owner sets the public state
 * fields and calls buildLayout to rebuild the widget tree; render draws that tree each frame and
 * builds it itself only when none exists yet. handleInput turns clicks and keys into Actions
 * callbacks and never edits the text itself. buildLayout fills the visual-row tables that render
 * and handleInput use to place the caret and map clicks to lines, so it has to be called again
 * after lines, mode, fontSize or the display width change.
 */
package com.telrolin.app.markdown;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.feedback.TrafficLights;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Spacer;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renderiza o paper - layout, sidebar, toolbar, paper, hints.
 */
public class MarkdownCanvas implements Widget {
    /**
     * buildLayout hardcodes 28 for row heights and auto-scroll, while render and handleInput use
     * LINE_H for the caret and click mapping, so the two values must stay equal.
     */
    public static final int LINE_H = 28; // Altura de cada linha no paper
    
    // Nível de zoom atual. Define o tamanho da letra.
    public int fontSize = 14;

    // Tamanhos fixos para os painéis laterais e o topo
    public static final int SIDEBAR_WIDTH = 140;
    public static final int SIDEBAR_ITEM_HEIGHT = 36;
    /**
     * Title x in render and the base for the caret x; PAPER_X + 34 = 194 equals SIDEBAR_WIDTH 140
     * + number column 40 + spacer 14, which is where paper text starts.
     */
    public static final int PAPER_X = 160; // Margem esquerda

    /** callbacks implementados por quem usa o canvas */
    public interface Actions {
        /**
         * The canvas only calls these methods and does not change the document itself. After a
         * callback, the implementer updates the public fields and calls buildLayout so the new
         * state becomes visible.
         */
        void onNew();
        void onSave();
        void onToggleRead();
        void onStopRead();
        void onTogglePreview();
        void onToggleGraph();
        void onFileList();
        void onFileSelect(int index);
        void onImport();
        void onExport();
        void onProtect();
        void onAiPrompt();
        void onAiApply();
        void onAiClose();
        void onTitleClick();
        void onDelete();
        void onPaperClick(int clickedLine);
        void onClose();
        void onSidebarScroll(int delta);
        void onPaperScroll(int delta);
        void onKey(int keyCode, char keyChar);
        void onZoomIn();
        void onZoomOut();
        void onMouseScroll(int delta, boolean isShiftDown);
        void onHover(int index);
    }

    // Estado exposto
    public enum Mode { EDITING, PREVIEW, GRAPH_VIEW, FILE_LIST, NAMING_FILE, PASSWORD_PROMPT, AI_PROMPT, AI_RESULT }
    /**
     * Logical lines of the document; render reads lines.get(cursorLine), so cursorLine must be a
     * valid index whenever the caret is drawn.
     */
    public List<String> lines;
    public int cursorLine = 0;
    /**
     * May exceed the line length; render clamps it with Math.min before measuring the text in
     * front of the caret.
     */
    public int cursorCol = 0;
    /**
     * Toggled by the owner; render draws the paper caret and the dialog caret only while this is
     * true.
     */
    public boolean caretVisible = true;
    /**
     * Selects which paper content buildLayout builds and which overlay render draws last, and
     * decides in handleInput whether clicks map to paper lines or to AI-result buttons.
     */
    public Mode mode = Mode.EDITING;
    public String currentFile = "nota.txt";
    /**
     * When true, the title gets a bullet prefix and the save button is drawn in the accent colour;
     * both take effect only on the next buildLayout or render.
     */
    public boolean dirty = false;
    public int sidebarScrollY = 0;
    public boolean isReading = false;
    /**
     * Each entry becomes a sidebar button whose position in the array is the index passed to
     * onFileSelect.
     */
    public String[] savedFiles = new String[0];
    /**
     * Row highlighted in the file-list dialog along with hoveredFileIndex; -1 for hover means no
     * hovered row.
     */
    public int fileListSelectedIdx = 0;
    public int hoveredFileIndex = -1;
    public String typedFileName = "";
    public boolean isRenamingFile = false;
    /**
     * Shown only as masked text; renderPasswordPrompt draws a caret after as many asterisks as
     * this string has characters.
     */
    public String typedPassword = "";
    /**
     * When true, the password field is drawn focused with its glow, which serves as the error cue.
     */
    public boolean passwordError = false;
    public boolean isOpeningSecure = false;
    public String aiPrompt = "";
    public String aiError = "";
    public boolean isAiLoading = false;
    public String aiResponseText = "";
    /**
     * Pixel offset into the wrapped AI response; handleInput raises it by 30 per scroll step and
     * never lets it drop below 0.
     */
    public int aiResultScroll = 0;
    public TrafficLights trafficLights;
    /**
     * Maps each word to the files it appears in; renderGraphView draws an edge for each pair.
     */
    public Map<String, Set<String>> wordGraphMap;
    
    public Actions actions;

    // Estado interno (layout + render)
    private int screenW, screenH;
    /**
     * Mouse state from the previous handleInput call; a click counts only on the frame where
     * pressed turns true, so holding the button fires once.
     */
    private boolean mouseWasPressed = false;
    private int lastCaretBlink = 0;

    // Árvore de componentes do layout
    public VerticalArrangement root;
    /**
     * Recreated by each buildLayout; its scrollY is read first and restored at the end so a
     * rebuild keeps the scroll position.
     */
    public VerticalScrollArrangement paperScroll;
    public VerticalScrollArrangement sidebarScroll;
    public HorizontalArrangement toolbarArrangement;

    /**
     * Created outside the toolbar and repositioned each frame in render so they stay in the
     * bottom-right corner after a resize.
     */
    private Button zoomInBtn;
    private Button zoomOutBtn;

    /**
     * mapeia a linha visual v para o indice da linha logica em lines.
     * Em modo PREVIEW fica zerado.
     */
    private int[] visualToLogical;
    /** coluna onde cada linha visual comeca dentro da linha logica */
    private int[] visualToOffset;
    /** total de linhas visuais (linhas quebradas fora do PREVIEW, = lines.size() em modo PREVIEW) */
    private int totalVisualRows;

    /** primeira linha visual da linha logica dada */
    private int firstVisualRowOf(int logicalLine) {
        // With no rows the tables may be empty, so row 0 is returned without a lookup; a logical
        // line with no row also falls back to 0.
        if (totalVisualRows == 0) return 0;
        for (int v = 0; v < totalVisualRows; v++) {
            if (visualToLogical[v] == logicalLine) return v;
        }
        return 0;
    }

    /**
     * Scans from the bottom so the last row of the cursor line whose start offset is at most
     * cursorCol wins; with offsets 0, 74, 148 and cursorCol 80 it returns the row that starts at
     * 74.
     */
    private int caretVisualRow() {
        if (totalVisualRows == 0) return 0;
        for (int v = totalVisualRows - 1; v >= 0; v--) {
            if (visualToLogical[v] == cursorLine && visualToOffset[v] <= cursorCol) return v;
        }
        // Reached only when no row matches, such as a cursor line absent from the tables.
        return firstVisualRowOf(cursorLine);
    }

    /** coloca os componentes. */
    public void buildLayout(int width, int height) {
        // Scroll offsets are saved before the arrangements are replaced, otherwise every rebuild
        // would jump back to the top.
        int oldScroll = (paperScroll != null) ? paperScroll.scrollY : 0;
        int oldSidebarScroll = (sidebarScroll != null) ? sidebarScroll.scrollY : 0;

        root = new VerticalArrangement(0, 0, 0, 0);

        sidebarScroll = new VerticalScrollArrangement(0, 58, SIDEBAR_WIDTH, height - 58);
        // The sidebar is 4 units darker than the surface colour on each channel, clamped at 0 so
        // dark themes do not go negative.
        sidebarScroll.BackgroundColor = new int[]{Math.max(0, Theme.BG_SURFACE[0]-4), Math.max(0, Theme.BG_SURFACE[1]-4), Math.max(0, Theme.BG_SURFACE[2]-4)};
        sidebarScroll.AlignHorizontal = 3;

        Spacer topSpacer = new Spacer();
        topSpacer.Height = 10;
        sidebarScroll.addComponent(topSpacer);

        Button btnNew = new Button();
        btnNew.Text = "Nova Nota";
        btnNew.iconName = "add";
        btnNew.Height = 36;
        btnNew.Width = SIDEBAR_WIDTH - 24;
        btnNew.Shape = 1;
        btnNew.BackgroundColor = Theme.ACCENT;
        btnNew.TextColor = new int[]{255,255,255};
        btnNew.onClick = () -> { if(actions != null) actions.onNew(); };
        sidebarScroll.addComponent(btnNew);

        Spacer spacerNew = new Spacer();
        spacerNew.Height = 8;
        sidebarScroll.addComponent(spacerNew);

        // Sidebar content order is top spacer, New Note button, spacer, then one button and a
        // 4-pixel spacer for each saved file.
        if (savedFiles != null) {
            for (int i = 0; i < savedFiles.length; i++) {
                Button btnF = new Button();
                String fname = savedFiles[i];
                // Names longer than 14 characters are cut to 12 plus an ellipsis, so a
                // 19-character name shows as 15 characters; the click still passes the index of
                // the full name.
                if (fname.length() > 14) fname = fname.substring(0, 12) + "...";
                btnF.Text = fname;
                btnF.Height = 32;
                btnF.Width = SIDEBAR_WIDTH - 16;
                btnF.Shape = 1;
                // The current file is highlighted only in EDITING mode, so opening the preview,
                // graph or a dialog removes the highlight on the next rebuild.
                boolean isCurrent = savedFiles[i].equals(currentFile) && mode == Mode.EDITING;
                btnF.BackgroundColor = isCurrent ? new int[]{Theme.ACCENT[0]/5, Theme.ACCENT[1]/5, Theme.ACCENT[2]/4} : Theme.BG_BASE;
                btnF.TextColor = isCurrent ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;
                // The loop index is copied into a final local because the lambda cannot capture
                // the changing loop variable.
                final int idx = i;
                btnF.onClick = () -> { if(actions != null) actions.onFileSelect(idx); };
                sidebarScroll.addComponent(btnF);
                
                Spacer spf = new Spacer();
                spf.Height = 4;
                sidebarScroll.addComponent(spf);
            }
        }

        // The toolbar band spans y 58 to 92, directly under the header; the paper starts at y 92.
        toolbarArrangement = new HorizontalArrangement(SIDEBAR_WIDTH, 58, width - SIDEBAR_WIDTH, 34);
        toolbarArrangement.AlignVertical = 2;
        toolbarArrangement.BackgroundColor = Theme.BG_BASE;

        Spacer pad = new Spacer(); pad.Width = 16; toolbarArrangement.addComponent(pad);

        String[] icons = {"", "", "", "", "", "", "", "", "", "", ""};
        String[] iconNames = {"save", "eye", "hub", "stop", "zoom_in", "zoom_out", "next", "prev", "security", "agent", "trash"};
        for (int i=0; i<icons.length; i++) {
            // Indices 4 and 5 are the zoom actions, which are shown as the separate corner buttons
            // instead of in the toolbar.
            if (i == 4 || i == 5) continue;
            boolean active = true;
            // Stop is enabled only while reading and the preview toggle only while not reading, so
            // at most one of the two is clickable at a time.
            if (i==3 && !isReading) active = false;
            if (i==1 && isReading) active = false;
            
            Button btn = new Button();
            btn.Text = icons[i];
            btn.iconName = iconNames[i];
            btn.Height = 28;
            btn.Width = 32;
            btn.Enabled = active;
            btn.Shape = 1;
            // The save button is filled with the accent colour while there are unsaved changes.
            btn.BackgroundColor = (i==0 && dirty) ? Theme.ACCENT : Theme.BG_BASE;
            btn.TextColor = (i==0 && dirty) ? new int[]{255,255,255} : (active ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);
            
            final int index = i;
            btn.onClick = () -> {
                if (actions == null) return;
                // The switch uses the original array index, so reordering iconNames also requires
                // reordering these cases.
                switch(index) {
                    case 0: actions.onSave(); break;
                    case 1: actions.onTogglePreview(); break;
                    case 2: actions.onToggleGraph(); break;
                    case 3: actions.onStopRead(); break;
                    case 4: actions.onZoomIn(); break;
                    case 5: actions.onZoomOut(); break;
                    case 6: actions.onImport(); break;
                    case 7: actions.onExport(); break;
                    case 8: actions.onProtect(); break;
                    case 9: actions.onAiPrompt(); break;
                    case 10: actions.onDelete(); break;
                }
            };
            toolbarArrangement.addComponent(btn);
            
            Spacer sp = new Spacer(); sp.Width = 4;
            toolbarArrangement.addComponent(sp);
        }

        zoomInBtn = new Button();
        zoomInBtn.iconName = "zoom_in";
        zoomInBtn.Height = 28;
        zoomInBtn.Width = 32;
        zoomInBtn.Shape = 1;
        zoomInBtn.BackgroundColor = Theme.BG_BASE;
        zoomInBtn.TextColor = Theme.TEXT_MUTED;
        zoomInBtn.onClick = () -> { if(actions != null) actions.onZoomIn(); };

        zoomOutBtn = new Button();
        zoomOutBtn.iconName = "zoom_out";
        zoomOutBtn.Height = 28;
        zoomOutBtn.Width = 32;
        zoomOutBtn.Shape = 1;
        zoomOutBtn.BackgroundColor = Theme.BG_BASE;
        zoomOutBtn.TextColor = Theme.TEXT_MUTED;
        zoomOutBtn.onClick = () -> { if(actions != null) actions.onZoomOut(); };

        paperScroll = new VerticalScrollArrangement(SIDEBAR_WIDTH, 92, width - SIDEBAR_WIDTH, height - 92);
        paperScroll.BackgroundColor = Theme.BG_SURFACE;

        // The text column leaves 64 pixels for the 40-pixel line-number label, the 14-pixel spacer
        // and a margin.
        int textColW = width - SIDEBAR_WIDTH - 64;
        
        // Estimated monospaced glyph width, at least 1 to avoid dividing by zero. Example: width
        // 800 and fontSize 14 give textColW 596, charPx 8 and 74 characters per row.
        int charPx = Math.max(1, (int)(fontSize * 0.6));
        int charsPerRow = Math.max(1, textColW / charPx);

        // Preview rows are not wrapped and use a few markdown prefixes: "# " and "## " become
        // larger headings with taller rows, and "- " or "* " become a bullet.
        if (mode == Mode.PREVIEW) {
            if (lines != null) {
                for (int i=0; i<lines.size(); i++) {
                    String line = lines.get(i);
                    Label txt = new Label();
                    txt.Text = line;
                    txt.Width = textColW;
                    txt.Height = 28;
                    txt.TextColor = Theme.TEXT_PRIMARY;
                    txt.FontSize = fontSize;
                    txt.FontTypeface = "SansSerif";
                    
                    if (line.startsWith("# ")) {
                        txt.FontSize = fontSize + 8;
                        txt.Text = line.substring(2);
                        txt.Height = 38;
                    } else if (line.startsWith("## ")) {
                        txt.FontSize = fontSize + 4;
                        txt.Text = line.substring(3);
                        txt.Height = 33;
                    } else if (line.startsWith("- ") || line.startsWith("* ")) {
                        txt.Text = "• " + line.substring(2);
                    }
                    
                    HorizontalArrangement row = new HorizontalArrangement(0, 0, width - SIDEBAR_WIDTH, txt.Height);
                    row.BackgroundColor = Theme.BG_SURFACE;
                    Spacer rowPad = new Spacer();
                    rowPad.Width = 30;
                    row.addComponent(rowPad);
                    row.addComponent(txt);
                    
                    paperScroll.addComponent(row);
                }
            }
            // Preview row heights vary between 28 and 38, so y / LINE_H would not find a row; the
            // tables are only sized here, and the caret and click mapping run only in EDITING.
            totalVisualRows = lines != null ? lines.size() : 0;
            visualToLogical = new int[totalVisualRows];
            visualToOffset = new int[totalVisualRows];
        } else {
            List<int[]> mapping = new ArrayList<>();
            if (lines != null) {
                for (int i=0; i<lines.size(); i++) {
                    String line = lines.get(i);
                    // An empty line still gets one visual row at offset 0; otherwise it would not
                    // be drawn and its line number would be skipped.
                    if (line.isEmpty()) {
                        mapping.add(new int[]{i, 0});
                    } else {
                        // Each line is cut into chunks of charsPerRow characters. With 74 per row,
                        // a 150-character line gives offsets 0, 74 and 148, and a 148-character
                        // line gives only 0 and 74.
                        for (int pos = 0; pos < line.length(); pos += charsPerRow) {
                            mapping.add(new int[]{i, pos});
                        }
                    }
                }
            }
            totalVisualRows = mapping.size();
            visualToLogical = new int[totalVisualRows];
            visualToOffset = new int[totalVisualRows];
            // Row pairs go into two flat arrays so the lookups in render and handleInput work
            // directly on indexes.
            for (int v = 0; v < totalVisualRows; v++) {
                visualToLogical[v] = mapping.get(v)[0];
                visualToOffset[v] = mapping.get(v)[1];
            }

            if (lines != null) {
                for (int v = 0; v < totalVisualRows; v++) {
                    int logLine = visualToLogical[v];
                    int charOff = visualToOffset[v];
                    String line = lines.get(logLine);
                    // The last chunk is shorter than charsPerRow, so its end is capped at the line
                    // length to keep substring in range.
                    int endOff = Math.min(charOff + charsPerRow, line.length());
                    String chunk = line.substring(charOff, endOff);

                    HorizontalArrangement row = new HorizontalArrangement(0, 0, width - SIDEBAR_WIDTH, 28);
                    
                    // Every wrapped row of the cursor's logical line gets the tint, not only the
                    // row that holds the caret.
                    if (logLine == cursorLine && mode == Mode.EDITING) {
                        row.BackgroundColor = new int[]{Theme.ACCENT[0]/8, Theme.ACCENT[1]/8, Theme.ACCENT[2]/6};
                    } else {
                        row.BackgroundColor = Theme.BG_SURFACE;
                    }

                    Label num = new Label();
                    // Only the first chunk of a logical line shows its number; continuation rows
                    // get an empty label so numbering follows logical lines.
                    if (charOff == 0) {
                        num.Text = String.valueOf(logLine + 1);
                    } else {
                        num.Text = "";
                    }
                    num.Width = 40;
                    num.Height = 28;
                    num.TextColor = new int[]{Theme.TEXT_MUTED[0]-15, Theme.TEXT_MUTED[1]-15, Theme.TEXT_MUTED[2]-15};
                    num.FontSize = 11;
                    num.FontTypeface = "Monospaced";
                    num.TextAlignment = 2;
                    Spacer numSpacer = new Spacer();
                    numSpacer.Width = 14;

                    Label txt = new Label();
                    txt.Text = chunk;
                    txt.Width = textColW;
                    txt.Height = 28;
                    txt.TextColor = Theme.TEXT_PRIMARY;
                    txt.FontSize = fontSize;
                    txt.FontTypeface = "Monospaced";
                    // Ellipsis is disabled because each chunk is already sized to fit, and
                    // shortening it would hide characters the caret math counts.
                    txt.disableEllipsis = true;

                    row.addComponent(num);
                    row.addComponent(numSpacer);
                    row.addComponent(txt);

                    paperScroll.addComponent(row);
                }
            }
        }

        // Keeps the caret row visible. Example: height 600 gives viewH 508; caret row 20 spans 560
        // to 588, which is past 0 + 508, so scroll becomes 80.
        if (mode == Mode.EDITING && totalVisualRows > 0) {
            int viewH = height - 92;
            int vr = caretVisualRow();
            int cursorTop = vr * 28;
            int cursorBottom = cursorTop + 28;
            if (cursorTop < oldScroll) {
                oldScroll = cursorTop;
            } else if (cursorBottom > oldScroll + viewH) {
                oldScroll = cursorBottom - viewH;
            }
        }

        // The adjusted or saved offsets are applied to the new arrangements, which keeps the view
        // steady across rebuilds.
        paperScroll.scrollY = oldScroll;
        sidebarScroll.scrollY = oldSidebarScroll;
    }

    @Override
    public void render(Display display) {
        // Stored for handleInput, which has no Display of its own.
        screenW = display.getWidth();
        screenH = display.getHeight();
        int width = display.getWidth();
        int height = display.getHeight();

        // The tree is built only on the first frame; later size or state changes have no effect
        // until the owner calls buildLayout.
        if (root == null) buildLayout(width, height);

        display.background(
            Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        
        // The header band spans y 24 to 58 to the right of the sidebar, and the title is printed
        // in it at y 46.
        com.telrolin.ui.widget.layout.Panel headerPanel = new com.telrolin.ui.widget.layout.Panel(SIDEBAR_WIDTH, 24, width - SIDEBAR_WIDTH, 34);
        headerPanel.radius = 0;
        headerPanel.color = Theme.BG_GLASS;
        headerPanel.alpha = 255;
        headerPanel.bordered = false;
        headerPanel.render(display);
        
        new com.telrolin.ui.widget.layout.Divider(SIDEBAR_WIDTH, 57, width, 57).render(display);

        com.telrolin.ui.widget.layout.Panel toolbarPanel = new com.telrolin.ui.widget.layout.Panel(SIDEBAR_WIDTH, 58, width - SIDEBAR_WIDTH, 34);
        toolbarPanel.radius = 0;
        toolbarPanel.color = Theme.BG_BASE;
        toolbarPanel.alpha = 255;
        toolbarPanel.bordered = false;
        toolbarPanel.render(display);

        new com.telrolin.ui.widget.layout.Divider(SIDEBAR_WIDTH, 91, width, 91).render(display);

        display.setFont("SansSerif", 1, 12);
        display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        // A bullet prefix marks unsaved changes in the title.
        String displayTitle = (dirty ? "● " : "") + currentFile;
        display.print(displayTitle, PAPER_X, 46);

        // Render components
        if (toolbarArrangement != null) toolbarArrangement.render(display);
        if (trafficLights != null) trafficLights.render(display);
        if (sidebarScroll != null) sidebarScroll.render(display);
        
        // The graph replaces the paper in GRAPH_VIEW; the paper tree is still built but not drawn.
        if (mode == Mode.GRAPH_VIEW) {
            renderGraphView(display, width, height);
        } else if (paperScroll != null) {
            paperScroll.render(display);
        }

        // visualToLogical is checked for null because render can run after lines is set but before
        // any layout exists for it.
        if (mode == Mode.EDITING && caretVisible && paperScroll != null && lines != null && visualToLogical != null) {
            int vr = caretVisualRow();
            // The caret row's y on screen is the paper top plus its row offset minus the scroll.
            // Example: row 5 with scroll 56 gives 92 + 140 - 56 = 176.
            int ly = 92 + (vr * LINE_H) - paperScroll.scrollY;
            // The caret is drawn only when its row top is inside the paper area, so scrolled-away
            // rows draw nothing over the toolbar.
            if (ly >= 92 && ly < height) {
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                String line = lines.get(cursorLine);
                int col = Math.min(cursorCol, line.length());
                // The column is made relative to the start of the caret's row. For a 148-character
                // line with 74 per row and the cursor at the end, the row starts at 74, so the
                // caret follows substring(74, 148).
                int colInRow = col - visualToOffset[vr];
                String before = line.substring(visualToOffset[vr], visualToOffset[vr] + Math.max(0, colInRow));
                // The same monospaced font and size as the paper labels must be set before
                // measuring, or the caret x would drift from the text.
                display.setFont("Monospaced", 0, fontSize);
                int cx = PAPER_X + 34 + display.getTextWidth(before);
                display.fillRect(cx, ly + 4, 2, LINE_H - 8);
            }
        }

        // The line and column are shown 1-based and right-aligned 20 pixels from the right edge.
        display.setFont("SansSerif", 0, 9);
        display.setColor(Theme.clampColor(Theme.TEXT_MUTED[0] - 20), Theme.clampColor(Theme.TEXT_MUTED[1] - 20), Theme.clampColor(Theme.TEXT_MUTED[2] - 20));
        String info = "L:" + (cursorLine+1) + " C:" + (cursorCol+1);
        int iw = display.getTextWidth(info);
        display.print(info, width - iw - 20, height - 42);

        // Positions are recomputed from the current display size each frame: zoom in at width - 52
        // and zoom out at width - 84, both 36 pixels above the bottom.
        if (zoomInBtn != null && zoomOutBtn != null) {
            zoomInBtn.Left = width - 20 - 32;
            zoomInBtn.Top = height - 36;
            
            zoomOutBtn.Left = width - 20 - 64;
            zoomOutBtn.Top = height - 36;
            
            zoomOutBtn.render(display);
            zoomInBtn.render(display);
        }

        // Dialog overlays are drawn last so they cover the paper, toolbar and caret; at most one
        // applies because each matches a distinct mode.
        if (mode == Mode.FILE_LIST) renderFileList(display, width, height);
        if (mode == Mode.NAMING_FILE) renderNamingFile(display, width, height);
        if (mode == Mode.PASSWORD_PROMPT) renderPasswordPrompt(display, width, height);
        if (mode == Mode.AI_PROMPT) renderAiPrompt(display, width, height);
        if (mode == Mode.AI_RESULT) renderAiResult(display, width, height);
    }

    @Override
    public void handleInput(Input input) {
        // The key and char are read before the arrow codes (37 to 40) are consumed and before any
        // child widget gets the input, so arrows still reach onKey at the end.
        int key = input.getNextKey();
        char typedChar = input.getNextChar();
        // Setas: cima, baixo, esquerda, direita
        input.consumeKey(38);
        input.consumeKey(40);
        input.consumeKey(37);
        input.consumeKey(39);

        int mx = input.getMouseX();
        int my = input.getMouseY();
        boolean pressed = input.isMousePressed();

        // Child widgets get the input first, so their own click callbacks fire in the same frame
        // before the canvas's own hit tests.
        if (sidebarScroll != null) sidebarScroll.handleInput(input);
        if (paperScroll != null) paperScroll.handleInput(input);
        if (toolbarArrangement != null) toolbarArrangement.handleInput(input);
        if (zoomInBtn != null) zoomInBtn.handleInput(input);
        if (zoomOutBtn != null) zoomOutBtn.handleInput(input);

        // The close control is checked before any mode-specific handling; on a hit, the returning
        // branch records the press so the next frame does not count it again and skips onKey.
        if (pressed && !mouseWasPressed) {
            if (trafficLights != null && trafficLights.closeContains(mx, my) && actions != null) {
                actions.onClose();
                mouseWasPressed = pressed;
                return;
            }
        }

        if (mode == Mode.FILE_LIST) {
            handleFileListMouse(input, mx, my, pressed);
        } else if (mode == Mode.EDITING) {
            if (pressed && !mouseWasPressed) {
                if (actions != null) {
                    // Clique no título (área do cabeçalho)
                    if (my >= 30 && my <= 60 && mx >= 150 && mx <= 340) {
                        actions.onTitleClick();
                    }
                    // Paper click
                    int paperX = SIDEBAR_WIDTH;
                    int paperY = 92;
                    if (mx >= paperX && my >= paperY) {
                        // The click y is converted to paper content coordinates. Example: my 200
                        // with scroll 56 gives 164, which is visual row 5 at 28 pixels per row.
                        int clickedY = my - paperY + (paperScroll != null ? paperScroll.scrollY : 0);
                        int vr = clickedY / LINE_H;
                        // Clicks below the last row map to the last logical line; with no lines
                        // that is -1, which the next step raises to 0.
                        int lineIdx = (visualToLogical != null && vr >= 0 && vr < totalVisualRows)
                            ? visualToLogical[vr] : ((lines != null) ? lines.size() - 1 : 0);
                        if (lineIdx < 0) lineIdx = 0;
                        actions.onPaperClick(lineIdx);
                    }
                }
            }
        } else if (mode == Mode.AI_RESULT) {
            // Handle scrolling for results
            int aiScrollDelta = input.getMouseScroll();
            // Each scroll step moves the AI response by 30 pixels; the offset is clamped at 0 but
            // has no upper limit here.
            if (aiScrollDelta != 0) {
                aiResultScroll = Math.max(0, aiResultScroll + aiScrollDelta * 30);
            }
            // Handle click buttons
            if (pressed && !mouseWasPressed && actions != null) {
                // The modal is rebuilt with the same 500 by 400 size as renderAiResult, so the hit
                // rectangles below match the drawn buttons; changing either side requires changing
                // both.
                com.telrolin.ui.widget.feedback.Modal modal = new com.telrolin.ui.widget.feedback.Modal(screenW, screenH, 500, 400, "");
                int mX = modal.x;
                int mY = modal.y;
                int mW = modal.w;
                int mH = modal.h;
                
                int btnY = mY + mH - 40;
                
                // Apply
                if (mx >= mX + mW - 220 && mx <= mX + mW - 220 + 110 && my >= btnY && my <= btnY + 24) {
                    actions.onAiApply();
                } else if (mx >= mX + mW - 100 && mx <= mX + mW - 100 + 80 && my >= btnY && my <= btnY + 24) {
                    actions.onAiClose();
                }
            }
        }

        // Recorded after all the checks, so every branch above sees the previous frame's state.
        mouseWasPressed = pressed;

        if (actions != null) {
            // Called every frame in every mode with whatever getNextKey and getNextChar returned;
            // the implementer decides what those values mean.
            actions.onKey(key, typedChar);
        }
    }
    
    private void handleFileListMouse(Input input, int mx, int my, boolean pressed) {
        // O mouse não faz nada na lista de arquivos
    }

    /**
     * Files are drawn as nodes in a left column at x 200 and words in a right column at width -
     * 100, with a line for each word-file pair.
     */
    private void renderGraphView(Display display, int width, int height) {
        if (wordGraphMap == null || wordGraphMap.isEmpty()) {
            display.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
            display.setFont("SansSerif", 0, 14);
            display.print("Nenhum dado do grafo disponível. Digite palavras e espere 10s...", 180, 140);
            return;
        }

        // Collect unique words and files
        List<String> allFiles = new ArrayList<>();
        // Word order follows the map's key iteration order; files are gathered in first-seen
        // order, and the contains check drops duplicates.
        List<String> allWords = new ArrayList<>(wordGraphMap.keySet());
        for (Set<String> files : wordGraphMap.values()) {
            for (String f : files) {
                if (!allFiles.contains(f)) {
                    allFiles.add(f);
                }
            }
        }
        
        // Cap display limit
        if (allWords.size() > 25) allWords = allWords.subList(0, 25);
        if (allFiles.size() > 15) allFiles = allFiles.subList(0, 15);

        int startX = 200;
        int filesX = startX;
        int wordsX = width - 100;

        // Rows share the height below y 140 with a minimum gap. Example: height 600 with 5 files
        // gives 460 / 5 = 92 pixels per file.
        int filesSpacing = Math.max(30, (height - 140) / Math.max(1, allFiles.size()));
        int wordsSpacing = Math.max(20, (height - 140) / Math.max(1, allWords.size()));

        // Draw connections
        display.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
        for (int i = 0; i < allWords.size(); i++) {
            String word = allWords.get(i);
            int wy = 120 + i * wordsSpacing;
            Set<String> files = wordGraphMap.get(word);
            for (String file : files) {
                int fxIdx = allFiles.indexOf(file);
                if (fxIdx >= 0) {
                    int fy = 120 + fxIdx * filesSpacing;
                    display.drawLine(filesX + 20, fy, wordsX - 20, wy);
                }
            }
        }

        // Draw Files (Nodes)
        display.setFont("SansSerif", 0, 12);
        for (int i = 0; i < allFiles.size(); i++) {
            int fy = 120 + i * filesSpacing;
            display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
            display.fillOval(filesX - 5, fy - 5, 10, 10);
            display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            display.print(allFiles.get(i), filesX + 15, fy + 4);
        }

        // Draw Words (Nodes)
        for (int i = 0; i < allWords.size(); i++) {
            int wy = 120 + i * wordsSpacing;
            display.setColor(255, 150, 50); // orange words
            display.fillOval(wordsX - 5, wy - 5, 10, 10);
            display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            // Word labels are right-aligned to end 15 pixels left of their dot, so long words grow
            // toward the centre.
            int tw = display.getTextWidth(allWords.get(i));
            display.print(allWords.get(i), wordsX - 15 - tw, wy + 4);
        }
    }

    private void renderPasswordPrompt(Display display, int width, int height) {
        Modal modal = new Modal(width, height, 300, 100, isOpeningSecure ? "Qual a senha secreta?" : "Cria uma senha aí");
        modal.render(display);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;

        // The field is read-only and only displays typedPassword; keystrokes reach the owner
        // through onKey.
        TextField pwField = new TextField(mX + 16, mY + 36, mW - 32, 24);
        pwField.value = typedPassword;
        pwField.masked = true;
        pwField.readOnly = true;
        pwField.focused = passwordError;
        pwField.showFocusGlow = passwordError;
        pwField.render(display);

        if (caretVisible) {
            display.setFont("SansSerif", 0, 12);
            display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            // The caret follows a run of asterisks as long as the password, which matches the
            // masked field; 22 is the field's left inset of 16 plus 6.
            String mask = "*".repeat(typedPassword.length());
            int caretX = mX + 22 + display.getTextWidth(mask);
            display.print("|", caretX, mY + 52);
        }
        modal.renderHint(display, "Aperte Enter pra ir ou Esc pra voltar");
    }

    private void renderNamingFile(Display display, int width, int height) {
        Modal modal = new Modal(width, height, 300, 100, isRenamingFile ? "Qual o novo nome?" : "Qual o nome do texto?");
        modal.render(display);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;

        // The file name comes from typedFileName; the field only displays it, and the owner builds
        // the name from onKey.
        TextField nameField = new TextField(mX + 16, mY + 36, mW - 32, 24);
        nameField.value = typedFileName;
        nameField.readOnly = true;
        nameField.render(display);

        if (caretVisible) {
            display.setFont("SansSerif", 0, 12);
            display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            // Measured in the same SansSerif 12 font just set, so the caret sits after the typed
            // name.
            int caretX = mX + 22 + display.getTextWidth(typedFileName);
            display.print("|", caretX, mY + 52);
        }
        modal.renderHint(display, "Aperte Enter pra ir ou Esc pra voltar");
    }

    private void renderFileList(Display display, int width, int height) {
        Modal modal = new Modal(width, height, 280, 200, "Meus Textos Salvos");
        modal.render(display);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;

        new Divider(mX + 12, mY + 28, mX + mW - 12, mY + 28).render(display);

        if (savedFiles == null || savedFiles.length == 0) {
            display.setFont("SansSerif", 0, 12);
            display.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
            display.print("Você ainda não guardou nenhum texto.", mX + 16, mY + 60);
        } else {
            display.setFont("SansSerif", 0, 11);
            // At most the first 5 saved files are listed, each 22 pixels apart starting at mY +
            // 44; the third row is at mY + 88.
            for (int i = 0; i < Math.min(savedFiles.length, 5); i++) {
                int iy = mY + 44 + i * 22;
                // A row is highlighted when it is either the keyboard selection or the hovered
                // index, so two rows can be lit at once.
                boolean sel = (i == fileListSelectedIdx) || (i == hoveredFileIndex);
                if (sel) {
                    com.telrolin.ui.widget.layout.Panel rowHighlight = new com.telrolin.ui.widget.layout.Panel(mX + 8, iy - 14, mW - 16, 20);
                    rowHighlight.radius = 6;
                    rowHighlight.color = new int[]{Theme.ACCENT[0]/5, Theme.ACCENT[1]/5, Theme.ACCENT[2]/4};
                    rowHighlight.alpha = 255;
                    rowHighlight.bordered = false;
                    rowHighlight.render(display);
                }
                int[] col = sel ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;
                display.setColor(col[0], col[1], col[2]);
                display.drawVectorIcon("file", mX + 16, iy - 10, 12, col[0], col[1], col[2]);
                display.print(savedFiles[i], mX + 32, iy);
            }
        }
        modal.renderHint(display, "Usa as setinhas e Enter pra escolher");
    }

    private void renderAiPrompt(Display display, int width, int height) {
        Modal modal = new Modal(width, height, 400, 120, "Assistente de IA");
        modal.titleColor = Theme.ACCENT;
        modal.render(display);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;
        int mH = modal.h;

        // Displays the prompt the owner collects via onKey; Enter and Esc are also left to the
        // owner, as the hints say.
        TextField aiField = new TextField(mX + 16, mY + 36, mW - 32, 28);
        aiField.value = aiPrompt;
        aiField.readOnly = true;
        aiField.render(display);

        display.setFont("SansSerif", 0, 11);
        // An error takes priority over the loading state and the instruction text.
        if (!aiError.isEmpty()) {
            display.setColor(255, 100, 100);
            String remainder = aiError;
            int eY = mY + 75;
            while (!remainder.isEmpty()) {
                int len = remainder.length();
                while (len > 0 && display.getTextWidth(remainder.substring(0, len)) > mW - 32) {
                    len--;
                }
                String renderLine = remainder.substring(0, len);
                display.print(renderLine, mX + 16, eY);
                eY += 15;
                remainder = remainder.substring(len);
            }
        } else if (isAiLoading) {
            new PreloaderOverlay("Pensando...", "A IA está processando seu texto").render(display);
            // While loading, the overlay is drawn and the method returns early, so the Esc hint is
            // not drawn.
            return;
        } else {
            display.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
            display.print("O que deseja fazer com o texto? Pressione Enter para enviar.", mX + 16, mY + 85);
        }

        display.setFont("SansSerif", 0, 10);
        display.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
        display.print("Aperte Esc pra voltar", mX + 16, mY + mH - 8);
    }

    private void renderAiResult(Display display, int width, int height) {
        Modal modal = new Modal(width, height, 500, 400, "Resposta da IA");
        modal.titleColor = Theme.ACCENT;
        modal.render(display);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;
        int mH = modal.h;

        int textW = mW - 32;
        int textH = mH - 80;

        com.telrolin.ui.widget.layout.Panel resultBox = new com.telrolin.ui.widget.layout.Panel(mX + 16, mY + 30, textW, textH);
        resultBox.radius = 6;
        resultBox.color = Theme.BG_BASE;
        resultBox.alpha = 255;
        resultBox.bordered = false;
        resultBox.render(display);

        // Clipping to the result box keeps scrolled text from drawing over the title or the
        // buttons.
        display.setClip(mX + 16, mY + 30, textW, textH);
        display.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        display.setFont("SansSerif", 0, 12);

        // Each newline-separated line is wrapped on its own, so paragraph breaks in the response
        // are kept.
        String[] resultLines = (aiResponseText != null) ? aiResponseText.split("\n") : new String[0];
        int ly = mY + 45 - aiResultScroll;
        for (String line : resultLines) {
            String remainder = line;
            // Wrapping stops once the pen passes the bottom of the box plus 50, so long responses
            // do not measure text that would not be visible.
            while (!remainder.isEmpty() && ly <= mY + textH + 50) {
                int len = remainder.length();
                while (len > 0 && display.getTextWidth(remainder.substring(0, len)) > textW - 20) {
                    len--;
                }
                String renderLine = remainder.substring(0, len);
                // Rows scrolled above the modal's top area are skipped while still advancing ly,
                // so the following rows keep their positions.
                if (ly > mY + 10) {
                    display.print(renderLine, mX + 22, ly);
                }
                ly += 16;
                remainder = remainder.substring(len);
            }
            // An empty line adds one blank row of 16 pixels, because the wrap loop above does not
            // run for it.
            if (line.isEmpty()) ly += 16;
        }
        display.clearClip();

        // These rectangles are repeated in handleInput for hit testing; moving or resizing a
        // button requires the same change there.
        int btnY = mY + mH - 40;
        // "Apply / Substitute" button
        Button applyBtn = new Button(mX + mW - 220, btnY, 110, 24, "Substituir Texto", Theme.ACCENT, new int[]{255, 255, 255});
        applyBtn.arc = 6;
        applyBtn.fontSize = 12;
        applyBtn.render(display);

        // "Close" button
        Button closeBtn = new Button(mX + mW - 100, btnY, 80, 24, "Fechar", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
        closeBtn.arc = 6;
        closeBtn.fontSize = 12;
        closeBtn.fontStyle = 0;
        closeBtn.render(display);
    }
}
