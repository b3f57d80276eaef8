/*
 * Lays children out top to bottom in one column: it measures non-fill children, sizes the box,
 * shares the leftover inner height among FILL_PARENT children and writes each child's Left, Top,
 * Width and Height. Every position is written before any child renders, and the children render
 * last to first.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;

public class VerticalArrangement extends Arrangement {
    public VerticalArrangement() {}
    public VerticalArrangement(int left, int top, int width, int height) { Left=left; Top=top; Width=width; Height=height; }

    @Override public void render(Display d) {
        if (!Visible) return;
        int n=children.size();
        int totalGap=n>1?(n-1)*Gap:0;

        int[] naturalW=new int[n], naturalH=new int[n];
        int usedH=0, fillCount=0, maxW=0;

        for(int i=0;i<n;i++){
            Entry e=children.get(i);
            if(e.prefHeight==FILL_PARENT) fillCount++;
            else { naturalH[i]=resolveH(e,0); usedH+=naturalH[i]; }
            if(e.prefWidth!=FILL_PARENT){ naturalW[i]=resolveW(e,0); maxW=Math.max(maxW,naturalW[i]); }
        }

        int autoH=usedH+totalGap;
        // AUTOMATIC width is the widest natural child width, and AUTOMATIC height is the summed
        // natural heights plus gaps, without padding; other non-positive values give 0.
        int aw=Width>0?Width:(Width==AUTOMATIC?maxW:0);
        int ah=Height>0?Height:(Height==AUTOMATIC?autoH:0);

        drawBackground(d, Left, Top, aw, ah);

        int pad=padding;
        int innerAw=Math.max(0,aw-pad*2);
        int innerAh=Math.max(0,ah-pad*2);
        int innerLeft=Left+pad;
        int innerTop =Top +pad;

        int fillShare=fillCount>0?Math.max(0,(innerAh-usedH-totalGap)/fillCount):0;
        int totalChildH=usedH+fillShare*fillCount+totalGap;
        int y=computeStartY(innerTop,innerAh,totalChildH);

        for(int i=0;i<n;i++){
            Entry e=children.get(i);
            int cw=e.prefWidth==FILL_PARENT?innerAw:naturalW[i];
            int ch=e.prefHeight==FILL_PARENT?fillShare:naturalH[i];
            int cx=alignX(innerLeft,innerAw,cw);
            setF(e.widget,"Left",cx);
            setF(e.widget,"Top", y);
            setF(e.widget,"Width", cw);
            setF(e.widget,"Height",ch);
            y+=ch+(i<n-1?Gap:0);
        }
        // Reverse order means the first child is painted last, over any later child it overlaps.
        for(int i=n-1;i>=0;i--) children.get(i).widget.render(d);
    }

    /**
     * AlignVertical 2 (the default) centers the column and 3 aligns it to the bottom; any other
     * value starts at the top.
     */
    private int computeStartY(int top,int ah,int totalChildH){
        switch(AlignVertical){
            case 2:return top+(ah-totalChildH)/2;
            case 3:return top+ah-totalChildH;
            default:return top;
        }
    }
    /**
     * AlignHorizontal 2 aligns each child right and 3 centers it; any other value, including the
     * default 1, aligns left.
     */
    private int alignX(int left,int aw,int cw){
        switch(AlignHorizontal){
            case 2:return left+aw-cw;
            case 3:return left+(aw-cw)/2;
            default:return left;
        }
    }
}
