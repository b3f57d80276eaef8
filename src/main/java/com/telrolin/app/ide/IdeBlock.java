/*
 * Represents one visual code block and turns it into a line of the text language. Each block has a
 * type, a free-text param, a color, and a position and size set by whoever lays it out. args holds
 * nested blocks, of which only the first is read. toCode builds the line from getParamCode, which
 * recurses through the first arg so that nested blocks become an expression in place of the param.
 */
package com.telrolin.app.ide;

import java.util.ArrayList;
import java.util.List;

public class IdeBlock {
    /**
     * Position and size in pixels. The constructor sets the size to 120 by 30 and leaves the
     * position at 0,0.
     */
    public int x;
    public int y;
    public int w;
    public int h;
    /**
     * When true, IdeBlockManager.getHiddenBlocks hides the blocks chained below this one.
     */
    public boolean collapsed = false;
    public String type;
    public String param;
    /**
     * RGB triple. It is not copied, so blocks built from the same array share it.
     */
    public int[] color;
    public List<IdeBlock> args = new ArrayList<>();

    public IdeBlock(String type, String param, int[] color) {
        this.type = type;
        this.param = param;
        this.color = color;
        this.w = 120;
        this.h = 30;
    }

    /**
     * Copies type, param, the color reference and collapsed, and clones args recursively. x, y, w
     * and h are not copied, so the copy starts at 0,0 with the default 120 by 30 size.
     */
    @Override
    public IdeBlock clone() {
        IdeBlock b = new IdeBlock(this.type, this.param, this.color);
        b.collapsed = this.collapsed;
        for (IdeBlock arg : this.args) {
            b.args.add(arg.clone());
        }
        return b;
    }

    /**
     * With no args, the param text is returned as is; args after the first are always ignored.
     * Otherwise the first arg's code decides the result: custom and func args and the
     * operator-like types pass it through unchanged, and any other type wraps it as a call. For
     * example, an arg of type sqrt with param 9 yields sqrt(9).
     */
    public String getParamCode() {
        if (args.isEmpty()) return this.param;
        IdeBlock arg = args.get(0);
        String argParam = arg.getParamCode();
        if (arg.type.equals("custom") || arg.type.equals("func")) {
            return argParam;
        }
        // Remove aspas externas
        String cleanParam = argParam;
        if (argParam.startsWith("\"") && argParam.endsWith("\"")) {
            cleanParam = argParam.substring(1, argParam.length() - 1);
        }
        if (arg.type.equals("+") || arg.type.equals("-") || arg.type.equals("*") || arg.type.equals("/") ||
            arg.type.equals("pickRandom") || arg.type.equals("<") || arg.type.equals("=") || arg.type.equals(">") ||
            arg.type.equals("and") || arg.type.equals("or") || arg.type.equals("not") || arg.type.equals("join") ||
            arg.type.equals("letter") || arg.type.equals("length") || arg.type.equals("mod") || arg.type.equals("round")) {
            return argParam;
        }
        // The type becomes a name by replacing spaces with underscores, dropping dots and spelling
        // out + - * /, in that order; for example, set x becomes set_x.
        String funcName = arg.type.replace(" ", "_").replace(".", "").replace("+", "add").replace("-", "sub").replace("*", "mul").replace("/", "div");
        return funcName + "(" + argParam + ")";
    }

    /**
     * Returns a single line. Types are tested in order and the first match wins; block-opening
     * types end with { and the end type supplies the closing brace. Unlisted types fall through to
     * a call statement named the same way as in getParamCode.
     */
    public String toCode() {
        String p = getParamCode();
        if (type.equals("header")) return "// --- " + p + " ---";
        if (type.equals("print")) return "print(\"" + p + "\");";
        if (type.equals("int")) return "int " + p + ";";
        if (type.equals("string")) return "string " + p + ";";
        if (type.equals("float")) return "float " + p + ";";
        if (type.equals("if")) return "if (" + p + ") {";
        if (type.equals("else")) return "} else {";
        if (type.equals("while")) return "while (" + p + ") {";
        if (type.equals("repeat")) return "repeat(" + p + ") {";
        if (type.equals("repeatUntil")) return "while (!(" + p + ")) {";
        if (type.equals("forever")) return "forever {";
        if (type.equals("switch")) return "switch (" + p + ") {";
        if (type.equals("case")) return "case " + p + ":";
        if (type.equals("function")) return "function " + p + "() {";
        if (type.equals("whenClicked")) return "function onStart() {";
        if (type.equals("whenThisSpriteClicked")) return "function onClick() {";
        // For example, param space pressed gives function onKey_space() {.
        if (type.equals("whenKey")) return "function onKey_" + p.replace(" pressed", "").replace(" ", "_") + "() {";
        if (type.equals("whenBackdropSwitchesTo")) return "function onSceneChange(" + p + ") {";
        if (type.equals("whenIReceive")) return "function onReceive_" + p.replace(" ", "_") + "() {";
        if (type.equals("return")) return "return " + p + ";";
        if (type.equals("break")) return "break;";
        if (type.equals("continue")) return "continue;";
        if (type.equals("end")) return "}";
        // A seconds value is converted to milliseconds: 0.5 secs gives wait(500); and 2 secs gives
        // wait(2000);.
        if (type.equals("wait") && p.contains(" secs")) {
            try {
                return "wait(" + Math.round(Double.parseDouble(p.replace(" secs", "").trim()) * 1000) + ");";
            } catch (NumberFormatException e) {
                // valor não numérico: mantém a forma anterior
            }
        }
        // Reached when the param has no secs suffix (300 gives wait(300);) or when its number did
        // not parse.
        if (type.equals("wait")) return "wait(" + p.replace(" secs", "000").trim() + ");";
        if (type.equals("waitUntil")) return "while (!(" + p + ")) { wait(50); }";
        if (type.equals("move")) return "move(" + p.replace(" steps", "") + ");";
        if (type.equals("turnRight")) return "turnRight(" + p.replace(" degrees", "") + ");";
        if (type.equals("turnLeft")) return "turnLeft(" + p.replace(" degrees", "") + ");";
        if (type.equals("pointInDirection")) return "pointInDirection(" + p + ");";
        if (type.equals("changeXBy")) return "changeX(" + p + ");";
        if (type.equals("setXTo")) return "setX(" + p + ");";
        if (type.equals("changeYBy")) return "changeY(" + p + ");";
        if (type.equals("setYTo")) return "setY(" + p + ");";
        // For example, 10 y: 20 becomes goTo(10, 20);.
        if (type.equals("goToX:")) return "goTo(" + p.replace(" y: ", ", ") + ");";
        if (type.equals("eraseAll")) return "clean();";
        if (type.equals("setPenColorTo")) return "color(" + p + ");";
        if (type.equals("playSound")) return "sound(\"" + p + "\");";
        // Outer quotes are stripped before re-quoting, so a param of "Hello" in quotes gives
        // say("Hello"); rather than doubled quotes.
        if (type.equals("say")) {
            String cleanParam = p;
            if (p.startsWith("\"") && p.endsWith("\"")) {
                cleanParam = p.substring(1, p.length() - 1);
            }
            return "say(\"" + cleanParam.replace("\" for ", "\", ") + "\");";
        }
        // custom and func blocks carry raw code, which is emitted verbatim with no semicolon
        // added.
        if (type.equals("custom") || type.equals("func")) return p;
        String funcName = type.replace(" ", "_").replace(".", "").replace("+", "add").replace("-", "sub").replace("*", "mul").replace("/", "div");
        return funcName + "(" + p + ");";
    }
}
