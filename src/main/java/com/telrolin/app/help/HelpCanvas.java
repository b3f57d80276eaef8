/*
 * Shows a two-column reference of commands grouped by category, or a details page for one command,
 * as a single widget drawn below a window header. Each input frame, updateAll reads the key,
 * character and mouse wheel, scrolls the panes, and turns keys into Actions callbacks. The class
 * itself never changes the selection fields; outside code is expected to do that. On each render,
 * updateLayoutIfNeeded rebuilds the whole widget tree only when state, either index or focus has
 * changed. Each rebuild carries the pane scroll offsets over and nudges them so that the selected
 * row stays in view.
 */
package com.telrolin.app.help;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.ListItemRow;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

import java.util.List;

public class HelpCanvas implements Widget {

    /**
     * One help entry. In the details view, desc is word-wrapped, syntax is shown in a monospaced
     * font, and example is split on newlines, so desc and example must be non-null there.
     */
    public static class Command {
        public final String name;
        public final String syntax;
        public final String desc;
        public final String example;

        public Command(String name, String syntax, String desc, String example) {
            this.name = name;
            this.syntax = syntax;
            this.desc = desc;
            this.example = example;
        }
    }

    /**
     * A named group of commands. Its commands list must be non-null, because both input handling
     * and layout call size() on it.
     */
    public static class Category {
        public final String name;
        public final List<Command> commands;

        public Category(String name, List<Command> commands) {
            this.name = name;
            this.commands = commands;
        }
    }

    /**
     * LIST shows the category column next to the command list. DETAILS keeps the category column
     * but replaces the right side with one command's page.
     */
    public enum State {
        LIST,
        DETAILS
    }

    /**
     * This class only reads these fields, to route keys and to decide when to rebuild the layout.
     * The Actions implementation is expected to write them.
     */
    public State state = State.LIST;
    public boolean focusOnCommands = false;
    /**
     * Must index into categories whenever categories is non-empty, because both input handling and
     * layout call get on it without a range check.
     */
    public int selectedCategoryIdx = 0;
    /**
     * In DETAILS state this must index into the current category's commands, because buildLayout
     * calls get with it directly.
     */
    public int selectedCommandIdx = 0;

    public int commandScrollOffset = 0;
    public int categoryScrollOffset = 0;

    /**
     * May be null or empty. Key handling then does nothing, and the layout shows only the category
     * column.
     */
    public List<Category> categories;

    /**
     * Every key and click becomes a call here. The widget redraws with new content only after the
     * implementer updates the public fields.
     */
    public interface Actions {
        void onEsc();
        void onCategorySelect(int idx);
        void onCommandSelect(int idx);
        void onOpenDetails();
        void onCloseDetails();
        void onTestExample();
        void onFocusCommands(boolean focus);
        void onScrollCategories(int delta);
        void onScrollCommands(int delta);
    }

    /**
     * When null, keys and clicks have no effect, but mouse wheel scrolling still works because it
     * changes the cached scroll panes directly.
     */
    public Actions actions;

    private boolean mouseWasPressed = false;

    @Override
    public void render(Display d) {
        // Runs before drawing so that the tree always matches the current fields. Most frames skip
        // the rebuild because nothing has changed.
        updateLayoutIfNeeded(d);

        // 1. Draw background base
        Panel baseBackground = new Panel(0, 22, d.getWidth(), d.getHeight() - 22);
        // The base covers everything below the first 22 pixels. The header is drawn afterwards so
        // it sits on top, and root starts lower still, at y=54.
        baseBackground.radius = 0;
        baseBackground.bordered = false;
        baseBackground.color = Theme.BG_BASE;
        baseBackground.alpha = 255;
        baseBackground.render(d);

        // 2. Draw window header overlay on top of base
        Theme.drawWindowHeader(d, "Guia de Comandos C", false);

        // 3. Render the main dynamic root arrangement!
        if (root != null) {
            root.render(d);
        }
    }

    @Override
    public void handleInput(Input in) {
        // Keyboard and wheel are handled first. Then the tree gets the same Input, so buttons and
        // rows can react to clicks.
        updateAll(in);
        if (root != null) {
            root.handleInput(in);
        }
    }

    private void updateAll(Input in) {
        int key = in.getNextKey();
        char c = in.getNextChar();
        int mx = in.getMouseX();
        in.getMouseY();
        // Wheel steps are scaled to 30 pixels each and clamped at zero from below only. For
        // example, scrollY 40 with scroll -2 gives max(0, -20) = 0.
        int scroll = in.getMouseScroll();
        boolean pressed = in.isMousePressed();

        // Handle mouse wheel scrolling
        if (scroll != 0) {
            if (state == State.LIST) {
                // In the list view, a pointer with x below 135 scrolls the categories. Anything
                // further right scrolls the commands.
                if (mx < 135) { // hovering over categories column
                    if (catScroll != null) {
                        catScroll.scrollY = Math.max(0, catScroll.scrollY + (scroll * 30));
                    }
                } else {
                    if (cmdScroll != null) {
                        cmdScroll.scrollY = Math.max(0, cmdScroll.scrollY + (scroll * 30));
                    }
                }
            } else if (state == State.DETAILS) {
                // The details page lives inside cmdScroll, so in DETAILS the wheel always scrolls
                // that pane.
                if (cmdScroll != null) {
                    cmdScroll.scrollY = Math.max(0, cmdScroll.scrollY + (scroll * 30));
                }
            }
        }

        // Keyboard shortcuts
        if (key == 27) { // escape
            // Escape returns early, so no state-specific key handling runs in that frame.
            if (actions != null) actions.onEsc();
            mouseWasPressed = pressed;
            return;
        }

        // Dispatch based on state
        if (state == State.LIST) {
            handleListInput(key, c);
        } else if (state == State.DETAILS) {
            handleDetailsInput(key);
        }

        mouseWasPressed = pressed;
    }

    private void handleListInput(int key, char c) {
        if (categories == null || categories.isEmpty()) return;
        Category currentCat = categories.get(selectedCategoryIdx);
        int commandsSize = currentCat.commands.size();

        if (!focusOnCommands) {
            // Left column (navigating categories)
            if (key == 38) { // VK_UP like
                // Adding size before the modulo keeps the result non-negative, so moving up wraps
                // around. With 4 categories and index 0, (0 - 1 + 4) % 4 = 3.
                int next = (selectedCategoryIdx - 1 + categories.size()) % categories.size();
                if (actions != null) actions.onCategorySelect(next);
            } else if (key == 40) { // VK_DOWN like
                int next = (selectedCategoryIdx + 1) % categories.size();
                if (actions != null) actions.onCategorySelect(next);
            } else if (key == 39 || key == 10 || c == '\n') {
                // Focus moves to the command column only if the category has commands. An empty
                // category therefore cannot gain command focus from the keyboard.
                if (commandsSize > 0) {
                    if (actions != null) actions.onFocusCommands(true);
                }
            }
        } else {
            // Right column (navigating commands in category)
            if (key == 38) {
                int next = selectedCommandIdx - 1;
                // Command navigation also wraps. Up from index 0 goes to the last command, and
                // down from the last goes back to 0.
                if (next < 0) next = commandsSize - 1;
                if (actions != null) actions.onCommandSelect(next);
            } else if (key == 40) {
                int next = selectedCommandIdx + 1;
                if (next >= commandsSize) next = 0;
                if (actions != null) actions.onCommandSelect(next);
            } else if (key == 37) {
                if (actions != null) actions.onFocusCommands(false);
            } else if (key == 10 || c == '\n') {
                // Opens details for the currently selected command. The layout then reads
                // selectedCommandIdx to choose which command to show.
                if (actions != null) actions.onOpenDetails();
            }
        }
    }

    private void handleDetailsInput(int key) {
        // Only left arrow and backspace are handled here. Escape was already handled by updateAll
        // before dispatch.
        if (key == 37 || key == 8) { // left arrow or backspace
            if (actions != null) actions.onCloseDetails();
        }
    }

    // -----------------------------------------------------------------------
    // DYNAMIC ArrangementS GUI COMPONENT CACHE
    // -----------------------------------------------------------------------

    private VerticalArrangement root;
    /**
     * Kept as fields so that wheel input can change scrollY between rebuilds, and so that
     * buildLayout can carry those offsets into the new panes.
     */
    private VerticalScrollArrangement catScroll;
    private VerticalScrollArrangement cmdScroll;

    /**
     * A snapshot of the fields the current tree was built from. A change in category contents or
     * display size alone does not trigger a rebuild.
     */
    private State lastState;
    private int lastCatIdx = -1;
    private int lastCmdIdx = -1;
    private boolean lastFocus = false;

    private void updateLayoutIfNeeded(Display d) {
        if (root == null || lastState != state || lastCatIdx != selectedCategoryIdx 
                || lastCmdIdx != selectedCommandIdx || lastFocus != focusOnCommands) {
            lastState = state;
            lastCatIdx = selectedCategoryIdx;
            lastCmdIdx = selectedCommandIdx;
            lastFocus = focusOnCommands;
            buildLayout(d);
        }
    }

    private void buildLayout(Display d) {
        int w = d.getWidth();
        int h = d.getHeight();

        // Starts from the previous offsets so that a rebuild does not jump the panes back to the
        // top.
        int oldCatScrollY = catScroll != null ? catScroll.scrollY : 0;
        int oldCmdScrollY = cmdScroll != null ? cmdScroll.scrollY : 0;

        // Category layout refs for scroll sync
        int catItemTop = selectedCategoryIdx * 32;
        int catItemBottom = catItemTop + 32;
        int catVisibleHeight = h - 60;

        if (catItemTop < oldCatScrollY) {
            oldCatScrollY = catItemTop;
        } else if (catItemBottom > oldCatScrollY + catVisibleHeight) {
            oldCatScrollY = catItemBottom - catVisibleHeight;
        }

        // Command layout refs for scroll sync
        int cmdItemTop = selectedCommandIdx * 44;
        int cmdItemBottom = cmdItemTop + 44;
        int cmdVisibleHeight = h - 116;

        if (state == State.LIST) {
            if (focusOnCommands) {
                if (cmdItemTop < oldCmdScrollY) {
                    oldCmdScrollY = cmdItemTop;
                } else if (cmdItemBottom > oldCmdScrollY + cmdVisibleHeight) {
                    oldCmdScrollY = cmdItemBottom - cmdVisibleHeight;
                }
            } else {
                // While the category column has focus, the command list returns to the top only
                // when selectedCommandIdx is 0. Otherwise it keeps its previous offset.
                if (selectedCommandIdx == 0) {
                    oldCmdScrollY = 0;
                }
            }
        } else {
            // Every details page opens scrolled to the top.
            oldCmdScrollY = 0;
        }

        // Instantiate base root
        root = new VerticalArrangement(0, 54, w, h - 54);

        // Fresh scroll panes are created on each rebuild, with only their scrollY restored from
        // the old ones.
        catScroll = new VerticalScrollArrangement();
        catScroll.scrollY = oldCatScrollY;

        cmdScroll = new VerticalScrollArrangement();
        cmdScroll.scrollY = oldCmdScrollY;

        // 1. Horizontal splits across the middle
        HorizontalArrangement body = new HorizontalArrangement();
        
        // Add top padding
        root.addComponent(new Panel(0, 0, 0, 0), 0, 6);
        root.addComponent(body, 0, 0);

        // 2. Left Margin Padding
        body.addComponent(new Panel(0, 0, 0, 0), 10, 0);

        // 3. Left Category Column (160px width)
        // Semi-transparent background elevated surface
        catScroll.BackgroundColor = new int[]{
            Theme.BG_SURFACE[0],
            Theme.BG_SURFACE[1],
            Theme.BG_SURFACE[2],
            220
        };
        // The category column is fixed at 160 pixels wide, after a 10-pixel left margin.
        body.addComponent(catScroll, 160, 0);

        // Add Category Buttons as individual children in the categories ScrollArrangement
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                Category cat = categories.get(i);
                boolean isSel = (i == selectedCategoryIdx);

                Button btn = new Button();
                btn.Text = cat.name;
                btn.FontSize = 12;
                btn.Shape = 2;
                btn.TextAlignment = 0;

                // The accent colour marks the selected category only while that column has
                // keyboard focus in LIST. In every other case, the selected category gets the
                // softer glass colour.
                if (isSel) {
                    if (!focusOnCommands && state == State.LIST) {
                        btn.BackgroundColor = Theme.ACCENT;
                    } else {
                        btn.BackgroundColor = Theme.BG_GLASS;
                    }
                    btn.TextColor = Theme.TEXT_PRIMARY;
                } else {
                    btn.BackgroundColor = new int[]{0, 0, 0, 0};
                    btn.TextColor = Theme.TEXT_SECONDARY;
                }

                // Copies the loop index so the click lambda captures a fixed value.
                int idx = i;
                btn.onClick = () -> {
                    if (actions != null) {
                        actions.onCategorySelect(idx);
                        // The state is read when the click happens. Picking a category from the
                        // details page therefore also returns to the list.
                        if (state == State.DETAILS) {
                            actions.onCloseDetails();
                        }
                    }
                };

                catScroll.addComponent(btn, 0, 32);
            }
        }

        // 4. Margin and Vertical arrangement on right
        body.addComponent(new Panel(0, 0, 0, 0), 10, 0);

        VerticalArrangement rightPanel = new VerticalArrangement();
        rightPanel.BackgroundColor = Theme.BG_BASE;
        body.addComponent(rightPanel, 0, 0);

        if (state == State.LIST) {
            // Returning here leaves the right panel empty, while the root already built is still
            // drawn.
            if (categories == null || categories.isEmpty()) return;

            Category currentCat = categories.get(selectedCategoryIdx);
            
            // Top padding
            rightPanel.addComponent(new Panel(0, 0, 0, 0), 0, 15);

            // Title
            Label cmdLbl = new Label(0, 0, 300, "Comandos de " + currentCat.name);
            cmdLbl.fontName = "SansSerif";
            cmdLbl.fontStyle = 1; // Bold
            cmdLbl.fontSize = 20;
            cmdLbl.color = Theme.ACCENT;
            rightPanel.addComponent(cmdLbl, 0, 35);

            // Divider
            Panel div = new Panel(0, 0, 0, 0);
            div.color = Theme.BORDER;
            div.alpha = 100;
            rightPanel.addComponent(div, 0, 1);

            // Spacing
            rightPanel.addComponent(new Panel(0, 0, 0, 0), 0, 5);

            // Commands list inside scroll arrangement
            cmdScroll.BackgroundColor = null; // transparent scroll background
            rightPanel.addComponent(cmdScroll, 0, 0);

            List<Command> cmds = currentCat.commands;
            if (cmds.isEmpty()) {
                Label noCmdLbl = new Label(0, 0, 200, "Nenhum comando nesta categoria.");
                noCmdLbl.fontSize = 10;
                noCmdLbl.color = Theme.TEXT_MUTED;
                cmdScroll.addComponent(noCmdLbl, 0, 20);
            } else {
                for (int i = 0; i < cmds.size(); i++) {
                    Command cmd = cmds.get(i);
                    // A row is highlighted only when the command column has focus. This stops a
                    // stale index from showing while the user navigates categories.
                    boolean isSel = (i == selectedCommandIdx) && focusOnCommands;

                    ListItemRow row = new ListItemRow();
                    row.title = cmd.name;
                    row.subtitle = cmd.desc;
                    row.padding = 15;
                    row.selected = isSel;
                    row.titleColor = Theme.TEXT_SECONDARY;
                    // The subtitle colour is the muted theme colour lightened by 15 on each RGB
                    // channel.
                    row.subtitleColor = new int[]{
                        Theme.TEXT_MUTED[0] + 15,
                        Theme.TEXT_MUTED[1] + 15,
                        Theme.TEXT_MUTED[2] + 15
                    };

                    int idx = i;
                    // Focus and selection are requested before opening details, so the details
                    // page uses the clicked index, provided the callbacks update the fields right
                    // away.
                    row.onClick = () -> {
                        if (actions != null) {
                            actions.onFocusCommands(true);
                            actions.onCommandSelect(idx);
                            actions.onOpenDetails();
                        }
                    };

                    cmdScroll.addComponent(row, 0, 44);
                }
            }
        } else if (state == State.DETAILS) {
            if (categories == null || categories.isEmpty()) return;
            Category currentCat = categories.get(selectedCategoryIdx);
            // Throws if selectedCommandIdx is out of range for this category.
            Command cmd = currentCat.commands.get(selectedCommandIdx);

            // Detail view title and back button
            rightPanel.addComponent(new Panel(0, 0, 0, 0), 0, 15);

            HorizontalArrangement topBar = new HorizontalArrangement();
            Button topBackBtn = new Button();
            topBackBtn.Text = "← Voltar";
            topBackBtn.BackgroundColor = Theme.BG_GLASS;
            topBackBtn.TextColor = Theme.TEXT_PRIMARY;
            topBackBtn.FontSize = 12;
            topBackBtn.Shape = 2;
            topBackBtn.onClick = () -> {
                if (actions != null) actions.onCloseDetails();
            };
            topBar.addComponent(topBackBtn, 100, 30);
            rightPanel.addComponent(topBar, 0, 30);

            rightPanel.addComponent(new Panel(0, 0, 0, 0), 0, 10);

            cmdScroll.BackgroundColor = null;
            rightPanel.addComponent(cmdScroll, 0, 0);

            // Header label
            HorizontalArrangement header = new HorizontalArrangement();
            Label headLbl = new Label(0, 0, 250, cmd.name + "()");
            headLbl.fontStyle = 1;
            headLbl.fontSize = 20;
            headLbl.color = Theme.ACCENT;
            header.addComponent(headLbl, 250, 0);

            Label catInfoLbl = new Label(0, 0, 150, "Categoria: " + currentCat.name);
            catInfoLbl.fontSize = 12;
            catInfoLbl.color = Theme.TEXT_MUTED;
            header.addComponent(catInfoLbl, 150, 0);
            cmdScroll.addComponent(header, 0, 30);

            // Divider
            Panel div = new Panel(0, 0, 0, 0);
            div.color = Theme.BORDER;
            div.alpha = 100;
            cmdScroll.addComponent(div, 0, 1);
            cmdScroll.addComponent(new Panel(0, 0, 0, 0), 0, 10);

            // Description Header
            Label descHdrLbl = new Label(0, 0, 200, "Descrição:");
            descHdrLbl.fontStyle = 1;
            descHdrLbl.fontSize = 14;
            descHdrLbl.color = Theme.TEXT_PRIMARY;
            cmdScroll.addComponent(descHdrLbl, 0, 18);

            // Wrap description into lines
            int maxTextWidth = 300;
            String[] words = cmd.desc.split(" ");
            StringBuilder currentLine = new StringBuilder();
            for (String word : words) {
                String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
                if (d.getTextWidth(testLine) > maxTextWidth) {
                    Label lnLbl = new Label(0, 0, 300, currentLine.toString());
                    lnLbl.fontSize = 12;
                    lnLbl.color = Theme.TEXT_SECONDARY;
                    cmdScroll.addComponent(lnLbl, 0, 16);
                    currentLine = new StringBuilder(word);
                } else {
                    currentLine.append(currentLine.length() == 0 ? word : " " + word);
                }
            }
            // Emits the last partial line, which the loop never flushes.
            if (currentLine.length() > 0) {
                Label lnLbl = new Label(0, 0, 300, currentLine.toString());
                lnLbl.fontSize = 12;
                lnLbl.color = Theme.TEXT_SECONDARY;
                cmdScroll.addComponent(lnLbl, 0, 16);
            }

            cmdScroll.addComponent(new Panel(0, 0, 0, 0), 0, 10);

            // Syntax
            Label synHdrLbl = new Label(0, 0, 200, "Sintaxe:");
            synHdrLbl.fontStyle = 1;
            synHdrLbl.fontSize = 14;
            synHdrLbl.color = Theme.TEXT_PRIMARY;
            cmdScroll.addComponent(synHdrLbl, 0, 18);

            HorizontalArrangement synRow = new HorizontalArrangement();
            synRow.BackgroundColor = new int[]{
                Theme.BG_ELEVATED[0],
                Theme.BG_ELEVATED[1],
                Theme.BG_ELEVATED[2],
                200
            };
            synRow.addComponent(new Panel(0, 0, 0, 0), 10, 0);
            Label synLbl = new Label(0, 0, 280, cmd.syntax);
            synLbl.fontName = "Monospaced";
            synLbl.fontSize = 12;
            synLbl.color = Theme.TEXT_PRIMARY;
            synRow.addComponent(synLbl, 0, 0);
            cmdScroll.addComponent(synRow, 0, 30);

            cmdScroll.addComponent(new Panel(0, 0, 0, 0), 0, 10);

            // Example
            Label exHdrLbl = new Label(0, 0, 200, "Exemplo de uso:");
            exHdrLbl.fontStyle = 1;
            exHdrLbl.fontSize = 14;
            exHdrLbl.color = Theme.TEXT_PRIMARY;
            cmdScroll.addComponent(exHdrLbl, 0, 18);

            VerticalArrangement exRow = new VerticalArrangement();
            exRow.BackgroundColor = new int[]{
                Theme.BG_ELEVATED[0],
                Theme.BG_ELEVATED[1],
                Theme.BG_ELEVATED[2],
                200
            };
            exRow.addComponent(new Panel(0, 0, 0, 0), 0, 5);
            // Each example line gets its own 18-pixel row, indented by 10 pixels.
            for (String line : cmd.example.split("\n")) {
                HorizontalArrangement lineRow = new HorizontalArrangement();
                lineRow.addComponent(new Panel(0, 0, 0, 0), 10, 0);
                Label lineLbl = new Label(0, 0, 280, line);
                lineLbl.fontName = "Monospaced";
                lineLbl.fontSize = 12;
                lineLbl.color = Theme.GREEN;
                lineRow.addComponent(lineLbl, 0, 0);
                exRow.addComponent(lineRow, 0, 18);
            }
            exRow.addComponent(new Panel(0, 0, 0, 0), 0, 5);
            // The height is 18 pixels per line plus the two 5-pixel spacers. For example, a 3-line
            // example gives 3 * 18 + 10 = 64. Because this uses the same split as the loop, the
            // count matches the rows added.
            int exLines = cmd.example.split("\n").length;
            cmdScroll.addComponent(exRow, 0, (exLines * 18) + 10);

            // Back and Try buttons row
            HorizontalArrangement btnRow = new HorizontalArrangement();
            
            Button backBtn = new Button();
            backBtn.Text = "← Voltar";
            backBtn.BackgroundColor = Theme.RED;
            backBtn.TextColor = new int[]{255, 255, 255};
            backBtn.FontSize = 12;
            backBtn.Shape = 2;
            backBtn.onClick = () -> {
                if (actions != null) actions.onCloseDetails();
            };
            // Both back buttons on this page call onCloseDetails, just like left arrow and
            // backspace.
            btnRow.addComponent(backBtn, 100, 30);

            btnRow.addComponent(new Panel(0, 0, 0, 0), 10, 30); // spacing

            Button testBtn = new Button();
            testBtn.Text = "▶ Testar Exemplo";
            testBtn.BackgroundColor = Theme.ACCENT;
            testBtn.TextColor = new int[]{255, 255, 255};
            testBtn.FontSize = 12;
            testBtn.Shape = 2;
            testBtn.onClick = () -> {
                if (actions != null) actions.onTestExample();
            };
            btnRow.addComponent(testBtn, 150, 30);

            // The buttons are added inside cmdScroll, so they scroll with the content and can be
            // reached on long pages.
            cmdScroll.addComponent(new Panel(0, 0, 0, 0), 0, 15);
            cmdScroll.addComponent(btnRow, 0, 30);
            cmdScroll.addComponent(new Panel(0, 0, 0, 0), 0, 15);
        }
    }
}
