/*
 * Implements a block-based code editor tab with three areas: a category palette 180 pixels wide on
 * the left, an optional second palette 240 pixels wide for the expanded category, and a workspace
 * the user can pan and zoom. update handles one frame of input: palette scrolling, category
 * toggling, cloning palette blocks, dragging stacks, snapping on release, panning, zooming and
 * editing the selected block's param text. render draws the same layout from the same state. The
 * block lists, the dragged block and palette scroll live in the IdeBlockManager, while camera,
 * zoom, the dragged stack and the text cursor are held here. render reads lastMouseX, which update
 * stores, to choose how to draw a dragged block.
 */
package com.telrolin.app.ide;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.core.LayoutApp;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.navigation.SidebarPanel;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Palette blocks are placed in palette space, where a block's screen top is y + b.y - 56.
 * Workspace blocks are placed in world space, which is shifted by the camera, scaled by zoom and
 * starts at the palette's right edge.
 */
public class IdeBlockTab implements IdeTab {
    private IdeBlockManager blockManager;
    /**
     * Mouse state from the previous frame, so that toggles fire only on the frame the press
     * starts. Code inside a frame also sets it to true so that later checks treat the click as
     * already used.
     */
    private boolean mouseWasPressed = false;
    /**
     * Block whose param text receives keystrokes. It is set when a block is picked up and cleared
     * by a click on empty workspace.
     */
    private IdeBlock editingBlock = null;
    private int editingCursorPos = 0;
    
    private final Button btnScrollUp = new Button();
    private final Button btnScrollDown = new Button();
    
    /**
     * Blocks moved together during a workspace drag, with the grabbed block at index 0. It stays
     * empty when a block is cloned from the palette, and release logic uses that to tell the two
     * kinds of drag apart.
     */
    private List<IdeBlock> draggedStack = new ArrayList<>();
    /**
     * Offset of each stacked block from the root, at the same index as draggedStack. Index 0 is
     * always (0, 0).
     */
    private List<Point> draggedOffsets = new ArrayList<>();
    
    /**
     * Camera pan in world units. Screen x is x + paletteW + (b.x + camX) * zoom.
     */
    private int camX = 0;
    private int camY = 0;
    private double zoom = 1.0;
    /**
     * A value of -1 means no mouse position has been recorded yet. The first update then seeds it
     * so the first map drag does not jump.
     */
    private int lastMouseX = -1;
    private int lastMouseY = -1;
    private boolean isDraggingMap = false;

    /**
     * Configures the two palette scroll buttons. The up button passes +40 and the down button
     * passes -40 to setPaletteScroll, matching the wheel handling, where a positive wheel value
     * passes a negative amount.
     */
    public IdeBlockTab(IdeBlockManager blockManager) {
        this.blockManager = blockManager;
        this.btnScrollUp.Text = "▲";
        this.btnScrollUp.BackgroundColor = Theme.BG_ELEVATED;
        this.btnScrollUp.TextColor = Theme.TEXT_MUTED;
        this.btnScrollUp.Shape = 1;
        this.btnScrollUp.FontSize = 10;
        this.btnScrollUp.onClick = () -> blockManager.setPaletteScroll(40);
        
        this.btnScrollDown.Text = "▼";
        this.btnScrollDown.BackgroundColor = Theme.BG_ELEVATED;
        this.btnScrollDown.TextColor = Theme.TEXT_MUTED;
        this.btnScrollDown.Shape = 1;
        this.btnScrollDown.FontSize = 10;
        this.btnScrollDown.onClick = () -> blockManager.setPaletteScroll(-40);
    }

    /**
     * Replaces the manager that every later update and render reads from. The scroll button
     * lambdas still refer to the manager given to the constructor.
     */
    public void setBlocks(IdeBlockManager blocks) {
        this.blockManager = blocks;
    }

    @Override
    public void onTabSelected() {}

    @Override
    public void update(Input input, int x, int y, int w, int h) {
        blockManager.setWindowHeight(h);
        // Reads at most one key and one character per frame. Both are used only at the end, for
        // editing the param text.
        int key = input.getNextKey();
        char c = input.getNextChar();
        int mx = input.getMouseX();
        int my = input.getMouseY();
        boolean isPressed = input.isMousePressed();

        int paletteW = 180;
        boolean hasExpanded = !blockManager.getExpandedCategory().isEmpty();
        // Right edge of the expanded second palette, which is 240 pixels wider when a category is
        // open. Everything to the right of it counts as workspace for clicks.
        int paletteW2 = paletteW + (hasExpanded ? 240 : 0);

        // Bounds are set here as well as in render, so that handleInput tests the current layout
        // before anything is drawn.
        btnScrollUp.Left = x + paletteW - 38;
        btnScrollUp.Top = y + 4;
        btnScrollUp.Width = 30;
        btnScrollUp.Height = 20;
        btnScrollDown.Left = x + paletteW - 38;
        btnScrollDown.Top = y + h - 28;
        btnScrollDown.Width = 30;
        btnScrollDown.Height = 20;
        btnScrollUp.handleInput(input);
        btnScrollDown.handleInput(input);

        // Calculate scrollbar parameters
        int totalPrimary = 0; int totalSecondary = 0;
        int primaryScroll = 0; int secondaryScroll = 0;
        List<IdeBlock> pBlocks = blockManager.getPaletteBlocks();
        if (!pBlocks.isEmpty()) {
            for (IdeBlock b : pBlocks) {
                if (b.type.equals("header")) {
                    if (totalPrimary == 0) primaryScroll = 110 - b.y;
                    totalPrimary += 28;
                } else if (b.x > 100) {
                    if (totalSecondary == 0) secondaryScroll = 110 - b.y;
                    totalSecondary += 35;
                }
            }
        }
        // Overflow beyond the visible area, which is h minus 110. For example, 10 headers give 280
        // + 30 = 310, so with h = 300 the maximum scroll is 310 - 190 = 120, and with h = 500 it
        // is 0.
        int primaryMaxScroll = Math.max(0, totalPrimary + 30 - (h - 110));
        int secondaryMaxScroll = Math.max(0, totalSecondary + 10 - (h - 110));

        // Scrollbar interaction
        int newPrimaryScroll = LayoutApp.handleScrollbarDrag(input, x + paletteW - 10, y, 10, h, primaryScroll, primaryMaxScroll);
        if (newPrimaryScroll != primaryScroll) {
            blockManager.setPaletteScroll(primaryScroll - newPrimaryScroll);
        }
        if (hasExpanded) {
            int newSecondaryScroll = LayoutApp.handleScrollbarDrag(input, x + paletteW2 - 10, y, 10, h, secondaryScroll, secondaryMaxScroll);
            if (newSecondaryScroll != secondaryScroll) {
                blockManager.setPaletteScrollSecondary(secondaryScroll - newSecondaryScroll);
            }
        }

        // Mouse wheel scrolling
        int wheel = input.getMouseScroll();
        if (wheel != 0) {
            // The wheel scrolls whichever palette the pointer is over. Otherwise it zooms the
            // workspace in steps of 0.1, clamped to the range 0.3 to 2.0, so one notch at zoom 1.0
            // gives 1.1.
            if (mx >= x && mx <= x + paletteW) {
                blockManager.setPaletteScroll(-wheel * 30);
            } else if (hasExpanded && mx > x + paletteW && mx <= x + paletteW2) {
                blockManager.setPaletteScrollSecondary(-wheel * 30);
            } else {
                // Zoom logic
                zoom += (wheel * 0.1);
                if (zoom < 0.3) zoom = 0.3;
                if (zoom > 2.0) zoom = 2.0;
            }
        }

        if (lastMouseX == -1) { 
            lastMouseX = mx; lastMouseY = my; 
        }

        // While the button is held, either start an interaction (nothing is dragged yet) or move
        // the current drag. Map panning is applied after both.
        if (isPressed) {
            Set<IdeBlock> hiddenBlocks = blockManager.getHiddenBlocks();
            
            // Interaction start (Palette clicks)
            if (blockManager.getDraggedBlock() == null) {
                // Palette hit test in palette space. Headers have a fixed 140×24 hit box and
                // toggle their category only on the first pressed frame. Any other palette block
                // is cloned, becomes the drag target and the editing target, and keeps the grab
                // offset so it does not jump under the cursor.
                for (IdeBlock b : blockManager.getPaletteBlocks()) {
                    if (b.type.equals("header")) {
                        if (mx >= x + b.x && mx <= x + b.x + 140 && my >= y + b.y - 56 && my <= y + b.y - 56 + 24) {
                            if (!mouseWasPressed) {
                                blockManager.toggleCategory(b.param);
                            }
                            // Stops the scan even on a held press, so a header click never falls
                            // through to workspace blocks or map dragging.
                            break;
                        }
                        continue;
                    }
                    if (mx >= x + b.x && mx <= x + b.x + b.w && my >= y + b.y - 56 && my <= y + b.y - 56 + b.h) {
                        blockManager.setDraggedBlock(b.clone());
                        editingBlock = blockManager.getDraggedBlock(); 
                        editingCursorPos = editingBlock.param.length();
                        blockManager.setDragOffsetX(mx - (x + b.x));
                        blockManager.setDragOffsetY(my - (y + b.y - 56));
                        break;
                    }
                }

                if (blockManager.getDraggedBlock() == null) {
                    // CHECK SECONDARY PALETTE FIRST before workspace blocks
                    boolean clickedOnSecondaryPalette = hasExpanded && mx > x + paletteW && mx <= x + paletteW2;
                    
                    if (!clickedOnSecondaryPalette) {
                        // Check for existing blocks in workspace
                        for (int i = blockManager.getCurrentBlocks().size() - 1; i >= 0; i--) {
                            IdeBlock b = blockManager.getCurrentBlocks().get(i);
                            if (hiddenBlocks.contains(b)) continue;
                            
                            int bxScreen = x + paletteW + (int)((b.x + camX) * zoom);
                            int byScreen = y + (int)((b.y + camY) * zoom);
                            // The hit width is at least the stored width and grows by 10 pixels
                            // per character of the type name. This approximates the width that
                            // render measures from the text.
                            int bwScreen = (int)(Math.max(b.w, b.type.length() * 10 + 20) * zoom);
                            int bhScreen = (int)(b.h * zoom);

                            // Collapse check
                            if (mx >= bxScreen + bwScreen - (int)(20*zoom) && mx <= bxScreen + bwScreen && my >= byScreen && my <= byScreen + bhScreen) {
                                if (!mouseWasPressed) { 
                                    b.collapsed = !b.collapsed; 
                                    mouseWasPressed = true; 
                                }
                                break;
                            }

                            // Drag entire stack
                            if (mx >= bxScreen && mx <= bxScreen + bwScreen && my >= byScreen && my <= byScreen + bhScreen) {
                                // End blocks cannot be grabbed on their own. They move only as
                                // part of the stack above them.
                                if (b.type.equals("end")) break; 
                                
                                IdeBlock root = b;
                                draggedStack.clear();
                                draggedOffsets.clear();
                                // Simple stack-follow logic
                                IdeBlock curr = root;
                                // Builds the stack by repeatedly taking the nearest block that
                                // lies below the current one, at most 60 units lower and within 40
                                // units horizontally. The chain stops when no such block exists.
                                while(curr != null) {
                                    draggedStack.add(curr);
                                    IdeBlock next = null;
                                    for (IdeBlock ob : blockManager.getCurrentBlocks()) {
                                        if (ob == curr) continue;
                                        if (ob.y > curr.y && ob.y - curr.y <= 60 && Math.abs(ob.x - curr.x) <= 40) {
                                            if (next == null || ob.y < next.y) next = ob;
                                        }
                                    }
                                    curr = next;
                                }
                                for (IdeBlock sb : draggedStack) {
                                    draggedOffsets.add(new Point(sb.x - root.x, sb.y - root.y));
                                }
                                // The stack leaves the workspace list during the drag, so it is
                                // neither hit-tested nor drawn twice. Release adds it back only
                                // when the drop lands outside the palette.
                                blockManager.getCurrentBlocks().removeAll(draggedStack);

                                blockManager.setDraggedBlock(root);
                                editingBlock = root;
                                editingCursorPos = editingBlock.param.length();
                                // The grab offset here is in screen pixels at the current zoom,
                                // and the move branch below divides by zoom again when it converts
                                // back to world units.
                                blockManager.setDragOffsetX(mx - bxScreen);
                                blockManager.setDragOffsetY(my - byScreen);
                                break;
                            }
                        }
                    }
                }

                if (blockManager.getDraggedBlock() == null) {
                    // A press on empty workspace either toggles the open category (when one is
                    // expanded) or clears editing and starts panning.
                    if (mx > x + paletteW2) { // Workspace click or start map drag
                        if (!mouseWasPressed) {
                            if (hasExpanded) {
                                blockManager.toggleCategory(blockManager.getExpandedCategory());
                                mouseWasPressed = true;
                            } else {
                                editingBlock = null;
                                isDraggingMap = true;
                            }
                        }
                    } else if (hasExpanded && mx > x + paletteW) {
                        // Safety: If we are over the palette, don't start workspace map dragging
                        if (!mouseWasPressed) {
                            // Consume the click so it doesn't fall through to workspace
                            mouseWasPressed = true;
                        }
                    }
                }
            } else {
                int newBxScreen = mx - blockManager.getDragOffsetX();
                int newByScreen = my - blockManager.getDragOffsetY();
                
                int newRootX, newRootY;
                // Moves the dragged block under the cursor. Over the workspace, the screen
                // position is mapped back to world units: with x = 0, zoom 2 and camX 10, a screen
                // x of 400 gives (400 - 180) / 2 - 10 = 100, and 180 + (100 + 10) * 2 = 400 maps
                // it back.
                if (mx > x + paletteW) {
                    // Dragging into workspace (account for zoom and cam)
                    newRootX = (int)((newBxScreen - (x + paletteW)) / zoom) - camX;
                    newRootY = (int)((newByScreen - y) / zoom) - camY;
                } else {
                    // Dragging in palette
                    newRootX = mx - x - blockManager.getDragOffsetX();
                    newRootY = my - y + 56 - blockManager.getDragOffsetY();
                }

                blockManager.getDraggedBlock().x = newRootX;
                blockManager.getDraggedBlock().y = newRootY;
                // Starts at 1 because index 0 is the root, which was already placed. The other
                // blocks keep their saved offsets from the root.
                for (int j = 1; j < draggedStack.size(); j++) {
                    IdeBlock sb = draggedStack.get(j);
                    Point off = draggedOffsets.get(j);
                    sb.x = newRootX + off.x;
                    sb.y = newRootY + off.y;
                }
            }

            if (isDraggingMap) {
                // Panning divides the pointer movement by zoom so the world follows the cursor.
                // The sum is truncated to an int, so at zoom 2 a 10 pixel move pans 5 units, and a
                // 1 pixel move at zoom 2 adds nothing.
                camX += (mx - lastMouseX) / zoom;
                camY += (my - lastMouseY) / zoom;
            }
        } else {
            // On release, a drop more than 50 pixels left of the palette edge or further right
            // goes into the workspace. Any other drop is discarded, including a stack that was
            // removed from the list.
            isDraggingMap = false;
            if (blockManager.getDraggedBlock() != null) {
                if (mx > x + paletteW - 50) {
                    if (draggedStack.isEmpty()) {
                        blockManager.getCurrentBlocks().add(blockManager.getDraggedBlock());
                        String t = blockManager.getDraggedBlock().type;
                        // Container and event types start a section. When one is cloned from the
                        // palette, a matching end block is added 10 pixels below its bottom edge
                        // so it has a closing marker.
                        if (t.equals("if") || t.equals("while") || t.equals("repeat") || t.equals("function") || t.equals("forever") || t.equals("waitUntil") || t.equals("repeatUntil") || t.equals("whenClicked") || t.equals("whenThisSpriteClicked") || t.equals("whenKey") || t.equals("whenBackdropSwitchesTo") || t.equals("whenIReceive")) {
                            IdeBlock endBlock = new IdeBlock("end", "", new int[]{100, 100, 100});
                            endBlock.x = blockManager.getDraggedBlock().x;
                            endBlock.y = blockManager.getDraggedBlock().y + blockManager.getDraggedBlock().h + 10;
                            blockManager.getCurrentBlocks().add(endBlock);
                        }
                    } else {
                        blockManager.getCurrentBlocks().addAll(draggedStack);
                    }
                    
                    // Only the root of a stack is used for snap tests, and the other stacked
                    // blocks follow through the shared shift.
                    IdeBlock dropped = draggedStack.isEmpty() ? blockManager.getDraggedBlock() : draggedStack.get(0);
                    boolean snappedAsArg = false;
                    // Check if dropped on the PARAM slot of another block
                    for (IdeBlock target : blockManager.getCurrentBlocks()) {
                        if (target == dropped || draggedStack.contains(target)) continue;
                        // The param slot starts after 10 * zoom padding, 8 pixels per character of
                        // the type name and another 10 * zoom. It is 100 * zoom wide and 30 * zoom
                        // tall, and the drop test uses the cursor position, not the block's
                        // position.
                        int targetScreenX = x + paletteW + (int)((target.x + camX) * zoom);
                        int targetScreenY = y + (int)((target.y + camY) * zoom);
                        int typeW = target.type.length() * 8;
                        int paramX = targetScreenX + (int)(10 * zoom) + typeW + (int)(10 * zoom);
                        if (mx >= paramX && mx <= paramX + (int)(100 * zoom) && my >= targetScreenY && my <= targetScreenY + (int)(30 * zoom)) {
                            // Only a single palette clone can become an argument. It replaces any
                            // existing argument, is reset to (0, 0) and leaves the workspace list.
                            // A stack dropped on a slot just ends the scan without being attached.
                            if (draggedStack.isEmpty()) {
                                // Only support snapping single reporter blocks
                                target.args.clear();
                                dropped.x = 0; dropped.y = 0;
                                target.args.add(dropped);
                                snappedAsArg = true;
                                blockManager.getCurrentBlocks().remove(dropped);
                            }
                            break;
                        }
                    }

                    if (!snappedAsArg) {
                        // Check if dropped near bottom of another block for vertical snapping
                        for (IdeBlock target : blockManager.getCurrentBlocks()) {
                            if (target == dropped || draggedStack.contains(target)) continue;
                            // Vertical snapping picks the first block that lies at most 30 units
                            // to the side and 1 to 50 units above the dropped block, then places
                            // the drop 32 units under it. For example, a target at (100, 200) and
                            // a drop at (110, 240) give a shift of (-10, -8), so the drop lands at
                            // (100, 232).
                            if (Math.abs(dropped.x - target.x) <= 30) {
                                if (dropped.y > target.y && dropped.y - target.y <= 50) {
                                    int shiftX = target.x - dropped.x;
                                    int shiftY = target.y + 32 - dropped.y;
                                    if (draggedStack.isEmpty()) {
                                        dropped.x += shiftX; dropped.y += shiftY;
                                    } else {
                                        for (IdeBlock sb : draggedStack) {
                                            sb.x += shiftX; sb.y += shiftY;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    
                    // Sorting by y keeps draw order and hit-test order top-to-bottom before the
                    // manager's own snapping pass runs.
                    blockManager.getCurrentBlocks().sort((a, b) -> Integer.compare(a.y, b.y));
                    blockManager.snapBlocks();
                } else if (editingBlock == blockManager.getDraggedBlock()) {
                    editingBlock = null;
                }
                blockManager.setDraggedBlock(null);
                draggedStack.clear();
                draggedOffsets.clear();
            }
        }

        if (editingBlock != null) {
            // The param may have been changed elsewhere, so the cursor is clamped before it is
            // used as a substring index.
            if (editingCursorPos > editingBlock.param.length()) editingCursorPos = editingBlock.param.length();
            // Key 37 moves the cursor left and key 39 moves it right, both within the range 0 to
            // the param length.
            if (key == 37) { if (editingCursorPos > 0) editingCursorPos--; }
            else if (key == 39) { if (editingCursorPos < editingBlock.param.length()) editingCursorPos++; }
            else if (key == 8) { 
                // Backspace first removes a snapped argument. Only when there is none does it
                // delete the character before the cursor.
                if (!editingBlock.args.isEmpty()) {
                    editingBlock.args.clear();
                } else if (editingCursorPos > 0 && editingBlock.param.length() > 0) {
                    editingBlock.param = editingBlock.param.substring(0, editingCursorPos - 1) + editingBlock.param.substring(editingCursorPos);
                    editingCursorPos--;
                }
            } else if (c != 0 && c >= 32) { 
                editingBlock.param = editingBlock.param.substring(0, editingCursorPos) + c + editingBlock.param.substring(editingCursorPos);
                editingCursorPos++;
            }
        }
        // Saved last so that the next frame's edge checks and pan movement compare against this
        // frame's final state.
        lastMouseX = mx; lastMouseY = my; mouseWasPressed = isPressed;
    }

    @Override
    public void render(Display display, int x, int y, int w, int h) {
        // Background
        new Backdrop(x, y, w, h, Theme.BG_BASE).render(display);

        int paletteW = 180;
        boolean hasExpanded = !blockManager.getExpandedCategory().isEmpty();
        int paletteW2 = paletteW + (hasExpanded ? 240 : 0);

        // Draws a block in palette space at a fixed scale. Headers become a label with an arrow
        // that shows whether they are expanded, plus a divider. Other blocks get a shadow, body,
        // notches, type text and a param or argument bubble.
        Consumer<IdeBlock> drawBlock = (b) -> {
            int bxScreen = x + b.x;
            int byScreen = y + b.y - 56;
            
            if (b.type.equals("header")) {
                String arrow = blockManager.getExpandedCategory().equals(b.param) ? "▼" : "▶";
                Label headerLbl = new Label(bxScreen + 5, byScreen, 140, arrow + " " + b.param);
                headerLbl.fontStyle = 1;
                headerLbl.fontSize = 11;
                headerLbl.color = Theme.TEXT_PRIMARY;
                headerLbl.Height = 20;
                headerLbl.render(display);
                
                Divider headerDivider = Divider.horizontal(bxScreen, byScreen + 22, 140);
                headerDivider.color = Theme.BORDER;
                headerDivider.alpha = 255;
                headerDivider.render(display);
                return;
            }

            display.setFont("SansSerif", 1, 12);
            int typeW = display.getTextWidth(b.type);
            // Every ordinary block shows a param bubble, 30 pixels wide when empty, unless it has
            // an argument. End and else blocks show one only when their param has text.
            boolean forceParamBubble = !b.type.equals("header") && !b.type.equals("end") && !b.type.equals("else") && b.args.isEmpty();
            int baseParamW = b.param.isEmpty() ? (forceParamBubble ? 30 : 0) : display.getTextWidth(b.param) + 15;
            int argW = b.args.isEmpty() ? 0 : display.getTextWidth(b.args.get(0).type + (b.args.get(0).param.isEmpty() ? "" : " " + b.args.get(0).param)) + 15;
            // The width is taken from the measured text. The branches allow for an argument
            // bubble, no bubble, or a param bubble, and the stored width is the minimum.
            int originalBw = b.w;
            if (!b.args.isEmpty()) {
                originalBw = Math.max(originalBw, typeW + 10 + argW + 30);
            } else if (b.param.isEmpty() && !forceParamBubble) {
                originalBw = Math.max(originalBw, typeW + 30);
            } else {
                originalBw = Math.max(originalBw, typeW + 10 + baseParamW + 40);
            }
            int bw = originalBw;
            int notchX = bxScreen + 15; int notchW = 15; int notchH = 4;

            display.setColor(0, 0, 0, 30);
            display.fillRoundRect(bxScreen + 2, byScreen + 2, bw, b.h, 6);
            display.setColor(b.color[0], b.color[1], b.color[2]);
            display.fillRoundRect(bxScreen, byScreen, bw, b.h, 6);
            
            // Notches
            boolean inPalette = b.x < paletteW2;
            if (inPalette) {
                display.setColor(255, 255, 255);
            } else {
                display.setColor(249, 249, 249);
            }
            display.fillRect(notchX, byScreen, notchW, notchH);
            display.setColor(b.color[0], b.color[1], b.color[2]);
            display.fillRect(notchX, byScreen + b.h, notchW, notchH);

            display.setColor(255, 255, 255);
            display.setFont("SansSerif", 1, 12);
            display.print(b.type, bxScreen + 10, byScreen + 20);
            
            if (!b.args.isEmpty() || !b.param.isEmpty() || forceParamBubble) {
                int paramX = bxScreen + 10 + typeW + 5;
                if (!b.args.isEmpty()) {
                    IdeBlock arg = b.args.get(0);
                    String argText = arg.type + (arg.param.isEmpty() ? "" : " " + arg.param);
                    display.setColor(arg.color[0], arg.color[1], arg.color[2]);
                    display.fillRoundRect(paramX, byScreen + 4, argW, 22, 12);
                    display.setColor(255, 255, 255);
                    display.print(argText, paramX + 7, byScreen + 20);
                } else {
                    display.setColor(255, 255, 255);
                    display.fillRoundRect(paramX, byScreen + 4, baseParamW, 22, 12);
                    display.setColor(0, 0, 0);
                    display.print(b.param, paramX + 7, byScreen + 20);
                    // The cursor blinks by showing for alternate 500 ms periods, and is placed
                    // after the measured width of the text before it.
                    if (b == editingBlock && (System.currentTimeMillis() / 500) % 2 == 0) {
                        String beforeCursor = b.param.substring(0, Math.min(editingCursorPos, b.param.length()));
                        display.print("|", paramX + 7 + display.getTextWidth(beforeCursor), byScreen + 20);
                    }
                }
            }
        };

        // Same layout as the palette drawer, but in world space with every size multiplied by
        // zoom. Blocks whose top-left corner falls outside a margin around the visible area are
        // skipped.
        Consumer<IdeBlock> drawWorkspaceBlock = (b) -> {
            int bxScreen = x + paletteW + (int)((b.x + camX) * zoom);
            int byScreen = y + (int)((b.y + camY) * zoom);
            
            if (bxScreen > x + paletteW - 150 && bxScreen < x + w && byScreen > y - 50 && byScreen < y + h) {
                display.setFont("SansSerif", 1, 12);
                int typeW = display.getTextWidth(b.type);
                boolean forceParamBubble = !b.type.equals("header") && !b.type.equals("end") && !b.type.equals("else") && b.args.isEmpty();
                int baseParamW = b.param.isEmpty() ? (forceParamBubble ? 30 : 0) : display.getTextWidth(b.param) + 15;
                int argW = b.args.isEmpty() ? 0 : display.getTextWidth(b.args.get(0).type + (b.args.get(0).param.isEmpty() ? "" : " " + b.args.get(0).param)) + 15;
                int originalBw = b.w;
                if (!b.args.isEmpty()) {
                    originalBw = Math.max(originalBw, typeW + 10 + argW + 30);
                } else if (b.param.isEmpty() && !forceParamBubble) {
                    originalBw = Math.max(originalBw, typeW + 30);
                } else {
                    originalBw = Math.max(originalBw, typeW + 10 + baseParamW + 40);
                }
                int bw = (int)(originalBw * zoom);
                int bh = (int)(b.h * zoom);
                int notchX = bxScreen + (int)(15 * zoom); int notchW = (int)(15 * zoom); int notchH = (int)(4 * zoom);

                display.setColor(0, 0, 0, 30);
                display.fillRoundRect(bxScreen + 2, byScreen + 2, bw, bh, (int)(6 * zoom));
                display.setColor(b.color[0], b.color[1], b.color[2]);
                display.fillRoundRect(bxScreen, byScreen, bw, bh, (int)(6 * zoom));
                
                // Notches
                display.setColor(249, 249, 249);
                display.fillRect(notchX, byScreen, notchW, notchH);
                display.setColor(b.color[0], b.color[1], b.color[2]);
                display.fillRect(notchX, byScreen + bh, notchW, notchH);

                display.setColor(255, 255, 255);
                display.setFont("SansSerif", 1, (int)(12 * zoom));
                String textToDraw = b.type;
                // End blocks draw no label, only the colored body and notches.
                if (b.type.equals("end")) textToDraw = ""; 
                display.print(textToDraw, bxScreen + (int)(10 * zoom), byScreen + (int)(20 * zoom));
                
                if (!b.args.isEmpty() || !b.param.isEmpty() || forceParamBubble) {
                    // The type width was measured at font size 12 and is then scaled, while the
                    // cursor offset below is measured at the current scaled font.
                    int paramX = bxScreen + (int)(10 * zoom) + (int)(typeW * zoom) + (int)(5 * zoom);
                    if (!b.args.isEmpty()) {
                        IdeBlock arg = b.args.get(0);
                        String argText = arg.type + (arg.param.isEmpty() ? "" : " " + arg.param);
                        display.setColor(arg.color[0], arg.color[1], arg.color[2]);
                        display.fillRoundRect(paramX, byScreen + (int)(4 * zoom), (int)(argW * zoom), (int)(22 * zoom), (int)(12 * zoom));
                        display.setColor(255, 255, 255);
                        display.print(argText, paramX + (int)(7 * zoom), byScreen + (int)(20 * zoom));
                    } else {
                        display.setColor(255, 255, 255);
                        display.fillRoundRect(paramX, byScreen + (int)(4 * zoom), (int)(baseParamW * zoom), (int)(22 * zoom), (int)(12 * zoom));
                        display.setColor(0, 0, 0);
                        display.print(b.param, paramX + (int)(7 * zoom), byScreen + (int)(20 * zoom));
                        if (b == editingBlock && (System.currentTimeMillis() / 500) % 2 == 0) {
                            String beforeCursor = b.param.substring(0, Math.min(editingCursorPos, b.param.length()));
                            display.print("|", paramX + (int)(7 * zoom) + display.getTextWidth(beforeCursor), byScreen + (int)(20 * zoom));
                        }
                    }
                }

                IdeBlock endBlock = null;
                // For container and else blocks, follows the same nearest-below chain used for
                // dragging, counting nested openers up and end or else blocks down. The block that
                // brings the count to zero closes the section.
                if (b.type.equals("if") || b.type.equals("while") || b.type.equals("repeat") || b.type.equals("forever") || b.type.equals("function") || b.type.equals("waitUntil") || b.type.equals("repeatUntil") || b.type.equals("else")) {
                    int nestedCount = 1; IdeBlock curr = b;
                    while(curr != null && nestedCount > 0) {
                        IdeBlock next = null;
                        for (IdeBlock ob : blockManager.getCurrentBlocks()) {
                            if (ob == curr) continue;
                            if (ob.y > curr.y && ob.y - curr.y <= 60 && Math.abs(ob.x - curr.x) <= 40) {
                                if (next == null || ob.y < next.y) next = ob;
                            }
                        }
                        if (next != null) {
                            if (next.type.equals("if") || next.type.equals("while") || next.type.equals("repeat") || next.type.equals("forever") || next.type.equals("function") || next.type.equals("waitUntil") || next.type.equals("repeatUntil")) { nestedCount++; }
                            else if (next.type.equals("end") || next.type.equals("else")) { nestedCount--; if (nestedCount == 0) endBlock = next; }
                        }
                        curr = next;
                    }
                }
                
                // Draws a vertical spine from under the opener down to its closing block, and
                // gives that block the opener's color. Collapsed blocks draw no spine.
                if (endBlock != null && !b.collapsed) {
                    endBlock.color = b.color;
                    int endY = y + (int)((endBlock.y + camY) * zoom);
                    int spineW = (int)(15 * zoom);
                    display.setColor(0, 0, 0, 30);
                    display.fillRect(bxScreen + 2, byScreen + bh, spineW, (endY - (byScreen + bh)) + 2);
                    display.setColor(b.color[0], b.color[1], b.color[2]);
                    display.fillRect(bxScreen, byScreen + bh, spineW, endY - (byScreen + bh));
                }
                
                // Shows "-" for expanded and "+" for collapsed at the right edge, matching the
                // collapse hit zone in update.
                if (bxScreen > x + paletteW2) { // Only show [-] for blocks outside the palette area
                    if (!b.type.equals("end")) {
                        int btnX = bxScreen + bw - (int)(15 * zoom);
                        display.setColor(255, 255, 255);
                        display.setFont("SansSerif", 1, (int)(12 * zoom));
                        display.print(b.collapsed ? "+" : "-", btnX, byScreen + (int)(20 * zoom));
                    }
                }
            }
        };

        // Workspace blocks are drawn first so that the palette panels drawn next cover anything
        // panned under them.
        Set<IdeBlock> hiddenBlocks = blockManager.getHiddenBlocks();
        for (IdeBlock b : blockManager.getCurrentBlocks()) {
            if (!hiddenBlocks.contains(b)) drawWorkspaceBlock.accept(b);
        }

        SidebarPanel paletteSidebar = new SidebarPanel(x, y, paletteW, h);
        paletteSidebar.bgColor = Theme.BG_SURFACE;
        paletteSidebar.borderColor = Theme.BORDER;
        paletteSidebar.borderAlpha = 255;
        paletteSidebar.render(display);

        // Header for PALETTE in a separate row (y + 3)
        Label categoriesLbl = new Label(x + 15, y + 3, paletteW - 25, "Categorias");
        categoriesLbl.fontStyle = 1;
        categoriesLbl.fontSize = 12;
        categoriesLbl.color = Theme.TEXT_MUTED;
        categoriesLbl.Height = 20;
        categoriesLbl.render(display);

        // Repeats the scroll derivation from update so the scrollbars match the offsets that input
        // handling used.
        int totalPrimary = 0; int totalSecondary = 0;
        int primaryScroll = 0; int secondaryScroll = 0;
        List<IdeBlock> pBlocks = blockManager.getPaletteBlocks();
        if (!pBlocks.isEmpty()) {
            for (IdeBlock b : pBlocks) {
                if (b.type.equals("header")) {
                    if (totalPrimary == 0) primaryScroll = 110 - b.y;
                    totalPrimary += 28;
                } else if (b.x > 100) {
                    if (totalSecondary == 0) secondaryScroll = 110 - b.y;
                    totalSecondary += 35;
                }
            }
        }
        int primaryMaxScroll = Math.max(0, totalPrimary + 30 - (h - 110));
        int secondaryMaxScroll = Math.max(0, totalSecondary + 10 - (h - 110));

        // Scroll Buttons (Categories at y + 4)
        btnScrollUp.Left = x + paletteW - 38; btnScrollUp.Top = y + 4; btnScrollUp.Width = 30; btnScrollUp.Height = 20;
        btnScrollDown.Left = x + paletteW - 38; btnScrollDown.Top = y + h - 28; btnScrollDown.Width = 30; btnScrollDown.Height = 20;
        btnScrollUp.render(display);
        btnScrollDown.render(display);

        if (hasExpanded) {
            // Border separator between palettes
            SidebarPanel secondaryPalette = new SidebarPanel(x + paletteW + 2, y, 240 - 2, h);
            secondaryPalette.bgColor = Theme.BG_ELEVATED;
            secondaryPalette.borderColor = Theme.BORDER;
            secondaryPalette.borderAlpha = 255;
            secondaryPalette.render(display);
            
            // Dynamic Header for second palette
            Label expandedLbl = new Label(x + paletteW + 15, y + 3, 240 - 25, blockManager.getExpandedCategory());
            expandedLbl.fontStyle = 1;
            expandedLbl.fontSize = 12;
            expandedLbl.color = Theme.TEXT_MUTED;
            expandedLbl.Height = 20;
            expandedLbl.render(display);
        }

        for (IdeBlock b : blockManager.getPaletteBlocks()) { 
            // Palette blocks are drawn only when their screen row lies below the header row and
            // above the down button.
            if (b.y - 56 > 24 && b.y - 56 < h - 30) drawBlock.accept(b); 
        }

        LayoutApp.drawScrollbar(display, x + paletteW - 10, y, 10, h, primaryScroll, primaryMaxScroll);
        if (hasExpanded) {
            LayoutApp.drawScrollbar(display, x + paletteW2 - 10, y, 10, h, secondaryScroll, secondaryMaxScroll);
        }

        // Draw dragged block or stack on top
        if (blockManager.getDraggedBlock() != null) { 
            // The dragged block or stack is drawn with the workspace drawer once the last known
            // pointer has passed the palette edge, and with the palette drawer before that.
            List<IdeBlock> toDraw = draggedStack.isEmpty() ? Collections.singletonList(blockManager.getDraggedBlock()) : draggedStack;
            for (IdeBlock bToDraw : toDraw) {
                if (lastMouseX > x + paletteW) drawWorkspaceBlock.accept(bToDraw);
                else drawBlock.accept(bToDraw);
            }
        }
    }
}
