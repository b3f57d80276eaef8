/*
 * Holds the state of a block-based formula editor: the full palette, the subset laid out for
 * display, the blocks placed in the current formula, and drag and scroll values kept for callers.
 * The palette is a flat list of header blocks, each followed by its items. updatePaletteLayout
 * puts headers in a left column and the items of expanded categories in a right column, and has to
 * run again after the palette, scroll or expansion changes. Formula blocks are linked only by
 * position: a block follows another when it lies below it by at most 60 px and within 40 px
 * horizontally, and getHiddenBlocks and snapBlocks both walk chains found this way.
 */
package com.telrolin.app.appbuilder.blocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FormulaBlockManager {
    /**
     * setFormulaBlocks stores the caller's list itself, so snapBlocks moves the caller's blocks.
     */
    private List<FormulaBlock> currentBlocks = new ArrayList<>();
    /**
     * Holds the same block objects as allPaletteBlocks, whose x and y each layout pass overwrites.
     */
    private List<FormulaBlock> paletteBlocks = new ArrayList<>();
    /**
     * Order matters: each non-header block belongs to the nearest header before it.
     */
    private List<FormulaBlock> allPaletteBlocks = new ArrayList<>();
    
    private FormulaBlock draggedBlock = null;
    private int dragOffsetX = 0, dragOffsetY = 0;
    
    /**
     * Keyed by the header's param text.
     */
    private Set<String> expandedCategories = new HashSet<>();
    /**
     * clampScroll keeps these at zero or below; they are added to the base y of 110.
     */
    private int paletteScroll = 0;
    private int paletteScrollSecondary = 0;

    public FormulaBlockManager() {
        initBasePalette();
    }

    public void initBasePalette() {
        allPaletteBlocks.clear();
        allPaletteBlocks.add(new FormulaBlock("header", "Matemática", new int[]{0,0,0}));
        allPaletteBlocks.add(new FormulaBlock("op", "+", new int[]{100, 150, 200}));
        allPaletteBlocks.add(new FormulaBlock("op", "-", new int[]{100, 150, 200}));
        allPaletteBlocks.add(new FormulaBlock("op", "*", new int[]{100, 150, 200}));
        allPaletteBlocks.add(new FormulaBlock("op", "/", new int[]{100, 150, 200}));
        allPaletteBlocks.add(new FormulaBlock("op", "(", new int[]{150, 150, 150}));
        allPaletteBlocks.add(new FormulaBlock("op", ")", new int[]{150, 150, 150}));
        allPaletteBlocks.add(new FormulaBlock("func", "SOMA", new int[]{250, 150, 50}));
        allPaletteBlocks.add(new FormulaBlock("func", "MÉDIA", new int[]{250, 150, 50}));
        allPaletteBlocks.add(new FormulaBlock("func", "MÁXIMO", new int[]{250, 150, 50}));
        allPaletteBlocks.add(new FormulaBlock("func", "MÍNIMO", new int[]{250, 150, 50}));
        
        allPaletteBlocks.add(new FormulaBlock("header", "Lógica", new int[]{0,0,0}));
        allPaletteBlocks.add(new FormulaBlock("if", "SE", new int[]{200, 150, 50}));
        allPaletteBlocks.add(new FormulaBlock("else", "SENÃO", new int[]{200, 150, 50}));
        allPaletteBlocks.add(new FormulaBlock("end", "FIM SE", new int[]{200, 150, 50}));
        
        allPaletteBlocks.add(new FormulaBlock("logic", ">", new int[]{200, 100, 150}));
        allPaletteBlocks.add(new FormulaBlock("logic", "<", new int[]{200, 100, 150}));
        allPaletteBlocks.add(new FormulaBlock("logic", "==", new int[]{200, 100, 150}));
        allPaletteBlocks.add(new FormulaBlock("logic", ">=", new int[]{200, 100, 150}));
        allPaletteBlocks.add(new FormulaBlock("logic", "<=", new int[]{200, 100, 150}));
        allPaletteBlocks.add(new FormulaBlock("logic", "E", new int[]{200, 100, 150}));
        allPaletteBlocks.add(new FormulaBlock("logic", "OU", new int[]{200, 100, 150}));
        
        allPaletteBlocks.add(new FormulaBlock("header", "Valores", new int[]{0,0,0}));
        allPaletteBlocks.add(new FormulaBlock("value", "0", new int[]{150, 200, 150}));
        allPaletteBlocks.add(new FormulaBlock("value", "1", new int[]{150, 200, 150}));
        updatePaletteLayout();
    }

    /**
     * Fields of table "Principal" keep their bare names, while others are prefixed, e.g. table
     * "Pedidos" with field "total" gives "Pedidos.total". Calling twice for one table adds a
     * second, duplicate category.
     */
    public void addTableCategory(String tableName, List<String> fields) {
        String catName = "Campos: " + tableName;
        allPaletteBlocks.add(new FormulaBlock("header", catName, new int[]{0,0,0}));
        for (String f : fields) {
            String param = tableName.equals("Principal") ? f : tableName + "." + f;
            allPaletteBlocks.add(new FormulaBlock("field", param, new int[]{50, 150, 250}));
        }
        updatePaletteLayout();
    }

    public void setFormulaBlocks(List<FormulaBlock> blocks) { this.currentBlocks = blocks; }
    public List<FormulaBlock> getCurrentBlocks() { return currentBlocks; }
    public List<FormulaBlock> getPaletteBlocks() { return paletteBlocks; }
    
    public FormulaBlock getDraggedBlock() { return draggedBlock; }
    public void setDraggedBlock(FormulaBlock b) { this.draggedBlock = b; }
    public int getDragOffsetX() { return dragOffsetX; }
    public void setDragOffsetX(int x) { this.dragOffsetX = x; }
    public int getDragOffsetY() { return dragOffsetY; }
    public void setDragOffsetY(int y) { this.dragOffsetY = y; }
    
    public Set<String> getExpandedCategories() { return expandedCategories; }
    public void setExpandedCategories(Set<String> c) { this.expandedCategories = c; }
    public int getPaletteScroll() { return paletteScroll; }
    public void setPaletteScroll(int s) { this.paletteScroll = s; }

    public int getPaletteScrollSecondary() { return paletteScrollSecondary; }
    public void setPaletteScrollSecondary(int s) { this.paletteScrollSecondary = s; }

    public void toggleCategory(String category) {
        if (expandedCategories.contains(category)) {
            expandedCategories.remove(category);
        } else {
            expandedCategories.add(category);
        }
        // Reset scroll secundário quando categoria muda
        paletteScrollSecondary = 0;
        clampScroll();
        updatePaletteLayout();
    }

    public void updatePaletteLayout() {
        paletteBlocks.clear();
        // Headers stack from y 110 at a 28 px pitch (110, 138, 166...), shifted by the scroll;
        // with paletteScroll -28 the first header sits at 82.
        int py = 110 + paletteScroll; // Coordenada da coluna PRIMÁRIA

        int secondaryPy = 110 + paletteScrollSecondary; // Coordenada da coluna SECUNDÁRIA

        // Blocks before the first header fall under the empty category name.
        String currentCat = "";
        for (FormulaBlock b : allPaletteBlocks) {
            if (b.type.equals("header")) {
                currentCat = b.param;
                b.x = 10; 
                b.y = py;
                paletteBlocks.add(b);
                py += 28;
            } else {
                // Items of every expanded category share one secondary column, stacked in palette
                // order 35 px apart.
                if (expandedCategories.contains(currentCat)) {
                    b.x = 190; 
                    b.y = secondaryPy;
                    paletteBlocks.add(b);
                    secondaryPy += 35; // Espaçamento entre blocos
                }
            }
        }
    }

    public void clampScroll() {
        // Only an upper bound is applied here; there is no lower limit.
        if (paletteScroll > 0) paletteScroll = 0;
        if (paletteScrollSecondary > 0) paletteScrollSecondary = 0;
    }

    /**
     * For each collapsed block, collects every block in the chain below it; the collapsed block
     * itself stays visible. The loop ends because each step picks a block strictly lower in y,
     * choosing the nearest one below.
     */
    public Set<FormulaBlock> getHiddenBlocks() {
        Set<FormulaBlock> hidden = new HashSet<>();
        for (FormulaBlock root : currentBlocks) {
            if (root.collapsed) {
                FormulaBlock curr = root;
                while (true) {
                    FormulaBlock next = null;
                    int nextY = Integer.MAX_VALUE;
                    for (FormulaBlock b : currentBlocks) {
                        if (b != curr && b.y > curr.y && (b.y - curr.y) <= 60 && Math.abs(b.x - curr.x) <= 40) {
                            if (b.y < nextY) {
                                nextY = b.y;
                                next = b;
                            }
                        }
                    }
                    if (next != null) {
                        hidden.add(next);
                        curr = next;
                    } else break;
                }
            }
        }
        return hidden;
    }

    public void snapBlocks() {
        // A root is a block with no other block up to 60 px above it and within 40 px
        // horizontally.
        List<FormulaBlock> roots = new ArrayList<>();
        for (FormulaBlock b : currentBlocks) {
            boolean hasParent = false;
            for (FormulaBlock other : currentBlocks) {
                if (b != other && Math.abs(other.x - b.x) <= 40 && b.y > other.y && (b.y - other.y) <= 60) {
                    hasParent = true; break;
                }
            }
            if (!hasParent) roots.add(b);
        }
        
        for (FormulaBlock root : roots) {
            // Each chain is re-stacked from its root's y at a 32 px pitch, aligned to the root's x
            // plus 15 px per open "if".
            int curY = root.y;
            int indent = 0;
            FormulaBlock curr = root;
            int rootX = root.x;
            // visited keeps one chain from walking back onto blocks it has already placed.
            Set<FormulaBlock> visited = new HashSet<>();
            
            while (true) {
                visited.add(curr);
                FormulaBlock next = null;
                int nextY = Integer.MAX_VALUE;
                for (FormulaBlock b : currentBlocks) {
                    if (b != curr && !visited.contains(b) && b.y > curr.y && (b.y - curr.y) <= 60 && Math.abs(b.x - curr.x) <= 40) {
                        if (b.y < nextY) {
                            nextY = b.y;
                            next = b;
                        }
                    }
                }
                
                // "end" closes a level before it is drawn, so it lines up with its "if"; "else" is
                // drawn one level out but keeps the indent for the blocks after it. Example: if,
                // a, else, b, end get x offsets 0, 15, 0, 15, 0.
                int drawIndent = indent;
                if (curr.type.equals("end")) {
                    indent = Math.max(0, indent - 1);
                    drawIndent = indent;
                } else if (curr.type.equals("else")) {
                    drawIndent = Math.max(0, indent - 1);
                }
                
                curr.x = rootX + (drawIndent * 15); // Indentação sutil
                curr.y = curY;
                curY += 32;
                
                if (curr.type.equals("if")) {
                    indent++;
                }
                
                if (next != null) curr = next;
                else break;
            }
        }
    }
}
