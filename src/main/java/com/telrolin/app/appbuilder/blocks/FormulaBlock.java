/*
 * One block of a visual formula: a type, a text parameter, a colour, a position and size on the
 * canvas, a collapsed flag and nested argument blocks. toCode gives the block's text fragment: for
 * most types that is param, "func" adds "()", "if", "else" and "end" give bracket tokens instead
 * of param, and "header" gives nothing.
 */
package com.telrolin.app.appbuilder.blocks;

import java.util.ArrayList;
import java.util.List;

public class FormulaBlock {
    public String type; // "op", "field", "value", "header", "func", "if", "else", "end", "logic"
    public String param;
    public int[] color;
    public int x, y;
    public int w, h;
    public boolean collapsed = false;
    public List<FormulaBlock> args = new ArrayList<>();

    public FormulaBlock(String type, String param, int[] color) {
        this.type = type;
        this.param = param;
        this.color = color;
        this.w = 120;
        this.h = 30;
    }

    @Override
    public FormulaBlock clone() {
        // Argument blocks are deep-copied recursively, but x and y are not copied (the copy starts
        // at 0,0 with the default 120x30 size) and the colour array is shared, not duplicated.
        FormulaBlock b = new FormulaBlock(type, param, color);
        b.collapsed = collapsed;
        for (FormulaBlock arg : args) b.args.add(arg.clone());
        return b;
    }

    public String toCode() {
        // A null type throws NullPointerException here; any type not listed falls through to
        // param.
        if (type.equals("header")) return "";
        if (type.equals("field")) return param;
        if (type.equals("value")) return param;
        if (type.equals("op")) return param;
        if (type.equals("func")) return param + "()";
        if (type.equals("logic")) return param;
        if (type.equals("if")) return "IF (";
        if (type.equals("else")) return ") ELSE (";
        if (type.equals("end")) return ")";
        return param;
    }
}
