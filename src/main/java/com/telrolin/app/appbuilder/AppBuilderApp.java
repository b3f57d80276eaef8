/*
 * Implements a no-code database builder. Users define apps made of tables with typed fields, and
 * then browse, filter, edit and export the rows of each table. Schemas live in one schemas.csv
 * file, and each table's rows live in their own ";;"-separated CSV file under a per-user documents
 * folder. The OS calls init, which loads the schemas and builds a Screen holding a single canvas
 * widget. That widget sends every frame's input to handleInput and every frame's drawing to
 * renderAll, and both of those branch on the current State. Most fields are shared state between
 * the input handlers and the draw methods. Background threads (file dialogs, AI calls, disk work)
 * write to these same fields and to screen.overlay, which shows a preloader or modal on top of the
 * current view.
 */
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
import com.telrolin.ui.widget.display.AppCardTile;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.SchemaFieldRow;
import com.telrolin.ui.widget.display.SchemaSidebarList;
import com.telrolin.ui.widget.display.StatusBadge;
import com.telrolin.ui.widget.feedback.AlertModalWidget;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.CheckBox;
import com.telrolin.ui.widget.input.DatePickerDialog;
import com.telrolin.ui.widget.input.Dropdown;
import com.telrolin.ui.widget.input.Switch;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.input.TimePickerDialog;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;
import com.telrolin.ui.widget.navigation.MenuList;
import com.telrolin.ui.widget.navigation.SidebarPanel;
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Application supplies the init/getScreen/onDestroy lifecycle, and AiActionReceiver lets the
 * system route free-text commands into processAiCommand.
 */
public class AppBuilderApp implements Application, AiActionReceiver {

    /**
     * App name to open directly when init runs; null or empty means start on the home grid. It is
     * matched by exact, case-sensitive name against the loaded schemas.
     */
    private String initialTargetApp = null;
    private OperatingSystem os;
    private Display display;
    private Input input;

    public AppBuilderApp() { }

    /**
     * Used when the app is launched for a specific app; init looks the name up after loadSchemas
     * has filled the schemas list.
     */
    public AppBuilderApp(String targetApp) { this.initialTargetApp = targetApp; }

    @Override
    public void onDestroy() { }

    @Override
    public void processAiCommand(String command) {
        // screen stays null until init has run buildScreen, so a command that arrives earlier is
        // dropped without any feedback.
        if (screen != null) {
            PreloaderOverlay ol = new PreloaderOverlay("Processando IA", "O App Builder est\u00e1 processando seu pedido...");
            screen.overlay = ol;

            AuroraGlobals.getExecutor().submit(() -> {
                try {
                    AiChatService ai = new AiChatService(os);
                    ai.setAnonymous(true);
                    ai.setSystemPrompt("Voc\u00ea \u00e9 o agente do App Builder. Responda o que voc\u00ea faria em resposta ao comando do usu\u00e1rio. Se n\u00e3o for poss\u00edvel executar agora, explique que esta integra\u00e7\u00e3o \u00e9 simulada por enquanto.");
                    AiResponse resp = ai.process(command);
                    // Both a null response and a response without fullText show the same fixed
                    // error text, so the alert always has something to display.
                    String text = (resp != null && resp.fullText != null) ? resp.fullText : "Erro na resposta da IA.";

                    AlertModalWidget m = new AlertModalWidget();
                    m.Title = "Resultado IA (App Builder)";
                    m.Message = text;
                    m.Visible = true;
                    // Pressing OK clears the overlay, which hands input back to the canvas widget
                    // underneath.
                    m.onOk = () -> { screen.overlay = null; };
                    screen.overlay = m;
                } catch (Exception e) {
                    Log.warn("AiAction", "AI processing failed", e);
                    // On any failure the preloader is removed so the screen does not stay covered,
                    // and the cause goes to the warning log.
                    screen.overlay = null;
                }
            });
        }
    }

    /**
     * Created once in buildScreen from the display size at init time; getScreen returns null
     * before that.
     */
    private Screen screen;
    @Override
    public Screen getScreen() { return screen; }

    /**
     * The screen carries one full-size canvas at the origin, and all layout is computed by hand in
     * the draw and input methods from the current display size.
     */
    private void buildScreen() {
        int W = display.getWidth(), H = display.getHeight();
        screen = new Screen();
        screen.Width = W; screen.Height = H;
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;

        AppBuilderCanvas canvas = new AppBuilderCanvas();
        screen.addComponent(canvas, 0, 0);
    }

    /**
     * Bridges the widget interface to the outer instance: rendering goes to renderAll and input
     * goes to the outer handleInput, so nothing here keeps its own state.
     */
    private class AppBuilderCanvas implements Widget {
        @Override public void render(Display d) { renderAll(d); }
        @Override public void handleInput(Input in) { AppBuilderApp.this.handleInput(in); }
    }

    // ── States ──
    private enum State { HOME, BUILDER, LIST, FORM, AI_BUILDER, AI_DATA, IMPORT, FORMULA_EDITOR }
    /**
     * Selects the active view for rendering, mouse and keyboard. changeState also resets scroll
     * and some per-view state, but the formula editor is entered and left by assigning this field
     * directly, so builder scroll and draft values survive the round trip.
     */
    private State state = State.HOME;

    // Import Memory
    private List<File> importableFiles = new ArrayList<>();

    // AI Builder
    private TextArea aiBuilderPromptArea = new TextArea(0, 0, 0, 0);
    /**
     * Rebuilt on every input pass from scrollY and that view's content height; the draw method
     * renders whichever instance was built last.
     */
    private Scrollbar aiBuilderSb;
    /**
     * True while the AI schema request runs. It is set before the worker thread starts and cleared
     * in its finally block. While true it blocks a second submission and the content-area back
     * button, and renderAll draws a preloader over the view.
     */
    private boolean isAiLoading = false;
    /**
     * Empty string means no error line is drawn under the prompt; the AI worker sets it on invalid
     * or failed replies.
     */
    private String aiError = "";

    // Filters
    private Map<String, String> columnFilters = new HashMap<>();
    /**
     * Column index whose filter box receives typed characters in the list view; -1 means keys move
     * the cell selection instead. It is reset when the list view is entered and when the table
     * changes.
     */
    private int focusedFilterCol = -1;

    // AI Data
    private TextArea aiDataPromptArea = new TextArea(0, 0, 0, 0);
    private Scrollbar aiDataPromptSb = null;
    /**
     * Status text shown under the data prompt after an AI data request; it is cleared when the AI
     * data view is opened.
     */
    private String aiDataMessage = "";
    /**
     * Guards submitAiData against overlapping requests and switches the button label and
     * preloader; the worker clears it in finally.
     */
    private boolean isAiDataLoading = false;

    // ── Dataset Structures ──
    enum FieldType { 
        /**
         * Order matters: each ordinal is also an index into TYPE_LABELS and the value kept in
         * newFieldTypeIdx, and the builder tests the literal indices 14 (FORMULA) and 15
         * (RELATION). Names are stored with name() in schemas.csv and exports, so renaming a
         * constant turns stored fields of that type into TEXT on the next load.
         */
        INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION 
    }

    /**
     * One column definition. formula is overloaded by type: FORMULA keeps the expression, RELATION
     * keeps "Table.Column" or a comma list, and ENUM keeps a comma list of options. autoFill gives
     * the field a generated default on new records and makes it read-only in the form.
     */
    static class FieldDef {
        String name; FieldType type; String formula = ""; boolean autoFill = false;
        FieldDef(String n, FieldType t, String f, boolean af) { name = n; type = t; formula = f; autoFill = af; }
        /**
         * Shorthand used for seeded fields that are not auto-filled.
         */
        FieldDef(String n, FieldType t, String f) { this(n, t, f, false); }
    }

    // ── Formula Blocks ──
    private FormulaBlockManager formulaBlockManager = new FormulaBlockManager();
    /**
     * Canvas pan offsets in unzoomed units. A canvas block is drawn at screen x = palette width +
     * (x + formulaCamX) * formulaZoom and screen y = 54 + (y + formulaCamY) * formulaZoom.
     */
    private float formulaCamX = 0;
    private float formulaCamY = 0;
    /**
     * Scale applied to every block position and size in the formula editor, both when drawing and
     * in hit tests.
     */
    private float formulaZoom = 1.0f;
    /**
     * True from a press on empty canvas until release; while true, mouse movement pans the camera.
     */
    private boolean isDraggingFormulaMap = false;
    /**
     * Mouse position from the previous formula-editor frame, used as the base for the panning
     * delta.
     */
    private int formulaLastMouseX = 0;
    private int formulaLastMouseY = 0;
    /**
     * Blocks moving together in the current drag. Index 0 is the grabbed block, and
     * draggedFormulaOffsets holds each one's position relative to it at the same index.
     */
    private List<FormulaBlock> draggedFormulaStack = new ArrayList<>();
    private List<Point> draggedFormulaOffsets = new ArrayList<>();

    // ── Formula Editor Live Writing ──
    private FormulaBlock editingFormulaBlock = null;
    /**
     * Caret index into editingFormulaBlock.param, where typed characters are inserted; it is
     * clamped to the param length before each edit.
     */
    private int editingFormulaCursorPos = 0;


    /**
     * A named table together with its ordered field list. Field order is both the column order in
     * data files and the row order in the form.
     */
    static class TableSchema {
        String name;
        List<FieldDef> fields = new ArrayList<>();
        TableSchema(String n) { name = n; }
    }

    /**
     * An app is a name plus its tables. The name is also the prefix of every data file name, so
     * renaming an app means moving its files.
     */
    static class AppSchema { 
        String name; 
        List<TableSchema> tables = new ArrayList<>(); 
    }

    /**
     * All known apps, kept in memory and written back whole by saveSchemas. Positions in this list
     * are what selectedSchemaIndex and editingSchemaIndex refer to.
     */
    private List<AppSchema> schemas      = new ArrayList<>();
    /**
     * App opened for list, form and AI data views; null on the home grid. importApp also sets it
     * briefly while saving imported rows.
     */
    private AppSchema currentApp         = null;
    /**
     * Index into currentApp.tables of the table shown. loadData and saveData reset it to 0 when it
     * is out of range.
     */
    private int currentTableIndex        = 0;
    /**
     * Rows of the open table, each a map from field name to text value, loaded by loadData and
     * written by saveData. The AI data worker can replace the whole list from another thread.
     */
    private List<Map<String, String>> currentData = new ArrayList<>();
    /**
     * scrollY is a vertical content offset that is never positive after clamping, and it is added
     * to every scrolled y position. scrollX shifts list columns within [minScrollX, 0]. minScrollX
     * is recomputed at the end of each list-view input pass from the column count.
     */
    private int scrollY=0, scrollX=0, minScrollX=0;
    /**
     * Vertical offset of the table tabs in the list sidebar, kept between the sidebar's content
     * limit and 0.
     */
    private int sidebarScrollY=0;
    /**
     * These scrollbars are recreated on each input pass for the active view from the current
     * offset and range. Their scrollOffset is read back, negated, into the matching scroll field.
     */
    private Scrollbar sidebarSb;
    private Scrollbar dataSb;
    private Scrollbar homeSb;
    private Scrollbar builderSb;
    private Scrollbar formSb;
    private Scrollbar aiDataSb;
    /**
     * Keyboard-selected cell in the list view. The row index counts filtered rows, not
     * currentData, and -1 means nothing has been selected yet.
     */
    private int selectedDataRowIndex     = -1;
    private int selectedDataColIndex     = -1;
    /**
     * Draft being built or edited in the builder. When editing, the tables are copies of the saved
     * ones until Salvar writes them back into schemas.
     */
    private String newAppName = "";
    private List<TableSchema> newAppTables = new ArrayList<>();
    /**
     * Index into newAppTables of the table whose fields the middle column shows.
     */
    private int editingTableIdx = 0;
    
    /**
     * Text of the field editor in the builder's third column. The add/save button turns it into a
     * FieldDef.
     */
    private String newFieldName = "";
    private int newFieldTypeIdx = 0;
    /**
     * Expression for FORMULA fields or the source list for RELATION and ENUM fields. It is typed
     * directly or produced by the visual formula editor.
     */
    private String newFieldFormula = "";
    
    /**
     * Which builder text receives typing: 0 app name, 1 field name, 3 formula, 4 current table
     * name. Arrow keys cycle 0 to 3, so 4 is reached only by clicking a table; at 2 typed
     * characters are discarded.
     */
    private int builderFocus = 0;
    /**
     * Draft value of the auto-fill checkbox for the field being edited.
     */
    private boolean newFieldAutoFill = false;

    
    /**
     * -1 while creating a new app. Otherwise it is the index in schemas of the app being edited,
     * which turns on Export and Apagar and makes saving replace that entry.
     */
    private int editingSchemaIndex = -1;
    /**
     * Maps each copied draft table, by object identity since TableSchema does not override equals,
     * to its name when editing began. Saving uses it to rename data files; tables added during the
     * edit have no entry, so no file is moved for them.
     */
    private Map<TableSchema, String> editOrigTableNames = new HashMap<>();
    /**
     * -1 means the field editor adds a new field. Otherwise it is the index of the field in the
     * current draft table that the editor overwrites.
     */
    private int editingFieldIndex  = -1;
    /**
     * Values of the record shown in the form, keyed by field name. Saving copies it into
     * currentData so later edits do not touch the stored row.
     */
    private Map<String, String> formData = new LinkedHashMap<>();
    /**
     * Index into the current table's field list, including read-only fields, of the focused form
     * row. It picks where typed text goes and where the option list opens.
     */
    private int formFocusIndex = 0;
    
    /**
     * Home tile showing its Abrir/Editar actions; -1 means none, and a click outside every tile
     * resets it.
     */
    private int selectedSchemaIndex = -1;
    /**
     * Position in currentData of the row the form edits, or -1 for a new row. It decides between
     * replace and append on save and whether Excluir is shown.
     */
    private int editingRowIndex = -1;
    
    // ── Dropdown & Input helpers
    private boolean mouseWasPressed = false;
    /**
     * Mirrors typeDropdown.isOpen each frame. While true, clicks in the builder's third column are
     * left to the dropdown.
     */
    private boolean isTypeSpinnerOpen = false;
    /**
     * Created lazily the first time the builder draws its field editor. Its SelectionIndex is one
     * more than the TYPE_LABELS index.
     */
    private Dropdown typeDropdown = null;
    /**
     * While the form's option list is open, the next click anywhere picks an option or closes the
     * list.
     */
    private boolean isRelationSpinnerOpen = false;
    /**
     * Options for the focused RELATION or ENUM field, filled by loadRelationOptions when the field
     * is clicked.
     */
    private List<String> relationOptions = new ArrayList<>();
    
    /**
     * One label per FieldType in ordinal order, so the dropdown position and newFieldTypeIdx map
     * straight onto FieldType.values().
     */
    private static final String[] TYPE_LABELS = {
        "Inteiro (INT)", "Inteiro Grande (BIGINT)", "Decimal (DECIMAL)", 
        "N\u00famero Real (FLOAT)", "Texto Curto (VARCHAR)", "Texto Longo (TEXT)", 
        "Caractere (CHAR)", "Booleano (BOOLEAN)", "Data (DATE)", 
        "Hora (TIME)", "Data e Hora (DATETIME)", "Timestamp (TIMESTAMP)", 
        "JSON (JSON)", "Enum (ENUM)", "F\u00f3rmula/Conta", "Relacionamento (RELATION)"
    };

    /**
     * Shared date and time pickers for the form. While either is open it takes all form clicks,
     * and both are drawn last so they sit on top.
     */
    private DatePickerDialog datePickerDialog = new DatePickerDialog();
    private TimePickerDialog timePickerDialog = new TimePickerDialog();
    /**
     * Name of the form field the open picker writes to; the picker callbacks read it when a value
     * is chosen.
     */
    private String pickerTargetField = "";

    /**
     * Root folder holding schemas.csv, every data file and extracted imports. Saves and imports
     * check that target paths stay inside it.
     */
    private File baseDir;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        this.display = os.getDisplay();
        this.input = os.getInput();
        
        // mkdirs does nothing when the folder already exists, so repeated launches are harmless.
        baseDir = new File(AuroraSandbox.getUserDocumentsDir().toFile(), "AuroraApps");
        baseDir.mkdirs();
        
        loadSchemas();

        if (initialTargetApp != null && !initialTargetApp.isEmpty()) {
            // Find app and open it
            for (AppSchema s : schemas) {
                if (s.name.equals(initialTargetApp)) {
                    // Opens the first table of the requested app straight into the list view;
                    // state is assigned directly because scroll values are still at their initial
                    // zero.
                    currentApp = s; currentTableIndex = 0; loadData(); state = State.LIST;
                    break;
                }
            }
            // currentApp is still null only when no schema had exactly that name, so the user is
            // told and lands on the home grid.
            if (currentApp == null) {
                state = State.HOME;
                os.showNotification("App n\u00e3o encontrado: " + initialTargetApp);
            }
        } else {
            state = State.HOME;
        }
        buildScreen();
    }

    /**
     * Rebuilds schemas from schemas.csv. Each line holds one table as
     * "App|Table;;field::TYPE::formula::autoFill;;…". Lines with the same app name are merged in
     * order of first appearance. For example "Loja|Clientes;;Nome::VARCHAR::::false" gives app
     * Loja, table Clientes, and a VARCHAR field Nome with an empty formula and autoFill false. A
     * read error keeps whatever was parsed before it.
     */
    private void loadSchemas() {
        schemas.clear();
        File schemaFile = new File(baseDir, "schemas.csv");
        // With no schema file, three sample apps are created and written at once, so the samples
        // appear only on the very first run.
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
                // Plain split drops trailing empty strings, so a table line with no fields gives
                // only the name part and an empty field list.
                String[] parts = line.split(";;");
                
                String appName = parts[0];
                String tableName = "Principal";
                // Lines without "|" use the older one-table layout, and their single table is
                // named "Principal".
                if (appName.contains("|")) {
                    String[] nameParts = appName.split("\\|");
                    appName = nameParts[0];
                    if (nameParts.length > 1) tableName = nameParts[1];
                }

                // LinkedHashMap plus computeIfAbsent collects all tables of one app under a single
                // AppSchema and keeps the apps in file order.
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
                        // Only the exact text "true" in the fourth part turns auto-fill on; a
                        // missing part means false.
                        boolean auto = (fd.length > 3) && "true".equals(fd[3]);
                        table.fields.add(new FieldDef(fd[0], t, form, auto));
                    }
                }
            }
        } catch (Exception e) {}
        
        // Apps are added only after the whole file is read, so a failure partway through still
        // keeps the apps already grouped.
        schemas.addAll(appMap.values());
    }

    /**
     * Rewrites schemas.csv in full, one line per table, in the same layout loadSchemas reads back.
     * Every write path (builder save, delete, import, AI builder) calls this after changing the
     * in-memory list. Write errors are ignored.
     */
    private void saveSchemas() {
        File schemaFile = new File(baseDir, "schemas.csv");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(schemaFile))) {
            for (AppSchema s : schemas) {
                for (TableSchema t : s.tables) {
                    StringBuilder sb = new StringBuilder();
                    // Names and formulas go through sanitizeCsvValue before joining with the ";;"
                    // separator; the type is written as the enum name and autoFill as "true" or
                    // "false".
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

    /**
     * Fills currentData from "<app>_<table>_data.csv". The first line names the columns and each
     * later line becomes one map. For example, header "Nome;;Nota" and line "Zelda;;" give
     * {Nome=Zelda, Nota=""}. A missing app, no tables or a missing file leaves currentData empty.
     */
    private void loadData() {
        currentData.clear();
        if (currentApp == null || currentApp.tables.isEmpty()) return;
        // Clamps a stale table index, for example after the table list shrank, so the get below
        // stays in range.
        if (currentTableIndex < 0 || currentTableIndex >= currentApp.tables.size()) currentTableIndex = 0;
        
        TableSchema currentTable = currentApp.tables.get(currentTableIndex);
        File dataFile = new File(baseDir, currentApp.name + "_" + currentTable.name + "_data.csv");
        if (!dataFile.exists()) {
            // Fallback: carregar arquivo antigo (sem a estrutura de tabelas) para compatibilidade
            File oldDataFile = new File(baseDir, currentApp.name + "_data.csv");
            if (oldDataFile.exists()) {
                // Moves a data file from the older one-table naming to the per-table name on first
                // open. If the rename does not happen, opening the new path fails, the catch
                // swallows it and the table shows no rows.
                oldDataFile.renameTo(dataFile);
            } else {
                return;
            }
        }
        try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
            String headerLine = br.readLine();
            // An empty file has no header line, so there is nothing to map.
            if (headerLine == null) return;
            String[] headers = headerLine.split(";;");
            String line;
            while ((line = br.readLine()) != null) {
                // The limit of -1 keeps trailing empty values, so a row ending in blank cells
                // still lines up with the headers.
                String[] parts = line.split(";;", -1);
                Map<String, String> row = new LinkedHashMap<>();
                // Columns come from the file's header, not the schema. Short lines are padded with
                // empty strings, and extra values beyond the header are dropped.
                for (int i = 0; i < headers.length; i++) {
                    row.put(headers[i], i < parts.length ? parts[i] : "");
                }
                currentData.add(row);
            }
        } catch (Exception e) {}
    }

    /**
     * Writes the open table's rows back to its data file. Columns follow the current schema field
     * order, so a column that is no longer in the schema is left out and a field with no value is
     * written as an empty string.
     */
    private void saveData() {
        if (currentApp == null || currentApp.tables.isEmpty()) return;
        if (currentTableIndex < 0 || currentTableIndex >= currentApp.tables.size()) currentTableIndex = 0;
        
        TableSchema currentTable = currentApp.tables.get(currentTableIndex);
        File dataFile = new File(baseDir, currentApp.name + "_" + currentTable.name + "_data.csv");
        // App and table names are part of the file name. The write is refused, with a
        // notification, when the resolved path is not below baseDir.
        if (!isInsideBaseDir(dataFile)) {
            os.showNotification("N\u00e3o foi poss\u00edvel salvar os dados.");
            return;
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(dataFile))) {
            for (int i = 0; i < currentTable.fields.size(); i++) {
                // Header names are written as they are; only cell values go through
                // sanitizeCsvValue.
                bw.write(currentTable.fields.get(i).name + (i < currentTable.fields.size() - 1 ? ";;" : ""));
            }
            bw.write("\n");
            for (Map<String, String> row : currentData) {
                for (int i = 0; i < currentTable.fields.size(); i++) {
                    // row.get returns null for fields the row lacks, and sanitizeCsvValue turns
                    // that into an empty cell.
                    String val = row.get(currentTable.fields.get(i).name);
                    bw.write(sanitizeCsvValue(val) + (i < currentTable.fields.size() - 1 ? ";;" : ""));
                }
                bw.write("\n");
            }
        } catch (Exception e) {
            Log.warn("AppBuilderApp", "Saving data failed", e);
            os.showNotification("N\u00e3o foi poss\u00edvel salvar os dados.");
        }
    }

    /**
     * Resolves the file's canonical path and requires it to begin with baseDir's canonical path
     * plus a separator. baseDir itself and any path that cannot be resolved give false. For
     * example an app named "../x" would resolve to the parent folder and fail the check.
     */
    private boolean isInsideBaseDir(File f) {
        try {
            return f.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces each ";;" in a value with a single ";" and turns null into an empty string before
     * it is joined with the ";;" separator.
     */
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

    /**
     * Builds the option list for a RELATION or ENUM field. Text without a "." is read as a comma
     * list, so "A, B,,C" gives A, B, C. Text with a "." is read as "Table.Column", and the options
     * are the distinct non-empty values of that column from the other table's data file, in
     * first-seen order.
     */
    private void loadRelationOptions(String formula) {
        relationOptions.clear();
        if (formula == null || formula.isEmpty()) return;
        
        // Any "." switches to table lookup, so a manual list whose items contain a dot is treated
        // as a table reference.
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
        // "A.B.C" still works as table A and column B; only the first two parts are used.
        if (parts.length < 2) return;
        String targetTable = parts[0];
        String targetCol = parts[1];
        
        TableSchema ts = null;
        // Only tables of the currently open app are searched; no match, or an unknown column,
        // leaves the list empty.
        for (TableSchema t : currentApp.tables) {
            if (t.name.equals(targetTable)) { ts = t; break; }
        }
        if (ts == null) return;
        
        int colIdx = -1;
        for (int i = 0; i < ts.fields.size(); i++) {
            if (ts.fields.get(i).name.equals(targetCol)) { colIdx = i; break; }
        }
        if (colIdx == -1) return;
        
        // Reads the other table's file from disk because currentData holds only the open table.
        File dataFile = new File(baseDir, currentApp.name + "_" + ts.name + "_data.csv");
        if (!dataFile.exists()) return;
        
        Set<String> uniqueVals = new LinkedHashSet<>();
        try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
            String headerLine = br.readLine();
            if (headerLine == null) return;
            String line;
            while ((line = br.readLine()) != null) {
                String[] rowParts = line.split(";;", -1);
                // The column is found by its position in the target schema, not by the file
                // header, and lines too short to reach it are skipped.
                if (colIdx < rowParts.length) {
                    String v = rowParts[colIdx];
                    if (!v.isEmpty()) uniqueVals.add(v);
                }
            }
        } catch (Exception e) {}
        
        relationOptions.addAll(uniqueVals);
    }

    /**
     * Exports one app as a zip containing a single "<name>.aurapp" text entry in the V2 layout
     * that importApp reads. Rows come from each table's data file on disk, not from currentData.
     * The work runs on a new thread because FileDialog.setVisible blocks until the user closes the
     * dialog.
     */
    private void exportApp(AppSchema s) {
        new Thread(() -> {
            FileDialog fd = new FileDialog((Frame) null, "Exportar App em ZIP", FileDialog.SAVE);
            fd.setFile(s.name + ".zip");
            fd.setVisible(true);
            String dir = fd.getDirectory();
            String file = fd.getFile();
            // Cancelling the dialog leaves both values null, so nothing is written and no overlay
            // appears.
            if (dir == null || file == null) return;
            
            screen.overlay = new PreloaderOverlay("Manipulando Disco", "Exportando app...");
            File dest = new File(dir, file);
            try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dest))) {
                zout.putNextEntry(new ZipEntry(s.name + ".aurapp"));
                // The writer wraps the zip stream and is flushed below, before closeEntry, so its
                // buffered text ends up inside the entry. The outer try-with-resources finishes
                // the archive.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zout));
                
                bw.write("AURAPP_V2\n");
                bw.write("NAME:" + s.name + "\n");
                String tableNames = "";
                for (int i = 0; i < s.tables.size(); i++) {
                    // Table names are joined with "|", so "A" and "B" give "TABLES:A|B"; the
                    // import side splits on the same character.
                    tableNames += s.tables.get(i).name + (i < s.tables.size() - 1 ? "|" : "");
                }
                bw.write("TABLES:" + tableNames + "\n");
                
                for (TableSchema t : s.tables) {
                    bw.write("TABLE_" + t.name + "_FIELDS:");
                    for (int i = 0; i < t.fields.size(); i++) {
                        FieldDef f = t.fields.get(i);
                        // Each field is written as name::TYPE::formula::autoFill, separated by
                        // ";;", matching the FIELDS line importApp parses.
                        bw.write(f.name + "::" + f.type.name() + "::" + f.formula + "::" + f.autoFill);
                        if (i < t.fields.size() - 1) bw.write(";;");
                    }
                    bw.write("\n");
                    bw.write("TABLE_" + t.name + "_DATA_START\n");
                    
                    // Each table's file is parsed here with the same rules as loadData, then
                    // written out in schema field order between DATA_START and DATA_END markers.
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
            // Placed after the try so the preloader is removed whether the export succeeded or
            // threw.
            screen.overlay = null;
        }).start();
    }

    /**
     * Extracts every file entry of the archive into baseDir under its entry name, then passes each
     * extracted ".aurapp" file to importApp. The extracted files stay in baseDir. Any error stops
     * the remaining entries without a message.
     */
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
                        // Copies the entry in 1 KiB chunks until read reports no more bytes for
                        // the current entry.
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

        /**
         * Parses one .aurapp file in the V1 (single table) or V2 (named tables) layout. It builds
         * an AppSchema plus the rows of each table, replaces any app with the same name, and then
         * writes every table's data file through saveData. A header that is neither version
         * returns without changes, and a file that ends early throws and is dropped by the catch.
         */
        private void importApp(java.io.File f) {
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f))) {
            String header = br.readLine();
            // Only the exact header text picks the version; V1 files have no TABLES line.
            boolean isV2 = "AURAPP_V2".equals(header);
            if (!"AURAPP_V1".equals(header) && !isV2) return;
            String nameLine = br.readLine();
            // The app name is everything after "NAME:", kept exactly.
            if (!nameLine.startsWith("NAME:")) return;
            String name = nameLine.substring(5);
            
            AppSchema s = new AppSchema();
            s.name = name;
            
            // Rows are kept per table name until the schema is saved, because saveData can only
            // write a table that exists on currentApp.
            java.util.Map<String, List<java.util.Map<String, String>>> tablesData = new java.util.LinkedHashMap<>();

            if (isV2) {
                String tablesLine = br.readLine();
                if (!tablesLine.startsWith("TABLES:")) return;
                // Table names come from the "|"-separated list after "TABLES:"; each table then
                // expects its own FIELDS line and data block in that order.
                String[] tableNames = tablesLine.substring(7).split("\\|");
                
                for (String tName : tableNames) {
                    TableSchema ts = new TableSchema(tName);
                    s.tables.add(ts);
                    
                    String fieldsLine = br.readLine();
                    // When the next line is not this table's FIELDS line, the table keeps an empty
                    // field list and the line is not parsed again.
                    if (fieldsLine != null && fieldsLine.startsWith("TABLE_" + tName + "_FIELDS:")) {
                        String fieldsStr = fieldsLine.substring(("TABLE_" + tName + "_FIELDS:").length());
                        if (!fieldsStr.isEmpty()) {
                            String[] parts = fieldsStr.split(";;");
                            for (String p : parts) {
                                String[] fd = p.split("::");
                                if (fd.length >= 2) {
                                    // Unknown type names become TEXT here; unlike loadSchemas,
                                    // NUMBER gets no special mapping.
                                    FieldType t; try { t = FieldType.valueOf(fd[1]); } catch(Exception e) { t = FieldType.TEXT; }
                                    String form = fd.length > 2 ? fd[2] : "";
                                    boolean auto = fd.length > 3 && "true".equals(fd[3]);
                                    ts.fields.add(new FieldDef(fd[0], t, form, auto));
                                }
                            }
                        }
                    }
                    
                    String dataStart = br.readLine();
                    // Without the DATA_START marker the table keeps its fields but no rows, and
                    // parsing goes on to the next table.
                    if (!("TABLE_" + tName + "_DATA_START").equals(dataStart)) continue;
                    
                    List<java.util.Map<String, String>> importedData = new ArrayList<>();
                    String line;
                    // Data lines run up to this table's DATA_END marker, or to end of file when
                    // the marker is missing.
                    while ((line = br.readLine()) != null && !("TABLE_" + tName + "_DATA_END").equals(line)) {
                        String[] parts = line.split(";;", -1);
                        java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                        // Values are mapped by schema field position, padding short lines with
                        // empty strings, as in the export layout.
                        for (int i = 0; i < ts.fields.size(); i++) {
                            row.put(ts.fields.get(i).name, i < parts.length ? parts[i] : "");
                        }
                        importedData.add(row);
                    }
                    tablesData.put(tName, importedData);
                }
            } else {
                // V1 files describe one table, which is named "Principal" so the result looks like
                // any other single-table app.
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
            
                        // Only the first app with the same name is removed, then the imported one
                        // is appended at the end of the grid.
                        for(int i=0; i<schemas.size(); i++) {
                if(schemas.get(i).name.equals(s.name)) { schemas.remove(i); break; }
            }
            schemas.add(s);
            saveSchemas();
            
                        // currentApp, currentTableIndex and currentData are pointed at the
                        // imported app only so saveData can write its files; they are reset below.
                        currentApp = s;
            
                        for(int i=0; i<s.tables.size(); i++) {
                currentTableIndex = i;
                // A table without imported rows gets an empty list, so saveData still writes a
                // header-only file for it.
                currentData = tablesData.getOrDefault(s.tables.get(i).name, new java.util.ArrayList<>());
                saveData();
            }
            // Clears the temporary selection. Callers move to the home view afterwards, where no
            // app is open.
            currentTableIndex = 0;
            currentApp = null;
            currentData.clear();
        } catch (Exception e) {}
    }

    /**
     * Runs once per frame. It applies the wheel, computes the scroll limit for the active view,
     * clamps scrollY, rebuilds that view's scrollbars and lets them drag the offset, forwards
     * input to the type dropdown, runs handleMouse and handleKeyboard, and records the button
     * state. Clicks are tested against the clamped offsets, which the next render also uses.
     */
    private void handleInput(Input in) { this.input = in;
        int scroll = 0; if (typeDropdown == null || !typeDropdown.isOpen) {
            // In the list view, the wheel over the left quarter scrolls only the table tabs, 30 px
            // per notch.
            scroll = input.getMouseScroll(); if (scroll != 0) { if (state == State.LIST && input.getMouseX() < display.getWidth()/4) { sidebarScrollY -= scroll * 30; }
                else if (state == State.LIST && input.isKeyPressed(16)) {
                    // With key 16 held over the data area, each notch moves exactly one column
                    // width. With W=1200: listColW 300, rightW 900, colW (900-76)/2 = 412, so one
                    // notch moves scrollX by 412, clamped to [minScrollX, 0].
                    int listColW = display.getWidth()/4;
                    int rightW = display.getWidth() - listColW;
                    int colW = (rightW - 76) / 2;
                    scrollX = (int)(scrollX - Math.signum(scroll) * colW);
                    if (scrollX > 0) scrollX = 0;
                    if (scrollX < minScrollX) scrollX = minScrollX;
                }
                else if (input.isKeyPressed(16)) scrollX -= scroll * 30; else scrollY -= scroll * 30; }
        }
        
        // Each view's limit is min(0, H - content bottom), so content shorter than the window
        // cannot scroll. Home with W=1200 and H=800 has 8 columns; 20 apps make 3 rows, bottom
        // 70+360+50 = 480, so the limit is 0.
        int minScrollY = 0;
        int H = display.getHeight();
        if (state == State.HOME) {
            int sidebarW = 160; int gridW = display.getWidth() - sidebarW - 20;
            int cellW = 120; int cellH = 120; int ncols = Math.max(1, gridW / cellW); int rows = (int)Math.ceil(schemas.size() / (float)Math.max(1, ncols));
            minScrollY = Math.min(0, H - (70 + rows * cellH + 50));
        } else if (state == State.LIST && currentApp != null) {
            // List content is the first row at 170, 30 px per filtered row, and 45 px for the
            // summary bar at the bottom.
            minScrollY = Math.min(0, H - (170 + getFilteredData().size() * 30 + 45));
        } else if (state == State.FORM && currentApp != null) {
            // The form uses 32 px per field below y 110, plus 80 px so the last field clears the
            // 46-px action bar.
            minScrollY = Math.min(0, H - (110 + currentApp.tables.get(currentTableIndex).fields.size() * 32 + 80));
        } else if (state == State.BUILDER) {
            // The builder scrolls to the tallest of its three columns: tables at 40 px each,
            // fields at 45 px each, and a fixed 460 for the editor, plus 250 of margin.
            int c1 = 110 + newAppTables.size() * 40;
            int c2 = 110 + (newAppTables.isEmpty() ? 0 : newAppTables.get(editingTableIdx).fields.size() * 45);
            int c3 = 460;
            int maxH = Math.max(c1, Math.max(c2, c3)) + 250;
            minScrollY = Math.min(0, H - maxH);
        } else if (state == State.AI_BUILDER) {
            int promptH = 100;
            if (aiBuilderPromptArea != null) {
                // The prompt box grows with its text (its scroll range plus its height), with 100
                // px as the minimum, matching how drawAiBuilder sizes it.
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

        // Clamping here also corrects offsets left over from a previous view or from content that
        // shrank, such as rows removed by a filter.
        if (scrollY < minScrollY) scrollY = minScrollY;
        if (scrollY > 0) scrollY = 0;

        if (state == State.LIST && currentApp != null) {
            // The tab list starts at 100 plus 35 px per table, and the sidebar gets its own limit
            // computed the same way.
            int maxSidebar = 100 + currentApp.tables.size() * 35;
            int minSidebar = Math.min(0, H - (maxSidebar + 50));
            if (sidebarScrollY < minSidebar) sidebarScrollY = minSidebar;
            if (sidebarScrollY > 0) sidebarScrollY = 0;
            
            int listColW = display.getWidth()/4;
            // Offsets here are zero or negative, so the scrollbar is given their negation and the
            // range -minSidebar, and its result is negated back.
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
            // SelectionIndex is one more than the TYPE_LABELS index, so it is shifted down; 0
            // leaves the chosen type as it was.
            if (typeDropdown.SelectionIndex > 0) newFieldTypeIdx = typeDropdown.SelectionIndex - 1;
        } else if (typeDropdown != null) {
            // Outside the builder the dropdown is forced shut and, if it is still the shared
            // Dropdown.activeDropdown, that static reference is cleared.
            typeDropdown.isOpen = false;
            if (com.telrolin.ui.widget.input.Dropdown.activeDropdown == typeDropdown) {
                com.telrolin.ui.widget.input.Dropdown.activeDropdown = null;
            }
        }

        // handleMouse compares against mouseWasPressed from the previous frame, so the new button
        // state may only be stored after both handlers have run.
        handleMouse();
        handleKeyboard();
        mouseWasPressed = input.isMousePressed();

        // With W=1200 and five fields, the columns span 5*412 = 2060 px but only 900-76 = 824 px
        // show, so minScrollX = 824-2060 = -1236.
        if (state == State.LIST && currentApp != null) {
            int W = display.getWidth(); TableSchema curTable = currentApp.tables.get(currentTableIndex);
            int listColW = W/4; int rightW = W - listColW; int colW = (rightW - 76) / 2;
            minScrollX = Math.min(0, rightW - 76 - colW * curTable.fields.size());
            if (scrollX < minScrollX) scrollX = minScrollX; if (scrollX > 0) scrollX = 0;
        }
    }

    /**
     * Routes a click to the active view's hit tests, using the same coordinates the matching draw
     * method uses. Except in the formula editor, every action waits for a press edge.
     */
    private void handleMouse() {
        int mx = input.getMouseX();
        int my = input.getMouseY();
        boolean pressed = input.isMousePressed();
        int W = display.getWidth();
        int H = display.getHeight();

        // The formula editor needs the held button every frame for dragging and panning, so it
        // bypasses the press-edge handling below.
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
                // The three sidebar entries sit at y 70, 120 and 170, the same positions drawHome
                // uses.
                if (mx >= 10 && mx <= sidebarW - 10 && my >= 70 && my <= 100) {
                    // Starts an empty draft with one "Principal" table so the field column always
                    // has a table to edit.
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
                    // The AI builder starts from an empty draft; submitAiBuilder sends the draft
                    // structure as context, so a cleared draft asks for a new app.
                    newAppName = "";
                    newAppTables.clear();
                    editingSchemaIndex = -1;
                    aiBuilderPromptArea.value = "";
                    changeState(State.AI_BUILDER);
                }else if (mx >= 10 && mx <= sidebarW - 10 && my >= 170 && my <= 200) { // Importar ZIP
                    // Shows the Desktop file list and opens a native dialog on its own thread at
                    // the same time. After a choice the zip is imported and the view returns home;
                    // cancelling the dialog leaves the import list on screen.
                    loadImportableFiles();
                    changeState(State.IMPORT);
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
                            changeState(State.HOME);
                            screen.overlay = null;
                        }
                    }).start();
                } else {
                    // Repeats drawHome's grid: 120-px cells, as many columns as fit, centered.
                    // With W=1200, gridW is 1020, cols is 8 and startX is 170 + (1020-960)/2 =
                    // 200.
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
                            // The first click selects a tile and a second click on it uses its
                            // overlay buttons: open at cell y+46 to y+72, edit at y+76 to y+102.
                            // Any other spot on the selected tile deselects it.
                            if (selectedSchemaIndex == i) {
                                // Check buttons overlaid (Y+46 to Y+72 and Y+76 to Y+102)
                                if (mx >= cx + 25 && mx <= cx + 95 && my >= cy + 46 && my <= cy + 72) {
                                    currentApp = s;
                                    // The first table's rows are loaded before the list view is
                                    // shown; currentTableIndex keeps its last value and loadData
                                    // clamps it if needed.
                                    loadData();
                                    changeState(State.LIST);
                                    return;
                                } else if (mx >= cx + 25 && mx <= cx + 95 && my >= cy + 76 && my <= cy + 102) {
                                    // Editing works on deep copies of tables and fields, so
                                    // leaving the builder without saving leaves the schema
                                    // unchanged. The original table names are recorded for file
                                    // renames on save.
                                    newAppName = s.name;
                                    newAppTables.clear();
                                    editOrigTableNames.clear();
                                    for (TableSchema t : s.tables) {
                                        TableSchema nt = new TableSchema(t.name);
                                        editOrigTableNames.put(nt, t.name);
                                        for (FieldDef f : t.fields) {
                                            nt.fields.add(new FieldDef(f.name, f.type, f.formula, f.autoFill));
                                        }
                                        newAppTables.add(nt);
                                    }
                                    // An app with no tables gets a "Principal" table in the draft
                                    // so the editor always has a current table.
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
                    // A click that misses every tile clears the selection, hiding the overlay
                    // buttons.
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
                    } else if (state != State.AI_DATA || !isAiDataLoading) {
                        changeState(State.LIST);
                    }
                    return;
                }

                // ─── IMPORT (LIST) ───
                if (state == State.IMPORT) {
                    // Import rows are 40 px tall and 50 px apart from y 110, as drawn by
                    // drawImport; the click imports the file on the UI thread.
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
                    // Matches drawBuilder's layout: a 36-px top bar below y 64 and three columns,
                    // each a third of the width.
                    int yOff = 64;
                    int leftW = W / 3;
                    int midW = W / 3;
                    int colW = leftW;

                    // Top bar (Name input, Save, Export & Delete)
                    if (my >= 64 && my <= 94) { // Top bar bounds (content starts at y 100)
                        // The name box takes the whole bar when creating. When editing it sits
                        // right of Export/Apagar and is sized to the name at 8 px per character,
                        // at least 100. With W=1200 and "Loja" that is width 100 at x 960;
                        // narrower windows push it to x 290 and shrink it.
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
                            // Saving needs a non-blank name and at least one table. The disk work
                            // runs on a thread behind a preloader, which is cleared when it ends.
                            if (!newAppName.trim().isEmpty() && !newAppTables.isEmpty()) {
                                screen.overlay = new PreloaderOverlay("Manipulando Disco", "Salvando app...");
                                new Thread(() -> {
                                    AppSchema newApp = new AppSchema();
                                    newApp.name = newAppName;
                                    // The draft table objects themselves become the saved app's
                                    // tables, so the copies made for editing turn into the stored
                                    // schema.
                                    newApp.tables.addAll(newAppTables);
                                    if (editingSchemaIndex >= 0) {
                                        String oldAppName = schemas.get(editingSchemaIndex).name;
                                        for (TableSchema t : newApp.tables) {
                                            String oldTableName = editOrigTableNames.get(t);
                                            if (oldTableName == null) continue;
                                            // For each table that existed when editing began, its
                                            // data file is moved from the old app and table names
                                            // to the new ones. For example, renaming app Loja to
                                            // Mercado moves Loja_Principal_data.csv to
                                            // Mercado_Principal_data.csv, so rows follow the
                                            // renamed table.
                                            File oldFile = new File(baseDir, oldAppName + "_" + oldTableName + "_data.csv");
                                            File newFile = new File(baseDir, newApp.name + "_" + t.name + "_data.csv");
                                            if (!oldFile.equals(newFile) && oldFile.exists()) oldFile.renameTo(newFile);
                                        }
                                        File oldLegacyFile = new File(baseDir, oldAppName + "_data.csv");
                                        // The older one-file naming is moved too, but only when
                                        // the app name itself changed.
                                        if (!oldAppName.equals(newApp.name) && oldLegacyFile.exists()) oldLegacyFile.renameTo(new File(baseDir, newApp.name + "_data.csv"));
                                        // Replacing in place keeps the app's position in the home
                                        // grid.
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
                                // Exports the saved schema at this index, not the draft, so
                                // unsaved edits are not exported.
                                exportApp(schemas.get(editingSchemaIndex));
                                mouseWasPressed = pressed;
                                return; // consume click
                            }
                            if (mx >= 200 && mx <= 280) {
                                // Deletes every data file of the saved app and any older one-file
                                // data, then removes the schema and rewrites schemas.csv, all on a
                                // worker thread.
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

                    // yOff becomes 100 here, then follows scrollY, plus 12 px of padding, matching
                    // the header row drawBuilder places in each column.
                    yOff += topBarH; // 100
                    
                    // Scrollable content area
                    yOff += scrollY; // offset for scrolling
                    yOff += 12; // spacing

                    // Column 1: Tables
                    if (mx < leftW) {
                        if (mx >= leftW - 36 && mx <= leftW - 16 && my >= yOff + 10 && my <= yOff + 30) {
                            // New tables are put at the top of the list, named "Tabela N" where N
                            // is the new table count, and selected at once.
                            newAppTables.add(0, new TableSchema("Tabela " + (newAppTables.size() + 1)));
                            editingTableIdx = 0;
                            editingFieldIndex = -1;
                            mouseWasPressed = pressed;
                            return;
                        }
                        int fy = yOff + 40;
                        for (int i = 0; i < newAppTables.size(); i++) {
                            if (my >= fy && my <= fy + 30) {
                                // A click on the selected table's row between leftW-54 and
                                // leftW-32 removes it, but only while more than one table exists,
                                // so the draft always keeps a table.
                                if (editingTableIdx == i && newAppTables.size() > 1 && mx >= leftW - 54 && mx <= leftW - 32) {
                                    newAppTables.remove(i);
                                    editingTableIdx = Math.max(0, editingTableIdx - 1);
                                    editingFieldIndex = -1;
                                } else {
                                    editingTableIdx = i;
                                    editingFieldIndex = -1;
                                    // Focus 4 sends typing to the table name, and the third column
                                    // switches to a table-name editor.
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
                            // The "+" on the field column clears the editor and sets add mode, so
                            // the next save appends instead of overwriting.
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
                                    // A selected field row offers three 20-px controls at its
                                    // right end: move up from -96 to -76, move down from -71 to
                                    // -51, and remove from -46 to -26, measured from the column's
                                    // right edge. Up and down exist only where a neighbor exists.
                                    if (editingFieldIndex == i) {
                                        // Reorder/Remove bounds
                                        if (i > 0 && mx >= leftW + midW - 96 && mx <= leftW + midW - 76) {
                                            // move up
                                            FieldDef temp = curTable.fields.get(i);
                                            curTable.fields.set(i, curTable.fields.get(i - 1));
                                            curTable.fields.set(i - 1, temp);
                                            // The selection moves with the swapped field, so
                                            // repeated clicks keep moving the same field.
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
                                        // Clicking another field loads its values into the editor
                                        // and puts the editor into edit mode for that index.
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
                                // newFieldTypeIdx is an ordinal, so the type is taken straight
                                // from FieldType.values().
                                FieldType t = FieldType.values()[newFieldTypeIdx];
                                if (editingFieldIndex >= 0) {
                                    curTable.fields.set(editingFieldIndex, new FieldDef(newFieldName, t, newFieldFormula, newFieldAutoFill));
                                } else {
                                    // New fields go in at position 0, so they become the first
                                    // column of the data and the first row of the form.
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
                        
                        // Editor rows step down by 50 px from yOff+50, as drawn in drawBuilder:
                        // name, type, then formula and the auto-fill box.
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
                                    // Opens the block editor through a direct state assignment, so
                                    // builder scroll and draft values stay for the return. Each
                                    // table with number, formula or date/time fields becomes a
                                    // palette category listing those field names.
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
                                    // The canvas starts empty. Saving in the editor replaces
                                    // newFieldFormula with the text of the placed blocks, while
                                    // Voltar keeps the typed text.
                                    formulaBlockManager.setFormulaBlocks(new ArrayList<>()); // start blank
                                    mouseWasPressed = pressed;
                                    return;
                                }
                                // The auto-fill box is 80 px below the formula row when the Visual
                                // button is shown and 60 px below for RELATION, matching
                                // drawBuilder.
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
                    // Tabs start at y 140 below the TABELAS label and sit 35 px apart with 30-px
                    // hit areas, following the sidebar scroll.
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
                            if (mx >= listColW - 32 && mx <= listColW - 12 && my >= tabsY + 5 && my <= tabsY + 25
                                    && !currentApp.tables.get(i).fields.isEmpty()) {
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
                            // The right arrow shifts one column further; the lower limit is
                            // applied at the end of handleInput. The left arrow is clamped to 0
                            // here.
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
                            // Filter boxes share the column geometry of the header, colCW wide
                            // starting 40 px into the panel and shifted by scrollX. A click
                            // focuses that column's filter, so typed text goes there.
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
                    // A click on the bottom 15-px track jumps to that fraction of the range,
                    // rounded to whole columns. With trackW 860, minScrollX -1236 and colCW 412, a
                    // click at the middle gives -618; Math.round(-1.5) is -1, so scrollX becomes
                    // -412.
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
                    // Rows hit-tested here are the filtered rows that drawList shows, 30 px tall
                    // from y 170 plus scrollY.
                    List<Map<String, String>> fData = getFilteredData();
                    for (int i = 0; i < fData.size(); i++) {
                        if (my >= rowY && my <= rowY + 30 && mx >= listColW + 20 && mx <= W - 20) {
                            // The pencil at the left of a row opens the wizard on that record;
                            // anywhere else on the row opens the full form. Both look the row's
                            // index up in currentData, because the filtered list holds the same
                            // map objects.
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
                    // Three action buttons share the width, capped at 140 px, with 10-px gaps.
                    // With W=1200 the raw width 286 is capped, so the buttons start at x 320, 470
                    // and 620.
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
                        // Prefills a new record. Auto-fill INT/BIGINT fields get the largest
                        // parseable stored value plus one (values 3, "x", 7 give 8; an empty table
                        // gives 1). Auto-fill dates and times get the current time in ISO-like
                        // patterns, and BOOLEAN gets "false". Everything else starts empty.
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

                // While the option list is open, any click closes it. A click inside picks option
                // (my - dpy) / 26, so a click 60 px below dpy chooses the third option, then
                // dependent formulas are recomputed.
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

                // An open date or time picker takes all form clicks until it closes.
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
                    // Formula and auto-fill rows cannot be clicked, but they still advance y and
                    // the index so the following rows line up with what is drawn.
                    if (f.type == FieldType.FORMULA || f.autoFill) {
                        y += 32;
                        inputIdx++;
                        continue;
                    }
                    
                    if (f.type == FieldType.BOOLEAN) {
                        if (my >= y && my <= y + 24 && mx >= inputX && mx <= inputX + 60) {
                            // "true", "sim" (either case) and "1" count as on; the toggle always
                            // writes "true" or "false" back.
                            boolean isOn = "true".equalsIgnoreCase(formData.get(f.name)) || "sim".equalsIgnoreCase(formData.get(f.name)) || "1".equals(formData.get(f.name));
                            formData.put(f.name, isOn ? "false" : "true");
                        }
                    } else if (f.type == FieldType.DATE || f.type == FieldType.DATETIME || f.type == FieldType.TIME || f.type == FieldType.TIMESTAMP) {
                        // Date and time boxes are 60 px narrower to make room for the calendar
                        // button (-55 to -30) and the clock button (-25 to 0) at the row's right
                        // end.
                        if (my >= y && my <= y + 24 && mx >= inputX && mx <= inputX + inputW - 60) {
                            formFocusIndex = inputIdx;
                        }
                        
                        if (f.type == FieldType.DATE || f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                            if (my >= y && my <= y + 24 && mx >= inputX + inputW - 55 && mx <= inputX + inputW - 30) {
                                pickerTargetField = f.name;
                                datePickerDialog.open(inputX + inputW - 260, y + 26, formData.getOrDefault(f.name, ""));
                                // The callback reads pickerTargetField when it fires. For DATETIME
                                // and TIMESTAMP it keeps everything after the first 10 characters
                                // of the old value, so a 19-character value keeps its space and
                                // time; without an old time it appends " 00:00:00".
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
                                // Date-time values hand only the part after position 11 to the
                                // time picker, which is the time portion of a value laid out like
                                // the ones auto-fill produces.
                                if ((f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) && initial.length() > 11) {
                                    initial = initial.substring(11);
                                }
                                timePickerDialog.open(inputX + inputW - 200, y + 26, initial);
                                timePickerDialog.onTimeSelected = (val) -> {
                                    String old = formData.getOrDefault(pickerTargetField, "");
                                    if (f.type == FieldType.DATETIME || f.type == FieldType.TIMESTAMP) {
                                        // The chosen time replaces everything after the first 10
                                        // characters. A value shorter than a date gets a fixed
                                        // literal date prefix instead.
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
                        // A click on any other input focuses it. RELATION and ENUM fields also
                        // open the option list built from their formula text.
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
                    // Formulas are recomputed before storing, and a copy of formData is stored so
                    // later typing does not change the saved row.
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
                    // editingRowIndex is an index into the full currentData list, so the removed
                    // row is the one being edited even while a filter is active.
                    currentData.remove(editingRowIndex);
                    saveData();
                    changeState(State.LIST);
                }
                
                // Exportar PDF (Isolado)
                if (editingRowIndex >= 0 && my >= H - 40 && my <= H - 10 && mx >= W - 290 && mx <= W - 160) {
                    // Exports the record being edited as its own PDF: one paragraph per field,
                    // with the name in bold followed by the value from formData.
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

    /**
     * Runs every frame in the formula editor with the raw button state. The left 180-px palette, a
     * 240-px second column when any category is open, and the canvas to their right are all
     * hit-tested here. It handles Salvar and Voltar, grabbing blocks or block stacks, creating
     * blocks from the palette, moving the drag, panning, dropping and wheel scrolling.
     */
    private void handleFormulaEditorMouse(int mx, int my, boolean pressed, int W, int H) {
        int palW = 180; 
        int secPalW = formulaBlockManager.getExpandedCategories().isEmpty() ? 0 : 240;
        int totalPalW = palW + secPalW;

        if (pressed) {
            if (my >= 64 && my <= 94) {
                if (mx >= W - 120 && mx <= W - 20) {
                    // Salvar orders the blocks from top to bottom and joins their toCode() output
                    // with spaces, so blocks whose code is A, B and C in that vertical order give
                    // "A B C".
                    formulaBlockManager.getCurrentBlocks().sort((b1, b2) -> Integer.compare(b1.y, b2.y));
                    
                    StringBuilder sb = new StringBuilder();
                    for (FormulaBlock b : formulaBlockManager.getCurrentBlocks()) {
                        sb.append(b.toCode()).append(" ");
                    }
                    newFieldFormula = sb.toString().trim();
                    state = State.BUILDER;
                    // Marking the button as already down keeps the same press from counting as a
                    // fresh click in the builder on the next frame.
                    mouseWasPressed = true; 
                    return;
                }
                // Voltar returns without touching newFieldFormula, so the blocks are discarded.
                if (mx >= W - 210 && mx <= W - 130) {
                    state = State.BUILDER; 
                    mouseWasPressed = true;
                    return;
                }
            }

            if (formulaBlockManager.getDraggedBlock() == null) {
                if (mx > totalPalW) {
                    boolean clickedBlock = false;
                    // Blocks are tested from the end of the list backwards, so the one drawn last
                    // (on top) wins, and hidden blocks cannot be grabbed.
                    for (int idx = formulaBlockManager.getCurrentBlocks().size() - 1; idx >= 0; idx--) {
                        FormulaBlock cb = formulaBlockManager.getCurrentBlocks().get(idx);
                        if (formulaBlockManager.getHiddenBlocks().contains(cb)) continue;
                        
                        // Same canvas-to-screen mapping used when drawing: palette width plus
                        // (position + camera) times zoom.
                        int bx = totalPalW + (int)((cb.x + formulaCamX) * formulaZoom);
                        int byB = 54 + (int)((cb.y + formulaCamY) * formulaZoom);
                        int bw = (int)(cb.w * formulaZoom);
                        int bh = (int)(cb.h * formulaZoom);
                        if (mx >= bx && mx <= bx + bw && my >= byB && my <= byB + bh) {
                            formulaBlockManager.setDraggedBlock(cb);
                            editingFormulaBlock = cb;
                            // Grabbing a block also makes it the block being typed into, with the
                            // caret at the end of its text.
                            editingFormulaCursorPos = editingFormulaBlock.param.length();
                            formulaBlockManager.setDragOffsetX(mx - bx);
                            formulaBlockManager.setDragOffsetY(my - byB);
                            
                            draggedFormulaStack.clear();
                            draggedFormulaOffsets.clear();
                            
                            // Gathers the grabbed block and everything chained below it. Each step
                            // takes the nearest block within 60 px lower and 40 px sideways.
                            // Blocks at y 0, 40 and 90 with equal x form one stack of three,
                            // because 40 and 50 are both within 60.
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
                            
                            // Offsets are taken relative to the grabbed block so the whole stack
                            // keeps its shape while it moves.
                            for (FormulaBlock sb : draggedFormulaStack) {
                                draggedFormulaOffsets.add(new Point(sb.x - cb.x, sb.y - cb.y));
                            }
                            // The stack leaves the canvas list during the drag, so it is not drawn
                            // twice or treated as a snap target; the release adds it back.
                            formulaBlockManager.getCurrentBlocks().removeAll(draggedFormulaStack);
                            clickedBlock = true; break;
                        }
                    }
                    // A press on empty canvas ends text editing and starts panning.
                    if (!clickedBlock && mx > totalPalW) { editingFormulaBlock = null; isDraggingFormulaMap = true; }
                } else {
                    int ps = (mx <= palW) ? formulaBlockManager.getPaletteScroll() : formulaBlockManager.getPaletteScrollSecondary();
                    for (FormulaBlock pb : formulaBlockManager.getPaletteBlocks()) {
                        // Palette blocks use their own coordinates scaled by zoom, with no camera
                        // offset.
                        int bx = (int)(pb.x * formulaZoom); int by = 54 + (int)(pb.y * formulaZoom);
                        if (pb.type.equals("header")) {
                            // Category headers are 140 by 20 px and toggle on a press edge only,
                            // so holding the button does not flicker the category open and shut.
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
                                // Taking a palette block creates a clone, and the clone alone is
                                // the drag stack, so the palette keeps its original.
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
                
                // While the block's left edge is past the palette edge minus 20, its position is
                // stored in canvas units; over the palette it stays in raw screen units.
                // drawFormulaEditor uses the same 20-px threshold to decide which mapping to
                // apply.
                if (newBxScreen > totalPalW - 20) {
                    newRootX = (int)((newBxScreen - totalPalW) / formulaZoom) - (int)formulaCamX;
                    newRootY = (int)((newByScreen - 54) / formulaZoom) - (int)formulaCamY;
                } else {
                    newRootX = mx - formulaBlockManager.getDragOffsetX();
                    newRootY = my - formulaBlockManager.getDragOffsetY();
                }
                
                formulaBlockManager.getDraggedBlock().x = newRootX;
                formulaBlockManager.getDraggedBlock().y = newRootY;
                
                // Followers are placed from their stored offsets, so the stack moves as one.
                for (int j = 1; j < draggedFormulaStack.size(); j++) {
                    FormulaBlock sb = draggedFormulaStack.get(j);
                    Point off = draggedFormulaOffsets.get(j);
                    sb.x = newRootX + off.x;
                    sb.y = newRootY + off.y;
                }
            }
            // The camera moves by the mouse delta divided by zoom, so panned content follows the
            // pointer one to one.
            if (isDraggingFormulaMap) { formulaCamX += (mx - formulaLastMouseX) / formulaZoom; formulaCamY += (my - formulaLastMouseY) / formulaZoom; }
        } else {
            isDraggingFormulaMap = false;
            if (formulaBlockManager.getDraggedBlock() != null) {
                // Releasing more than 50 px left of the canvas edge drops the stack back on the
                // canvas; releasing further left discards it, and ends text editing if the
                // discarded block was the one being typed into.
                if (mx > totalPalW - 50) {
                    for (FormulaBlock b : draggedFormulaStack) formulaBlockManager.getCurrentBlocks().add(b);
                } else {
                    if (editingFormulaBlock == formulaBlockManager.getDraggedBlock()) editingFormulaBlock = null;
                }
                // The list is kept in y order both for snapping and for the top-to-bottom order
                // Salvar relies on.
                formulaBlockManager.getCurrentBlocks().sort((b1, b2) -> Integer.compare(b1.y, b2.y)); formulaBlockManager.snapBlocks();
                formulaBlockManager.setDraggedBlock(null); draggedFormulaStack.clear(); draggedFormulaOffsets.clear();
            }
        }
        // Updated every frame, held or not, so panning never jumps by a delta saved from an
        // earlier press.
        formulaLastMouseX = mx; formulaLastMouseY = my;
        int wheel = input.getMouseScroll();
        // The wheel scrolls whichever palette column is under the pointer, or moves the canvas
        // vertically, 20 px per notch; the palette is then clamped and laid out again.
        if (wheel != 0) { 
            if (mx <= palW) formulaBlockManager.setPaletteScroll(formulaBlockManager.getPaletteScroll() + wheel * 20); 
            else if (mx <= totalPalW) formulaBlockManager.setPaletteScrollSecondary(formulaBlockManager.getPaletteScrollSecondary() + wheel * 20); 
            else formulaCamY += (wheel * 20) / formulaZoom; 
            formulaBlockManager.clampScroll(); 
            formulaBlockManager.updatePaletteLayout();
        }
    }

    /**
     * Switching views resets both scroll offsets. Entering the list clears filters. Entering the
     * form moves focus to the first field that is not a formula or auto-filled, or to 0 when every
     * field is read-only.
     */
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

    /**
     * With no filter entries this returns currentData itself, not a copy. Otherwise a row matches
     * when every non-empty filter is a case-insensitive substring of that column's value, so
     * filter "ze" matches "Zelda". A column missing from a row fails its filter.
     */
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

    /**
     * Handles at most one key code and one character per frame. Key 27 leaves the current view
     * like the header back area does. It then edits the selected formula block's text if there is
     * one, and applies per-view keys: list navigation and filters, AI data scrolling, builder
     * text, and form editing.
     */
    private void handleKeyboard() {
        int key = input.getNextKey();
        char ch = input.getNextChar();
        
        if (key == 27) { 
            if (state == State.HOME) os.exitCurrentApplication();
            else changeState(State.HOME);
            return; 
        }

        // Only "value" and "func" blocks carry editable text, and the caret is clamped first in
        // case the text got shorter.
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
                    // Backspace removes the character before the caret. With param "152" and the
                    // caret at 2, the result is "12" with the caret at 1.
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
            
            // While a filter box has focus, printable characters extend that column's filter and
            // backspace trims it; the list recomputes from the map on the next draw.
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
                    // The first key press in a table puts the selection on the top-left cell
                    // before the arrows move it.
                    if (selectedDataRowIndex == -1) selectedDataRowIndex = 0;
                    if (selectedDataColIndex == -1) selectedDataColIndex = 0;
                    
                    // Keys 40 and 38 move the selection one row down or up, and 39 and 37 one
                    // column right or left, all kept inside the filtered table's bounds.
                    if (key == 40) selectedDataRowIndex = Math.min(rows - 1, selectedDataRowIndex + 1);
                    if (key == 38) selectedDataRowIndex = Math.max(0, selectedDataRowIndex - 1);
                    if (key == 39) selectedDataColIndex = Math.min(cols - 1, selectedDataColIndex + 1);
                    if (key == 37) selectedDataColIndex = Math.max(0, selectedDataColIndex - 1);
                    
                    // Keeps the selected cell visible: rows between y 150 and the window bottom,
                    // columns between the data start and the right edge. With H=800, row 25 and
                    // scrollY 0, the row sits at 920, so scrollY becomes -150.
                    if (key != 0) { // só uma tecla leva a vista até a célula: o mouse rola livre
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
                    }
                    
                    // Key 10 opens the full form for the selected row, mapped back to its index in
                    // currentData.
                    if (key == 10 && selectedDataRowIndex >= 0 && selectedDataRowIndex < fData.size()) {
                        formData.clear(); formData.putAll(fData.get(selectedDataRowIndex));
                        editingRowIndex = currentData.indexOf(fData.get(selectedDataRowIndex));
                        formFocusIndex = 0; changeState(State.FORM);
                    }
                }
            }
        } else if (state == State.AI_DATA) {
            // The AI data view also scrolls 30 px per press of key 38 or 40.
            if (key == 38) scrollY += 30;
            if (key == 40) scrollY -= 30;
        } else if (state == State.AI_BUILDER) {
            // no keyboard handling for this screen here
        } else if (state == State.BUILDER) {

            // Keys 40 and 38 cycle builder focus through 0 to 3 with wraparound; table-name focus
            // 4 is only entered by clicking a table.
            if (key == 40) builderFocus = (builderFocus + 1) % 4;

            if (key == 38) builderFocus = (builderFocus - 1 + 4) % 4;
            String tgt = "";
            if (builderFocus == 0) tgt = newAppName;
            else if (builderFocus == 1) tgt = newFieldName;
            else if (builderFocus == 3) tgt = newFieldFormula;
            else if (builderFocus == 4 && !newAppTables.isEmpty()) tgt = newAppTables.get(editingTableIdx).name;
            // The focused text is copied out, changed by one printable character or one backspace,
            // and written back to the same place. Focus 2 has no target, so its typing is dropped.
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
            // Keys 40 and 38 cycle focus through every field, including read-only ones, wrapping
            // at both ends.
            if (key == 40) formFocusIndex = (formFocusIndex + 1) % curTable.fields.size();
            if (key == 38) formFocusIndex = (formFocusIndex - 1 + curTable.fields.size()) % curTable.fields.size();
            // Key 10 jumps to the next editable field. Past the last one it stores the record,
            // saves the file and starts a fresh new record with auto-fill defaults, so data can be
            // entered row after row without leaving the form.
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
                    // Uses the same default rules as the new-record button, so the next ID counts
                    // the row just saved.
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
            // Keeps the focused row between y 100 and 50 px above the bottom, then clamps like
            // handleInput. With H=800, 30 fields and focus 25, fy is 910, so scrollY becomes -192,
            // within the -350 limit.
            if (oldFocus != formFocusIndex || key == 10) {
                int fy = 110 + scrollY + formFocusIndex * 32;
                int H = display.getHeight();
                if (fy < 100) scrollY += (100 - fy);
                if (fy + 32 > H - 50) scrollY -= (fy + 32 - (H - 50));
                int minScrollY = Math.min(0, H - (110 + curTable.fields.size() * 32 + 80));
                if (scrollY < minScrollY) scrollY = minScrollY;
                if (scrollY > 0) scrollY = 0;
            }
            // Key 10 only moves focus or saves; it never reaches the typing below.
            if (key == 10) return;
            FieldDef focusField = curTable.fields.get(formFocusIndex);
            // Formula, BOOLEAN and auto-fill fields ignore typing. Integer fields accept digits
            // and a leading minus; DECIMAL and FLOAT fields also accept '.' and ','. Other types
            // accept any printable character. Formulas are recomputed after each change so
            // computed fields update live.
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

    /**
     * Paints the backdrop, then the active view, then its window header, so the header sits over
     * any content scrolled beneath it. The builder draws its own header inside drawBuilder, and
     * the AI views add a preloader on top while a request runs.
     */
    private void renderAll(Display d) {
        this.display = d;
        int W = display.getWidth(), H = display.getHeight();

        new Backdrop(0, 0, W, H, Theme.BG_BASE).render(display);

        if (state == State.HOME) { drawHome(W, H);   Theme.drawWindowHeader(display, "App Builder", true); }
        else if (state == State.IMPORT) { drawImport(W, H); Theme.drawWindowHeader(display, "Importar App", true); }
        else if (state == State.LIST) { drawList(W, H); Theme.drawWindowHeader(display, currentApp != null ? currentApp.name : "App", true); }
        else if (state == State.FORM) { drawForm(W, H); Theme.drawWindowHeader(display, "Formulário - " + (currentApp != null ? currentApp.name : ""), true); }
        else if (state == State.BUILDER) {
            drawBuilder(W, H);
        }
        else if (state == State.AI_BUILDER) {
            drawAiBuilder(W, H); Theme.drawWindowHeader(display, "IA Builder", true);
            if (isAiLoading) {
                new PreloaderOverlay("Gerando App...", "A IA está montando a estrutura").render(display);
            }
        }
        else if (state == State.AI_DATA) {
            drawAiData(W, H); Theme.drawWindowHeader(display, "IA Assistant", true);
            if (isAiDataLoading) {
                new PreloaderOverlay("Gerando Dados...", "A IA está criando registros").render(display);
            }
        }
        else if (state == State.FORMULA_EDITOR) { drawFormulaEditor(W, H); Theme.drawWindowHeader(display, "Editor Visual de Fórmula", true); }
    }

    /**
     * Draws the block editor in layers. First the canvas, clipped right of the palettes, with each
     * block moved temporarily into draw coordinates. Then the palette panels and palette blocks,
     * then any dragged stack on top, then the Voltar and Salvar buttons at the rectangles the
     * mouse handler tests.
     */
    private void drawFormulaEditor(int W, int H) {
        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 54, W, H - 54);

        int palW = 180;
        boolean hasExpanded = !formulaBlockManager.getExpandedCategories().isEmpty();
        int exW = hasExpanded ? 240 : 0;
        int totalPalW = palW + exW;

        // The block painter expects x and y already in unscaled screen units and multiplies them
        // by zoom. Category headers become a label with an expand arrow and a divider. Other
        // blocks grow to fit their type word plus either their first argument or their text.
        Consumer<FormulaBlock> drawBlock = b -> {
            int bx = (int)(b.x * formulaZoom);
            int by = 54 + (int)(b.y * formulaZoom);
            
            if (b.type.equals("header")) {
                String arrow = formulaBlockManager.getExpandedCategories().contains(b.param) ? "▼" : "▶";
                Label headerLbl = new Label(bx + 5, by, 140, arrow + " " + b.param);
                headerLbl.fontStyle = 1;
                headerLbl.fontSize = 11;
                headerLbl.color = Theme.TEXT_PRIMARY;
                headerLbl.Height = 20;
                headerLbl.render(display);

                Divider headerDivider = Divider.horizontal(bx, by + 22, 140);
                headerDivider.color = Theme.BORDER;
                headerDivider.alpha = 255;
                headerDivider.render(display);
                return;
            }
            
            display.setFont("SansSerif", java.awt.Font.BOLD, (int)(12 * formulaZoom));
            int typeW = display.getTextWidth(b.type);
            
            int pW = b.param.isEmpty() ? 0 : display.getTextWidth(b.param) + 15;
            int argW = b.args.isEmpty() ? 0 : display.getTextWidth(b.args.get(0).type + (b.args.get(0).param.isEmpty() ? "" : " " + b.args.get(0).param)) + 15;
            
            int originalBw = b.w;
            if (!b.args.isEmpty()) {
                // Width is the widest of the stored width and the text it must hold: type, 10 px
                // gap, argument pill and 30 px, or type, gap, text pill and 40 px.
                originalBw = Math.max(originalBw, typeW + 10 + argW + 30);
            } else if (!b.param.isEmpty()) {
                originalBw = Math.max(originalBw, typeW + 10 + pW + 40);
            } else {
                originalBw = Math.max(originalBw, typeW + 30);
            }

            int bw = (int)(originalBw * formulaZoom);
            int bh = (int)(b.h * formulaZoom);
            
            // Shadow
            display.setColor(0, 0, 0, 30);
            display.fillRoundRect(bx + 2, by + 2, bw, bh, (int)(6 * formulaZoom));
            
            display.setColor(b.color[0], b.color[1], b.color[2]);
            display.fillRoundRect(bx, by, bw, bh, (int)(6 * formulaZoom));
            
            // Notches (reentrâncias/centro do C)
            int nx = bx + (int)(15 * formulaZoom);
            int nw = (int)(15 * formulaZoom);
            int nh = (int)(4 * formulaZoom);
            
            // Notch de cima
            if (b.x < totalPalW) {
                display.setColor(255, 255, 255); // White in palette
            } else {
                display.setColor(249, 249, 249); // Slightly off-white/gray for canvas
            }
            display.fillRect(nx, by, nw, nh);
            
            // Notch de baixo
            display.setColor(b.color[0], b.color[1], b.color[2]);
            display.fillRect(nx, by + bh, nw, nh);
            
            display.setColor(255, 255, 255);
            String typeTxt = b.type;
            if (b.type.equals("end")) typeTxt = "";
            display.print(typeTxt, bx + (int)(10 * formulaZoom), by + (int)(20 * formulaZoom));
            
            if (!b.args.isEmpty() || !b.param.isEmpty()) {
                int px = bx + (int)(10 * formulaZoom) + (int)(typeW * formulaZoom) + (int)(5 * formulaZoom);
                if (!b.args.isEmpty()) {
                    FormulaBlock arg = b.args.get(0);
                    String argDisplay = arg.type + (arg.param.isEmpty() ? "" : " " + arg.param);
                    display.setColor(arg.color[0], arg.color[1], arg.color[2]);
                    display.fillRoundRect(px, by + (int)(4 * formulaZoom), (int)(argW * formulaZoom), (int)(22 * formulaZoom), (int)(12 * formulaZoom));
                    display.setColor(255, 255, 255);
                    display.print(argDisplay, px + (int)(7 * formulaZoom), by + (int)(20 * formulaZoom));
                } else {
                    display.setColor(255, 255, 255);
                    display.fillRoundRect(px, by + (int)(4 * formulaZoom), (int)(pW * formulaZoom), (int)(22 * formulaZoom), (int)(12 * formulaZoom));
                    display.setColor(0, 0, 0);
                    display.print(b.param, px + (int)(7 * formulaZoom), by + (int)(20 * formulaZoom));

                    if (b == editingFormulaBlock) {
                        // The caret blinks using currentTimeMillis / 500: on during even
                        // half-seconds and off during odd ones.
                        if ((System.currentTimeMillis() / 500) % 2 == 0) {
                            String beforeCursor = b.param.substring(0, Math.min(editingFormulaCursorPos, b.param.length()));
                            int cursorX = px + (int)(7 * formulaZoom) + display.getTextWidth(beforeCursor);
                            display.print("|", cursorX, by + (int)(20 * formulaZoom));
                        }
                    }
                }
            }
            
            // Mouth indicator (C bottom part + vertical spine)
            FormulaBlock mouthEndBlock = null;
            // C-shaped blocks look for their matching end by walking the nearest-below chain (60
            // px down, 40 px across) and counting nested openers. For if, while, end, end the
            // count goes 1, 2, 1, 0, so the second end closes the if.
            if (b.type.equals("if") || b.type.equals("while") || b.type.equals("repeat") || b.type.equals("forever") || b.type.equals("function") || b.type.equals("waitUntil") || b.type.equals("repeatUntil") || b.type.equals("else")) {
                int nesting = 1;
                FormulaBlock current = b;
                while (current != null && nesting > 0) {
                    FormulaBlock nextCandidate = null;
                    for (FormulaBlock ob : formulaBlockManager.getCurrentBlocks()) {
                        if (ob != current && ob.y > current.y && ob.y - current.y <= 60 && Math.abs(ob.x - current.x) <= 40) {
                            if (nextCandidate == null || ob.y < nextCandidate.y) nextCandidate = ob;
                        }
                    }
                    if (nextCandidate != null) {
                        if (nextCandidate.type.equals("if") || nextCandidate.type.equals("while") || nextCandidate.type.equals("repeat") || nextCandidate.type.equals("forever") || nextCandidate.type.equals("function") || nextCandidate.type.equals("waitUntil") || nextCandidate.type.equals("repeatUntil")) {
                            nesting++;
                        } else if (nextCandidate.type.equals("end") || nextCandidate.type.equals("else")) {
                            nesting--;
                            if (nesting == 0) mouthEndBlock = nextCandidate;
                        }
                    }
                    current = nextCandidate;
                }
            }
            
            // Draw the spine only if EXPANDED
            if (mouthEndBlock != null && !b.collapsed) {
                // Ensure the end block always has the same color as the opening block
                mouthEndBlock.color = b.color;
                
                // The spine runs from the opener's bottom edge down to the end block's top, with a
                // faint offset shadow drawn first.
                int swH = 54 + (int)(mouthEndBlock.y * formulaZoom);
                int spineW = (int)(15 * formulaZoom);
                display.setColor(0, 0, 0, 30);
                display.fillRect(bx + 2, by + bh, spineW, swH - (by + bh) + 2);
                display.setColor(b.color[0], b.color[1], b.color[2]);
                display.fillRect(bx, by + bh, spineW, swH - (by + bh));
            }
            
            // The collapse glyph is drawn only on canvas blocks, never in the palette, and end
            // blocks never get one.
            if (bx > totalPalW && !b.type.equals("end")) {
                int btnX = bx + bw - (int)(15 * formulaZoom);
                display.setColor(255, 255, 255);
                display.setFont("SansSerif", java.awt.Font.BOLD, (int)(12 * formulaZoom));
                display.print(b.collapsed ? "+" : "-", btnX, by + (int)(20 * formulaZoom));
            }
        };

        display.setClip(totalPalW, 54, W - totalPalW, H - 54);
        Set<FormulaBlock> hiddens = formulaBlockManager.getHiddenBlocks();
        List<Point> origins = new ArrayList<>();
        // Every canvas block is shifted into draw coordinates, drawn, then restored by list
        // position. This works because drawing changes only colors, never list order.
        for (FormulaBlock b : formulaBlockManager.getCurrentBlocks()) {
            origins.add(new Point(b.x, b.y));
            b.x = (int)(b.x + formulaCamX + totalPalW / formulaZoom); b.y = (int)(b.y + formulaCamY);
        }
        for (FormulaBlock b : formulaBlockManager.getCurrentBlocks()) if (!hiddens.contains(b)) drawBlock.accept(b);
        for (int i = 0; i < origins.size(); i++) { FormulaBlock b = formulaBlockManager.getCurrentBlocks().get(i); b.x = origins.get(i).x; b.y = origins.get(i).y; }
        display.setClip(0, 0, W, H);

        // The palette panels are painted after the canvas, so blocks near the left edge pass under
        // them.
        SidebarPanel p1 = new SidebarPanel(0, 54, palW, H - 54);
        p1.bgColor = Theme.BG_SURFACE; p1.borderColor = Theme.BORDER; p1.borderAlpha = 255;
        p1.render(display);
        
        Label titleLbl = new Label(15, 57, palW - 25, "Categorias");
        titleLbl.fontStyle = 1; titleLbl.fontSize = 12; titleLbl.color = Theme.TEXT_MUTED; titleLbl.Height = 20;
        titleLbl.render(display);

        if (hasExpanded) {
            SidebarPanel p2 = new SidebarPanel(palW + 2, 54, exW - 2, H - 54);
            p2.bgColor = Theme.BG_ELEVATED; p2.borderColor = Theme.BORDER; p2.borderAlpha = 255;
            p2.render(display);
            Label catLbl = new Label(palW + 15, 57, exW - 25, String.join(", ", formulaBlockManager.getExpandedCategories()));
            catLbl.fontStyle = 1;
            catLbl.fontSize = 12;
            catLbl.color = Theme.TEXT_MUTED;
            catLbl.Height = 20;
            catLbl.render(display);
        }
        
        // Palette blocks use their own coordinates, with no camera, clipped to the palette
        // columns.
        display.setClip(0, 54, totalPalW, H - 54);
        for (FormulaBlock b : formulaBlockManager.getPaletteBlocks()) {
            drawBlock.accept(b);
        }
        display.setClip(0, 0, W, H);

        if (formulaBlockManager.getDraggedBlock() != null) {
            // A dragged stack holds canvas units once it is past the palette edge minus 20, so
            // only then does it get the camera shift; otherwise it is drawn at its raw screen
            // position.
            boolean overCanvas = input.getMouseX() - formulaBlockManager.getDragOffsetX() > totalPalW - 20;
            for (FormulaBlock b : draggedFormulaStack) {
                int ox = b.x, oy = b.y;
                if (overCanvas) { b.x = (int)(b.x + formulaCamX + totalPalW / formulaZoom); b.y = (int)(b.y + formulaCamY); }
                drawBlock.accept(b);
                b.x = ox; b.y = oy;
            }
        }

        Button backB = new Button(W - 210, 64, 80, 30, "‹ Voltar", new int[]{40, 40, 50}, new int[]{255, 255, 255});
        backB.Shape = 1; backB.FontSize = 12;
        boolean hov = input.getMouseX() >= W - 210 && input.getMouseX() <= W - 130 && input.getMouseY() >= 64 && input.getMouseY() <= 94;
        if (hov) backB.BackgroundColor = new int[]{60, 60, 70};
        backB.render(display);

        Button saveB = new Button(W - 120, 64, 100, 30, "✓ Salvar", Theme.GREEN, new int[]{255, 255, 255});
        saveB.Shape = 1; saveB.FontSize = 12;
        boolean hs = input.getMouseX() >= W - 120 && input.getMouseX() <= W - 20 && input.getMouseY() >= 64 && input.getMouseY() <= 94;
        if (hs) saveB.BackgroundColor = new int[]{Theme.GREEN[0]+30, Theme.GREEN[1]+30, Theme.GREEN[2]+30};
        saveB.render(display);
    }

    /**
     * Draws the left menu with hover highlights and the app grid, whose tiles show their open and
     * edit actions when selected. The grid uses the cell and column math that handleMouse repeats.
     * An empty schema list shows a hint panel instead of the grid.
     */
    private void drawHome(int W, int H) {
        int sbW = 160;
        SidebarPanel sb = new SidebarPanel(0, 54, sbW, H - 54);
        sb.render(display);
        int mx = input.getMouseX(), my = input.getMouseY();
        String[] icons = {"➕", "✨", "⬇"}; String[] labels = {"Criar App Manual", "Criar com IA", "Importar ZIP"};
        int[] byArr = {70, 120, 170}; int[][] cols = {{10,132,255},{147,51,234},{100,100,120}};
        for (int i = 0; i < labels.length; i++) {
            int by = byArr[i]; boolean hov = mx >= 10 && mx <= sbW - 10 && my >= by && my <= by + 30;
            if (hov) { display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 50); display.fillRoundRect(8, by, sbW - 16, 30, 8); }
            if (hov) { display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]); display.fillRoundRect(10, by + 6, 4, 18, 2); }
            final int iconIdx = i; final boolean hovF = hov;
            new Label(20, by + 21, 16, icons[iconIdx]) { { fontSize = 13; color = new int[]{cols[iconIdx][0], cols[iconIdx][1], cols[iconIdx][2]}; } }.render(display);
            String lblText = labels[iconIdx];
            // Labels are cut to max(5, (160-48)/5) = 22 characters with an ellipsis; the current
            // labels are shorter, so they show whole.
            int maxChars = Math.max(5, (sbW - 48) / 5);
            if (lblText.length() > maxChars) lblText = lblText.substring(0, maxChars - 1) + "…";
            new Label(38, by + 21, sbW - 48, lblText) { { fontStyle = 1; fontSize = 11; color = hovF ? new int[]{255,255,255} : Theme.TEXT_PRIMARY; } }.render(display);
        }
        Divider.horizontal(12, 212, sbW - 24).render(display);
        new Label(16, H - 12, sbW - 20, schemas.size() + " app(s)") { { fontSize = 9; color = Theme.TEXT_MUTED; } }.render(display);

        int gx = sbW + 10, gw = W - sbW - 20;
        if (schemas.isEmpty()) {
            Panel bg = new Panel(gx + gw / 2 - 140, H / 2 - 50, 280, 100); bg.radius = 16; bg.color = Theme.BG_SURFACE; bg.alpha = 255; bg.bordered = true; bg.lineColor = Theme.BORDER; bg.render(display);
            new Label(gx, H / 2 - 10, gw, "📁 Nenhum app criado") { { fontStyle = 1; fontSize = 13; color = Theme.TEXT_PRIMARY; TextAlignment = 1; } }.render(display);
            new Label(gx, H / 2 + 16, gw, "Use 'Criar App' ou 'Criar com IA' no menu lateral") { { fontSize = 10; color = Theme.TEXT_MUTED; TextAlignment = 1; } }.render(display);
            return;
        }

        int CW = 120, CH = 120, cols2 = Math.max(1, gw / CW), spc = gx + (gw - cols2 * CW) / 2, sy = 70 + scrollY;
        display.setClip(gx, 54, gw, H - 54);
        for (int i = 0; i < schemas.size(); i++) {
            AppSchema s = schemas.get(i); int r = i / cols2, c = i % cols2, tx = spc + c * CW, ty = sy + r * CH;
            boolean hov = mx >= tx && mx < tx + CW && my >= ty && my < ty + CH;
            boolean sel = selectedSchemaIndex == i;
            // Tile colors come from the name's hash: hue |hash| mod 360 and a second hue 40
            // degrees on, so an app keeps the same colors across launches.
            int hash = Math.abs(s.name.hashCode());
            int[] col1 = hslToRgb(hash % 360, 58, 38); int[] col2b = hslToRgb((hash + 40) % 360, 52, 52);
            // The tile letter is the first character of the name in upper case, or "?" for an
            // empty name.
            String fl = s.name.length() > 0 ? s.name.substring(0, 1).toUpperCase() : "?";
            String badge = s.tables.size() + " tab."; final int finalTx = tx, finalTy = ty;
            
            AppCardTile tile = new AppCardTile(tx + 10, ty + 10, 100, fl, s.name, badge, col1, col2b);
            tile.hovered = hov;
            tile.selected = sel;
            if (sel) {
                boolean hOverOpen = mx >= finalTx + 25 && mx <= finalTx + 95 && my >= finalTy + 46 && my <= finalTy + 72;
                boolean hOverEdit = mx >= finalTx + 25 && mx <= finalTx + 95 && my >= finalTy + 76 && my <= finalTy + 102;
                tile.action1Label = "▶ Abrir"; tile.action1Hovered = hOverOpen;
                tile.action2Label = " Editar"; tile.action2Hovered = hOverEdit;
            }
            tile.render(display);
        }
        display.clearClip();
        if (homeSb != null) homeSb.render(display);
    }

    /**
     * Lists the Desktop .aurapp files as 40-px rows spaced 50 px from y 110 plus scrollY, which
     * are the rectangles the import click handler tests, with hover coloring.
     */
    private void drawImport(int W, int H) {
        drawBackButton();
        new Label(120, 84, W - 130, "Importar App (.zip)") { { fontStyle = 1; fontSize = 13; color = Theme.TEXT_PRIMARY; } }.render(display);
        Divider.horizontal(0, 96, W).render(display);
        
        int y = 110 + scrollY;
        int mx = input.getMouseX(), my = input.getMouseY();
        
        if (importableFiles.isEmpty()) {
            new Label(0, H/2, W, "Nenhum arquivo .zip encontrado na Área de Trabalho") {
                { fontSize = 12; color = Theme.TEXT_MUTED; TextAlignment = 1; }
            }.render(display);
        }
        
        for (int i = 0; i < importableFiles.size(); i++) {
            boolean hov = my >= y && my <= y + 40 && mx >= 20 && mx <= W - 20;
            Panel p = new Panel(20, y, W - 40, 40);
            p.radius = 8; p.color = hov ? Theme.ACCENT : Theme.BG_SURFACE; 
            p.alpha = hov ? 60 : 255; p.hoverAlpha = 60;
            p.render(display, hov);
            
            int[] ic = Theme.ACCENT; int[] fc = hov ? new int[]{255,255,255} : Theme.TEXT_PRIMARY;
            new Label(32, y + 26, 18, "📦") { { fontSize = 12; color = ic; } }.render(display);
            new Label(52, y + 26, W - 80, importableFiles.get(i).getName()) { { fontSize = 12; color = fc; } }.render(display);
            y += 50;
        }
    }

    // --- Data Drawing ---

    private void drawList(int W, int H) {
        // Draws the data view in layers, each with its own clip. First the tables sidebar and
        // record count, then the action bar, the column headers with filter boxes, row backgrounds
        // and edit buttons, cell text, a summary bar with column sums, and finally the scrollbars.
        if (currentApp == null || currentApp.tables.isEmpty()) return;

        int listColW = W / 4;
        int mx = input.getMouseX();
        int my = input.getMouseY();

        // Sidebar
        SidebarPanel sidebar = new SidebarPanel(0, 54, listColW, H - 54);
        sidebar.render(display);
        drawBackButton();

        new Label(12, 120, listColW - 20, "TABELAS") {{
            fontStyle = 1; fontSize = 9; color = Theme.TEXT_MUTED;
        }}.render(display);

        display.setClip(0, 140, listColW, H - 140);
        int tabsY = 140 + sidebarScrollY;

        for (int i = 0; i < currentApp.tables.size(); i++) {
            boolean active = currentTableIndex == i;
            boolean thov = mx >= 0 && mx < listColW && my >= tabsY && my < tabsY + 30;

            if (active) {
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 35);
                display.fillRect(0, tabsY, listColW, 30);
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                display.fillRect(0, tabsY, 3, 30);
            } else if (thov) {
                display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
                display.fillRect(0, tabsY, listColW, 30);
            }

            String tn = currentApp.tables.get(i).name;
            // Names longer than 13 characters are cut to 11 plus an ellipsis so they fit the
            // sidebar.
            if (tn.length() > 13) tn = tn.substring(0, 11) + "\u2026";
            final String tnF = tn; final int tabsYF = tabsY; final boolean activeF = active;
            new Label(10, tabsYF + 20, listColW - 20, tnF) {{
                iconName = "table";
                fontStyle = activeF ? 1 : 0;
                fontSize = 11;
                color = activeF ? new int[]{255, 255, 255} : Theme.TEXT_PRIMARY;
            }}.render(display);

            // Botão "add" de cada tabela
            boolean twizHov = mx >= listColW - 32 && mx <= listColW - 12 && my >= tabsYF + 5 && my <= tabsYF + 25;
            Button twizBtn = new Button(); twizBtn.Left = listColW - 32; twizBtn.Top = tabsYF + 5;
            twizBtn.Width = 20; twizBtn.Height = 20; twizBtn.Text = ""; twizBtn.iconName = "add";
            twizBtn.Shape = 1; twizBtn.BackgroundColor = twizHov ? Theme.GREEN : Theme.BG_SURFACE;
            twizBtn.TextColor = twizHov || active ? Theme.TEXT_INVERSE : Theme.TEXT_PRIMARY;
            twizBtn.render(display);

            tabsY += 35;
        }
        display.setClip(0, 0, W, H);

        // Filtered rows are computed once and shared by the record count, the rows and the sums,
        // so they all agree.
        List<Map<String, String>> fData = getFilteredData();

        // Record count at the bottom of the sidebar
        new Label(12, H - 12, listColW - 20, fData.size() + " registro(s)") {{
            fontSize = 9; color = Theme.TEXT_MUTED;
        }}.render(display);


        TableSchema curTable = currentApp.tables.get(currentTableIndex);
        int rightW = W - listColW;
        // Each column is half of the right panel minus 76 px of side margins, so two columns show
        // at a time.
        int colCW = (rightW - 76) / 2;

        // Top action bar
        Panel topBar = new Panel(listColW, 54, rightW, 40);
        topBar.radius = 0; topBar.bordered = false; topBar.color = new int[]{28, 30, 36}; topBar.alpha = 255;
        topBar.render(display);


        int btnW = (rightW - 40) / 3;
        if (btnW > 140) btnW = 140;
        int step = btnW + 10;
        int btnX = listColW + 20;

        // Button 1: AI
        boolean hovIA = mx >= btnX && mx <= btnX + btnW && my >= 54 && my <= 94;
        Button aiBtn = new Button(btnX, 62, btnW, 24, "Assistente IA", new int[]{hovIA?130:95, hovIA?60:42, hovIA?215:170}, Theme.TEXT_PRIMARY);
        aiBtn.iconName = "agent"; aiBtn.Shape = 1; aiBtn.FontSize = 10; aiBtn.render(display);
        btnX += step;

        // Button 2: PDF
        boolean hovExp = mx >= btnX && mx <= btnX + btnW && my >= 54 && my <= 94;
        Button exportBtn = new Button(); exportBtn.Left = btnX; exportBtn.Top = 62; exportBtn.Width = btnW; exportBtn.Height = 24;
        exportBtn.Text = "\u2b07 Exportar PDF"; exportBtn.BackgroundColor = new int[]{hovExp?40:18, hovExp?140:100, hovExp?255:210};
        exportBtn.TextColor = Theme.TEXT_PRIMARY; exportBtn.Shape = 1; exportBtn.FontSize = 10; exportBtn.render(display);
        btnX += step;

        // Button 3: Novo Registro
        boolean hovNew = mx >= btnX && mx <= btnX + btnW && my >= 54 && my <= 94;

        Button newBtn = new Button(); newBtn.Left = btnX; newBtn.Top = 62; newBtn.Width = btnW; newBtn.Height = 24;
        newBtn.Text = "\uff0b Novo Registro"; newBtn.BackgroundColor = new int[]{hovNew?40:22, hovNew?188:150, hovNew?80:58};
        newBtn.TextColor = Theme.TEXT_PRIMARY; newBtn.Shape = 1; newBtn.FontSize = 10; newBtn.render(display);

        // Table header
        display.setClip(listColW, 94, rightW, H - 94);
        
        Panel headerBar = new Panel(listColW, 94, rightW, 30);
        headerBar.radius = 0; headerBar.bordered = false; headerBar.color = new int[]{22, 22, 30}; headerBar.alpha = 255;
        headerBar.render(display);
        Divider.horizontal(listColW, 124, rightW).render(display);
        
        // Scroll Buttons (Horizontal)
        Button scrollRight = new Button(); 
        scrollRight.Left = W - 32; scrollRight.Top = 107; scrollRight.Width = 24; scrollRight.Height = 30;
        scrollRight.Text = "\u203a"; scrollRight.BackgroundColor = new int[]{Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]}; 
        scrollRight.TextColor = Theme.TEXT_PRIMARY; scrollRight.Shape = 1; scrollRight.render(display);
        
        Button scrollLeft = new Button();
        scrollLeft.Left = listColW + 8; scrollLeft.Top = 107; scrollLeft.Width = 24; scrollLeft.Height = 30;
        scrollLeft.Text = "\u2039"; scrollLeft.BackgroundColor = new int[]{Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]};
        scrollLeft.TextColor = Theme.TEXT_PRIMARY; scrollLeft.Shape = 1; scrollLeft.render(display);


        
        // Header text and filter boxes are clipped between the two scroll arrows.
        display.setClip(listColW + 36, 94, rightW - 72, 56);
        for (int i = 0; i < curTable.fields.size(); i++) {
            int cx = listColW + 40 + i * colCW + scrollX;
            if (cx + colCW < listColW || cx > W) continue;
            String cn = curTable.fields.get(i).name.toUpperCase();
            // Headers are cut to colCW/7 characters, roughly 7 px per character; with colCW 412
            // that is 58.
            if (cn.length() > colCW / 7) cn = cn.substring(0, Math.min(cn.length(), colCW / 7)) + "\u2026";
            new Label(cx, 112, colCW - 8, cn) {{
                fontStyle = 1; fontSize = 9; color = Theme.TEXT_MUTED;
            }}.render(display);

            boolean ff = focusedFilterCol == i;
            String fv = this.columnFilters.getOrDefault(curTable.fields.get(i).name, "");
            drawInputBox(display, cx, 124, colCW - 10, 26, fv, "filtrar", ff);
        }

        // Draw Data Rows (Z-Order: Botões first, then Text)
        display.setClip(listColW, 150, rightW, H - 195);
        int rowY = 170 + scrollY;
        
        //Camada 1: Botões
        for (int i = 0; i < fData.size(); i++) {
            boolean rowHov = mx >= listColW + 20 && mx <= W - 20 && my >= rowY && my < rowY + 30;
            // Alternate rows get slightly different shades, and the hovered or keyboard-selected
            // row gets an accent overlay.
            display.setColor(i % 2 == 0 ? 26 : 30, i % 2 == 0 ? 26 : 30, i % 2 == 0 ? 34 : 38);
            display.fillRect(listColW + 20, rowY, W - listColW - 40, 30);
            if (rowHov || i == selectedDataRowIndex) { display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 28); display.fillRect(listColW+20, rowY, W-listColW-40, 30); }
            boolean editHov = mx >= listColW + 22 && mx <= listColW + 40 && my >= rowY + 6 && my <= rowY + 24;
            Button editBtn = new Button(); editBtn.Left = listColW + 22; editBtn.Top = rowY + 6; editBtn.Width = 18; editBtn.Height = 18;
            editBtn.Text = ""; editBtn.iconName = "edit"; editBtn.Shape = 1; editBtn.FontSize = 10;
            editBtn.BackgroundColor = editHov ? Theme.PRIMARY : new int[]{50, 50, 60}; editBtn.TextColor = Theme.TEXT_INVERSE; editBtn.render(display);
            rowY += 30;
        }

        // Camada 2: Rows Text
        // Clip de conteúdo para evitar invadir sidebar ou colunas acima
        display.setClip(listColW + 36, 150, rightW - 72, H - 195);
        rowY = 170 + scrollY;
        for (int i = 0; i < fData.size(); i++) {
            Map<String, String> row = fData.get(i);
            for (int j = 0; j < curTable.fields.size(); j++) {
                String val = row.getOrDefault(curTable.fields.get(j).name, "");
                int cx = listColW + 40 + j * colCW + scrollX;
                if (cx > W || cx + colCW < listColW) continue; // Pula colunas fora da área visível
                if (i == selectedDataRowIndex && j == selectedDataColIndex) {
                    display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                    display.drawRect(cx - 2, rowY, colCW - 2, 29);
                }
                int maxChars = colCW / 7;
                // Cells are cut to colCW/7 - 1 characters plus an ellipsis, and at least one
                // character is always kept.
                if (val.length() > maxChars) val = val.substring(0, Math.max(1, maxChars - 1)) + "\u2026";
                new Label(cx + 5, rowY + 20, colCW - 10, val) {{
                    fontSize = 11; color = new int[]{255, 255, 255};
                }}.render(display);
            }
            rowY += 30;
        }

        if (fData.isEmpty()) {
            new Label(listColW, 150 + (H-195)/2, rightW, "Nenhum registro encontrado") {{
                fontSize = 12; color = Theme.TEXT_MUTED; TextAlignment = 1;
            }}.render(display);
        }

        // Base Summary Panel (Opaque to cover scrolled values at its footer)
        display.setClip(0, 0, W, H);
        int summaryY = H - 45;
        display.setColor(22, 22, 30);
        display.fillRect(listColW, summaryY, rightW, 35);
        Divider.horizontal(listColW, summaryY, W).render(display);

        // Draw summary values aligned with columns AND SCROLL (Camada Superior)
        display.setClip(listColW + 36, summaryY, rightW - 72, 35);
        for (int j = 0; j < curTable.fields.size(); j++) {
            FieldDef f = curTable.fields.get(j);
            // Number and formula columns are summed over the filtered rows. A ',' is read as a
            // decimal point and unparseable values are skipped. A column with no parseable values
            // shows no sum.
            boolean isNumeric = f.type == FieldType.INT || f.type == FieldType.BIGINT || f.type == FieldType.DECIMAL || f.type == FieldType.FLOAT || f.type == FieldType.FORMULA;
            double sum = 0;
            boolean hasNumericData = false;
            if (isNumeric) {
                for (Map<String, String> row : fData) {
                    try {
                        String v = row.getOrDefault(f.name, "");
                        if (!v.isEmpty()) {
                            sum += Double.parseDouble(v.replace(",", "."));
                            hasNumericData = true;
                        }
                    } catch (Exception e) {}
                }
            }
            
            int cx = listColW + 40 + j * colCW + scrollX;
            // Pula colunas fora da área visível
            if (cx > W || cx + colCW < listColW) continue;
            
            if (isNumeric && hasNumericData) {
                String sumStr;
                // Whole sums print as integers and others with two decimals; the %, grouping and
                // decimal marks follow the default locale.
                if (sum == (long)sum) sumStr = String.format("Σ %,d", (long)sum);
                else sumStr = String.format("Σ %,.2f", sum);
                
                new Label(cx + 5, summaryY + 22, colCW - 10, sumStr) {{
                    fontSize = 10; fontStyle = 1; color = new int[]{160, 210, 255};
                }}.render(display);
            }
        }
        display.setClip(0, 0, W, H);

        if (sidebarSb != null) sidebarSb.render(display);
        if (dataSb != null) dataSb.render(display);

        // Horizontal Scroll Indicator
        if (minScrollX < 0) {
            int trackX = listColW + 20;
            int trackW = W - listColW - 40;
            display.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 100);
            display.fillRect(trackX, H - 10, trackW, 8);
            
            // The thumb covers trackW²/(trackW + range) px, at least 30, and sits at the fraction
            // scrollX/minScrollX. With trackW 860 and range 1236 it is about 353 px wide.
            float thumbW = Math.max(30, (float)trackW * trackW / (trackW - minScrollX));
            float thumbX = trackX + ((float)-scrollX / -minScrollX) * (trackW - thumbW);
            display.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2], 200);
            display.fillRect((int)thumbX, H - 10, (int)thumbW, 8);
        }
    }

    /**
     * Draws one row per field: label, type badge and an input that suits the type. Formula and
     * auto-fill rows are read-only. The option list for RELATION or ENUM, a bottom action bar
     * whose delete and export buttons appear only for existing rows, and finally the date and time
     * pickers on top.
     */
    private void drawForm(int W, int H) {
        drawBackButton();
        new Label(120, 84, W - 130, editingRowIndex >= 0 ? "Editar Registro" : "Novo Registro") {{
            fontStyle = 1; fontSize = 13; color = Theme.TEXT_PRIMARY;
        }}.render(display);
        Divider.horizontal(0, 96, W).render(display);
        // Field rows are clipped so they never draw into the 46-px action bar.
        display.setClip(0, 97, W, H - 46);
        int y = 110 + scrollY;
        int inputIdx = 0;
        int inputX = 160;
        int inputW = W - inputX - 40;
        TableSchema curTable = currentApp.tables.get(currentTableIndex);
        for (FieldDef f : curTable.fields) {
            // Label
            String lbl = f.name.length() > 18 ? f.name.substring(0, 16) + "…" : f.name;
            new Label(20, y + 16, 130, lbl) {{ fontStyle = 1; fontSize = 11; color = Theme.TEXT_MUTED; }}.render(display);
            
            int[] tc = getTypeColor(f.type);
            String userTypeName = "";
            // Badges group the types into simple names; JSON and FORMULA fall through and show
            // their enum names.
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
            
            // Read-only rows: formulas show their computed value marked "(Auto)" and auto-filled
            // fields show a green value with a loop mark, matching the rows the click handler
            // skips.
            if (f.type == FieldType.FORMULA) {
                // Formula: mostra o resultado calculado automaticamente (badge acinzentado)
                new Panel(inputX, y, inputW, 24) {{
                    radius = 6;
                    color = new int[]{32, 32, 42};   // bg card suave
                    alpha = 255; bordered = false;
                }}.render(display);
                String fval = val + "  (Auto)";
                new Label(inputX + 8, y + 16, inputW - 16, fval) {{
                    fontStyle = 2; fontSize = 11; color = Theme.TEXT_MUTED;
                }}.render(display);
            } else if (f.autoFill) {
                // Auto-preenchido: readonly verde
                new Panel(inputX, y, inputW, 24) {{
                    radius = 6; color = new int[]{28, 38, 28};  // bg verde escuro
                    alpha = 255; bordered = false;
                }}.render(display);
                String afval = "↺ " + val;
                new Label(inputX + 8, y + 16, inputW - 16, afval) {{
                    fontSize = 11; color = new int[]{80, 200, 100};  // verde suave
                }}.render(display);
            } else if (f.type == FieldType.BOOLEAN) {
                // Same on-values as the click toggle: "true", "sim" or "1".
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
            // The list opens 24 px below the focused row and offers one 26-px item per option, the
            // same geometry the click handler uses to pick.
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
                // The hover index is computed here and passed to the menu so the row under the
                // pointer is highlighted.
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

        // Delete and single-record export exist only when editing an existing row.
        if (editingRowIndex >= 0) {
            boolean hd = input.getMouseX() >= 20 && input.getMouseX() <= 120
                      && input.getMouseY() >= H - 40 && input.getMouseY() <= H - 10;
            Button delBtn = new Button();
            delBtn.Left = 20; delBtn.Top = H - 40; delBtn.Width = 100; delBtn.Height = 30;
            delBtn.Text = "🗑 Excluir";
            delBtn.BackgroundColor = new int[]{ hd ? Math.min(255, Theme.RED[0]+30) : Theme.RED[0], hd ? Theme.RED[1]+30 : Theme.RED[1], hd ? Theme.RED[2]+30 : Theme.RED[2] };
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
        // Table rows are 35 px tall from yOff+40, the spacing the click handler walks.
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

                // Field rows are 40 px tall and 45 px apart, and the reorder arrows appear only
                // where a neighbor exists.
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
        // The field save icon is hidden while a table name is being edited, matching the click
        // handler.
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
            // The only place the dropdown is created, so handleInput can forward to it only after
            // the field editor has been drawn once.
            if (typeDropdown == null) {
                typeDropdown = new Dropdown();
                for (String lbl : TYPE_LABELS) typeDropdown.Elements.add(lbl);
            }
            typeDropdown.Left = colW*2 + 20; typeDropdown.Top = fy3 + 10; typeDropdown.Width = colW - 40; typeDropdown.Height = 26;
            typeDropdown.BackgroundColor = new int[]{28, 28, 38}; typeDropdown.TextColor = new int[]{255, 255, 255};
            typeDropdown.AccentColor = Theme.ACCENT;
            // The stored type index is shifted up by one to the dropdown's numbering and capped to
            // the last label.
            typeDropdown.SelectionIndex = Math.min(newFieldTypeIdx, TYPE_LABELS.length - 1) + 1;
            typeDropdown.Selection = TYPE_LABELS[typeDropdown.SelectionIndex - 1];
            // The open flag is pushed from the field every frame; handleInput reads it back after
            // the dropdown has handled input.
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

        // Same name-box layout as the click handler, so the drawn box and its hit area match.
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

    // ═════════════════════════════════════════════════════════════════════════
    // ── View: AI Builder
    // ═════════════════════════════════════════════════════════════════════════

    private void drawAiBuilder(int W, int H) {
        display.setClip(0, 100, W, H-100);
        int bannerY = 100 + scrollY;

        Panel headerBanner = new Panel(20, bannerY, W - 40, 65);
        headerBanner.radius    = 16;
        headerBanner.color     = new int[]{ 108, 64, 255 };
        headerBanner.alpha     = 40;
        headerBanner.bordered  = true;
        headerBanner.lineColor = new int[]{ 120, 80, 255 };
        headerBanner.render(display);

        // Accent bar
        display.setColor(128, 84, 255);
        display.fillRoundRect(30, bannerY + 15, 4, 35, 2);

        // Headers
        new Label(45, bannerY + 22, W - 70, "Criar App com IA") {{
            fontStyle = 1; fontSize = 14; color = new int[]{ 255, 255, 255 };
        }}.render(display);
        new Label(45, bannerY + 42, W - 70, "Descreva o app em linguagem natural e a IA gerará a estrutura") {{
            fontSize = 11; color = new int[]{ 180, 170, 255 };
        }}.render(display);

        int contentY = 135 + scrollY;
        
        // Input label
        new Label(20, contentY + 64, W - 40, "Sua descrição:") {{
            fontStyle = 1; fontSize = 11; color = Theme.TEXT_MUTED;
        }}.render(display);

        // Grows the box to its content, with 100 px as the minimum, the same formula handleInput
        // uses for the scroll range.
        int promptH = Math.max(100, aiBuilderPromptArea.getMaxScroll() + aiBuilderPromptArea.Height);
        aiBuilderPromptArea.Left = 20; aiBuilderPromptArea.Top = contentY + 80; aiBuilderPromptArea.Width = W - 40; aiBuilderPromptArea.Height = promptH;
        aiBuilderPromptArea.render(display);

        if (!aiError.isEmpty()) {
            new Label(20, contentY + 80 + promptH + 15, W - 40, "⚠ " + aiError) {{
                fontSize = 11; color = Theme.RED;
            }}.render(display);
        }

        // ── Sticky header ──────────────────────────────────────
        display.clearClip();
        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 54, W, 46);
        Divider.horizontal(0, 99, W).render(display);

        // Back button top left
        drawBackButton();
        
        // Generate Button
        String btnTxt = isAiLoading ? "Gerando App..." : "Gerar App";
        new Button(110, 64, 120, 30, btnTxt, Theme.ACCENT, new int[]{ 255, 255, 255 }){{
            iconName = "stars";
        }}.render(display);

        if (aiBuilderSb != null) aiBuilderSb.render(display);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── View: AI Data Agent (chat com IA sobre os dados da tabela)
    // ═════════════════════════════════════════════════════════════════════════

    private void drawAiData(int W, int H) {
        int bannerY = 100 + scrollY;

        // ── Info do contexto (app + tabela atual) ──────────────────────────────
        Panel aiDataBanner = new Panel(20, bannerY, W - 40, 56);
        aiDataBanner.radius  = 12;
        aiDataBanner.color   = new int[]{100, 50, 180};
        aiDataBanner.alpha   = 22;
        aiDataBanner.bordered = false;
        aiDataBanner.render(display);
        // Título do banner
        new Label(36, bannerY + 18, W - 60,
            "Assistente de Dados IA")
        {{
            fontStyle = 1; fontSize = 13;
            color = new int[]{255, 255, 255};
        }}.render(display);
        String appInfo = (currentApp != null)
                ? currentApp.name + "  ·  " + currentApp.tables.get(currentTableIndex).name
                : "";
        new Label(36, bannerY + 36, W - 60, appInfo) {{
            fontSize = 10; color = Theme.TEXT_MUTED;
        }}.render(display);

        int contentY = 170 + scrollY;
        
        // Input label
        new Label(20, contentY + 4, W - 40, "Seu pedido:") {{
            fontStyle = 1; fontSize = 11; color = Theme.TEXT_MUTED;
        }}.render(display);

        // TextArea multilinha
        int promptH = Math.max(100, aiDataPromptArea.getMaxScroll() + aiDataPromptArea.Height);
        aiDataPromptArea.Left = 20; aiDataPromptArea.Top = contentY + 20; aiDataPromptArea.Width = W - 40; aiDataPromptArea.Height = promptH;
        aiDataPromptArea.render(display);

        // ── Resultado / status ─────────────────────────────────────────────────
        int resultY = contentY + 20 + promptH + 20;

        if (!aiDataMessage.isEmpty()) {
            Panel resultBox = new Panel(40, resultY, W - 80, 36);
            resultBox.radius   = 8;
            resultBox.color    = new int[]{28, 28, 38};
            resultBox.alpha    = 255;
            resultBox.bordered = false;
            resultBox.render(display);

            String msg = aiDataMessage.length() > 65
                    ? aiDataMessage.substring(0, 62) + "…"
                    : aiDataMessage;
            new Label(52, resultY + 23, W - 80, "✓ " + msg) {{
                fontSize = 11; color = Theme.GREEN;
            }}.render(display);
        }

        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 54, W, 46);
        Divider.horizontal(0, 99, W).render(display);
        drawBackButton();

        // Botão principal
        String btnTxt = isAiDataLoading ? "Gerando Dados..." : "Gerar Dados";
        new Button(110, 64, 120, 30, btnTxt, Theme.ACCENT, new int[]{ 255, 255, 255 }){{
            iconName = "stars";
        }}.render(display);

        if(aiDataSb != null) aiDataSb.render(display);
    }

    /**
     * Draws the content back button at x 20 to 100 and y 64 to 94, the rectangle handleMouse
     * tests, with a hover shade.
     */
    private void drawBackButton() {
        int mx = input.getMouseX(), my = input.getMouseY();
        boolean hov = mx >= 20 && mx <= 100
                && my >= 64 && my <= 94;
        int[] bg = hov ? new int[]{65,65,75} : new int[]{40,40,50};
        int[] fg = hov ? new int[]{255,255,255} : Theme.TEXT_PRIMARY;
        Button back = new Button(20, 64, 80, 30, "‹ Voltar", bg, fg);
        back.arc = 8; back.fontSize = 11;
        back.render(display, hov);
    }

    /**
     * A new TextField is drawn each call just to show the text and focus state; typing is handled
     * by handleKeyboard, not by the field.
     */
    private void drawInputBox(Display d, int x, int y, int w, int h,
                               String text, String hint, boolean focused) {
        TextField tf = new TextField(x, y, w, h);
        tf.value = text; tf.Hint = hint; tf.focused = focused;
        tf.render(d);
    }

    // ── AI Actions ───────────────────────────────────────────────────────────

    private void submitAiBuilder() {
        // An empty prompt or a request already running does nothing, so at most one worker exists
        // at a time.
        if (isAiLoading || aiBuilderPromptArea.value.isEmpty()) return;
        isAiLoading = true;
        aiError = "";
        final String promptText = aiBuilderPromptArea.value;

        new Thread(() -> {
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                
                // Contexto da estrutura atual
                String currentAppStructure = "Estrutura atual do App:\nNome: " + (newAppName.isEmpty() ? "Vazio" : newAppName) + "\n";
                if (newAppTables.isEmpty()) currentAppStructure += "Nenhuma tabela.\n";
                for (TableSchema t : newAppTables) {
                    currentAppStructure += "Tabela: " + t.name + "\n";
                    for (FieldDef f : t.fields) {
                        currentAppStructure += t.name + "::" + f.name + "::" + f.type + "::" + f.formula + "::" + f.autoFill + "\n";
                    }
                }

                final String systemPrompt =
                        "Você é um Engenheiro de Software Sênior especializado na arquitetura de Bancos de Dados Relacionais e criação de Aplicativos.\n"
                        + currentAppStructure
                        + "Seu objetivo é analisar o pedido do usuário e criar ou modificar a estrutura do aplicativo (tabelas e campos).\n\n"
                        + "DIRETRIZES DE ARQUITETURA:\n"
                        + "- Crie um modelo de dados rico e coerente. Use relacionamentos (RELATION) sempre que tabelas dependerem umas das outras.\n"
                        + "- Adicione colunas auxiliares vitais que o usuário possa ter esquecido (ex: DataCriacao, Status, Observacoes).\n"
                        + "- Se for um app novo, estruture de forma profissional com no mínimo 2 a 3 tabelas relacionadas, a não ser que seja muito simples.\n\n"
                        + "ATENÇÃO: NÃO ESCREVA EXPLICAÇÕES, CÓDIGO, OU MARKDOWN. NÃO FUJA DO FORMATO!\n"
                        + "Sua saída DEVE ser estritamente um CSV neste formato exato:\n\n"
                        + "NomeDoApp Recomendado\n"
                        + "NomeDaTabela1::NomeDoCampo1::TIPO::FormulaOpcional::AutoFillBooleano\n"
                        + "NomeDaTabela1::NomeDoCampo2::TIPO::FormulaOpcional::AutoFillBooleano\n"
                        + "NomeDaTabela2::NomeDoCampo3::TIPO::FormulaOpcional::AutoFillBooleano\n\n"
                        + "Tipos válidos: INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION.\n"
                        + "- Se for ENUM, coloque as opções separadas por vírgula no lugar da fórmula, ex: Status::ENUM::Ativo,Inativo,Pendente::false\n"
                        + "- Se for RELATION, a fórmula OBRIGATORIAMENTE deve ser 'TabelaAlvo.ColunaAlvo', ex: Clientes.Nome\n"
                        + "- Se não tiver fórmula/enum, deixe a seção vazia. Exemplo: Clientes::Id::INT::::true\n"
                        + "- Se for um ID primário ou Data de Criação que se auto-preenche, coloque AutoFillBooleano como true, se não, false.\n"
                        + "IMPORTANTÍSSIMO: Retorne a estrutura COMPLETA de todas as tabelas (não apenas a diferença). O que não for retornado será considerado excluído.";
                
                ai.setSystemPrompt(systemPrompt);
                AiResponse resp = ai.process(promptText);

                if (resp != null && resp.fullText != null) {
                    String text = resp.fullText.trim();
                    // A "```csv" block is preferred; otherwise the first fenced block is taken.
                    // Unfenced replies are used as they are.
                    if (text.contains("```csv")) {
                        int s = text.indexOf("```csv"); int e = text.indexOf("```", s + 6);
                        if (e > s) text = text.substring(s + 6, e).trim();
                    } else if (text.contains("```")) {
                        int s = text.indexOf("```"); int e = text.indexOf("```", s + 3);
                        if (e > s) text = text.substring(s + 3, e).trim();
                    }
                    
                    String[] lines = text.split("\n");
                    if (lines.length > 0) {
                        newAppName = lines[0].trim();
                        newAppTables.clear();
                        Map<String, TableSchema> tMap = new LinkedHashMap<>();
                        
                        for (int i = 1; i < lines.length; i++) {
                            String l = lines[i].trim();
                            if (l.isEmpty()) continue;
                            // The -1 limit keeps empty parts, so "Clientes::Id::INT::::true" gives
                            // an empty formula and autoFill true.
                            String[] parts = l.split("::", -1);
                            if (parts.length < 2) continue;
                            
                            String tName = parts[0].trim();
                            // Lines with the same table name share one table, and tables keep the
                            // order of first appearance.
                            TableSchema tSchema = tMap.computeIfAbsent(tName, k -> new TableSchema(k));
                            String fName = parts[1].trim();
                            
                            FieldType t = FieldType.VARCHAR;
                            try {
                                // A type that is unknown or missing leaves the field as VARCHAR.
                                if (parts.length >= 3) t = FieldType.valueOf(parts[2].trim().toUpperCase());
                            } catch (Exception e) {}
                            
                            String form = parts.length >= 4 ? parts[3].trim() : "";
                            boolean auto = parts.length >= 5 && parts[4].trim().equalsIgnoreCase("true");
                            tSchema.fields.add(new FieldDef(fName, t, form, auto));
                        }
                        
                        newAppTables.addAll(tMap.values());
                        // A reply with no field lines still leaves one "Principal" table so the
                        // builder has something to show.
                        if (newAppTables.isEmpty()) {
                            newAppTables.add(new TableSchema("Principal"));
                        }
                        
                        AppSchema s = new AppSchema();
                        s.name = newAppName;
                        s.tables.addAll(newAppTables);
                        
                        // A new app is appended and its index kept, so a later Salvar in the
                        // builder replaces it instead of adding a copy.
                        if (editingSchemaIndex >= 0) {
                            schemas.set(editingSchemaIndex, s);
                        } else {
                            schemas.add(s);
                            editingSchemaIndex = schemas.size() - 1;
                        }
                        saveSchemas();
                        
                        editingTableIdx = 0;
                        editingFieldIndex = -1;
                        // The view is switched from the worker thread, and any draft the user
                        // edited meanwhile is replaced.
                        changeState(State.BUILDER);
                    } else {
                        aiError = "Resposta inválida.";
                    }
                } else {
                    aiError = "Erro na resposta da IA.";
                }
            } catch (Exception e) {
                Log.warn("AppBuilderApp", "AI request failed", e);
                aiError = "Ops! Não consegui falar com a IA agora. Tente de novo.";
            } finally {
                isAiLoading = false;
            }
        }).start();
    }

    /**
     * Runs the AI data request on a new thread. The open table's rows go into the prompt as ";;"
     * CSV. The reply is split into a message and an optional data block; when the block exists it
     * replaces all rows of the table and is saved.
     */
    private void submitAiData() {
        // An empty prompt or a request already running does nothing.
        if (isAiDataLoading || aiDataPromptArea.value.isEmpty()) return;
        isAiDataLoading = true;
        aiDataMessage = "";
        final String promptText = aiDataPromptArea.value;

        new Thread(() -> {
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                
                // Same layout saveData writes: a header of field names, then one ";;"-joined line
                // per row, with missing values left empty.
                StringBuilder csvBuilder = new StringBuilder();
                for (int i = 0; i < currentApp.tables.get(currentTableIndex).fields.size(); i++) {
                    csvBuilder.append(currentApp.tables.get(currentTableIndex).fields.get(i).name).append(i < currentApp.tables.get(currentTableIndex).fields.size() - 1 ? ";;" : "");
                }
                csvBuilder.append("\n");
                for (Map<String, String> row : currentData) {
                    for (int i = 0; i < currentApp.tables.get(currentTableIndex).fields.size(); i++) {
                        String val = row.get(currentApp.tables.get(currentTableIndex).fields.get(i).name);
                        csvBuilder.append(val != null ? val : "").append(i < currentApp.tables.get(currentTableIndex).fields.size() - 1 ? ";;" : "");
                    }
                    csvBuilder.append("\n");
                }

                final String systemPrompt =
                        "Você é um Assistente de Inteligência Artificial integrado ao banco de dados do app '" + currentApp.name + "'.\n"
                        + "O usuário atual forneceu a você o controle direto sobre os registros da tabela atual.\n"
                        + "Os dados desta tabela no formato CSV (separados por ;;) são:\n\n"
                        + csvBuilder.toString() + "\n\n"
                        + "Sua função é atender o pedido do usuário, que pode ser:\n"
                        + "1. Analisar os dados e responder perguntas (não alterar nada).\n"
                        + "2. Inserir dados falsos realistas (mock data) para preencher a tabela.\n"
                        + "3. Modificar linhas, atualizar status, ou consertar erros nos dados.\n"
                        + "4. Deletar linhas seguindo critérios lógicos.\n\n"
                        + "ATENÇÃO: Sua saída vai ser interpretada por um sistema automatizado. SIGA RIGOROSAMENTE O FORMATO ABAIXO.\n"
                        + "Responda EXATAMENTE neste formato e ABSOLUTAMENTE NADA MAIS:\n\n"
                        + "MENSAGEM: [Escreva aqui sua resposta, análise ou confirmação para o usuário em português. Seja amigável e direto.]\n"
                        + "DADOS:\n"
                        + "nome_coluna1;;nome_coluna2;;...\n"
                        + "valor_linha1_col1;;valor_linha1_col2;;...\n"
                        + "valor_linha2_col1;;valor_linha2_col2;;...\n\n"
                        + "REGRAS CRÍTICAS:\n"
                        + "- Retorne o bloco 'DADOS:' COMPLETO com todas as colunas e as linhas originais junto com suas modificações (se houveram).\n"
                        + "- Se a sua tarefa for apenas responder a uma dúvida (sem alterar nada), NÃO inclua a palavra DADOS: nem a tabela de CSV abaixo. Retorne apenas o bloco MENSAGEM:.";
                
                ai.setSystemPrompt(systemPrompt);
                AiResponse resp = ai.process(promptText);

                if (resp != null && resp.fullText != null) {
                    String text = resp.fullText.trim();
                    if (text.contains("```csv")) {
                        int s = text.indexOf("```csv"); int e = text.indexOf("```", s + 6);
                        if (e > s) text = text.substring(s + 6, e).trim();
                    } else if (text.contains("```")) {
                        int s = text.indexOf("```"); int e = text.indexOf("```", s + 3);
                        if (e > s) text = text.substring(s + 3, e).trim();
                    }

                    // A reply starting with "IA:" is shown as it is and never changes data.
                    if (text.startsWith("IA:")) {
                        aiDataMessage = text;
                    } else {
                        // Procura o bloco DADOS:
                        int dadosIdx = text.toUpperCase().indexOf("DADOS:");
                        if (dadosIdx != -1) {
                            aiDataMessage = text.substring(0, dadosIdx).replaceAll("(?i)MENSAGEM:", "").trim();
                            String csvData = text.substring(dadosIdx + 6).trim();
                            
                            if (!csvData.isEmpty()) {
                                String[] lines = csvData.split("\n");
                                if (lines.length > 0) {
                                    // The reply's own header names the columns. saveData then
                                    // writes only the schema fields, so unknown columns are
                                    // dropped and missing ones are written empty.
                                    String[] headers = lines[0].trim().split(";;");
                                    List<Map<String, String>> newData = new ArrayList<>();
                                    
                                    for (int i = 1; i < lines.length; i++) {
                                        String l = lines[i].trim();
                                        if (l.isEmpty()) continue;
                                        String[] parts = l.split(";;", -1);
                                        Map<String, String> row = new LinkedHashMap<>();
                                        for (int h = 0; h < headers.length; h++) {
                                            row.put(headers[h], h < parts.length ? parts[h] : "");
                                        }
                                        newData.add(row);
                                    }
                                    // The whole table is replaced by the reply's rows before
                                    // saving, so rows the reply leaves out are deleted.
                                    currentData = newData;
                                    saveData();
                                }
                            }
                        } else {
                            // Sem DADOS, significa que a IA apenas deu uma resposta
                            aiDataMessage = text.replaceAll("(?i)MENSAGEM:", "").trim();
                        }
                    }
                } else {
                    aiDataMessage = "Erro de conexão com a IA.";
                }
            } catch (Exception e) {
                Log.warn("AppBuilderApp", "AI data request failed", e);
                aiDataMessage = "Ops! Não consegui falar com a IA agora. Tente de novo.";
            } finally {
                isAiDataLoading = false;
            }
        }).start();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void recalculateFormulas(Map<String,String> formData) {
        if (currentApp == null || currentApp.tables.isEmpty()) return;
        for (FieldDef f : currentApp.tables.get(currentTableIndex).fields) {
            if (f.type == FieldType.FORMULA) formData.put(f.name, new FormulaEval(f.formula, formData).result());
        }
    }

    /** Evaluates what FormulaBlock.toCode() writes: fields, values, + - * / ( ), > < == >= <= E OU,
     *  SOMA/MÉDIA/MÁXIMO/MÍNIMO() ( args ) and IF ( condition value ) ELSE ( value ). A missing field is its own text (0 in sums). */
    static class FormulaEval {
        /**
         * Tokens from the constructor and the index p of the next one; all parser methods move p
         * forward as they read.
         */
        private final List<String> toks = new ArrayList<>();
        private final Map<String, String> row;
        private int p = 0;

        /**
         * The tokenizer prefers the longest field name starting at the position that is not
         * followed by a letter or digit, so names with spaces or symbols become one token. Next it
         * tries the operators, with the two-character ones first. Otherwise it reads a bare word
         * up to whitespace or an operator character. With fields "Ganhei (+)" and "Gastei (-)",
         * "Ganhei (+) - Gastei (-)" gives three tokens.
         */
        FormulaEval(String formula, Map<String, String> row) {
            this.row = row;
            String s = formula == null ? "" : formula;
            for (int i = 0; i < s.length(); ) {
                if (Character.isWhitespace(s.charAt(i))) { i++; continue; }
                String tok = null;
                for (String k : row.keySet()) {
                    int e = i + k.length();
                    if (!k.isEmpty() && s.startsWith(k, i) && (e == s.length() || !Character.isLetterOrDigit(s.charAt(e))) && (tok == null || k.length() > tok.length())) tok = k;
                }
                // Two-character operators come first so ">=" is not split into ">" and "=".
                for (String op : new String[]{">=", "<=", "==", ">", "<", "+", "-", "*", "/", "(", ")", ",", ";"}) {
                    if (tok == null && s.startsWith(op, i)) tok = op;
                }
                if (tok == null) {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "<>+-*/(),;".indexOf(s.charAt(j)) < 0) j++;
                    tok = s.substring(i, j);
                }
                toks.add(tok);
                i += tok.length();
            }
        }

        /**
         * Parses one expression from the start; tokens left after it are ignored, so "1 2" gives
         * "1".
         */
        String result() { return expr(); }

        private String peek() { return p < toks.size() ? toks.get(p) : ""; }
        private boolean eat(String t) { if (p < toks.size() && toks.get(p).equals(t)) { p++; return true; } return false; }
        /**
         * Blank text counts as 0 and ',' as a decimal point; other text that is not a number gives
         * null, which marks it as non-numeric.
         */
        private static Double parse(String s) {
            try { return s.isBlank() ? 0.0 : Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return null; }
        }
        /**
         * Non-numeric text counts as 0 in arithmetic.
         */
        private static double num(String s) { Double d = parse(s); return d == null ? 0 : d; }
        /**
         * Only "false" and numeric zero (including blank) are false, so "abc" is true and "0,0" is
         * false.
         */
        private static boolean truth(String s) { return !(s.equals("false") || parse(s) != null && parse(s) == 0); }
        private static String bool(boolean b) { return b ? "1" : "0"; }
        /**
         * NaN and infinities become empty text, so 1/0 gives "". Other values are rounded half-up
         * to 6 decimals with trailing zeros dropped: 10/3 gives "3.333333", 2.50 gives "2.5" and
         * 100 gives "100".
         */
        private static String fmt(double d) {
            if (Double.isNaN(d) || Double.isInfinite(d)) return "";
            return BigDecimal.valueOf(d).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }

        /**
         * OU has the lowest precedence, then E, comparisons, + and -, * and /, unary minus, and
         * finally primary values.
         */
        private String expr() {
            String v = and();
            while (eat("OU")) { String r = and(); v = bool(truth(v) || truth(r)); }
            return v;
        }
        private String and() {
            String v = cmp();
            while (eat("E")) { String r = cmp(); v = bool(truth(v) && truth(r)); }
            return v;
        }
        /**
         * At most one comparison per level. It is numeric when both sides parse ("10" > "9" is
         * true) and lexicographic otherwise ("abc" < "abd" is true). The result is "1" or "0".
         */
        private String cmp() {
            String v = sum();
            for (String op : new String[]{">=", "<=", "==", ">", "<"}) {
                if (!eat(op)) continue;
                String r = sum();
                int c = parse(v) != null && parse(r) != null ? Double.compare(num(v), num(r)) : v.compareTo(r);
                return bool(switch (op) { case ">=" -> c >= 0; case "<=" -> c <= 0; case "==" -> c == 0; case ">" -> c > 0; default -> c < 0; });
            }
            return v;
        }
        private String sum() {
            String v = term();
            // Operations run left to right, so "5 - 2 - 1" gives 2. Each step is formatted through
            // fmt, so results are rounded to 6 decimals along the way.
            while (peek().equals("+") || peek().equals("-")) { boolean plus = toks.get(p++).equals("+"); double r = num(term()); v = fmt(plus ? num(v) + r : num(v) - r); }
            return v;
        }
        private String term() {
            String v = unary();
            while (peek().equals("*") || peek().equals("/")) { boolean mul = toks.get(p++).equals("*"); double r = num(unary()); v = fmt(mul ? num(v) * r : num(v) / r); }
            return v;
        }
        /**
         * Minus applies recursively, so "- - 3" gives 3.
         */
        private String unary() { return eat("-") ? fmt(-num(unary())) : primary(); }
        /**
         * Reads one token, then handles groups, IF and the aggregates, and returns anything else
         * as a field value or as its own text. For "IF ( Nota >= 7 Aprovado ) ELSE ( Reprovado )"
         * with Nota 8, the condition is "1", so the result is "Aprovado". A missing ELSE gives
         * empty text, and a ")" right after the condition returns the condition itself.
         */
        private String primary() {
            String t = peek();
            p++;
            if (t.equals("(")) { String v = expr(); eat(")"); return v; }
            if (t.equals("IF")) {
                eat("(");
                String cond = expr(), then = peek().equals(")") || peek().isEmpty() ? cond : expr(), other = "";
                eat(")");
                if (eat("ELSE")) { eat("("); other = expr(); eat(")"); }
                return truth(cond) ? then : other;
            }
            if (List.of("SOMA", "MÉDIA", "MÁXIMO", "MÍNIMO").contains(t)) {
                DoubleSummaryStatistics st = new DoubleSummaryStatistics();
                // Supports both "SOMA ( a , b )" and the block form "SOMA() ( a , b )": when the
                // first group is empty, a second group is read. With no values SOMA and MÉDIA give
                // 0, while MÁXIMO and MÍNIMO give the infinities of DoubleSummaryStatistics, which
                // fmt turns into empty text.
                if (eat("(")) args(st);
                if (st.getCount() == 0 && eat("(")) args(st);
                return fmt(t.equals("SOMA") ? st.getSum() : t.equals("MÉDIA") ? st.getAverage() : t.equals("MÁXIMO") ? st.getMax() : st.getMin());
            }
            // At the end of input the token is empty text, so a formula that ends early yields "".
            return row.getOrDefault(t, t);
        }
        private void args(DoubleSummaryStatistics st) {
            // Reads values until ")" or the end, skipping "," and ";" separators, and adds each
            // value as a number, with non-numeric values counting as 0.
            while (!peek().isEmpty() && !eat(")")) {
                if (!eat(",") && !eat(";")) st.accept(num(expr()));
            }
        }
    }

    /**
     * Standard HSL to RGB conversion: hue in degrees, saturation and lightness in percent, output
     * components clamped to 255. Zero saturation gives a grey at the lightness level.
     */
    private int[] hslToRgb(int h, int s, int l) {
        float hf = h/360f, sf = s/100f, lf = l/100f;
        float r, g, b;
        if (sf == 0) { r = g = b = lf; }
        else {
            float q = lf < 0.5f ? lf*(1+sf) : lf+sf-lf*sf, p = 2*lf-q;
            r = hue2rgb(p,q,hf+1f/3); g = hue2rgb(p,q,hf); b = hue2rgb(p,q,hf-1f/3);
        }
        return new int[]{ Math.min(255,(int)(r*255)), Math.min(255,(int)(g*255)), Math.min(255,(int)(b*255)) };
    }

    private float hue2rgb(float p, float q, float t) {
        // Wraps t into the range 0 to 1 before picking the segment of the hue ramp.
        if (t<0) t+=1; if (t>1) t-=1;
        if (t<1f/6) return p+(q-p)*6*t;
        if (t<0.5f) return q;
        if (t<2f/3) return p+(q-p)*(2f/3-t)*6;
        return p;
    }

    /**
     * Color used for type badges in the form and field rows in the builder; ENUM, CHAR-less groups
     * such as ENUM and JSON-less cases, and null all fall back to grey where no case matches.
     */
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

    /**
     * A step-by-step record dialog used as screen.overlay: one field per step with a text box,
     * Fechar and Próximo/Salvar. Typed text is kept in inputValue and copied into data on each
     * step, and the last step writes the record to currentData and the file.
     */
    class WizardOverlay implements Widget {
        /**
         * Index of the field currently being asked for; the step label shows it counting from 1.
         */
        private int currentFieldIndex = 0;
        private Map<String, String> data = new LinkedHashMap<>();
        private String inputValue = "";
        /**
         * Row in currentData being edited, or -1 when the wizard creates records.
         */
        private int editIndex = -1;
        /**
         * The wizard's own press-edge memory, separate from the outer mouseWasPressed.
         */
        private boolean prevPressed = false;

        public WizardOverlay() { this.editIndex = -1; initDefaults(); }
        public WizardOverlay(int editIndex) { this.editIndex = editIndex; initDefaults(); }

        /**
         * Editing starts from the stored row; new records use the same auto-fill defaults as the
         * new-record button. The text box then shows the current step's value.
         */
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
            // Dims the whole window before drawing the 400x220 dialog in its center.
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

            // The last step's button reads Salvar, since goNext saves there.
            String nextText = (currentFieldIndex == curTable.fields.size() - 1) ? "Salvar" : "Próximo >";
            Button nextBtn = new Button(x + w - 120, y + h - 50, 100, 30, nextText, Theme.PRIMARY, Theme.TEXT_INVERSE);
            nextBtn.Shape = 1;
            nextBtn.render(d);
        }

        /**
         * Repeats render's centered geometry for the hit tests. It then drains every queued key
         * and character this frame, appending printable ones and handling backspace, and stops at
         * Enter after advancing a step.
         */
        @Override
        public void handleInput(Input in) {
            int w = 400;
            int h = 220;
            int x = (display.getWidth() - w) / 2;
            int y = (display.getHeight() - h) / 2;

            int mx = in.getMouseX();
            int my = in.getMouseY();

            boolean down = in.isMousePressed(), pressed = down && !prevPressed;
            prevPressed = down;
            if (pressed) {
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

        /**
         * Stores the typed text into the current field (every field is a step, including
         * auto-filled ones) and recomputes formulas. It then moves to the next step. At the last
         * step an edit is merged into the stored row and the dialog closes, while a new record is
         * saved and the wizard restarts at step 1 with fresh defaults for the next entry.
         */
        private void goNext() {
            TableSchema curTable = currentApp.tables.get(currentTableIndex);
            FieldDef curField = curTable.fields.get(currentFieldIndex);
            data.put(curField.name, inputValue);
            recalculateFormulas(data);

            if (currentFieldIndex == curTable.fields.size() - 1) {
                if (editIndex >= 0 && editIndex < currentData.size()) {
                    // putAll writes into the very map held in currentData, so the list view shows
                    // the change before the file is rewritten.
                    currentData.get(editIndex).putAll(data);
                    saveData();
                    screen.overlay = null;
                } else {
                    // A copy is stored so restarting the wizard does not clear the saved row;
                    // saveData writes columns in schema order, so the unordered HashMap does not
                    // change the file.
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
