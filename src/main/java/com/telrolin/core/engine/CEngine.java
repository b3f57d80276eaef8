package com.telrolin.core.engine;

import com.telrolin.core.api.Input;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Interpretador de C do Aurora OS: roda os programas da IDE, dos Outros e da
 * Ajuda e as linhas do Terminal. O texto vira uma árvore ({@link CParser}) que
 * é avaliada direto ({@link CAst}) sobre a memória de um {@link CRuntime}.
 */
public final class CEngine {
    private CEngine() {}

    public static class CInterpreter {

        /** O lado de quem roda o programa: saída, entrada do scanf, gráficos. */
        public interface CConsole {
            /** Uma linha de saída (sem o '\n' final) ou o pedaço pendente antes de uma leitura. */
            void appendConsole(String text);

            void clearConsole();

            boolean isWaitingForInput();

            void setWaitingForInput(boolean value);

            /** Trava em que scanf/getchar esperam até {@link #isScanfReady()}. */
            Object getScanfLock();

            boolean isScanfReady();

            void setScanfReady(boolean value);

            void setScanfResult(String value);

            String getScanfResult();

            /** Teclado e mouse para isKeyPressed/getMouseX... */
            default Input getInput() { return null; }

            /** O programa desenhou pela primeira vez na tela principal. */
            default void onGraphicsActivated() { }

            /** createWindow: sem quem mostre a janela, abre uma janela real do sistema com a imagem. */
            default void onWindowCreated(int id, String title, int w, int h, BufferedImage img) { showWindow(title, w, h, img); }

            default List<String> getConsoleLines() { return Collections.emptyList(); }

            default String getCurrentInput() { return ""; }
        }

        private final CConsole console;
        private volatile JPanel root;
        private CRuntime rt;

        public CInterpreter(CConsole console) {
            this.console = console;
            rt = new CRuntime(console);
        }

        /** Container onde a tela gráfica entra no primeiro desenho. */
        public void setRootContainer(JPanel root) {
            // execute replaces the runtime, and the new one copies root from here.
            this.root = root;
            rt.root = root;
        }

        /** Roda o programa; erros saem no console como linhas "[ERRO] ...". */
        public synchronized void run(String code) {
            try {
                execute(code);
            } catch (CError e) {
                console.appendConsole("[ERRO] " + e.getMessage());
            }
        }

        /**
         * Roda o programa do zero: comandos do nível de cima em ordem, depois
         * main() (ou onStart() do editor de blocos). Erros são lançados.
         */
        public synchronized void execute(String code) {
            // A fresh runtime per run, so globals and functions of an earlier program never carry
            // over. The root container is copied into it.
            rt = new CRuntime(console);
            rt.root = root;
            onBigStack(() -> {
                runTop(new CParser(rt, code).program());
                // main wins when both exist. With neither, only the top-level statements run.
                CAst.Func main = rt.funcs.containsKey("main") ? rt.funcs.get("main") : rt.funcs.get("onStart");
                if (main != null) main.invokeEmpty(rt);
                return null;
            });
        }

        /**
         * Uma linha do Terminal: globais e funções ficam para as próximas.
         * Uma expressão solta (sem ';') devolve o valor como texto.
         */
        public synchronized String executeInteractive(String line) {
            String src = line == null ? "" : line.trim();
            if (src.isEmpty()) return "";
            String v = onBigStack(() -> {
                CParser p = new CParser(rt, src);
                // Only a line the parser does not take as a statement, and that ends neither in
                // ';' nor '}', is evaluated as an expression and echoed.
                if (!p.isStatement() && !src.endsWith(";") && !src.endsWith("}")) {
                    CAst.Expr e = p.expression();
                    // The expression runs on an empty stack with no frame pushed.
                    rt.fp = rt.sp = rt.depth = 0;
                    return show(e);
                }
                // main runs only when this line defined or redefined it, compared by identity, so
                // later lines never rerun an older main.
                CAst.Func oldMain = rt.funcs.get("main");
                runTop(p.program());
                CAst.Func main = rt.funcs.get("main");
                if (main != null && main != oldMain) main.invokeEmpty(rt);
                return "";
            });
            // null comes back after exit() or an interrupt.
            return v == null ? "" : v;
        }

        private void runTop(CAst.Func top) {
            rt.fp = rt.sp = rt.depth = 0;
            // Top-level code gets its own frame for its locals.
            rt.push(top.frameSize);
            top.body.exec(rt);
        }

        private String show(CAst.Expr e) {
            if (e.t.kind == CType.VOID) {
                e.l(rt);
                return "";
            }
            if (e.t.isCharPtr()) {
                long a = e.l(rt);
                // A null char pointer shows as (null) instead of being read.
                return a == 0 ? "(null)" : rt.str(a);
            }
            return e.t.isFloat() ? CLibrary.num(e.d(rt)) : Long.toString(e.l(rt));
        }

        /**
         * Roda numa thread com pilha grande (recursão funda) e repassa a ela o
         * Thread.interrupt() de quem chamou. Saída pendente é descarregada no fim.
         */
        @SuppressWarnings("unchecked")
        private <T> T onBigStack(Supplier<T> body) {
            // Slot 0 holds the result and slot 1 the error. The worker fills them, and they are
            // read only after join.
            Object[] out = new Object[2];
            // Captured now so line numbers and the final flush belong to this run's runtime.
            CRuntime r = rt;
            Thread t = new Thread(null, () -> {
                try {
                    out[0] = body.get();
                } catch (CError.Halt h) {
                    // exit() ou interrupção: fim normal
                } catch (StackOverflowError e) {
                    // StackOverflowError is an Error, not a RuntimeException, so it needs its own
                    // catch.
                    out[1] = new CError(r.line, "recursao profunda demais (estouro de pilha)");
                } catch (CError e) {
                    out[1] = e;
                } catch (RuntimeException e) {
                    // Any other exception becomes a CError tagged with the current line.
                    out[1] = new CError(r.line, "erro interno: " + e);
                } finally {
                    r.flush();
                }
            }, "aurora-c", 256L << 20);
            // Daemon, so a program still running never keeps the JVM alive.
            t.setDaemon(true);
            t.start();
            boolean interrupted = false;
            // An interrupt is passed on to the worker and the wait goes on until it ends. The
            // caller's flag is restored afterwards.
            while (true) {
                try {
                    t.join();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                    t.interrupt();
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            // Errors from the worker are rethrown on the calling thread.
            if (out[1] != null) throw (CError) out[1];
            return (T) out[0];
        }
    }

    /** Janela real com a imagem de createWindow, redesenhada enquanto aberta. */
    static void showWindow(String title, int w, int h, BufferedImage img) {
        // In a headless environment nothing is shown; the program still draws into the image.
        if (GraphicsEnvironment.isHeadless()) return;
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(title);
            JPanel p = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    g.drawImage(img, 0, 0, null);
                }
            };
            p.setPreferredSize(new Dimension(w, h));
            frame.setContentPane(p);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
            // Redraws every 40 ms (about 25 per second) because the program keeps drawing into
            // img. Stops once the frame is disposed on close.
            new Timer(40, e -> {
                if (frame.isDisplayable()) p.repaint();
                else ((Timer) e.getSource()).stop();
            }).start();
        });
    }
}
