package com.telrolin.core.engine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JPanel;

/**
 * Estado de um programa C em execução: memória (globais, textos e malloc de
 * um lado, pilha de chamadas do outro, cada valor numa célula), funções,
 * saída com buffer de linha para o console e a entrada de scanf/getchar.
 */
final class CRuntime {
    /** Endereços a partir daqui são da pilha; abaixo, da área global. */
    static final long SB = 1L << 40;
    /**
     * Limits are in cells (heap 8M, stack 4M) and in nested calls (20000).
     */
    private static final int MAX_HEAP = 1 << 23, MAX_STACK = 1 << 22, MAX_DEPTH = 20000;

    long[] heap = new long[1 << 12];
    private int heapTop = 1; // endereço 0 é NULL
    long[] stack = new long[1 << 12];
    /**
     * sp is one past the top of the stack. Stack addresses are valid only below it, so a popped
     * frame's cells fault.
     */
    int sp, fp, line, depth;
    long retL;
    double retD;

    final Map<String, CAst.Var> globals = new HashMap<>();
    final Map<String, CAst.Func> funcs = new HashMap<>();
    final Map<String, List<CLexer.Tok>> defines = new HashMap<>();
    final CEngine.CInterpreter.CConsole console;
    volatile JPanel root;
    Random rng = new Random();
    private CGraphics gfx;

    private final StringBuilder outLine = new StringBuilder();
    private String inBuf = "";
    private int inPos;

    CRuntime(CEngine.CInterpreter.CConsole console) { this.console = console; }

    CError err(String msg) { return new CError(line, msg); }

    static void tick() {
        if (Thread.currentThread().isInterrupted()) throw new CError.Halt();
    }

    CGraphics gfx() {
        if (gfx == null) gfx = new CGraphics(this);
        return gfx;
    }

    // ---- memória ----

    long get(long a) {
        if (a >= SB) {
            // A stack address is SB plus an index. Heap addresses are plain indices, with 0 and
            // anything from heapTop up being invalid.
            if (a - SB < sp) return stack[(int) (a - SB)];
        } else if (a > 0 && a < heapTop) return heap[(int) a];
        throw badAddress(a);
    }

    void set(long a, long v) {
        if (a >= SB) {
            if (a - SB < sp) { stack[(int) (a - SB)] = v; return; }
        } else if (a > 0 && a < heapTop) { heap[(int) a] = v; return; }
        throw badAddress(a);
    }

    private CError badAddress(long a) {
        return err(a == 0 ? "acesso a ponteiro NULL" : "acesso fora da memoria (vetor fora dos limites ou ponteiro invalido)");
    }

    /** Reserva n células zeradas na área global e devolve o endereço. */
    long alloc(long n) {
        // At least one cell is always reserved, so alloc(0) still returns a distinct address.
        n = Math.max(1, n);
        if (heapTop + n > MAX_HEAP) throw err("memoria esgotada");
        int a = heapTop;
        heapTop += (int) n;
        // Cells are never reused and copyOf zero-fills growth, so newly reserved cells read as 0.
        if (heapTop > heap.length) heap = Arrays.copyOf(heap, Math.max(heapTop, heap.length * 2));
        return a;
    }

    /** Abre um quadro de n células na pilha; devolve o fp antigo. */
    int push(int n) {
        if (++depth > MAX_DEPTH || sp + n > MAX_STACK) throw err("recursao profunda demais (estouro de pilha)");
        int old = fp;
        fp = sp;
        sp += n;
        if (sp > stack.length) stack = Arrays.copyOf(stack, Math.max(sp, stack.length * 2));
        // Stack cells are reused across calls, so each frame is cleared.
        Arrays.fill(stack, fp, sp, 0);
        return old;
    }

    void pop(int oldFp) {
        // Must pair with push(), receiving the fp that push() returned.
        sp = fp;
        fp = oldFp;
        depth--;
    }

    /**
     * Negative values, as stored by signed char, map into 0..255: -61 becomes 195.
     */
    static char ch(long v) { return (char) (v < 0 ? v & 0xFF : v); }

    String str(long a) {
        StringBuilder sb = new StringBuilder();
        // Reads up to a 0 cell. Without one, it runs into an invalid address and throws.
        for (long v; (v = get(a)) != 0; a++) sb.append(ch(v));
        return sb.toString();
    }

    int strlen(long a) {
        int n = 0;
        while (get(a + n) != 0) n++;
        return n;
    }

    void putStr(long a, String s) {
        for (int i = 0; i < s.length(); i++) set(a + i, s.charAt(i));
        set(a + s.length(), 0);
    }

    long newStr(String s) {
        long a = alloc(s.length() + 1);
        putStr(a, s);
        return a;
    }

    /** Valor de e convertido para as células de um t. */
    long conv(CType t, CAst.Expr e) {
        // Floating values are stored as raw double bits in a single cell. Integers are cut to the
        // type's width.
        return t.isFloat() ? bits(t, e.d(this)) : t.wrap(e.l(this));
    }

    static long bits(CType t, double v) {
        // float values are rounded to float precision but still stored as double bits.
        return Double.doubleToRawLongBits(t.kind == CType.FLOAT ? (float) v : v);
    }

    // ---- saída (buffer de linha) ----

    void print(String s) {
        int start = 0;
        // Each complete line goes to the console without its '\n'; the rest waits in outLine.
        for (int nl; (nl = s.indexOf('\n', start)) >= 0; start = nl + 1) {
            outLine.append(s, start, nl);
            console.appendConsole(outLine.toString());
            outLine.setLength(0);
        }
        outLine.append(s, start, s.length());
        if (outLine.length() > 8192) flush(); // como o buffer cheio do stdout
    }

    void flush() {
        if (outLine.length() == 0) return;
        console.appendConsole(outLine.toString());
        outLine.setLength(0);
    }

    // ---- entrada: o console entrega uma linha por vez ----

    /** Próximo caractere da entrada sem consumi-lo; com wait, espera uma linha nova se acabou. */
    int inPeek(boolean wait) {
        if (inPos >= inBuf.length()) {
            if (!wait) return -1;
            // The '\n' is added so scanf and getchar see the end of the line.
            inBuf = readLine() + "\n";
            inPos = 0;
        }
        return inBuf.charAt(inPos);
    }

    void inNext() { inPos++; }

    private String readLine() {
        // Flushed first, so a prompt without a newline appears before the wait.
        flush();
        Object lock = console.getScanfLock();
        synchronized (lock) {
            console.setScanfReady(false);
            console.setWaitingForInput(true);
            try {
                while (!console.isScanfReady()) lock.wait(200);
            } catch (InterruptedException e) {
                console.setWaitingForInput(false);
                // The interrupt flag is restored so later tick() calls also halt.
                Thread.currentThread().interrupt();
                throw new CError.Halt();
            }
            String s = console.getScanfResult();
            return s == null ? "" : s;
        }
    }

    void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CError.Halt();
        }
    }
}
