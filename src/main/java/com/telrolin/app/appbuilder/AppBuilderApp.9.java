package com.telrolin.app.appbuilder;

import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Panel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppBuilderApp implements Application, AiActionReceiver {
    private Screen screen;
    private Display display;

    enum FieldType {
        INT, BIGINT, DECIMAL, FLOAT,
        VARCHAR, TEXT, CHAR,
        BOOLEAN,
        DATE, TIME, DATETIME, TIMESTAMP,
        JSON, ENUM,
        FORMULA, RELATION
    }

    static class FieldDef {
        String name;
        FieldType type;
        String formula = "";
        boolean autoFill = false; // filled in automatically for new records
        FieldDef(String n, FieldType t, String f, boolean af) { name = n; type = t; formula = f; autoFill = af; }
        FieldDef(String n, FieldType t, String f) { this(n, t, f, false); }
    }
    
    static class TableSchema {
        String name;
        List<FieldDef> fields = new ArrayList<>();
        TableSchema(String n) { name = n; }
    }

    private AppSchema currentApp   = null;
    private int currentTableIndex = 0;
    private List<Map<String, String>> currentData = new ArrayList<>();

    private int[] getTypeColor(FieldType t) {
        if (t == null) return new int[]{100, 100, 120};
        switch (t) {
            case INT: case BIGINT: return new int[]{66,  133, 244}; // blue
            case DECIMAL: case FLOAT: return new int[]{234, 67,  53};  // red
            case VARCHAR: case TEXT: case CHAR: return new int[]{52,  168, 83};  // green
            case BOOLEAN: return new int[]{255, 167, 38}; // orange
            case DATE: case TIME: case DATETIME: case TIMESTAMP: return new int[]{171, 71, 188}; // purple
            case RELATION: return new int[]{255, 82, 82}; // bright red
            case JSON: return new int[]{255, 112, 67}; // deep orange
            case FORMULA: return new int[]{0, 188, 212}; // cyan
            default: return new int[]{100, 100, 120};
        }
    }

    class WizardOverlay implements Widget {
        private int currentFieldIndex = 0;
        private Map<String, String> data = new LinkedHashMap<>();
        private String inputValue = "";
        private int editIndex = -1;

        public WizardOverlay() { this.editIndex = -1; initDefaults(); }
        public WizardOverlay(int editIndex) { this.editIndex = editIndex; initDefaults(); }

        private void initDefaults() {
            data.clear();
            TableSchema curTable = currentApp.tables.get(currentTableIndex);
            if (editIndex >= 0 && editIndex < currentData.size()) {
                data.putAll(currentData.get(editIndex));
            } else {
                for (FieldDef f : curTable.fields) {
                    String defVal = "";
                    if (f.autoFill) {
                        if (f.type == FieldType.INT || f.type == FieldType.BIGINT) {
                            long max = 0;
                            for (Map<String, String> row : currentData) {
                                try {
                                    long v = Long.parseLong(row.getOrDefault(f.name, "0"));
                                    if (v > max) max = v;
                                } catch(Exception e){}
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
                    data.put(f.name, defVal);
                }
            }
            inputValue = data.get(curTable.fields.get(currentFieldIndex).name);
            if (inputValue == null) inputValue = "";
        }

        @Override
        public void render(Display d) {
            d.setColor(0, 0, 0, 150);
            d.fillRect(0, 0, d.getWidth(), d.getHeight());

            int w = 400;
            int h = 220;
            int x = (d.getWidth() - w) / 2;
            int y = (d.getHeight() - h) / 2;

            Panel p = new Panel(x, y, w, h);
            p.color = Theme.BG_BASE;
            p.radius = 12;
            p.render(d);

            TableSchema curTable = currentApp.tables.get(currentTableIndex);
            FieldDef curField = curTable.fields.get(currentFieldIndex);

            new Label(x + 20, y + 20, w - 40, "Assistente de Registro - " + curTable.name) {{ fontStyle = 1; fontSize = 14; }}.render(d);
            new Label(x + 20, y + 50, w - 40, "Passo " + (currentFieldIndex + 1) + " de " + curTable.fields.size() + ": " + curField.name) {{ fontSize = 12; color = Theme.TEXT_MUTED; }}.render(d);
            
            drawInputBox(d, x + 20, y + 80, w - 40, 36, inputValue, "Digite " + curField.name, true);

            Button closeBtn = new Button(x + 20, y + h - 50, 100, 30, "Fechar", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
            closeBtn.Shape = 1;
            closeBtn.render(d);

            String nextText = (currentFieldIndex == curTable.fields.size() - 1) ? "Salvar" : "Próximo >";
            Button nextBtn = new Button(x + w - 120, y + h - 50, 100, 30, nextText, Theme.PRIMARY, Theme.TEXT_INVERSE);
            nextBtn.Shape = 1;
            nextBtn.render(d);
        }

        @Override
        public void handleInput(Input in) {
            int w = 400;
            int h = 220;
            int x = (display.getWidth() - w) / 2;
            int y = (display.getHeight() - h) / 2;

            int mx = in.getMouseX();
            int my = in.getMouseY();

            if (in.isMousePressed()) {
                if (mx >= x + 20 && mx <= x + 120 && my >= y + h - 50 && my <= y + h - 20) {
                    screen.overlay = null; // close
                } else if (mx >= x + w - 120 && mx <= x + w - 20 && my >= y + h - 50 && my <= y + h - 20) {
                    goNext();
                }
            }

            while (true) {
                int key = in.getNextKey();
                char c = in.getNextChar();
                if (key == 0 && c == 0) {
                    return;
                }
                if (key == 10) { // ENTER
                    goNext();
                    return;
                } else if (key == 8) { // BACKSPACE
                    if (inputValue.length() > 0) {
                        inputValue = inputValue.substring(0, inputValue.length() - 1);
                    }
                } else if (c >= 32 && c != 127) {
                    inputValue = inputValue + c;
                }
            }
        }

        private void goNext() {
            TableSchema curTable = currentApp.tables.get(currentTableIndex);
            FieldDef curField = curTable.fields.get(currentFieldIndex);
            data.put(curField.name, inputValue);

            if (currentFieldIndex == curTable.fields.size() - 1) {
                if (editIndex >= 0 && editIndex < currentData.size()) {
                    currentData.get(editIndex).putAll(data);
                    saveData();
                    screen.overlay = null;
                } else {
                    currentData.add(new HashMap<>(data)); // save
                    saveData();
                    currentFieldIndex = 0;
                    initDefaults();
                }
            } else {
                currentFieldIndex++;
                inputValue = data.get(curTable.fields.get(currentFieldIndex).name);
                if (inputValue == null) inputValue = "";
            }
        }
    }

}
