package com.telrolin.app.appbuilder;

import com.telrolin.app.appbuilder.blocks.FormulaBlock;
import com.telrolin.app.appbuilder.blocks.FormulaBlockManager;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppBuilderApp implements Application, AiActionReceiver {

    private OperatingSystem os;
    private Display display;
    private Input input;

    private enum State { 
        HOME, 
        BUILDER, 
        LIST, 
        FORM, 
        AI_BUILDER, 
        AI_DATA, 
        IMPORT, 
        FORMULA_EDITOR 
    }
    
    private State state = State.HOME;
    private Map<String, String> columnFilters = new HashMap<>();
    private int focusedFilterCol = -1;

    enum FieldType { 
        INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR, BOOLEAN, 
        DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION 
    }

    static class FieldDef {
        String name;
        FieldType type;
        String formula = "";
        boolean autoFill = false;

        FieldDef(String n, FieldType t, String f, boolean af) {
            name = n;
            type = t;
            formula = f;
            autoFill = af;
        }

        FieldDef(String n, FieldType t, String f) {
            this(n, t, f, false);
        }
    }

    private FormulaBlockManager formulaBlockManager = new FormulaBlockManager();
    private float formulaCamX = 0, formulaCamY = 0, formulaZoom = 1.0f;
    private boolean isDraggingFormulaMap = false;
    private int formulaLastMouseX = 0, formulaLastMouseY = 0;
    
    private List<FormulaBlock> draggedFormulaStack = new ArrayList<>();
    private List<Point> draggedFormulaOffsets = new ArrayList<>();

    
    private FormulaBlock editingFormulaBlock = null;
    private int editingFormulaCursorPos = 0;

    static class TableSchema {
        String name;
        List<FieldDef> fields = new ArrayList<>();

        TableSchema(String n) {
            name = n;
        }
    }

    private AppSchema currentApp = null;
    private int currentTableIndex = 0;
    private List<Map<String, String>> currentData = new ArrayList<>();
    private int scrollY = 0;
    private int scrollX = 0;
    private int selectedDataRowIndex = -1;
    private int selectedDataColIndex = -1;
    private String newAppName = "";
    private List<TableSchema> newAppTables = new ArrayList<>();
    private int editingTableIdx = 0;
    private String newFieldName = "";
    private String newFieldFormula = "";
    private int builderFocus = 0;
    private Map<String, String> formData = new LinkedHashMap<>();
    private int formFocusIndex = 0;
    private int editingRowIndex = -1;
    private boolean mouseWasPressed = false;

    private void handleFormulaEditorMouse(int mx, int my, boolean pressed, int W, int H) {
        int palW = 180; 
        int secPalW = formulaBlockManager.getExpandedCategories().isEmpty() ? 0 : 240;
        int totalPalW = palW + secPalW;

        if (pressed) {
            if (my >= 64 && my <= 94) {
                if (mx >= W - 120 && mx <= W - 20) {
                    formulaBlockManager.getCurrentBlocks().sort((b1, b2) -> Integer.compare(b1.y, b2.y));
                    
                    StringBuilder sb = new StringBuilder();
                    for (FormulaBlock b : formulaBlockManager.getCurrentBlocks()) {
                        sb.append(b.toCode()).append(" ");
                    }
                    newFieldFormula = sb.toString().trim();
                    state = State.BUILDER;
                    mouseWasPressed = true; 
                    return;
                }
                if (mx >= W - 210 && mx <= W - 130) {
                    state = State.BUILDER; 
                    mouseWasPressed = true;
                    return;
                }
            }

            if (formulaBlockManager.getDraggedBlock() == null) {
                if (mx > totalPalW) {
                    boolean clickedBlock = false;
                    for (int idx = formulaBlockManager.getCurrentBlocks().size() - 1; idx >= 0; idx--) {
                        FormulaBlock cb = formulaBlockManager.getCurrentBlocks().get(idx);
                        if (formulaBlockManager.getHiddenBlocks().contains(cb)) continue;
                        
                        int bx = totalPalW + (int)((cb.x + formulaCamX) * formulaZoom);
                        int byB = 54 + (int)((cb.y + formulaCamY) * formulaZoom);
                        int bw = (int)(cb.w * formulaZoom);
                        int bh = (int)(cb.h * formulaZoom);
                        if (mx >= bx && mx <= bx + bw && my >= byB && my <= byB + bh) {
                            formulaBlockManager.setDraggedBlock(cb);
                            editingFormulaBlock = cb;
                            editingFormulaCursorPos = editingFormulaBlock.param.length();
                            formulaBlockManager.setDragOffsetX(mx - bx);
                            formulaBlockManager.setDragOffsetY(my - byB);
                            
                            draggedFormulaStack.clear();
                            draggedFormulaOffsets.clear();
                            
                            FormulaBlock curr = cb;
                            while (curr != null) {
                                draggedFormulaStack.add(curr);
                                FormulaBlock next = null;
                                for (FormulaBlock ob : formulaBlockManager.getCurrentBlocks()) {
                                    if (ob != curr && ob.y > curr.y && ob.y - curr.y <= 60 && Math.abs(ob.x - curr.x) <= 40) {
                                        if (next == null || ob.y < next.y) {
                                            next = ob;
                                        }
                                    }
                                }
                                curr = next;
                            }
                            
                            for (FormulaBlock sb : draggedFormulaStack) {
                                draggedFormulaOffsets.add(new Point(sb.x - cb.x, sb.y - cb.y));
                            }
                            formulaBlockManager.getCurrentBlocks().removeAll(draggedFormulaStack);
                            clickedBlock = true; break;
                        }
                    }
                    if (!clickedBlock && mx > totalPalW) { editingFormulaBlock = null; isDraggingFormulaMap = true; }
                } else {
                    int ps = (mx <= palW) ? formulaBlockManager.getPaletteScroll() : formulaBlockManager.getPaletteScrollSecondary();
                    for (FormulaBlock pb : formulaBlockManager.getPaletteBlocks()) {
                        int bx = (int)(pb.x * formulaZoom); int by = 54 + (int)(pb.y * formulaZoom);
                        if (pb.type.equals("header")) {
                            if (mx >= bx && mx <= bx + (int)(140 * formulaZoom) && my >= by && my <= by + (int)(20 * formulaZoom)) {
                                if (!mouseWasPressed) {
                                    formulaBlockManager.toggleCategory(pb.param);
                                }
                                mouseWasPressed = true; 
                                return;
                            }
                        } else {
                            int bw = (int)(pb.w * formulaZoom); int bh = (int)(pb.h * formulaZoom);
                            if (mx >= bx && mx <= bx + bw && my >= by && my <= by + bh) {
                                FormulaBlock clone = pb.clone(); clone.x = mx; clone.y = my;
                                formulaBlockManager.setDraggedBlock(clone); editingFormulaBlock = clone;
                                editingFormulaCursorPos = editingFormulaBlock.param.length();
                                formulaBlockManager.setDragOffsetX(mx - bx); formulaBlockManager.setDragOffsetY(my - by);
                                draggedFormulaStack.clear();
                                draggedFormulaOffsets.clear();
                                draggedFormulaStack.add(clone);
                                draggedFormulaOffsets.add(new Point(0, 0));
                                mouseWasPressed = true;
                                return;
                            }
                        }
                    }
                }
            } else {
                int newBxScreen = mx - formulaBlockManager.getDragOffsetX();
                int newByScreen = my - formulaBlockManager.getDragOffsetY();
                
                int newRootX = 0;
                int newRootY = 0;
                
                if (newBxScreen > totalPalW - 20) {
                    newRootX = (int)((newBxScreen - totalPalW) / formulaZoom) - (int)formulaCamX;
                    newRootY = (int)((newByScreen - 54) / formulaZoom) - (int)formulaCamY;
                } else {
                    newRootX = mx - formulaBlockManager.getDragOffsetX();
                    newRootY = my - formulaBlockManager.getDragOffsetY();
                }
                
                formulaBlockManager.getDraggedBlock().x = newRootX;
                formulaBlockManager.getDraggedBlock().y = newRootY;
                
                for (int j = 1; j < draggedFormulaStack.size(); j++) {
                    FormulaBlock sb = draggedFormulaStack.get(j);
                    Point off = draggedFormulaOffsets.get(j);
                    sb.x = newRootX + off.x;
                    sb.y = newRootY + off.y;
                }
            }
            if (isDraggingFormulaMap) { formulaCamX += (mx - formulaLastMouseX) / formulaZoom; formulaCamY += (my - formulaLastMouseY) / formulaZoom; }
        } else {
            isDraggingFormulaMap = false;
            if (formulaBlockManager.getDraggedBlock() != null) {
                if (mx > totalPalW - 50) {
                    for (FormulaBlock b : draggedFormulaStack) formulaBlockManager.getCurrentBlocks().add(b);
                } else {
                    if (editingFormulaBlock == formulaBlockManager.getDraggedBlock()) editingFormulaBlock = null;
                }
                formulaBlockManager.getCurrentBlocks().sort((b1, b2) -> Integer.compare(b1.y, b2.y)); formulaBlockManager.snapBlocks();
                formulaBlockManager.setDraggedBlock(null); draggedFormulaStack.clear(); draggedFormulaOffsets.clear();
            }
        }
        formulaLastMouseX = mx; formulaLastMouseY = my;
        int wheel = input.getMouseScroll();
        if (wheel != 0) { 
            if (mx <= palW) formulaBlockManager.setPaletteScroll(formulaBlockManager.getPaletteScroll() + wheel * 20); 
            else if (mx <= totalPalW) formulaBlockManager.setPaletteScrollSecondary(formulaBlockManager.getPaletteScrollSecondary() + wheel * 20); 
            else formulaCamY += (wheel * 20) / formulaZoom; 
            formulaBlockManager.clampScroll(); 
            formulaBlockManager.updatePaletteLayout();
        }
    }

    private void changeState(State newState) {
        state = newState;
        scrollY = 0;
        scrollX = 0;
        if (newState == State.LIST) {
            columnFilters.clear();
            focusedFilterCol = -1;
        } else if (newState == State.FORM) {
            formFocusIndex = 0;
            if (currentApp != null && !currentApp.tables.isEmpty()) {
                TableSchema curTable = currentApp.tables.get(currentTableIndex);
                while (formFocusIndex < curTable.fields.size()) {
                    FieldDef f = curTable.fields.get(formFocusIndex);
                    if (f.type != FieldType.FORMULA && !f.autoFill) break;
                    formFocusIndex++;
                }
                if (formFocusIndex >= curTable.fields.size()) formFocusIndex = 0;
            }
        }
    }


    private List<Map<String, String>> getFilteredData() {
        if (columnFilters.isEmpty()) return currentData;
        List<Map<String, String>> filtered = new ArrayList<>();
        for (Map<String, String> row : currentData) {
            boolean match = true;
            for (Map.Entry<String, String> entry : columnFilters.entrySet()) {
                if (entry.getValue().isEmpty()) continue;
                String val = row.get(entry.getKey());
                if (val == null || !val.toLowerCase().contains(entry.getValue().toLowerCase())) {
                    match = false;
                    break;
                }
            }
            if (match) filtered.add(row);
        }
        return filtered;
    }

    private void handleKeyboard() {
        int key = input.getNextKey();
        char ch = input.getNextChar();
        
        if (key == 27) { 
            if (state == State.HOME) os.exitCurrentApplication();
            else changeState(State.HOME);
            return; 
        }

        if (editingFormulaBlock != null && (editingFormulaBlock.type.equals("value") || editingFormulaBlock.type.equals("func"))) {
            if (editingFormulaCursorPos > editingFormulaBlock.param.length()) {
                editingFormulaCursorPos = editingFormulaBlock.param.length();
            }
            if (key == 37) { // LEFT
                if (editingFormulaCursorPos > 0) editingFormulaCursorPos--;
            } else if (key == 39) { // RIGHT
                if (editingFormulaCursorPos < editingFormulaBlock.param.length()) editingFormulaCursorPos++;
            } else if (key == 8) { // BACKSPACE
                if (editingFormulaCursorPos > 0 && editingFormulaBlock.param.length() > 0) {
                    editingFormulaBlock.param = editingFormulaBlock.param.substring(0, editingFormulaCursorPos - 1) + editingFormulaBlock.param.substring(editingFormulaCursorPos);
                    editingFormulaCursorPos--;
                }
            } else if (ch != '\0' && ch >= 32) {
                // INSERT CHAR AT CURSOR POS
                editingFormulaBlock.param = editingFormulaBlock.param.substring(0, editingFormulaCursorPos) + ch + editingFormulaBlock.param.substring(editingFormulaCursorPos);
                editingFormulaCursorPos++;
            }
        }

        
        if (state == State.LIST && currentApp != null) {
            TableSchema curTable = currentApp.tables.get(currentTableIndex);
            
            if (focusedFilterCol >= 0) {
                if (focusedFilterCol < curTable.fields.size()) {
                    String colName = curTable.fields.get(focusedFilterCol).name;
                    String val = columnFilters.getOrDefault(colName, "");
                    if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) val += ch;
                    if (key == 8 && val.length() > 0) val = val.substring(0, val.length() - 1);
                    columnFilters.put(colName, val);
                }
            } else {
                List<Map<String, String>> fData = getFilteredData();
                int rows = fData.size();
                int cols = curTable.fields.size();
                
                if (rows > 0 && cols > 0) {
                    if (selectedDataRowIndex == -1) selectedDataRowIndex = 0;
                    if (selectedDataColIndex == -1) selectedDataColIndex = 0;
                    
                    if (key == 40) selectedDataRowIndex = Math.min(rows - 1, selectedDataRowIndex + 1);
                    if (key == 38) selectedDataRowIndex = Math.max(0, selectedDataRowIndex - 1);
                    if (key == 39) selectedDataColIndex = Math.min(cols - 1, selectedDataColIndex + 1);
                    if (key == 37) selectedDataColIndex = Math.max(0, selectedDataColIndex - 1);
                    
                    int rowHeight = 30;
                    int rowY = 170 + scrollY + selectedDataRowIndex * rowHeight;
                    int H = display.getHeight();
                    
                    if (rowY < 150) scrollY += (150 - rowY);
                    else if (rowY + rowHeight > H) scrollY -= (rowY + rowHeight - H);
                    
                    // AUTO-SCROLL X FOR COLUMNS
                    int listColW = display.getWidth() / 4;
                    int colCW = (display.getWidth() - listColW - 76) / 2;
                    int cx = listColW + 35 + selectedDataColIndex * colCW + scrollX;
                    if (cx < listColW + 35) scrollX += (listColW + 35 - cx);
                    else if (cx + colCW > display.getWidth()) scrollX -= (cx + colCW - display.getWidth());
                    
                    if (key == 10 && selectedDataRowIndex >= 0 && selectedDataRowIndex < fData.size()) {
                        formData.clear(); formData.putAll(fData.get(selectedDataRowIndex));
                        editingRowIndex = currentData.indexOf(fData.get(selectedDataRowIndex));
                        formFocusIndex = 0; changeState(State.FORM);
                    }
                }
            }
        } else if (state == State.AI_DATA) {
            if (key == 38) scrollY += 30;
            if (key == 40) scrollY -= 30;
        } else if (state == State.AI_BUILDER) {
            // no keyboard handling for this screen here
        } else if (state == State.BUILDER) {

            if (key == 40) builderFocus = (builderFocus + 1) % 4;

            if (key == 38) builderFocus = (builderFocus - 1 + 4) % 4;
            String tgt = "";
            if (builderFocus == 0) tgt = newAppName;
            else if (builderFocus == 1) tgt = newFieldName;
            else if (builderFocus == 3) tgt = newFieldFormula;
            else if (builderFocus == 4 && !newAppTables.isEmpty()) tgt = newAppTables.get(editingTableIdx).name;
            if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) tgt += ch;
            if (key == 8 && tgt.length() > 0) tgt = tgt.substring(0, tgt.length() - 1);
            if (builderFocus == 0) newAppName = tgt;
            else if (builderFocus == 1) newFieldName = tgt;
            else if (builderFocus == 3) newFieldFormula = tgt;
            else if (builderFocus == 4 && !newAppTables.isEmpty()) newAppTables.get(editingTableIdx).name = tgt;
        } else if (state == State.FORM) {
            if (currentApp == null || currentApp.tables.isEmpty()) return;
            TableSchema curTable = currentApp.tables.get(currentTableIndex);
            if (curTable.fields.isEmpty()) return;
            
            int oldFocus = formFocusIndex;
            if (key == 40) formFocusIndex = (formFocusIndex + 1) % curTable.fields.size();
            if (key == 38) formFocusIndex = (formFocusIndex - 1 + curTable.fields.size()) % curTable.fields.size();
            if (key == 10) {
                int nextIdx = formFocusIndex + 1;
                while (nextIdx < curTable.fields.size()) {
                    FieldDef nf = curTable.fields.get(nextIdx);
                    if (nf.type != FieldType.FORMULA && !nf.autoFill) break;
                    nextIdx++;
                }
                if (nextIdx < curTable.fields.size()) formFocusIndex = nextIdx;
                else { 
                    if (editingRowIndex >= 0) currentData.set(editingRowIndex, new LinkedHashMap<>(formData));
                    else currentData.add(new LinkedHashMap<String, String>(formData));
                    saveData(); formData.clear(); 
                    for(FieldDef f : curTable.fields) {
                        String defVal = "";
                        if (f.autoFill) {
                            if (f.type == FieldType.INT || f.type == FieldType.BIGINT) {
                                long max = 0;
                                for(Map<String, String> row : currentData) {
                                    try { long v = Long.parseLong(row.getOrDefault(f.name, "0")); if (v > max) max = v; } catch(Exception e) {}
                                }
                                defVal = String.valueOf(max + 1);
                            } else if (f.type == FieldType.DATE) {
                                defVal = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                            } else if (f.type == FieldType.TIME) {
                                defVal = new SimpleDateFormat("HH:mm:ss").format(new Date());
                            } else if (f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                                defVal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                            } else if (f.type == FieldType.BOOLEAN) {
                                defVal = "false";
                            }
                        }
                        formData.put(f.name, defVal);
                    }
                    editingRowIndex = -1; formFocusIndex = 0; 
                    while(formFocusIndex < curTable.fields.size()) {
                        FieldDef nf = curTable.fields.get(formFocusIndex);
                        if (nf.type != FieldType.FORMULA && !nf.autoFill) break;
                        formFocusIndex++;
                    }
                    if (formFocusIndex >= curTable.fields.size()) formFocusIndex = 0;
                }

            }
            if (oldFocus != formFocusIndex || key == 10) {
                int fy = 110 + scrollY + formFocusIndex * 32;
                int H = display.getHeight();
                if (fy < 100) scrollY += (100 - fy);
                if (fy + 32 > H - 50) scrollY -= (fy + 32 - (H - 50));
                int minScrollY = Math.min(0, H - (110 + curTable.fields.size() * 32 + 80));
                if (scrollY < minScrollY) scrollY = minScrollY;
                if (scrollY > 0) scrollY = 0;
            }
            if (key == 10) return;
            FieldDef focusField = curTable.fields.get(formFocusIndex);
            if (focusField.type != FieldType.FORMULA && focusField.type != FieldType.BOOLEAN && !focusField.autoFill) {
                String val = formData.getOrDefault(focusField.name, "");
                boolean acceptChar = false;
                if (ch >= 32 && ch != 127 && !Character.isISOControl(ch)) {
                    if (focusField.type == FieldType.INT || focusField.type == FieldType.BIGINT) {
                        if (Character.isDigit(ch) || (ch == '-' && val.isEmpty())) acceptChar = true;
                    } else if (focusField.type == FieldType.DECIMAL || focusField.type == FieldType.FLOAT) {
                        if (Character.isDigit(ch) || ch == '.' || ch == ',' || (ch == '-' && val.isEmpty())) acceptChar = true;
                    } else {
                        acceptChar = true;
                    }
                }
                if (acceptChar) val += ch;
                if (key == 8 && val.length() > 0) val = val.substring(0, val.length() - 1);
                formData.put(focusField.name, val);
                recalculateFormulas(formData);
            }
        }
    }
}
