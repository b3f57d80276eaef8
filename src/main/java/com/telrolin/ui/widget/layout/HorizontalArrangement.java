/*
 * Lays children out left to right in one row. render measures each non-fill child, sizes the box,
 * and splits the leftover inner width evenly among FILL_PARENT children. It then writes each
 * child's Left, Top, Width and Height and renders it; the written geometry stays on the child
 * afterwards.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;

public class HorizontalArrangement extends Arrangement {
    public HorizontalArrangement() {}
    public HorizontalArrangement(int left, int top, int width, int height) { Left=left; Top=top; Width=width; Height=height; }

    @Override public void render(Display d) {
        if (!Visible) return;
        int n = children.size();
        int totalGap = n > 1 ? (n-1)*Gap : 0;

        int[] naturalW = new int[n];
        int[] naturalH = new int[n];
        int usedW  = 0;
        int fillCount = 0;
        int maxH = 0;

        for (int i = 0; i < n; i++) {
            Entry e = children.get(i);
            if (e.prefWidth == FILL_PARENT) {
                fillCount++;
            } else {
                naturalW[i] = resolveW(e, 0);
                usedW += naturalW[i];
            }
            if (e.prefHeight != FILL_PARENT) {
                naturalH[i] = resolveH(e, 0);
                maxH = Math.max(maxH, naturalH[i]);
            }
        }

        int autoW = usedW + totalGap;
        // AUTOMATIC takes the summed natural widths plus gaps, without adding padding; 0 or any
        // other non-positive value gives 0.
        int aw = Width>0 ? Width : (Width==AUTOMATIC ? autoW : 0);
        int ah = Height>0 ? Height : (Height==AUTOMATIC ? maxH : 0);

        drawBackground(d, Left, Top, aw, ah);

        int pad = padding;
        int innerAw = Math.max(0, aw - pad*2);
        int innerAh = Math.max(0, ah - pad*2);
        int innerLeft = Left + pad;
        int innerTop  = Top  + pad;

        // Example: innerAw 300, one fixed child of 100, two fill children and Gap 10 give totalGap
        // 20, so each fill child gets (300-100-20)/2 = 90. The integer remainder goes unused, and
        // a negative leftover clamps to 0.
        int fillShare = fillCount>0 ? Math.max(0,(innerAw - usedW - totalGap)/fillCount) : 0;

        // horizontal start
        int totalChildW = usedW + fillShare*fillCount + totalGap;
        int x = computeStartX(innerLeft, innerAw, totalChildW);

        for (int i = 0; i < n; i++) {
            Entry e = children.get(i);
            int cw = e.prefWidth==FILL_PARENT ? fillShare : naturalW[i];
            int ch = e.prefHeight==FILL_PARENT ? innerAh : naturalH[i];
            int cy = alignY(innerTop, innerAh, ch);
            setF(e.widget,"Left",x);
            setF(e.widget,"Top", cy);
            setF(e.widget,"Width", cw);
            setF(e.widget,"Height",ch);
            e.widget.render(d);
            x += cw + (i<n-1?Gap:0);
        }
    }

    /**
     * AlignHorizontal 2 aligns the row right and 3 centers it; any other value, including the
     * default 1, starts at the left edge.
     */
    private int computeStartX(int left, int aw, int totalChildW) {
        switch(AlignHorizontal){
            case 2: return left+aw-totalChildW; // right
            case 3: return left+(aw-totalChildW)/2; // center
            default:return left; // left
        }
    }
    /**
     * AlignVertical 1 is top and 3 is bottom; any other value, including the default 2, centers
     * each child in the inner height.
     */
    private int alignY(int top, int ah, int ch) {
        switch(AlignVertical){
            case 1: return top; // top
            case 3: return top+ah-ch; // bottom
            default:return top+(ah-ch)/2; // center
        }
    }
}
