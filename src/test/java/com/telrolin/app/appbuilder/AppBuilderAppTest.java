/*
 * Exercises AppBuilderApp by reading and writing its private fields and calling its private
 * methods through reflection, with baseDir pointed into a JUnit temporary folder. The persistence
 * tests write with one instance and read back with a fresh one, so only what reached disk counts.
 * The other tests recalculate formulas on a record, import a hand-built zip, send fake mouse
 * events to handleInput after forcing the private state enum, and check block spacing in
 * FormulaBlockManager.
 */
package com.telrolin.app.appbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.telrolin.app.appbuilder.AppBuilderApp.AppSchema;
import com.telrolin.app.appbuilder.AppBuilderApp.FieldDef;
import com.telrolin.app.appbuilder.AppBuilderApp.FieldType;
import com.telrolin.app.appbuilder.AppBuilderApp.TableSchema;
import com.telrolin.app.appbuilder.blocks.FormulaBlock;
import com.telrolin.app.appbuilder.blocks.FormulaBlockManager;
import com.telrolin.ui.FakeDevices;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the Cadastros app's own (private) storage, formula and import methods. */
class AppBuilderAppTest {

    @TempDir Path dir;

    /**
     * getDeclaredField sees only members declared on AppBuilderApp itself, not inherited ones.
     * setAccessible opens private fields to the test.
     */
    private static Field field(String name) throws Exception {
        Field f = AppBuilderApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(AppBuilderApp app, String name) throws Exception { return (T) field(name).get(app); }

    private static void set(AppBuilderApp app, String name, Object value) throws Exception { field(name).set(app, value); }

    /**
     * Matches by name and argument count only, not by parameter types, so the name must have a
     * single overload of that arity. Exceptions thrown inside arrive wrapped in
     * InvocationTargetException and fail the test.
     */
    private static void call(AppBuilderApp app, String name, Object... args) throws Exception {
        for (Method m : AppBuilderApp.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(app, args);
                return;
            }
        }
        // Reached when no declared method has this name with this many parameters.
        throw new NoSuchMethodException(name);
    }

    /**
     * Each instance gets baseDir set to the temporary folder, so its files are written and read
     * there.
     */
    private AppBuilderApp app() throws Exception {
        AppBuilderApp app = new AppBuilderApp();
        set(app, "baseDir", dir.toFile());
        return app;
    }

    /**
     * Builds app Loja with table Principal: three fixed fields plus one FORMULA field per
     * argument, named F0, F1 and so on in argument order. Qtd's extra true argument is read back
     * as autoFill.
     */
    private static AppSchema shop(String... formulas) {
        AppSchema s = new AppSchema();
        s.name = "Loja";
        TableSchema t = new TableSchema("Principal");
        t.fields.add(new FieldDef("Produto", FieldType.VARCHAR, ""));
        t.fields.add(new FieldDef("Preço Unit", FieldType.DECIMAL, ""));
        t.fields.add(new FieldDef("Qtd", FieldType.INT, "", true));
        for (int i = 0; i < formulas.length; i++) t.fields.add(new FieldDef("F" + i, FieldType.FORMULA, formulas[i]));
        s.tables.add(t);
        return s;
    }

    /**
     * LinkedHashMap keeps field order, though the assertions compare maps with equals, which
     * ignores order.
     */
    private static Map<String, String> row(String produto, String preco, String qtd) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("Produto", produto);
        r.put("Preço Unit", preco);
        r.put("Qtd", qtd);
        return r;
    }

    @Test
    void savesAndLoadsSchemaAndData() throws Exception {
        AppBuilderApp a = app();
        AppSchema shop = shop("Preço Unit * Qtd");
        AppBuilderAppTest.<List<AppSchema>>get(a, "schemas").add(shop);
        call(a, "saveSchemas");
        set(a, "currentApp", shop);
        AppBuilderAppTest.<List<Map<String, String>>>get(a, "currentData").add(row("Caneta;;azul", "2,5", "4"));
        // Saves the records of the app just assigned to currentApp.
        call(a, "saveData");

        // A second instance starts with empty lists, so everything it finds must come from the
        // files.
        AppBuilderApp b = app();
        call(b, "loadSchemas");
        List<AppSchema> loaded = get(b, "schemas");
        assertEquals(1, loaded.size());
        TableSchema t = loaded.get(0).tables.get(0);
        assertEquals("Loja/Principal", loaded.get(0).name + "/" + t.name);
        FieldDef qtd = t.fields.get(2), total = t.fields.get(3);
        assertEquals("Qtd INT true", qtd.name + " " + qtd.type + " " + qtd.autoFill);
        assertEquals("FORMULA Preço Unit * Qtd", total.type + " " + total.formula);

        set(b, "currentApp", loaded.get(0));
        // Reads the records of the schema just assigned to currentApp.
        call(b, "loadData");
        List<Map<String, String>> data = get(b, "currentData");
        assertEquals(1, data.size());
        assertEquals("Caneta;azul", data.get(0).get("Produto")); // ";;" is the column separator
        assertEquals("2,5", data.get(0).get("Preço Unit"));
    }

    @Test
    void computesFormulaFieldsFromTheRecord() throws Exception {
        AppBuilderApp a = app();
        set(a, "currentApp", shop(
                "Preço Unit * Qtd + 2 * ( Qtd - 1 )",
                "MÁXIMO() ( Preço Unit Qtd )",
                "IF ( F0 > 30 E Qtd >= 3 0 ) ELSE ( 15 )",
                "Preço Unit - Cupom"));
        // Input decimals use a comma: "10,5" is read as 10.5, while results are written with a
        // dot.
        Map<String, String> form = row("Caneta", "10,5", "3");
        call(a, "recalculateFormulas", form);
        // F0 = 10.5 × 3 + 2 × (3 − 1) = 31.5 + 4 = 35.5.
        assertEquals("35.5", form.get("F0"));
        // F1 = max(10.5, 3) = 10.5.
        assertEquals("10.5", form.get("F1"));
        // F0 = 35.5 > 30 and Qtd = 3 ≥ 3, so the IF branch yields 0.
        assertEquals("0", form.get("F2"));
        assertEquals("10.5", form.get("F3")); // Cupom is no field of the record: counts as 0

        form.put("Qtd", "1");
        call(a, "recalculateFormulas", form);
        // With Qtd 1: F0 = 10.5 × 1 + 2 × (1 − 1) = 10.5.
        assertEquals("10.5", form.get("F0"));
        // Now Qtd = 1 < 3, so the condition fails and the ELSE value 15 is used.
        assertEquals("15", form.get("F2"));
    }

    @Test
    void importsAnExportedZipAppWithItsData() throws Exception {
        File zip = dir.resolve("Loja.zip").toFile();
        // The archive holds an AURAPP_V2 file with three fields, the last a formula, and one data
        // row. It also holds an entry whose name starts with "../", which would resolve into dir,
        // the parent of the import folder.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Loja.aurapp"));
            z.write(("AURAPP_V2\nNAME:Loja\nTABLES:Principal\n"
                    + "TABLE_Principal_FIELDS:Produto::VARCHAR::::false;;Qtd::INT::::true;;Dobro::FORMULA::Qtd * 2::false\n"
                    + "TABLE_Principal_DATA_START\nLápis;;3;;6\nTABLE_Principal_DATA_END\n").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("../fora.aurapp"));
            z.write("AURAPP_V2\nNAME:Fora\n".getBytes(StandardCharsets.UTF_8));
        }
        File apps = Files.createDirectories(dir.resolve("AuroraApps")).toFile();
        AppBuilderApp a = new AppBuilderApp();
        set(a, "baseDir", apps);
        call(a, "importZipApp", zip);
        // The "../" entry must not be written outside baseDir.
        assertFalse(dir.resolve("fora.aurapp").toFile().exists());

        AppBuilderApp b = new AppBuilderApp();
        set(b, "baseDir", apps);
        call(b, "loadSchemas");
        List<AppSchema> loaded = get(b, "schemas");
        // Only Loja appears, so the "../" entry produced no schema either.
        assertEquals(1, loaded.size());
        assertEquals("Qtd * 2", loaded.get(0).tables.get(0).fields.get(2).formula);
        set(b, "currentApp", loaded.get(0));
        call(b, "loadData");
        // The row "Lápis;;3;;6" splits on ";;" into the three fields in order. Map.of equality
        // ignores key order.
        assertEquals(List.of(Map.of("Produto", "Lápis", "Qtd", "3", "Dobro", "6")), get(b, "currentData"));
    }

    /** With a record listed (a cell selected), the › button still pages the columns: only keys follow the cell. */
    @Test
    void theColumnButtonPagesTheListWithARecordShown() throws Exception {
        AppBuilderApp a = app();
        set(a, "display", com.telrolin.ui.FakeDevices.display(new java.util.ArrayList<>()));
        set(a, "currentApp", shop("Qtd * 2"));
        AppBuilderAppTest.<List<Map<String, String>>>get(a, "currentData").add(row("Caneta", "2", "4"));
        Field state = field("state");
        set(a, "state", Enum.valueOf(state.getType().asSubclass(Enum.class), "LIST"));
        call(a, "handleInput", com.telrolin.ui.FakeDevices.mouse(460, 122, true, 0));   // › at the header's right
        // Expected offset: −(480 − 120 − 76) / 2 = −284 / 2 = −142.
        assertEquals(-(480 - 120 - 76) / 2, (int) get(a, "scrollX"));
    }

    /** Renaming an app in its editor keeps its records. */
    @Test
    void renamingAnAppKeepsItsRecords() throws Exception {
        AppBuilderApp a = app();
        set(a, "display", FakeDevices.display(new ArrayList<>()));
        call(a, "buildScreen");
        AppSchema shop = shop();
        AppBuilderAppTest.<List<AppSchema>>get(a, "schemas").add(shop);
        set(a, "currentApp", shop);
        AppBuilderAppTest.<List<Map<String, String>>>get(a, "currentData").add(row("Caneta", "2", "4"));
        call(a, "saveData");
        for (int[] at : new int[][]{{250, 100}, {250, 160}}) {   // select the tile, then its Editar button
            // Each click is sent as a press followed by a release at the same point.
            call(a, "handleInput", FakeDevices.mouse(at[0], at[1], true, 0));
            call(a, "handleInput", FakeDevices.mouse(at[0], at[1], false, 0));
        }
        set(a, "newAppName", "Mercado");
        call(a, "handleInput", FakeDevices.mouse(400, 80, true, 0));   // Salvar
        // Waits up to 100 × 50 ms = 5 s for state to return to HOME before reloading.
        for (int i = 0; i < 100 && !"HOME".equals(get(a, "state").toString()); i++) Thread.sleep(50);

        // A fresh instance must list the schema under the new name and still load its single
        // record.
        AppBuilderApp b = app();
        call(b, "loadSchemas");
        AppSchema renamed = AppBuilderAppTest.<List<AppSchema>>get(b, "schemas").get(0);
        assertEquals("Mercado", renamed.name);
        set(b, "currentApp", renamed);
        call(b, "loadData");
        assertEquals(List.of(row("Caneta", "2", "4")), get(b, "currentData"));
    }

    /** The wizard button of a new table without fields opens nothing instead of crashing. */
    @Test
    void theWizardButtonOfATableWithoutFieldsDoesNotCrash() throws Exception {
        AppBuilderApp a = app();
        set(a, "display", FakeDevices.display(new ArrayList<>()));
        call(a, "buildScreen");
        AppSchema shop = shop();
        // The added table has no fields, which is the case under test.
        shop.tables.add(new TableSchema("Nova"));
        set(a, "currentApp", shop);
        Field state = field("state");
        set(a, "state", Enum.valueOf(state.getType().asSubclass(Enum.class), "LIST"));
        call(a, "handleInput", FakeDevices.mouse(98, 190, true, 0));   // gear of the second tab
        // The click must leave no overlay open.
        assertNull(a.getScreen().overlay);
    }

    /** Blocks dropped less than 32 px apart snap into one stack instead of hanging. */
    @Test
    void snapsBlocksDroppedCloseTogether() {
        FormulaBlockManager m = new FormulaBlockManager();
        List<FormulaBlock> blocks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three value blocks share x 300 and sit 10 px apart, at y 100, 110 and 120.
            FormulaBlock b = new FormulaBlock("value", "" + i, new int[]{150, 200, 150});
            b.x = 300; b.y = 100 + 10 * i;
            blocks.add(b);
        }
        m.setFormulaBlocks(blocks);
        // assertTimeoutPreemptively stops snapBlocks after 5 s, so a loop that never ends fails
        // the test instead of blocking the run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), m::snapBlocks);
        // Each block ends 32 px below the one before: 100, 132, 164.
        assertEquals(List.of(100, 132, 164), blocks.stream().map(b -> b.y).toList());
    }
}
