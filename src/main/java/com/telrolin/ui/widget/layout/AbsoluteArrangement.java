/*
 * Places each child at its own Left/Top offset relative to this container's origin. It does this
 * by shifting the child's public Left and Top fields while the child renders or handles input,
 * then putting them back. A positive Width and Height give the box; with the default AUTOMATIC
 * size no background is drawn and nothing is clipped.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;

import java.util.ArrayList;

public class AbsoluteArrangement extends Arrangement {
    public boolean clipChildren = true;

    public AbsoluteArrangement() {}
    public AbsoluteArrangement(int left, int top, int width, int height) { Left=left; Top=top; Width=width; Height=height; }

    @Override public void render(Display d) {
        if (!Visible) return;
        int w = Width>0?Width:0, h = Height>0?Height:0;
        drawBackground(d, Left, Top, w, h);
        boolean clip = clipChildren && w>0 && h>0;
        if (clip){ d.pushClip(); d.clipRect(Left,Top,w,h); }
        for (Entry e : children) {
            int origLeft = getF(e.widget,"Left",0);
            int origTop  = getF(e.widget,"Top",0);
            setF(e.widget,"Left",Left+origLeft);
            setF(e.widget,"Top", Top +origTop);
            e.widget.render(d);
            // Restoring the saved offsets keeps each child's stored position relative, so the
            // shift does not build up from one frame to the next.
            setF(e.widget,"Left",origLeft);
            setF(e.widget,"Top", origTop);
        }
        if (clip) d.popClip();
    }

    @Override public void handleInput(Input in) {
        if (!Visible) return;
        for (Entry e : new ArrayList<>(children)) {
            int origLeft = getF(e.widget,"Left",0);
            int origTop  = getF(e.widget,"Top",0);
            setF(e.widget,"Left",Left+origLeft);
            setF(e.widget,"Top", Top +origTop);
            e.widget.handleInput(in);
            setF(e.widget,"Left",origLeft);
            setF(e.widget,"Top", origTop);
        }
    }
}
