/*
 * Dropdown that, while closed, draws a small muted caption from sourceLabel under the field.
 */
package com.telrolin.ui.widget.input;

import com.telrolin.core.api.Display;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;

public class RelationDropdown extends Dropdown implements Widget {
    public String sourceLabel;

    public RelationDropdown(int x, int y, int w, String sourceLabel) {
        super(x, y, w);
        this.sourceLabel = sourceLabel;
    }

    @Override
    public void render(Display d) {
        super.render(d);
        // The caption is drawn only when sourceLabel has text and the list is closed, 11 pixels
        // below the field's bottom edge at y + h.
        if (sourceLabel != null && !sourceLabel.isEmpty() && !isOpen) {
            Label lbl = new Label(x, y + h + 11, w, sourceLabel);
            lbl.fontName = "SansSerif"; lbl.fontStyle = 0; lbl.fontSize = 10;
            lbl.color = Theme.TEXT_MUTED;
            lbl.render(d);
        }
    }
}
