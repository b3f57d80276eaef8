package com.telrolin.core.engine;

/** Erro de sintaxe ou de execução de um programa C, com a linha onde aconteceu. */
class CError extends RuntimeException {
    final int line;

    CError(int line, String msg) {
        // The message gets the "linha N: " prefix; no stack trace is captured.
        super("linha " + line + ": " + msg, null, false, false);
        this.line = line;
    }

    /** Fim pedido pelo programa (exit) ou por Thread.interrupt(): não é erro. */
    static final class Halt extends RuntimeException {
        /**
         * No message and no stack trace.
         */
        Halt() { super(null, null, false, false); }
    }
}
