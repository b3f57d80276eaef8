package com.telrolin.app.appbuilder;
import com.telrolin.app.appbuilder.blocks.FormulaBlockManager;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.input.DatePickerDialog;
import com.telrolin.ui.widget.input.Dropdown;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.input.TimePickerDialog;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AppBuilderApp - WYSIWYG No-Code Database Builder
 * Suporta persistência em CSV, Fórmulas de Tabela,
 * Interface Scrollable, Relações de Dados e Auto Preenchimento (Auto Incremento, Data/Hora atual).
 */
public class AppBuilderApp implements Application,AiActionReceiver {

    private Screen screen;
    private OperatingSystem os;
    private Display display;
    private Input input;

    private enum State {
        HOME, BUILDER, LIST, FORM, AI_BUILDER, AI_DATA, IMPORT, FORMULA_EDITOR
    }

    private State state = State.HOME;

    private List<File> importableFiles = new ArrayList<>();
    
    // Variáveis AI Builder
    private TextArea aiBuilderPromptArea = new TextArea(0, 0, 0, 0);
    private boolean isAiLoading = false;

    // Variáveis AI Data
    private Map<String, String> columnFilters = new HashMap<>();
    private int focusedFilterCol = -1;
    private TextArea aiDataPromptArea = new TextArea(0, 0, 0, 0);
    private String aiDataMessage = "";
    private boolean isAiDataLoading = false;

    // ─────────────────────────────────────────────────────────────
    // Modelagem de Dados (Database Schema)
    // ─────────────────────────────────────────────────────────────

    enum FieldType {
        INT, BIGINT, DECIMAL, FLOAT,
        VARCHAR, TEXT, CHAR,
        BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP,
        JSON, ENUM,
        FORMULA, RELATION
    }

    static class FieldDef {

        String name;
        FieldType type;
        String formula = ""; // Expressão da FORMULA ou origem das opções de RELATION/ENUM
        boolean autoFill = false; // Para Auto Increment ou Hora Atual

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

    static class TableSchema {

        String name;
        List<FieldDef> fields = new ArrayList<>();

        TableSchema(String n) {
            name = n;
        }

    }

    static class AppSchema {

        String name;
        List<TableSchema> tables = new ArrayList<>();

    }
    
    // Estrutura do App Atual
    private List<AppSchema> schemas = new ArrayList<>();
    private AppSchema currentApp = null;
    private int currentTableIndex = 0;

    // Data
    private List<Map<String, String>> currentData = new ArrayList<>();

    // UI Scrolls
    private int scrollY = 0;
    private int scrollX = 0; // Horizontal scroll for wide tables
    private int minScrollX = 0; // Hard boundary limit
    private int sidebarScrollY = 0;

    // Data Table Interactivity
    private int selectedDataRowIndex = -1;
    private int selectedDataColIndex = -1;

    // Builder State
    private String newAppName = "";
    private List<TableSchema> newAppTables = new ArrayList<>();
    private int editingTableIdx = 0;
    private String newFieldName = "";
    private int newFieldTypeIdx = 0;
    private String newFieldFormula = "";
    private int builderFocus = 0; // 0: App Name, 1: Field Name, 2: Field Type Spinner, 3: Field Formula, 4: Table Name
    private boolean newFieldAutoFill = false;
    private int editingSchemaIndex = -1;
    private int editingFieldIndex = -1;

    // List / Form State
    private Map<String, String> formData = new LinkedHashMap<>();
    private int formFocusIndex = 0;
    private int selectedSchemaIndex = -1;
    private int editingRowIndex = -1;
    private boolean mouseWasPressed = false;

    // Dropdown Spinner State
    private boolean isTypeSpinnerOpen = false;

    private Dropdown typeDropdown = null;

    // Form Relation Spinner State
    private boolean isRelationSpinnerOpen = false;
    private List<String> relationOptions = new ArrayList<>();
    private DatePickerDialog datePickerDialog = new DatePickerDialog();
    private TimePickerDialog timePickerDialog = new TimePickerDialog();
    private String pickerTargetField = "";

    // Storage Path
    private File baseDir;

    private void handleMouse() {
        int mx = input.getMouseX();
        int my = input.getMouseY();
        boolean pressed = input.isMousePressed();
        int W = display.getWidth();
        int H = display.getHeight();

        if (state == State.FORMULA_EDITOR) {
            handleFormulaEditorMouse(mx, my, pressed, W, H);
            mouseWasPressed = pressed;
            return;
        }

        if (pressed && !mouseWasPressed) {
            // Back button (Global)
            if (my >= 22 && my <= 54 && mx >= 10 && mx <= 25) {
                if (state == State.HOME) {
                    os.exitCurrentApplication();
                } else {
                    changeState(State.HOME);
                }
                return;
            }

            // ─── HOME ───
            if (state == State.HOME) {
                int sidebarW = 160;
                if (mx >= 10 && mx <= sidebarW - 10 && my >= 70 && my <= 100) {
                    newAppName = "";
                    newAppTables.clear();
                    newAppTables.add(new TableSchema("Principal"));
                    editingTableIdx = 0;
                    newFieldName = "";
                    newFieldFormula = "";
                    builderFocus = 0;
                    editingSchemaIndex = -1;
                    editingFieldIndex = -1;
                    changeState(State.BUILDER);
                }else if (mx >= 10 && mx <= sidebarW - 10 && my >= 120 && my <= 150) { // Criar com IA
                    newAppName = "";
                    newAppTables.clear();
                    editingSchemaIndex = -1;
                    aiBuilderPromptArea.value = "";
                    changeState(State.AI_BUILDER);
                }else if (mx >= 10 && mx <= sidebarW - 10 && my >= 170 && my <= 200) { // Importar ZIP
                    new Thread(() -> {
                        FileDialog fileDialog = new FileDialog((Frame) null, "Importar App em ZIP", FileDialog.LOAD);
                        fileDialog.setFile("*.zip");
                        fileDialog.setVisible(true); // Bloqueia e abre o gerenciador de arquivos do sistema operacional
                        String dir = fileDialog.getDirectory();
                        String file = fileDialog.getFile();
                        if (dir != null && file != null) {
                            screen.overlay = new PreloaderOverlay("Manipulando Disco", "Importando app...");
                            File zipFile = new File(dir, file);
                            importZipApp(zipFile);
                            screen.overlay = null;
                        }
                    }).start();
                } else {
                    int gridX = sidebarW + 10;
                    int gridW = W - sidebarW - 20;
                    int cellW = 120;
                    int cellH = 120;
                    int cols = Math.max(1, gridW / cellW);
                    int startX = gridX + (gridW - (cols * cellW)) / 2;
                    int startY = 70 + scrollY;
                    
                    boolean hitIcon = false;
                    for (int i = 0; i < schemas.size(); i++) {
                        AppSchema s = schemas.get(i);
                        int r = i / cols;
                        int c = i % cols;
                        int cx = startX + c * cellW;
                        int cy = startY + r * cellH;
                        
                        int iconSize = 64;
                        int iconCX = cx + (cellW / 2);
                        int iconCY = cy + (cellH / 2) - 12;
                        int hitH = cellH;
                        
                        if (mx >= cx && mx < cx + cellW && my >= cy && my < cy + hitH) {
                            hitIcon = true;
                            if (selectedSchemaIndex == i) {
                                // Check buttons overlaid (Y+46 to Y+72 and Y+76 to Y+102)
                                if (mx >= cx + 25 && mx <= cx + 95 && my >= cy + 46 && my <= cy + 72) {
                                    currentApp = s;
                                    loadData();
                                    changeState(State.LIST);
                                } else if (mx >= cx + 25 && mx <= cx + 95 && my >= cy + 76 && my <= cy + 102) {
                                    newAppName = s.name;
                                    newAppTables.clear();
                                    for (TableSchema t : s.tables) {
                                        TableSchema nt = new TableSchema(t.name);
                                        for (FieldDef f : t.fields) {
                                            nt.fields.add(new FieldDef(f.name, f.type, f.formula, f.autoFill));
                                        }
                                        newAppTables.add(nt);
                                    }
                                    if (newAppTables.isEmpty()) newAppTables.add(new TableSchema("Principal"));
                                    editingTableIdx = 0;
                                    newFieldName = "";
                                    newFieldFormula = "";
                                    builderFocus = 0;
                                    editingSchemaIndex = i;
                                    editingFieldIndex = -1;
                                    changeState(State.BUILDER);
                                } else {
                                    selectedSchemaIndex = -1; // desselect
                                }
                            } else {
                                selectedSchemaIndex = i;
                            }
                            break;
                        }
                    }
                    if (!hitIcon) {
                        selectedSchemaIndex = -1;
                    }
                }
            } else {
                // Back button of the content area
                if (my >= 64 && my <= 94 && mx >= 20 && mx <= 100) {
                    if (state != State.FORM && state != State.AI_DATA) {
                        if (state == State.AI_BUILDER && isAiLoading) {
                            return;
                        }
                        if (state == State.AI_DATA && isAiDataLoading) {
                            return;
                        }
                        changeState(State.HOME);
                    } else {
                        changeState(State.LIST);
                    }
                    return;
                }

                // ─── IMPORT (LIST) ───
                if (state == State.IMPORT) {
                    int contentY = 110 + scrollY;
                    for (int i = 0; i < importableFiles.size(); i++) {
                        if (my >= contentY && my <= contentY + 40 && mx >= 20 && mx <= W - 20) {
                            importApp(importableFiles.get(i));
                            changeState(State.HOME);
                            break;
                        }
                        contentY += 50;
                    }
                }

                // ─── AI BUILDER / AI DATA ───

                else if (state == State.AI_BUILDER) {
                    // Botão Gerar
                    if (!isAiLoading && my >= 64 && my <= 94 && mx >= 110 && mx <= 230) {
                        submitAiBuilder();
                    }
                }

                else if (state == State.AI_DATA) {
                    int yOff = 170 + scrollY;

                    // Botão Gerar
                    if (!isAiDataLoading && my >= 64 && my <= 94 && mx >= 110 && mx <= 230) {
                        submitAiData();
                    }
                }

                // ─── BUILDER ───
                else if (state == State.BUILDER) {
                    // Top Rect bounds
                    int topBarH = 36;
                    int yOff = 64;
                    int leftW = W / 3;
                    int midW = W / 3;
                    int colW = leftW;

                    // Top bar (Name input, Save, Export & Delete)
                    if (my >= 64 && my <= 94) { // Top bar bounds (content starts at y 100)
                        int inputX, nameW;
                        if (editingSchemaIndex < 0) {
                            inputX = 110;
                            nameW = W - 140 - inputX;
                        } else {
                            String name = newAppName.isEmpty() ? "Nome do App..." : newAppName;
                            nameW = Math.max(100, name.length() * 8 + 20);
                            int maxLeft = 290;
                            inputX = W - 140 - nameW;
                            if (inputX < maxLeft) {
                                inputX = maxLeft;
                                nameW = W - 140 - inputX;
                            }
                        }
                        
                        if (mx >= inputX && mx <= inputX + nameW) {
                            builderFocus = 0;
                        }
                        
                        // Check Save bounds
                        if (mx >= W - 120 && mx <= W - 20) {
                            if (!newAppName.trim().isEmpty() && !newAppTables.isEmpty()) {
                                screen.overlay = new PreloaderOverlay("Manipulando Disco", "Salvando app...");
                                new Thread(() -> {
                                    AppSchema newApp = new AppSchema();
                                    newApp.name = newAppName;
                                    newApp.tables.addAll(newAppTables);
                                    if (editingSchemaIndex >= 0) {
                                        schemas.set(editingSchemaIndex, newApp);
                                    } else {
                                        schemas.add(newApp);
                                    }
                                    saveSchemas();
                                    changeState(State.HOME);
                                    screen.overlay = null;
                                }).start();
                            }
                            mouseWasPressed = pressed;
                            return; // consume click
                        }

                        // Check Export / Delete bounds
                        if (editingSchemaIndex >= 0) {
                            if (mx >= 110 && mx <= 190) {
                                exportApp(schemas.get(editingSchemaIndex));
                                mouseWasPressed = pressed;
                                return; // consume click
                            }
                            if (mx >= 200 && mx <= 280) {
                                screen.overlay = new PreloaderOverlay("Manipulando Disco", "Excluindo app...");
                                new Thread(() -> {
                                    AppSchema toDelete = schemas.get(editingSchemaIndex);
                                    // Delete data files
                                    for (TableSchema table : toDelete.tables) {
                                        File dataFile = new File(baseDir, toDelete.name + "_" + table.name + "_data.csv");
                                        if (dataFile.exists()) dataFile.delete();
                                    }
                                    File legacyDataFile = new File(baseDir, toDelete.name + "_data.csv");
                                    if (legacyDataFile.exists()) legacyDataFile.delete();
                                    
                                    schemas.remove(editingSchemaIndex);
                                    saveSchemas();
                                    changeState(State.HOME);
                                    screen.overlay = null;
                                }).start();
                                mouseWasPressed = pressed;
                                return; // consume click
                            }
                        }
                    }

                    yOff += topBarH; // 100
                    
                    // Scrollable content area
                    yOff += scrollY; // offset for scrolling
                    yOff += 12; // spacing

                    // Column 1: Tables
                    if (mx < leftW) {
                        if (mx >= leftW - 36 && mx <= leftW - 16 && my >= yOff + 10 && my <= yOff + 30) {
                            newAppTables.add(0, new TableSchema("Tabela " + (newAppTables.size() + 1)));
                            editingTableIdx = 0;
                            editingFieldIndex = -1;
                            mouseWasPressed = pressed;
                            return;
                        }
                        int fy = yOff + 40;
                        for (int i = 0; i < newAppTables.size(); i++) {
                            if (my >= fy && my <= fy + 30) {
                                if (editingTableIdx == i && newAppTables.size() > 1 && mx >= leftW - 54 && mx <= leftW - 32) {
                                    newAppTables.remove(i);
                                    editingTableIdx = Math.max(0, editingTableIdx - 1);
                                    editingFieldIndex = -1;
                                } else {
                                    editingTableIdx = i;
                                    editingFieldIndex = -1;
                                    builderFocus = 4; // focus table name
                                }
                                mouseWasPressed = pressed;
                                return;
                            }
                            fy += 35;
                        }
                    } // Column 2: Fields
                    else if (mx >= leftW && mx < leftW + midW) {
                        // Reset/Modo Adicionar Button
                        if (mx >= leftW + midW - 36 && mx <= leftW + midW - 16 && my >= yOff + 10 && my <= yOff + 30) {
                            editingFieldIndex = -1;
                            newFieldName = "";
                            newFieldFormula = "";
                            newFieldAutoFill = false;
                            builderFocus = 1;
                            mouseWasPressed = pressed;
                            return;
                        }
                        
                        int fy = yOff + 40;
                        TableSchema curTable = newAppTables.isEmpty() ? null : newAppTables.get(editingTableIdx);
                        if (curTable != null) {
                            for (int i = 0; i < curTable.fields.size(); i++) {
                                if (my >= fy && my <= fy + 40) {
                                    if (editingFieldIndex == i) {
                                        // Reorder/Remove bounds
                                        if (i > 0 && mx >= leftW + midW - 96 && mx <= leftW + midW - 76) {
                                            // move up
                                            FieldDef temp = curTable.fields.get(i);
                                            curTable.fields.set(i, curTable.fields.get(i - 1));
                                            curTable.fields.set(i - 1, temp);
                                            editingFieldIndex = i - 1;
                                        } else if (i < curTable.fields.size() - 1 && mx >= leftW + midW - 71 && mx <= leftW + midW - 51) {
                                            // move down
                                            FieldDef temp = curTable.fields.get(i);
                                            curTable.fields.set(i, curTable.fields.get(i + 1));
                                            curTable.fields.set(i + 1, temp);
                                            editingFieldIndex = i + 1;
                                        } else if (mx >= leftW + midW - 46 && mx <= leftW + midW - 26) {
                                            // remove
                                            curTable.fields.remove(i);
                                            editingFieldIndex = -1;
                                            newFieldName = "";
                                            newFieldFormula = "";
                                            newFieldAutoFill = false;
                                        }
                                    } else {
                                        editingFieldIndex = i;
                                        FieldDef f = curTable.fields.get(i);
                                        newFieldName = f.name;
                                        newFieldFormula = f.formula;
                                        newFieldAutoFill = f.autoFill;
                                        newFieldTypeIdx = f.type.ordinal() < TYPE_LABELS.length ? f.type.ordinal() : 2;
                                        builderFocus = 1;
                                    }
                                    mouseWasPressed = pressed;
                                    return;
                                }
                                fy += 45;
                            }
                        }
                    } // Column 3: New Field Form
                    else if (mx >= leftW + midW) {
                        int cx = leftW + midW;
                        
                        // ADD Button (not while a table name is focused)
                        if (builderFocus != 4 && mx >= cx + colW - 44 && mx <= cx + colW - 24 && my >= yOff + 10 && my <= yOff + 30) {
                            if (!newFieldName.trim().isEmpty()) {
                                TableSchema curTable = newAppTables.get(editingTableIdx);
                                FieldType t = FieldType.values()[newFieldTypeIdx];
                                if (editingFieldIndex >= 0) {
                                    curTable.fields.set(editingFieldIndex, new FieldDef(newFieldName, t, newFieldFormula, newFieldAutoFill));
                                } else {
                                    curTable.fields.add(0, new FieldDef(newFieldName, t, newFieldFormula, newFieldAutoFill));
                                }
                                editingFieldIndex = -1;
                                newFieldName = "";
                                newFieldFormula = "";
                                newFieldAutoFill = false;
                                builderFocus = 1;
                            }
                            mouseWasPressed = pressed;
                            return;
                        }
                        
                        int fy = yOff + 50;
                        // Name input bounds check
                        if (my >= fy + 10 && my <= fy + 36) {
                            builderFocus = 1;
                        }
                        fy += 50;
                        // Type Spinner bounds check
                        if (isTypeSpinnerOpen) {
                            // Dropdown open: clicks are not handled here
                            mouseWasPressed = pressed;
                            return;
                        }
                        if (my >= fy + 10 && my <= fy + 36) {
                            if (typeDropdown != null) {
                                typeDropdown.isOpen = true;
                                isTypeSpinnerOpen = true;
                            }
                            mouseWasPressed = pressed;
                            return;
                        }
                        fy += 50;
                        // Formula or Foreign Key bounds check (Field 3)
                        if (newFieldTypeIdx == 14 || newFieldTypeIdx == 15) { // FORMULA or RELATION
                            if (my >= fy + 10 && my <= fy + 36) {
                                builderFocus = 3;
                            }
                            if (newFieldTypeIdx == 14) {
                                if (mx >= cx + 20 && mx <= cx + 140 && my >= fy + 40 && my <= fy + 66) {
                                    state = State.FORMULA_EDITOR;
                                    formulaBlockManager = new FormulaBlockManager();
                                    
                                    for (TableSchema ts : newAppTables) {
                                        List<String> flist = new ArrayList<>();
                                        for (FieldDef fd : ts.fields) {
                                            if (fd.type == FieldType.INT || fd.type == FieldType.BIGINT || fd.type == FieldType.DECIMAL || fd.type == FieldType.FLOAT || fd.type == FieldType.FORMULA || fd.type == FieldType.DATE || fd.type == FieldType.TIME || fd.type == FieldType.DATETIME || fd.type == FieldType.TIMESTAMP) {
                                                flist.add(fd.name);
                                            }
                                        }
                                        if (!flist.isEmpty()) {
                                            formulaBlockManager.addTableCategory(ts.name, flist);
                                        }
                                    }
                                    formulaBlockManager.setFormulaBlocks(new ArrayList<>()); // start blank
                                    mouseWasPressed = pressed;
                                    return;
                                }
                                fy += 80;
                            } else {
                                fy += 60;
                            }
                        }
                        // AutoFill Toggle Bounds
                        if (my >= fy && my <= fy + 20 && mx >= cx + 20 && mx <= cx + 40) {
                            newFieldAutoFill = !newFieldAutoFill;
                            mouseWasPressed = pressed;
                            return;
                        }
                    }
                }
            }

            // ─── LIST ───
            if (state == State.LIST) {
                int listColW = W / 4;
                // Tabs navigation (left sidebar — y starts at 140)
                if (mx < listColW) {
                    int tabsY = 140 + sidebarScrollY;
                    for (int i = 0; i < currentApp.tables.size(); i++) {
                        if (my >= tabsY && my <= tabsY + 30) {
                            currentTableIndex = i;
                            // Reset data view states when switching tables
                            columnFilters.clear();
                            focusedFilterCol = -1;
                            selectedDataRowIndex = -1;
                            selectedDataColIndex = -1;
                            loadData();
                            
                            // Check if Gear clicked
                            if (mx >= listColW - 32 && mx <= listColW - 12 && my >= tabsY + 5 && my <= tabsY + 25) {
                                screen.overlay = new WizardOverlay();
                            }
                            
                            mouseWasPressed = pressed;
                            return;
                        }
                        tabsY += 35;
                    }
                }

                // Data area (anywhere outside the action bar of the right panel)
                if (my < 54 || my > 94 || mx < listColW) {
                    TableSchema curTable = currentApp.tables.get(currentTableIndex);
                    int rightW = W - listColW;
                    int colCW = (rightW - 76) / 2;

                    // Check column header scroll bounds & Selection Zone bounds (y 94 to 150)
                    if (my >= 94 && my <= 150) {
                        // Check scroll buttons at y 107 to 137
                        if (my >= 107 && my <= 137) {
                            if (mx >= W - 32 && mx <= W - 8) {
                                scrollX -= colCW;
                                mouseWasPressed = pressed;
                                return;
                            } else if (mx >= listColW + 8 && mx <= listColW + 32) {
                                scrollX += colCW;
                                if (scrollX > 0) {
                                    scrollX = 0;
                                }
                                mouseWasPressed = pressed;
                                return;
                            }
                        }
                        
                        // Check column selector bounds (y 94 to 150)
                        for (int i = 0; i < curTable.fields.size(); i++) {
                            int cx = listColW + 40 + (i * colCW) + scrollX;
                            if (mx >= cx && mx <= cx + colCW - 10) {
                                focusedFilterCol = i;
                                mouseWasPressed = pressed;
                                return;
                            }
                        }
                    }

                    // Horizontal Scrollbar Mouse Tracking mapping
                    int trackX = listColW + 20;
                    int trackW = W - listColW - 40;
                    if (minScrollX < 0 && my >= H - 15 && my <= H && mx >= trackX && mx <= trackX + trackW) {
                        float percent = (float) (mx - trackX) / trackW;
                        int targetScroll = -(int) (percent * -minScrollX);
                        // Lock to column multiplier grid
                        int colCW_drag = (W - listColW - 76) / 2;
                        scrollX = Math.round((float) targetScroll / colCW_drag) * colCW_drag;
                        if (scrollX > 0) {
                            scrollX = 0;
                        }
                        if (scrollX < minScrollX) {
                            scrollX = minScrollX;
                        }
                        mouseWasPressed = pressed;
                        return;
                    }

                    // Data rows & lupa click (+ selector) (y 170 to...)
                    int rowY = 170 + scrollY;
                    List<Map<String, String>> fData = getFilteredData();
                    for (int i = 0; i < fData.size(); i++) {
                        if (my >= rowY && my <= rowY + 30 && mx >= listColW + 20 && mx <= W - 20) {
                            if (mx >= listColW + 22 && mx <= listColW + 40 && my >= rowY + 6 && my <= rowY + 24) {
                                screen.overlay = new WizardOverlay(currentData.indexOf(fData.get(i)));
                            } else {
                                formData.clear();
                                formData.putAll(fData.get(i));
                                editingRowIndex = currentData.indexOf(fData.get(i));
                                formFocusIndex = 0;
                                changeState(State.FORM);
                            }
                            mouseWasPressed = pressed;
                            return;
                        }
                        rowY += 30;
                    }
                } else {
                    // inside AppBar Action buttons (y: 54 to 94)
                    int rightW = W - listColW;
                    int btnW = (rightW - 40) / 3;
                    if (btnW > 140) {
                        btnW = 140; // Max button size
                    }
                    int step = btnW + 10;

                    int btnX = listColW + 20;
                    if (mx >= btnX && mx <= btnX + btnW) {
                        // IA
                        aiDataPromptArea.value = "";
                        aiDataMessage = "";
                        changeState(State.AI_DATA);
                        return;
                    }
                    btnX += step;
                    if (mx >= btnX && mx <= btnX + btnW) {
                        // PDF
                        new Thread(() -> {
                            try {
                                TableSchema schemaTable = currentApp.tables.get(currentTableIndex);
                                FileDialog fileDialog = new FileDialog((Frame) null, "Exportar Relatório PDF", FileDialog.SAVE);
                                fileDialog.setFile(currentApp.name + "_" + schemaTable.name + "_Relatorio.pdf");
                                fileDialog.setVisible(true);

                                if (fileDialog.getFile() != null) {
                                    String path = fileDialog.getDirectory() + fileDialog.getFile();
                                    
                                    // Cria o documento PDF
                                    com.lowagie.text.Document document = new com.lowagie.text.Document();
                                    com.lowagie.text.pdf.PdfWriter.getInstance(document, new java.io.FileOutputStream(path));
                                    document.open();
                                    
                                    // Título
                                    com.lowagie.text.Font titleFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 18, com.lowagie.text.Font.BOLD);
                                    com.lowagie.text.Paragraph title = new com.lowagie.text.Paragraph("Relatório: " + currentApp.name + " - " + schemaTable.name, titleFont);
                                    title.setAlignment(com.lowagie.text.Element.ALIGN_CENTER);
                                    title.setSpacingAfter(20);
                                    document.add(title);
                                    
                                    // Tabela
                                    com.lowagie.text.pdf.PdfPTable table = new com.lowagie.text.pdf.PdfPTable(schemaTable.fields.size());
                                    table.setWidthPercentage(100);
                                    
                                    // Cabeçalhos
                                    com.lowagie.text.Font headerFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 12, com.lowagie.text.Font.BOLD);
                                    for (FieldDef field : schemaTable.fields) {
                                        com.lowagie.text.pdf.PdfPCell cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Phrase(field.name, headerFont));
                                        cell.setBackgroundColor(java.awt.Color.LIGHT_GRAY);
                                        cell.setPadding(5);
                                        table.addCell(cell);
                                    }
                                    
                                    // Linhas
                                    com.lowagie.text.Font cellFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 11, com.lowagie.text.Font.NORMAL);
                                    for (Map<String, String> rowData : getFilteredData()) {
                                        for (FieldDef field : schemaTable.fields) {
                                            String val = rowData.get(field.name);
                                            com.lowagie.text.pdf.PdfPCell cell = new com.lowagie.text.pdf.PdfPCell(new com.lowagie.text.Phrase(val != null ? val : "", cellFont));
                                            cell.setPadding(5);
                                            table.addCell(cell);
                                        }
                                    }
                                    
                                    document.add(table);
                                    document.close();
                                }
                            } catch (Exception ex) {
                            }
                        }).start();
                        return;
                    }
                    btnX += step;
                    if (mx >= btnX && mx <= btnX + btnW) {
                        // NOVO REGISTRO
                        formData.clear();
                        for (FieldDef f : currentApp.tables.get(currentTableIndex).fields) {
                            String defVal = "";
                            if (f.autoFill) {
                                if (f.type == FieldType.INT || f.type == FieldType.BIGINT) {
                                    long max = 0;
                                    for (Map<String, String> row : currentData) {
                                        try {
                                            long v = Long.parseLong(row.getOrDefault(f.name, "0"));
                                            if (v > max) {
                                                max = v;
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    defVal = String.valueOf(max + 1);
                                } else if (f.type == FieldType.DATE) {
                                    defVal = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
                                } else if (f.type == FieldType.TIME) {
                                    defVal = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
                                } else if (f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                                    defVal = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
                                } else if (f.type == FieldType.BOOLEAN) {
                                    defVal = "false";
                                }
                            }
                            formData.put(f.name, defVal);
                        }
                        editingRowIndex = -1;
                        formFocusIndex = 0;
                        changeState(State.FORM);
                        return;
                    }
                }
            } else if (state == State.FORM) {
                
                // Checar clique nos campos de entrada (pula FORMULA e AutoFill)
                int y = 110 + scrollY;
                int inputIdx = 0;
                TableSchema curTable = currentApp.tables.get(currentTableIndex);

                if (isRelationSpinnerOpen) {
                    FieldDef focusField = curTable.fields.get(formFocusIndex);
                    int dpy = 110 + scrollY + formFocusIndex * 32 + 24;
                    // Clicked inside dropdown
                    if (mx >= 150 && mx <= W - 170 && my >= dpy && my <= dpy + relationOptions.size() * 26) {
                        int optIdx = (my - dpy) / 26;
                        if (optIdx >= 0 && optIdx < relationOptions.size()) {
                            formData.put(focusField.name, relationOptions.get(optIdx));
                            recalculateFormulas(formData);
                        }
                    }
                    isRelationSpinnerOpen = false;
                    return;
                }

                if (datePickerDialog.isOpen) {
                    datePickerDialog.handleInput(input);
                    return;
                }

                if (timePickerDialog.isOpen) {
                    timePickerDialog.handleInput(input);
                    return;
                }

                int inputX = 160;
                int inputW = display.getWidth() - inputX - 40;
                
                for (FieldDef f : curTable.fields) {
                    if (f.type == FieldType.FORMULA || f.autoFill) {
                        y += 32;
                        inputIdx++;
                        continue;
                    }
                    
                    if (f.type == FieldType.BOOLEAN) {
                        if (my >= y && my <= y + 24 && mx >= inputX && mx <= inputX + 60) {
                            boolean isOn = "true".equalsIgnoreCase(formData.get(f.name)) || "sim".equalsIgnoreCase(formData.get(f.name)) || "1".equals(formData.get(f.name));
                            formData.put(f.name, isOn ? "false" : "true");
                        }
                    } else if (f.type == FieldType.DATE || f.type == FieldType.DATETIME || f.type == FieldType.TIME || f.type == FieldType.TIMESTAMP) {
                        if (my >= y && my <= y + 24 && mx >= inputX && mx <= inputX + inputW - 60) {
                            formFocusIndex = inputIdx;
                        }
                        
                        if (f.type == FieldType.DATE || f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                            if (my >= y && my <= y + 24 && mx >= inputX + inputW - 55 && mx <= inputX + inputW - 30) {
                                pickerTargetField = f.name;
                                datePickerDialog.open(inputX + inputW - 260, y + 26, formData.getOrDefault(f.name, ""));
                                datePickerDialog.onDateSelected = (val) -> {
                                    String old = formData.getOrDefault(pickerTargetField, "");
                                    if (f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                                        if (old.length() > 10) {
                                            formData.put(pickerTargetField, val + old.substring(10));
                                        } else {
                                            formData.put(pickerTargetField, val + " 00:00:00");
                                        }
                                    } else {
                                        formData.put(pickerTargetField, val);
                                    }
                                };
                                return;
                            }
                        }
                        
                        if (f.type == FieldType.TIME || f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                            if (my >= y && my <= y + 24 && mx >= inputX + inputW - 25 && mx <= inputX + inputW) {
                                pickerTargetField = f.name;
                                String initial = formData.getOrDefault(f.name, "");
                                if ((f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) && initial.length() > 11) {
                                    initial = initial.substring(11);
                                }
                                timePickerDialog.open(inputX + inputW - 200, y + 26, initial);
                                timePickerDialog.onTimeSelected = (val) -> {
                                    String old = formData.getOrDefault(pickerTargetField, "");
                                    if (f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                                        if (old.length() >= 10) {
                                            formData.put(pickerTargetField, old.substring(0, 10) + " " + val);
                                        } else {
                                            formData.put(pickerTargetField, "01/01/2026 " + val);
                                        }
                                    } else {
                                        formData.put(pickerTargetField, val);
                                    }
                                };
                                return;
                            }
                        }
                    } else {
                        if (my >= y && my <= y + 24 && mx >= 150 && mx <= display.getWidth() - 40) {
                            formFocusIndex = inputIdx;
                            if (f.type == FieldType.RELATION || f.type == FieldType.ENUM) {
                                isRelationSpinnerOpen = true;
                                loadRelationOptions(f.formula);
                            }
                        }
                    }
                    y += 32;
                    inputIdx++;
                }

                // Botão Salvar
                if (my >= H - 40 && my <= H - 10 && mx >= W - 150 && mx <= W - 20) {
                    recalculateFormulas(formData);
                    if (editingRowIndex >= 0) {
                        currentData.set(editingRowIndex, new LinkedHashMap<>(formData));
                    } else {
                        currentData.add(new LinkedHashMap<>(formData));
                    }
                    saveData();
                    changeState(State.LIST);
                }
                
                // Botão Excluir
                if (editingRowIndex >= 0 && my >= H - 40 && my <= H - 10 && mx >= 20 && mx <= 120) {
                    currentData.remove(editingRowIndex);
                    saveData();
                    changeState(State.LIST);
                }
                
                // Exportar PDF (Isolado)
                if (editingRowIndex >= 0 && my >= H - 40 && my <= H - 10 && mx >= W - 290 && mx <= W - 160) {
                    new Thread(() -> {
                        try {
                            TableSchema exportTable = currentApp.tables.get(currentTableIndex);
                            FileDialog fileDialog = new FileDialog((Frame) null, "Exportar Registro PDF", FileDialog.SAVE);
                            fileDialog.setFile(currentApp.name + "_Registro.pdf");
                            fileDialog.setVisible(true);
                            if (fileDialog.getFile() != null) {
                                String path = fileDialog.getDirectory() + fileDialog.getFile();
                                com.lowagie.text.Document document = new com.lowagie.text.Document();
                                com.lowagie.text.pdf.PdfWriter.getInstance(document, new java.io.FileOutputStream(path));
                                document.open();
                                
                                com.lowagie.text.Font titleFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 18, com.lowagie.text.Font.BOLD);
                                com.lowagie.text.Paragraph title = new com.lowagie.text.Paragraph("Registro Isolado: " + currentApp.name, titleFont);
                                title.setAlignment(com.lowagie.text.Element.ALIGN_CENTER);
                                title.setSpacingAfter(20);
                                document.add(title);
                                
                                com.lowagie.text.Font boldFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 12, com.lowagie.text.Font.BOLD);
                                com.lowagie.text.Font normalFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 12, com.lowagie.text.Font.NORMAL);
                                
                                for (FieldDef field : curTable.fields) {
                                    String val = formData.get(field.name);
                                    if (val == null) val = "";
                                    com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph();
                                    paragraph.add(new com.lowagie.text.Chunk(field.name + ": ", boldFont));
                                    paragraph.add(new com.lowagie.text.Chunk(val, normalFont));
                                    paragraph.setSpacingAfter(10);
                                    document.add(paragraph);
                                }
                                document.close();
                            }
                        } catch (Exception ex) {
                        }
                    }).start();
                    return;
                }
            }
        }
    }
}
