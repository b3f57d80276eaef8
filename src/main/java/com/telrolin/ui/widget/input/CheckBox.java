/*
 * A Button subclass that draws a 16-pixel box beside its text and, through Button's inherited
 * handleInput, flips Checked on each click and then runs onChanged. Checked and the deprecated
 * checked field are mirrored, so code that writes either one is reflected at the next render.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

public class CheckBox extends Button {

    public boolean Checked = false;

    public boolean WordWrap = false;

    public Runnable onChanged;
    public void Changed()  { if (onChanged != null) onChanged.run(); }

    {
        // The initializer runs before either constructor body, so both constructors get the
        // toggle; assigning another onClick replaces it, and Checked then stops changing on click.
        onClick = () -> {
            Checked = !Checked;
            checked = Checked;
            Changed();
        };
    }

    public CheckBox() { }

    public CheckBox(int x, int y, String text) {
        this.Left = x; this.Top = y; this.Text = text != null ? text : "";
        this.Width = 200; this.Height = 24;
    }

    @Deprecated
    public int x = 0;
    @Deprecated
    public int y = 0;
    @Deprecated
    public boolean checked = false;

    private boolean syncedChecked = false;

    @Override
    public void render(Display display) {
        if (!Visible) return;

        // Keep the legacy lowercase field and Checked in sync
        if (checked != syncedChecked) Checked = checked;
        else if (Checked != syncedChecked) checked = Checked;
        syncedChecked = Checked;

        int boxSize = 16;
        // The box is centred vertically: with the default Height of 24 it sits at Top+4.
        Panel bg = new Panel(Left, Top + (Height - boxSize) / 2, boxSize, boxSize);
        bg.color = Checked ? Theme.ACCENT : BackgroundColor;
        bg.bordered = true;
        bg.lineColor = Theme.BORDER;
        bg.radius = 4;
        bg.alpha = Enabled ? 255 : 128;
        bg.render(display);

        if (Checked) {
            Label checkLbl = new Label(Left + 3, Top, boxSize, "");
            checkLbl.iconName = null;
            checkLbl.Height = Height;
            checkLbl.fontName = FontTypeface;
            checkLbl.fontStyle = 1;
            checkLbl.fontSize = 12;
            checkLbl.color = new int[]{255, 255, 255};
            checkLbl.alpha = Enabled ? 255 : 128;
            checkLbl.render(display);
        }

        int style = 0;
        if (FontBold) style |= 1;
        if (FontItalic) style |= 2;

        // Text starts 8 pixels after the box and gets the remaining width.
        Label lbl = new Label(Left + boxSize + 8, Top, Width - boxSize - 8, Text);
        lbl.Height = Height;
        lbl.fontName = FontTypeface;
        lbl.fontStyle = style;
        lbl.fontSize = FontSize;
        lbl.color = TextColor;
        lbl.alpha = Enabled ? 255 : 128;
        lbl.WordWrap = WordWrap;
        lbl.render(display);
    }
}
