/*
 * Draws a notepad screen: a sidebar of saved files, a header title, a toolbar, a scrollable
 * "paper" of text lines wrapped into visual rows, a caret, a status line, zoom buttons, and a
 * modal overlay chosen by the current mode. The canvas keeps no editing logic of its own. An
 * outside controller changes the public fields and reports user intents back through Actions.
 * buildLayout turns that state into a widget tree and fills the visual-row maps that render and
 * handleInput later read. render builds the layout only while root is null, so the controller must
 * call buildLayout again after changing lines, files, mode, fontSize or flags for the screen to
 * reflect them.
 */
package com.telrolin.app.notepad;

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

public class NotepadCanvas implements Widget {

    /**
     * May be null. Every callback site checks it first, so the canvas still draws without a
     * listener and simply ignores clicks.
     */
    public Actions actions;
    /**
     * Logical lines of the note. In EDITING mode render calls lines.get(cursorLine), so cursorLine
     * must index an existing entry whenever lines is non-null.
     */
    public List<String> lines;
    /**
     * Both cursor coordinates are 0-based; the status text adds 1 to each.
     */
    public int cursorLine = 0;
    public int cursorCol = 0;
    public boolean caretVisible = true;
    public String currentFile = "nota.txt";
    /**
     * When set, a dot is put before the title and the save button turns accent-coloured.
     */
    public boolean dirty = false;

    /**
     * Intents the canvas reports upward; the canvas never edits text, files or modes itself, it
     * only calls these and reads the public fields again on the next build.
     */
    public interface Actions {
        void onNew();
        void onSave();
        void onToggleRead();
        void onStopRead();
        void onFileList();
        void onFileSelect(int idx);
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
        void onKey(int keyCode, char ch);
        void onZoomIn();
        void onZoomOut();
        void onMouseScroll(int delta, boolean flag);
        void onHover(int index);
    }

    /**
     * EDITING is the only mode that draws the caret and turns paper clicks into onPaperClick;
     * every other mode draws a modal over the editor, and only AI_RESULT adds mouse handling of
     * its own.
     */
    public enum Mode {
        EDITING, FILE_LIST, NAMING_FILE, PASSWORD_PROMPT, AI_PROMPT, AI_RESULT
    }

    public Mode mode = Mode.EDITING;
    public int sidebarScrollY = 0;
    public boolean isReading = false;
    
    /**
     * Feeds both the sidebar buttons and the file-list modal; the index passed to onFileSelect is
     * the position in this array.
     */
    public String[] savedFiles = new String[0];
    /**
     * Either index highlights a row in the file-list modal; -1 in hoveredFileIndex matches no row.
     */
    public int fileListSelectedIdx = 0;
    public int hoveredFileIndex = -1;

    /**
     * The modal text fields are read-only, so these strings are the only source of what they show;
     * typing must update them from outside.
     */
    public String typedFileName = "";
    public boolean isRenamingFile = false;
    public String typedPassword = "";
    public boolean passwordError = false;
    public boolean isOpeningSecure = false;

    public String aiPrompt = "";
    public String aiError = "";
    public boolean isAiLoading = false;
    
    public String aiResponseText = "";
    /**
     * Pixel offset into the AI answer; handleInput keeps it at or above 0 but sets no upper bound.
     */
    public int aiResultScroll = 0;

    // Traffic Lights Widget
    public TrafficLights trafficLights;

    /**
     * Row height in pixels; row layout, the caret's y, auto-scroll and click-to-row conversion all
     * divide or multiply by it, so they stay aligned only while they share this value.
     */
    public static final int LINE_H = 28;
    /**
     * Also decides wrapping, because buildLayout estimates a character as 0.6 × fontSize pixels
     * wide.
     */
    public int fontSize = 14;
    public static final int SIDEBAR_WIDTH = 140;
    public static final int SIDEBAR_ITEM_HEIGHT = 36;
    /**
     * Used only for the caret's x. 160 + 34 = 194 equals 140 (paper left) + 40 (line-number label)
     * + 14 (spacer), which is where the text label starts.
     */
    public static final int PAPER_X = 160;

    /**
     * Recorded on each render so handleInput can rebuild the AI result modal with the same
     * geometry render used.
     */
    private int screenW, screenH;
    /**
     * Previous frame's mouse state; clicks fire only on the not-pressed to pressed edge, so
     * holding the button does not repeat an action.
     */
    private boolean mouseWasPressed = false;
    private int lastCaretBlink = 0;
    
    private Button zoomInBtn;
    private Button zoomOutBtn;

    /**
     * Parallel arrays indexed by visual row: visualToLogical[v] is the line shown in row v and
     * visualToOffset[v] is the character where that row starts.
     */
    private int[] visualToLogical;
    private int[] visualToOffset;
    private int totalVisualRows;

    public VerticalArrangement root;
    public VerticalScrollArrangement paperScroll;
    public VerticalScrollArrangement sidebarScroll;
    public HorizontalArrangement toolbarArrangement;

    /**
     * Linear scan for the first wrapped row of logical line li; returns 0 when there are no rows
     * or the line has none.
     */
    private int firstVisualRowOf(int li) {
        if (totalVisualRows == 0) return 0;
        for (int v = 0; v < totalVisualRows; v++) {
            if (visualToLogical[v] == li) return v;
        }
        return 0;
    }

    /**
     * Scans from the bottom for the last row of cursorLine whose start offset is at most
     * cursorCol. With 74 characters per row and a 150-character line, the rows start at 0, 74 and
     * 148; cursorCol 80 picks the row at 74, and cursorCol 74 also picks that row, so the caret
     * goes to the start of the next row, not the end of the previous one.
     */
    private int caretVisualRow() {
        if (totalVisualRows == 0) return 0;
        for (int v = totalVisualRows - 1; v >= 0; v--) {
            if (visualToLogical[v] == cursorLine && visualToOffset[v] <= cursorCol) return v;
        }
        return firstVisualRowOf(cursorLine);
    }

    /**
     * Replaces every child widget on each call. Scroll positions live in the old scroll
     * arrangements, so they are read before those are replaced and written back at the end.
     */
    public void buildLayout(int W, int H) {
        int oldScroll = paperScroll != null ? paperScroll.scrollY : 0;
        int oldSidebarScroll = sidebarScroll != null ? sidebarScroll.scrollY : 0;
        // Left empty; in this class it only serves as the "layout built" marker that render
        // checks.
        root = new VerticalArrangement(0, 0, 0, 0);

        sidebarScroll = new VerticalScrollArrangement(0, 58, SIDEBAR_WIDTH, H - 58);
        // Four steps darker than the surface colour on each channel, floored at 0 so dark themes
        // do not go negative.
        sidebarScroll.BackgroundColor = new int[]{
            Math.max(0, Theme.BG_SURFACE[0] - 4),
            Math.max(0, Theme.BG_SURFACE[1] - 4),
            Math.max(0, Theme.BG_SURFACE[2] - 4)
        };
        sidebarScroll.AlignHorizontal = 3;

        Spacer topSpacer = new Spacer();
        topSpacer.Height = 10;
        sidebarScroll.addComponent(topSpacer);

        // Nova Nota no topo da sidebar (oval)
        Button btnNew = new Button();
        btnNew.Text = "Nova Nota";
        btnNew.iconName = "add";
        btnNew.Height = 36;
        btnNew.Width = 116;
        btnNew.Shape = 1; // OVAL
        btnNew.BackgroundColor = Theme.ACCENT;
        btnNew.TextColor = new int[]{255, 255, 255};
        btnNew.onClick = () -> { if (actions != null) actions.onNew(); };
        sidebarScroll.addComponent(btnNew);

        Spacer spacerNew = new Spacer();
        spacerNew.Height = 8;
        sidebarScroll.addComponent(spacerNew);

        if (savedFiles != null) {
            for (int i = 0; i < savedFiles.length; i++) {
                Button btnF = new Button();
                String fname = savedFiles[i];
                // Names longer than 14 characters become their first 12 plus "...", so a
                // 19-character name shows as 15 characters.
                if (fname.length() > 14) fname = fname.substring(0, 12) + "...";
                btnF.Text = fname;
                btnF.Height = 32;
                btnF.Width = 124;
                btnF.Shape = 1; // OVAL

                // Only the open file is highlighted, and only in EDITING, so the highlight
                // disappears while any modal is open.
                boolean isCurrent = savedFiles[i].equals(currentFile) && mode == Mode.EDITING;
                btnF.BackgroundColor = isCurrent
                    ? new int[]{Theme.ACCENT[0]/5, Theme.ACCENT[1]/5, Theme.ACCENT[2]/4}
                    : Theme.BG_BASE;
                btnF.TextColor = isCurrent ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;

                // Copy of the loop index that the click lambda can capture.
                int idx = i;
                btnF.onClick = () -> { if (actions != null) actions.onFileSelect(idx); };
                sidebarScroll.addComponent(btnF);
                Spacer spf = new Spacer(); spf.Height = 4;
                sidebarScroll.addComponent(spf);
            }
        }

        toolbarArrangement = new HorizontalArrangement(SIDEBAR_WIDTH, 58, W - SIDEBAR_WIDTH, 34);
        toolbarArrangement.AlignVertical = 2;
        toolbarArrangement.BackgroundColor = Theme.BG_BASE;
        
        Spacer pad = new Spacer(); 
        pad.Width = 16;
        toolbarArrangement.addComponent(pad);

        // Parallel arrays; position i here matches the index branch in the click lambda below.
        String[] icons = {"", "", "", "", "", "", "", "", "", ""};
        String[] iconNames = {"save", "play", "stop", "zoom_in", "zoom_out", "next", "prev", "security", "agent", "trash"};
        for (int i = 0; i < icons.length; i++) {
            // Positions 3 and 4 are the zoom icons, which are served by the separate zoom buttons
            // that render places in the bottom-right corner.
            if (i == 3 || i == 4) {
                // Pulamos os de zoom daqui pra tratar soltos lá no canto da tela
                continue;
            }
            // Play is enabled only while not reading and stop only while reading; the lambda reads
            // isReading again at click time, so it also matches the state at the moment of the
            // click.
            boolean active = true;
            if (i == 2 && !isReading) active = false;
            if (i == 1 && isReading) active = false;

            Button btn = new Button();
            btn.Text = icons[i];
            btn.iconName = iconNames[i];
            btn.Height = 28;
            btn.Width = 32;
            btn.Enabled = active;
            btn.Shape = 1; // OVAL
            btn.BackgroundColor = (i == 0 && dirty) ? Theme.ACCENT : Theme.BG_BASE;
            btn.TextColor = (i == 0 && dirty) ? new int[]{255,255,255} : (active ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED);

            int index = i;
            btn.onClick = () -> {
                if (actions == null) return;
                if (index == 0) actions.onSave();
                else if (index == 1 && !isReading) actions.onToggleRead();
                else if (index == 2 && isReading) actions.onStopRead();
                else if (index == 3) actions.onZoomIn();
                else if (index == 4) actions.onZoomOut();
                else if (index == 5) actions.onImport();
                else if (index == 6) actions.onExport();
                else if (index == 7) actions.onProtect();
                else if (index == 8) actions.onAiPrompt();
                else if (index == 9) actions.onDelete();
            };
            toolbarArrangement.addComponent(btn);
            Spacer sp = new Spacer(); sp.Width = 4;
            toolbarArrangement.addComponent(sp);
        }

        zoomInBtn = new Button();
        zoomInBtn.iconName = "zoom_in";
        zoomInBtn.Height = 28;
        zoomInBtn.Width = 32;
        zoomInBtn.Shape = 1; // OVAL
        zoomInBtn.BackgroundColor = Theme.BG_BASE;
        zoomInBtn.TextColor = Theme.TEXT_MUTED;
        zoomInBtn.onClick = () -> { if (actions != null) actions.onZoomIn(); };
        
        zoomOutBtn = new Button();
        zoomOutBtn.iconName = "zoom_out";
        zoomOutBtn.Height = 28;
        zoomOutBtn.Width = 32;
        zoomOutBtn.Shape = 1; // OVAL
        zoomOutBtn.BackgroundColor = Theme.BG_BASE;
        zoomOutBtn.TextColor = Theme.TEXT_MUTED;
        zoomOutBtn.onClick = () -> { if (actions != null) actions.onZoomOut(); };

        paperScroll = new VerticalScrollArrangement(SIDEBAR_WIDTH, 92, W - SIDEBAR_WIDTH, H - 92);
        paperScroll.BackgroundColor = Theme.BG_SURFACE;

        // Text width is the paper width minus 64 px. For W = 800 and fontSize 14: textColW = 660 −
        // 64 = 596, charPx = (int) 8.4 = 8, charsPerRow = 74. Both max(1, …) calls keep the later
        // division and loop step from being zero.
        int textColW = (W - SIDEBAR_WIDTH) - 64;
        int charPx = Math.max(1, (int)(fontSize * 0.6));
        int charsPerRow = Math.max(1, textColW / charPx);

        // An empty line still gets one row at offset 0 so it can hold the caret; a non-empty line
        // gets one row per charsPerRow block, so 150 characters at 74 per row give starts 0, 74
        // and 148.
        List<int[]> mapping = new ArrayList<>();
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.isEmpty()) {
                    mapping.add(new int[]{i, 0});
                } else {
                    for (int pos = 0; pos < line.length(); pos += charsPerRow) {
                        mapping.add(new int[]{i, pos});
                    }
                }
            }
        }

        totalVisualRows = mapping.size();
        visualToLogical = new int[totalVisualRows];
        visualToOffset  = new int[totalVisualRows];
        for (int v = 0; v < totalVisualRows; v++) {
            visualToLogical[v] = mapping.get(v)[0];
            visualToOffset[v]  = mapping.get(v)[1];
        }

        // One row widget per visual row, each holding the slice from its start offset to the next
        // offset or the line end.
        if (lines != null) {
            for (int v = 0; v < totalVisualRows; v++) {
                int logLine = visualToLogical[v];
                int charOff = visualToOffset[v];

                String line = lines.get(logLine);
                int endOff = Math.min(charOff + charsPerRow, line.length());
                String chunk = line.substring(charOff, endOff);

                HorizontalArrangement row = new HorizontalArrangement(0, 0, W - SIDEBAR_WIDTH, LINE_H);
                
                // Every wrapped row of the cursor line is tinted, not only the row holding the
                // caret.
                if (logLine == cursorLine && mode == Mode.EDITING) {
                    row.BackgroundColor = new int[]{Theme.ACCENT[0]/8, Theme.ACCENT[1]/8, Theme.ACCENT[2]/6};
                } else {
                    row.BackgroundColor = Theme.BG_SURFACE;
                }

                Label num = new Label();
                // Only the first row of a wrapped line shows its number; continuation rows leave
                // the column blank.
                if (charOff == 0) {
                    num.Text = String.valueOf(logLine + 1);
                } else {
                    num.Text = ""; // offset
                }
                num.Width = 40;
                num.Height = LINE_H;
                num.TextColor = new int[]{Theme.TEXT_MUTED[0]-15, Theme.TEXT_MUTED[1]-15, Theme.TEXT_MUTED[2]-15};
                num.FontSize = 11;
                num.FontTypeface = "Monospaced";
                num.TextAlignment = 2;

                Spacer numSpacer = new Spacer(); numSpacer.Width = 14;

                Label txt = new Label();
                txt.Text = chunk;
                txt.Width = textColW;
                txt.Height = LINE_H;
                txt.TextColor = Theme.TEXT_PRIMARY;
                txt.FontSize = fontSize;
                txt.FontTypeface = "Monospaced";
                // The chunk is already cut to charsPerRow, so the label is told to show it whole
                // rather than shorten it.
                txt.disableEllipsis = true;

                row.addComponent(num);
                row.addComponent(numSpacer);
                row.addComponent(txt);
                paperScroll.addComponent(row);
            }
        }

        // Keeps the caret row inside the viewport by moving the saved scroll as little as needed.
        // For H = 600 (viewH 508) and caret row 20: top 560, bottom 588; with scroll 0, 588 > 508,
        // so scroll becomes 80.
        if (mode == Mode.EDITING && totalVisualRows > 0) {
            int viewH = H - 92;
            int vr = caretVisualRow();
            int cursorTop = vr * LINE_H;
            int cursorBottom = cursorTop + LINE_H;
            if (cursorTop < oldScroll) {
                oldScroll = cursorTop;
            } else if (cursorBottom > oldScroll + viewH) {
                oldScroll = cursorBottom - viewH;
            }
        }

        paperScroll.scrollY = oldScroll;
        sidebarScroll.scrollY = oldSidebarScroll;
    }

    @Override
    public void render(Display d) {
        screenW = d.getWidth();
        screenH = d.getHeight();
        int W = d.getWidth();
        int H = d.getHeight();

        // Builds only on the first frame; later state or size changes show up only after an
        // explicit buildLayout.
        if (root == null) buildLayout(W, H);

        d.background(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);

        // Header band spans y 24 to 58 right of the sidebar; the dividers at 57 and 91 close the
        // header and the toolbar bands.
        Panel headerPanel = new Panel(SIDEBAR_WIDTH, 24, W - SIDEBAR_WIDTH, 34);
        headerPanel.radius = 0; headerPanel.color = Theme.BG_GLASS; headerPanel.alpha = 255; headerPanel.bordered = false;
        headerPanel.render(d);

        new Divider(SIDEBAR_WIDTH, 57, W, 57).render(d);

        Panel toolbarPanel = new Panel(SIDEBAR_WIDTH, 58, W - SIDEBAR_WIDTH, 34);
        toolbarPanel.radius = 0; toolbarPanel.color = Theme.BG_BASE; toolbarPanel.alpha = 255; toolbarPanel.bordered = false;
        toolbarPanel.render(d);

        new Divider(SIDEBAR_WIDTH, 91, W, 91).render(d);

        d.setFont("SansSerif", 1, 12);
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        String displayTitle = (dirty ? "● " : "") + currentFile;
        d.print(displayTitle, SIDEBAR_WIDTH + 20, 32 + 14);

        // Paint order matters: bands and title first, then the widget trees, then the caret over
        // the paper, then the status, zoom buttons and modal on top.
        if (toolbarArrangement != null) toolbarArrangement.render(d);

        if (trafficLights != null) trafficLights.render(d);

        if (sidebarScroll != null) sidebarScroll.render(d);
        if (paperScroll != null) paperScroll.render(d);

        // The caret is painted separately over the paper rather than inside a row widget.
        if (mode == Mode.EDITING && caretVisible && paperScroll != null && lines != null && visualToLogical != null) {
            int vr = caretVisualRow();
            // Screen y of the caret row is the paper top plus the row offset minus the scroll; it
            // is drawn only when it falls between the paper top and the screen bottom.
            int ly = 92 + vr * LINE_H - paperScroll.scrollY;
            if (ly >= 92 && ly < H) {
                d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                String line = lines.get(cursorLine);
                // Column is clamped to the line length and made relative to the row start. The
                // text before it is measured in the same monospaced font the rows use, so with
                // cursorCol 80 on a row starting at 74 the x comes from the width of 6 characters.
                int col = Math.min(cursorCol, line.length());
                int colInRow = col - visualToOffset[vr];
                String before = line.substring(visualToOffset[vr], visualToOffset[vr] + Math.max(0, colInRow));
                d.setFont("Monospaced", 0, fontSize);
                int cx = PAPER_X + 34 + d.getTextWidth(before);
                // A 2 px bar inset 4 px from the top and bottom of the row.
                d.fillRect(cx, ly + 4, 2, LINE_H - 8);
            }
        }

        d.setFont("SansSerif", 0, 9);
        d.setColor(
            Theme.clampColor(Theme.TEXT_MUTED[0]-20),
            Theme.clampColor(Theme.TEXT_MUTED[1]-20),
            Theme.clampColor(Theme.TEXT_MUTED[2]-20)
        );
        String info = "L:" + (cursorLine + 1) + " C:" + (cursorCol + 1);
        int iw = d.getTextWidth(info);
        d.print(info, W - iw - 20, H - 42);
        
        // The zoom buttons exist only after buildLayout; they are placed here each frame because
        // their spot depends on the current width and height, with zoom-out 32 px left of zoom-in.
        if (zoomInBtn != null && zoomOutBtn != null) {
            // Botões de Zoom na base do paper canvas
            zoomInBtn.Left = W - 20 - 32;
            zoomInBtn.Top = H - 36;
            zoomOutBtn.Left = W - 20 - 64;
            zoomOutBtn.Top = H - 36;
            zoomOutBtn.render(d);
            zoomInBtn.render(d);
        }

        // Drawn last so the active modal covers everything else.
        if (mode == Mode.FILE_LIST) renderFileList(d, W, H);
        if (mode == Mode.NAMING_FILE) renderNamingFile(d, W, H);
        if (mode == Mode.PASSWORD_PROMPT) renderPasswordPrompt(d, W, H);
        if (mode == Mode.AI_PROMPT) renderAiPrompt(d, W, H);
        if (mode == Mode.AI_RESULT) renderAiResult(d, W, H);
    }

    @Override
    public void handleInput(Input in) {
        // Key and character are read once and passed to onKey at the end of every call, except
        // when the close button returns early.
        int key = in.getNextKey();
        char c = in.getNextChar();
        
        // Arrow keys: up, down, left, right
        in.consumeKey(38);
        in.consumeKey(40);
        in.consumeKey(37);
        in.consumeKey(39);

        int mx = in.getMouseX();
        int my = in.getMouseY();
        boolean pressed = in.isMousePressed();

        // Children receive input every frame whatever the mode, so the toolbar and sidebar buttons
        // stay clickable even while a modal is shown.
        if (sidebarScroll != null) sidebarScroll.handleInput(in);
        if (paperScroll != null) paperScroll.handleInput(in);
        if (toolbarArrangement != null) toolbarArrangement.handleInput(in);
        if (zoomInBtn != null) zoomInBtn.handleInput(in);
        if (zoomOutBtn != null) zoomOutBtn.handleInput(in);

        // Close is checked first on the press edge, and the early return still records the mouse
        // state so the same press is not handled again next frame.
        if (pressed && !mouseWasPressed && trafficLights != null && trafficLights.closeContains(mx, my)
                && actions != null) {
            actions.onClose();
            mouseWasPressed = pressed;
            return;
        }

        if (mode == Mode.FILE_LIST) {
            handleFileListMouse(in, mx, my, pressed);
        } else if (mode == Mode.EDITING) {
            if (pressed && !mouseWasPressed && actions != null) {
                // Title hit box in screen coordinates (x 150–340, y 30–60); it lies above the
                // paper top at 92, so one click cannot trigger both.
                if (my >= 30 && my <= 60 && mx >= 150 && mx <= 340) {
                    actions.onTitleClick();
                }
                
                int paperX = SIDEBAR_WIDTH;
                int paperY = 92;
                // Screen y becomes content y by adding the scroll, then integer division by LINE_H
                // gives the visual row. Example: my 200 with scroll 56 gives 108 + 56 = 164, and
                // 164 / 28 = row 5.
                if (mx >= paperX && my >= paperY) {
                    int clickedY = (my - paperY) + (paperScroll != null ? paperScroll.scrollY : 0);
                    int vr = clickedY / LINE_H;
                    int lineIdx;
                    if (visualToLogical != null && vr >= 0 && vr < totalVisualRows) {
                        lineIdx = visualToLogical[vr];
                    } else {
                        lineIdx = (lines != null ? lines.size() - 1 : 0);
                    }
                    if (lineIdx < 0) lineIdx = 0;
                    actions.onPaperClick(lineIdx);
                }
            }
        } else if (mode == Mode.AI_RESULT) {
            // Scroll da resposta
            int aiScrollDelta = in.getMouseScroll();
            if (aiScrollDelta != 0) {
                // Each scroll notch moves the answer by 30 px.
                aiResultScroll = Math.max(0, aiResultScroll + aiScrollDelta * 30);
            }
            
            if (pressed && !mouseWasPressed && actions != null) {
                // A modal with the same size as in renderAiResult is rebuilt only to get its
                // position; the two hit rectangles copy that method's button coordinates, so both
                // must change together.
                Modal modal = new Modal(screenW, screenH, 500, 400, "");
                int mX = modal.x;
                int mY = modal.y;
                int mW = modal.w;
                int mH = modal.h;
                int btnY = mY + mH - 40;

                if (mx >= mX + mW - 220 && mx <= mX + mW - 220 + 110 && my >= btnY && my <= btnY + 24) {
                    actions.onAiApply();
                } else if (mx >= mX + mW - 100 && mx <= mX + mW - 100 + 80 && my >= btnY && my <= btnY + 24) {
                    actions.onAiClose();
                }
            }
        }

        // Stored after all mode handling so each branch above compares against the previous frame.
        mouseWasPressed = pressed;
        if (actions != null) actions.onKey(key, c);
    }

    private void handleFileListMouse(Input in, int mx, int my, boolean pressed) {
    }
    
    /**
     * The field is read-only and shows nothing typed through it; typedPassword, filled elsewhere,
     * is its value, and the focus glow is turned on only to flag passwordError.
     */
    private void renderPasswordPrompt(Display d, int W, int H) {
        Modal modal = new Modal(W, H, 300, 100,
            isOpeningSecure ? "Qual a senha secreta?" : "Cria uma senha aí");
        modal.render(d);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;

        TextField pwField = new TextField(mX + 16, mY + 36, mW - 32, 24);
        pwField.value = typedPassword;
        pwField.masked = true;
        pwField.readOnly = true;
        pwField.focused = passwordError;
        pwField.showFocusGlow = passwordError;
        pwField.render(d);

        if (caretVisible) {
            d.setFont("SansSerif", 0, 12);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            // The caret x is estimated from the width of as many asterisks as typed characters,
            // starting 22 px from the modal's left edge (6 px past the field's left edge).
            String mask = "*".repeat(typedPassword.length());
            int caretX = mX + 22 + d.getTextWidth(mask);
            d.print("|", caretX, mY + 52);
        }

        modal.renderHint(d, "Aperte Enter pra ir ou Esc pra voltar");
    }
    
    /**
     * Same layout as the password prompt, but unmasked; the title changes with isRenamingFile.
     */
    private void renderNamingFile(Display d, int W, int H) {
        Modal modal = new Modal(W, H, 300, 100,
            isRenamingFile ? "Qual o novo nome?" : "Qual o nome do texto?");
        modal.render(d);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;

        TextField nameField = new TextField(mX + 16, mY + 36, mW - 32, 24);
        nameField.value = typedFileName;
        nameField.readOnly = true;
        nameField.render(d);

        if (caretVisible) {
            d.setFont("SansSerif", 0, 12);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            // Caret x is the width of the typed name in SansSerif 12, starting 22 px from the
            // modal's left edge.
            int caretX = mX + 22 + d.getTextWidth(typedFileName);
            d.print("|", caretX, mY + 52);
        }

        modal.renderHint(d, "Aperte Enter pra ir ou Esc pra voltar");
    }
    
    /**
     * Lists at most the first 5 saved files, 22 px apart from mY + 44; the highlight panel starts
     * 14 px above each text baseline so it sits behind the row.
     */
    private void renderFileList(Display d, int W, int H) {
        Modal modal = new Modal(W, H, 280, 200, "Meus Textos Salvos");
        modal.render(d);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;
        int mV = mY + 28;

        new Divider(mX+12, mV, mX+mW-12, mV).render(d);

        if (savedFiles == null || savedFiles.length == 0) {
            d.setFont("SansSerif", 0, 12);
            d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
            d.print("Você ainda não guardou nenhum texto.", mX + 16, mY + 60);
        } else {
            d.setFont("SansSerif", 0, 11);
            for (int i = 0; i < Math.min(savedFiles.length, 5); i++) {
                int iy = mY + 44 + i * 22;
                // A row is highlighted when it is either the keyboard selection or the hovered
                // row, so two rows can be highlighted at once.
                boolean sel = (i == fileListSelectedIdx || i == hoveredFileIndex);
                if (sel) {
                    Panel rowHighlight = new Panel(mX+8, iy-14, mW-16, 20);
                    rowHighlight.radius = 6;
                    rowHighlight.color = new int[]{Theme.ACCENT[0]/5, Theme.ACCENT[1]/5, Theme.ACCENT[2]/4};
                    rowHighlight.alpha = 255; rowHighlight.bordered = false;
                    rowHighlight.render(d);
                }
                int[] col = sel ? Theme.TEXT_PRIMARY : Theme.TEXT_MUTED;
                d.setColor(col[0], col[1], col[2]);
                
                d.drawVectorIcon("file", mX + 16, iy - 10, 12, col[0], col[1], col[2]);
                d.print(savedFiles[i], mX + 32, iy);
            }
        }
        modal.renderHint(d, "Usa as setinhas e Enter pra escolher");
    }

    private void renderAiPrompt(Display d, int W, int H) {
        Modal modal = new Modal(W, H, 400, 120, "Assistente de IA");
        modal.titleColor = Theme.ACCENT;
        modal.render(d);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;
        int mH = modal.h;

        TextField aiField = new TextField(mX + 16, mY + 36, mW - 32, 28);
        aiField.value = aiPrompt;
        aiField.readOnly = true;
        aiField.render(d);

        d.setFont("SansSerif", 0, 11);
        // An error takes priority over loading and the normal hint. It is wrapped by shrinking
        // each piece until it fits mW − 32 px, then printing it 15 px below the previous piece.
        if (!aiError.isEmpty()) {
            d.setColor(255, 100, 100);
            String remainder = aiError;
            int eY = mY + 75;
            while(!remainder.isEmpty()){
                int len = remainder.length();
                while(len>0 && d.getTextWidth(remainder.substring(0,len))>(mW-32))len--;
                String renderLine = remainder.substring(0,len);
                d.print(renderLine, mX + 16, eY); eY+=15; remainder=remainder.substring(len);
            }
        } else if (isAiLoading) {
            // While loading, a full overlay is drawn and the method returns, so the Esc hint is
            // not printed.
            new PreloaderOverlay("Pensando...", "A IA está processando seu texto").render(d);
            return;
        } else {
            d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
            d.print("O que deseja fazer com o texto? Pressione Enter para enviar.", mX + 16, mY + 85);
        }

        d.setFont("SansSerif", 0, 10);
        d.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2]);
        d.print("Aperte Esc pra voltar", mX + 16, mY + mH - 8);
    }

    /**
     * For the 500×400 modal, the text box is 468×320 and text wraps at 468 − 20 = 448 px. Drawing
     * is clipped to the box, and the clip is cleared before the buttons are drawn.
     */
    private void renderAiResult(Display d, int W, int H) {
        Modal modal = new Modal(W, H, 500, 400, "Resposta da IA");
        modal.titleColor = Theme.ACCENT;
        modal.render(d);
        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;
        int mH = modal.h;
        
        int textW = mW - 32;
        int textH = mH - 80;
        
        Panel resultBox = new Panel(mX + 16, mY + 30, textW, textH);
        resultBox.radius = 6;
        resultBox.color = Theme.BG_BASE;
        resultBox.alpha = 255; resultBox.bordered = false;
        resultBox.render(d);
        
        d.setClip(mX + 16, mY + 30, textW, textH);
        
        d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
        d.setFont("SansSerif", 0, 12);
        
        String[] resultLines = aiResponseText != null ? aiResponseText.split("\n") : new String[0];
        // The first baseline sits 15 px inside the box top and moves up by aiResultScroll.
        int ly = mY + 45 - aiResultScroll;
        
        for (String line : resultLines) {
            String remainder = line;
            // Wrapping stops once the baseline passes mY + textH + 50, which is below the box
            // bottom at mY + 350, so lines far past the view are not measured; rows above mY + 10
            // are skipped.
            while (!remainder.isEmpty() && ly <= mY + textH + 50) {
                int len = remainder.length();
                while (len > 0 && d.getTextWidth(remainder.substring(0, len)) > textW - 20) {
                    len--;
                }
                String renderLine = remainder.substring(0, len);
                if (ly > mY + 10) {
                    d.print(renderLine, mX + 22, ly);
                }
                ly += 16;
                remainder = remainder.substring(len);
            }
            // An empty source line still advances one 16 px row, keeping blank lines visible.
            if (line.isEmpty()) ly += 16;
        }
        
        d.clearClip();
        
        // These button rectangles must match the hit tests in handleInput, which rebuild the same
        // modal to find them.
        int btnY = mY + mH - 40;
        Button applyBtn = new Button(mX + mW - 220, btnY, 110, 24, "Substituir Texto", Theme.ACCENT, new int[]{255,255,255});
        applyBtn.arc = 6; applyBtn.fontSize = 12;
        applyBtn.render(d);
        
        Button closeBtn = new Button(mX + mW - 100, btnY, 80, 24, "Fechar", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
        closeBtn.arc = 6; closeBtn.fontSize = 12; closeBtn.fontStyle = 0;
        closeBtn.render(d);
    }
}
