/*
 * Draws a three-tab clock screen (stopwatch, countdown, alarm list) plus an optional alarm-editor
 * modal, and turns input into Listener callbacks. Each render rebuilds a fresh widget tree from
 * the public state fields, and the next handleInput feeds input into that last-built tree, so a
 * render must happen before input reaches any button. The canvas itself never changes croElapsed,
 * timerRemaining, activeTab, alarms or the editor fields; the listener's implementer updates them
 * in response to callbacks. handleInput ticks both timers, moves keyboard focus, lets widgets
 * react, then checks for a tab-bar click unless a widget already set clickConsumed in the same
 * pass. Frame size is kept in displayWidth/displayHeight because handleInput has no Display to
 * measure.
 */
package com.telrolin.app.clock;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.display.StatusBadge;
import com.telrolin.ui.widget.feedback.Modal;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.Switch;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.TabBar;

/** Tela do relógio montada com widgets: cronômetro, contagem regressiva e despertadores,
 *  com <b>VerticalScrollArrangement</b> na lista de alarmes.
 *
 *  O cronômetro/contagem avançam pelo relógio real via {@code tickCronometro}/{@code tickTimer}.
 */
public class ClockCanvas implements Widget {

    /**
     * Every call site checks this for null, so with no listener the screen still draws and accepts
     * input but nothing changes.
     */
    public Listener listener;

    /** Callbacks de eventos da tela do relógio para o host. */
    public interface Listener {
        void onTabSwitch(int tabIndex);
        @Deprecated
        default void onCronometroClick(int mx, int my, int W, int H) {}
        @Deprecated
        default void onTimerClick(int mx, int my, int W, int H) {}
        @Deprecated
        default void onAlarmesClick(int mx, int my, int W, int H) {}
        /**
         * Receives the index of the tab clicked in the bottom bar; the canvas does not switch
         * activeTab itself, so the listener must set it for the new page to appear.
         */
        void onTabBarClick(int tabIndex);
        /**
         * Called on every input pass outside the editor with whatever getNextKey returned, before
         * the canvas applies its own focus moves for that key.
         */
        void onKey(int keyCode);
        void onScroll(int scrollY);
        /**
         * Both ticks run at the start of every handleInput with System.currentTimeMillis(), before
         * any click is handled, so state shown by the next render reflects the time of this pass.
         */
        void tickCronometro(long nowMs);
        void tickTimer(long nowMs);
        default void onToggleCronometro() {}
        default void onResetCronometro() {}
        default void onToggleTimer() {}
        default void onResetTimer() {}
        /** Ajuste do timer pelo índice do botão (0=-1m, 1=+1m, 2=-5s, 3=+5s). */
        default void onTimerAdjust(int direction) {}
        default void onAddAlarm() {}
        default void onDeleteAlarm(int index) {}
        default void onToggleAlarm(int index) {}
        /**
         * Only requests editing; the canvas shows the modal once the listener sets isEditingAlarm
         * and fills editingAlarmIndex, editHour, editMinute and editLabel.
         */
        default void onOpenAlarmEditor(int index) {}
        default void onAlarmEditorCancel() {}
        default void onAlarmEditorSave() {}
        default void onAlarmEditorAdjustHour(int direction) {}
        default void onAlarmEditorAdjustMinute(int direction) {}
        /**
         * Fires only when the text field's content differs from editLabel after an input pass; the
         * listener must write the new text back to editLabel, because the next pass resets the
         * field's text from editLabel.
         */
        default void onAlarmEditorUpdateLabel(String label) {}
    }

    /**
     * 0 builds the stopwatch page, 1 the countdown page, and any other value the alarm page.
     */
    public int activeTab = 0;

    /**
     * Used both to draw the tab bar and to build the throwaway TabBar for click testing, so index
     * order must match the activeTab values.
     */
    public static final String[] TAB_LABELS = {"Cronômetro", "Contagem", "Despertador"};

    // ── Cronômetro (estado público p/ o host/tique) ───────────
    public long croElapsed = 0;
    /**
     * croElapsed is in milliseconds; it only drives the display and the status pill, where zero
     * while stopped reads as "Pronto" and a positive value as "Pausado".
     */
    public boolean croRunning = false;
    // ── Contagem (timer) ──────────────────────────────────────
    public long timerRemaining = 0;
    /**
     * The configured duration timerMinutes:timerSeconds separates "Pausado" from "Pronto" in
     * buildTimer; it is not used to reset timerRemaining here.
     */
    public boolean timerRunning = false;
    public int timerMinutes = 5, timerSeconds = 0;
    // ── UI ──
    public int focusIndex = 0;
    // ── Alarmes ──
    public AlarmEntry[] alarms = new AlarmEntry[0];
    /**
     * Two-way mirror: input handling and render copy the arrangement's offset into this field, and
     * buildAlarmes seeds each new arrangement from it so scrolling survives the per-frame rebuild.
     */
    public int scrollY = 0;                           // mantido p/ o host; mirror do scrollArrangement.scrollY
    // ── Editor de alarme ──
    public boolean isEditingAlarm = false;
    /**
     * An editingAlarmIndex of -1 or below makes the modal title "Novo Despertador", otherwise
     * "Editar Despertador"; editHour and editMinute are shown as two digits with no range check
     * here.
     */
    public int editingAlarmIndex = -1, editHour = 0, editMinute = 0;
    /**
     * Source of truth for the label text; the TextField is overwritten from it on every editor
     * input pass.
     */
    public String editLabel = "";
    /**
     * Vertical offset of the editor's scrollable part, clamped in handleAlarmEditorInput; with
     * content height 180 and a visible area of 280-40-49 = 191 px the upper bound works out to 0.
     */
    public int alarmEditorScrollY = 0;

    /** Alarme do Clock. */
    public static class AlarmEntry {
        /**
         * time is displayed exactly as stored, and on picks the time color and the switch's
         * initial state.
         */
        public String time, label; public boolean on;
        public AlarmEntry(String t, String l, boolean o) { time = t; label = l; on = o; }
    }

    // ── Helpers de layout ──
    /** Botão pill com ring quando focado. */
    private static class FocusButton extends Button {
        public boolean focused;
        public FocusButton(int w, int h, String t, int[] bg, int[] fg) {
            // Creates a pill button with fixed font settings; position is left at 0,0 for the
            // arrangement to place it.
            super(0,0,w,h,t,bg,fg); Shape=3; FontSize=16; fontStyle=1;
        }
        @Override public void render(Display d) {
            super.render(d);
            if (focused) { // ring em volta do botão
                Panel r = new Panel(Left,Top,Width,Height);
                // Ring radius follows the button shape: 8 for Shape 1, half the shorter side for
                // Shapes 2 and 3 (20 px for a 120x40 button), square otherwise.
                r.radius = Shape==1?8:(Shape==3||Shape==2)?Math.min(Width,Height)/2:0;
                // Drawn after super.render so the outline lies on top of the button fill.
                r.filled=false; r.lineColor=new int[]{255,255,255};
                r.render(d);
            }
        }
    }
    /** StatusBadge com campos de layout (Left/Top/Width/Height) para uso em arrangements. */
    private static class LayoutBadge extends StatusBadge {
        public int Left, Top, Width, Height;
        public LayoutBadge(String t, int[] dc) { super(0,0,t,dc); }
        /** Sobrescreve: aplica as coords posicionais PRE-calculadas ao StatusBadge. */
        @Override public void render(Display d) {
            // Copies the layout position into the badge's own x/y right before drawing, since
            // StatusBadge draws from x/y rather than from these fields.
            this.x = Left; this.y = Top;
            super.render(d);
        }
    }
    /**
     * One alarm row: draws a rounded card behind its children and treats a fresh press anywhere
     * inside its bounds as a request to open the editor.
     */
    private static class AlarmRow extends HorizontalArrangement {
        public boolean focused; public Runnable onClick;
        private boolean mouseWasDown=false;
        @Override public void render(Display d) {
            if(!Visible) return;
            // Negative sizes count as zero, and the card and ring are drawn only when both sides
            // are positive.
            int aw=Width>0?Width:0, ah=Height>0?Height:0;
            if(aw>0&&ah>0){ // card liso + borda ring quando focado
                Panel cardPanel=new Panel(Left,Top,aw,ah);
                cardPanel.radius=12; cardPanel.color=Theme.BG_GLASS; cardPanel.alpha=255;
                cardPanel.render(d);
                if(focused){ Panel focusRing=new Panel(Left,Top,aw,ah); focusRing.radius=12; focusRing.filled=false; focusRing.lineColor=new int[]{255,255,255}; focusRing.render(d); }
            }
            // Children are drawn after the card so they appear on top of it.
            super.render(d);
        }
        @Override public void handleInput(Input in){
            // Child widgets (delete button, switch) see the input before the row's own click test.
            super.handleInput(in);
            // Only a transition from released to pressed counts, tracked by mouseWasDown; bounds
            // are inclusive on all four edges.
            if(onClick!=null&&in.isMousePressed()&&!mouseWasDown){ int mx=in.getMouseX(),my=in.getMouseY();
                if(mx>=Left&&mx<=Left+Width&&my>=Top&&my<=Top+Height){onClick.run();in.clearBuffer();}}
            mouseWasDown=in.isMousePressed();
        }
    }

    // ── Layout ─────────────────────────────────────────────────
    private VerticalArrangement rootArrangement;
    /**
     * Assigned only by buildAlarmes when the list is non-empty and never reset to null, so after
     * leaving the alarm tab the last instance stays and render keeps copying its offset into
     * scrollY.
     */
    private VerticalScrollArrangement scrollArrangement;

    // Editor de alarme: TextField do label do alarme.
    public TextField labelEditor;

    // ── Input debounce ─────────────────────────────────────────
    private boolean mouseWasPressed = false;
    /**
     * Reset at the start of the layout pass in handleInput, set by button lambdas while the tree
     * handles input, and read by the tab-bar check in the same pass so a press on a button is not
     * also taken as a tab click.
     */
    private boolean clickConsumed = false; // click direto em botão consumiu o ciclo atual

    @Override public void render(Display d) {
        // Stored so handleInput can rebuild the tab-bar and editor geometry without a Display.
        int W=d.getWidth(), H=d.getHeight(); displayHeight=H; displayWidth=W;  // coords p/ handleInput

        // Fundo com gradiente sutil
        Backdrop bg = new Backdrop(0,0,W,H,Theme.BG_BASE,new int[]{Theme.BG_SURFACE[0],Theme.BG_SURFACE[1],Theme.BG_SURFACE[2]+10},true);
        bg.render(d);

        // Header (Theme.drawWindowHeader)
        Theme.drawWindowHeader(d, "Relógio", true);

        // Root via VerticalArrangement
        rootArrangement=new VerticalArrangement(0,58,W,H-102);
        // The root spans y 58 to H-44, exactly up to the tab bar; for H=320 it covers 58..276 and
        // the tab bar 276..320.
        rootArrangement.AlignHorizontal=3;

        // A new tree is built every frame, so widgets and their click lambdas from this render are
        // the ones the next handleInput talks to.
        if (activeTab==0) buildCronometro(rootArrangement,d,W,H);
        else if (activeTab==1) buildTimer(rootArrangement,d,W,H);
        else buildAlarmes(rootArrangement,d,W,H);

        rootArrangement.render(d);
        // Mirrors the offset after the tree has drawn, keeping scrollY in step with scroll changes
        // applied during layout.
        if(scrollArrangement!=null) scrollY=scrollArrangement.scrollY;

        // TabBar (estilo pill)
        renderTabBar(d,W,H);

        // Editor de alarme (modal sobreposto) — só se em edição
        if(isEditingAlarm) renderAlarmEditor(d,W,H);
    }

    // ── Input ──────────────────────────────────────────────────

    /** Coords do último frame (p/ handleInput replicar geometria da TabBar). */
    public int displayHeight=0, displayWidth=0;

    /**
     * Order matters: tick timers, handle keys or Esc, feed the widget tree or the editor, then
     * test the tab bar using the clickConsumed result of that feed.
     */
    @Override public void handleInput(Input in) {
        long now=System.currentTimeMillis();
        if(listener!=null){ listener.tickCronometro(now); listener.tickTimer(now); }
        int k=0;
        // While the editor is open no key reaches onKey or moves focus; only key 27 is checked,
        // and it asks to cancel editing.
        if(!isEditingAlarm) {
            k=in.getNextKey(); if(listener!=null) listener.onKey(k);
            // Key 40 moves focus forward with wraparound: two stops on the stopwatch page (0
            // toggle, 1 reset) and six on the countdown page (0–3 adjust buttons, 4 toggle, 5
            // reset).
            if(activeTab==0&&k==40){focusIndex++;if(focusIndex>1)focusIndex=0;}
            if(activeTab==1&&k==40){focusIndex++;if(focusIndex>5)focusIndex=0;}
            // The alarm page has alarms.length+1 stops; the last one highlights no row. Row pitch
            // is 74 px (64 row + 10 gap), so focus 3 scrolls to 3*74-50 = 172 and focus 0 to 0,
            // while the extra stop leaves the offset alone.
            if(activeTab==2&&k==40){focusIndex++;if(focusIndex>alarms.length)focusIndex=0;
                if(focusIndex<alarms.length){scrollY=Math.max(0,focusIndex*74-50);}
                if(scrollArrangement!=null) scrollArrangement.scrollY=scrollY; }
            // Key 38 moves focus backward, wrapping from 0 to the last stop of the current page.
            if(activeTab==0&&k==38){focusIndex--;if(focusIndex<0)focusIndex=1;}
            if(activeTab==1&&k==38){focusIndex--;if(focusIndex<0)focusIndex=5;}
            if(activeTab==2&&k==38){focusIndex--;if(focusIndex<0)focusIndex=alarms.length;
                if(focusIndex<alarms.length){scrollY=Math.max(0,focusIndex*74-50);}
                if(scrollArrangement!=null) scrollArrangement.scrollY=scrollY; }
        } else if(in.isKeyPressed(27)) { if(listener!=null) listener.onAlarmEditorCancel(); in.consumeKey(27); }

        // ── Motor de UI: alimentar a árvore de layout com input ──
        clickConsumed = false;
        // The page tree gets no input while the modal is open, so widgets under it cannot be
        // clicked.
        if(rootArrangement != null && !isEditingAlarm) {
            rootArrangement.handleInput(in);
            if(scrollArrangement!=null) scrollY=scrollArrangement.scrollY; // manter espelho sincronizado
        } else if(isEditingAlarm) handleAlarmEditorInput(in);

        // ── TabBar: clique de mouse → notifica o listener ──
        int mx=in.getMouseX(), my=in.getMouseY(); boolean mp=in.isMousePressed();
        // Before the first render the size falls back to 480x320; btY is the top of the 44 px tab
        // bar drawn by renderTabBar.
        int W=displayWidth>0?displayWidth:480, H=displayHeight>0?displayHeight:320, btY=H-44;
        // Needs a fresh press (not held from the previous pass), no widget having consumed it, and
        // a y inside the tab-bar strip.
        if(mp&&!mouseWasPressed&&!clickConsumed&&my>=btY){
            // Builds a throwaway TabBar with the same geometry as renderTabBar to map the point to
            // a tab index; a negative index means no tab was hit.
            TabBar tabBar=new TabBar(0,btY,W,44,TAB_LABELS); int clicked=tabBar.getClickedIndex(mx,my,true);
            if(clicked>=0&&listener!=null) listener.onTabBarClick(clicked);
        }
        // Updated on every pass, including ones where the press was consumed, so a held button
        // never counts as a new press.
        mouseWasPressed=mp;
    }

    /** Gerencia input do editor de alarme — usa estado do ClockCanvas diretamente.
     *  Usa as mesmas coords de renderAlarmEditor (label em py+45-alarmEditorScrollY,
     *  hora +/- nos px fixos). Scroll do editor mantido manualmente via alarmEditorScrollY.
     */
    private void handleAlarmEditorInput(Input in) {
        // Recomputes the modal's 280x280 centered position; this must match the x/y that
        // renderAlarmEditor reads from Modal, or clicks land off the drawn buttons.
        int W=displayWidth>0?displayWidth:480, H=displayHeight;
        final int panelW=280, panelH=280;
        int px=(W-panelW)/2, py=(H-panelH)/2;
        int mx=in.getMouseX(), my=in.getMouseY(); int scrollDelta=in.getMouseScroll();

        // Each scroll step moves the editor 20 px; the result is clamped to 0..maxScroll, and with
        // content 180 and visible area 191 maxScroll is max(0,-11) = 0.
        if(scrollDelta!=0){
            alarmEditorScrollY+=scrollDelta*20;
            if(alarmEditorScrollY<0) alarmEditorScrollY=0;
            int contentH=180; // altura do conteúdo do editor
            int maxScroll=Math.max(0, contentH-(panelH-40-49)); // área de conteúdo
            if(alarmEditorScrollY>maxScroll) alarmEditorScrollY=maxScroll;
        }
        // Campo de label com hint
        int lblX=px+20;
        // Label box sits 45 px below the modal top, shifted up by the scroll offset, 240x36 inside
        // the 280-wide panel.
        int lblY=py+45 - alarmEditorScrollY; int lblBoxW=panelW-40; int lblBoxH=36;
        // The field is created lazily here, so renderAlarmEditor draws it only after at least one
        // editor input pass has run.
        if(labelEditor == null) {
            labelEditor = new TextField(); labelEditor.Hint="Acordar para escola..."; labelEditor.maxLength=40;
        }
        // Geometry and text are rewritten every pass, making editLabel and the current layout the
        // only state that persists between frames.
        labelEditor.Left = lblX; labelEditor.Top = lblY; labelEditor.Width = lblBoxW; labelEditor.Height = lblBoxH;
        labelEditor.Text = editLabel; // Sincroniza para edição de alarme
        labelEditor.handleInput(in);
        // Only a real change reaches the listener, so a pass without typing makes no callback.
        if(!labelEditor.Text.equals(editLabel) && listener != null) listener.onAlarmEditorUpdateLabel(labelEditor.Text);

        // Everything below reacts only while the mouse is pressed.
        if(!in.isMousePressed()){return;}
        // Botões Salvar/Cancelar — usa fixed Y py+panelH-49 (não afetado pelo scroll)
        int btnW=100, btnH=36, saveX=px+panelW-24-btnW, cancelX=px+24, btnY=py+panelH-49;
        // A hit calls the listener, clears the input buffer and returns, so one press triggers at
        // most one button.
        if(my>=btnY&&my<=btnY+btnH){
            if(mx>=cancelX&&mx<=cancelX+btnW){if(listener!=null)listener.onAlarmEditorCancel();in.clearBuffer();return;}
            if(mx>=saveX&&mx<=saveX+btnW){if(listener!=null)listener.onAlarmEditorSave();in.clearBuffer();return;}
        }
        // Botões +/- de hora e minuto — Y relativo a py+135-scrollY, X fixo px+70/px+170
        int timeY=py+135 - alarmEditorScrollY;
        // Só reage dentro da área rolável do editor
        if(my < py+40 || my > py+panelH-49) { return; }
        // Botão + acima (timeY-34 → timeY-10)
        if(my>=timeY-34&&my<=timeY-10){
            // Hour controls span x px+70..110 and minute controls px+170..210; the "+" row is
            // timeY-34..timeY-10, matching the 24 px buttons drawn at timeY-34.
            if(mx>=px+70&&mx<=px+110){if(listener!=null)listener.onAlarmEditorAdjustHour(1);in.clearBuffer();}
            else if(mx>=px+170&&mx<=px+210){if(listener!=null)listener.onAlarmEditorAdjustMinute(1);in.clearBuffer();}
        }
        // Botão - abaixo (timeY+52 → timeY+76)
        else if(my>=timeY+52&&my<=timeY+76){
            // The "-" row is timeY+52..timeY+76, matching the buttons drawn at timeY+52; the hour
            // column is tested before the minute column.
            if(mx>=px+70&&mx<=px+110){if(listener!=null)listener.onAlarmEditorAdjustHour(-1);in.clearBuffer();}
            else if(mx>=px+170&&mx<=px+210){if(listener!=null)listener.onAlarmEditorAdjustMinute(-1);in.clearBuffer();}
        }
    }

    // ── Cronômetro page ────────────────────────────────────────
    private void buildCronometro(VerticalArrangement root, Display d, int W, int H) {
        // Splits milliseconds into parts, e.g. 3723456 ms gives h=1, min=2, sec=3, cs=45, shown as
        // "01:02:03" plus ".45"; with zero hours it would read "02:03".
        long ms=croElapsed; int cs=(int)(ms/10%100),sec=(int)(ms/1000%60),min=(int)(ms/60000%60),
             h=(int)(ms/3600000); String rd=h>0?String.format("%02d:%02d:%02d",h,min,sec):String.format("%02d:%02d",min,sec);
        String cc=String.format(".%02d",cs);

        // Spacer top
        Panel spacer1 = new Panel(0,0,10,30);
        // Transparent and borderless, so the panel only takes up vertical space in the
        // arrangement.
        spacer1.alpha = 0; spacer1.bordered = false;
        root.addComponent(spacer1,0,0);

        // Tempo principal: medição dinâmica pra centralizar perfeitamente
        HorizontalArrangement timeArr = new HorizontalArrangement();
        timeArr.AlignVertical = 3; timeArr.AlignHorizontal = 3;
        // The font is set to the same name, style and size as the label before measuring, so fw is
        // the label's real text width and the row can be centered.
        d.setFont("SansSerif", 1, 56);
        int fw = d.getTextWidth(rd);
        Label timeLbl = new Label(0, 0, fw, rd);
        timeLbl.fontName="SansSerif"; timeLbl.fontStyle=1; timeLbl.FontSize=56;

        // Created 70 px wide but added to the row at 50 px.
        Label msLbl = new Label(0, 0, 70, cc);
        msLbl.fontName="Monospaced"; msLbl.fontStyle=0; msLbl.FontSize=20; msLbl.color=Theme.TEXT_MUTED;

        timeArr.addComponent(timeLbl, fw, 56);
        timeArr.addComponent(msLbl, 50, 40);
        root.addComponent(timeArr, 0, 80);
        Panel spacer2 = new Panel(0,0,10,12);
        spacer2.alpha = 0; spacer2.bordered = false;
        root.addComponent(spacer2,0,12);

        // Status pill (Correndo/Pausado/Pronto) com largura automática
        String statusText = croRunning?"Correndo":croElapsed>0?"Pausado":"Pronto";
        int[] statusColor = croRunning?Theme.GREEN:croElapsed>0?Theme.AMBER:Theme.TEXT_MUTED;
        LayoutBadge statusPill = new LayoutBadge(statusText,null);
        // The pill background is the status color with each channel divided by 4, e.g.
        // (200,100,40) becomes (50,25,10), with the full color as text.
        statusPill.bgColor=new int[]{statusColor[0]/4,statusColor[1]/4,statusColor[2]/4}; statusPill.bgAlpha=255; statusPill.fgColor=statusColor;
        // Width comes from the badge's own text measurement on this Display.
        root.addComponent(statusPill, statusPill.getWidth(d),24);
        Panel spacer3 = new Panel(0,0,10,20);
        spacer3.alpha = 0; spacer3.bordered = false;
        root.addComponent(spacer3,0,20);

        // Botões (Começar/Parar e Zerar) lado a lado usando HorizontalArrangement centralizado
        HorizontalArrangement btnArr = new HorizontalArrangement();
        btnArr.AlignHorizontal = 3; btnArr.Gap = 20;

        FocusButton btn1 = new FocusButton(120,40, croRunning?"Parar":"Começar", croRunning?Theme.RED:Theme.GREEN, Theme.TEXT_PRIMARY);
        btn1.focused = focusIndex==0;
        // Sets clickConsumed before calling out, so the tab-bar test later in the same handleInput
        // pass skips this press.
        btn1.onClick = () -> { clickConsumed=true; if(listener!=null) listener.onToggleCronometro(); };
        btnArr.addComponent(btn1,120,40);

        FocusButton btn2 = new FocusButton(120,40, "Zerar", Theme.BG_GLASS, Theme.TEXT_PRIMARY);
        btn2.focused = focusIndex==1;
        btn2.onClick = () -> { clickConsumed=true; if(listener!=null) listener.onResetCronometro(); };
        btnArr.addComponent(btn2,120,40);
        root.addComponent(btnArr, 0,38);

        // Spacer bottom
        Panel spacer4 = new Panel(0,0,10,30);
        spacer4.alpha = 0; spacer4.bordered = false;
        root.addComponent(spacer4,0,0);
    }

    // ── Contagem page ──────────────────────────────────────────
    private void buildTimer(VerticalArrangement root, Display d, int W, int H) {
        // Minutes are not wrapped at 60, so 3723000 ms shows as "62:03".
        long ms=timerRemaining; int sec=(int)(ms/1000%60),min=(int)(ms/60000);
        String rd=String.format("%02d:%02d",min,sec);

        // Spacer top
        Panel spacer1 = new Panel(0,0,10,30);
        spacer1.alpha = 0; spacer1.bordered = false;
        root.addComponent(spacer1,0,0);

        // Tempo (cor interpola para vermelho nos últimos 10s)
        HorizontalArrangement timeArr = new HorizontalArrangement();
        timeArr.AlignHorizontal = 3;
        d.setFont("SansSerif", 1, 48);
        int fw = d.getTextWidth(rd);
        Label timeLbl = new Label(0, 0, fw, rd);
        timeLbl.fontName="SansSerif"; timeLbl.fontStyle=1; timeLbl.FontSize=48;
        // In the last 10 s while running, t = ms/10000 fades from text color to red; at 2500 ms
        // t=0.25, so each channel is 25% text color and 75% red.
        if(timerRunning&&ms<10000){float t=ms/10000f;
            int r=Theme.clampColor((int)(Theme.TEXT_PRIMARY[0]*t+Theme.RED[0]*(1-t)));
            int g=Theme.clampColor((int)(Theme.TEXT_PRIMARY[1]*t+Theme.RED[1]*(1-t)));
            int b=Theme.clampColor((int)(Theme.TEXT_PRIMARY[2]*t+Theme.RED[2]*(1-t)));
            timeLbl.color=new int[]{r,g,b};
        }
        timeArr.addComponent(timeLbl, fw, 56);
        root.addComponent(timeArr,0,80);
        Panel timerStatusSpacer = new Panel(0,0,10,12);
        timerStatusSpacer.alpha = 0; timerStatusSpacer.bordered = false;
        root.addComponent(timerStatusSpacer,0,12);

        // Status pill do timer
        String sl=timerRunning?"Correndo":(timerRemaining>0&&timerRemaining<(timerMinutes*60L+timerSeconds)*1000)?"Pausado":"Pronto";
        int[] sc=timerRunning?Theme.GREEN:(timerRemaining>0&&timerRemaining<(timerMinutes*60L+timerSeconds)*1000)?Theme.AMBER:Theme.TEXT_MUTED;
        LayoutBadge timerStatusPill = new LayoutBadge(sl,null);
        timerStatusPill.bgColor=new int[]{sc[0]/4,sc[1]/4,sc[2]/4}; timerStatusPill.bgAlpha=255; timerStatusPill.fgColor=sc;
        root.addComponent(timerStatusPill, timerStatusPill.getWidth(d), 24);
        Panel dynamicSpacer = new Panel(0,0,10,20);
        dynamicSpacer.alpha = 0; dynamicSpacer.bordered = false;
        root.addComponent(dynamicSpacer,0,20);

        // ── Linha de ajuste de +/- ──
        HorizontalArrangement adjArr = new HorizontalArrangement();
        adjArr.AlignHorizontal = 3; adjArr.Gap = 20;
        String[] adjLabels = {"-1m","+1m","-5s","+5s"};
        for (int i=0; i<4; i++) {
            boolean focused = focusIndex==i;
            // Focus on these buttons shows as a white fill rather than a ring; unfocused ones are
            // BG_GLASS raised by 8 per channel, unclamped.
            int[] bg = focused?new int[]{255,255,255}:new int[]{Theme.BG_GLASS[0]+8,Theme.BG_GLASS[1]+8,Theme.BG_GLASS[2]+8};
            Button adj = new Button(0,0,56,36, adjLabels[i], bg, Theme.TEXT_MUTED);
            adj.FontSize=14; adj.Shape=3; adj.fontStyle=1;
            // A final copy of the loop index, since the lambda needs a fixed value per button.
            final int fi = i;
            adj.onClick = () -> { clickConsumed=true; if(listener!=null) listener.onTimerAdjust(fi); };
            adjArr.addComponent(adj,56,36);
        }
        root.addComponent(adjArr,0,22);

        Panel timerDynamicSpacer = new Panel(0,0,10,10);
        timerDynamicSpacer.alpha = 0; timerDynamicSpacer.bordered = false;
        root.addComponent(timerDynamicSpacer,0,10);

        // Botões de controle (mesmo padrão — só botão com ring quando focado)
        HorizontalArrangement btnArr = new HorizontalArrangement();
        btnArr.AlignHorizontal = 3; btnArr.Gap = 20;
        FocusButton btn1 = new FocusButton(120,40, timerRunning?"Parar":"Começar", timerRunning?Theme.RED:Theme.GREEN, Theme.TEXT_PRIMARY);
        // Focus stops 4 and 5 follow the four adjust buttons, matching the 0..5 range used in
        // handleInput.
        btn1.focused = focusIndex==4;
        btn1.onClick = () -> { clickConsumed=true; if(listener!=null) listener.onToggleTimer(); };
        btnArr.addComponent(btn1,120,40);
        FocusButton btn2 = new FocusButton(120,40, "Recomeçar", Theme.BG_GLASS, Theme.TEXT_PRIMARY);
        btn2.focused = focusIndex==5;
        btn2.onClick = () -> { clickConsumed=true; if(listener!=null) listener.onResetTimer(); };
        btnArr.addComponent(btn2,120,40);
        root.addComponent(btnArr,0,38);

        Panel spacer2 = new Panel(0,0,10,30);
        spacer2.alpha = 0; spacer2.bordered = false;
        root.addComponent(spacer2,0,0);
    }

    // ── Despertadores page ─────────────────────────────────────
    private void buildAlarmes(VerticalArrangement root, Display d, int W, int H) {
        // HorizontalArrangement wrapper dentro do root (VerticalArrangement): título + botão +
        HorizontalArrangement header = new HorizontalArrangement();
        header.AlignVertical=2; header.Gap=10;
        Label title = new Label(0,0,150,"Despertador");
        title.fontName="SansSerif"; title.fontStyle=1; title.FontSize=14;
        Button addBtn = new Button(0,0,30,30,"+", new int[]{Theme.BG_BASE[0],Theme.BG_BASE[1],Theme.BG_BASE[2]}, Theme.GREEN);
        addBtn.FontSize=18; addBtn.fontStyle=1; addBtn.Shape=2;
        addBtn.onClick = () -> { clickConsumed=true; if(listener!=null) listener.onAddAlarm(); };

        Panel headerSpacer = new Panel(0,0,10,10);
        headerSpacer.alpha = 0; headerSpacer.bordered = false;
        // The title takes W-80 so the "+" button lands near the right edge after the 10 px lead
        // spacer.
        header.addComponent(headerSpacer,10,10); header.addComponent(title,W-80,30); header.addComponent(addBtn,40,30);
        root.addComponent(header,0,40);

        // Estado vazio
        if(alarms.length==0){
            // No scroll arrangement is built in the empty case, so scrollArrangement keeps
            // whatever instance an earlier frame created.
            Panel emptySpacer = new Panel(0,0,10,40);
            emptySpacer.alpha = 0; emptySpacer.bordered = false;
            root.addComponent(emptySpacer,0,40);
            Label emptyTitle = new Label(0,0,W-40,"Nenhum despertador ainda");
            emptyTitle.fontName="SansSerif"; emptyTitle.fontStyle=1; emptyTitle.FontSize=16; emptyTitle.color=Theme.TEXT_PRIMARY; emptyTitle.TextAlignment=1;
            root.addComponent(emptyTitle,0,24);
            Panel emptyGap = new Panel(0,0,10,8);
            emptyGap.alpha = 0; emptyGap.bordered = false;
            root.addComponent(emptyGap,0,8);
            Label emptySubtitle = new Label(0,0,W-40,"Toque em + para criar o primeiro");
            emptySubtitle.fontName="SansSerif"; emptySubtitle.fontStyle=0; emptySubtitle.FontSize=13; emptySubtitle.color=Theme.TEXT_MUTED; emptySubtitle.TextAlignment=1;
            root.addComponent(emptySubtitle,0,20);
            Panel bottomSpacer = new Panel(0,0,10,10);
            bottomSpacer.alpha = 0; bottomSpacer.bordered = false;
            root.addComponent(bottomSpacer,0,0);
        } else {
            // VerticalScrollArrangement dentro do root — scroll nativo
            scrollArrangement=new VerticalScrollArrangement(); scrollArrangement.scrollY=scrollY;
            // A fresh scroll arrangement per frame, seeded from scrollY; each row is 64 px plus a
            // 10 px gap, the 74 px pitch assumed by the key handling.
            for(int i=0;i<alarms.length;i++){ AlarmEntry a=alarms[i]; boolean on=a.on,focused=i==focusIndex;

                // O ring de foco é desenhado em AlarmRow.render(); aqui só montamos a linha.
                AlarmRow row=new AlarmRow(); row.focused=focused; row.AlignVertical=2; row.Gap=15;

                // Botão excluir vermelho
                Button delBtn = new Button(0,0,32,32,"x", Theme.BG_GLASS, new int[]{255,80,80});
                delBtn.Shape = 3; delBtn.fontStyle=1; delBtn.FontSize=14;
                // Each row's lambdas capture their own index, so they act on the alarm at that
                // position in the array as it was when the row was built.
                final int fi = i; delBtn.onClick = () -> { clickConsumed=true; if(listener!=null) listener.onDeleteAlarm(fi); };

                Label timeLbl = new Label(0,0,96,a.time);
                timeLbl.fontName="Monospaced"; timeLbl.fontStyle=1; timeLbl.FontSize=32; timeLbl.color=on?Theme.TEXT_PRIMARY:Theme.TEXT_MUTED;
                Label descLbl = new Label(0,0,100,a.label);
                descLbl.fontName="SansSerif"; descLbl.fontStyle=0; descLbl.FontSize=14; descLbl.color=Theme.TEXT_MUTED;

                // Toggling the switch sets clickConsumed and reports the row index; the row's own
                // onClick (open editor) does not set it.
                Switch sw = new Switch(0,0,null,on);
                sw.onChanged = () -> { clickConsumed=true; if(listener!=null) listener.onToggleAlarm(fi); };

                // Clique no corpo da linha abre o editor
                row.onClick = () -> { if(listener!=null) listener.onOpenAlarmEditor(fi); };

                // Row order is: 10 px spacer, delete button, time, label, switch, 10 px spacer.
                Panel p1 = new Panel(0,0,10,10); p1.alpha=0; p1.bordered=false;
                row.addComponent(p1,10,10); row.addComponent(delBtn,32,32); row.addComponent(timeLbl,96,40);
                row.addComponent(descLbl,0,40); row.addComponent(sw,40,24);
                Panel p2 = new Panel(0,0,10,10); p2.alpha=0; p2.bordered=false;
                // Rows are W-32 wide, with the 64 px height that the focus scroll step assumes.
                row.addComponent(p2,10,10); scrollArrangement.addComponent(row,W-32,64);

                Panel rowGap = new Panel(0,0,10,10); rowGap.alpha=0; rowGap.bordered=false;
                scrollArrangement.addComponent(rowGap,0,10);
            }

            // HorizontalArrangement centralizando a área de scroll (W-32)
            HorizontalArrangement scrollWrapper=new HorizontalArrangement(); scrollWrapper.AlignHorizontal=3;
            // The wrapper centers the W-32 wide list inside the root's full width.
            scrollWrapper.addComponent(scrollArrangement,W-32,0);
            root.addComponent(scrollWrapper,0,0);
        }
    }

    // ── TabBar ─────────────────────────────────────────────────
    private void renderTabBar(Display d, int W, int H) {
        // Same 44 px strip at H-44 that handleInput hit-tests, so changing one requires changing
        // the other.
        int btY=H-44; TabBar tabBar=new TabBar(0,btY,W,44,TAB_LABELS); tabBar.activeIndex=activeTab;
        tabBar.bgColor=Theme.BG_BASE; tabBar.pillStyle=true; tabBar.render(d);
    }

    // ── Editor de alarme em Modal (label + horário com botões +/-) ──
    private void renderAlarmEditor(Display d, int W, int H) {
        // Modal centralizado 280x280
        Modal modal = new Modal(W, H, 280, 280, editingAlarmIndex>=0?"Editar Despertador":"Novo Despertador");
        // Modal decides its own centered position; the editor reads px/py back from it instead of
        // computing them.
        modal.render(d);
        int px=modal.x, py=modal.y, panelW=modal.w, panelH=modal.h;
        // Identical to the button geometry in handleAlarmEditorInput, which tests clicks against
        // these rectangles.
        int btnW=100, btnH=36, saveX=px+panelW-24-btnW, cancelX=px+24, btnY=py+panelH-49;

        Button cancelBtn = new Button(cancelX,btnY,btnW,btnH,"Cancelar",Theme.BG_GLASS,Theme.TEXT_PRIMARY);
        cancelBtn.Shape=1; cancelBtn.fontStyle=0; cancelBtn.FontSize=14;
        cancelBtn.render(d);

        Button saveBtn = new Button(saveX,btnY,btnW,btnH,"Salvar",Theme.ACCENT,new int[]{255,255,255});
        saveBtn.Shape=1; saveBtn.FontSize=14;
        saveBtn.render(d);

        // Área rolável: desenha sem translate, aplicando o offset em Y (alarmEditorScrollY)
        // dentro de um clip.
        int scrollH = panelH - 40 - 49;
        // Clips the scrollable part to py+40 .. py+40+191, between the title area and the fixed
        // buttons, so shifted content cannot overdraw them.
        d.pushClip();
        d.setClip(px, py + 40, panelW, scrollH);

        // Campo de label no topo do Modal
        if(labelEditor!=null) labelEditor.render(d);

        // ── Horário: horas : minutos ──
        // timeY aplica o offset alarmEditorScrollY para controlar o scroll vertical
        int timeY=py+135 - alarmEditorScrollY;
        // Hour and minute labels are 60 px wide at px+60 and px+160, centered over the 40 px
        // adjust buttons at px+70 and px+170.
        Label hourLbl = new Label(px+60, timeY+42, 60, String.format("%02d",editHour));
        hourLbl.fontName="Monospaced"; hourLbl.fontStyle=1; hourLbl.fontSize=42; hourLbl.color=Theme.TEXT_PRIMARY; hourLbl.TextAlignment=1;
        hourLbl.render(d);

        Label colonLbl = new Label(px+130, timeY+38, 20, ":");
        colonLbl.fontName="Monospaced"; colonLbl.fontStyle=1; colonLbl.fontSize=42; colonLbl.color=Theme.TEXT_PRIMARY; colonLbl.TextAlignment=1;
        colonLbl.render(d);

        Label minLbl = new Label(px+160, timeY+42, 60, String.format("%02d",editMinute));
        minLbl.fontName="Monospaced"; minLbl.fontStyle=1; minLbl.fontSize=42; minLbl.color=Theme.TEXT_PRIMARY; minLbl.TextAlignment=1;
        minLbl.render(d);

        int[] adjBtnBg={Theme.BG_GLASS[0]+30,Theme.BG_GLASS[1]+30,Theme.BG_GLASS[2]+30}; int[] white={255,255,255};

        // Positions pair with adjSymbols as hour +, hour -, minute +, minute -; they are only
        // drawn, and clicks are matched by coordinates in handleAlarmEditorInput.
        int[][] adjPositions = {{px+70,timeY-34},{px+70,timeY+52},{px+170,timeY-34},{px+170,timeY+52}};
        String[] adjSymbols = {"+","-","+","-"};
        for (int i=0; i<4; i++) {
            int[] pos=adjPositions[i];
            Button adj = new Button(pos[0],pos[1],40,24,adjSymbols[i],adjBtnBg,white);
            adj.Shape=1; adj.FontSize=18;
            adj.render(d);
        }

        // Restores the clip saved by pushClip before the scrollbar is drawn outside the content
        // area.
        d.popClip();

        // Desenhar barra de rolagem lateral cinza se houver conteúdo oculto
        int contentH=180; // altura do conteúdo do editor
        // With content 180 and visible 191 the second test is false, so the bar shows only while
        // the offset is positive.
        if(alarmEditorScrollY > 0 || contentH > scrollH) {
            int trackX = px + panelW - 6;
            d.setColor(40, 40, 40, 60);
            d.fillRoundRect(trackX, py + 40, 4, scrollH, 2);
            // Thumb
            float proportion = (float)scrollH/contentH;
            int thumbH = Math.max(10, (int)(scrollH * proportion));
            int maxThumbY = scrollH - thumbH;
            int maxScroll = Math.max(1, contentH - scrollH);
            int thumbY = py + 40 + (int)(( (float)alarmEditorScrollY / maxScroll ) * maxThumbY);
            d.setColor(150, 150, 150, 180);
            d.fillRoundRect(trackX, thumbY, 4, thumbH, 2);
        }
    }
}
