package com.telrolin.ui.declarative;

/**
 * Barramento de eventos da UI declarativa. Os apps só o criam por enquanto
 * (CalculatorApp); a troca de valores entre widgets passa pelos State.
 */
public class EventBus {
}
