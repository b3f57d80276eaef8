/*
 * Draws a news reader screen and turns raw keyboard and mouse input into calls on an Actions
 * object. The public fields are the screen's state and are written from outside. render first
 * calls updateLayoutIfNeeded, which rebuilds the widget tree in buildLayout only when one of the
 * tracked fields has changed since the last build. It then draws that tree, and on top of it
 * either the article modal or the menu. handleInput reads one key, one char and the mouse state,
 * hit-tests against the same geometry that render and buildLayout use, and forwards the event to
 * the tree.
 */
package com.telrolin.app.news;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.core.LayoutApp;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.Toast;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.CheckBox;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.TabBar;

import java.util.ArrayList;
import java.util.List;

public class NewsCanvas implements Widget {
    /**
     * LIST, VIEW and LIST_MENU all build the same news list; render draws VIEW and LIST_MENU over
     * it as overlays, while every other state builds a screen of its own.
     */
    public enum State { LOADING, LIST, VIEW, LIST_MENU, MANAGE_KEYWORDS, EDIT_KEYWORD, ADD_KEYWORD, ERROR }
    /**
     * Apart from hoveredMenuItem, which handleInput moves, this widget only reads these public
     * fields; a change becomes visible at the next render through the rebuild check.
     */
    public State currentState = State.LOADING;
    /**
     * Null and empty both show the "no news" message; rebuild detection compares this reference,
     * so a new list must be assigned rather than the old one edited in place.
     */
    public List<Noticia> noticias;
    /**
     * Drives the header mode text, the loading message and the keyword screen; its size is
     * tracked, so adding or removing an entry triggers a rebuild.
     */
    public List<String> interessesAprendidos;
    public String errorMessage = "";
    /**
     * listPosition is the selected card, viewPosition the opened article or -1, hoveredMenuItem
     * the menu row from 0 to 4 or -1 for none, and currentTab 0 or 1.
     */
    public int listPosition = 0, viewPosition = -1, keywordListPosition = 0, hoveredMenuItem = -1, currentTab = 0;
    public boolean isAnonymous = false, notifyHourly = false, isReading = false, readingAllNews = false;
    public int readingIndex = 0;
    public String inputText = "";
    /**
     * Supplied from outside and added to the toolbar only when non-null; each rebuild overwrites
     * its Checked with notifyHourly and replaces its onChanged handler.
     */
    public CheckBox notifyCheckBox;
    public Toast toast;
    /**
     * Every callback is guarded by a null check, so with no Actions set the screen still draws but
     * input has no effect.
     */
    public Actions actions;
    /**
     * Fields default to empty strings; titulo and descricao are split and tested with isEmpty, so
     * setting either to null would throw during rendering.
     */
    public static class Noticia { public String titulo = "", descricao = "", link = "", data = ""; }
    /**
     * Indices passed are positions in noticias, menu rows 0 to 4, or keyword rows; onScroll only
     * ever receives +1 or -1.
     */
    public interface Actions { void onEsc(); void onTabToggle(); void onReadAll(); void onStopRead(); void onManageInterests(); void onNotifyToggle(); void onTabChanged(int i); void onNewsSelect(int i); void onNewsOpen(int i); void onLike(int i); void onDislike(int i); void onMenuSelect(int i); void onMenuHover(int i); void onScroll(int d); void onKeyInList(int k, char c); void onKeyInView(int k); void onKeyInManage(int k, char c); void onKeyInAddEdit(int k, char c); void onKeywordSelect(int i); void onAddKeyword(); void onEditKeyword(); void onDeleteKeyword(); void onBackFromKeywords(); void onSaveKeyword(); void onCancelKeyword(); void onApplyAiResult(); void onCloseAiResult(); }

    /**
     * All three are recreated on every rebuild; the scroll offsets of the two scroll arrangements
     * are copied over so a rebuild does not jump back to the top.
     */
    private VerticalArrangement root; private VerticalScrollArrangement listScroll, kwScroll;
    /**
     * Snapshot of the tracked public fields as they were at the last buildLayout;
     * updateLayoutIfNeeded rebuilds whenever any of them differs.
     */
    private State lastState; private int lastListPosition = -1, lastViewPosition = -1, lastKeywordPosition = -1, lastHoveredMenuItem = -1, lastTab = -1;
    private boolean lastReading = false, lastReadingAll = false, lastNotifyHourly = false, lastAnonymous = false; private int lastReadingIndex = -1; private String lastInput = null;
    private List<Noticia> lastNews = null; private int lastKeywordCount = -1;
    /**
     * mouseWasPressed makes clicks fire on the press edge only, lastMouseX/Y let hover react only
     * to movement, and lastW/lastH keep the latest display size for handleInput, which has no
     * Display.
     */
    private boolean mouseWasPressed = false; private int lastMouseX = -1, lastMouseY = -1, lastW = 480, lastH = 480;

    @Override
    public void render(Display d) {
        // Stored before anything else so the hit tests in the next handleInput use this frame's
        // size.
        lastW = d.getWidth(); lastH = d.getHeight();
        // The tree must be rebuilt before it is drawn, otherwise this frame would show the
        // previous state.
        updateLayoutIfNeeded(d);
        d.background(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        // Tab 1 shows "IA"; otherwise a non-empty interest list gives "Para Mim" and a null or
        // empty one gives "Gerais"; secret mode overrides all three on the next line.
        String modeText = (currentTab == 1) ? "IA" : ((interessesAprendidos != null && !interessesAprendidos.isEmpty()) ? "Para Mim" : "Gerais");
        if (isAnonymous) modeText = "Secreto";
        // The last argument, 45, matches the y at which root starts in buildLayout, so the tree
        // sits directly under this bar.
        LayoutApp.actionbar_barra_1(d, "Jornal (" + modeText + ")", "SD::SD1/SYS.H/IMAGEM/APLICA~1/M16.BMP", 20, 20, 45);
        // With its fill alpha at 0 the backdrop body stays transparent, so only the 2-pixel
        // outline shows, as a frame around the whole screen in secret mode.
        if (isAnonymous) { Backdrop anonymousOutline = new Backdrop(0, 0, d.getWidth(), d.getHeight(), Theme.BG_BASE); anonymousOutline.alpha = 0; anonymousOutline.withOutline(2, new int[]{180, 50, 255}, 255); anonymousOutline.render(d); }
        if (root != null) root.render(d);
        // The modal is drawn only for a valid index; if viewPosition is out of range the VIEW
        // state shows just the list underneath.
        if (currentState == State.VIEW && viewPosition >= 0 && noticias != null && viewPosition < noticias.size()) {
            // For a 480 by 480 display the modal spans x 30 to 450 and y 60 to 440; handleInput
            // repeats these numbers for its button hit tests.
            d.drawDimOverlay(180); int mX = 30, mY = 60, mW = d.getWidth() - 60, mH = d.getHeight() - 100;
            Panel p = new Panel(mX, mY, mW, mH); p.radius = 15; p.color = Theme.BG_ELEVATED; p.lineColor = Theme.ACCENT; p.alpha = 255; p.render(d);
            Noticia n = noticias.get(viewPosition);
            d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            d.setFont("SansSerif", 1, 18);
            String[] ws = n.titulo.split(" "); int cy = mY + 30; String lin = "";
            for (String w : ws) { if (lin.length() + w.length() > 40) { d.print(lin, mX+20, cy); cy += 22; lin = w + " "; } else lin += w + " "; }
            d.print(lin, mX+20, cy); cy += 20;
            d.setFont("SansSerif", 2, 12); d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
            d.print(n.data, mX+20, cy); cy += 25;
            d.setFont("SansSerif", 0, 14); d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
            ws = n.descricao.split(" "); lin = "";
            // Description lines wrap at 50 characters and stop once cy passes mY+mH-40, so text
            // never reaches the buttons at mY+mH-42; with the 480 example that limit is y 400.
            for (String w : ws) { if (lin.length() + w.length() > 50) { d.print(lin, mX+20, cy); cy += 20; lin = w + " "; if (cy > mY+mH-40) break; } else lin += w + " "; }
            // The last partial line is printed only if it still fits above the buttons.
            if (cy <= mY+mH-40) d.print(lin, mX+20, cy);
            // Position and size (x+20, bottom-42, 100 by 28) must stay in step with the
            // close-button test in handleInput.
            Button closeBtn = new Button(mX + 20, mY + mH - 42, 100, 28, "Fechar", new int[]{Theme.BG_ELEVATED[0] + 20, Theme.BG_ELEVATED[1] + 20, Theme.BG_ELEVATED[2] + 20}, Theme.TEXT_PRIMARY);
            closeBtn.iconName = "close"; closeBtn.Shape = 1; closeBtn.FontSize = 11; closeBtn.render(d);
            // Label, icon and color switch on isReading; handleInput uses the same flag to choose
            // between onStopRead and onReadAll.
            Button spkBtn = new Button(mX + mW - 145, mY + mH - 42, 130, 28, isReading ? "Parar Leitura" : "Ler em Voz Alta", isReading ? new int[]{200, 60, 60} : Theme.ACCENT, new int[]{255, 255, 255});
            spkBtn.iconName = isReading ? "stop" : "read"; spkBtn.Shape = 1; spkBtn.FontSize = 11; spkBtn.render(d);
        } else if (currentState == State.LIST_MENU) {
            // The five labels are at the indices onMenuSelect receives, 0 to 4; hoveredMenuItem is
            // passed plus one, so -1 becomes 0.
            LayoutApp.list(d, "Agente", new String[]{"Sair", "Recarregar Notícias", "Gerenciar Interesses", "Esquecer Interesses (Reset)", "Voltar"}, 5, 112, 67, 14, 16, hoveredMenuItem+1, 0, 0);
        }
        // Drawn last so a toast sits above the modal and the menu.
        if (toast != null) toast.render(d);
    }

    @Override
    public void handleInput(Input in) {
        // Only one key and one char are read per call, so each frame handles at most one
        // keystroke.
        int k = in.getNextKey(); char c = in.getNextChar();
        int mx = in.getMouseX(), my = in.getMouseY();
        boolean pr = in.isMousePressed();
        int sc = in.getMouseScroll();
        // Handled before everything else; the mouse state is recorded so that a button still held
        // after Esc is not read as a new click on the next screen.
        if (k == 27) { if (actions != null) actions.onEsc(); mouseWasPressed = pr; return; }
        // Returns without updating the mouse history and without passing input to root.
        if (k == 9) { if (actions != null) actions.onTabToggle(); return; }
        // Wheel amounts are reduced to one step either way, and only the two scrollable states
        // receive them; this runs before the per-state handling below.
        if (sc != 0 && actions != null && (currentState == State.LIST || currentState == State.MANAGE_KEYWORDS)) actions.onScroll(sc > 0 ? 1 : -1);
        switch (currentState) {
            case LIST:
                if (actions != null) actions.onKeyInList(k, c);
                // Fires only on the frame the button goes down, i.e. pressed now and not pressed
                // last call.
                if (pr && !mouseWasPressed && noticias != null && actions != null) {
                    // Cards span x from 10 to lastW-10, the same 10-pixel margins buildLayout puts
                    // around each card.
                    int mrX = 10, cx = mrX, cw = lastW - 2 * mrX;
                    if (mx >= cx && mx <= cx + cw && my >= 100) {
                        // Uses listScroll, so render must have run at least once before input
                        // arrives. Clicks above y 100 are ignored as toolbar area, and accY is the
                        // top of card 0 shifted by the scroll offset.
                        int accY = 100 - listScroll.scrollY;
                        for (int i = 0; i < noticias.size(); i++) {
                            int ch = computeCardHeight(noticias.get(i));
                            // Both bounds are inclusive, so a click on the shared edge goes to the
                            // earlier card because the loop stops at the first match.
                            if (my >= accY && my <= accY + ch) {
                                boolean isBtnClick = false;
                                // On the selected card the lower-right 180 by 45 area holds the
                                // like and dislike buttons; such clicks are left to
                                // root.handleInput instead of opening the article.
                                if (i == listPosition) { int bx = cx + cw - 180, by = accY + ch - 45; if (mx >= bx && my >= by) isBtnClick = true; }
                                if (!isBtnClick) actions.onNewsOpen(i); break;
                            }
                            // Each card is followed by a 1-pixel divider. For h 480 that gives
                            // 186+1 = 187 per card, the same pitch as fixedRowH in buildLayout.
                            accY += ch + 1;
                        }
                    }
                }
                break;
            case VIEW:
                if (actions != null) actions.onKeyInView(k);
                if (pr && !mouseWasPressed && root != null) {
                    int mX = 30, mY = 60, mW = lastW - 60, mH = lastH - 100;
                    // Speak button area, 130 by 28 at the modal's lower right; it stops reading if
                    // reading is active, else starts it.
                    int bx1 = mX + mW - 145, by1 = mY + mH - 42; if (mx >= bx1 && mx <= bx1 + 130 && my >= by1 && my <= by1 + 28 && actions != null) { if (isReading) actions.onStopRead(); else actions.onReadAll(); }
                    // The close button maps to onEsc, the same path as pressing Esc.
                    int bx2 = mX + 20, by2 = mY + mH - 42; if (mx >= bx2 && mx <= bx2 + 100 && my >= by2 && my <= by2 + 28 && actions != null) actions.onEsc();
                }
                break;
            case LIST_MENU:
                // Moves the highlight up and wraps from the first row, or from -1, to row 4.
                if (k == 38) { hoveredMenuItem = (hoveredMenuItem <= 0) ? 4 : hoveredMenuItem - 1; if (actions != null) actions.onMenuHover(hoveredMenuItem); }
                else if (k == 40) { hoveredMenuItem = (hoveredMenuItem >= 4) ? 0 : hoveredMenuItem + 1; if (actions != null) actions.onMenuHover(hoveredMenuItem); }
                else if (k == 10 && actions != null) actions.onMenuSelect(hoveredMenuItem);
                if (pr && !mouseWasPressed) {
                    // The menu box is 340 by 240 and centered; for 480 by 480 it starts at x 70
                    // and y 120, so row i covers y 170+36i to 206+36i.
                    int mw = 340, mh = 240, mx_ = (lastW-mw)/2, my_ = (lastH-mh)/2;
                    // mouseWasPressed is set to true here only as a marker that an item was hit;
                    // the last line of this method overwrites it with the real press state.
                    if (mx >= mx_ && mx <= mx_+mw) for(int i=0; i<5; i++) { int iy=my_+50+i*36; if(my>=iy&&my<=iy+36) { if(actions!=null) actions.onMenuSelect(i); mouseWasPressed=true; break; } }
                    // A press anywhere that hit no item, including outside the box, calls onEsc;
                    // the break skips the hover code, but root still receives the input below.
                    if(!mouseWasPressed&&actions!=null) actions.onEsc(); break;
                }
                // Hover follows the pointer only when it has moved, so a mouse resting over a row
                // does not undo keyboard navigation.
                if (mx == lastMouseX && my == lastMouseY) break;
                int mw = 340, mh = 240, mx_ = (lastW-mw)/2, my_ = (lastH-mh)/2;
                // Uses the same row geometry as the click test above; a pointer outside every row
                // leaves the highlight unchanged.
                if (mx >= mx_ && mx <= mx_+mw) for(int i=0; i<5; i++) { int iy=my_+50+i*36; if(my>=iy&&my<=iy+36) { hoveredMenuItem=i; if(actions!=null) actions.onMenuHover(hoveredMenuItem); break; } }
                break;
            case MANAGE_KEYWORDS:
                if (actions != null) actions.onKeyInManage(k, c);
                break;
            case ADD_KEYWORD: case EDIT_KEYWORD: if (actions != null) actions.onKeyInAddEdit(k, c); break;
            // Index 1 is the "Recarregar Notícias" menu entry, which is what the error text's
            // Enter prompt offers.
            case ERROR: if (k == 10 && actions != null) actions.onMenuSelect(1); break;
            default: break;
        }
        // Runs after the manual hit tests so the tree's own buttons, tabs and checkbox see the
        // same event.
        if (root != null) root.handleInput(in);
        mouseWasPressed = pr; lastMouseX = mx; lastMouseY = my;
    }

    /**
     * Every card gets the same height from the last display height; this must equal cardTotalH in
     * buildLayout or the click mapping in handleInput drifts away from the drawn cards.
     */
    private int computeCardHeight(Noticia n) { return (lastH - 105) / 2 - 1; }
    private void updateLayoutIfNeeded(Display d) {
        // A null interest list counts as zero, so null and empty are treated alike for rebuild
        // purposes.
        int kwCount = interessesAprendidos == null ? 0 : interessesAprendidos.size();
        // Display size is not compared, so a resize alone does not rebuild; a null inputText never
        // triggers a rebuild either, because the equals check is skipped.
        boolean r = (root == null) || (lastState != currentState) || (lastListPosition != listPosition) || (lastViewPosition != viewPosition) || (lastKeywordPosition != keywordListPosition) || (lastReading != isReading) || (lastReadingAll != readingAllNews) || (lastReadingIndex != readingIndex) || (lastNotifyHourly != notifyHourly) || (lastAnonymous != isAnonymous) || (lastHoveredMenuItem != hoveredMenuItem) || (inputText != null && !inputText.equals(lastInput)) || (lastTab != currentTab) || (lastNews != noticias) || (lastKeywordCount != kwCount);
        // The snapshot is taken before buildLayout, so it describes the state the new tree was
        // built from.
        if (r) { lastState = currentState; lastListPosition = listPosition; lastViewPosition = viewPosition; lastKeywordPosition = keywordListPosition; lastReading = isReading; lastReadingAll = readingAllNews; lastReadingIndex = readingIndex; lastNotifyHourly = notifyHourly; lastAnonymous = isAnonymous; lastHoveredMenuItem = hoveredMenuItem; lastInput = inputText; lastTab = currentTab; lastNews = noticias; lastKeywordCount = kwCount; buildLayout(d); }
    }
    private void buildLayout(Display d) {
        // Scroll offsets are read from the old arrangements before they are replaced.
        int w = d.getWidth(), h = d.getHeight(), oldLScroll = listScroll != null ? listScroll.scrollY : 0, oldKwScroll = kwScroll != null ? kwScroll.scrollY : 0;
        root = new VerticalArrangement(0, 45, w, h - 45); listScroll = new VerticalScrollArrangement(); listScroll.scrollY = oldLScroll; kwScroll = new VerticalScrollArrangement(); kwScroll.scrollY = oldKwScroll;
        // Keeps the selected card fully visible. For h 480, rows are 187 and the view 375;
        // selecting card 3 from scroll 0 gives top 561 and bottom 748 > 375, so the scroll becomes
        // 748-375 = 373.
        if (currentState == State.LIST && noticias != null && !noticias.isEmpty()) { int fixedRowH = (h - 105)/2, viewH = h - 105, selTop = listPosition * fixedRowH; if (selTop < listScroll.scrollY) listScroll.scrollY = selTop; else if (selTop + fixedRowH > listScroll.scrollY + viewH) listScroll.scrollY = (selTop + fixedRowH) - viewH; }
        else if (currentState == State.MANAGE_KEYWORDS && interessesAprendidos != null && !interessesAprendidos.isEmpty()) { int rH = 50, vH = Math.max(h - 221, 80), sT = keywordListPosition * rH; if (sT < kwScroll.scrollY) kwScroll.scrollY = sT; else if (sT + rH > kwScroll.scrollY + vH) kwScroll.scrollY = (sT + rH) - vH; }
        // The toolbar row is 45 pixels high, directly under the action bar.
        HorizontalArrangement toolbarRow = new HorizontalArrangement(); toolbarRow.BackgroundColor = Theme.BG_ELEVATED; root.addComponent(toolbarRow, 0, 45);
        String rl = isReading ? (readingAllNews ? " Parar (" + (readingIndex + 1) + "/" + (noticias != null ? noticias.size() : 0) + ")" : " Parar") : " Ler Todas"; int[] rbg = isReading ? new int[]{200, 60, 60} : Theme.ACCENT;
        // Clicking the tab that is already active does nothing; only a real change reaches
        // onTabChanged.
        TabBar newsTab = new TabBar(0, 0, 240, 45, new String[]{"Jornal", "Jornal IA"}); newsTab.activeIndex = currentTab; newsTab.onTabSelected = idx -> { if (actions != null && idx != currentTab) actions.onTabChanged(idx); };
        toolbarRow.addComponent(newsTab, 240, 0); toolbarRow.addComponent(new Panel(0, 0, 0, 0), 15, 0);
        final Button readBtn = new Button(); readBtn.Text = ""; readBtn.iconName = isReading ? "stop" : "read"; readBtn.BackgroundColor = rbg; readBtn.TextColor = new int[]{255, 255, 255}; readBtn.Shape = 1; readBtn.FontSize = 13;
        // Stops reading whenever reading is active, but starts reading all only with a non-empty
        // list in LIST or LIST_MENU.
        readBtn.onClick = () -> { if (actions != null) { if (isReading) actions.onStopRead(); else if (noticias != null && !noticias.isEmpty() && (currentState == State.LIST || currentState == State.LIST_MENU)) actions.onReadAll(); } };
        toolbarRow.addComponent(readBtn, 40, 30); toolbarRow.addComponent(new Panel(0, 0, 0, 0), 10, 0);
        final Button manageBtn = new Button(); manageBtn.Text = ""; manageBtn.iconName = "settings"; manageBtn.BackgroundColor = Theme.BG_BASE; manageBtn.TextColor = Theme.TEXT_PRIMARY; manageBtn.Shape = 1; manageBtn.FontSize = 13;
        manageBtn.onClick = () -> { if (actions != null) actions.onManageInterests(); };
        toolbarRow.addComponent(manageBtn, 40, 30); toolbarRow.addComponent(new Panel(0, 0, 0, 0), 10, 0);
        // The checkbox handler is reattached on every rebuild because the toolbar is recreated
        // each time.
        if (notifyCheckBox != null) { notifyCheckBox.Checked = notifyHourly; notifyCheckBox.WordWrap = true; notifyCheckBox.onChanged = () -> { if (actions != null) actions.onNotifyToggle(); }; toolbarRow.addComponent(notifyCheckBox, 110, 0); }
        // A 1-pixel divider in the accent color at a quarter of its intensity separates the
        // toolbar from the content.
        toolbarRow.addComponent(new Panel(0, 0, 0, 0), 0, 0); Panel tdiv = new Panel(0, 0, 0, 0); tdiv.color = new int[]{Theme.ACCENT[0]/4, Theme.ACCENT[1]/4, Theme.ACCENT[2]/4}; root.addComponent(tdiv, 0, 1);
        switch (currentState) {
            case LIST: case VIEW: case LIST_MENU:
                if (noticias != null && !noticias.isEmpty()) {
                    // A 10-pixel gap precedes the list; together with the toolbar this is the area
                    // handleInput skips above y 100.
                    root.addComponent(new Panel(0, 0, 0, 0), 0, 10); root.addComponent(listScroll, 0, 0);
                    for (int i = 0; i < noticias.size(); i++) {
                        Noticia n = noticias.get(i); boolean is = (i == listPosition); final int idx = i;
                        String[] tws = n.titulo.split(" "); List<String> tls = new ArrayList<>(); String tC = "";
                        // Title lines wrap at 55 characters. The isEmpty guard keeps a long first
                        // word from producing an empty first line.
                        for (String tw : tws) { if (!tC.isEmpty() && tC.length() + tw.length() > 55) { tls.add(tC.trim()); tC = tw + " "; } else tC += tw + " "; }
                        if (!tC.trim().isEmpty()) tls.add(tC.trim());
                        // At most two title lines are shown; the rest of the title is dropped from
                        // the card.
                        int maxLines = Math.min(tls.size(), 2), titH = maxLines * 20;
                        List<String> dls = new ArrayList<>();
                        if (!n.descricao.isEmpty()) {
                            String[] dws = n.descricao.split(" "); String dC = "";
                            // Description lines wrap at 65 characters, and scanning stops once two
                            // full lines exist.
                            for (String dw : dws) { if (!dC.isEmpty() && dC.length() + dw.length() > 65) { dls.add(dC.trim()); dC = dw + " "; if (dls.size() >= 2) break; } else dC += dw + " "; }
                            // The unfinished remainder becomes the second line only if fewer than
                            // two lines were filled.
                            if (!dC.trim().isEmpty() && dls.size() < 2) dls.add(dC.trim());
                        }
                        int desH = dls.isEmpty() ? 0 : dls.size() * 16 + 4; int metaH = 24, vP = 10;
                        // Must match computeCardHeight, which handleInput uses to find the clicked
                        // card.
                        int cardTotalH = (h - 105) / 2 - 1; // Fixed card height
                        VerticalArrangement cardV = new VerticalArrangement();
                        cardV.addComponent(new Panel(0, 0, 0, 0), 0, vP);
                        // The selected card's title uses the accent color so the selection is
                        // visible without the background change.
                        for (int li = 0; li < maxLines; li++) { Label tl = new Label(0, 0, 440, tls.get(li)); tl.fontName = "SansSerif"; tl.fontStyle = 1; tl.fontSize = 16; tl.color = is ? Theme.ACCENT : Theme.TEXT_PRIMARY; cardV.addComponent(tl, 0, 20); }
                        if (!dls.isEmpty()) {
                            cardV.addComponent(new Panel(0, 0, 0, 0), 0, 4);
                            for (String dl : dls) { Label desc = new Label(0, 0, 440, dl); desc.fontName = "SansSerif"; desc.fontStyle = 0; desc.fontSize = 12; desc.color = Theme.TEXT_MUTED; cardV.addComponent(desc, 0, 16); }
                        }
                        cardV.addComponent(new Panel(0, 0, 0, 0), 0, 4);
                        HorizontalArrangement metaH_arr = new HorizontalArrangement();
                        Label date = new Label(0, 0, 200, n.data); date.fontName = "SansSerif"; date.fontStyle = 2; date.fontSize = 11; date.color = Theme.TEXT_MUTED;
                        metaH_arr.addComponent(date, 0, 0);
                        // Only the selected card gets the key hint and the like and dislike
                        // buttons, the region handleInput excludes from opening the article.
                        if (is) {
                            Label hint = new Label(0, 0, 70, "[1] ou [2]"); hint.fontName = "SansSerif"; hint.fontStyle = 0; hint.fontSize = 10; hint.color = Theme.TEXT_MUTED;
                            metaH_arr.addComponent(hint, 70, 0);
                            final Button like = new Button(); like.Text = "+ Mais"; like.BackgroundColor = new int[]{40, 150, 80}; like.TextColor = new int[]{255, 255, 255}; like.Shape = 1; like.FontSize = 11;
                            // idx is a final copy of i so each button's lambda refers to its own
                            // card.
                            like.onClick = () -> { if (actions != null) actions.onLike(idx); };
                            metaH_arr.addComponent(like, 70, 24);
                            metaH_arr.addComponent(new Panel(0, 0, 0, 0), 6, 0);
                            final Button hate = new Button(); hate.Text = "- Menos"; hate.BackgroundColor = new int[]{150, 40, 40}; hate.TextColor = new int[]{255, 255, 255}; hate.Shape = 1; hate.FontSize = 11;
                            hate.onClick = () -> { if (actions != null) actions.onDislike(idx); };
                            metaH_arr.addComponent(hate, 70, 24);
                        }
                        cardV.addComponent(metaH_arr, 0, metaH);
                        cardV.addComponent(new Panel(0, 0, 0, 0), 0, vP);
                        HorizontalArrangement cardPadder = new HorizontalArrangement();
                        // The selected card is lighter and more opaque (alpha 220 against 130 for
                        // the others).
                        cardPadder.BackgroundColor = is ? new int[]{Theme.BG_ELEVATED[0]+20, Theme.BG_ELEVATED[1]+20, Theme.BG_ELEVATED[2]+25, 220} : new int[]{Theme.BG_ELEVATED[0], Theme.BG_ELEVATED[1], Theme.BG_ELEVATED[2], 130};
                        cardPadder.addComponent(new Panel(0, 0, 0, 0), 20, 0); cardPadder.addComponent(cardV, 0, 0); cardPadder.addComponent(new Panel(0, 0, 0, 0), 20, 0);
                        Panel lDiv = new Panel(0, 0, 0, 0); lDiv.color = new int[]{Theme.BG_ELEVATED[0]+30, Theme.BG_ELEVATED[1]+30, Theme.BG_ELEVATED[2]+30};
                        
                        HorizontalArrangement cardHA = new HorizontalArrangement();
                        cardHA.addComponent(new Panel(0,0,0,0), 10, 0);
                        cardHA.addComponent(cardPadder, 0, 0);
                        cardHA.addComponent(new Panel(0,0,0,0), 10, 0);
                        // Each card uses cardTotalH plus a 1-pixel divider; handleInput relies on
                        // this pitch.
                        listScroll.addComponent(cardHA, 0, cardTotalH);
                        listScroll.addComponent(lDiv, 0, 1);
                    }
                } else {
                    // Shown when noticias is null or empty, in any of the three list states.
                    HorizontalArrangement nnH = new HorizontalArrangement();
                    Label nnL = new Label(0, 0, 300, "Nenhuma notícia encontrada."); nnL.fontName = "SansSerif"; nnL.fontStyle = 0; nnL.fontSize = 20; nnL.color = Theme.TEXT_MUTED; 
                    nnH.addComponent(new Panel(0, 0, 0, 0), 20, 0); nnH.addComponent(nnL, 0, 0); 
                    root.addComponent(new Panel(0, 0, 0, 0), 0, 20); root.addComponent(nnH, 0, 0);
                }
                break;
            case MANAGE_KEYWORDS:
                HorizontalArrangement mh = new HorizontalArrangement();
                mh.addComponent(new Panel(0, 0, 0, 0), 20, 0); Label mkT = new Label(0, 0, 200, "Gerenciar Interesses"); mkT.fontName = "SansSerif"; mkT.fontStyle = 1; mkT.fontSize = 18; mkT.color = Theme.TEXT_PRIMARY; 
                mh.addComponent(mkT, 0, 0); 
                // The header takes 25 + 30 + 10 pixels above the keyword list.
                root.addComponent(new Panel(0, 0, 0, 0), 0, 25); root.addComponent(mh, 0, 30); root.addComponent(new Panel(0, 0, 0, 0), 0, 10);
                if (interessesAprendidos != null && !interessesAprendidos.isEmpty()) {
                    // Same formula as the scroll correction in updateLayoutIfNeeded's rebuild, so
                    // the list's visible height matches the range used to keep the selection in
                    // view.
                    int vH = Math.max(h - 221, 80); root.addComponent(kwScroll, 0, vH);
                    for (int i = 0; i < interessesAprendidos.size(); i++) {
                        boolean is = (i == keywordListPosition); final int idx = i;
                        HorizontalArrangement row = new HorizontalArrangement();
                        row.BackgroundColor = is ? Theme.ACCENT : new int[]{Theme.BG_ELEVATED[0], Theme.BG_ELEVATED[1], Theme.BG_ELEVATED[2], 180};
                        Label kwL = new Label(0, 0, 400, interessesAprendidos.get(i)); kwL.fontName = "SansSerif"; kwL.fontStyle = is ? 1 : 0; kwL.fontSize = 16; kwL.color = is ? new int[]{255, 255, 255} : Theme.TEXT_PRIMARY;
                        // The selected row gets an "X" marker and white bold text on the accent
                        // background.
                        Label iconL = new Label(0, 0, 30, ""); iconL.iconName = null; iconL.Text = is ? "X" : ""; iconL.fontName = "SansSerif"; iconL.fontStyle = 1; iconL.fontSize = 16; iconL.color = is ? new int[]{255, 255, 255} : Theme.TEXT_PRIMARY;
                        row.addComponent(new Panel(0, 0, 0, 0), 20, 0); row.addComponent(iconL, 30, 0); row.addComponent(kwL, 0, 0);
                        Panel kwS = new Panel(0, 0, 0, 0); kwS.color = new int[]{Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]};
                        
                        HorizontalArrangement rWrap = new HorizontalArrangement();
                        rWrap.addComponent(new Panel(0,0,0,0), 20, 0); rWrap.addComponent(row, 0, 0); rWrap.addComponent(new Panel(0,0,0,0), 20, 0);
                        // Each row is 46 pixels plus a 4-pixel gap, which gives the 50-pixel row
                        // pitch used for scrolling.
                        kwScroll.addComponent(rWrap, 0, 46);
                        kwScroll.addComponent(kwS, 0, 4);
                    }
                } else {
                    int vH = Math.max(h - 221, 80); HorizontalArrangement mEmpty = new HorizontalArrangement();
                    mEmpty.addComponent(new Panel(0, 0, 0, 0), 20, 0); Label mkEmp = new Label(0, 0, 200, "Nenhum interesse aprendido."); mkEmp.fontName = "SansSerif"; mkEmp.fontStyle = 0; mkEmp.fontSize = 14; mkEmp.color = Theme.TEXT_MUTED; 
                    mEmpty.addComponent(mkEmp, 0, 0); 
                    root.addComponent(mEmpty, 0, 30); 
                    // Fills the rest of the list area so the bottom bar sits where it would with a
                    // non-empty list.
                    if (vH - 30 > 0) root.addComponent(new Panel(0, 0, 0, 0), 0, vH - 30);
                }
                HorizontalArrangement botBar = new HorizontalArrangement(); botBar.BackgroundColor = new int[]{Theme.BG_ELEVATED[0], Theme.BG_ELEVATED[1], Theme.BG_ELEVATED[2], 150}; 
                botBar.addComponent(new Panel(0, 0, 0, 0), 20, 0); final Button bA = new Button(); bA.Text = "Adicionar"; bA.BackgroundColor = Theme.ACCENT; bA.TextColor = new int[]{255, 255, 255}; bA.Shape = 1; bA.onClick = () -> { if (actions != null) actions.onAddKeyword(); };
                botBar.addComponent(bA, 0, 32); botBar.addComponent(new Panel(0, 0, 0, 0), 10, 0); final Button bE = new Button(); bE.Text = "Editar"; bE.BackgroundColor = new int[]{Theme.BG_ELEVATED[0] + 40, Theme.BG_ELEVATED[1] + 40, Theme.BG_ELEVATED[2] + 40}; bE.TextColor = Theme.TEXT_PRIMARY; bE.Shape = 1; bE.onClick = () -> { if (actions != null) actions.onEditKeyword(); };
                botBar.addComponent(bE, 0, 32); botBar.addComponent(new Panel(0, 0, 0, 0), 10, 0); final Button bD = new Button(); bD.Text = "Excluir"; bD.BackgroundColor = new int[]{220, 60, 60}; bD.TextColor = new int[]{255, 255, 255}; bD.Shape = 1; bD.onClick = () -> { if (actions != null) actions.onDeleteKeyword(); };
                botBar.addComponent(bD, 0, 32); botBar.addComponent(new Panel(0, 0, 0, 0), 10, 0); final Button bB = new Button(); bB.Text = "Voltar"; bB.BackgroundColor = new int[]{Theme.BG_ELEVATED[0], Theme.BG_ELEVATED[1], Theme.BG_ELEVATED[2]}; bB.TextColor = Theme.TEXT_PRIMARY; bB.Shape = 1; bB.onClick = () -> { if (actions != null) actions.onBackFromKeywords(); };
                botBar.addComponent(bB, 0, 32); botBar.addComponent(new Panel(0, 0, 0, 0), 20, 0);
                // Add, edit, delete and back only fire callbacks; which keyword they affect is
                // decided by the Actions side.
                root.addComponent(new Panel(0, 0, 0, 0), 0, 15); root.addComponent(botBar, 0, 50);
                break;
            case ADD_KEYWORD: case EDIT_KEYWORD:
                HorizontalArrangement aeT = new HorizontalArrangement();
                aeT.addComponent(new Panel(0, 0, 0, 0), 20, 0); Label aeTitle = new Label(0, 0, 200, currentState == State.ADD_KEYWORD ? "Adicionar Interesse" : "Editar Interesse"); aeTitle.fontName = "SansSerif"; aeTitle.fontStyle = 1; aeTitle.fontSize = 20; aeTitle.color = Theme.TEXT_PRIMARY; 
                aeT.addComponent(aeTitle, 0, 0); 
                root.addComponent(new Panel(0, 0, 0, 0), 0, 20); root.addComponent(aeT, 0, 30);
                // The trailing underscore is drawn as a text cursor after whatever inputText
                // holds.
                HorizontalArrangement inpH = new HorizontalArrangement(); inpH.BackgroundColor = Theme.BG_ELEVATED; Label inpL = new Label(0, 0, 400, inputText + "_"); inpL.fontName = "SansSerif"; inpL.fontStyle = 0; inpL.fontSize = 18; inpL.color = Theme.TEXT_PRIMARY; 
                inpH.addComponent(new Panel(0, 0, 0, 0), 15, 0); inpH.addComponent(inpL, 0, 0); 
                HorizontalArrangement inpWrap = new HorizontalArrangement();
                inpWrap.addComponent(new Panel(0,0,0,0), 20, 0); inpWrap.addComponent(inpH, 440, 0); inpWrap.addComponent(new Panel(0,0,0,0), 0, 0);
                root.addComponent(new Panel(0, 0, 0, 0), 0, 10); root.addComponent(inpWrap, 0, 40); root.addComponent(new Panel(0, 0, 0, 0), 0, 0);
                HorizontalArrangement aeBot = new HorizontalArrangement(); aeBot.addComponent(new Panel(0, 0, 0, 0), 20, 0);
                final Button bSave = new Button(); bSave.Text = "Salvar"; bSave.BackgroundColor = Theme.ACCENT; bSave.TextColor = new int[]{255, 255, 255}; bSave.Shape = 1; bSave.onClick = () -> { if (actions != null) actions.onSaveKeyword(); };
                aeBot.addComponent(bSave, 100, 36); aeBot.addComponent(new Panel(0, 0, 0, 0), 12, 0);
                final Button bCancel = new Button(); bCancel.Text = "Cancelar"; bCancel.BackgroundColor = Theme.BG_ELEVATED; bCancel.TextColor = Theme.TEXT_PRIMARY; bCancel.Shape = 1; bCancel.onClick = () -> { if (actions != null) actions.onCancelKeyword(); };
                aeBot.addComponent(bCancel, 100, 36);
                // Save and cancel only fire callbacks; typed characters reach the Actions side
                // through onKeyInAddEdit in handleInput.
                root.addComponent(aeBot, 0, 65);
                break;
            case ERROR:
                VerticalArrangement errV = new VerticalArrangement();
                Label e1 = new Label(0, 0, 300, "Erro de Conexão"); e1.fontName = "SansSerif"; e1.fontStyle = 1; e1.fontSize = 20; e1.color = new int[]{255, 100, 100}; 
                errV.addComponent(e1, 0, 30); 
                Label e2 = new Label(0, 0, 400, errorMessage); e2.fontName = "SansSerif"; e2.fontStyle = 0; e2.fontSize = 16; e2.color = Theme.TEXT_PRIMARY; 
                errV.addComponent(e2, 0, 30); 
                // The prompt matches the handlers: key 10 in ERROR calls onMenuSelect(1), and Esc
                // goes through onEsc before the state switch.
                Label e3 = new Label(0, 0, 400, "Pressione [ENTER] para tentar novamente ou [ESC] para sair."); e3.fontName = "SansSerif"; e3.fontStyle = 0; e3.fontSize = 16; e3.color = Theme.TEXT_MUTED; 
                errV.addComponent(e3, 0, 30);
                HorizontalArrangement errH = new HorizontalArrangement(); errH.addComponent(new Panel(0, 0, 0, 0), 20, 0); errH.addComponent(errV, 0, 0); 
                root.addComponent(new Panel(0, 0, 0, 0), 0, 20); root.addComponent(errH, 0, 0);
                break;
            case LOADING:
                VerticalArrangement loadV = new VerticalArrangement();
                Label l1 = new Label(0, 0, 300, "Jornal conectando..."); l1.fontName = "SansSerif"; l1.fontStyle = 1; l1.fontSize = 22; l1.color = Theme.TEXT_PRIMARY; 
                loadV.addComponent(l1, 0, 30);
                // The message depends on whether any interests are known, the same test used for
                // the "Para Mim" header text.
                String msg = (interessesAprendidos != null && !interessesAprendidos.isEmpty()) ? "Procurando coisas que você gosta..." : "Procurando notícias legais para você...";
                Label l2 = new Label(0, 0, 300, msg); l2.fontName = "SansSerif"; l2.fontStyle = 0; l2.fontSize = 16; l2.color = Theme.TEXT_MUTED; 
                loadV.addComponent(l2, 0, 24);
                if (interessesAprendidos != null && !interessesAprendidos.isEmpty()) {
                    // Lists every learned interest, comma-separated, in one line.
                    Label l3 = new Label(0, 0, 300, "(" + String.join(", ", interessesAprendidos) + ")"); l3.fontName = "SansSerif"; l3.fontStyle = 2; l3.fontSize = 14; l3.color = Theme.TEXT_MUTED; 
                    loadV.addComponent(l3, 0, 20);
                }
                HorizontalArrangement loadH = new HorizontalArrangement(); loadH.addComponent(new Panel(0, 0, 0, 0), 20, 0); loadH.addComponent(loadV, 0, 0); 
                root.addComponent(new Panel(0, 0, 0, 0), 0, 20); root.addComponent(loadH, 0, 0);
                break;
        }
    }
}
