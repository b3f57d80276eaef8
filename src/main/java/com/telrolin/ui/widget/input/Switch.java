/*
 * Toggle built on Button. The inherited onClick flips On and fires onChanged. render replaces the
 * button look with a capsule track, a circular thumb and an optional label. Everything is drawn at
 * half alpha when Enabled is false.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.layout.Panel;

public class Switch extends Button {
    // ── SwitchPropriedades Específicas ──
    public boolean On = false;
    public int[] ThumbColorActive = Theme.TEXT_PRIMARY;
    public int[] ThumbColorInactive = Theme.TEXT_MUTED;
    public int[] TrackColorActive = Theme.ACCENT;
    public int[] TrackColorInactive = Theme.BG_GLASS;

    // ── Eventos ──
    public Runnable onChanged;
    public void Changed() { if (onChanged != null) onChanged.run(); }

    public Switch() {
        super();
        // Configura o Button base para alternar o estado
        this.onClick = () -> { 
            this.On = !this.On; 
            this.Changed();
        };
    }

    public Switch(int x, int y, String label, boolean on) {
        // this() runs first so the toggling onClick is installed. The box is fixed at 60 by 24.
        this();
        this.Left = x; this.Top = y;
        this.Text = label != null ? label : "";
        this.On = on;
        this.Width = 60;
        this.Height = 24;
    }

    @Override
    public void render(Display d) {
        if (!Visible) return;

        // Track do Switch (cápsula)
        int trackWidth = 36;
        int trackHeight = 20;
        int trackY = Top + (Height - trackHeight) / 2;
        
        Panel track = new Panel(Left, trackY, trackWidth, trackHeight);
        track.color = On ? TrackColorActive : TrackColorInactive;
        track.radius = trackHeight / 2;
        track.bordered = false;
        track.alpha = Enabled ? 255 : 128;
        track.render(d);

        // Thumb (bolinha)
        int thumbRadius = 8;
        // The thumb centre is its radius plus 2 in from the nearer end of the track: Left + 10
        // when off, Left + 26 when on.
        int thumbX = On ? Left + trackWidth - thumbRadius - 2 : Left + thumbRadius + 2;
        
        com.telrolin.ui.widget.display.CircleWidget thumb = new com.telrolin.ui.widget.display.CircleWidget(
            thumbX, 
            trackY + trackHeight / 2, 
            thumbRadius, 
            On ? ThumbColorActive : ThumbColorInactive
        );
        thumb.alpha = Enabled ? 255 : 128;
        thumb.render(d);

        // Texto ao lado (se houver)
        if (Text != null && !Text.isEmpty()) {
            int style = 0;
            if (FontBold) style |= java.awt.Font.BOLD;
            if (FontItalic) style |= java.awt.Font.ITALIC;
            
            // With Height 24 and FontSize 12, the label baseline is Top + 16, and the label starts
            // 8 pixels right of the track.
            com.telrolin.ui.widget.display.Label lbl = new com.telrolin.ui.widget.display.Label(
                Left + trackWidth + 8, 
                Top + (Height + FontSize) / 2 - 2, 
                Width - trackWidth - 8, 
                Text
            );
            lbl.fontName = FontTypeface;
            lbl.fontStyle = style;
            lbl.fontSize = FontSize;
            lbl.color = TextColor;
            lbl.alpha = Enabled ? 255 : 128;
            lbl.render(d);
        }
    }
}
