/*
 * Draws a modal alert only while Visible is set. Every render builds a new layout tree holding a
 * Modal, one or two buttons and a scrollable message area, then draws that tree. handleInput
 * passes input to the tree from the most recent render, so the buttons respond only after a render
 * has run. The message is word-wrapped by measuring each word with the display's current font, and
 * `**` markers switch segments between regular and bold. The button lambdas read onOk and onAction
 * when clicked, so callers can change them between frames.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.AbsoluteArrangement;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;

public class AlertModalWidget implements Widget {

    public String Title = "";
    public String Message = "";
    public boolean HasAction = false;
    /**
     * Gates both render and handleInput; while false, nothing is drawn and clicks are ignored.
     */
    public boolean Visible = false;

    public java.lang.Runnable onOk = null;
    public java.lang.Runnable onAction = null;

    private AbsoluteArrangement tree;
    /**
     * Unlike tree, this arrangement lives for the whole widget and is only repositioned and
     * refilled on each render.
     */
    private VerticalScrollArrangement scrollArea = new VerticalScrollArrangement();

    public AlertModalWidget() {}

    @Override
    public void render(Display display) {
        if (!Visible) { return; }

        int w = display.getWidth();
        int h = display.getHeight();

        // The tree is replaced on every frame, so components from the previous frame are dropped
        // and handleInput always acts on the latest layout.
        tree = new AbsoluteArrangement(0, 0, w, h);
        Modal modal = new Modal(w, h, 380, 260, Title);
        modal.titleColor = new int[]{255, 255, 255};
        tree.addComponent(modal);

        int mX = modal.x;
        int mY = modal.y;
        int mW = modal.w;
        int mH = modal.h;
        int btnW = 100;
        int btnH = 30;
        // The button row sits 45 px above the modal's bottom edge, which leaves 15 px under a 30
        // px button.
        int btnY = mY + mH - 45;

        int white = 255;
        int[] bText = {white, white, white};
        int[] bBgDark = {50, 50, 50};
        int[] bBgBlue = {10, 132, 255};

        if (HasAction) {
            int gap = 15;
            int totalBtnsW = (btnW * 2) + gap;
            // Centres the pair of buttons. If mW is 380, totalBtnsW is 215, so startX is mX + 82
            // and okBtnX is mX + 197; OK goes on the left and the action button on the right.
            int startX = mX + (mW - totalBtnsW) / 2;
            int okBtnX = startX + btnW + gap;

            Button btnOk = new Button();
            btnOk.Left = startX; btnOk.Top = btnY; btnOk.Width = btnW; btnOk.Height = btnH;
            btnOk.Text = "OK"; btnOk.BackgroundColor = bBgDark; btnOk.TextColor = bText; btnOk.Shape = 1; btnOk.FontSize = 11;
            // The null check runs at click time, so a callback that is still unset makes the
            // button do nothing.
            btnOk.onClick = () -> {
                if (onOk != null) { onOk.run(); }
            };
            tree.addComponent(btnOk);

            Button btnAction = new Button();
            btnAction.Left = okBtnX; btnAction.Top = btnY; btnAction.Width = btnW; btnAction.Height = btnH;
            btnAction.Text = "Abrir App"; btnAction.BackgroundColor = bBgBlue; btnAction.TextColor = bText; btnAction.Shape = 1; btnAction.FontSize = 11;
            btnAction.onClick = () -> {
                if (onAction != null) { onAction.run(); }
            };
            tree.addComponent(btnAction);

        } else {
            // With only one button, it is centred on its own; if mW is 380, btnX is mX + 140.
            int btnX = mX + (mW - btnW) / 2;
            Button btnOk = new Button();
            btnOk.Left = btnX; btnOk.Top = btnY; btnOk.Width = btnW; btnOk.Height = btnH;
            btnOk.Text = "OK"; btnOk.BackgroundColor = bBgBlue; btnOk.TextColor = bText; btnOk.Shape = 1; btnOk.FontSize = 11;
            btnOk.onClick = () -> {
                if (onOk != null) { onOk.run(); }
            };
            tree.addComponent(btnOk);
        }

        int scrollY = mY + 40;
        // The message area runs from 40 px under the modal top to 10 px above the button row.
        int scrollH = btnY - scrollY - 10;
        scrollArea.Left = mX + 10;
        scrollArea.Top = scrollY;
        scrollArea.Width = mW - 20;
        scrollArea.Height = scrollH;
        scrollArea.Gap = 2;
        // The children must be cleared because scrollArea persists; without this, every frame
        // would append the whole message again.
        scrollArea.children.clear();

        int padding = 20;
        int maxTextW = scrollArea.Width - padding;

        // The limit of -1 keeps trailing empty strings, so "a\n\nb\n" yields "a", "", "b", "" and
        // each blank line becomes an 18 px spacer row.
        String[] paragraphs = Message.split("\n", -1);

        for (String pText : paragraphs) {
            if (pText.isEmpty()) {
                Label empty = new Label(0, 0, maxTextW, "");
                empty.Height = 18;
                scrollArea.addComponent(empty, 0, empty.Height);
                continue;
            }

            HorizontalArrangement currentLine = new HorizontalArrangement(0, 0, maxTextW, 18);
            currentLine.Gap = 0;
            int lineW = 0;
            boolean isBold = false;
            // Segments between ** markers alternate between regular and bold
            String[] parts = pText.split("\\*\\*");

            for (int i = 0; i < parts.length; i++) {
                // Every index after the first flips the style, even when the part is empty. For
                // "**hi** x", split gives "", "hi", " x": index 0 is skipped, "hi" is bold, and "
                // x" is regular.
                if (i > 0) { isBold = !isBold; }

                String part = parts[i];
                if (part.isEmpty()) { continue; }

                int style = isBold ? 1 : 0;
                // The font must be set before measuring, so that getTextWidth uses the size and
                // weight this segment will be drawn with.
                display.setFont("SansSerif", style, 13);

                String[] words = part.split(" ", -1);
                StringBuilder chunk = new StringBuilder();
                int chunkW = 0;

                for (int wi = 0; wi < words.length; wi++) {
                    String word = words[wi];
                    // Splitting on " " removes the spaces, so each word except the last gets its
                    // space back; that space then counts toward the word's width and stays in the
                    // label text.
                    if (wi < words.length - 1) { word += " "; }

                    int wordW = display.getTextWidth(word);

                    // A wrap happens when the word would push the line past maxTextW and the line
                    // already holds something. The second condition makes a word wider than the
                    // whole area go alone onto a line instead of starting an empty line.
                    if (lineW + chunkW + wordW > maxTextW && (lineW + chunkW) > 0) {
                        if (chunk.length() > 0) {
                            Label lbl = new Label(0, 0, chunkW, chunk.toString());
                            lbl.fontName = "SansSerif";
                            lbl.fontStyle = style;
                            lbl.fontSize = 13;
                            lbl.color = Theme.TEXT_SECONDARY; 
                            lbl.Height = 18;
                            lbl.disableEllipsis = true;
                            currentLine.addComponent(lbl, chunkW, 18);
                        }

                        // The full line is added at 18 px height and a new line begins; lineW
                        // restarts at 0 because the flushed chunk already belongs to the old line.
                        scrollArea.addComponent(currentLine, 0, 18);

                        currentLine = new HorizontalArrangement(0, 0, maxTextW, 18);
                        currentLine.Gap = 0;
                        lineW = 0;

                        chunk.setLength(0);
                        chunkW = 0;

                        // A run of spaces yields empty words that become " " once their space is
                        // restored. If such a word opens a wrapped line, its space is dropped and
                        // its width measured again.
                        if (word.startsWith(" ")) {
                            word = word.substring(1);
                            wordW = display.getTextWidth(word);
                        }
                    }

                    chunk.append(word);
                    chunkW += wordW;
                }

                // Whatever is left of this segment goes onto the current line, and lineW grows so
                // that the next bold or regular segment continues on the same line.
                if (chunk.length() > 0) {
                    Label lbl = new Label(0, 0, chunkW, chunk.toString());
                    lbl.fontName = "SansSerif";
                    lbl.fontStyle = style;
                    lbl.fontSize = 13;
                    lbl.color = Theme.TEXT_SECONDARY;
                    lbl.Height = 18;
                    lbl.disableEllipsis = true;
                    currentLine.addComponent(lbl, chunkW, 18);
                    lineW += chunkW;
                }
            }

            // The last line is added only if it has content, so a paragraph made only of markers
            // adds no row.
            if (lineW > 0) {
                scrollArea.addComponent(currentLine, 0, 18);
            }
        }

        tree.addComponent(scrollArea);

        tree.render(display);
    }

    @Override
    public void handleInput(Input input) {
        // tree is null until the first visible render.
        if (!Visible || tree == null) { return; }
        tree.handleInput(input);
    }
}
