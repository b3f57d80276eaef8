package com.telrolin.app.appbuilder;

import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.input.TextArea;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppBuilderApp implements Application, AiActionReceiver {

    private Display display;
    private Input input;
        private enum State { HOME, BUILDER, LIST, FORM, AI_BUILDER, AI_DATA, IMPORT, FORMULA_EDITOR }
    private State state = State.HOME;

        private TextArea aiBuilderPromptArea = new TextArea(0,0,0,0);
    private com.telrolin.ui.widget.layout.Scrollbar aiBuilderSb;

        private TextArea aiDataPromptArea = new TextArea(0,0,0,0);

    enum FieldType {
        INT, BIGINT, DECIMAL, FLOAT,
        VARCHAR, TEXT, CHAR, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION
    }

    static class FieldDef {
        String name; FieldType type; String formula = ""; boolean autoFill = false;
        FieldDef(String n, FieldType t, String f) { name=n; type=t; formula=f; }
        FieldDef(String n, FieldType t, String f, boolean af) { name=n; type=t; formula=f; autoFill=af; }
    }

        static class TableSchema {
        String name; List<FieldDef> fields = new ArrayList<>();
        TableSchema(String n) { name = n; }
    }

        static class AppSchema {
        String name; List<TableSchema> tables = new ArrayList<>();
    }

    private List<AppSchema> schemas = new ArrayList<>();
    private AppSchema currentApp = null;
    private int currentTableIndex = 0;

            private List<Map<String, String>> currentData = new ArrayList<>();

    private int scrollY = 0;
    private int scrollX = 0;
    private int minScrollX = 0;
    private int sidebarScrollY = 0;
    private com.telrolin.ui.widget.layout.Scrollbar sidebarSb;
        private com.telrolin.ui.widget.layout.Scrollbar dataSb;
    private com.telrolin.ui.widget.layout.Scrollbar homeSb;
    private com.telrolin.ui.widget.layout.Scrollbar builderSb;
    private com.telrolin.ui.widget.layout.Scrollbar formSb;
        private com.telrolin.ui.widget.layout.Scrollbar aiDataSb;

        private List<TableSchema> newAppTables = new ArrayList<>();
    private int editingTableIdx = 0;
    
    private int newFieldTypeIdx = 0; private boolean mouseWasPressed = false;
    private boolean isTypeSpinnerOpen = false;

    private com.telrolin.ui.widget.input.Dropdown typeDropdown = null;

        private void importApp(java.io.File f) {
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f))) {
            String header = br.readLine();
            boolean isV2 = "AURAPP_V2".equals(header);
            if (!"AURAPP_V1".equals(header) && !isV2) return;
            String nameLine = br.readLine();
            if (!nameLine.startsWith("NAME:")) return;
            String name = nameLine.substring(5);
            
            AppSchema s = new AppSchema();
            s.name = name;
            
            java.util.Map<String, List<java.util.Map<String, String>>> tablesData = new java.util.LinkedHashMap<>();

            if (isV2) {
                String tablesLine = br.readLine();
                if (!tablesLine.startsWith("TABLES:")) return;
                String[] tableNames = tablesLine.substring(7).split("\\|");
                
                for (String tName : tableNames) {
                    TableSchema ts = new TableSchema(tName);
                    s.tables.add(ts);
                    
                    String fieldsLine = br.readLine();
                    if (fieldsLine != null && fieldsLine.startsWith("TABLE_" + tName + "_FIELDS:")) {
                        String fieldsStr = fieldsLine.substring(("TABLE_" + tName + "_FIELDS:").length());
                        if (!fieldsStr.isEmpty()) {
                            String[] parts = fieldsStr.split(";;");
                            for (String p : parts) {
                                String[] fd = p.split("::");
                                if (fd.length >= 2) {
                                    FieldType t; try { t = FieldType.valueOf(fd[1]); } catch(Exception e) { t = FieldType.TEXT; }
                                    String form = fd.length > 2 ? fd[2] : "";
                                    boolean auto = fd.length > 3 && "true".equals(fd[3]);
                                    ts.fields.add(new FieldDef(fd[0], t, form, auto));
                                }
                            }
                        }
                    }
                    
                    String dataStart = br.readLine();
                    if (!("TABLE_" + tName + "_DATA_START").equals(dataStart)) continue;
                    
                    List<java.util.Map<String, String>> importedData = new ArrayList<>();
                    String line;
                    while ((line = br.readLine()) != null && !("TABLE_" + tName + "_DATA_END").equals(line)) {
                        String[] parts = line.split(";;", -1);
                        java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                        for (int i = 0; i < ts.fields.size(); i++) {
                            row.put(ts.fields.get(i).name, i < parts.length ? parts[i] : "");
                        }
                        importedData.add(row);
                    }
                    tablesData.put(tName, importedData);
                }
            } else {
                TableSchema ts = new TableSchema("Principal");
                s.tables.add(ts);
                String fieldsLine = br.readLine();
                if (!fieldsLine.startsWith("FIELDS:")) return;
                String fieldsStr = fieldsLine.substring(7);
                if (!fieldsStr.isEmpty()) {
                    String[] parts = fieldsStr.split(";;");
                    for (String p : parts) {
                        String[] fd = p.split("::");
                        if (fd.length >= 2) {
                            FieldType t; try { t = FieldType.valueOf(fd[1]); } catch(Exception e) { t = FieldType.TEXT; }
                            String form = fd.length > 2 ? fd[2] : "";
                            boolean auto = fd.length > 3 && "true".equals(fd[3]);
                            ts.fields.add(new FieldDef(fd[0], t, form, auto));
                        }
                    }
                }
                
                String dataStart = br.readLine();
                if ("DATA_START".equals(dataStart)) {
                    List<java.util.Map<String, String>> importedData = new ArrayList<>();
                    String line;
                    while ((line = br.readLine()) != null && !"DATA_END".equals(line)) {
                        String[] parts = line.split(";;", -1);
                        java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                        for (int i = 0; i < ts.fields.size(); i++) {
                            row.put(ts.fields.get(i).name, i < parts.length ? parts[i] : "");
                        }
                        importedData.add(row);
                    }
                    tablesData.put("Principal", importedData);
                }
            }
            
                        for(int i=0; i<schemas.size(); i++) {
                if(schemas.get(i).name.equals(s.name)) { schemas.remove(i); break; }
            }
            schemas.add(s);
            saveSchemas();
            
                        currentApp = s;
            
                        for(int i=0; i<s.tables.size(); i++) {
                currentTableIndex = i;
                currentData = tablesData.getOrDefault(s.tables.get(i).name, new java.util.ArrayList<>());
                saveData();
            }
            currentTableIndex = 0;
            currentApp = null;
            currentData.clear();
        } catch (Exception e) {}
    }

    private void handleInput(Input in) { this.input = in;
        int scroll = 0; if (typeDropdown == null || !typeDropdown.isOpen) {
            scroll = input.getMouseScroll(); if (scroll != 0) { if (state == State.LIST && input.getMouseX() < display.getWidth()/4) { sidebarScrollY -= scroll * 30; }
                else if (state == State.LIST && input.isKeyPressed(16)) {
                    int listColW = display.getWidth()/4;
                    int rightW = display.getWidth() - listColW;
                    int colW = (rightW - 76) / 2;
                    scrollX = (int)(scrollX - Math.signum(scroll) * colW);
                    if (scrollX > 0) scrollX = 0;
                    if (scrollX < minScrollX) scrollX = minScrollX;
                }
                else if (input.isKeyPressed(16)) scrollX -= scroll * 30; else scrollY -= scroll * 30; }
        }
        
        int minScrollY = 0;
        int H = display.getHeight();
        if (state == State.HOME) {
            int sidebarW = 160; int gridW = display.getWidth() - sidebarW - 20;
            int cellW = 120; int cellH = 120; int ncols = Math.max(1, gridW / cellW); int rows = (int)Math.ceil(schemas.size() / (float)Math.max(1, ncols));
            minScrollY = Math.min(0, H - (70 + rows * cellH + 50));
        } else if (state == State.LIST && currentApp != null) {
            minScrollY = Math.min(0, H - (170 + getFilteredData().size() * 30 + 45));
        } else if (state == State.FORM && currentApp != null) {
            minScrollY = Math.min(0, H - (110 + currentApp.tables.get(currentTableIndex).fields.size() * 32 + 80));
        } else if (state == State.BUILDER) {
            int c1 = 110 + newAppTables.size() * 40;
            int c2 = 110 + (newAppTables.isEmpty() ? 0 : newAppTables.get(editingTableIdx).fields.size() * 45);
            int c3 = 460;
            int maxH = Math.max(c1, Math.max(c2, c3)) + 250;
            minScrollY = Math.min(0, H - maxH);
        } else if (state == State.AI_BUILDER) {
            int promptH = 100;
            if (aiBuilderPromptArea != null) {
                promptH = Math.max(100, aiBuilderPromptArea.getMaxScroll() + aiBuilderPromptArea.Height);
            }
            minScrollY = Math.min(0, H - (400 + promptH));
        } else if (state == State.AI_DATA) {
            int promptH = 100;
            if (aiDataPromptArea != null) {
                promptH = Math.max(100, aiDataPromptArea.getMaxScroll() + aiDataPromptArea.Height);
            }
            minScrollY = Math.min(0, H - (300 + promptH));
        } else if (state == State.IMPORT) {
            minScrollY = Math.min(0, H - 400);
        }

        if (scrollY < minScrollY) scrollY = minScrollY;
        if (scrollY > 0) scrollY = 0;

        if (state == State.LIST && currentApp != null) {
            int maxSidebar = 100 + currentApp.tables.size() * 35;
            int minSidebar = Math.min(0, H - (maxSidebar + 50));
            if (sidebarScrollY < minSidebar) sidebarScrollY = minSidebar;
            if (sidebarScrollY > 0) sidebarScrollY = 0;
            
            int listColW = display.getWidth()/4;
            sidebarSb = new com.telrolin.ui.widget.layout.Scrollbar(listColW - 10, 54, 10, H - 54, -sidebarScrollY, -minSidebar);
            sidebarSb.handleInput(in);
            sidebarScrollY = -sidebarSb.scrollOffset;

            dataSb = new com.telrolin.ui.widget.layout.Scrollbar(display.getWidth() - 10, 150, 10, H - 195, -scrollY, -minScrollY);
            dataSb.handleInput(in);
            scrollY = -dataSb.scrollOffset;
        } else if (state == State.HOME) {
            homeSb = new com.telrolin.ui.widget.layout.Scrollbar(display.getWidth() - 10, 70, 10, H - 70, -scrollY, -minScrollY);
            homeSb.handleInput(in);
            scrollY = -homeSb.scrollOffset;
        } else if (state == State.BUILDER) {
            builderSb = new com.telrolin.ui.widget.layout.Scrollbar(display.getWidth() - 10, 100, 10, H - 100, -scrollY, -minScrollY);
            builderSb.handleInput(in);
            scrollY = -builderSb.scrollOffset;
        } else if (state == State.AI_BUILDER) {
            aiBuilderSb = new com.telrolin.ui.widget.layout.Scrollbar(display.getWidth() - 10, 100, 10, H - 100, -scrollY, -minScrollY);
            aiBuilderSb.handleInput(in);
            scrollY = -aiBuilderSb.scrollOffset;
            if (aiBuilderPromptArea != null) aiBuilderPromptArea.handleInput(in);
        } else if (state == State.FORM && currentApp != null) {
            formSb = new com.telrolin.ui.widget.layout.Scrollbar(display.getWidth() - 10, 100, 10, H - 100 - 46, -scrollY, -minScrollY);
            formSb.handleInput(in);
            scrollY = -formSb.scrollOffset;
        } else if (state == State.AI_DATA) {
            aiDataSb = new com.telrolin.ui.widget.layout.Scrollbar(display.getWidth() - 10, 100, 10, H - 100, -scrollY, -minScrollY);
            aiDataSb.handleInput(in);
            scrollY = -aiDataSb.scrollOffset;
            if (aiDataPromptArea != null) aiDataPromptArea.handleInput(in);
        }

        if (typeDropdown != null && state == State.BUILDER) {
            typeDropdown.handleInput(in);
            isTypeSpinnerOpen = typeDropdown.isOpen;
            if (typeDropdown.SelectionIndex > 0) newFieldTypeIdx = typeDropdown.SelectionIndex - 1;
        } else if (typeDropdown != null) {
            typeDropdown.isOpen = false;
            if (com.telrolin.ui.widget.input.Dropdown.activeDropdown == typeDropdown) {
                com.telrolin.ui.widget.input.Dropdown.activeDropdown = null;
            }
        }

        handleMouse();
        handleKeyboard();
        mouseWasPressed = input.isMousePressed();

        if (state == State.LIST && currentApp != null) {
            int W = display.getWidth(); TableSchema curTable = currentApp.tables.get(currentTableIndex);
            int listColW = W/4; int rightW = W - listColW; int colW = (rightW - 76) / 2;
            minScrollX = Math.min(0, rightW - 76 - colW * curTable.fields.size());
            if (scrollX < minScrollX) scrollX = minScrollX; if (scrollX > 0) scrollX = 0;
        }
    }

}
