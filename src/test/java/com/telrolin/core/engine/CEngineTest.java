/*
 * Tests the C interpreter in CEngine through a console that records each appended chunk and
 * answers input requests through a shared lock. Whole programs go through run, which is expected
 * to print errors as an [ERRO] line after any output. executeInteractive keeps declarations
 * between calls and returns an expression's value as text, while execute throws the error instead.
 * The rule tests compare exact printf text, and two tests run the program on its own thread to
 * exercise input waits and interruption.
 */
package com.telrolin.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.app.ide.IdeConsoleTab;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CEngineTest {

    /** Console como o da IDE: guarda as linhas e responde ao scanf como submitInput(). */
    static final class Console implements CEngine.CInterpreter.CConsole {
        /**
         * Synchronized with appendConsole because the interpreter may write from its own thread
         * while the test reads text.
         */
        final List<String> lines = new ArrayList<>();
        private final Object lock = new Object();
        /**
         * Handshake state: the interpreter marks itself waiting, and type fills result, sets
         * ready, clears waiting and notifies the lock returned by getScanfLock.
         */
        private volatile boolean waiting, ready;
        private volatile String result = "";

        @Override public synchronized void appendConsole(String text) { lines.add(text); }
        @Override public synchronized void clearConsole() { lines.clear(); }
        @Override public boolean isWaitingForInput() { return waiting; }
        @Override public void setWaitingForInput(boolean v) { waiting = v; }
        @Override public Object getScanfLock() { return lock; }
        @Override public boolean isScanfReady() { return ready; }
        @Override public void setScanfReady(boolean v) { ready = v; }
        @Override public void setScanfResult(String v) { result = v; }
        @Override public String getScanfResult() { return result; }

        synchronized String text() { return String.join("\n", lines); }

        /** O usuário espera o pedido de entrada, digita e aperta ENTER. */
        void type(String value) throws InterruptedException {
            // Polls up to 500 times at 10 ms, about five seconds, for the program to ask for input
            // before typing.
            for (int i = 0; i < 500 && !waiting; i++) Thread.sleep(10);
            assertTrue(waiting, "o programa deveria estar esperando entrada");
            // All three fields are set under the lock before notifyAll, so a thread woken from it
            // sees them together.
            synchronized (lock) {
                result = value;
                ready = true;
                waiting = false;
                lock.notifyAll();
            }
        }
    }

    private static String run(String program) {
        Console c = new Console();
        new CEngine.CInterpreter(c).run(program);
        return c.text();
    }

    private static String main(String body) { return run("int main() {\n" + body + "\n return 0;\n}"); }

    // ---- um teste por uso ----

    @Test
    void ideDefaultProgramPrintsOlaMundo() {
        IdeConsoleTab tab = new IdeConsoleTab();
        new CEngine.CInterpreter(tab).run("// Bem-vindo(a) ao Aurora IDE!\n\nint main() {\n    printf(\"Ola, mundo!\\n\");\n    return 0;\n}");
        assertEquals(List.of("Ola, mundo!", ""), tab.getConsoleLines());
        // como o editor de blocos monta: variáveis, "function main() {;" e comandos soltos, que rodam antes do main
        assertEquals("3\nOla, mundo!", run("int x;\n\nfunction main() {;\n    printf(\"Ola, mundo!\\n\");\n    return 0;\n}\n\n"
                + "x = 3;\nprintf(\"%d\\n\", x);\n"));
    }

    @Test
    void terminalKeepsStateBetweenLines() {
        Console c = new Console();
        CEngine.CInterpreter t = new CEngine.CInterpreter(c);
        // Declarations and statements return an empty string; only an expression returns its
        // value, as dobro(5) + 4 gives 14.
        assertEquals("", t.executeInteractive("int x = 5;"));
        assertEquals("", t.executeInteractive("printf(\"%d\\n\", x*2);"));
        assertEquals("10", c.text());
        t.executeInteractive("int dobro(int n) { return n * 2; }");
        assertEquals("14", t.executeInteractive("dobro(x) + 4"));
        assertEquals("2.5", t.executeInteractive("x / 2.0"));
        // y was never declared, so evaluating it throws instead of returning text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> t.executeInteractive("y + 1"));
        assertTrue(e.getMessage().contains("'y' nao foi declarado"));
    }

    @Test
    void outrosRunsSavedProgramAndThrowsItsErrors() {
        Console c = new Console();
        CEngine.CInterpreter o = new CEngine.CInterpreter(c);
        o.execute("int quadrado(int n) { return n * n; }\nint main() { printf(\"%d\\n\", quadrado(7)); }");
        assertEquals("49", c.text());
        RuntimeException e = assertThrows(RuntimeException.class, () -> o.execute("int main() {\n  int z = 0;\n  return 1 / z;\n}"));
        assertEquals("linha 3: divisao por zero", e.getMessage());
    }

    // ---- regras ----

    @Test
    void operatorsFollowCPrecedence() {
        // -7/2 gives -3 as C truncates toward zero, ~0 is -1, 1|8&9 is 9 because & binds tighter
        // than |, and a+1 wraps from 2147483647 to -2147483648 as a 32-bit int.
        assertEquals("14 20 1 -3 1 -1 9 1 0 7 6 2147483647 -2147483648 3 2.5",
                main("int a = 2147483647; printf(\"%d %d %d %d %d %d %d %d %d %d %d %d %d %d %g\", 2+3*4, (2+3)*4, 10%3, -7/2, 1<2==1, ~0, 1|8&9,"
                        + " 5>3&&2>1||0, !5, 3^4, 1<<2|2, a, a+1, 10-4-3, 5/2.0);"));
        // y gets x before its increment (1) and w after the second (3); the comma expression makes
        // x 8 and z 16, *p -= 4 leaves x at 4, and (int) 6.9 truncates to 6.
        assertEquals("1 3 16 6 4 6", main("int x = 1; int y = x++; int w = ++x; int z = (x += 5, x * 2); int t = y > 3 ? 5 : 6;"
                + " int *p = &x; *p -= 4; printf(\"%d %d %d %d %d %d\", y, w, z, t, x, (int) 6.9);"));
    }

    @Test
    void controlFlowStatements() {
        // switch (2) falls from case 2 into case 3 until break, and the do-while prints x once
        // though its condition is false from the start.
        assertEquals("0 1 3 4 |9 7 5 |dois tres |outro |x", main(
                "for (int i = 0; i < 10; i++) { if (i == 2) continue; if (i > 4) break; printf(\"%d \", i); } printf(\"|\");"
                        + " int n = 9; while (n > 4) { printf(\"%d \", n); n -= 2; } printf(\"|\");"
                        + " switch (2) { case 1: printf(\"um \"); case 2: printf(\"dois \"); case 3: printf(\"tres \"); break; default: printf(\"nada \"); } printf(\"|\");"
                        + " switch (9) { case 1: printf(\"um \"); break; default: printf(\"outro \"); } printf(\"|\");"
                        + " int k = 10; do { printf(\"x\"); } while (k < 5);"));
    }

    @Test
    void functionsAndRecursion() {
        // main calls fib, media, troca, par and impar before they are defined, so all functions
        // must be known before main runs; troca's return skips its second printf.
        assertEquals("120 6765 3.50 ab 1",
                run("int fat(int n) { if (n <= 1) return 1; return n * fat(n - 1); }\n"
                        + "int main() { printf(\"%d %d %.2f \", fat(5), fib(20), media(3, 4)); troca(); printf(\" %d\", par(10)); }\n"
                        + "int fib(int n) { return n < 2 ? n : fib(n - 1) + fib(n - 2); }\n"
                        + "double media(int a, int b) { return (a + b) / 2.0; }\n"
                        + "void troca() { printf(\"ab\"); return; printf(\"nunca\"); }\n"
                        + "int par(int n) { return n == 0 ? 1 : impar(n - 1); }\nint impar(int n) { return n == 0 ? 0 : par(n - 1); }"));
        // Unbounded recursion must be caught and printed as an [ERRO] line.
        assertTrue(run("int f(int n) { return f(n + 1); }\nint main() { f(0); }").startsWith("[ERRO] linha 1: recursao profunda demais"));
    }

    @Test
    void arraysPointersAndStrings() {
        // &v[3] - &v[0] is 3 elements; sizeof(m) / 2 is 12 and sizeof(v) 20, as six and five
        // 4-byte ints; strchr(t, 'l') + 1 points past the l, giving "a mundo".
        assertEquals("6 5 6 | 15 | ola mundo 9 0 -1 mundo a mundo | 3 12 20 | OLA 42 3.5 | 7 5", main(
                "int m[2][3] = {{1,2,3},{4,5,6}}; int *p = &m[1][0]; printf(\"%d %d %d | \", m[1][2], *(p + 1), p[2]);"
                        + " int v[] = {1,2,3,4,5}; int s = 0; for (int *q = v; q < v + 5; q++) s += *q; printf(\"%d | \", s);"
                        + " char t[32] = \"ola\"; strcat(t, \" mundo\"); printf(\"%s %d %d %d %s %s | \", t, strlen(t), strcmp(t, \"ola mundo\"),"
                        + " strcmp(\"a\", \"b\"), strstr(t, \"mun\"), strchr(t, 'l') + 1);"
                        + " printf(\"%d %d %d | \", &v[3] - &v[0], sizeof(m) / 2, sizeof(v));"
                        + " char u[8]; strcpy(u, \"ola\"); for (char *c = u; *c; c++) *c = toupper(*c);"
                        + " printf(\"%s %d %.1f | \", u, atoi(\"42abc\"), atof(\"3.5\"));"
                        + " int *h = malloc(3 * sizeof(int)); h[2] = 7; setArr(h, 0, 5); printf(\"%d %d\", h[2], (int) getArr(h, 0));"));
    }

    @Test
    void printfFormats() {
        // %u of -1 prints 4294967295, the 32-bit unsigned view, and %.2f of 2.675 prints 2.67
        // because that double lies just below 2.675.
        assertEquals("[42] [-7] [4294967295] [10000000000] [3.141593] [3.14] [1.234500e+03] [0.0001] [1e+08] [A] [ola] [ff] [FF] [%]"
                        + " [   42] [42   ] [00042] [+5] [ 3.1] [  ola] [ol] [0x1f] [2.67]",
                main("printf(\"[%d] [%i] [%u] [%ld] [%f] [%.2f] [%e] [%g] [%g] [%c] [%s] [%x] [%X] [%%]"
                        + " [%5d] [%-5d] [%05d] [%+d] [%4.1f] [%5s] [%.2s] [%#x] [%.2f]\","
                        + " 42, -7, -1, 10000000000L, 3.14159265, 3.14159, 1234.5, 0.0001, 100000000.0, 'A', \"ola\", 255, 255,"
                        + " 42, 42, 42, 5, 3.14159, \"ola\", \"ola\", 31, 2.675);"));
    }

    @Test
    void scanfWaitsOnTheConsoleLockAndKeepsUnreadInput() throws Exception {
        Console c = new Console();
        Thread prog = new Thread(() -> new CEngine.CInterpreter(c).run(
                "int main() { int x; char nome[20]; printf(\"Numero: \"); scanf(\"%d\", &x); printf(\"x=%d\\n\", x * 2);"
                        + " scanf(\"%s\", nome); int r = getchar(); printf(\"%s [%c]\\n\", nome, r); int c = getchar(); printf(\"%d\\n\", c);"
                        + " while (getchar() != '\\n') { }"
                        + " int a, b; printf(\"%d\\n\", scanf(\"%d %d\", &a, &b)); }"));
        prog.start();
        // 21 is doubled to 42. From "Ana Maria", %s takes Ana and the first getchar reads the
        // space. The second getchar reads 'M', 77, and the loop discards the rest of the line. "7
        // x" fills only a, so scanf returns 1.
        c.type("21");
        c.type("Ana Maria");
        c.type("7 x");
        prog.join(5000);
        assertFalse(prog.isAlive());
        assertEquals("Numero: \nx=42\nAna [ ]\n77\n1", c.text());
    }

    @Test
    void runtimeErrorComesOutAfterTheOutputAsAnErroLine() {
        assertEquals("antes\nparcial \n[ERRO] linha 4: acesso fora da memoria (vetor fora dos limites ou ponteiro invalido)",
                run("int main() {\n  int v[3];\n  printf(\"antes\\nparcial \");\n  v[100000] = 1;\n}"));
        // A missing semicolon is reported on the line that lacks it, not on the line where printf
        // starts.
        assertEquals("[ERRO] linha 2: esperado ';' antes de 'printf'", run("int main() {\n  int x = 1\n  printf(\"a\");\n}"));
        assertEquals("[ERRO] linha 1: acesso a ponteiro NULL", run("int main() { int *p = NULL; *p = 1; }"));
    }

    @Test
    void interruptStopsLoopsDelaysAndInputWaits() throws Exception {
        // Each body would block or loop forever; the thread is interrupted after 200 ms and must
        // end within three seconds without reaching the printf of fim.
        for (String body : new String[]{"while (1) { }", "delay(60000);", "int x; scanf(\"%d\", &x);", "for (;;) printf(\"a\");"}) {
            Console c = new Console();
            Thread t = new Thread(() -> new CEngine.CInterpreter(c).run("int main() { " + body + " printf(\"fim\"); }"));
            t.start();
            Thread.sleep(200);
            t.interrupt();
            t.join(3000);
            assertFalse(t.isAlive(), body);
            assertFalse(c.text().contains("fim"), body);
        }
    }
}
