/*
 * Draws a chat message as a rounded panel of word-wrapped lines, coloured by whether it came from
 * the user. It can also act as a click target. height and render wrap with the same font, so
 * height reserved in advance matches what render draws. render stores its height in lastHeight,
 * which handleInput uses as the click area.
 */
package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.layout.Panel;

import java.util.ArrayList;
import java.util.List;

/**
 * Balão de texto (bolha de chat).
 * Suporta texto multi-linha com word wrap automático.
 */
public class ChatBubble implements Widget {

    public int Left, Top, Width, Height;
    public String text;
    public boolean fromUser;
    public int padding = 12, lineHeight = 18;
    public int[] userBg   = Theme.PRIMARY;
    public int[] userText = Theme.TEXT_INVERSE;
    public int[] agentBg  = Theme.BG_GLASS;
    public int[] agentText= Theme.TEXT_PRIMARY;

    public Runnable onClick;

    public ChatBubble(int x, int y, int w, String text, boolean fromUser) {
        this.Left = x; this.Top = y; this.Width = w;
        this.text = text; this.fromUser = fromUser;
    }

    /** Word-wraps the text to the inner width using the Display font metrics */
    private List<String> wrapLines(Display d) {
        List<String> lines = new ArrayList<>();
        // Usable text width: Width 200 with padding 12 gives 176.
        int maxTextW = Width - padding * 2;

        // Split by explicit \n first
        String[] hardLines = text.split("\n");
        for (String hardLine : hardLines) {
            if (hardLine.isEmpty()) {
                lines.add("");
                continue;
            }
            String[] words = hardLine.split(" ");
            StringBuilder current = new StringBuilder();
            for (String word : words) {
                String candidate = current.length() == 0 ? word : current + " " + word;
                int w = d.getTextWidth(candidate);
                // A word starts a new line only if the current line already holds something. A
                // single word wider than the space therefore takes a line of its own and may
                // overflow it.
                if (w > maxTextW && current.length() > 0) {
                    lines.add(current.toString());
                    current = new StringBuilder(word);
                } else {
                    current = new StringBuilder(candidate);
                }
            }
            if (current.length() > 0) lines.add(current.toString());
        }
        return lines;
    }

    /** Altura total do balão (chame antes de render para reservar espaço) */
    public int height(Display d) {
        d.setFont("SansSerif", 0, 13);
        List<String> lines = wrapLines(d);
        // Two paddings plus one lineHeight per line, so three lines give 24 + 54 = 78. Empty text
        // still yields one empty line, for 42.
        return padding * 2 + lines.size() * lineHeight;
    }

    private int lastHeight = 0;
    private boolean isHovered = false;
    private boolean wasPressed = false;

    @Override
    public void handleInput(Input in) {
        // Without a handler, or before the first render has set lastHeight, there is no hit area
        // and nothing is tracked.
        if (onClick == null || lastHeight == 0) return;
        int mx = in.getMouseX();
        int my = in.getMouseY();
        boolean hover = mx >= Left && mx <= Left + Width && my >= Top && my <= Top + lastHeight;
        if (hover != isHovered) {
            isHovered = hover;
        }
        boolean pressed = in.isMousePressed();
        // Runs once when the button goes down over the bubble, not on every frame it is held.
        if (hover && pressed && !wasPressed) {
            onClick.run();
        }
        wasPressed = pressed;
    }

    @Override
    public void render(Display d) {
        d.setFont("SansSerif", 0, 13);
        List<String> lines = wrapLines(d);
        int h = padding * 2 + lines.size() * lineHeight;
        lastHeight = h;

        
        int[] baseBg = fromUser ? userBg : agentBg;
        int[] bg = baseBg;
        // Only clickable bubbles lighten on hover. Each channel gains 20, capped at 255, so 245
        // becomes 255.
        if (onClick != null && isHovered) {
            // Hover effect: lighten background by +20 (clamped to 255)
            bg = new int[]{
                Math.min(255, baseBg[0] + 20),
                Math.min(255, baseBg[1] + 20),
                Math.min(255, baseBg[2] + 20)
            };
        }

        int[] fg = fromUser ? userText : agentText;

        // Background - Painel de bolha nativo do Widget Layer
        Panel bubble = new Panel(Left, Top, Width, h);
        bubble.color = bg; 
        bubble.alpha = fromUser ? 255 : 210; 
        bubble.radius = 14; 
        bubble.bordered = false;
        bubble.render(d);

        // Text lines via Label widgets
        for (int i = 0; i < lines.size(); i++) {
            // Line i is placed at Top + padding + (i + 1) * lineHeight - 4, so with the defaults
            // the first line lands at Top + 26.
            Label lbl = new Label(Left + padding, Top + padding + (i + 1) * lineHeight - 4, Width - padding * 2, lines.get(i));
            lbl.fontName = "SansSerif";
            lbl.fontStyle = 0;
            lbl.fontSize = 13;
            lbl.color = fg;
            lbl.render(d);
        }
    }
}
