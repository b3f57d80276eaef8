package com.telrolin.core.services;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Mercado Pago billing client, which can't be had here (see README,
 * "Stand-ins"). No payment is ever approved by the program: every id answers "pending"
 * until a test marks it approved with {@link #aprovarParaTeste(String)}.
 */
public class MercadoPagoService {
    private static final Set<String> aprovados = ConcurrentHashMap.newKeySet();

    public static class StatusPagamento {
        public final boolean aprovado;
        public final String mensagem;

        StatusPagamento(boolean aprovado, String mensagem) {
            this.aprovado = aprovado;
            this.mensagem = mensagem;
        }
    }

    /** For tests only: the next verification of this payment answers approved. */
    public static void aprovarParaTeste(String paymentId) {
        aprovados.add(paymentId);
    }

    public StatusPagamento verificarPagamento(String paymentId) {
        return aprovados.contains(paymentId)
                ? new StatusPagamento(true, "approved")
                : new StatusPagamento(false, "pending");
    }
}
