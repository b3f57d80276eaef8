/*
 * An invisible widget that ignores input; its public size fields let arrangements size and place
 * it, and left at 0 it takes no room unless given a preferred or fill size.
 */
package com.telrolin.ui.widget.layout;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;

public class Spacer implements Widget {
    public int Left=0, Top=0, Width=0, Height=0;
    @Override public void render(Display d){}
    @Override public void handleInput(Input i){}
}
