/*
 * Shared base for the layout containers: an ordered list of child entries with preferred sizes,
 * the box and style fields, background drawing, and reflective helpers that read and write a
 * child's public int fields by name. Subclasses measure children with resolveW and resolveH, then
 * write the results into the children's Left, Top, Width and Height fields before rendering them.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Arrangement implements Widget {

    public static final int AUTOMATIC  = -1;
    public static final int FILL_PARENT = 0;

    /**
     * Preferred sizes follow one code: above zero is a fixed size, FILL_PARENT takes a share of
     * the free space, and AUTOMATIC asks the widget's own Width or Height field.
     */
    public static final class Entry {
        public final Widget widget;
        public int prefWidth, prefHeight;
        public Entry(Widget w, int pw, int ph){ widget=w; prefWidth=pw; prefHeight=ph; }
    }

    public final List<Entry> children = new ArrayList<Entry>();

    public int Left=0, Top=0;
    public int Width=AUTOMATIC, Height=AUTOMATIC;
    public double WidthPercent, HeightPercent;
    public int[] BackgroundColor = null;
    public boolean Visible = true;
    public int radius = 0;
    public int padding = 0;

    public int AlignHorizontal = 1, AlignVertical = 2;

    public int Gap = 0;

    public void addComponent(Widget w){ children.add(new Entry(w,AUTOMATIC,AUTOMATIC)); }
    public void addComponent(Widget w, int prefW, int prefH){ children.add(new Entry(w,prefW,prefH)); }
    /**
     * Matches by identity, so every entry holding this instance is removed; the result tells
     * whether any was.
     */
    public boolean removeComponent(Widget w){ return children.removeIf(e->e.widget==w); }
    public void clearComponents(){ children.clear(); }

    protected void drawBackground(Display d, int x, int y, int w, int h){
        if(BackgroundColor==null||w<=0||h<=0) return;
        // Four or more components set red, green, blue and alpha; otherwise only the first three
        // are used.
        if(BackgroundColor.length>=4) d.setColor(BackgroundColor[0],BackgroundColor[1],BackgroundColor[2],BackgroundColor[3]);
        else d.setColor(BackgroundColor[0],BackgroundColor[1],BackgroundColor[2]);
        if(radius>0) d.fillRoundRect(x,y,w,h,radius);
        else d.fillRect(x,y,w,h);
    }

    // reflective field access helpers
    protected static int getF(Widget w, String name, int def){
        // getField finds only public fields, inherited ones included; a missing field, a non-int
        // value or any other failure returns def.
        try{ Field f=w.getClass().getField(name); f.setAccessible(true); return (Integer)f.get(w); }
        catch(Exception e){ return def; }
    }
    protected static void setF(Widget w, String name, int val){
        // Failures are swallowed, so a widget without the named public int field keeps its own
        // geometry.
        try{ Field f=w.getClass().getField(name); f.setAccessible(true); f.setInt(w,val); }
        catch(Exception e){}
    }

    // resolve natural width for an entry
    protected int resolveW(Entry e, int fillShare){
        if(e.prefWidth >0) return e.prefWidth;
        if(e.prefWidth==FILL_PARENT) return Math.max(0,fillShare);
        // With no Width field a widget counts as 100 wide, and a negative value such as AUTOMATIC
        // resolves to 0.
        return Math.max(0,getF(e.widget,"Width",100));
    }
    protected int resolveH(Entry e, int fillShare){
        if(e.prefHeight>0) return e.prefHeight;
        if(e.prefHeight==FILL_PARENT) return Math.max(0,fillShare);
        // No Height field gives 30, while a Height still at AUTOMATIC gives 20; a Spacer with
        // Height 0 resolves to 0.
        int h=getF(e.widget,"Height",30); return h==AUTOMATIC?20:Math.max(0,h);
    }

    @Override public void handleInput(Input in){
        if(!Visible) return;
        // Iterates over a copy so a child may add or remove components while handling input.
        for(Entry e:new ArrayList<Entry>(children)) e.widget.handleInput(in);
    }
}
