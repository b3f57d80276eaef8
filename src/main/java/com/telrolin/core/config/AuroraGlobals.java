/*
 * Holds the program's shared state as public static fields and offers board-style helpers such as
 * delay, millis, pinMode and digitalRead, so the rest of the code can call hardware-like functions
 * without a device. Virtual hardware objects, key and mode constants, fixed name lists and
 * fixed-size string tables are created once at class load, and any caller reads or replaces them
 * in place. Most methods are empty or return a fixed value. The working ones are the timing and
 * key-wait helpers, integer range mapping, the activity log, a small count-headed record table, a
 * bounded memory-slot writer and a few routines that draw through TFTscreen. No method
 * synchronizes, so the executor threads and the calling thread reach the same arrays directly.
 */
package com.telrolin.core.config;

import com.telrolin.core.hardware.VirtualKeyboard;
import com.telrolin.core.hardware.VirtualMouse;
import com.telrolin.core.hardware.VirtualSD;
import com.telrolin.core.hardware.VirtualTFT;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuroraGlobals {
    /**
     * Cached pool handed out by getExecutor; it creates threads on demand and reuses idle ones,
     * and nothing in this class shuts it down.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    // =========================================================
    // Virtual hardware / input singletons
    // =========================================================
    public static class VirtualSPI {
        /**
         * Accepts a clock divider and discards it, so code written against a hardware SPI
         * interface runs with these calls doing nothing.
         */
        public void setClockDivider(int div) {}
    }

    /**
     * Audio sink with the begin, prepare, write and end call shape; every method ignores its
     * arguments, so no sound is produced and the buffers are never read.
     */
    public static class VirtualAudio {
        public void begin(int sampleRate, int channels) {}
        public void prepare(short[] buffer, int len, int volume) {}
        public void write(short[] buffer, int len) {}
        public void end() {}
    }

    /**
     * Each field is created once at class load and is public and non-final, so any caller may swap
     * in another instance and every later reader sees the replacement.
     */
    public static VirtualSD SD = new VirtualSD();
    public static VirtualTFT TFTscreen = new VirtualTFT();
    public static VirtualSPI SPI = new VirtualSPI();
    public static VirtualAudio Audio = new VirtualAudio();
    /**
     * Mouse and mouse are two separate objects, and so are keyboard and Keyboard. getMouse returns
     * Mouse, while getKeyboard and waitForKey use keyboard, so input given to the other instance
     * of a pair is not seen through them.
     */
    public static VirtualMouse Mouse = new VirtualMouse();
    public static VirtualMouse mouse = new VirtualMouse();
    public static VirtualKeyboard keyboard = new VirtualKeyboard();
    public static VirtualKeyboard Keyboard = new VirtualKeyboard();

    // =========================================================
    // Constants
    // =========================================================
    public static final int INPUT = 0;
    /**
     * Pin modes and levels are plain ints; digitalRead below returns LOW for every pin.
     */
    public static final int OUTPUT = 1;
    public static final int HIGH = 1;
    public static final int LOW = 0;

    public static final int MOUSE_LEFT = 1;
    public static final int MOUSE_RIGHT = 2;
    public static final int MOUSE_MIDDLE = 3;

    public static final int FILE_READ = 0;
    public static final int FILE_WRITE = 1;

    /**
     * Each key has a char-typed PS2_ constant and often an int-typed KEY_ twin. Where both exist
     * for page keys, as with PS2_PAGEDOWN and KEY_PAGE_DOWN, they hold the same value, but the
     * PS2_ arrow chars differ from the KEY_ arrow codes, so a comparison must use the set that
     * matches its key source.
     */
    public static final char PS2_ENTER = '\n';
    public static final char PS2_ESC = (char) 27;
    public static final char PS2_DELETE = (char) 0x7F;
    public static final int KEY_BACKSPACE = 8;
    public static final char PS2_TAB = '\t';
    public static final int KEY_RETURN = '\n';
    public static final int KEY_TAB = '\t';
    public static final int KEY_ESC = 27;
    public static final int PS2_PAGEDOWN = 120;
    public static final int KEY_PAGE_DOWN = 120;
    public static final int PS2_PAGEUP = 121;
    public static final int KEY_PAGE_UP = 121;
    public static final int KEY_LEFT_ARROW = 122;
    public static final int KEY_RIGHT_ARROW = 123;
    public static final int KEY_UP_ARROW = 124;
    public static final int KEY_DOWN_ARROW = 125;
    public static final char PS2_LEFTARROW = '%';
    public static final char PS2_RIGHTARROW = '\'';
    public static final char PS2_UPARROW = '&';
    public static final char PS2_DOWNARROW = '(';

    public static final int CENTER = 9999;

    /**
     * Fonts and the transparency marker are bare Object instances with no content, so they carry
     * no data and differ from each other only by identity.
     */
    public static final Object SmallFont = new Object();
    public static final Object BigFont = new Object();
    public static final Object SevenSegNumFont = new Object();
    public static final Object VGA_TRANSPARENT = new Object();

    // =========================================================
    // Desktop/app state
    // =========================================================
    public static int quantidadedegame = 2;
    /**
     * Each name array has its own count field beside it (2 games, 8 settings, 18 apps, matching
     * the literals). Nothing ties a count to its array, so code that adds or removes a name must
     * change the count as well.
     */
    public static String[] nomegame = {"Ball", "Corrida"};
    public static int quantidadedeconfiguracao = 8;
    public static String[] nomeconfiguracao = {
        "Som", "Tela", "Armazenamen.", "Bateria", "Seguraca", "Idioma", "Data e Hora", "Sobre"
    };
    public static int quantidadedeaplicativo = 18;
    public static String[] nomeaplicativo = {
        "Bloco de Nota", "Calculadora", "Configuracao", "Cont. Regre.", "Cronometro",
        "Despertador", "Galeria", "Ger. Arquiv.", "Ger. I/O", "Ger. Sensor",
        "Ger. Proces.", "Ajuda", "IDE C", "Jogos", "Atividades", "Musica",
        "Outros Apps", "Desenhar"
    };

    public static boolean desligarc = false;
    public static boolean cumativo = false;
    public static boolean suspendec = false;

    /**
     * ensize sets the length of the 100-slot arrays below: uriarquivosger, varnotificacao,
     * urlbuscaarquivo, memoria_do_sistema and memoriagerenciadorarquivo.
     */
    public static final int ensize = 100;
    public static final int ensize1 = 30;

    public static String url1 = "";
    /**
     * The 7-entry arrays start filled with null, not "". buscar_arquivos blanks arquivosencontrado
     * to "", but the other 7-slot arrays stay null until something writes them.
     */
    public static String[] arquivosger = new String[7];
    public static String[] tipodearquivo = new String[7];
    /**
     * atividades is 10 rows by 7 columns. Row 0, column 0 holds the index of the last filled row
     * as text, and rows 1 to 9 hold the entries written by registrarAtividade.
     */
    public static String[][] atividades = new String[10][7];
    public static String[] namearquivosger = new String[7];
    public static String[] uriarquivosger = new String[ensize];
    public static int posicaobuscaarquivo = 0;
    /**
     * despertador and bancodedados are both 10 by 13. bancodedados uses the same text-count header
     * in cell [0][0], which the insert, update and delete methods below manage.
     */
    public static String[][] despertador = new String[10][13];
    public static int contagemdearquivos = 0;
    public static String[][] bancodedados = new String[10][13];
    public static String areadetraferenciaurl = "";
    public static String[] arquivosencontrado = new String[7];
    public static int portadecartaosystem = 53;
    public static int contagemdearquivosuri = 0;
    public static String[] varnotificacao = new String[ensize];
    public static boolean teladebloqueio = true;
    public static int arquivosencontradocntagem = 0;
    public static String[] urlbuscaarquivo = new String[ensize];
    public static String areadetraferenciaurlcola = "";
    public static String tipoareadetraferenciaurl = "";
    public static int varquantdadenotificacao = 0;
    public static String urlbuscaarquivoencontrado = "";
    public static boolean system01inaction = false;
    public static boolean suspendermenuapp = false;
    public static String[] arquivosencontradonome = new String[7];
    public static String[] memoria_do_sistema = new String[ensize];
    public static boolean suspenderpassword = false;
    public static boolean alertanotificacao = false;
    public static int contagemposicaobuscaarquivo = 1;
    public static String tipoareadetraferenciaurlcola = "";
    public static boolean suspenderpasswordapp = false;
    public static String diretoriogerpasta = "/Usuario";
    public static String urlbuscaarquivoencontradoformato = "";
    public static boolean transferenciaatividades = false;
    public static boolean transferenciadespertador = false;
    public static String[] memoriagerenciadorarquivo = new String[ensize];
    public static boolean transferenciacontagemregressiva = false;

    // =========================================================
    // Language command lists
    // =========================================================
    public static String[] comandolinguagemio = {"printf", "fprintf", "sprintf", "puts", "putchar", "getchar", "scanf", "sscanf"};
    /**
     * Names of functions grouped by category, one mutable array per group; in this class they are
     * plain data and no method looks them up.
     */
    public static String[] comandolinguagemstring = {"strlen", "strcmp", "strncmp", "strcpy", "strncpy", "strcat", "strstr", "strchr"};
    public static String[] comandolinguagemmatematica = {"abs", "fabs", "sqrt", "pow", "sin", "cos", "tan", "log", "log10", "ceil", "floor", "round", "rand", "srand", "max", "min"};
    public static String[] comandolinguagemconverter = {"atoi", "atof", "intToStr", "strConcat"};
    public static String[] comandolinguagemmemoria = {"malloc", "calloc", "free", "exit", "assert", "setArr", "getArr"};
    public static String[] comandolinguagemcaracteres = {"isdigit", "isalpha", "isalnum", "islower", "isupper", "tolower", "toupper", "isspace"};
    public static String[] comandolinguagemgraficos = {"clearScreen", "drawRect", "fillRect", "drawCircle", "fillCircle", "drawLine", "drawText", "drawCube3D", "createWindow", "setRenderTarget", "setCameraPos", "emitParticles", "drawParticles", "drawRaytracedSphere", "generateVoxelWorld", "drawVoxelWorld"};
    public static String[] comandolinguagemfisica = {"addRigidBody", "stepPhysics"};
    public static String[] comandolinguageminput = {"isKeyPressed", "isMousePressed", "getMouseX", "getMouseY"};
    public static String[] comandolinguagemaudio = {"beep", "beepAsync", "delay", "sleep"};
    public static String[] comandolinguagemtinydb = {"tinyDbClearAll", "tinyDbClearTag", "tinyDbGetEntries", "tinyDbGetTags", "tinyDbGetValue", "tinyDbStoreValue"};

    // Aliases sharing the same arrays as the lists above
    public static String[] comandoLinguagemIO = comandolinguagemio;
    /**
     * Each alias is assigned once at class load to the same array object. Writing an element
     * through either name is seen through both, but assigning a new array to one field leaves the
     * other on the old array.
     */
    public static String[] comandoLinguagemString = comandolinguagemstring;
    public static String[] comandoLinguagemMatematica = comandolinguagemmatematica;
    public static String[] comandoLinguagemConverter = comandolinguagemconverter;
    public static String[] comandoLinguagemMemoria = comandolinguagemmemoria;
    public static String[] comandoLinguagemCaracteres = comandolinguagemcaracteres;
    public static String[] comandoLinguagemGraficos = comandolinguagemgraficos;
    public static String[] comandoLinguagemFisica = comandolinguagemfisica;
    public static String[] comandoLinguagemInput = comandolinguageminput;
    public static String[] comandoLinguagemAudio = comandolinguagemaudio;
    public static String[] comandoLinguagemTinyDB = comandolinguagemtinydb;

    // =========================================================
    // Generic Java-side helpers and compatibility methods
    // =========================================================
    public static String[] getMemoriaDoSistema() { return memoria_do_sistema; }
    /**
     * The getters return the live static arrays and objects, not copies, so callers change the
     * shared state directly.
     */
    public static String[][] getBancoDeDados() { return bancodedados; }
    public static VirtualMouse getMouse() { return Mouse; }
    public static VirtualKeyboard getKeyboard() { return keyboard; }
    public static ExecutorService getExecutor() { return EXECUTOR; }

    public static String[][] getAtividades() { return atividades; }

    /**
     * Stores the given array itself rather than a copy. Null is replaced by a fresh 10 by 7 table,
     * so registrarAtividade never finds a null table after this call.
     */
    public static void setAtividades(String[][] data) {
        atividades = data == null ? new String[10][7] : data;
    }

    /**
     * Appends one entry after the row named by the header cell and moves the header to that row.
     * An empty or non-numeric header counts as 0, and null arguments are stored as "". Columns 4
     * and 5 are blanked and column 6 is set to "1".
     */
    public static void registrarAtividade(String nome, String acao, String hora, String minuto) {
        if (atividades == null) atividades = new String[10][7];
        int count = 0;
        if (atividades[0][0] != null && !atividades[0][0].isEmpty()) {
            try { count = Integer.parseInt(atividades[0][0]); } catch (NumberFormatException ignored) {}
        }
        // The index is capped at the last row, so once row 9 is in use each new entry overwrites
        // row 9 and the header stays at 9. Example: header "3" gives index 4 and header "4";
        // header "9" gives min(10, 9) = 9.
        int index = Math.min(count + 1, atividades.length - 1);
        atividades[index][0] = nome == null ? "" : nome;
        atividades[index][1] = acao == null ? "" : acao;
        atividades[index][2] = hora == null ? "" : hora;
        atividades[index][3] = minuto == null ? "" : minuto;
        atividades[index][4] = "";
        atividades[index][5] = "";
        atividades[index][6] = "1";
        atividades[0][0] = String.valueOf(index);
    }

    /**
     * Sleeps on the calling thread. Any exception, including an interrupt or the
     * IllegalArgumentException a negative value causes, is swallowed and the method simply returns
     * early.
     */
    public static void delay(int ms) {
        try { Thread.sleep(ms); } catch (Exception ignored) {}
    }

    /**
     * Returns at once; sub-millisecond waits are not emulated.
     */
    public static void delayMicroseconds(int us) {}

    /**
     * Uses wall-clock milliseconds, so a change to the system clock shifts elapsed-time checks
     * such as the loop in waitForKey.
     */
    public static long millis() { return System.currentTimeMillis(); }

    // Polls the keyboard every 10 ms; returns '\0' when the timeout expires.
    public static char waitForKey(int timeoutMs) {
        // A timeout of zero or less skips the loop and returns '\0' without checking the keyboard.
        // Otherwise a key can wait up to about 10 ms before it is noticed, and an interrupt during
        // the sleep is ignored while polling continues.
        long start = millis();
        while (millis() - start < timeoutMs) {
            if (keyboard.available() > 0) {
                return keyboard.read();
            }
            try { Thread.sleep(10L); } catch (InterruptedException ignored) {}
        }
        return '\0';
    }

    /**
     * Integer linear rescale that multiplies before dividing, with truncating division. Example:
     * map(512, 0, 1023, 0, 255) = 512 * 255 / 1023 + 0 = 130560 / 1023 = 127. Equal in_min and
     * in_max throw ArithmeticException. Nothing clamps x, so a value outside the input range maps
     * outside the output range, and large products can overflow int.
     */
    public static int map(int x, int in_min, int in_max, int out_min, int out_max) {
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    /**
     * Pin calls have no effect, and every pin reads as LOW.
     */
    public static void pinMode(int pin, int mode) {}
    public static int digitalRead(int pin) { return LOW; }
    public static void digitalWrite(int pin, int val) {}
    public static void analogWrite(int pin, int val) {}

    /**
     * The methods from here on are placeholders. The void ones do nothing, and the others return
     * fixed values such as "tela", 1, 0, "1", "" or true whatever their arguments.
     */
    public static void app_layout_print_notificacao(String text, int y) {}
    public static void app_layout_print_dialogo(String title, String msg) {}
    public static void app_layout_print_dialogo1(String title, String msg) {}
    public static void app_layout_actionbar_barra_3(String text, int x, int y, int width) {}
    public static void app_layout_print_paragrafo(int x, String text, int y, int width, int height, int lineSpacing, int color, int fontSize, int align) {}
    public static String app_layout_espera_kyboard() { return "tela"; }
    public static void app_layout_carregamento_tempo(String title, String message, int x, int y) {}
    public static void playSysSound(String sound) {}
    public static int som4(String sound) { return 1; }
    public static void printimagetransparente(String uri, int x, int y) {}
    public static int execucao() { return 0; }
    public static void tela_suspender() {}
    public static void desligar_c() {}
    public static int analogRead(int p) { return 0; }

    public static void removearquivo(String path) {}
    public static void gravararquivo(String path, String text) {}

    public static String app_gerenciador_arquivo_read(int index, String path) { return ""; }
    public static String app_gerenciador_arquivo_memoria_read() { return ""; }
    public static String dia_da_semana2() { return "1"; }
    public static void printdataehora() {}
    /**
     * Returns the whole seconds elapsed since START_MILLIS was set at class load, truncated by
     * integer division. Example: 2500 ms after load gives 2.
     */
    public static int timeRemaining() { return (int) ((System.currentTimeMillis() - START_MILLIS) / 1000L); }

    public static void leiaincard(String url, int position) {}
    public static void lerbancodedaos(String url) {}
    public static void tranferirdadosdespertador() {}
    public static void tranferirdadosatividades() {}
    public static void createDir() {}
    public static void saveToDisk(String url, int index) {}
    public static void printimageoriginal(String uri, int x, int y) {}

    /**
     * Returns "0" for every id; values written by writeMemoryInt are read through
     * getMemoriaDoSistema instead.
     */
    public static String readMemoryInt(int id) { return "0"; }

    public static void app_layout_texto_barra(String[] texto, int posicao) {}
    public static void app_layout_list(String title, String[] items, int x, int y, int width, int height, int selected, int count, int color, int fontSize) {}
    public static void app_layout_print_barra(int x, int y, int width) {}
    public static boolean begin_consultardiretoriopastaSD(int porta) { return true; }
    public static void app_ideccipt() {}
    public static void app_ideccipt_dos() {}
    public static void incializar_sistema() {}
    public static void controlusb() {}
    public static void printDirectory(int level, String path) {}
    public static void printaarquivoslist() {}
    public static void visualizarimagem(String uri, int x, int y, int width, int height) {}
    public static void playSound(String path, String mode) {}
    public static String lerarquivo(String path) { return ""; }
    public static void abriraplicativoatalho(String name) {}
    public static int app_gerenciador_arquivo_selecionar(String path, int mode) { return 0; }
    public static void app_layout_carregamento(String title, String message, int progress) {}
    public static String readText(String path, String key) { return ""; }
    public static void gerardiretorio(String path) {}
    public static void colarpasta(String path, int card) {}
    public static String consultardiretoriopastaSD(String path) { return ""; }
    public static void removediretorio(String path) {}
    public static void colararquivo(String source, String destination) {}
    public static void app_layout_print_dialogo2(String title, String msg) {}
    public static void carregarshow(int x, int y, int width, int height, int progress, int total, int color) {}
    public static void informacaofile(String path) {}
    public static String namefile(String path) { return ""; }
    public static void printapp(int index) {}
    public static void app_blocodenota(String path, int mode) {}
    public static void app_calculadora() {}
    public static void app_configuracao() {}
    public static void app_contregressiva() {}
    public static void app_cronometro() {}
    public static void app_despertador() {}
    public static void app_galeriaimage() {}
    public static void app_gerenciador_arquivo_memoria() {}
    public static void app_gerenciadorio() {}
    public static void app_gerenciadorsensor() {}
    public static void app_gerprocesso() {}
    public static void app_game() {}
    public static void app_atividades() {}

    public static class app_galeria_musica {}

    public static void app_outrosaplicatos() {}
    public static void app_desenhar(String path, int mode) {}
    public static void printbackapp(int index) {}
    public static void printpassword() {}
    public static void printimagescalatrans(String uri, int x, int y, int width, int height) {}
    public static void limparvariavelbuscaarquivosgeral() {}
    public static void imagegaleria(String uri, int x, int y, int width, int height) {}

    /**
     * Slots that are negative or 100 and above are ignored silently; null is stored as given.
     */
    public static void writeMemoryInt(int slot, String value) {
        if (slot >= 0 && slot < memoria_do_sistema.length) {
            memoria_do_sistema[slot] = value;
        }
    }

    /**
     * Ignores the name and returns the flipped flag, so a setting is toggled by storing the result
     * back.
     */
    public static boolean statusatividade(String nome, boolean currentValue) {
        return !currentValue;
    }

    // Steps the value by 5, wrapping back to 0 past 100.
    public static int quantidadevalorcinco(String nome, int currentValue) {
        // Example: 95 becomes 100 and is kept, while 100 becomes 105 and wraps to 0. The name is
        // ignored and negative inputs are not clamped, so -3 gives 2.
        int v = currentValue + 5;
        if (v > 100) {
            v = 0;
        }
        return v;
    }

    public static void app_layout_print_notificacao1(String text) {
        // Fills a light grey box from x 316 to 479 and y 0 to 65, then sets black before printing
        // the text at (320, 12). The color is set before each draw because the fill and the text
        // use different colors.
        TFTscreen.setColor(230, 230, 230);
        TFTscreen.fillRoundRect(316, 0, 479, 65);
        TFTscreen.setColor(0, 0, 0);
        TFTscreen.setFont(SmallFont);
        TFTscreen.print2(text, 320, 12);
    }

    // Row 0, column 0 of bancodedados holds the record count; records start at row 1.
    public static void insertbancodedados(String[] texto) {
        // Reads the record count from the header cell, treating null, empty or non-numeric text as
        // 0, and writes the new record to the row after it. Example: header "2" puts the record in
        // row 3 and sets the header to "3".
        int count = 0;
        if (bancodedados[0][0] != null && !bancodedados[0][0].isEmpty()) {
            try { count = Integer.parseInt(bancodedados[0][0]); } catch (NumberFormatException ignored) {}
        }
        count++;
        // Only rows 1 to 9 can hold records; when the header already says 9, the record is dropped
        // silently and the header stays unchanged. At most 13 values are copied, columns beyond
        // texto's length keep their old contents, and a null texto throws NullPointerException.
        if (count < bancodedados.length) {
            for (int i = 0; i < Math.min(texto.length, bancodedados[count].length); i++) {
                bancodedados[count][i] = texto[i];
            }
            bancodedados[0][0] = String.valueOf(count);
        }
    }

    public static void updatebancodedados(String[] texto, int posicao) {
        // Overwrites row posicao in place without checking the count, so a row past the count can
        // be written. Position 0 is accepted, and texto's first value then replaces the count
        // header. Positions outside the table are ignored.
        if (posicao >= 0 && posicao < bancodedados.length) {
            for (int i = 0; i < Math.min(texto.length, bancodedados[posicao].length); i++) {
                bancodedados[posicao][i] = texto[i];
            }
        }
    }

    // Shifts the following records up over the deleted one and blanks the last row.
    public static void deletebancodedados(int posicao) {
        // Reads the count as insertbancodedados does; positions outside 1 to count, including 0,
        // leave the table untouched.
        int count = 0;
        if (bancodedados[0][0] != null && !bancodedados[0][0].isEmpty()) {
            try { count = Integer.parseInt(bancodedados[0][0]); } catch (NumberFormatException ignored) {}
        }
        if (posicao >= 1 && posicao <= count) {
            // Each copy moves the element references of the next row into the current one, so the
            // rows stay separate arrays. Example with count 3 and posicao 1: row 1 gets row 2, row
            // 2 gets row 3, then row 3 is blanked and the header becomes "2".
            for (int i = posicao; i < count; i++) {
                System.arraycopy(bancodedados[i + 1], 0, bancodedados[i], 0, bancodedados[i].length);
            }
            // Blanked cells become "", while rows never written stay null.
            for (int j = 0; j < bancodedados[count].length; j++) {
                bancodedados[count][j] = "";
            }
            count--;
            bancodedados[0][0] = String.valueOf(count);
        }
    }

    public static void salvarbancodedaos(String fileName) {}

    /**
     * Reports free space, in KiB and truncated, within the heap the JVM has reserved so far; heap
     * it could still grow into is not counted.
     */
    public static int freeram() {
        Runtime rt = Runtime.getRuntime();
        return (int) (rt.freeMemory() / 1024L);
    }

    /**
     * Resets the result count to 0 and the 7 result slots to "", so the results are empty whatever
     * the arguments.
     */
    public static void buscar_arquivos(String extensao, boolean recursive, int posicao, int cartao) {
        arquivosencontradocntagem = 0;
        for (int i = 0; i < arquivosencontrado.length; i++) {
            arquivosencontrado[i] = "";
        }
    }

    public static void app_layout_print_caixa_texto_simples(int x1, int y1, int x2, int y2, String posicao, String texto) {
        // Fills the box black and prints texto in white SmallFont 10 pixels in from its top-left
        // corner; posicao does not change the drawing.
        TFTscreen.setColor(0, 0, 0);
        TFTscreen.fillRoundRect(x1, y1, x2, y2);
        TFTscreen.setColor(255, 255, 255);
        TFTscreen.setFont(SmallFont);
        TFTscreen.print2(texto, x1 + 10, y1 + 10);
    }

    public static void app_layout_print_caixa_texto(int x, int y, int x2, String titulo, int posicao, String acumulador) {
        // Draws a 2-pixel black border by filling a larger black box first and the light grey box
        // on top, so the two fills must stay in this order. The height is fixed at 80 below y, and
        // x2 is the right edge. Example: x 20, y 40, x2 300 gives an outer box (18, 38)-(302, 122)
        // and an inner box (20, 40)-(300, 120), with the title at (34, 56) in BigFont and
        // acumulador at (34, 72) in SmallFont.
        TFTscreen.setColor(0, 0, 0);
        TFTscreen.fillRoundRect(x - 2, y - 2, x2 + 2, y + 2 + 80);
        TFTscreen.setColor(230, 230, 230);
        TFTscreen.fillRoundRect(x, y, x2, y + 80);
        TFTscreen.setColor(0, 0, 0);
        TFTscreen.setFont(BigFont);
        TFTscreen.print2(titulo, x + 14, y + 16);
        TFTscreen.setFont(SmallFont);
        TFTscreen.print2(acumulador, x + 14, y + 32);
    }

    /**
     * Delegates to printdataehora, which draws nothing.
     */
    public static void printdataehora2() { printdataehora(); }

    /**
     * Same bounds check and behavior as writeMemoryInt.
     */
    public static void memoriawriteint(int slot, String value) { writeMemoryInt(slot, value); }

    /**
     * Returns 0 on every call, unlike timeRemaining.
     */
    public static int temporestante() { return 0; }

    /**
     * Set during class initialization; timeRemaining measures elapsed time from this value.
     */
    private static final long START_MILLIS = System.currentTimeMillis();
}
