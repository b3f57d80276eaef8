/*
 * Shows a full-screen terms notice: a dark backdrop and six centred lines, including a link line.
 * render draws each label straight to the display and records where the link was drawn.
 * handleInput tests a mouse press against those recorded bounds and, on a hit, passes LinkUrl to
 * onLinkClick, so the hit area reflects the most recent render and stays zero-sized before the
 * first one. The [ENTER] prompt is only text; this widget reads no keys.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;

import java.util.function.Consumer;

public class EulaScreenWidget implements Widget {
    
    public boolean Visible = true;
    /**
     * This value is both shown as the link label and passed to onLinkClick. Its on-screen width is
     * measured again on every render.
     */
    public String LinkUrl = "https://vendor.example/termos-de-uso/";
    public Consumer<String> onLinkClick = null;
    
    /**
     * These hold the link's bounds from the last render and are read by handleInput.
     */
    private int _linkX, _linkY, _linkW;
    
    public EulaScreenWidget() {}
    
    @Override
    public void handleInput(Input input) {
        if (!Visible || onLinkClick == null) return;
        if (input.isMousePressed()) {
            int mx = input.getMouseX();
            int my = input.getMouseY();
            // The hit box spans the measured text width horizontally and an 18 px band from 14 px
            // above to 4 px below the link label's y.
            if (mx >= _linkX && mx <= _linkX + _linkW && my >= _linkY - 14 && my <= _linkY + 4) {
                onLinkClick.accept(LinkUrl);
            }
        }
    }
    
    @Override
    public void render(Display display) {
        if (!Visible) return;
        
        int dw = display.getWidth();
        int dh = display.getHeight();
        
        // The backdrop covers the whole display and is painted first, so everything drawn earlier
        // this frame is hidden.
        Backdrop bg = new Backdrop(0, 0, dw, dh, new int[]{25, 25, 28});
        bg.render(display);
        
        Label t1 = new Label(0, dh / 2 - 40, dw, "TERMOS DE USO E PRIVACIDADE");
        t1.fontName = "SansSerif"; t1.fontStyle = 1; t1.fontSize = 18;
        t1.color = new int[]{48, 209, 88}; t1.TextAlignment = 1;
        t1.render(display);
        
        Label t2 = new Label(0, dh / 2 - 10, dw, "Por favor, leia nossos termos de uso no link abaixo:");
        t2.fontName = "SansSerif"; t2.fontStyle = 0; t2.fontSize = 12;
        t2.color = new int[]{200, 200, 200}; t2.TextAlignment = 1;
        t2.render(display);
        
        Label linkLbl = new Label(0, dh / 2 + 10, dw, LinkUrl);
        linkLbl.fontName = "SansSerif"; linkLbl.fontStyle = 1; linkLbl.fontSize = 12;
        linkLbl.color = new int[]{10, 132, 255}; linkLbl.TextAlignment = 1;
        linkLbl.render(display);
        
        // Remember the link's bounds for click detection
        display.setFont("SansSerif", 1, 12);
        // This measurement relies on the bold 12 pt font set just above, matching the link label.
        // For example, with dw = 800 and text 300 px wide, _linkX is 250.
        _linkW = display.getTextWidth(LinkUrl);
        _linkX = (dw - _linkW) / 2;
        _linkY = dh / 2 + 10;
        
        Label a1 = new Label(0, dh / 2 + 30, dw, "Aviso: O Aurora OS está em fase BETA e pode cometer erros.");
        a1.fontName = "SansSerif"; a1.fontStyle = 0; a1.fontSize = 11;
        a1.color = new int[]{220, 80, 80}; a1.TextAlignment = 1;
        a1.render(display);
        
        Label a2 = new Label(0, dh / 2 + 45, dw, "O uso deste sistema e de sua IA é de inteira responsabilidade do usuário.");
        a2.fontName = "SansSerif"; a2.fontStyle = 0; a2.fontSize = 11;
        a2.color = new int[]{220, 80, 80}; a2.TextAlignment = 1;
        a2.render(display);
        
        Label t3 = new Label(0, dh / 2 + 75, dw, "Aperte [ENTER] se você leu, concorda e deseja continuar.");
        t3.fontName = "SansSerif"; t3.fontStyle = 0; t3.fontSize = 10;
        t3.color = new int[]{150, 150, 150}; t3.TextAlignment = 1;
        t3.render(display);
    }
}
