/*
 * Shows either a history list of saved AI encyclopedia entries or one stored HTML article,
 * depending on whether an HTML path was set before init. For an article, the file is read, its
 * markup is turned into text segments, and those are wrapped into lines that fit the screen width
 * in pixels, with the start line of each paragraph recorded. One canvas widget passes each frame's
 * drawing and input to renderAll and updateAll, which share scrollY, selectedEntryIndex and
 * visibleLines. Reading mode runs on a background thread that walks the paragraphs, scrolls to
 * each one and speaks it. A generation counter lets a stop or a newer start end an older thread at
 * its next paragraph.
 */
package com.telrolin.app.encyclopedia;

import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiEncyclopedia;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.ListBox;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EncyclopediaApp implements Application {
    private OperatingSystem os;
    private boolean needsRedraw = true;
    private Screen screen;
    
    private String title = "Dicionário Inteligente";
    private String htmlPath;
    private List<String> lines = new ArrayList<>();
    /**
     * First visible row. In list view it is an entry index and in article view a wrapped-line
     * index. Keys, the wheel, scrollbar dragging and the reading thread all change it.
     */
    private int scrollY = 0;
    /**
     * Recomputed by every article-mode render from the display height, so scroll limits use 10
     * until the first frame has been drawn.
     */
    private int visibleLines = 10; // Calculated in render
    private int totalLines = 0;
    
    private boolean isListView = false;
    /**
     * Filled only in list view, in the reverse of the order loadIndex returns.
     */
    private java.util.List<AiEncyclopedia.Entry> indexEntries = new java.util.ArrayList<>();
    /**
     * Zero-based index into indexEntries. Keys, and a first pick in the list box, move it.
     */
    private int selectedEntryIndex = 0;
    private ListBox listBox;

    // Reading mode
    private static class ParagraphMeta {
        /**
         * The segment text without its prefix; the reading thread speaks a cleaned copy of it.
         */
        String text;
        /**
         * Index into lines of the first wrapped row of this paragraph, so the reading thread can
         * scroll there.
         */
        int startLine;
        ParagraphMeta(String t, int s) { text = t; startLine = s; }
    }
    /**
     * One entry per non-empty segment, in document order, rebuilt by loadAndParse.
     */
    private java.util.List<ParagraphMeta> paragraphs = new java.util.ArrayList<>();
    private boolean isReading = false;
    /**
     * Raised on every reading start. A worker thread stops as soon as this no longer equals the
     * value it was started with.
     */
    private volatile int readingGeneration = 0;
    /**
     * Set by the worker for each spoken paragraph, so stopping can destroy the speech process that
     * is running.
     */
    private Process readingProcess = null;
    /**
     * Mouse state from the previous frame. A click on the read button toggles only on the press
     * edge, not on every frame the button is held.
     */
    private boolean mouseWasPressedReadBtn = false;

    /**
     * RGB triples used by the gradient, accent, heading, body and muted text colours.
     */
    private static final int[] BG_TOP = {15, 23, 42};
    private static final int[] BG_BOT = {2, 6, 23};
    private static final int[] ACCENT = {59, 130, 246};
    private static final int[] HEAD = {167, 139, 250};
    private static final int[] BODY = {241, 245, 249};
    private static final int[] MUTED = {148, 163, 184};

    /**
     * Builds an article-mode instance. The path must be absolute because loadAndParse opens it
     * directly.
     */
    public static EncyclopediaApp fromHtmlFile(String absolutePath) {
        EncyclopediaApp app = new EncyclopediaApp();
        app.htmlPath = absolutePath;
        return app;
    }

    @Override
    public void onDestroy() {
        // Stops speech and ends any reading thread before the app goes away.
        if (isReading) {
            toggleReading();
        }
    }

    public EncyclopediaApp() {}

    @Override            
    public void init(OperatingSystem os) {
        this.os = os;
        this.needsRedraw = true;
        this.scrollY = 0;
        // With no article path the app shows the history list instead of an article.
        if (htmlPath == null) {
            isListView = true;
            title = "Dicionário Inteligente - Histórico";
            indexEntries = AiEncyclopedia.loadIndex(os.getStorage());
            // Reverses the order loadIndex returned, and every later index into indexEntries uses
            // this reversed order.
            Collections.reverse(indexEntries);
        } else {
            loadAndParse();
        }
        buildScreen();
    }

    @Override public com.telrolin.ui.widget.core.Screen getScreen() { return screen; }

    private void buildScreen() {
        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();
        
        // 100 equals the list top in renderAll: 56 for status and title, plus a 24px hint bar,
        // plus 20.
        int listYStart = 100;
        listBox = new ListBox(10, listYStart, W - 20, H - listYStart - 30);
        listBox.ItemHeight = 44;
        listBox.FontSize = 15;
        listBox.BackgroundColor = new int[]{0, 0, 0, 0};
        listBox.SelectionColor = ACCENT;
        rebuildListBoxElements();
        // The ListBox selection is treated as one-based, hence the minus one. The first pick of a
        // row selects it, and a second pick of the same row opens its article as a new app
        // instance.
        listBox.onAfterPicking = () -> {
            int idx = listBox.SelectionIndex - 1;
            if (idx >= 0 && idx < indexEntries.size()) {
                if (selectedEntryIndex == idx) {
                    AiEncyclopedia.Entry e = indexEntries.get(idx);
                    // Entries without an HTML path cannot be opened, so picking them again does
                    // nothing.
                    if (e.htmlPath != null) {
                        String abs = AiChatService.resolveStorageFilePath(os.getStorage(), e.htmlPath);
                        os.launchApplication(EncyclopediaApp.fromHtmlFile(abs));
                    }
                } else {
                    selectedEntryIndex = idx;
                    needsRedraw = true;
                }
            }
        };

        this.screen = new com.telrolin.ui.widget.core.Screen();
        screen.Width = W; screen.Height = H;
        screen.TitleVisible = false; // We draw our own 32px title inside renderAll
        screen.BackgroundColor = Theme.BG_BASE;

        // All drawing and input go through this single full-screen widget, so renderAll and
        // updateAll see every frame.
        com.telrolin.ui.widget.core.Widget canvas = new com.telrolin.ui.widget.core.Widget() {
            @Override public void render(com.telrolin.core.api.Display d) { renderAll(d); }
            @Override public void handleInput(com.telrolin.core.api.Input in) { updateAll(in); }
        };
        screen.addComponent(canvas, 0, 0);
    }
    
    private void rebuildListBoxElements() {
        if (listBox == null) return;
        listBox.Elements.clear();
        for (AiEncyclopedia.Entry e : indexEntries) {
            // Label fallback order is topic, then short answer, then a fixed placeholder, matching
            // renderAll.
            String disp = (e.topic != null && !e.topic.isEmpty()) ? e.topic : ((e.shortAnswer != null && !e.shortAnswer.isEmpty()) ? e.shortAnswer : "Sem Tópico");
            // Caps labels at 60 characters; for example, a 70-character topic keeps its first 57
            // characters plus "...".
            if (disp.length() > 60) disp = disp.substring(0, 57) + "...";
            listBox.Elements.add(disp);
        }
    }


    private void updateAll(com.telrolin.core.api.Input input) {
        // Key, char and wheel are each read once per frame here and shared by every branch below.
        int key = input.getNextKey();
        char ch = input.getNextChar();
        int scroll = input.getMouseScroll();
        
        if (isListView) {
            int h = os.getDisplay().getHeight();
            int listYStart = 100;
            // Rows of 44px between y 100 and 30px above the bottom. For example, a height of 480
            // gives (480 - 130) / 44 = 7 rows, at least 1.
            int visibleListItems = Math.max(1, (h - listYStart - 30) / 44);
            int maxListScroll = Math.max(0, indexEntries.size() - visibleListItems);
            // Each wheel notch moves two entries, kept between 0 and the last scroll that still
            // fills the view.
            if (scroll != 0) { scrollY = clamp(scrollY + scroll * 2, 0, maxListScroll); needsRedraw = true; }
            
            if (key == KeyEvent.VK_ESCAPE || ch == 'q' || ch == 'Q') {
                os.exitCurrentApplication();
                return;
            }
            if ((key == KeyEvent.VK_DOWN || ch == 's') && selectedEntryIndex < indexEntries.size() - 1) {
                selectedEntryIndex++;
                // Keeps the selection on screen. With 7 visible rows and scrollY 0, moving to
                // entry 7 sets scrollY to 1.
                if (selectedEntryIndex >= scrollY + visibleListItems) scrollY = selectedEntryIndex - visibleListItems + 1;
                needsRedraw = true;
            }
            if ((key == KeyEvent.VK_UP || ch == 'w') && selectedEntryIndex > 0) { 
                selectedEntryIndex--; 
                if (selectedEntryIndex < scrollY) scrollY = selectedEntryIndex;
                needsRedraw = true; 
            }
            // Enter opens the selected entry's article in a new instance, and only if it has a
            // path.
            if (key == KeyEvent.VK_ENTER && !indexEntries.isEmpty()) {
                if (indexEntries.get(selectedEntryIndex).htmlPath != null) {
                    String abs = AiChatService.resolveStorageFilePath(os.getStorage(), indexEntries.get(selectedEntryIndex).htmlPath);
                    os.launchApplication(EncyclopediaApp.fromHtmlFile(abs));
                }
            }
            if (listBox != null) {
                // The list box scrolls in pixels and this view in rows. Converting both ways lets
                // the list box apply its own input; integer division rounds partial rows down.
                listBox.scrollOffset = scrollY * listBox.ItemHeight;
                listBox.handleInput(input);
                scrollY = listBox.scrollOffset / listBox.ItemHeight;
            }
            return;
        }

        if (scroll != 0) {
            // In article mode each wheel notch moves three wrapped lines.
            scrollY = clamp(scrollY + scroll * 3, 0, Math.max(0, totalLines - visibleLines));
            needsRedraw = true;
        }

        if (key == KeyEvent.VK_ESCAPE || ch == 'q' || ch == 'Q') {
            // Stops speech before exiting so no speech process outlives the app.
            if (isReading) {
                isReading = false;
                if (readingProcess != null) {
                    readingProcess.destroy();
                    // On Windows, also force-ends wscript.exe processes by image name, besides
                    // destroying the process handle.
                    if (com.telrolin.core.engine.AuroraSandbox.isWindows()) {
                        try { Runtime.getRuntime().exec("taskkill /F /IM wscript.exe"); } catch(Exception ignored) {}
                    }
                }
            }
            os.exitCurrentApplication();
            return;
        }

        // Space — toggle paragraph reading mode
        if (key == KeyEvent.VK_SPACE) {
            toggleReading();
        }

        // Read button click detection — accounting for status bar offset (24px) + title bar (32px)
        if (input.isMousePressed() && !mouseWasPressedReadBtn) {
           // 56 is the 24px status bar plus the 32px title; 24 is the hint bar height, so these
           // bounds equal the ones renderAll draws.
           int hintBarY = 56;
            int[] rb = computeReadButtonBounds(os.getDisplay().getWidth(), hintBarY, 24);
            int mx = input.getMouseX(), my = input.getMouseY();
            // Bounds are inclusive on all four edges, in {x, y, width, height} order.
            if (mx >= rb[0] && mx <= rb[0] + rb[2] && my >= rb[1] && my <= rb[1] + rb[3]) {
                toggleReading();
            }
        }
        // Stored after the check so the next frame can detect a new press.
        mouseWasPressedReadBtn = input.isMousePressed();

        // Arrow keys / Enter scroll
        if (key == KeyEvent.VK_DOWN || ch == 's') {
            scrollY = clamp(scrollY + 3, 0, Math.max(0, totalLines - visibleLines));
            needsRedraw = true;
        }
        if (key == KeyEvent.VK_UP || ch == 'w') {
            scrollY = clamp(scrollY - 3, 0, Math.max(0, totalLines - visibleLines));
            needsRedraw = true;
        }
        if (key == KeyEvent.VK_ENTER) {
            // Enter moves forward one full view, clamped so the last view still fills the screen.
            scrollY = clamp(scrollY + visibleLines, 0, Math.max(0, totalLines - visibleLines));
        }
    }

    private void renderAll(com.telrolin.core.api.Display d) {
        int W = d.getWidth(), H = d.getHeight();

        // Background gradient
        com.telrolin.ui.widget.display.Backdrop bg = new com.telrolin.ui.widget.display.Backdrop(0, 0, W, H, BG_TOP, BG_BOT, true);
        // Builds a new backdrop, and later panels and labels, on every frame instead of keeping
        // them in fields.
        bg.render(d);

        // --- STATUS BAR — ocupa os primeiros 24px do ecrã ---
        int SB = 24;
        int titleH = 32;

        Theme.drawWindowHeader(d, title, false);

        // --- HINT BAR — abaixo do header ---
        int hintBarY = SB + titleH; // 56
        // Both modes draw the hint text on this 24px strip. In article mode the read button also
        // sits on it.
        int hintBarH = 24;
        com.telrolin.ui.widget.layout.Panel hintBar = new com.telrolin.ui.widget.layout.Panel(0, hintBarY, W, hintBarH);
        hintBar.radius = 0; hintBar.bordered = false; hintBar.color = new int[]{30, 41, 59}; hintBar.alpha = 255;
        hintBar.render(d);

        if (isListView) {
            String hint = "ESC sair  |  ↑↓ selecionar  |  ENTER abrir";
            // Right-aligns the hint 10px from the edge, using its measured width.
            com.telrolin.ui.widget.display.Label hintLbl = new com.telrolin.ui.widget.display.Label(W - d.getTextWidth(hint) - 10, hintBarY + 16, d.getTextWidth(hint), hint);
            hintLbl.fontName = "SansSerif"; hintLbl.fontStyle = 0; hintLbl.fontSize = 11; hintLbl.color = new int[]{200, 200, 210, 180};
            hintLbl.render(d);

            // Draw the list below the hint bar
            int listY = hintBarY + hintBarH + 20;
            int lineH = 44;
            // Same row count as updateAll: listY is 100 and rows are 44px.
            int visibleListItems = Math.max(1, (H - listY - 30) / lineH);
            if (indexEntries.isEmpty()) {
                com.telrolin.ui.widget.display.Label msg = new com.telrolin.ui.widget.display.Label(20, listY, W - 40, "Nenhuma resposta da IA salva no histórico.");
                msg.fontName = "SansSerif"; msg.fontStyle = 0; msg.fontSize = 14;
                msg.render(d);
            } else {
                // Draws only the rows from scrollY up to the visible count.
                for (int i = scrollY; i < indexEntries.size() && i < scrollY + visibleListItems; i++) {
                    AiEncyclopedia.Entry e = indexEntries.get(i);
                    if (i == selectedEntryIndex) {
                        // A translucent accent panel, 20px above the label's y, marks the selected
                        // row.
                        com.telrolin.ui.widget.layout.Panel highlight = new com.telrolin.ui.widget.layout.Panel(12, listY - 20, W - 24, 38);
                        highlight.radius = 8; highlight.bordered = false; highlight.color = ACCENT; highlight.alpha = 60;
                        highlight.render(d);
                    }
                    String disp = (e.topic != null && !e.topic.isEmpty()) ? e.topic : ((e.shortAnswer != null && !e.shortAnswer.isEmpty()) ? e.shortAnswer : "Sem Tópico");
                    if (disp.length() > 60) disp = disp.substring(0, 57) + "...";
                    com.telrolin.ui.widget.display.Label lblDisp = new com.telrolin.ui.widget.display.Label(28, listY - 2, W - 56, disp);
                    lblDisp.fontName = "SansSerif"; lblDisp.fontStyle = i == selectedEntryIndex ? Font.BOLD : Font.PLAIN; lblDisp.fontSize = 15;
                    lblDisp.color = i == selectedEntryIndex ? new int[]{255, 255, 255} : BODY;
                    lblDisp.render(d);
                    listY += lineH;
                }
                int maxListScroll = Math.max(0, indexEntries.size() - visibleListItems);
                if (maxListScroll > 0) {
                    int barTop = hintBarY + hintBarH + 20;
                    int barH = H - barTop - 30;
                    // Scrollbar dragging is handled during rendering, reading the OS input
                    // directly, and can change scrollY before the next update.
                    scrollY = com.telrolin.ui.core.LayoutApp.handleScrollbarDrag(os.getInput(), W - 10, barTop, 8, barH, scrollY, maxListScroll);
                    com.telrolin.ui.core.LayoutApp.drawScrollbar(d, W - 10, barTop, 8, barH, scrollY, maxListScroll);
                }
            }
            return;
        }

        String hint = "ESC sair  |  ↑↓ rolar  |  ENTER avançar";
        com.telrolin.ui.widget.display.Label hintLbl = new com.telrolin.ui.widget.display.Label(10, hintBarY + 16, d.getTextWidth(hint), hint);
        hintLbl.fontName = "SansSerif"; hintLbl.fontStyle = 0; hintLbl.fontSize = 11; hintLbl.color = new int[]{200, 200, 210, 180};
        hintLbl.render(d);

        // Draw "Ouvir / Parar" button
        int[] rb = computeReadButtonBounds(W, hintBarY, hintBarH);
        com.telrolin.ui.widget.input.Button readBtn = new com.telrolin.ui.widget.input.Button(rb[0], rb[1], rb[2], rb[3], isReading ? "⏹ Parar" : "🔊 Ouvir", 
            isReading ? new int[]{HEAD[0], HEAD[1], HEAD[2]} : ACCENT, 
            new int[]{255, 255, 255});
        readBtn.Shape = 1; readBtn.FontSize = 12; readBtn.FontBold = true;
        readBtn.render(d);

        // --- CONTENT AREA ---
        int contentY = hintBarY + hintBarH + 20;
        int lineH = 24;
        // For example, a height of 480 gives contentY 100 and (480 - 100 - 30) / 24 = 14 visible
        // lines. updateAll and the reading thread use this value for their scroll limits.
        visibleLines = Math.max(1, (H - contentY - 30) / lineH);

        int drawY = contentY;
        // Only lines in the visible window are drawn; each gets a 24px row inset 24px from both
        // sides.
        for (int i = scrollY; i < totalLines && i < scrollY + visibleLines; i++) {
            String ln = lines.get(i);
            renderLine(d, ln, 24, drawY, W - 48);
            drawY += lineH;
        }

        // Scrollbar (only show if there's overflow)
        int maxScroll = Math.max(0, totalLines - visibleLines);
        if (maxScroll > 0) {
            int barH = H - contentY - 30;
            // Dragging may move scrollY, and the bar is then drawn at the new position.
            scrollY = com.telrolin.ui.core.LayoutApp.handleScrollbarDrag(os.getInput(), W - 10, contentY, 8, barH, scrollY, maxScroll);
            com.telrolin.ui.core.LayoutApp.drawScrollbar(d, W - 10, contentY, 8, barH, scrollY, maxScroll);
        }

        // Footer - Page Info
        String pageInfo = "Página " + (scrollY + 1) + " de " + totalLines;
        // Shows the first visible line number over the total wrapped line count, centred near the
        // bottom edge.
        com.telrolin.ui.widget.display.Label footerLbl = new com.telrolin.ui.widget.display.Label((W - d.getTextWidth(pageInfo)) / 2, H - 10, d.getTextWidth(pageInfo) + 10, pageInfo);
        footerLbl.fontName = "SansSerif"; footerLbl.fontStyle = 0; footerLbl.fontSize = 12; footerLbl.color = MUTED;
        footerLbl.render(d);
    }
    
    /**
     * Fills lines, paragraphs and totalLines from the file. On a read error a single message line
     * is shown and paragraphs stays empty.
     */
    private void loadAndParse() {
        lines.clear();
        if (htmlPath == null) {
            lines.add("[Sem conteúdo]");
            totalLines = lines.size();
            return;
        }
        try {
            // Reads the whole file as UTF-8 in one call.
            String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(htmlPath)), java.nio.charset.StandardCharsets.UTF_8);
            
            // 1. Extract title
            java.util.regex.Matcher tm = java.util.regex.Pattern.compile("<title[^>]*>(.*?)</title>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
            // The first title element, trimmed and entity-decoded, replaces the window title.
            if (tm.find()) title = htmlDecode(tm.group(1).trim());

            // 2. Extract body
            java.util.regex.Matcher bm = java.util.regex.Pattern.compile("<body[^>]*>(.*?)</body>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
            // If there is no body element, the whole document is parsed instead.
            String body = bm.find() ? bm.group(1) : html;

            // 3. Parse HTML
            java.util.List<Segment> segments = parseHtml(body);
            
            // 4. Word wrap using actual pixel width via Display.getTextWidth()
            com.telrolin.core.api.Display disp = os.getDisplay();
            // Wrap width in pixels, taken from the display width when the file is loaded.
            int maxWidthPx = disp.getWidth() - 56;
            
            // First pass: wrap all segments into lines (so we know line indices before render)
            paragraphs.clear();
            // Counts the rows added so far, so each paragraph's start equals its index in lines.
            int currentLine = 0;
            for (Segment seg : segments) {
                // Empty segments become blank rows and are not added as paragraphs, so reading
                // skips them.
                if (seg.text.isEmpty()) { lines.add(""); currentLine++; continue; }
                
                // Remember where this paragraph starts for reading mode
                String segTextForSpeech = seg.text;
                // The start line is recorded before wrapping, so it points at the paragraph's
                // first row.
                paragraphs.add(new ParagraphMeta(segTextForSpeech, currentLine));
                
                // Measure in the same bold/plain font used when drawn
                if (seg.isHeader) disp.setFont("SansSerif", java.awt.Font.BOLD, 18);
                else disp.setFont("SansSerif", java.awt.Font.PLAIN, 15);
                // The prefix is wrapped with the text, so only the first row of a header keeps the
                // "▌ " marker that renderLine styles. Later rows are drawn as body text.
                java.util.List<String> wrapped = wordWrapPx(disp, seg.prefix + seg.text, maxWidthPx);
                for (String line : wrapped) {
                    lines.add(line);
                    currentLine++;
                }
            }
            
        } catch (IOException e) {
            // On failure the error is logged and an apology line is added. Reading then has no
            // paragraphs to speak.
            Log.warn("EncyclopediaApp", "Failed to load article", e);
            lines.add("Ops! Não consegui abrir esse artigo agora.");
        }
        // Set on both the success and error paths so render and scroll limits match lines.
        totalLines = lines.size();
    }

    // --- Minimal HTML parser model ---
    private static class Segment {
        /**
         * "▌ " for level-one and level-two headers, two spaces for lower headers, empty otherwise.
         */
        String prefix = "";   // indentation / bullet symbol
        String text = "";
        boolean isHeader = false;
        boolean isBullet = false;
        boolean isMuted = false;
    }

    /**
     * Turns HTML, or markdown-like text inside it, into one segment per line; an empty segment
     * stands for each blank line.
     */
    private java.util.List<Segment> parseHtml(String html) {
        java.util.List<Segment> out = new java.util.ArrayList<>();

        // Block-level tags become line breaks first, so the final split on newlines gives one
        // segment per block.
        html = html.replaceAll("(?i)<br\\s*/?>", "\n");
        html = html.replaceAll("(?i)<p[^>]*>", "\n");
        html = html.replaceAll("(?i)</p>", "\n");
        html = html.replaceAll("(?i)<div[^>]*>", "\n");
        html = html.replaceAll("(?i)</div>", "\n");
        // h1 and h2 become ##text## and h3 to h6 become #text#. parseHtml later recognises these
        // marker pairs.
        html = html.replaceAll("(?i)<h[1-2][^>]*>", "\n##");
        html = html.replaceAll("(?i)</h[1-2]>", "##\n");
        html = html.replaceAll("(?i)<h[3-6][^>]*>", "\n#");
        html = html.replaceAll("(?i)</h[3-6]>", "#\n");
        // List items start a new line with a "• " marker; closing tags are dropped.
        html = html.replaceAll("(?i)<li[^>]*>", "\n• ");
        html = html.replaceAll("(?i)</li>", "");
        html = html.replaceAll("(?i)<[uo]l[^>]*>", "\n");
        html = html.replaceAll("(?i)</[uo]l>", "\n");
        // A horizontal rule becomes a line of box-drawing characters. renderLine draws any line
        // starting with that character as a divider.
        html = html.replaceAll("(?i)<hr[^>]*>", "\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");

        // Every remaining tag is removed, then the entities are decoded, so decoded "<" and ">"
        // are not mistaken for tags.
        html = html.replaceAll("(?i)<[^>]+>", "");
        html = htmlDecode(html);

        // Replace markdown-like headers and bullets with our internal tokens for processing
        html = html.replaceAll("(?m)^### (.*?)$", "\n##$1##\n");
        // Markdown headings with one, two or three hashes all become the same ##text## token, so
        // they render as top-level headers.
        html = html.replaceAll("(?m)^## (.*?)$", "\n##$1##\n");
        html = html.replaceAll("(?m)^# (.*?)$", "\n##$1##\n");
        // Markdown "- " and "* " bullets become the same "• " marker used for list items.
        html = html.replaceAll("(?m)^- (.*?)$", "\n• $1\n");
        html = html.replaceAll("(?m)^\\* (.*?)$", "\n• $1\n");

        // Each line, trimmed, becomes one segment; runs of newlines produce runs of empty
        // segments.
        for (String raw : html.split("\n")) {
            String t = raw.trim();
            if (t.isEmpty()) {
                Segment s = new Segment();
                out.add(s);
                continue;
            }

            Segment seg = new Segment();
            // For example, "##Tema##" gives header text "Tema" with prefix "▌ ". The length check
            // needs at least one character between the markers.
            if (t.length() >= 4 && t.startsWith("##") && t.endsWith("##")) {
                seg.isHeader = true;
                seg.text = t.substring(2, t.length() - 2).trim();
                seg.prefix = "▌ ";
            } else if (t.length() >= 2 && t.startsWith("#") && t.endsWith("#")) {
                seg.isHeader = true;
                seg.text = t.substring(1, t.length() - 1).trim();
                seg.prefix = "  ";
            } else if (t.startsWith("•")) {
                seg.isBullet = true;
                seg.text = t;
            } else {
                seg.text = t;
            }
            out.add(seg);
        }
        return out;
    }

    /**
     * Decodes only this fixed set of entities, applied in this order; any other entity stays as
     * written.
     */
    private static String htmlDecode(String s) {
        return s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
                .replace("&mdash;", "—").replace("&ndash;", "–");
    }

    /** Wraps text based on ACTUAL pixel width (uses Display.getTextWidth). */
    private java.util.List<String> wordWrapPx(com.telrolin.core.api.Display d, String text, int maxWidthPx) {
        // Widths come from the display's current font, so the caller must set the drawing font
        // first.
        java.util.List<String> result = new java.util.ArrayList<>();
        // Text that already fits is returned as one unchanged line.
        if (d.getTextWidth(text) <= maxWidthPx) { result.add(text); return result; }
        // Splitting on whitespace collapses runs of spaces to one. A leading space gives an empty
        // first word, which is skipped below.
        String[] words = text.split("\\s+");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            // Safety: if a single word is wider than the line, force-split it at the longest fitting prefix
            while (d.getTextWidth(word) > maxWidthPx) {
                // The pending line is flushed first so the pieces of a long word get rows of their
                // own.
                if (current.length() > 0) { result.add(current.toString()); current = new StringBuilder(); }
                // Shrinks the cut until the prefix fits. It stops at one character, so a single
                // glyph wider than the line is still emitted and the loop always makes progress.
                int cut = word.length();
                while (cut > 1 && d.getTextWidth(word.substring(0, cut)) > maxWidthPx) cut--;
                result.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            // Nothing is left when a long word was consumed exactly, or when the word was empty.
            if (word.isEmpty()) continue;
            String candidate = current.length() > 0 ? current + " " + word : word;
            // An overflowing candidate starts a new line with the word. When the line is empty,
            // the word alone is accepted, since it fits after the splitting above.
            if (d.getTextWidth(candidate) > maxWidthPx && current.length() > 0) {
                result.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        // Flushes the last partial line; an input of only whitespace yields no lines.
        if (current.length() > 0) result.add(current.toString());
        return result;
    }

    /**
     * Chooses a style from the line's leading marker. Headers, bullets and rules are checked
     * before plain text, and labels sit 15px down the 24px row.
     */
    private void renderLine(com.telrolin.core.api.Display d, String ln, int x, int y, int maxW) {
        // Blank rows draw nothing but still take their row height in the caller.
        if (ln.isEmpty()) return;

        // Header
        if (ln.startsWith("▌ ")) {
            // Drops the two-character marker and draws bold 18pt in the heading colour.
            com.telrolin.ui.widget.display.Label h = new com.telrolin.ui.widget.display.Label(x, y + 15, maxW, ln.substring(2));
            h.fontName = "SansSerif"; h.fontStyle = Font.BOLD; h.fontSize = 18; h.color = HEAD;
            h.render(d);
            return;
        }

        // Bullet
        if (ln.startsWith("• ")) {
            // Draws the bullet in the accent colour, then the text 16px to the right.
            com.telrolin.ui.widget.display.Label bullet = new com.telrolin.ui.widget.display.Label(x, y + 15, 12, "•");
            bullet.fontName = "SansSerif"; bullet.fontStyle = Font.PLAIN; bullet.fontSize = 15; bullet.color = ACCENT;
            bullet.render(d);
            String text = ln.substring(2);
            // Bullet text with "**" pairs goes through the inline bold renderer.
            if (text.contains("**")) {
                renderInline(d, text, x + 16, y + 15, 15);
            } else {
                com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(x + 16, y + 15, maxW, text);
                lbl.fontName = "SansSerif"; lbl.fontStyle = Font.PLAIN; lbl.fontSize = 15; lbl.color = BODY;
                lbl.render(d);
            }
            return;
        }

        // Horizontal rule
        if (ln.startsWith("─")) {
            // Draws a divider across the full width instead of the box-drawing text.
            com.telrolin.ui.widget.layout.Divider div = com.telrolin.ui.widget.layout.Divider.horizontal(x, y + 10, maxW);
            div.color = new int[]{60, 65, 90}; div.alpha = 255;
            div.render(d);
            return;
        }

        // Render with inline **bold**
        if (ln.contains("**")) {
            // Plain lines with "**" get inline bold; others are one body-coloured label.
            renderInline(d, ln, x, y + 15, 15);
        } else {
            com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(x, y + 15, maxW, ln);
            lbl.fontName = "SansSerif"; lbl.fontStyle = Font.PLAIN; lbl.fontSize = 15; lbl.color = BODY;
            lbl.render(d);
        }
    }

    /** Render a line with **bold** segments using pixel-accurate positioning */
    private void renderInline(com.telrolin.core.api.Display d, String text, int startX, int y, int fontSize) {
        // The -1 limit keeps trailing empty parts, so odd indices always fall between a pair of
        // "**" markers.
        String[] parts = text.split("\\*\\*", -1);
        int currentX = startX;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            // For example, "a **b** c" splits into "a ", "b", " c"; only index 1, "b", is bold and
            // white.
            boolean bold = (i % 2 == 1);
            com.telrolin.ui.widget.display.Label seg = new com.telrolin.ui.widget.display.Label(currentX, y, 9999, parts[i]);
            seg.fontName = "SansSerif"; seg.fontStyle = bold ? Font.BOLD : Font.PLAIN; seg.fontSize = fontSize;
            seg.color = bold ? new int[]{255, 255, 255} : BODY;
            seg.render(d);
            // Sets the font just drawn before measuring, so the next part starts where this one
            // ended.
            d.setFont(seg.fontName, seg.fontStyle, seg.fontSize);
            currentX += d.getTextWidth(parts[i]);
        }
    }

    // --- Read button bounds (used by both render and update) ---
    private int[] computeReadButtonBounds(int W, int hintBarY, int hintBarH) {
        // 90px wide and 4px shorter than the hint bar.
        int w = 90, h = hintBarH - 4; // keep inside hint bar
        // Returns {x, y, width, height}. For example, width 640 with the bar at 56 and height 24
        // gives {540, 58, 90, 20}.
        return new int[]{W - w - 10, hintBarY + (hintBarH - h) / 2, w, h};
    }

    /**
     * When max is below min, min wins; the callers pass max through Math.max(0, …).
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Stops reading if it is active, otherwise starts a new reading thread for the current
     * paragraphs.
     */
    private void toggleReading() {
        if (isReading) {
            isReading = false;
            if (readingProcess != null) {
                // Destroys the speech process the worker is waiting on, so its waitFor returns and
                // the worker reaches its stop check.
                readingProcess.destroy();
                if (com.telrolin.core.engine.AuroraSandbox.isWindows()) {
                    try { Runtime.getRuntime().exec("taskkill /F /IM wscript.exe"); } catch(Exception ignored) {}
                }
            }
            needsRedraw = true;
            return;
        }
        isReading = true;
        needsRedraw = true;
        // The worker keeps this number; any later start or stop-and-start makes it stale.
        final int gen = ++readingGeneration;

        new Thread(() -> {
            // Copies the list, so the thread walks a fixed set of paragraphs.
            java.util.List<ParagraphMeta> snapshot = new java.util.ArrayList<>(paragraphs);
            for (ParagraphMeta p : snapshot) {
                // Checked before each paragraph; a stop takes effect only between paragraphs.
                if (!isReading || gen != readingGeneration) break;

                String raw = p.text.trim();
                // Empty paragraphs and those made only of dashes or rule characters are not
                // spoken.
                if (raw.isEmpty() || raw.matches("[-─]+")) continue;

                // Removes heading marks, emphasis markers and list markers, joins lines, replaces
                // everything except letters, digits and basic punctuation with spaces, and
                // collapses the spaces.
                String text = raw
                    .replaceAll("(?m)^#{1,6}\\s*", "")
                    .replaceAll("[*_]{1,3}(.*?)[*_]{1,3}", "$1")
                    .replaceAll("(?m)^[-•\\d.]+\\s+", "")
                    .replaceAll("[\\r\\n]+", " ")
                    .replaceAll("[^\\p{L}\\p{N} .,;:!?'()-]+", " ")
                    .replaceAll("\\s{2,}", " ")
                    .trim();

                if (text.isEmpty()) continue;
                // Adds a closing period when the text lacks final punctuation.
                if (!text.matches(".*[.!?]$")) text += ".";
                // Quotes and backslashes become spaces, leaving the later quote doubling only the
                // quotes of the speech markup.
                text = text.replace("\"", " ").replace("\\", " ");

                // Headings get a 500ms pause before, a slower rate, and a 350ms pause after,
                // written as speech markup tags.
                boolean isHeading = raw.startsWith("▌") || raw.startsWith("##");

                StringBuilder vbsSpeech = new StringBuilder();
                if (isHeading) {
                    vbsSpeech.append("<silence msec=\"500\"/>")
                             .append("<rate speed=\"-1\">").append(text).append("</rate>")
                             .append("<silence msec=\"350\"/>");
                } else {
                    vbsSpeech.append(text);
                }

                // Salta para o parágrafo antes de o ler
                int targetLine = p.startLine;
                // Scrolls to the paragraph's first row before speaking, using the latest
                // visibleLines.
                scrollY = clamp(targetLine, 0, Math.max(0, totalLines - visibleLines));
                needsRedraw = true;

                if (com.telrolin.core.engine.AuroraSandbox.isWindows()) {
                    try {
                        // Each paragraph rewrites the same script file in the system temp
                        // directory.
                        java.io.File f = new java.io.File(System.getProperty("java.io.tmpdir"), "tts_enc.vbs");
                        try (java.io.FileWriter fw = new java.io.FileWriter(f, java.nio.charset.StandardCharsets.UTF_8)) {
                            // Doubles quotes so the speech string and its markup stay one valid
                            // VBScript string literal.
                            fw.write("Dim s\nSet s = CreateObject(\"SAPI.SpVoice\")\ns.Rate = 0\ns.Volume = 100\ns.Speak \"" 
                                     + vbsSpeech.toString().replace("\"", "\"\"") + "\", 8\n");
                        }
                        // Runs the script in batch mode and keeps the process so a stop can
                        // destroy it.
                        readingProcess = Runtime.getRuntime().exec("wscript //B \"" + f.getAbsolutePath() + "\"");
                        // Blocks this worker until the paragraph has been spoken or the process is
                        // destroyed. Any error is ignored, and reading moves on to the next
                        // paragraph.
                        readingProcess.waitFor();
                    } catch (Exception e) {}
                } else {
                    // Without Windows speech, the thread only waits 50ms per markup character; for
                    // example, 40 characters give a 2000ms pause.
                    try { Thread.sleep(vbsSpeech.length() * 50L); } catch (Exception ignored) {}
                }
            }
            // Clears the flag only if no newer session has started, so a stale thread cannot end
            // the current one.
            if (gen == readingGeneration) isReading = false;
            needsRedraw = true;
        }).start();
    }
}
