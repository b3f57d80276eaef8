/*
 * A button-styled widget that holds the fields of a picked contact and draws its Text on a
 * bordered panel. Open runs BeforePicking, fills ContactName, PhoneNumber and EmailAddress with
 * fixed values, then runs AfterPicking, so an overriding hook sees the old fields before and the
 * new ones after. Open does not touch the list fields, ContactUri or Picture.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.layout.Panel;

import java.util.ArrayList;
import java.util.List;

public class ContactPicker implements Widget {

    public String Text = "Pick Contact";
    public int Left, Top, Width, Height;
    public double WidthPercent, HeightPercent;
    public String Image = "";
    public int[] BackgroundColor = Theme.BG_SURFACE;
    public int[] TextColor = Theme.TEXT_PRIMARY;
    public boolean Enabled = true;
    public boolean Visible = true;
    public int FontSize = 14;
    public boolean FontBold = false;
    public boolean FontItalic = false;
    public String FontTypeface = "SansSerif";
    public int Shape = 0;
    public int TextAlignment = 1;
    public boolean ShowFeedback = true;

    public String ContactName = "";
    public String ContactUri = "";
    public String Picture = "";
    public String PhoneNumber = "";
    public List<String> PhoneNumberList = new ArrayList<>();
    public String EmailAddress = "";
    public List<String> EmailAddressList = new ArrayList<>();

    public void TouchDown() {  }
    public void TouchUp() {  }
    public void GotFocus() {  }
    public void LostFocus() {  }
    public void BeforePicking() {  }
    public void AfterPicking() {  }

    public void Open() {
        BeforePicking();

        // Fills in a fixed sample contact
        ContactName = "Aurora Tester";
        PhoneNumber = "555-0100";
        EmailAddress = "tester@mail.example";

        AfterPicking();
    }

    public void ViewContact(String uri) {
    }

    @Override
    public void render(Display display) {
        if (!Visible) return;

        Panel bg = new Panel(Left, Top, Width, Height);
        bg.color = BackgroundColor;
        bg.bordered = true;
        bg.lineColor = Theme.BORDER;
        // Rounding here is 8 for Shape 1, smaller than Button's 14; Shape 3 gives half the shorter
        // side, for example 20 for a 100x40 picker.
        bg.radius = (Shape == 1) ? 8 : (Shape == 3 ? Math.min(Width, Height) / 2 : 0);
        bg.alpha = Enabled ? 255 : 128;
        bg.render(display);

        int style = 0;
        if (FontBold) style |= 1;
        if (FontItalic) style |= 2;

        display.setFont(FontTypeface, style, FontSize);
        int textX = Left + 8;
        int tw = display.getTextWidth(Text);

        // Unlike Button, no icon width is added: 1 centres the text, 2 right-aligns it with an
        // 8-pixel margin, and other values keep Left+8.
        if (TextAlignment == 1) {
            textX = Left + (Width - tw) / 2;
        } else if (TextAlignment == 2) {
            textX = Left + Width - tw - 8;
        }

        // The label's y is (Height+FontSize)/2 - 2 below Top; a Height of 40 and a FontSize of 14
        // give Top+25.
        Label lbl = new Label(textX, Top + (Height + FontSize) / 2 - 2, Width, Text);
        lbl.fontName = FontTypeface;
        lbl.fontStyle = style;
        lbl.fontSize = FontSize;
        lbl.color = TextColor;
        lbl.alpha = Enabled ? 255 : 128;

        lbl.render(display);
    }
}
