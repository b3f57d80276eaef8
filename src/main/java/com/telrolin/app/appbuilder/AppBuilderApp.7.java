package com.telrolin.app.appbuilder;

import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.SchemaFieldRow;
import com.telrolin.ui.widget.display.SchemaSidebarList;
import com.telrolin.ui.widget.display.StatusBadge;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.CheckBox;
import com.telrolin.ui.widget.input.DatePickerDialog;
import com.telrolin.ui.widget.input.Dropdown;
import com.telrolin.ui.widget.input.Switch;
import com.telrolin.ui.widget.input.TimePickerDialog;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;
import com.telrolin.ui.widget.navigation.MenuList;
import com.telrolin.ui.widget.navigation.SidebarPanel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppBuilderApp implements Application, AiActionReceiver{
    private Display display;
    private Input input;

    static enum FieldType { INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR,
                             BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION }

    static class FieldDef {
        String name;
        FieldType type;
        String formula = ""; 
        boolean autoFill = false;

        FieldDef(String name, FieldType type, String formula, boolean autoFill) {
            this.name = name;
            this.type = type;
            this.formula = formula;
            this.autoFill = autoFill;
        }
        FieldDef(String name, FieldType type, String formula) {
            this(name, type, formula, false);
        }
    }

    static class TableSchema {
        String name;
        List<FieldDef> fields = new ArrayList<>();

        TableSchema(String name) {
            this.name = name;
        }
    }

    private AppSchema currentApp = null;
    private int currentTableIndex = 0;
    private int scrollY = 0;
    private Scrollbar builderSb, formSb;
    private String newAppName = "";
    private List<TableSchema> newAppTables = new ArrayList<>();
    private int editingTableIdx = 0;
    private String newFieldName = "";
    private int newFieldTypeIdx = 0;
    private String newFieldFormula = "";
    private int builderFocus = 0;
    private boolean newFieldAutoFill = false;
    private int editingSchemaIndex = -1;
    private int editingFieldIndex = -1;
    private Map<String, String> formData = new LinkedHashMap<>();
    private int formFocusIndex = 0;
    private int editingRowIndex = -1; 
    private boolean isTypeSpinnerOpen = false;
    private Dropdown typeDropdown = null;
    private boolean isRelationSpinnerOpen = false;
    private List<String> relationOptions = new ArrayList<>();

    private DatePickerDialog datePickerDialog = new DatePickerDialog();
    private TimePickerDialog timePickerDialog = new TimePickerDialog();


    private void drawForm(int W, int H) {
        drawBackButton();
        new Label(120, 84, W - 130, editingRowIndex >= 0 ? "Editar Registro" : "Novo Registro") {{
            fontStyle = 1; fontSize = 13; color = Theme.TEXT_PRIMARY;
        }}.render(display);
        Divider.horizontal(0, 96, W).render(display);
        display.setClip(0, 97, W, H - 46);
        int y = 110 + scrollY;
        int inputIdx = 0;
        int inputX = 160;
        int inputW = W - inputX - 40;
        TableSchema curTable = currentApp.tables.get(currentTableIndex);
        for (FieldDef f : curTable.fields) {
            // Label
            String lbl = f.name.length() > 18 ? f.name.substring(0, 16) + "…" : f.name;
                        String lblf = lbl; int yf = y;
            new Label(20, yf + 16, 130, lblf) {{ fontStyle = 1; fontSize = 11; color = Theme.TEXT_MUTED; }}.render(display);
            
            int[] tc = getTypeColor(f.type);
            String userTypeName = "";
            switch(f.type) {
                case INT: case BIGINT: case DECIMAL: case FLOAT: userTypeName = "NÚMERO"; break;
                case VARCHAR: case TEXT: case CHAR: userTypeName = "TEXTO"; break;
                case BOOLEAN: userTypeName = "SIM/NÃO"; break;
                case DATE: case TIME: case DATETIME: case TIMESTAMP: userTypeName = "DATA/HORA"; break;
                case RELATION: userTypeName = "RELAÇÃO"; break;
                case ENUM: userTypeName = "OPÇÕES"; break;
                default: userTypeName = f.type.name(); break;
            }
            
            StatusBadge typeBadge = new StatusBadge(20, y + 20, userTypeName);
            typeBadge.bgColor = tc;
            typeBadge.fgColor = Theme.TEXT_PRIMARY;
            typeBadge.padX = 3;
            typeBadge.padY = 2;
            typeBadge.arc = 3;
            typeBadge.fontSize = 8;
            typeBadge.render(display);

            String val = formData.getOrDefault(f.name, "");
            
            if (f.type == FieldType.FORMULA) {
                // Formula: mostra o resultado calculado automaticamente (badge acinzentado)
                new Panel(inputX, y, inputW, 24) {{
                    radius = 6;
                    color = new int[]{32, 32, 42};   // bg card suave
                    alpha = 255; bordered = false;
                }}.render(display);
                String fval = val + "  (Auto)";
                int fy = y;
                new Label(inputX + 8, fy + 16, inputW - 16, fval) {{
                    fontStyle = 2; fontSize = 11; color = Theme.TEXT_MUTED;
                }}.render(display);
            } else if (f.autoFill) {
                // Auto-preenchido: readonly verde
                new Panel(inputX, y, inputW, 24) {{
                    radius = 6; color = new int[]{28, 38, 28};  // bg verde escuro
                    alpha = 255; bordered = false;
                }}.render(display);
                String afval = "↺ " + val;
                int afy = y;
                new Label(inputX + 8, afy + 16, inputW - 16, afval) {{
                    fontSize = 11; color = new int[]{80, 200, 100};  // verde suave
                }}.render(display);
            } else if (f.type == FieldType.BOOLEAN) {
                boolean isOn = "true".equalsIgnoreCase(val) || "sim".equalsIgnoreCase(val) || "1".equals(val);
                Switch sw = new Switch(inputX, y, isOn ? "Sim" : "Não", isOn);
                sw.render(display);
            } else if (f.type == FieldType.DATE || f.type == FieldType.DATETIME || f.type == FieldType.TIME || f.type == FieldType.TIMESTAMP) {
                drawInputBox(display, inputX, y, inputW - 60, 24, val, "", formFocusIndex == inputIdx);
                if (f.type == FieldType.DATE || f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                    Button btnCal = new Button();
                    btnCal.Left = inputX + inputW - 55; btnCal.Top = y; btnCal.Width = 25; btnCal.Height = 24;
                    btnCal.Text = "📅"; btnCal.BackgroundColor = new int[]{40,40,50}; btnCal.TextColor = new int[]{255,255,255}; btnCal.Shape = 1;
                    btnCal.render(display);
                }
                if (f.type == FieldType.TIME || f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                    Button btnTime = new Button();
                    btnTime.Left = inputX + inputW - 25; btnTime.Top = y; btnTime.Width = 25; btnTime.Height = 24;
                    btnTime.Text = "⏰"; btnTime.BackgroundColor = new int[]{40,40,50}; btnTime.TextColor = new int[]{255,255,255}; btnTime.Shape = 1;
                    btnTime.render(display);
                }
            } else {
                // Normal input box (inclui RELATION)
                drawInputBox(display, inputX, y, inputW, 24, val, "", formFocusIndex == inputIdx);
            }

            // Separador
            Divider fieldSep = Divider.horizontal(0, y + 32, W);
            fieldSep.alpha = 70;
            fieldSep.render(display);

            y += 32; inputIdx++;
        }

        // Dropdown de Relação
        if (isRelationSpinnerOpen) {
            int dpy = 110 + scrollY + formFocusIndex * 32 + 24;
            int listSize = relationOptions.size();
            MenuList menu = new MenuList(inputX, dpy + 4, W - inputX - 30);
            menu.itemHeight = 26;
            menu.bgColor = new int[]{22, 22, 32};
            for (String opt : relationOptions) menu.addItem(opt);
            new Panel(inputX, dpy, W - inputX - 30, listSize * 26 + 8) {{
                radius = 8; color = new int[]{22, 22, 32}; alpha = 235;
            }}.render(display);
            int rhIdx = -1;
            for (int i = 0; i < listSize; i++) {
                boolean rh = input.getMouseX() >= inputX && input.getMouseY() >= dpy + i * 26 + 4 && input.getMouseY() < dpy + (i + 1) * 26 + 4;
                if (rh) rhIdx = i;
            }
            menu.render(display, rhIdx);
        }

        display.setClip(0, 0, W, H);
        if (formSb != null) formSb.render(display);

        // Action BG
        SidebarPanel actionBar = new SidebarPanel(0, H - 46, W, 46);
        actionBar.drawBorder = false; actionBar.drawTop = true;
        actionBar.render(display);

        boolean hs = input.getMouseX() >= W - 150 && input.getMouseX() <= W - 20
                  && input.getMouseY() >= H - 40 && input.getMouseY() <= H - 10;
        Button saveBtn = new Button();
        saveBtn.Left = W - 150; saveBtn.Top = H - 40; saveBtn.Width = 130; saveBtn.Height = 30;
        saveBtn.Text = "✓ Salvar";
        saveBtn.BackgroundColor = new int[]{ hs ? 50 : Theme.GREEN[0], hs ? 200 : Theme.GREEN[1], hs ? 80 : Theme.GREEN[2] };
        saveBtn.TextColor = Theme.TEXT_PRIMARY;
        saveBtn.Shape = 1; saveBtn.FontSize = 12;
        saveBtn.render(display);

        if (editingRowIndex >= 0) {
            boolean hd = input.getMouseX() >= 20 && input.getMouseX() <= 120
                      && input.getMouseY() >= H - 40 && input.getMouseY() <= H - 10;
            Button delBtn = new Button();
            delBtn.Left = 20; delBtn.Top = H - 40; delBtn.Width = 100; delBtn.Height = 30;
            delBtn.Text = "🗑 Excluir";
            delBtn.BackgroundColor = new int[]{ hd ? Theme.RED[0]+30 : Theme.RED[0], hd ? Theme.RED[1]+30 : Theme.RED[1], hd ? Theme.RED[2]+30 : Theme.RED[2] };
            delBtn.TextColor = Theme.TEXT_PRIMARY;
            delBtn.Shape = 1; delBtn.FontSize = 12;
            delBtn.render(display);

            boolean hx = input.getMouseX() >= W - 290 && input.getMouseX() <= W - 160
                      && input.getMouseY() >= H - 40 && input.getMouseY() <= H - 10;
            Button expBtn = new Button();
            expBtn.Left = W - 290; expBtn.Top = H - 40; expBtn.Width = 130; expBtn.Height = 30;
            expBtn.Text = "📄 Exportar PDF";
            expBtn.BackgroundColor = new int[]{ hx ? 60 : 40, hx ? 60 : 40, hx ? 70 : 50 };
            expBtn.TextColor = Theme.TEXT_PRIMARY;
            expBtn.Shape = 1; expBtn.FontSize = 12;
            expBtn.render(display);
        }

        // Diálogos de data/hora por cima de tudo
        if (datePickerDialog != null) datePickerDialog.render(display);
        if (timePickerDialog != null) timePickerDialog.render(display);
    }


    // ================================================================
    //  BUILDER (SCHEMA EDITOR)
    // ================================================================

    private void drawBuilder(int W, int H) {
        int topBarH = 36;
        int yOff = 64;
        int colW = W / 3;
        int mx = input.getMouseX(), my = input.getMouseY();

        yOff += topBarH;

        display.setClip(0, 108, W, H - 116);
        yOff += scrollY;

        new Panel(8, 108, colW - 16, H - 116) {{ radius = 12; bordered = false; color = Theme.BG_SURFACE; }}.render(display);
        new Panel(colW + 8, 108, colW - 16, H - 116) {{ radius = 12; bordered = false; color = Theme.BG_SURFACE; }}.render(display);
        new Panel(colW * 2 + 8, 108, colW - 24, H - 116) {{ radius = 12; bordered = false; color = Theme.BG_SURFACE; }}.render(display);

        // --- Coluna 1: TABELAS ---
        yOff += 12; // padding topo
        new Label(20, yOff + 14, colW - 40, "TABELAS") {{ fontStyle = 1; fontSize = 9; color = Theme.TEXT_MUTED; }}.render(display);
        boolean hAddT = mx >= colW - 36 && mx <= colW - 16 && my >= yOff + 10 && my <= yOff + 30;
        new Button(colW - 36, yOff + 10, 20, 20, "+",
            new int[]{hAddT ? Theme.ACCENT[0]+15 : Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]},
            new int[]{255,255,255}) {{ arc = 4; fontSize = 14; fontStyle = 1; }}.render(display);

        Divider.horizontal(0, yOff + 34, colW - 2).render(display);

        int tableListY = yOff + 40;
        SchemaSidebarList tableList = new SchemaSidebarList(16, tableListY, colW - 32);
        tableList.rowHeight = 35;
        for (TableSchema t : newAppTables) tableList.rowLabels.add(t.name);
        tableList.activeIndex = editingTableIdx;
        tableList.hoveredIndex = tableList.rowIndexAt(mx, my);
        tableList.render(display);

        // --- Coluna 2: CAMPOS ---
        new Label(colW + 20, yOff + 14, colW - 40, "CAMPOS") {{ fontStyle = 1; fontSize = 9; color = Theme.TEXT_MUTED; }}.render(display);
        boolean hAddF2 = mx >= colW*2 - 36 && mx <= colW*2 - 16 && my >= yOff + 10 && my <= yOff + 30;
        new Button(colW*2 - 36, yOff + 10, 20, 20, "+",
            new int[]{hAddF2 ? Theme.ACCENT[0]+15 : Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]},
            new int[]{255,255,255}) {{ arc = 4; fontSize = 14; fontStyle = 1; }}.render(display);

        Divider.horizontal(colW + 2, yOff + 34, colW - 4).render(display);

        TableSchema curTable = newAppTables.isEmpty() ? null : newAppTables.get(editingTableIdx);
        if (curTable != null) {
            int fy2 = yOff + 40;
            for (int i = 0; i < curTable.fields.size(); i++) {
                FieldDef f = curTable.fields.get(i);
                boolean act = editingFieldIndex == i;
                boolean fh = mx >= colW && mx < colW*2 && my >= fy2 && my < fy2 + 40;

                SchemaFieldRow fieldRow = new SchemaFieldRow(colW + 16, fy2, colW - 32, 40, f.name, f.type.name(), getTypeColor(f.type));
                fieldRow.active = act;
                fieldRow.hovered = fh && !act;
                fieldRow.showReorderUp = i > 0;
                fieldRow.showReorderDown = i < curTable.fields.size() - 1;
                fieldRow.render(display);

                fy2 += 45;
            }
        }


        // --- Coluna 3: EDITOR ---
        new Label(colW*2 + 20, yOff + 14, colW - 40, builderFocus == 4 ? "CONFIG. TABELA" : "CONFIG. CAMPO") {{ 
            fontStyle = 1; fontSize = 9; color = Theme.TEXT_MUTED; 
        }}.render(display);
        if (builderFocus != 4) {
            boolean hSaveF = mx >= colW*3 - 44 && mx <= colW*3 - 24 && my >= yOff + 10 && my <= yOff + 30;
            new Label(colW*3 - 44, yOff + 10, 20, "") {{
                iconName = "save"; centered = true;  Height = 20;
                fontSize = 14; color = hSaveF ? new int[]{70, 235, 95} : Theme.GREEN;
            }}.render(display);
        }

        Divider.horizontal(colW*2 + 2, yOff + 34, W - colW*2 - 2).render(display);

        int fy3 = yOff + 50;
        if (builderFocus == 4 && curTable != null) {
            // --- Modo Tabela Selecionada ---
            new Label(colW*2 + 20, fy3, colW - 40, "Nome da Tabela:") {{ fontSize = 11; color = Theme.TEXT_MUTED; }}.render(display);
            drawInputBox(display, colW*2 + 20, fy3 + 10, colW - 40, 26, curTable.name, "", true);
        } else {
            // --- Modo Campo ---
            new Label(colW*2 + 20, fy3, colW - 40, "Nome do Campo:") {{ fontSize = 11; color = Theme.TEXT_MUTED; }}.render(display);
            drawInputBox(display, colW*2 + 20, fy3 + 10, colW - 40, 26, newFieldName, "", builderFocus == 1);
            fy3 += 50;

            new Label(colW*2 + 20, fy3, colW - 40, "Tipo:") {{ fontSize = 11; color = Theme.TEXT_MUTED; }}.render(display);
            if (typeDropdown == null) {
                typeDropdown = new Dropdown();
                for (String lbl : TYPE_LABELS) typeDropdown.Elements.add(lbl);
            }
            typeDropdown.Left = colW*2 + 20; typeDropdown.Top = fy3 + 10; typeDropdown.Width = colW - 40; typeDropdown.Height = 26;
            typeDropdown.BackgroundColor = new int[]{28, 28, 38}; typeDropdown.TextColor = new int[]{255, 255, 255};
            typeDropdown.AccentColor = Theme.ACCENT;
            typeDropdown.SelectionIndex = Math.min(newFieldTypeIdx, TYPE_LABELS.length - 1) + 1;
            typeDropdown.Selection = TYPE_LABELS[typeDropdown.SelectionIndex - 1];
            typeDropdown.isOpen = isTypeSpinnerOpen;
            typeDropdown.MaxVisibleItems = 6;
            typeDropdown.minListY = 100;
            fy3 += 50;

            if (newFieldTypeIdx == 14 || newFieldTypeIdx == 15) {
                String formulaLabel = newFieldTypeIdx == 14 ? "Fórmula:" : "Tabela.Coluna:";
                new Label(colW*2 + 20, fy3, colW - 40, formulaLabel) {{ fontSize = 11; color = Theme.TEXT_MUTED; }}.render(display);
                drawInputBox(display, colW*2 + 20, fy3 + 10, colW - 40, 26, newFieldFormula, "", builderFocus == 3);
                if (newFieldTypeIdx == 14) {
                    boolean hovBlocks = mx >= colW*2 + 20 && mx <= colW*2 + 140 && my >= fy3 + 40 && my <= fy3 + 66;
                    Button visBtn = new Button(colW*2 + 20, fy3 + 40, 110, 24, "Visual",
                            hovBlocks ? Theme.SURFACE_HOVER : Theme.TEXT_MUTED, Theme.TEXT_PRIMARY);
                    visBtn.iconName = "ide";
                    visBtn.Shape = 1;
                    visBtn.FontSize = 10;
                    visBtn.render(display);
                    fy3 += 80;
                } else { fy3 += 60; }
            }

            CheckBox autoFillBox = new CheckBox(colW*2 + 20, fy3, "Auto-preencher");
            autoFillBox.Checked = newFieldAutoFill;
            autoFillBox.render(display);
            
            // Dropdown overlays other content
            typeDropdown.render(display);
        }

        display.clearClip();

        // Header Global Superior
        Theme.drawWindowHeader(display, editingSchemaIndex >= 0 ? "Editar App" : "Novo App", true);

        // Barra de Topo
        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 54, W, 46);
        Divider.horizontal(0, 99, W).render(display);

        drawBackButton();

        int inputX, inputW;
        if (editingSchemaIndex < 0) {
            // Criando do zero: largura fixa
            inputX = 110;
            inputW = W - 140 - inputX;
        } else {
            // Editando opcao: Input ajustado ao tamanho do nome
            String txt = newAppName.isEmpty() ? "Nome do App..." : newAppName;
            inputW = Math.max(100, txt.length() * 8 + 20);
            inputX = W - 140 - inputW;
            if (inputX < 290) { inputX = 290; inputW = W - 140 - 290; } 
        }

        drawInputBox(display, inputX, 64, inputW, 26, newAppName, "Nome do App...", builderFocus == 0);

        // Botão Salvar (Direita)
        boolean hSave = mx >= W - 120 && mx <= W - 20 && my >= 64 && my <= 94;
        new Button(W - 120, 64, 100, 26, "Salvar",
            new int[]{hSave ? 45 : 30, hSave ? 55 : 40, hSave ? 45 : 30},
            Theme.GREEN
        ) {{ arc = 7; fontSize = 11; fontStyle = 1; }}.render(display);

        // Botões de Gestão (Esquerda do Input)
        if (editingSchemaIndex >= 0) {
            // Botão Exportar (Azul/Ciano)
            boolean hExp = mx >= 110 && mx <= 190 && my >= 64 && my <= 94;
            new Button(110, 64, 80, 30, "Export",
                new int[]{hExp ? 45 : 30, hExp ? 45 : 30, hExp ? 55 : 40},
                new int[]{80, 160, 255} // Azul Ciano
            ) {{ arc = 8; fontSize = 11; }}.render(display);

            // Botão Apagar (Vermelho)
            boolean hDel = mx >= 200 && mx <= 280 && my >= 64 && my <= 94;
            new Button(200, 64, 80, 30, "Apagar",
                hDel ? new int[]{255, 110, 110} : Theme.RED,
                new int[]{255,255,255}
            ) {{ iconName = "close"; }}.render(display);
        }

        // Scrollbar global para app builder (fora do clip para não ser clipada)
        if (builderSb != null) builderSb.render(display);
    }

}
