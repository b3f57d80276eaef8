/*
 * Holds the block palette and the user's workspace blocks for the visual editor, and computes
 * their layout. initPalette fills a master list with a header block per category, each followed by
 * that category's command blocks. updatePaletteLayout rebuilds the visible palette from this list:
 * headers in one column and the open category's blocks in a second, each column with its own
 * scroll offset kept in range by clampScroll. Every scroll, resize or category change re-runs
 * clampScroll and then updatePaletteLayout. Workspace blocks are linked by position only: the
 * nearest block below, within 60 px vertically and 40 px sideways, follows. Both getHiddenBlocks
 * and snapBlocks use this rule.
 */
package com.telrolin.app.ide;

import com.telrolin.core.config.AuroraGlobals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IdeBlockManager {

    /**
     * Workspace blocks. setCurrentBlocks stores the given list itself, so later changes made by
     * the caller show up here.
     */
    private List<IdeBlock> currentBlocks = new ArrayList<IdeBlock>();
    /**
     * Visible subset of allPaletteBlocks, holding the same instances; it is rebuilt on every
     * layout.
     */
    private List<IdeBlock> paletteBlocks = new ArrayList<IdeBlock>();
    private List<IdeBlock> allPaletteBlocks = new ArrayList<IdeBlock>();
    
    private IdeBlock draggedBlock = null;
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    
    /**
     * Header param of the open category, or empty when no category is open.
     */
    private String expandedCategory = "";
    /**
     * Column offsets: 0 at the top and negative when scrolled down.
     */
    private int paletteScroll = 0;
    private int paletteScrollSecondary = 0;
    /**
     * Sets the scroll range in clampScroll; it stays 600 until setWindowHeight passes another
     * value.
     */
    private int lastWindowHeight = 600;

    public IdeBlock getDraggedBlock() { return draggedBlock; }
    public void setDraggedBlock(IdeBlock b) { this.draggedBlock = b; }
    public int getDragOffsetX() { return dragOffsetX; }
    public void setDragOffsetX(int x) { this.dragOffsetX = x; }
    public int getDragOffsetY() { return dragOffsetY; }
    public void setDragOffsetY(int y) { this.dragOffsetY = y; }

    public IdeBlockManager() {
        initPalette();
    }

    /**
     * Order matters: a command block belongs to the most recent header before it, so each header
     * must come before its commands. All command blocks start with an empty param, and the colors
     * group the categories visually.
     */
    public void initPalette() {
        allPaletteBlocks.clear();
        
        allPaletteBlocks.add(new IdeBlock("header", "Sistema", new int[]{0,0,0}));
        allPaletteBlocks.add(new IdeBlock("function", "main", new int[]{160, 50, 150}));
        allPaletteBlocks.add(new IdeBlock("return", "0", new int[]{160, 50, 150}));
        allPaletteBlocks.add(new IdeBlock("custom", "", new int[]{150, 150, 150}));

        allPaletteBlocks.add(new IdeBlock("header", "Entrada e Saída", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemIO) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{100, 150, 200}));

        allPaletteBlocks.add(new IdeBlock("header", "Matemática", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemMatematica) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{100, 150, 200}));
        for (String cmd : AuroraGlobals.comandoLinguagemConverter) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{100, 150, 200}));

        allPaletteBlocks.add(new IdeBlock("header", "String e Texto", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemString) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{100, 150, 200}));

        allPaletteBlocks.add(new IdeBlock("header", "Memória e Caracteres", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemMemoria) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{100, 150, 200}));
        for (String cmd : AuroraGlobals.comandoLinguagemCaracteres) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{100, 150, 200}));

        allPaletteBlocks.add(new IdeBlock("header", "Controles e Input", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemInput) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{200, 100, 150}));

        allPaletteBlocks.add(new IdeBlock("header", "Motor Gráfico", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemGraficos) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{250, 150, 50}));

        allPaletteBlocks.add(new IdeBlock("header", "Física Newtoniana", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemFisica) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{50, 150, 250}));

        allPaletteBlocks.add(new IdeBlock("header", "Áudio e Tempo", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemAudio) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{200, 150, 100}));

        allPaletteBlocks.add(new IdeBlock("header", "Banco de Dados (TinyDB)", new int[]{0,0,0}));
        for (String cmd : AuroraGlobals.comandoLinguagemTinyDB) allPaletteBlocks.add(new IdeBlock(cmd, "", new int[]{150, 100, 200}));

        // Layout runs at once so the headers have positions before the first draw.
        updatePaletteLayout();
    }

    public List<IdeBlock> getCurrentBlocks() { return currentBlocks; }
    public void setCurrentBlocks(List<IdeBlock> blocks) { this.currentBlocks = blocks; }
    public List<IdeBlock> getPaletteBlocks() { return paletteBlocks; }
    public String getExpandedCategory() { return expandedCategory; }

    /**
     * Only an actual size change triggers work. Clamping comes first so that the layout uses
     * in-range offsets.
     */
    public void setWindowHeight(int height) {
        if (lastWindowHeight != height) {
            lastWindowHeight = height;
            clampScroll();
            updatePaletteLayout();
        }
    }

    /**
     * Recomputes both column heights the same way the layout does: 28 px per header and 35 px per
     * block of the open category. Each offset is kept between 0 and a negative minimum. With the
     * 10 headers and a 600 px window, the primary minimum is 600-110-280-30 = 180, raised to 0, so
     * that column cannot scroll. An open category of 20 blocks gives 600-110-700-10 = -220.
     */
    private void clampScroll() {
        int totalPrimary = 0;
        int totalSecondary = 0;
        String currentCat = "";
        for (IdeBlock b : allPaletteBlocks) {
            if (b.type.equals("header")) {
                currentCat = b.param;
                totalPrimary += 28;
            } else {
                if (currentCat.equals(expandedCategory)) {
                    totalSecondary += 35;
                }
            }
        }
        
        if (paletteScroll > 0) paletteScroll = 0;
        int minScroll = lastWindowHeight - 110 - totalPrimary - 30;
        if (minScroll > 0) minScroll = 0;
        if (paletteScroll < minScroll) paletteScroll = minScroll;

        if (paletteScrollSecondary > 0) paletteScrollSecondary = 0;
        int minScrollSecondary = lastWindowHeight - 110 - totalSecondary - 10;
        if (minScrollSecondary > 0) minScrollSecondary = 0;
        if (paletteScrollSecondary < minScrollSecondary) paletteScrollSecondary = minScrollSecondary;
    }
    
    /**
     * Adds delta rather than assigning it, then clamps, so large steps stop at the ends.
     */
    public void setPaletteScroll(int delta) {
        paletteScroll += delta;
        clampScroll();
        updatePaletteLayout();
    }

    public void setPaletteScrollSecondary(int delta) {
        paletteScrollSecondary += delta;
        clampScroll();
        updatePaletteLayout();
    }

    /**
     * Choosing the open category closes it, and choosing another opens that one instead. Either
     * way, the second column restarts at the top.
     */
    public void toggleCategory(String category) {
        if (expandedCategory.equals(category)) {
            expandedCategory = "";
        } else {
            expandedCategory = category;
        }
        paletteScrollSecondary = 0;
        clampScroll();
        updatePaletteLayout();
    }
    
    /**
     * Positions are written into the palette block instances themselves. A block taken from the
     * palette without copying it, for example with IdeBlock.clone, keeps being moved by later
     * layouts.
     */
    public void updatePaletteLayout() {
        paletteBlocks.clear();
        // Both columns start at y 110; headers go at x 10 and the open category's blocks at x 190.
        int py = 110 + paletteScroll;
        int secondaryPy = 110 + paletteScrollSecondary;
        String currentCat = "";
        
        for (IdeBlock b : allPaletteBlocks) {
            if (b.type.equals("header")) {
                currentCat = b.param;
                b.x = 10;
                b.y = py;
                paletteBlocks.add(b);
                py += 28;
            } else {
                if (currentCat.equals(expandedCategory)) {
                    b.x = 190;
                    b.y = secondaryPy;
                    paletteBlocks.add(b);
                    secondaryPy += 35;
                }
            }
        }
    }
    
    /**
     * Each collapsed block hides the whole chain under it: the nearest block strictly below,
     * within 60 px down and 40 px sideways, is added, and the step repeats from there. Each step
     * moves to a larger y, so the walk ends. A collapsed block is hidden only if it lies in
     * another collapsed block's chain.
     */
    public Set<IdeBlock> getHiddenBlocks() {
        Set<IdeBlock> hidden = new HashSet<IdeBlock>();
        for (IdeBlock root : currentBlocks) {
            if (root.collapsed) {
                IdeBlock current = root;
                while (true) {
                    IdeBlock next = null;
                    for (IdeBlock b : currentBlocks) {
                        if (b == current) continue;
                        if (b.y > current.y && (b.y - current.y) <= 60 && Math.abs(b.x - current.x) <= 40) {
                            if (next == null || b.y < next.y) {
                                next = b;
                            }
                        }
                    }
                    if (next != null) {
                        hidden.add(next);
                        current = next;
                    } else {
                        break;
                    }
                }
            }
        }
        return hidden;
    }

    /**
     * First finds roots, which are blocks with no other block just above them under the same
     * linking rule. Then it walks each root's chain and restacks it 32 px apart from the root's y,
     * indenting 15 px per open container.
     */
    public void snapBlocks() {
        List<IdeBlock> roots = new ArrayList<IdeBlock>();
        for (IdeBlock b : currentBlocks) {
            boolean hasParent = false;
            for (IdeBlock other : currentBlocks) {
                if (b == other) continue;
                if (Math.abs(other.x - b.x) <= 40 && b.y > other.y && (b.y - other.y) <= 60) {
                    hasParent = true;
                    break;
                }
            }
            if (!hasParent) {
                roots.add(b);
            }
        }

        for (IdeBlock root : roots) {
            IdeBlock curr = root;
            int indent = 0;
            int currentY = root.y;
            int rootX = root.x;
            // visited stops the walk from returning to a block already placed in this chain.
            Set<IdeBlock> visited = new HashSet<IdeBlock>();

            while (curr != null) {
                visited.add(curr);
                IdeBlock next = null;
                // The next block is found from curr's position before curr is moved, so the chain
                // follows the layout as it was before snapping.
                for (IdeBlock b : currentBlocks) {
                    if (b == curr || visited.contains(b)) continue;
                    if (b.y > curr.y && (b.y - curr.y) <= 60 && Math.abs(b.x - curr.x) <= 40) {
                        if (next == null || b.y < next.y) {
                            next = b;
                        }
                    }
                }

                // An end is drawn at the already reduced depth and closes the level. An else is
                // drawn one level out but leaves the depth unchanged, so its body stays indented.
                int drawIndent = indent;
                if (curr.type.equals("end")) {
                    indent = Math.max(0, indent - 1);
                    drawIndent = indent;
                } else if (curr.type.equals("else")) {
                    drawIndent = Math.max(0, indent - 1);
                }
                
                // For example, an if at (50,100), a print at (60,150) and an end at (55,190)
                // become (50,100), (65,132) and (50,164).
                int targetX = rootX + (drawIndent * 15);
                curr.x = targetX;
                curr.y = currentY;
                currentY += 32;

                // These types open a level, which affects only the blocks after them.
                if (curr.type.equals("if") || curr.type.equals("while") || curr.type.equals("repeat") || 
                    curr.type.equals("forever") || curr.type.equals("function") || curr.type.equals("waitUntil") || 
                    curr.type.equals("repeatUntil") || curr.type.equals("whenClicked") || 
                    curr.type.equals("whenThisSpriteClicked") || curr.type.equals("whenKey") || 
                    curr.type.equals("whenBackdropSwitchesTo") || curr.type.equals("whenIReceive")) {
                    indent++;
                }
                
                curr = next;
            }
        }
    }
}
