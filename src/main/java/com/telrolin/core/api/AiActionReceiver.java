package com.telrolin.core.api;

/**
 * Aplicativo que recebe um comando encaminhado pela IA do launcher ({@code [ROUTE:App] comando}).
 */
public interface AiActionReceiver {

    /**
     * Receives the command that was routed to this app.
     */
    void processAiCommand(String command);
}
