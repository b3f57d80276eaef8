package com.telrolin.app.appbuilder;

import com.telrolin.app.appbuilder.blocks.FormulaBlock;
import com.telrolin.app.appbuilder.blocks.FormulaBlockManager;
import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.core.engine.AuroraSandbox;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.feedback.AlertModalWidget;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.input.DatePickerDialog;
import com.telrolin.ui.widget.input.Dropdown;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.input.TimePickerDialog;
import com.telrolin.ui.widget.layout.Scrollbar;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AppBuilderApp implements Application, AiActionReceiver {

    private String initialTargetApp = null;
    private OperatingSystem os;
    private Display display;
    private Input input;

    public AppBuilderApp() { }

    public AppBuilderApp(String targetApp) { this.initialTargetApp = targetApp; }

    @Override
    public void onDestroy() { }

    @Override
    public void processAiCommand(String command) {
        if (screen != null) {
            PreloaderOverlay ol = new PreloaderOverlay("Processando IA", "O App Builder est\u00e1 processando seu pedido...");
            screen.overlay = ol;

            AuroraGlobals.getExecutor().submit(() -> {
                try {
                    AiChatService ai = new AiChatService(os);
                    ai.setAnonymous(true);
                    ai.setSystemPrompt("Voc\u00ea \u00e9 o agente do App Builder. Responda o que voc\u00ea faria em resposta ao comando do usu\u00e1rio. Se n\u00e3o for poss\u00edvel executar agora, explique que esta integra\u00e7\u00e3o \u00e9 simulada por enquanto.");
                    AiResponse resp = ai.process(command);
                    String text = (resp != null && resp.fullText != null) ? resp.fullText : "Erro na resposta da IA.";

                    AlertModalWidget m = new AlertModalWidget();
                    m.Title = "Resultado IA (App Builder)";
                    m.Message = text;
                    m.Visible = true;
                    m.onOk = () -> { screen.overlay = null; };
                    screen.overlay = m;
                } catch (Exception e) {
                    Log.warn("AiAction", "AI processing failed", e);
                    screen.overlay = null;
                }
            });
        }
    }

    private Screen screen;
    @Override
    public Screen getScreen() { return screen; }

    private void buildScreen() {
        int W = display.getWidth(), H = display.getHeight();
        screen = new Screen();
        screen.Width = W; screen.Height = H;
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;

        AppBuilderCanvas canvas = new AppBuilderCanvas();
        screen.addComponent(canvas, 0, 0);
    }

    private class AppBuilderCanvas implements Widget {
        @Override public void render(Display d) { renderAll(d); }
        @Override public void handleInput(Input in) { AppBuilderApp.this.handleInput(in); }
    }

    // ── States ──
    private enum State { HOME, BUILDER, LIST, FORM, AI_BUILDER, AI_DATA, IMPORT, FORMULA_EDITOR }
    private State state = State.HOME;

    // Import Memory
    private List<File> importableFiles = new ArrayList<>();

    // AI Builder
    private TextArea aiBuilderPromptArea = new TextArea(0, 0, 0, 0);
    private Scrollbar aiBuilderSb;
    private boolean isAiLoading = false;
    private String aiError = "";

    // Filters
    private Map<String, String> columnFilters = new HashMap<>();
    private int focusedFilterCol = -1;

    // AI Data
    private TextArea aiDataPromptArea = new TextArea(0, 0, 0, 0);
    private Scrollbar aiDataPromptSb = null;
    private String aiDataMessage = "";
    private boolean isAiDataLoading = false;

    // ── Dataset Structures ──
    enum FieldType { 
        INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION 
    }

    static class FieldDef {
        String name; FieldType type; String formula = ""; boolean autoFill = false;
        FieldDef(String n, FieldType t, String f, boolean af) { name = n; type = t; formula = f; autoFill = af; }
        FieldDef(String n, FieldType t, String f) { this(n, t, f, false); }
    }

    // ── Formula Blocks ──
    private FormulaBlockManager formulaBlockManager = new FormulaBlockManager();
    private float formulaCamX = 0;
    private float formulaCamY = 0;
    private float formulaZoom = 1.0f;
    private boolean isDraggingFormulaMap = false;
    private int formulaLastMouseX = 0;
    private int formulaLastMouseY = 0;
    private List<FormulaBlock> draggedFormulaStack = new ArrayList<>();
    private List<Point> draggedFormulaOffsets = new ArrayList<>();

    // ── Formula Editor Live Writing ──
    private FormulaBlock editingFormulaBlock = null;
    private int editingFormulaCursorPos = 0;


    static class TableSchema {
        String name;
        List<FieldDef> fields = new ArrayList<>();
        TableSchema(String n) { name = n; }
    }

    static class AppSchema { 
        String name; 
        List<TableSchema> tables = new ArrayList<>(); 
    }

    private List<AppSchema> schemas      = new ArrayList<>();
    private AppSchema currentApp         = null;
    private int currentTableIndex        = 0;
    private List<Map<String, String>> currentData = new ArrayList<>();
    private int scrollY=0, scrollX=0, minScrollX=0;
    private int sidebarScrollY=0;
    private Scrollbar sidebarSb;
    private Scrollbar dataSb;
    private Scrollbar homeSb;
    private Scrollbar builderSb;
    private Scrollbar formSb;
    private Scrollbar aiDataSb;
    private int selectedDataRowIndex     = -1;
    private int selectedDataColIndex     = -1;
    private String newAppName = "";
    private List<TableSchema> newAppTables = new ArrayList<>();
    private int editingTableIdx = 0;
    
    private String newFieldName = "";
    private int newFieldTypeIdx = 0;
    private String newFieldFormula = "";
    
    private int builderFocus = 0;
    private boolean newFieldAutoFill = false;

    
    private int editingSchemaIndex = -1;
    private int editingFieldIndex  = -1;
    private Map<String, String> formData = new LinkedHashMap<>();
    private int formFocusIndex = 0;
    
    private int selectedSchemaIndex = -1;
    private int editingRowIndex = -1;
    
    // ── Dropdown & Input helpers
    private boolean mouseWasPressed = false;
    private boolean isTypeSpinnerOpen = false;
    private Dropdown typeDropdown = null;
    private boolean isRelationSpinnerOpen = false;
    private List<String> relationOptions = new ArrayList<>();
    
    private static final String[] TYPE_LABELS = {
        "Inteiro (INT)", "Inteiro Grande (BIGINT)", "Decimal (DECIMAL)", 
        "N\u00famero Real (FLOAT)", "Texto Curto (VARCHAR)", "Texto Longo (TEXT)", 
        "Caractere (CHAR)", "Booleano (BOOLEAN)", "Data (DATE)", 
        "Hora (TIME)", "Data e Hora (DATETIME)", "Timestamp (TIMESTAMP)", 
        "JSON (JSON)", "Enum (ENUM)", "F\u00f3rmula/Conta", "Relacionamento (RELATION)"
    };

    private DatePickerDialog datePickerDialog = new DatePickerDialog();
    private TimePickerDialog timePickerDialog = new TimePickerDialog();
    private String pickerTargetField = "";

    private File baseDir;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.display = os.getDisplay();
        this.input = os.getInput();
        
        baseDir = new File(AuroraSandbox.getUserDocumentsDir().toFile(), "AuroraApps");
        baseDir.mkdirs();
        
        loadSchemas();

        if (initialTargetApp != null && !initialTargetApp.isEmpty()) {
            // Find app and open it
            for (AppSchema s : schemas) {
                if (s.name.equals(initialTargetApp)) {
                    currentApp = s; currentTableIndex = 0; loadData(); state = State.LIST;
                    break;
                }
            }
            if (currentApp == null) {
                state = State.HOME;
                os.showNotification("App n\u00e3o encontrado: " + initialTargetApp);
            }
        } else {
            state = State.HOME;
        }
        buildScreen();
    }

    private void loadSchemas() {
        schemas.clear();
        File schemaFile = new File(baseDir, "schemas.csv");
        if (!schemaFile.exists()) {
            // Seed default example apps
            AppSchema app1 = new AppSchema();
            app1.name = "Meus Jogos";
            TableSchema t1 = new TableSchema("Principal");
            t1.fields.add(new FieldDef("Nome", FieldType.VARCHAR, ""));
            t1.fields.add(new FieldDef("Plataforma", FieldType.VARCHAR, ""));
            t1.fields.add(new FieldDef("Nota (0 a 10)", FieldType.INT, ""));
            t1.fields.add(new FieldDef("Zerei?", FieldType.BOOLEAN, ""));
            app1.tables.add(t1);
            schemas.add(app1);

            AppSchema app2 = new AppSchema();
            app2.name = "Di\u00e1rio de Aventuras";
            TableSchema t2 = new TableSchema("Principal");
            t2.fields.add(new FieldDef("Data", FieldType.DATE, ""));
            t2.fields.add(new FieldDef("Onde Fui", FieldType.VARCHAR, ""));
            t2.fields.add(new FieldDef("Hist\u00f3ria", FieldType.TEXT, ""));
            app2.tables.add(t2);
            schemas.add(app2);

            AppSchema app3 = new AppSchema();
            app3.name = "Minha Mesada";
            TableSchema t3 = new TableSchema("Principal");
            t3.fields.add(new FieldDef("Data", FieldType.DATE, ""));
            t3.fields.add(new FieldDef("Motivo", FieldType.VARCHAR, ""));
            t3.fields.add(new FieldDef("Ganhei (+)", FieldType.DECIMAL, ""));
            t3.fields.add(new FieldDef("Gastei (-)", FieldType.DECIMAL, ""));
            app3.tables.add(t3);
            schemas.add(app3);

            saveSchemas();
            return;
        }
        
        // Grouping by app name
        Map<String, AppSchema> appMap = new LinkedHashMap<>();
        
        try (BufferedReader br = new BufferedReader(new FileReader(schemaFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] parts = line.split(";;");
                
                String appName = parts[0];
                String tableName = "Principal";
                if (appName.contains("|")) {
                    String[] nameParts = appName.split("\\|");
                    appName = nameParts[0];
                    if (nameParts.length > 1) tableName = nameParts[1];
                }

                AppSchema schema = appMap.computeIfAbsent(appName, k -> {
                    AppSchema s = new AppSchema(); s.name = k; return s;
                });

                TableSchema table = new TableSchema(tableName);
                schema.tables.add(table);

                for (int i = 1; i < parts.length; i++) {
                    String[] fd = parts[i].split("::");
                    if (fd.length >= 2) {
                        FieldType t;
                        try { t = FieldType.valueOf(fd[1]); }
                        catch (Exception e) { t = fd[1].equals("NUMBER") ? FieldType.INT : FieldType.TEXT; }
                        String form = (fd.length > 2) ? fd[2] : "";
                        boolean auto = (fd.length > 3) && "true".equals(fd[3]);
                        table.fields.add(new FieldDef(fd[0], t, form, auto));
                    }
                }
            }
        } catch (Exception e) {}
        
        schemas.addAll(appMap.values());
    }

    private void saveSchemas() {
        File schemaFile = new File(baseDir, "schemas.csv");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(schemaFile))) {
            for (AppSchema s : schemas) {
                for (TableSchema t : s.tables) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(sanitizeCsvValue(s.name)).append("|").append(sanitizeCsvValue(t.name));
                    for (FieldDef f : t.fields) {
                        sb.append(";;").append(sanitizeCsvValue(f.name)).append("::").append(f.type.name())
                          .append("::").append(sanitizeCsvValue(f.formula)).append("::").append(f.autoFill);
                    }
                    bw.write(sb.toString() + "\n");
                }
            }
        } catch (Exception e) {}
    }

    private void loadData() {
        currentData.clear();
        if (currentApp == null || currentApp.tables.isEmpty()) return;
        if (currentTableIndex < 0 || currentTableIndex >= currentApp.tables.size()) currentTableIndex = 0;
        
        TableSchema currentTable = currentApp.tables.get(currentTableIndex);
        File dataFile = new File(baseDir, currentApp.name + "_" + currentTable.name + "_data.csv");
        if (!dataFile.exists()) {
            // Fallback: carregar arquivo antigo (sem a estrutura de tabelas) para compatibilidade
            File oldDataFile = new File(baseDir, currentApp.name + "_data.csv");
            if (oldDataFile.exists()) {
                oldDataFile.renameTo(dataFile);
            } else {
                return;
            }
        }
        try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
            String headerLine = br.readLine();
            if (headerLine == null) return;
            String[] headers = headerLine.split(";;");
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(";;", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < headers.length; i++) {
                    row.put(headers[i], i < parts.length ? parts[i] : "");
                }
                currentData.add(row);
            }
        } catch (Exception e) {}
    }

    private void saveData() {
        if (currentApp == null || currentApp.tables.isEmpty()) return;
        if (currentTableIndex < 0 || currentTableIndex >= currentApp.tables.size()) currentTableIndex = 0;
        
        TableSchema currentTable = currentApp.tables.get(currentTableIndex);
        File dataFile = new File(baseDir, currentApp.name + "_" + currentTable.name + "_data.csv");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(dataFile))) {
            for (int i = 0; i < currentTable.fields.size(); i++) {
                bw.write(currentTable.fields.get(i).name + (i < currentTable.fields.size() - 1 ? ";;" : ""));
            }
            bw.write("\n");
            for (Map<String, String> row : currentData) {
                for (int i = 0; i < currentTable.fields.size(); i++) {
                    String val = row.get(currentTable.fields.get(i).name);
                    bw.write(sanitizeCsvValue(val) + (i < currentTable.fields.size() - 1 ? ";;" : ""));
                }
                bw.write("\n");
            }
        } catch (Exception e) {}
    }

    private String sanitizeCsvValue(String val) {
        return val == null ? "" : val.replace(";;", ";");
    }

    // ── Disk Exporting/Importing Logic ──
    private void loadImportableFiles() {
        importableFiles.clear();
        String realDesktop = System.getProperty("user.home") + File.separator + "Desktop";
        File dir = new File(realDesktop);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles((d, name) -> name.endsWith(".aurapp"));
            if (files != null) {
                for (File f : files) importableFiles.add(f);
            }
        }
    }

    private void loadRelationOptions(String formula) {
        relationOptions.clear();
        if (formula == null || formula.isEmpty()) return;
        
        if (!formula.contains(".")) {
            // Manual comma-separated entry
            String[] parts = formula.split(",");
            for (String p : parts) {
                if (!p.trim().isEmpty()) relationOptions.add(p.trim());
            }
            return;
        }
        
        // "Tabela.Coluna": distinct values of that column in the other table
        String[] parts = formula.split("\\.");
        if (parts.length < 2) return;
        String targetTable = parts[0];
        String targetCol = parts[1];
        
        TableSchema ts = null;
        for (TableSchema t : currentApp.tables) {
            if (t.name.equals(targetTable)) { ts = t; break; }
        }
        if (ts == null) return;
        
        int colIdx = -1;
        for (int i = 0; i < ts.fields.size(); i++) {
            if (ts.fields.get(i).name.equals(targetCol)) { colIdx = i; break; }
        }
        if (colIdx == -1) return;
        
        File dataFile = new File(baseDir, currentApp.name + "_" + ts.name + "_data.csv");
        if (!dataFile.exists()) return;
        
        Set<String> uniqueVals = new LinkedHashSet<>();
        try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
            String headerLine = br.readLine();
            if (headerLine == null) return;
            String line;
            while ((line = br.readLine()) != null) {
                String[] rowParts = line.split(";;", -1);
                if (colIdx < rowParts.length) {
                    String v = rowParts[colIdx];
                    if (!v.isEmpty()) uniqueVals.add(v);
                }
            }
        } catch (Exception e) {}
        
        relationOptions.addAll(uniqueVals);
    }

    private void exportApp(AppSchema s) {
        new Thread(() -> {
            FileDialog fd = new FileDialog((Frame) null, "Exportar App em ZIP", FileDialog.SAVE);
            fd.setFile(s.name + ".zip");
            fd.setVisible(true);
            String dir = fd.getDirectory();
            String file = fd.getFile();
            if (dir == null || file == null) return;
            
            screen.overlay = new PreloaderOverlay("Manipulando Disco", "Exportando app...");
            File dest = new File(dir, file);
            try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dest))) {
                zout.putNextEntry(new ZipEntry(s.name + ".aurapp"));
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zout));
                
                bw.write("AURAPP_V2\n");
                bw.write("NAME:" + s.name + "\n");
                String tableNames = "";
                for (int i = 0; i < s.tables.size(); i++) {
                    tableNames += s.tables.get(i).name + (i < s.tables.size() - 1 ? "|" : "");
                }
                bw.write("TABLES:" + tableNames + "\n");
                
                for (TableSchema t : s.tables) {
                    bw.write("TABLE_" + t.name + "_FIELDS:");
                    for (int i = 0; i < t.fields.size(); i++) {
                        FieldDef f = t.fields.get(i);
                        bw.write(f.name + "::" + f.type.name() + "::" + f.formula + "::" + f.autoFill);
                        if (i < t.fields.size() - 1) bw.write(";;");
                    }
                    bw.write("\n");
                    bw.write("TABLE_" + t.name + "_DATA_START\n");
                    
                    List<Map<String, String>> exportData = new ArrayList<>();
                    File dataFile = new File(baseDir, s.name + "_" + t.name + "_data.csv");
                    if (dataFile.exists()) {
                        try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
                            String headerLine = br.readLine();
                            if (headerLine != null) {
                                String[] headers = headerLine.split(";;");
                                String line;
                                while ((line = br.readLine()) != null) {
                                    String[] parts = line.split(";;", -1);
                                    Map<String, String> row = new LinkedHashMap<>();
                                    for (int i = 0; i < headers.length; i++) {
                                        row.put(headers[i], i < parts.length ? parts[i] : "");
                                    }
                                    exportData.add(row);
                                }
                            }
                        } catch (Exception e) {}
                    }
                    
                    for (Map<String, String> row : exportData) {
                        for (int i = 0; i < t.fields.size(); i++) {
                            String val = row.get(t.fields.get(i).name);
                            bw.write((val != null ? val : "") + (i < t.fields.size() - 1 ? ";;" : ""));
                        }
                        bw.write("\n");
                    }
                    bw.write("TABLE_" + t.name + "_DATA_END\n");
                }
                
                bw.flush();
                zout.closeEntry();
            } catch (Exception e) {}
            screen.overlay = null;
        }).start();
    }

    private void importZipApp(File zipFile) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    File extracted = new File(baseDir, entry.getName());
                    // Skip entries whose path would land outside baseDir
                    if (!extracted.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                        zin.closeEntry();
                        continue;
                    }
                    try (FileOutputStream fos = new FileOutputStream(extracted)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zin.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    if (extracted.getName().endsWith(".aurapp")) {
                        importApp(extracted);
                    }
                }
                zin.closeEntry();
            }
        } catch (Exception e) {}
    }

}
