package com.telrolin.ui.widget.display;

import com.telrolin.core.api.Display;
import com.telrolin.ui.screen.LockScreen;
import com.telrolin.ui.widget.core.Widget;

/**
 * A tela de bloqueio que o emulador mostra: leva hora, data, senha digitada,
 * mensagem e cursor aos States da LockScreen e a desenha.
 */
public class LockScreenWidget implements Widget {

    public String TimeText = "";
    public String DateText = "";
    public String PasswordDots = "";
    public String Message = "";
    public boolean CaretVisible = true;

    private final LockScreen screen = new LockScreen();

    @Override
    public void render(Display d) {
        // All fields are pushed into the screen's states on every frame, so changes made between
        // frames appear on the next render. The same LockScreen is reused each time.
        screen.timeState.set(TimeText);
        screen.dateState.set(DateText);
        screen.passwordDotsState.set(PasswordDots);
        screen.messageState.set(Message);
        screen.caretVisibleState.set(CaretVisible);
        screen.render(d);
    }
}
