/*
 * Converts between a visual list of blocks and C-like source lines in both directions.
 * parseBlocksToText rebuilds statement chains from block coordinates alone: a block counts as the
 * next statement of another when it lies within 40px horizontally and up to 60px below it. Each
 * chain is emitted as indented text and grouped into variable, function and main sections.
 * parseTextToBlocks goes the other way, matching each trimmed line against known prefixes to pick
 * a block type and parameter. It then lays blocks out top to bottom with a 32px step and 15px per
 * indent level, which stays inside that vertical chaining window.
 */
package com.telrolin.app.ide;

import com.telrolin.ui.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Compilador/conversor bidirecional entre a lista de blocos da interface
 * (IdeBlock) e o texto-fonte C equivalente.
 */
public class IdeCompiler {

    /**
     * Converte a lista de blocos no código C textual equivalente.
     * Agrupa colunas e encadeamentos verticais dos blocos em linhas de código.
     */
    public static List<String> parseBlocksToText(List<IdeBlock> blocks) {
        List<String> lines = new ArrayList<>();
        // Roots are blocks that no other block sits directly above; each root starts one emitted
        // chain.
        List<IdeBlock> roots = new ArrayList<>();

        // Encontra as raízes visuais (sem conexão imediata acima)
        for (IdeBlock b : blocks) {
            // A block has a parent when another block lies within 40px horizontally and 1 to 60px
            // above it. Blocks at the same y never parent each other, because b.y must be strictly
            // greater.
            boolean hasParent = false;
            for (IdeBlock other : blocks) {
                if (b != other) {
                    // Conexão imediata: até 40px na horizontal e até 60px abaixo na vertical
                    if (Math.abs(other.x - b.x) <= 40 && b.y > other.y && (b.y - other.y) <= 60) {
                        hasParent = true;
                        break;
                    }
                }
            }
            if (!hasParent) {
                roots.add(b);
            }
        }

        // Ordena roots da esquerda para a direita
        roots.sort((r1, r2) -> {
            // Roots more than 30px apart horizontally are ordered by x, and closer ones by y, so
            // stacked roots at nearly the same x come out top to bottom. For example, roots at
            // (10,200) and (25,10) differ by 15px in x, so the one at y=10 comes first.
            if (Math.abs(r1.x - r2.x) > 30) return Integer.compare(r1.x, r2.x);
            return Integer.compare(r1.y, r2.y);
        });

        List<String> varLines = new ArrayList<>();
        List<String> procLines = new ArrayList<>();
        List<String> mainLines = new ArrayList<>();

        for (IdeBlock root : roots) {
            List<IdeBlock> column = new ArrayList<>();
            IdeBlock current = root;
            // Each step picks a block strictly below the current one, so y keeps increasing and
            // the walk always ends. Two chains can both include the same block when it lies in the
            // window of each.
            while (current != null) {
                column.add(current);
                IdeBlock next = null;
                for (IdeBlock b : blocks) {
                    if (b != current) {
                        if (b.y > current.y && (b.y - current.y) <= 60 && Math.abs(b.x - current.x) <= 40) {
                            // Among several candidates the smallest y wins; with equal y, the
                            // first one in list order is kept.
                            if (next == null || b.y < next.y) {
                                next = b;
                            }
                        }
                    }
                }
                current = next;
            }

            // The section is decided by the root's type alone, so a whole chain that starts with a
            // declaration goes to the variables section.
            boolean isVar = root.type.equals("int") || root.type.equals("string") || root.type.equals("float");
            boolean isProc = root.type.equals("function");
            int indent = 0;
            List<String> colText = new ArrayList<>();

            for (IdeBlock b : column) {
                if (b.type.equals("end")) {
                    // An end block is dedented before it is written so the closing line aligns
                    // with its opener. The floor of zero keeps unmatched ends from going negative.
                    indent = Math.max(0, indent - 1);
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < indent; i++) {
                    sb.append("    ");
                }
                sb.append(b.toCode());
                colText.add(sb.toString());

                // Only these four types open a level, and the level applies after the opener is
                // written. For example, if, print, end give indents 0, 1, 0.
                if (b.type.equals("if") || b.type.equals("while") || b.type.equals("repeat") || b.type.equals("function")) {
                    indent++;
                }
            }

            if (isVar) {
                varLines.addAll(colText);
            } else if (isProc) {
                procLines.addAll(colText);
                // Function and main chains are each followed by a blank separator line. Variable
                // chains are not, so declarations stay contiguous.
                procLines.add("");
            } else {
                mainLines.addAll(colText);
                mainLines.add("");
            }
        }

        // Agrupa na ordem padrão de compilação C: Variáveis -> Procedimentos -> Main
        lines.addAll(varLines);
        // A single blank line separates the variable section from the rest, and only when that
        // section has content.
        if (!varLines.isEmpty()) lines.add("");
        lines.addAll(procLines);
        lines.addAll(mainLines);

        // An empty block list yields one empty line rather than an empty list.
        if (lines.isEmpty()) {
            lines.add("");
        }

        return lines;
    }

    /**
     * Analisa as linhas de código C escritas na área de texto, gerando os blocos arrastáveis correspondentes.
     */
    public static List<IdeBlock> parseTextToBlocks(List<String> textLines) {
        List<IdeBlock> currentBlocks = new ArrayList<>();
        // The layout cursor starts at (10,10); each block is placed at the current position before
        // the cursor advances.
        int currentX = 10;
        int currentY = 10;
        int indent = 0;

        for (String line : textLines) {
            String tl = line.trim();
            // Blank lines produce no block and do not move the cursor.
            if (tl.isEmpty()) continue;

            IdeBlock b = null;
            // The substring calls below rely on their delimiter being present. A missing one
            // raises StringIndexOutOfBoundsException, which the catch below turns into a custom
            // block holding the whole line.
            try {
            if (tl.startsWith("// --- ")) {
                // Header text is the line with its marker dashes removed, so // --- Main ---
                // becomes Main.
                b = new IdeBlock("header", tl.replace("// --- ", "").replace(" ---", "").trim(), new int[]{0, 0, 0});
            } else if (tl.startsWith("print(")) {
                // The parameter runs from after print( to the first ')' and has its surrounding
                // double quotes dropped, so print("hi"); yields hi.
                String param = tl.substring(6, tl.indexOf(")"));
                if (param.startsWith("\"")) param = param.substring(1, param.length() - 1);
                b = new IdeBlock("print", param, Theme.ACCENT);
            } else if (tl.startsWith("int ")) {
                b = new IdeBlock("int", tl.substring(4).replace(";", "").trim(), new int[]{255, 140, 26});
            } else if (tl.startsWith("string ")) {
                b = new IdeBlock("string", tl.substring(7).replace(";", "").trim(), new int[]{255, 140, 26});
            } else if (tl.startsWith("float ")) {
                b = new IdeBlock("float", tl.substring(6).replace(";", "").trim(), new int[]{255, 140, 26});
            } else if (tl.startsWith("if (") || tl.startsWith("if(")) {
                // closingParen matches nested parentheses, so if ((a) && (b)) { keeps the whole
                // (a) && (b) condition.
                String param = tl.substring(tl.indexOf("(") + 1, closingParen(tl, tl.indexOf("(")));
                b = new IdeBlock("if", param, new int[]{255, 171, 25});
            } else if (tl.startsWith("else {") || tl.startsWith("else{")) {
                b = new IdeBlock("else", "", new int[]{255, 171, 25});
            } else if (tl.startsWith("while (") || tl.startsWith("while(")) {
                String param = tl.substring(tl.indexOf("(") + 1, closingParen(tl, tl.indexOf("(")));
                if (tl.contains("wait(50)")) {
                    // A negated condition !(...) loses its wrapper, so while (!(x > 3)) yields x >
                    // 3. When wait(50) is on the line, that becomes a waitUntil block; a
                    // non-negated form is kept verbatim as a custom block.
                    b = param.startsWith("!(") ? new IdeBlock("waitUntil", param.substring(2, param.length()-1), new int[]{255, 171, 25}) : new IdeBlock("custom", tl, new int[]{150, 150, 150});
                } else if (param.startsWith("!(")) {
                    b = new IdeBlock("repeatUntil", param.substring(2, param.length()-1), new int[]{255, 171, 25});
                } else {
                    b = new IdeBlock("while", param, new int[]{255, 171, 25});
                }
            } else if (tl.startsWith("repeat(") || tl.startsWith("repeat (")) {
                String param = tl.substring(tl.indexOf("(") + 1, closingParen(tl, tl.indexOf("(")));
                b = new IdeBlock("repeat", param, new int[]{255, 171, 25});
            } else if (tl.startsWith("forever {") || tl.startsWith("forever{")) {
                b = new IdeBlock("forever", "", new int[]{255, 171, 25});
            } else if (tl.startsWith("switch (") || tl.startsWith("switch(")) {
                String param = tl.substring(tl.indexOf("(") + 1, closingParen(tl, tl.indexOf("(")));
                b = new IdeBlock("switch", param, new int[]{255, 171, 25});
            } else if (tl.startsWith("case ")) {
                b = new IdeBlock("case", tl.substring(5).replace(":", "").trim(), new int[]{255, 171, 25});
            } else if (tl.startsWith("function onStart()")) {
                b = new IdeBlock("whenClicked", "Flag", new int[]{255, 191, 0});
            } else if (tl.startsWith("function onClick()")) {
                b = new IdeBlock("whenThisSpriteClicked", "", new int[]{255, 191, 0});
            } else if (tl.startsWith("function onKey_")) {
                // The fixed offset skips the function onKey_ prefix, and underscores in the key
                // name become spaces, so function onKey_space() gives space pressed.
                b = new IdeBlock("whenKey", tl.substring(15, tl.indexOf("(")).replace("_", " ") + " pressed", new int[]{255, 191, 0});
            } else if (tl.startsWith("function onSceneChange(")) {
                b = new IdeBlock("whenBackdropSwitchesTo", tl.substring(23, tl.indexOf(")")), new int[]{255, 191, 0});
            } else if (tl.startsWith("function onReceive_")) {
                b = new IdeBlock("whenIReceive", tl.substring(19, tl.indexOf("(")).replace("_", " "), new int[]{255, 191, 0});
            } else if (tl.startsWith("function ")) {
                String param = tl.substring(9, tl.indexOf("(")).trim();
                b = new IdeBlock("function", param, new int[]{160, 50, 150});
            } else if (tl.startsWith("return ")) {
                b = new IdeBlock("return", tl.substring(7).replace(";", "").trim(), new int[]{160, 50, 150});
            } else if (tl.startsWith("break;")) {
                b = new IdeBlock("break", "", new int[]{255, 171, 25});
            } else if (tl.startsWith("continue;")) {
                b = new IdeBlock("continue", "", new int[]{255, 171, 25});
            } else if (tl.equals("}")) {
                b = new IdeBlock("end", "", new int[]{100, 100, 100});
            } else if (tl.startsWith("clean()")) {
                b = new IdeBlock("eraseAll", "", new int[]{76, 151, 255});
            } else if (tl.startsWith("color(")) {
                b = new IdeBlock("setPenColorTo", tl.substring(6, tl.indexOf(")")), new int[]{76, 151, 255});
            } else if (tl.startsWith("sound(")) {
                String param = tl.substring(6, tl.indexOf(")"));
                if (param.startsWith("\"")) param = param.substring(1, param.length() - 1);
                b = new IdeBlock("playSound", param, new int[]{153, 102, 255});
            } else if (tl.startsWith("wait(")) {
                String ms = tl.substring(5, tl.indexOf(")"));
                // A digits-only argument is read as milliseconds and shown in seconds via
                // BigDecimal, so 1500 gives 1.5 secs and 2000 gives 2 secs. Any other argument
                // only has 000 replaced by " secs".
                b = new IdeBlock("wait", ms.matches("\\d+") ? new java.math.BigDecimal(ms).movePointLeft(3).stripTrailingZeros().toPlainString() + " secs" : ms.replace("000", " secs"), new int[]{255, 171, 25});
            } else if (tl.startsWith("move(")) {
                b = new IdeBlock("move", tl.substring(5, tl.indexOf(")")) + " steps", new int[]{76, 151, 255});
            } else if (tl.startsWith("turnRight(")) {
                b = new IdeBlock("turnRight", tl.substring(10, tl.indexOf(")")) + " degrees", new int[]{76, 151, 255});
            } else if (tl.startsWith("turnLeft(")) {
                b = new IdeBlock("turnLeft", tl.substring(9, tl.indexOf(")")) + " degrees", new int[]{76, 151, 255});
            } else if (tl.startsWith("pointInDirection(")) {
                b = new IdeBlock("pointInDirection", tl.substring(17, tl.indexOf(")")), new int[]{76, 151, 255});
            } else if (tl.startsWith("changeX(")) {
                b = new IdeBlock("changeXBy", tl.substring(8, tl.indexOf(")")), new int[]{76, 151, 255});
            } else if (tl.startsWith("setX(")) {
                b = new IdeBlock("setXTo", tl.substring(5, tl.indexOf(")")), new int[]{76, 151, 255});
            } else if (tl.startsWith("changeY(")) {
                b = new IdeBlock("changeYBy", tl.substring(8, tl.indexOf(")")), new int[]{76, 151, 255});
            } else if (tl.startsWith("setY(")) {
                b = new IdeBlock("setYTo", tl.substring(5, tl.indexOf(")")), new int[]{76, 151, 255});
            } else if (tl.startsWith("goTo(")) {
                // goTo(10, 20) becomes the parameter 10 y: 20 for the goToX: block.
                b = new IdeBlock("goToX:", tl.substring(5, tl.indexOf(")")).replace(", ", " y: "), new int[]{76, 151, 255});
            } else if (tl.startsWith("say(")) {
                // The parameter ends at the first ");". In a quoted message, the ", " separator
                // becomes " for ", so say("Hi", 2); gives "Hi" for 2.
                String param = tl.substring(4, tl.indexOf(");"));
                if (param.startsWith("\"")) {
                    param = "\"" + param.substring(1).replace("\", ", "\" for ");
                }
                b = new IdeBlock("say", param, new int[]{153, 102, 255});
            } else if (tl.endsWith(");") && tl.contains("(")) {
                String cmd = tl.substring(0, tl.indexOf("(")).trim();
                String param = tl.substring(tl.indexOf("(") + 1, tl.length() - 2);
                b = new IdeBlock(cmd, param, new int[]{100, 150, 200});
            } else if (tl.endsWith("();")) {
                String cmd = tl.substring(0, tl.length() - 3).trim();
                b = new IdeBlock(cmd, "", new int[]{100, 150, 200});
            } else {
                b = new IdeBlock("custom", tl, new int[]{150, 150, 150});
            }
            } catch (StringIndexOutOfBoundsException e) {
                // Linha incompleta: mantém o texto como bloco personalizado
                b = new IdeBlock("custom", tl, new int[]{150, 150, 150});
            }

            // An end dedents before drawing so it lines up with its opener. An else is drawn one
            // level out but leaves the level unchanged, so the statements after it stay indented.
            int drawIndent = indent;
            if (b.type.equals("end")) {
                indent = Math.max(0, indent - 1);
                drawIndent = indent;
            } else if (b.type.equals("else")) {
                drawIndent = Math.max(0, indent - 1);
            }

            b.x = currentX + drawIndent * 15;
            b.y = currentY;
            // A header advances further down and shifts x by 180px for all following blocks, so
            // the next block starts a new column away from the header.
            if (b.type.equals("header")) {
                currentY += 45;
                currentX += 180; // Desloca a próxima coluna horizontalmente para separação visual
            } else {
                currentY += 32;
            }

            // These types open a nesting level, and the level applies only after the opener's own
            // position has been set.
            if (b.type.equals("if") || b.type.equals("while") || b.type.equals("repeat") || b.type.equals("forever") || b.type.equals("function") || b.type.equals("waitUntil") || b.type.equals("repeatUntil") || b.type.equals("whenClicked") || b.type.equals("whenThisSpriteClicked") || b.type.equals("whenKey") || b.type.equals("whenBackdropSwitchesTo") || b.type.equals("whenIReceive")) {
                indent++;
            }

            currentBlocks.add(b);
        }
        return currentBlocks;
    }

    /**
     * Scans from the opening parenthesis while counting depth, and returns the index where depth
     * falls back to zero. Callers pass the index of '('; with no match it returns -1. For example,
     * for f(a(b)) with open 1 it returns 6.
     */
    private static int closingParen(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i;
        }
        return -1;
    }
}
