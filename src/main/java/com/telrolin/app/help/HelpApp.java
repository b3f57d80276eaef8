/*
 * Keeps a catalogue of commands for a C-like language, grouped into named categories, and shows it
 * as a browsable help screen drawn by a HelpCanvas. init fills the catalogue through initializeDoc
 * and then buildScreen copies it into HelpCanvas categories. buildScreen also wires an Actions
 * callback that edits the canvas's selection, scroll offsets and LIST/DETAILS state directly. The
 * same catalogue can be rendered as plain text from a throwaway instance, and a selected example
 * can be run in the IDE app once wrapExampleInMain has given it a main function. Scroll offsets
 * are clamped to fixed page sizes of 11 categories and 7 commands.
 */
package com.telrolin.app.help;

import com.telrolin.app.ide.IDEApp;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the Application lifecycle: init builds everything, getScreen hands the built screen
 * to the system, and onDestroy releases nothing.
 */
public class HelpApp implements Application {

    /**
     * One help entry: a short name, a syntax line, a description and example code that may span
     * several lines joined by \n. The fields are final and the constructor is package-private, so
     * entries are only created in this package and cannot change afterwards.
     */
    public static class Command {
        public final String name, syntax, desc, example;
        Command(String n, String s, String d, String e) {
            this.name = n; this.syntax = s; this.desc = d; this.example = e;
        }
    }

    /**
     * A titled group of entries; the list reference is final but its contents are appended by
     * initializeDoc.
     */
    public static class Category {
        public final String name;
        public final List<Command> commands = new ArrayList<>();
        Category(String n) { this.name = n; }
    }

    /**
     * The catalogue that both the text export and the screen read from; initializeDoc rebuilds it
     * in place.
     */
    private List<Category> categories = new ArrayList<>();

    // ─── Documentação completa em texto ──────────────────────────

    public static String generateFullDocumentation() {
        // A fresh instance is used only for its catalogue: init is never called, so no
        // OperatingSystem or screen is needed to produce the text.
        HelpApp temp = new HelpApp();
        temp.initializeDoc();
        StringBuilder sb = new StringBuilder();
        sb.append("DOCUMENTACAO COMPLETA DA LINGUAGEM C:\n\n");
        // Categories and commands come out in insertion order from initializeDoc; each command
        // prints its syntax, description and example but not its short name, and every block ends
        // with a blank line.
        for (Category cat : temp.categories) {
            sb.append("--- ").append(cat.name).append(" ---\n");
            for (Command cmd : cat.commands) {
                sb.append("Comando: ").append(cmd.syntax).append("\n");
                sb.append("Descricao: ").append(cmd.desc).append("\n");
                sb.append("Exemplo: ").append(cmd.example).append("\n\n");
            }
        }
        return sb.toString();
    }

    // ─── Application ─────────────────────────────────────────────

    private OperatingSystem os;
    private Screen screen;
    /**
     * Shared with the anonymous Actions below, which read and write its public fields directly
     * instead of going through methods.
     */
    private HelpCanvas canvas;

    @Override
    public void init(OperatingSystem os) {
        // os must be stored before buildScreen runs, because buildScreen reads the display size
        // from it and the actions use it to exit or launch applications.
        this.os = os;
        // The catalogue must exist before buildScreen, since buildCanvasCategories copies it;
        // reversing these calls would give the canvas an empty list.
        initializeDoc();
        buildScreen();
    }

    @Override 
    public Screen getScreen() { 
        return screen; 
    }
    
    @Override 
    public void onDestroy() { 
    }

    private void buildScreen() {
        canvas = new HelpCanvas();
        List<HelpCanvas.Category> canvasCats = buildCanvasCategories();
        // Starting view: the list state, focus on the category pane, first category and first
        // command selected, both panes scrolled to the top.
        canvas.categories = canvasCats;
        canvas.state = HelpCanvas.State.LIST;
        canvas.focusOnCommands = false;
        canvas.selectedCategoryIdx = 0;
        canvas.selectedCommandIdx = 0;
        canvas.commandScrollOffset = 0;
        canvas.categoryScrollOffset = 0;

        canvas.actions = new HelpCanvas.Actions() {
            @Override public void onEsc() {
                // Escape works in two levels: from the details view it only returns to the list,
                // and only from the list does it leave the application.
                if (canvas.state == HelpCanvas.State.DETAILS) {
                    canvas.state = HelpCanvas.State.LIST;
                } else {
                    os.exitCurrentApplication();
                }
            }
            // Switching category resets the command selection and command scroll to the top,
            // because the old index may not exist in the new category; focus goes back to the
            // category pane before the category window is adjusted.
            @Override public void onCategorySelect(int idx) {
                canvas.selectedCategoryIdx = idx;
                canvas.selectedCommandIdx = 0;
                canvas.commandScrollOffset = 0;
                canvas.focusOnCommands = false;
                adjustCategoryScroll();
            }
            // After the index changes, adjustCommandScroll shifts the visible window just enough
            // to keep the selected command on screen.
            @Override public void onCommandSelect(int idx) {
                canvas.selectedCommandIdx = idx;
                adjustCommandScroll();
            }
            @Override public void onOpenDetails()  { canvas.state = HelpCanvas.State.DETAILS; }
            @Override public void onCloseDetails() { canvas.state = HelpCanvas.State.LIST; }
            @Override public void onFocusCommands(boolean focus) { canvas.focusOnCommands = focus; }

            // With no categories there is nothing to run; otherwise the example comes from the
            // current category and command selection.
            @Override public void onTestExample() {
                if (canvas.categories == null || canvas.categories.isEmpty()) return;
                HelpCanvas.Category cat = canvas.categories.get(canvas.selectedCategoryIdx);
                HelpCanvas.Command cmd  = cat.commands.get(canvas.selectedCommandIdx);

                // Abre a IDE e executa o exemplo envolvido em int main()
                IDEApp ide = new IDEApp();
                // The example goes through wrapExampleInMain first, so bare statements reach the
                // IDE as a complete program with a main.
                os.launchApplication(ide);
                ide.loadCodeAndRun(wrapExampleInMain(cmd.example));
            }

            // Adds the delta and clamps the offset to the range 0..size-11. With 13 categories,
            // offset 1 and delta +5 gives 6, cut to the maximum 13-11 = 2; a negative result is
            // raised to 0, and with 11 or fewer categories the offset stays 0.
            @Override public void onScrollCategories(int delta) {
                canvas.categoryScrollOffset += delta;
                int maxCatScroll = Math.max(0,
                        (canvas.categories != null ? canvas.categories.size() : 0) - 11);
                canvas.categoryScrollOffset = Math.max(0,
                        Math.min(canvas.categoryScrollOffset, maxCatScroll));
            }

            // Same clamping for the command pane with a page of 7. "Estrutura" has 6 commands, so
            // its maximum is 0 and scrolling never moves it; "Motor Grafico 2D/3D" has 9, so the
            // offset can reach 2.
            @Override public void onScrollCommands(int delta) {
                if (canvas.categories == null || canvas.categories.isEmpty()) return;
                HelpCanvas.Category currentCat = canvas.categories.get(canvas.selectedCategoryIdx);
                canvas.commandScrollOffset += delta;
                canvas.commandScrollOffset = Math.max(0,
                        Math.min(canvas.commandScrollOffset,
                                Math.max(0, currentCat.commands.size() - 7)));
            }
        };

        // The screen covers the whole display with the title bar hidden, and the canvas sits at
        // its origin as the only component.
        screen = new Screen();
        screen.Width           = os.getDisplay().getWidth();
        screen.Height          = os.getDisplay().getHeight();
        screen.TitleVisible    = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.addComponent(canvas, 0, 0);
    }

    /**
     * Moves the command window by the smallest amount that shows the selection. With a page of 7,
     * offset 0 and selection 8, the selection is past the last visible row 6, so the offset
     * becomes 8-6 = 2 and rows 2..8 are shown.
     */
    private void adjustCommandScroll() {
        if (canvas.categories == null || canvas.categories.isEmpty()) return;
        HelpCanvas.Category currentCat = canvas.categories.get(canvas.selectedCategoryIdx);
        int commandsSize = currentCat.commands.size();
        final int COMMANDS_PER_PAGE = 7;
        // A selection above the window pulls the window up so the selection becomes the top row.
        if (canvas.selectedCommandIdx < canvas.commandScrollOffset) {
            canvas.commandScrollOffset = canvas.selectedCommandIdx;
        } else if (canvas.selectedCommandIdx >= canvas.commandScrollOffset + COMMANDS_PER_PAGE) {
            canvas.commandScrollOffset = canvas.selectedCommandIdx - (COMMANDS_PER_PAGE - 1);
        }
        // The final clamp keeps the offset non-negative and stops the last page from being partly
        // empty; a list shorter than a page always gets offset 0.
        canvas.commandScrollOffset = Math.max(0,
                Math.min(canvas.commandScrollOffset,
                        Math.max(0, commandsSize - COMMANDS_PER_PAGE)));
    }

    /**
     * Category-pane version of adjustCommandScroll with a page of 11. With the 13 categories
     * defined below, selecting index 12 from offset 0 gives 12-10 = 2, which equals the maximum
     * 13-11 = 2, so the last category shows in the bottom row.
     */
    private void adjustCategoryScroll() {
        final int CATS_PER_PAGE = 11;
        // A null list counts as empty, which forces the clamp below to 0.
        int size = canvas.categories != null ? canvas.categories.size() : 0;
        if (canvas.selectedCategoryIdx < canvas.categoryScrollOffset) {
            canvas.categoryScrollOffset = canvas.selectedCategoryIdx;
        } else if (canvas.selectedCategoryIdx >= canvas.categoryScrollOffset + CATS_PER_PAGE) {
            canvas.categoryScrollOffset = canvas.selectedCategoryIdx - (CATS_PER_PAGE - 1);
        }
        canvas.categoryScrollOffset = Math.max(0,
                Math.min(canvas.categoryScrollOffset, Math.max(0, size - CATS_PER_PAGE)));
    }

    // ─── Helper global: Garante o int main() automaticamente ─────

    /**
     * Garante que o codigo de exemplo tenha um 'main('.
     * Se ja houver 'main(', retorna inalterado.
     * Caso contrario, cria o esqueleto original.
     */
    static String wrapExampleInMain(String example) {
        // A null example becomes an empty string rather than a program.
        if (example == null) return "";
        // Any occurrence of "main(" counts, wherever it appears in the text, and the example is
        // then passed through untouched.
        if (example.contains("main(")) return example;

        // Verifica se e uma funcao sem main (comeca com tipo + nome + "(")
        boolean isFuncDecl = example.trim()
                .matches("(?s)^(int|float|double|char|void)\\s+\\w+\\s*\\([^)]*\\)\\s*\\{.*");
        // The test above accepts trimmed text that starts with one of five type keywords, a name,
        // a parameter list with no ')' inside it and an opening brace; (?s) lets the trailing .*
        // span newlines. "int soma(int a, int b) {..." matches and gets a small main appended
        // after it, while "int r = round(4.6);" does not, because "=" follows the name instead of
        // "(".
        if (isFuncDecl) {
            // Funcao sem main — acrescenta um main minimo apos a funcao
            return example + "\n\nint main() {\n    printf(\"Funcao definida! Chame-a no main.\\n\");\n    return 0;\n}";
        }

        // Codigo imperativo puro — esqueleto padrao original inalterado
        StringBuilder body = new StringBuilder();
        // Anything else is treated as statements and placed inside a generated main.
        body.append("int main() {\n");
        // Declara variaveis e buffers usados pelos exemplos (sprintf e strcpy requerem destino)
        body.append("    int x = 1; char buf[64]; char* dst = buf; dst[0] = 0;\n");
        // The prelude line above declares x, buf and dst, names that examples such as "x++",
        // sprintf(buf, ...) and strcpy(dst, ...) rely on. Each example line is then indented four
        // spaces, so the multi-line if/else example becomes five indented lines.
        for (String line : example.split("\n")) {
            body.append("    ").append(line).append("\n");
        }
        // Closes the generated main with a zero return so the program ends normally after the
        // example.
        body.append("    return 0;\n}");
        return body.toString();
    }

    // ─── Helpers ─────────────────────────────────────────────────

    private List<HelpCanvas.Category> buildCanvasCategories() {
        // Copies each catalogue entry into the canvas's own Category and Command types in the same
        // order, so list indexes on the canvas match the catalogue; the canvas gets new lists,
        // while the immutable strings are shared.
        List<HelpCanvas.Category> result = new ArrayList<>();
        for (Category cat : categories) {
            List<HelpCanvas.Command> cmds = new ArrayList<>();
            for (Command cmd : cat.commands)
                cmds.add(new HelpCanvas.Command(cmd.name, cmd.syntax, cmd.desc, cmd.example));
            result.add(new HelpCanvas.Category(cat.name, cmds));
        }
        return result;
    }

    // ─── Documentação ────────────────────────────────────────────

    private void initializeDoc() {
        // Clearing first makes repeated calls rebuild the catalogue instead of appending a second
        // copy. The order of categories.add calls below sets the display order and the meaning of
        // each category index.
        categories.clear();

        Category flow = new Category("Estrutura");
        flow.commands.add(new Command("if / else", "if(condicao) { ... } else { ... }", "Estrutura condicional para desvio de fluxo de codigo.", "if(x == 1) {\n  printf(\"Um\");\n} else {\n  printf(\"Outro\");\n}"));
        flow.commands.add(new Command("while", "while(condicao) { ... }", "Executa o bloco enquanto a condicao for verdadeira.", "while(x < 10) {\n  x++;\n}"));
        flow.commands.add(new Command("do / while", "do { ... } while(condicao);", "Executa o bloco pelo menos uma vez e repete enquanto a condicao for valida.", "do {\n  x++;\n} while(x < 5);"));
        flow.commands.add(new Command("for", "for(init; condicao; passo) { ... }", "Laco de repeticao classico do C.", "for(int i = 0; i < 10; i++) {\n  printf(\"%d\\n\", i);\n}"));
        flow.commands.add(new Command("switch / case", "switch(v) { case X: ...; break; default: ...; }", "Desvio de fluxo por multiplos valores.", "switch(x) {\n  case 1: printf(\"Um\"); break;\n  default: printf(\"Outro\");\n}"));
        // The only example in this category written as a function definition; it takes the
        // function branch of wrapExampleInMain instead of being placed inside main.
        flow.commands.add(new Command("função", "tipo nome(args) { ... return valor; }", "Declaracao de funcao no estilo C padrao.", "int soma(int a, int b) {\n  return a + b;\n}"));
        categories.add(flow);

        Category io = new Category("Entrada e Saída");
        io.commands.add(new Command("printf", "printf(String formato, ...);", "Imprime texto formatado (sem quebra de linha automatica).", "printf(\"Valor: %d\\n\", 10);"));
        io.commands.add(new Command("sprintf", "sprintf(char* buf, String formato, ...);", "Formata texto e grava em um buffer.", "sprintf(buf, \"%d-%d\", 1, 2);"));
        io.commands.add(new Command("puts", "puts(String texto);", "Imprime o texto seguido de quebra de linha.", "puts(\"Fim do programa.\");"));
        io.commands.add(new Command("putchar", "putchar(char c);", "Imprime um unico caractere.", "putchar('A');"));
        io.commands.add(new Command("getchar", "getchar();", "Le um caractere de entrada.", "char c = getchar();"));
        io.commands.add(new Command("scanf / sscanf", "scanf(String formato, ...);", "Le valores formatados de entrada/uma string.", "scanf(\"%d\", &x);"));
        categories.add(io);

        Category math = new Category("Matematica");
        // The trailing "// 5" style notes are part of the example text, so they end up inside main
        // as C line comments when the example is run.
        math.commands.add(new Command("round", "round(float valor);", "Arredonda o numero decimal para o inteiro mais proximo.", "int r = round(4.6); // 5"));
        math.commands.add(new Command("max / min", "max(a, b); min(a, b);", "Retorna o maior/menor entre dois numeros fornecidos.", "float m = max(10, 20); // 20"));
        math.commands.add(new Command("pow", "pow(float base, float expoente);", "Calcula a potencia de base elevada ao expoente.", "float p = pow(2, 3); // 8"));
        math.commands.add(new Command("sqrt", "sqrt(float valor);", "Retorna a raiz quadrada do numero fornecido.", "float r = sqrt(9); // 3"));
        math.commands.add(new Command("abs / fabs", "abs(valor); fabs(valor);", "Retorna o valor absoluto/modulo de um numero.", "float a = fabs(-3.5); // 3.5"));
        math.commands.add(new Command("ceil / floor", "ceil(valor); floor(valor);", "Arredonda para cima/para baixo.", "float c = ceil(4.2); // 5"));
        math.commands.add(new Command("sin / cos / tan", "sin(float angulo);", "Funcoes trigonometricas.", "float s = sin(1.57);"));
        math.commands.add(new Command("log / log10", "log(valor); log10(valor);", "Logaritmo natural / na base 10.", "float l = log10(100); // 2"));
        // A two-line example, split at \n and indented line by line when wrapped in main.
        math.commands.add(new Command("rand / srand", "rand(); srand(seed);", "Gera numero pseudoaleatorio / define a semente.", "srand(1);\nint r = rand();"));
        categories.add(math);

        Category conv = new Category("Conversao");
        conv.commands.add(new Command("atoi", "atoi(String texto);", "Converte uma string para inteiro.", "int i = atoi(\"42\");"));
        conv.commands.add(new Command("atof", "atof(String texto);", "Converte uma string para numero de ponto flutuante.", "float f = atof(\"3.14\");"));
        categories.add(conv);

        Category str = new Category("String e Texto");
        str.commands.add(new Command("strlen", "strlen(String s);", "Retorna o tamanho da string.", "int n = strlen(\"ola\"); // 3"));
        str.commands.add(new Command("strcmp / strncmp", "strcmp(a, b);", "Compara duas strings.", "if (strcmp(a, b) == 0) { ... }"));
        str.commands.add(new Command("strcpy / strncpy", "strcpy(dst, src);", "Copia o conteudo de uma string para outra.", "strcpy(dst, \"ola\");"));
        str.commands.add(new Command("strcat", "strcat(dst, src);", "Concatena uma string ao final de outra.", "strcat(dst, \"mundo\");"));
        str.commands.add(new Command("strstr / strchr", "strstr(a, b); strchr(s, c);", "Procura uma substring/caractere dentro de uma string.", "char* p = strchr(\"ola\", 'l');"));
        categories.add(str);

        Category mem = new Category("Memoria e Processo");
        mem.commands.add(new Command("malloc / calloc / free", "malloc(n); free(p);", "Aloca e libera memoria dinamica.", "int* p = malloc(10);\nfree(p);"));
        mem.commands.add(new Command("exit", "exit(int codigo);", "Encerra a execucao do programa.", "exit(0);"));
        mem.commands.add(new Command("assert", "assert(condicao);", "Interrompe a execucao se a condicao for falsa.", "assert(x > 0);"));
        categories.add(mem);

        Category chr = new Category("Caracteres");
        chr.commands.add(new Command("isdigit / isalpha / isalnum", "isdigit(c);", "Verifica a categoria de um caractere.", "if (isdigit(c)) { ... }"));
        chr.commands.add(new Command("islower / isupper", "islower(c); isupper(c);", "Verifica se o caractere e minusculo/maiusculo.", "if (isupper(c)) { ... }"));
        chr.commands.add(new Command("tolower / toupper", "tolower(c); toupper(c);", "Converte o caractere para minusculo/maiusculo.", "char u = toupper('a'); // 'A'"));
        categories.add(chr);
        
        Category input = new Category("Controles e Input");
        input.commands.add(new Command("isKeyPressed", "isKeyPressed(int keyCode);", "Verifica se uma tecla especifica esta pressionada.", "if (isKeyPressed(39)) { camX += 10; }"));
        input.commands.add(new Command("isMousePressed", "isMousePressed();", "Verifica se o botao do mouse esta pressionado.", "if (isMousePressed()) { emitParticles(...); }"));
        input.commands.add(new Command("getMouseX / getMouseY", "getMouseX(); getMouseY();", "Retorna a posicao X e Y do mouse na tela.", "int mx = getMouseX();"));
        categories.add(input);

        // --- AURORA CORE GRAPHICS ENGINE ---
        Category gfx = new Category("Motor Grafico 2D/3D");
        // With 9 entries, this is a category that exceeds the 7-command page and needs command
        // scrolling, with a maximum offset of 2.
        gfx.commands.add(new Command("createWindow", "createWindow(String titulo, int w, int h);", "Abre uma janela de sistema real e retorna seu ID.", "int winId = createWindow(\"Radar\", 400, 400);"));
        gfx.commands.add(new Command("setRenderTarget", "setRenderTarget(int windowId);", "Define em qual janela os proximos desenhos serao feitos (0 = principal).", "setRenderTarget(1);"));
        gfx.commands.add(new Command("setCameraPos", "setCameraPos(float x, float y);", "Move a View Matrix (Camera Virtual) para explorar o mundo infinito.", "setCameraPos(camX, camY);"));
        gfx.commands.add(new Command("clearScreen", "clearScreen(int corRGB);", "Limpa a tela com uma cor de fundo.", "clearScreen(0x87CEEB);"));
        gfx.commands.add(new Command("drawRect / fillRect", "fillRect(int x, int y, int w, int h, int cor);", "Desenha um retangulo vazado ou preenchido.", "fillRect(10, 10, 50, 50, 0xFF0000);"));
        gfx.commands.add(new Command("drawCircle / fillCircle", "fillCircle(int x, int y, int raio, int cor);", "Desenha um circulo vazado ou preenchido.", "fillCircle(100, 100, 25, 0x00FF00);"));
        gfx.commands.add(new Command("drawLine", "drawLine(int x1, int y1, int x2, int y2, int cor);", "Desenha uma linha reta.", "drawLine(0, 0, 100, 100, 0xFFFFFF);"));
        gfx.commands.add(new Command("drawText", "drawText(int x, int y, String txt, int cor);", "Escreve um texto na tela.", "drawText(50, 50, \"Ola Mundo\", 0x000000);"));
        gfx.commands.add(new Command("drawCube3D", "drawCube3D(int cx, int cy, int cz, int tamanho, float anguloY, int cor);", "Desenha um cubo Wireframe com rotacao 3D no eixo Y.", "drawCube3D(200, 200, 50, 100, 45.0, 0x00FF00);"));
        categories.add(gfx);

        Category vfx = new Category("VFX e Raytracing");
        vfx.commands.add(new Command("emitParticles", "emitParticles(float x, float y, int cor, int qtd);", "Gera uma explosao de particulas fisicas no cenario.", "emitParticles(getMouseX(), getMouseY(), 0x0088FF, 30);"));
        vfx.commands.add(new Command("drawParticles", "drawParticles();", "Atualiza a inercia, fade-out e desenha as particulas.", "drawParticles();"));
        vfx.commands.add(new Command("drawRaytracedSphere", "drawRaytracedSphere(cx, cy, cz, raio, cor, lx, ly, lz);", "Renderiza uma esfera 3D realista pixel por pixel (Software Raytracing).", "drawRaytracedSphere(400, 300, 0, 150, 0xFF0000, 1, -1, 1);"));
        vfx.commands.add(new Command("generateVoxelWorld", "generateVoxelWorld(float semente);", "Gera proceduralmente um Heightmap estilo Minecraft usando Ruidos.", "generateVoxelWorld(42.0);"));
        vfx.commands.add(new Command("drawVoxelWorld", "drawVoxelWorld();", "Renderiza milhoes de blocos voxel do Heightmap em Projecao Isometrica.", "drawVoxelWorld();"));
        categories.add(vfx);

        Category physics = new Category("Fisica Newtoniana");
        physics.commands.add(new Command("addRigidBody", "addRigidBody(int id, float x, float y, float mass, float rest, float vx, float vy);", "Registra um corpo rigido no simulador de fisica.", "addRigidBody(1, 100, 50, 1.0, 0.8, 0, 0);"));
        physics.commands.add(new Command("stepPhysics", "stepPhysics(float dt);", "Calcula gravidade, colisao AABB e atualiza as posicoes de todos os RigidBodies.", "stepPhysics(1.0);"));
        categories.add(physics);

        // Six entries, so this category fits in one page of the command pane.
        Category tinydb = new Category("Banco de Dados (TinyDB)");
        tinydb.commands.add(new Command("tinyDbStoreValue", "tinyDbStoreValue(String tag, String valor);", "Salva um valor permanentemente associado a uma tag.", "tinyDbStoreValue(\"highscore\", \"1500\");"));
        tinydb.commands.add(new Command("tinyDbGetValue", "tinyDbGetValue(String tag, String valorPadrao);", "Recupera o valor salvo. Retorna valorPadrao se a tag nao existir.", "String hs = tinyDbGetValue(\"highscore\", \"0\");"));
        tinydb.commands.add(new Command("tinyDbClearTag", "tinyDbClearTag(String tag);", "Remove a tag e seu valor associado do banco de dados.", "tinyDbClearTag(\"highscore\");"));
        tinydb.commands.add(new Command("tinyDbClearAll", "tinyDbClearAll();", "Apaga todo o banco de dados.", "tinyDbClearAll();"));
        tinydb.commands.add(new Command("tinyDbGetTags", "tinyDbGetTags();", "Retorna uma string com todas as tags separadas por virgula.", "String tags = tinyDbGetTags();"));
        tinydb.commands.add(new Command("tinyDbGetEntries", "tinyDbGetEntries();", "Retorna uma string em formato JSON com todos os dados salvos.", "String db = tinyDbGetEntries();"));
        categories.add(tinydb);

        // The last of the 13 categories, at index 12; it only comes into view once the category
        // pane has scrolled to its maximum offset of 2.
        Category audio = new Category("Audio e Som");
        audio.commands.add(new Command("beep", "beep(int hz, int msecs);", "Toca um som de forma bloqueante (pausa a execucao).", "beep(440, 500);"));
        audio.commands.add(new Command("beepAsync", "beepAsync(int hz, int msecs);", "Toca um som em plano de fundo sem parar a execucao grafica.", "beepAsync(880, 200);"));
        categories.add(audio);
    }
}
