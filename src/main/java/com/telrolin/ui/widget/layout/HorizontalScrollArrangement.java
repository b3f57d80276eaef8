/*
 * A horizontally scrolling row clipped to its fixed box. render measures the children, clamps
 * scrollX to the scrollable range and lays them out from Left - scrollX, while handleInput changes
 * scrollX with the wheel and by dragging. Nothing is laid out unless Width and Height are both
 * positive, and Gap, padding and AlignHorizontal are not applied.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;

public class HorizontalScrollArrangement extends Arrangement {

    public int scrollX = 0;
    /**
     * Mouse x from the previous pressed frame, or -1 when no drag is in progress.
     */
    private int lastDragX = -1;

    public HorizontalScrollArrangement() {}
    public HorizontalScrollArrangement(int left, int top, int width, int height) { Left=left; Top=top; Width=width; Height=height; }

    @Override public void render(Display d) {
        if (!Visible) return;
        int aw = Width>0?Width:0;
        int ah = Height>0?Height:0;

        drawBackground(d, Left, Top, aw, ah);

        if (aw>0 && ah>0) {
            d.pushClip();
            d.clipRect(Left, Top, aw, ah);

            // natural sizes
            int[] naturalW = new int[children.size()];
            int[] naturalH = new int[children.size()];
            int totalW = 0;
            int maxH = 0;
            for (int i=0;i<children.size();i++){
                Entry e=children.get(i);
                // Passing the viewport size as the fill share makes a FILL_PARENT child exactly
                // one viewport wide or high.
                naturalW[i]=resolveW(e,aw);
                naturalH[i]=resolveH(e,ah);
                totalW+=naturalW[i];
                maxH = Math.max(maxH,naturalH[i]);
            }

            // clamp scroll
            scrollX = Math.max(0,Math.min(scrollX,Math.max(0,totalW-aw)));
            int x = Left - scrollX;
            for (int i=0;i<children.size();i++){
                Entry e=children.get(i);
                int ch=naturalH[i];
                int cy=alignY(Top,ah,ch);
                setF(e.widget,"Left",x);
                setF(e.widget,"Top",cy);
                setF(e.widget,"Width",naturalW[i]);
                setF(e.widget,"Height",ch);
                e.widget.render(d);
                x+=naturalW[i];
            }
            d.popClip();
        }
    }

    private int alignY(int top,int ah,int ch){
        switch(AlignVertical){
            case 1:return top;
            case 3:return top+ah-ch;
            default:return top+(ah-ch)/2;
        }
    }

    @Override public void handleInput(Input in) {
        if (!Visible) return;
        int mx = in.getMouseX();
        int my = in.getMouseY();
        // Uses the raw Width and Height, so an AUTOMATIC size gives an empty hit area.
        boolean over = mx>=Left && mx<Left+Width && my>=Top && my<Top+Height;

        if (over) {
            int wheel = in.getMouseScroll();
            // Each wheel step moves 30 pixels; the value is only clamped at the next render.
            if (wheel!=0) scrollX += wheel * 30;

            if (in.isMousePressed()) {
                // Content follows the pointer: dragging right by 10 lowers scrollX by 10.
                if (lastDragX >= 0) scrollX -= (mx - lastDragX);
                lastDragX = mx;
            } else {
                lastDragX = -1;
            }
        } else {
            lastDragX = -1;
        }

        // Children get the input on every call, whether or not the pointer is over the box.
        for (Entry e:new java.util.ArrayList<>(children)) e.widget.handleInput(in);
    }
}
