/*
 * Draws a terminal and edits its input line using state owned elsewhere. The owner fills the
 * public lists, the StringBuilder, the one-element index arrays and the callbacks; this widget
 * reads and changes them in place, so both sides share one state. render builds the layout on its
 * first call, then on each frame resizes it to the display, rebuilds one label per history line
 * and refreshes the prompt and caret. handleInput edits the line and the recall index and reports
 * Enter and Escape through the callbacks.
 */
package com.telrolin.app.terminal;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;

import java.util.List;

public class TerminalCanvas implements Widget {

    private static final int LINE_HEIGHT = 14;

    public List<String> history;
    public StringBuilder currentLine;
    public List<String> commandHistory;
    /**
     * The one-element arrays act as shared mutable ints: a write to index 0 is visible to the
     * owner that holds the same array.
     */
    public int[] historyIndexRef; // index of currently selected history item
    public int[] scrollOffsetRef;

    // Callbacks to hook back to the app when executing code and reading terminal
    // states
    public java.util.function.Supplier<String> promptSupplier;
    /**
     * promptSupplier, declared just above, is called without a null check in render and on an
     * empty Enter, so it must be set. onExecuteCommand, onExit and the size callbacks are each
     * checked for null before use.
     */
    public java.util.function.Consumer<String> onExecuteCommand;
    public Runnable onExit;
    public java.util.function.IntSupplier displayHeightSupplier;
    
    // Callback to retrieve the display width
    public java.util.function.IntSupplier displayWidthSupplier;

    // Callback to scroll to the newest view automatically when executing
    public java.util.function.IntConsumer scrollToBottom; 

    private com.telrolin.ui.widget.layout.VerticalArrangement rootLayout;
    private com.telrolin.ui.widget.layout.VerticalScrollArrangement scrollArea;
    private com.telrolin.ui.widget.layout.HorizontalArrangement inputArea;
    private com.telrolin.ui.widget.display.Label promptLabel;
    private com.telrolin.ui.widget.display.Label caretBlock;

    @Override
    public void render(Display d) {
        int W = d.getWidth();
        int H = d.getHeight();

        // Background terminal dark
        new com.telrolin.ui.widget.display.Backdrop(0, 0, W, H, new int[]{10, 10, 12}).render(d);
        
        com.telrolin.ui.theme.Theme.drawWindowHeader(d, "Linha de Comando", false);

        int startY = 58;
        // The layout is created once on the first render, while its width and height are reapplied
        // on every frame so it follows a resized display.
        if (rootLayout == null) {
            rootLayout = new com.telrolin.ui.widget.layout.VerticalArrangement(0, startY, W, H - startY);
            scrollArea = new com.telrolin.ui.widget.layout.VerticalScrollArrangement();
            scrollArea.BackgroundColor = new int[]{10, 10, 12};
            
            inputArea = new com.telrolin.ui.widget.layout.HorizontalArrangement();
            inputArea.BackgroundColor = new int[]{10, 10, 12};
            inputArea.Gap = 0;
            
            promptLabel = new com.telrolin.ui.widget.display.Label();
            promptLabel.fontName = "Monospaced";
            promptLabel.fontSize = 12;
            promptLabel.TextColor = new int[]{57, 255, 20};
            
            caretBlock = new com.telrolin.ui.widget.display.Label();
            caretBlock.BackgroundColor = new int[]{57, 255, 20};
            caretBlock.bgAlpha = 255;
            caretBlock.Text = " ";
            
            inputArea.addComponent(promptLabel, -1, LINE_HEIGHT);
            
            rootLayout.addComponent(scrollArea, 0, 0);
            rootLayout.addComponent(inputArea, 0, LINE_HEIGHT + 4);
        }
        
        rootLayout.Width = W;
        rootLayout.Height = H - startY;
        
        // Update scroll area components
        scrollArea.clearComponents();
        // Labels are rebuilt from history on every frame, so lines the owner adds appear on the
        // next render with no other notification.
        for (String line : history) {
            com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label();
            lbl.Text = line;
            lbl.fontName = "Monospaced";
            lbl.fontSize = 12;
            lbl.TextColor = new int[]{57, 255, 20};
            scrollArea.addComponent(lbl, 0, LINE_HEIGHT);
        }
        
        // Update prompt label
        promptLabel.Text = promptSupplier.get() + currentLine.toString();
        
        // Update caret block visibility
        inputArea.removeComponent(caretBlock);
        // The caret is removed on every frame and added back only in the first 500 ms of each
        // second, which makes it blink and never leaves two copies.
        if ((System.currentTimeMillis() % 1000) < 500) {
            inputArea.addComponent(caretBlock, 6, LINE_HEIGHT);
        }
        
        rootLayout.render(d);
    }

    @Override
    public void handleInput(Input in) {
        int key = in.getNextKey();
        char ch = in.getNextChar();
        // The height defaults to 600 when no supplier is set, and it is used only as the argument
        // to scrollToBottom.
        int H = displayHeightSupplier != null ? displayHeightSupplier.getAsInt() : 600;
        
        if (rootLayout != null) {
            // The layout sees the input before the terminal keys are handled.
            rootLayout.handleInput(in);
        }

        // Escape
        if (key == 27) {
            if (onExit != null) onExit.run();
            return;
        }

        // Enter
        if (key == 10) {
            // The trimmed command is stored and the index is set to size(), so the next Up recalls
            // it. The line is cleared only after onExecuteCommand returns, so the callback can
            // still read the typed text. An empty Enter appends only the prompt to history, and
            // both paths then request scrolling to the bottom.
            String cmd = currentLine.toString().trim();
            if (!cmd.isEmpty()) {
                commandHistory.add(cmd);
                historyIndexRef[0] = commandHistory.size();
                if (onExecuteCommand != null) {
                    onExecuteCommand.accept(cmd);
                }
                currentLine.setLength(0);
            } else {
                // Just an empty enter
                history.add(promptSupplier.get());
            }
            if (scrollToBottom != null) scrollToBottom.accept(H);
            if (scrollArea != null) scrollArea.scrollY = Integer.MAX_VALUE;
            return;
        }

        // Backspace
        if (key == 8) {
            if (currentLine.length() > 0) {
                currentLine.setLength(currentLine.length() - 1);
            }
            return;
        }

        // Arrow up
        if (key == 38) {
            // Recall works as in the app: Up stops at index 0, and Down past the newest entry
            // resets the index to size() with an empty line.
            if (historyIndexRef[0] > 0) {
                historyIndexRef[0]--;
                currentLine.setLength(0);
                currentLine.append(commandHistory.get(historyIndexRef[0]));
            }
            return;
        }

        // Arrow down
        if (key == 40) {
            if (historyIndexRef[0] < commandHistory.size() - 1) {
                historyIndexRef[0]++;
                currentLine.setLength(0);
                currentLine.append(commandHistory.get(historyIndexRef[0]));
            } else {
                historyIndexRef[0] = commandHistory.size();
                currentLine.setLength(0);
            }
            return;
        }

        if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) {
            currentLine.append(ch);
        }
    }
}
