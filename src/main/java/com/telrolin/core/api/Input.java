package com.telrolin.core.api;

/**
 * Teclado e mouse do Aurora OS, em coordenadas lógicas.
 */
public interface Input {

    boolean isKeyPressed(int keyCode);
    /**
     * Both read from the buffer that clearBuffer empties.
     */
    char getNextChar();
    int getNextKey();
    void clearBuffer();

    int getMouseX();
    int getMouseY();
    int getMouseScroll();
    boolean isMousePressed();
    boolean isMouseRightClicked();
    /**
     * Marks the right click as handled so it is not seen again.
     */
    void consumeRightClick();

    /** Retira a tecla do buffer; true se ela estava lá. */
    boolean consumeKey(int keyCode);
}
