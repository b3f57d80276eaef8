/*
 * Runs a small arcade with a main menu and three games: a paddle-and-ball game, a three-lane
 * racing game and a one-on-one soccer match against a computer player. A single anonymous widget
 * receives every render and input call and hands them to renderAll and updateAll, which both
 * switch on currentState. Menus and pause dialogs are real screen widgets that rebuildUI recreates
 * whenever the state or the highlighted choice changes, while each game board is painted by hand
 * on every render. Each game advances on its own wall-clock timer rather than once per input call.
 * Every state switch goes through changeState, and the init methods reset a game's fields before
 * switching, so the rebuilt UI matches them.
 */
package com.telrolin.app.games;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.IconButton;
import com.telrolin.ui.widget.layout.Panel;

import java.awt.event.KeyEvent;
import java.util.LinkedList;

public class GamesApp implements Application {

    private OperatingSystem os;
    /**
     * Each game has a playing state and a paused state. renderAll draws both the same way, so the
     * board stays visible behind the pause dialog. MENU_OPTIONS shows the settings dialog over the
     * game cards.
     */
    private enum State { MENU, MENU_OPTIONS, BALL_GAME, BALL_MENU, RACING_GAME, RACING_MENU, SOCCER_GAME, SOCCER_MENU }
    private State currentState = State.MENU;
    /**
     * Highlighted card on the main menu, from 1 to 3 in card order. It matches the digit keys '1'
     * to '3', and updateMenu wraps it at both ends.
     */
    private int selectedGame = 1;
    /**
     * Focused button in the open dialog, counted from 1. It runs 1..2 in the settings dialog and
     * 1..3 in the pause dialogs, and changeState puts it back to 1.
     */
    private int selectedMenuOption = 1;
    private int hoveredMenuItem = -1;
    /**
     * Mouse button state from the previous checkPauseClick call. It lets a click count only on the
     * press edge, so holding the button down does not pause repeatedly.
     */
    private boolean mouseWasPressed = false;

    // Ball bounce game vars
    private int paddleX, paddleY;
    /**
     * Top-left corner of the 8x8 ball in screen pixels.
     */
    private int ballX, ballY;
    /**
     * Pixels moved per ball step. Y stays at plus or minus 2, while X becomes -3..3 after each
     * paddle hit.
     */
    private int ballDirectionX, ballDirectionY;
    private int scoreUser;
    private int ballLives;
    /**
     * Minimum milliseconds between ball steps, so a smaller value means a faster ball. It is 12
     * minus twice the level, never below 1: level 1 gives 10 ms and level 5 and above give 1 or 2
     * ms.
     */
    private int ballSpeed;
    private int ballGameLevel;
    private long lastBallMoveTime;

    // Ball advanced retro effects
    private int lastMouseX = -1;
    /**
     * Counts down once per update call, not per ball step. While it is above zero the paddle and
     * ball are drawn white.
     */
    private int hitFlashFrames = 0;
    /**
     * Previous ball positions, newest first and at most 7. They are painted as a fading tail.
     */
    private LinkedList<int[]> ballTrail = new LinkedList<>();

    // Racing game vars
    private int carX, carY; // player car position
    /**
     * Pixels added to carX per 20 ms car step, kept within -10..20. Its positive part also speeds
     * up traffic, coins and road dashes.
     */
    private int carVelocity; // horizontal movement
    /**
     * One of the three lane rows 220, 255 or 290. Mouse and keys set it, and carY eases toward it.
     */
    private int laneTargetY; // target vertical position in autoscroller
    /**
     * Drawing-only offset of -2, 0 or 2 while the car changes lane. It never affects collisions.
     */
    private int carTilt; // visual vertical tilt adjustment
    /**
     * Traffic cars use the same lane rows as the player and scroll leftward from off the right
     * edge.
     */
    private int enemy1X, enemy1Y;
    private int enemy2X, enemy2Y;
    private int coinX, coinY;
    private boolean coinActive;
    private int racingScore;
    private int racingLevel;
    private int racingLives;
    /**
     * Last step times for the three racing timers. Keeping them separate lets the car run at a
     * fixed 20 ms rate while traffic speed depends on the level.
     */
    private long lastEnemy1MoveTime;
    private long lastEnemy2MoveTime;
    private long lastCarMoveTime;

    // Soccer game vars
    private int soccerPlayerX, soccerPlayerY;
    private int soccerAiX, soccerAiY;
    /**
     * The ball uses doubles so the 0.96 friction factor can slow it gradually without rounding to
     * zero at once.
     */
    private double soccerBallX, soccerBallY;
    private double soccerBallVx, soccerBallVy;
    private int soccerScoreUser;
    private int soccerScoreAi;
    private long lastSoccerMoveTime;
    /**
     * Cycles 0..39, advancing once per updateAll call in every state. Road dash scrolling
     * therefore follows the call rate rather than the clock.
     */
    private int decorOffset = 0; // scrolling modifier for racing road markings

    /**
     * Last mouse Y seen by the racing game. Lane choice by mouse happens only when this changes,
     * so keyboard lane changes are not overridden.
     */
    private int lastMouseY = -1;

    private int lastMenuMouseX = -1;
    private int lastMenuMouseY = -1;

    // UI tree
    private Screen screen;
    /**
     * Sits first in screen.components on every rebuild. It carries both drawing and input for the
     * current state, and any menu widgets are listed after it.
     */
    private Widget gameWidget;

    @Override
    public Screen getScreen() { return screen; }

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        hoveredMenuItem = -1;
        mouseWasPressed = false;

        // Anonymous widget that only forwards render and input calls to this class. It must exist
        // before buildScreen runs, because rebuildUI adds it to the screen.
        gameWidget = new Widget() {
            @Override public void render(Display display) { renderAll(display); }
            @Override public void handleInput(Input input) { updateAll(input); }
        };

        buildScreen();
    }

    /**
     * Sizes the screen from the display once, at init. The layout code in rebuildUI reads the
     * display size again on each rebuild.
     */
    private void buildScreen() {
        screen = new Screen();
        screen.Title = "Jogos";
        screen.TitleVisible = true;
        screen.BackgroundColor = new int[] { 60, 20, 10 };
        screen.Width = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();

        rebuildUI();
    }

    /**
     * Sets the first button of any new dialog as focused, then rebuilds the widgets. Without the
     * rebuild the shown widgets would still belong to the previous state.
     */
    private void changeState(State state) {
        currentState = state;
        selectedMenuOption = 1;
        rebuildUI();
    }

    /**
     * Rebuilds the widget tree from scratch on each call. The main menu gets three cards, each
     * with a panel, labels and a visible button in components, plus a full-card, label-less Button
     * in inputHandlers that shares the visible button's onClick. Pause states add a dimming
     * overlay and a three-button dialog. Playing states get only gameWidget.
     */
    private void rebuildUI() {
        // Returns early when the screen does not exist yet, which is the case before buildScreen
        // has created it.
        if (screen == null) return;
        // All three collections are emptied so repeated rebuilds do not pile up duplicate widgets
        // or click handlers.
        screen.clearComponents();
        screen.components.clear();
        screen.inputHandlers.clear();

        screen.components.add(gameWidget);

        if (currentState == State.MENU || currentState == State.MENU_OPTIONS) {
            int centerX = os.getDisplay().getWidth() / 2;
            int centerY = os.getDisplay().getHeight() / 2;

            // Responsive card layout: card width shrinks to fit the window
            int gap = 20;
            int totalAvailable = os.getDisplay().getWidth() - 40;
            // Fits three cards and two 20-pixel gaps into the width minus 40, up to 220 pixels
            // each. For a 480-pixel display: (440 - 40) / 3 = 133, so cards are 133 wide. At 800
            // pixels the result is 240, which is capped at 220.
            int cardW = Math.min(220, (totalAvailable - gap * 2) / 3);
            int cardH = 200;
            
            // Centres the whole row of cards. For width 480 with cardW 133: 240 - (399 + 40) / 2 =
            // 240 - 219 = 21.
            int startX = centerX - (cardW * 3 + gap * 2) / 2;

            // --- Card 1: Neon Bounce (Orange) ---
            int c1X = startX;
            // Cards sit 20 pixels below vertical centre, leaving room for the screen title above.
            int c1Y = centerY - cardH / 2 + 20;

            Panel p1 = new Panel(c1X, c1Y, cardW, cardH);
            p1.radius = 24;
            p1.color = selectedGame == 1 ? new int[] { 255, 100, 0 } : new int[] { 150, 40, 20 };
            p1.alpha = 255;
            p1.bordered = selectedGame == 1;

            Label l1Title = new Label(c1X + 10, c1Y + 20, cardW - 20, "NEON");
            l1Title.fontSize = 20;
            l1Title.fontStyle = java.awt.Font.BOLD;
            l1Title.color = selectedGame == 1 ? new int[] { 255, 255, 100 } : new int[] { 200, 200, 200 };
            l1Title.centered = true;

            Label l1Title2 = new Label(c1X + 10, c1Y + 45, cardW - 20, "BOUNCE");
            l1Title2.fontSize = 20;
            l1Title2.fontStyle = java.awt.Font.BOLD;
            l1Title2.color = selectedGame == 1 ? new int[] { 255, 255, 100 } : new int[] { 200, 200, 200 };
            l1Title2.centered = true;

            Label l1Desc = new Label(c1X + 10, c1Y + 80, cardW - 20, "Diversão sem fim!");
            l1Desc.fontSize = 14;
            l1Desc.color = new int[] { 255, 200, 220 };
            l1Desc.centered = true;

            Button b1 = new Button(c1X + 20, c1Y + cardH - 65, cardW - 40, 40, selectedGame == 1 ? "JOGAR" : "SELECIONAR",
                                  selectedGame == 1 ? new int[] { 255, 150, 0 } : new int[] { 150, 80, 0 },
                                  selectedGame == 1 ? new int[] { 255, 255, 255 } : new int[] { 200, 200, 200 });
            // Focus shows only in MENU, so no card button looks focused while the settings dialog
            // is open.
            b1.setFocused(selectedGame == 1 && currentState == State.MENU);
            // First click on an unselected card selects it and rebuilds the UI to restyle all
            // cards. A click on the already selected card starts that game at level 1.
            b1.onClick = () -> {
                if (selectedGame != 1) {
                    selectedGame = 1;
                    rebuildUI();
                } else {
                    initBallGame(1);
                }
            };

            // Invisible card-sized click area, placed in inputHandlers rather than components, so
            // a click anywhere on the card behaves like its button.
            Button c1Hit = new Button(c1X, c1Y, cardW, cardH, "", new int[] { 0, 0, 0 }, new int[] { 0, 0, 0 });
            c1Hit.onClick = b1.onClick;

            screen.components.add(p1);
            screen.components.add(l1Title);
            screen.components.add(l1Title2);
            screen.components.add(l1Desc);
            screen.components.add(b1);
            screen.inputHandlers.add(c1Hit);

            // --- Card 2: Neon Racing (Orange) ---
            int c2X = startX + cardW + gap;
            int c2Y = c1Y;

            Panel p2 = new Panel(c2X, c2Y, cardW, cardH);
            p2.radius = 24;
            p2.color = selectedGame == 2 ? new int[] { 255, 100, 0 } : new int[] { 150, 40, 20 };
            p2.alpha = 255;
            p2.bordered = selectedGame == 2;

            Label l2Title = new Label(c2X + 10, c2Y + 20, cardW - 20, "NEON");
            l2Title.fontSize = 20;
            l2Title.fontStyle = java.awt.Font.BOLD;
            l2Title.color = selectedGame == 2 ? new int[] { 255, 255, 100 } : new int[] { 200, 200, 200 };
            l2Title.centered = true;

            Label l2Title2 = new Label(c2X + 10, c2Y + 45, cardW - 20, "RACING");
            l2Title2.fontSize = 20;
            l2Title2.fontStyle = java.awt.Font.BOLD;
            l2Title2.color = selectedGame == 2 ? new int[] { 255, 255, 100 } : new int[] { 200, 200, 200 };
            l2Title2.centered = true;

            Label l2Desc = new Label(c2X + 10, c2Y + 80, cardW - 20, "Acelere fundo!");
            l2Desc.fontSize = 14;
            l2Desc.color = new int[] { 255, 200, 220 };
            l2Desc.centered = true;

            Button b2 = new Button(c2X + 20, c2Y + cardH - 65, cardW - 40, 40, selectedGame == 2 ? "JOGAR" : "SELECIONAR",
                                  selectedGame == 2 ? new int[] { 255, 150, 0 } : new int[] { 150, 80, 0 },
                                  selectedGame == 2 ? new int[] { 255, 255, 255 } : new int[] { 200, 200, 200 });
            b2.setFocused(selectedGame == 2 && currentState == State.MENU);
            b2.onClick = () -> {
                if (selectedGame != 2) {
                    selectedGame = 2;
                    rebuildUI();
                } else {
                    initRacingGame(1);
                }
            };

            Button c2Hit = new Button(c2X, c2Y, cardW, cardH, "", new int[] { 0, 0, 0 }, new int[] { 0, 0, 0 });
            c2Hit.onClick = b2.onClick;

            screen.components.add(p2);
            screen.components.add(l2Title);
            screen.components.add(l2Title2);
            screen.components.add(l2Desc);
            screen.components.add(b2);
            screen.inputHandlers.add(c2Hit);

            // --- Card 3: Neon Soccer (Green) ---
            int c3X = startX + 2 * cardW + 2 * gap;
            int c3Y = c1Y;

            Panel p3 = new Panel(c3X, c3Y, cardW, cardH);
            p3.radius = 24;
            p3.color = selectedGame == 3 ? new int[] { 100, 255, 100 } : new int[] { 40, 150, 40 };
            p3.alpha = 255;
            p3.bordered = selectedGame == 3;

            Label l3Title = new Label(c3X + 10, c3Y + 20, cardW - 20, "NEON");
            l3Title.fontSize = 20;
            l3Title.fontStyle = java.awt.Font.BOLD;
            l3Title.color = selectedGame == 3 ? new int[] { 200, 255, 200 } : new int[] { 200, 200, 200 };
            l3Title.centered = true;

            Label l3Title2 = new Label(c3X + 10, c3Y + 45, cardW - 20, "SOCCER");
            l3Title2.fontSize = 20;
            l3Title2.fontStyle = java.awt.Font.BOLD;
            l3Title2.color = selectedGame == 3 ? new int[] { 200, 255, 200 } : new int[] { 200, 200, 200 };
            l3Title2.centered = true;

            Label l3Desc = new Label(c3X + 10, c3Y + 80, cardW - 20, "Marque golaços!");
            l3Desc.fontSize = 14;
            l3Desc.color = new int[] { 200, 255, 200 };
            l3Desc.centered = true;

            Button b3 = new Button(c3X + 20, c3Y + cardH - 65, cardW - 40, 40, selectedGame == 3 ? "JOGAR" : "SELECIONAR",
                                  selectedGame == 3 ? new int[] { 50, 200, 50 } : new int[] { 40, 120, 40 },
                                  selectedGame == 3 ? new int[] { 255, 255, 255 } : new int[] { 200, 200, 200 });
            b3.setFocused(selectedGame == 3 && currentState == State.MENU);
            b3.onClick = () -> {
                if (selectedGame != 3) {
                    selectedGame = 3;
                    rebuildUI();
                } else {
                    initSoccerGame();
                }
            };

            Button c3Hit = new Button(c3X, c3Y, cardW, cardH, "", new int[] { 0, 0, 0 }, new int[] { 0, 0, 0 });
            c3Hit.onClick = b3.onClick;

            screen.components.add(p3);
            screen.components.add(l3Title);
            screen.components.add(l3Title2);
            screen.components.add(l3Desc);
            screen.components.add(b3);
            screen.inputHandlers.add(c3Hit);

            // Settings dialog drawn over the cards. The full-screen overlay at alpha 150 dims
            // everything behind it.
            if (currentState == State.MENU_OPTIONS) {
                Panel overlay = new Panel(0, 0, os.getDisplay().getWidth(), os.getDisplay().getHeight());
                overlay.color = new int[] { 0, 0, 0 };
                overlay.alpha = 150;
                overlay.bordered = false;

                int mw = 260;
                int mh = 180;
                // Centres the 260x180 dialog on the display.
                int mx = (os.getDisplay().getWidth() - mw) / 2;
                int my = (os.getDisplay().getHeight() - mh) / 2;

                Panel modalBg = new Panel(mx, my, mw, mh);
                modalBg.radius = 16;
                modalBg.color = new int[] { 30, 20, 50 };
                modalBg.alpha = 240;
                modalBg.bordered = true;

                Label lbl = new Label(mx, my + 20, mw, "CONFIGURAÇÕES");
                lbl.color = new int[] { 255, 255, 255 };
                lbl.fontSize = 18;
                lbl.fontStyle = java.awt.Font.BOLD;
                lbl.centered = true;

                Button btn1 = new Button(mx + 20, my + 60, mw - 40, 40, "Voltar", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
                // Focus mirrors selectedMenuOption, which updateMenuOptions changes with the arrow
                // keys.
                btn1.setFocused(selectedMenuOption == 1);
                btn1.onClick = () -> changeState(State.MENU);

                Button btn2 = new Button(mx + 20, my + 110, mw - 40, 40, "Sair do Jogo", Theme.DANGER, new int[] { 255, 255, 255 });
                btn2.setFocused(selectedMenuOption == 2);
                btn2.onClick = () -> os.exitCurrentApplication();

                screen.components.add(overlay);
                screen.components.add(modalBg);
                screen.components.add(lbl);
                screen.components.add(btn1);
                screen.components.add(btn2);
            }

        } else if (currentState == State.BALL_MENU || currentState == State.RACING_MENU || currentState == State.SOCCER_MENU) {
            Panel overlay = new Panel(0, 0, os.getDisplay().getWidth(), os.getDisplay().getHeight());
            overlay.color = new int[] { 0, 0, 0 };
            overlay.alpha = 150;
            overlay.bordered = false;

            int mw = 280;
            int mh = 220;
            int mx = (os.getDisplay().getWidth() - mw) / 2;
            int my = (os.getDisplay().getHeight() - mh) / 2;

            Panel modalBg = new Panel(mx, my, mw, mh);
            modalBg.radius = 16;
            modalBg.color = new int[] { 30, 20, 50 };
            modalBg.alpha = 240;
            modalBg.bordered = true;

            Label lbl = new Label(mx, my + 20, mw, "PAUSA");
            lbl.color = new int[] { 255, 255, 255 };
            lbl.fontSize = 18;
            lbl.fontStyle = java.awt.Font.BOLD;
            lbl.centered = true;

            // Menu Item 1
            Button btn1 = new Button(mx + 20, my + 60, mw - 40, 40, "Continuar Jogando", new int[] { 100, 200, 100 }, new int[] { 255, 255, 255 });
            btn1.setFocused(selectedMenuOption == 1);
            // Resume maps each pause state back to its own game state through changeState, leaving
            // the game's fields untouched so play continues where it stopped.
            btn1.onClick = () -> changeState(currentState == State.BALL_MENU ? State.BALL_GAME : (currentState == State.RACING_MENU ? State.RACING_GAME : State.SOCCER_GAME));

            // Menu Item 2
            Button btn2 = new Button(mx + 20, my + 110, mw - 40, 40, "Começar de Novo", Theme.BG_SURFACE, Theme.TEXT_PRIMARY);
            btn2.setFocused(selectedMenuOption == 2);
            // Restart always begins at level 1 and resets the score, through the matching init
            // method.
            btn2.onClick = () -> {
                if (currentState == State.BALL_MENU) initBallGame(1);
                else if (currentState == State.RACING_MENU) initRacingGame(1);
                else initSoccerGame();
            };

            // Menu Item 3
            Button btn3 = new Button(mx + 20, my + 160, mw - 40, 40, "Sair", Theme.DANGER, new int[] { 255, 255, 255 });
            btn3.setFocused(selectedMenuOption == 3);
            // Leaves for the main menu without resetting the game; starting it again from a card
            // reinitialises it.
            btn3.onClick = () -> changeState(State.MENU);

            screen.components.add(overlay);
            screen.components.add(modalBg);
            screen.components.add(lbl);
            screen.components.add(btn1);
            screen.components.add(btn2);
            screen.components.add(btn3);
        }
    }

    /**
     * Called once per input call on the game widget. It advances the road decoration counter and
     * hands input to the update method of the current state.
     */
    private void updateAll(Input input) {
        decorOffset = (decorOffset + 1) % 40;
        switch (currentState) {
            case MENU: updateMenu(input); break;
            case MENU_OPTIONS: updateMenuOptions(input); break;
            case BALL_GAME: updateBallGame(input); break;
            case BALL_MENU: updateBallMenu(input); break;
            case RACING_GAME: updateRacingGame(input); break;
            case RACING_MENU: updateRacingMenu(input); break;
            case SOCCER_GAME: updateSoccerGame(input); break;
            case SOCCER_MENU: updateSoccerMenu(input); break;
        }
    }

    /**
     * Paused states use their game's draw method, so the dialog widgets appear over the frozen
     * board.
     */
    private void renderAll(Display display) {
        switch (currentState) {
            case MENU:
            case MENU_OPTIONS:
                drawMainMenu(display);
                break;
            case BALL_GAME:
            case BALL_MENU:
                drawBallGameScreen(display);
                break;
            case RACING_GAME:
            case RACING_MENU:
                drawRacingGameScreen(display);
                break;
            case SOCCER_GAME:
            case SOCCER_MENU:
                drawSoccerGameScreen(display);
                break;
        }
    }

    @Override
    public void onDestroy() {}

    /**
     * Reports a click only on the frame where the mouse becomes pressed inside the pause button
     * area. That area spans x w-46..w-14 and y 16..44, matching the 32x28 panel drawn by
     * renderPauseButton. The stored state updates on every call, so a held button yields one
     * click.
     */
    private boolean checkPauseClick(Input input) {
        int w = os.getDisplay().getWidth();
        boolean pressed = input.isMousePressed();
        int mx = input.getMouseX();
        int my = input.getMouseY();
        boolean clicked = pressed && !mouseWasPressed && mx >= w - 46 && mx <= w - 14 && my >= 16 && my <= 44;
        mouseWasPressed = pressed;
        return clicked;
    }

    /**
     * Builds and paints fresh throwaway widgets each frame without registering them on the screen,
     * so clicks reach the game only through checkPauseClick. The icon sits at (w-30, 30), the
     * centre point of the panel.
     */
    private void renderPauseButton(Display display) {
        int w = display.getWidth();
        Panel bg = new Panel(w - 46, 16, 32, 28);
        bg.radius = 10;
        bg.color = new int[] { 0, 0, 0 };
        bg.alpha = 120;
        bg.bordered = false;
        bg.render(display);
        
        IconButton pauseIcon = new IconButton(w - 30, 30, 18, "pause");
        pauseIcon.color = new int[] { 255, 255, 255 };
        pauseIcon.render(display);
    }

    // ==================== MAIN MENU ====================

    private void updateMenu(Input input) {
        // Both the key and the character are taken from input on every call, so an event not
        // handled here is dropped.
        int key = input.getNextKey();
        char c = input.getNextChar();
        // Left/Up and Right/Down step the highlight with wrap-around, so 1 goes to 3 and 3 goes to
        // 1. A rebuild then restyles the cards.
        if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_UP) {
            selectedGame--;
            if (selectedGame < 1) {
                selectedGame = 3;
            }
            rebuildUI();
        } else if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_DOWN) {
            selectedGame++;
            if (selectedGame > 3) {
                selectedGame = 1;
            }
            rebuildUI();
        } else if (key == KeyEvent.VK_ESCAPE) {
            changeState(State.MENU_OPTIONS);
        } else if (c == '1' || (key == KeyEvent.VK_ENTER && selectedGame == 1)) {
            initBallGame(1);
        } else if (c == '2' || (key == KeyEvent.VK_ENTER && selectedGame == 2)) {
            initRacingGame(1);
        } else if (c == '3' || (key == KeyEvent.VK_ENTER && selectedGame == 3)) {
            initSoccerGame();
        }
    }

    /**
     * Fills the display, then draws three star layers: 100 dim 2-pixel stars, the first 50 again
     * as 3-pixel stars and the first 20 as bright 4-pixel stars. Each star's row is fixed by its
     * index. Its column is index times a constant plus elapsed time, modulo the width, so it
     * drifts right and wraps. The divisors 40, 20 and 10 give 25, 50 and 100 pixels per second.
     */
    private void drawSpaceBackground(Display display) {
        // Draw deep space background color
        display.setColor(10, 10, 30);
        display.fillRect(0, 0, display.getWidth(), display.getHeight());

        // Draw dynamic parallax stars
        int w = display.getWidth();
        int h = display.getHeight();
        long time = System.currentTimeMillis();

        for (int i = 0; i < 100; i++) {
            // First layer: extremely slow, dim background stars
            long x1 = (i * 104729 + time / 40) % w;
            int y1 = (i * 76543) % h;
            display.setColor(150, 150, 200, 120);
            display.fillRect((int)x1, y1, 2, 2);

            if (i < 50) {
                // Second layer: medium speed, medium glow stars
                long x2 = (i * 54321 + time / 20) % w;
                int y2 = (i * 98765) % h;
                display.setColor(200, 200, 255, 180);
                display.fillRect((int)x2, y2, 3, 3);
            }

            if (i < 20) {
                // Third layer: bright foreground stars, fast
                long x3 = (i * 13579 + time / 10) % w;
                int y3 = (i * 97531) % h;
                display.setColor(255, 255, 255, 255);
                display.fillRect((int)x3, y3, 4, 4);
            }
        }
    }

    /**
     * Paints only the backdrop; the cards and dialogs are screen widgets built by rebuildUI.
     */
    private void drawMainMenu(Display display) {
        drawSpaceBackground(display);
    }

    // ==================== MENU OPTIONS ====================

    private void updateMenuOptions(Input input) {
        int key = input.getNextKey();
        char c = input.getNextChar();
        if (key == KeyEvent.VK_UP) {
            selectedMenuOption--;
            if (selectedMenuOption < 1) selectedMenuOption = 2;
            rebuildUI();
        } else if (key == KeyEvent.VK_DOWN) {
            selectedMenuOption++;
            if (selectedMenuOption > 2) selectedMenuOption = 1;
            rebuildUI();
        } else if (c == '1' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 1) || key == KeyEvent.VK_ESCAPE) {
            changeState(State.MENU);
        } else if (c == '2' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 2)) {
            os.exitCurrentApplication();
        }
    }

    // ==================== BALL BOUNCE GAME ====================

    private void initBallGame(int level) {
        ballGameLevel = level;
        scoreUser = 0;
        ballLives = 3;
        paddleX = 210;
        paddleY = 280;
        ballX = 240;
        ballY = 150;
        ballDirectionX = 2;
        ballDirectionY = 2;
        // Level 1 gives 12 - 2 = 10 ms between steps; level 6 gives 0, raised to 1.
        ballSpeed = Math.max(1, 12 - level * 2);
        ballTrail.clear();
        hitFlashFrames = 0;
        lastBallMoveTime = System.currentTimeMillis();
        changeState(State.BALL_GAME);
    }

    private void updateBallGame(Input input) {
        int key = input.getNextKey();

        int mx = input.getMouseX();
        // Centres the 60-pixel paddle under the pointer by subtracting 30, clamped to 20..400. For
        // example, mouse x 100 puts the paddle at 70.
        if (mx != lastMouseX) {
            paddleX = mx - 30; // Center paddle under mouse
            if (paddleX < 20) paddleX = 20;
            if (paddleX > 400) paddleX = 400;
            lastMouseX = mx;
        }

        // Counts down on every update call, even when the ball does not move this call.
        if (hitFlashFrames > 0) hitFlashFrames--;

        // Each key event moves the paddle 16 pixels, with the same 20..400 clamp as the mouse.
        if (key == KeyEvent.VK_LEFT) {
            paddleX -= 16; // super fast, responsive
            if (paddleX < 20) paddleX = 20;
        } else if (key == KeyEvent.VK_RIGHT) {
            paddleX += 16; // super fast, responsive
            if (paddleX > 400) paddleX = 400;
        } else if (key == KeyEvent.VK_ESCAPE) {
            changeState(State.BALL_MENU);
            return;
        }

        // Checked after Escape handling; either one opens the pause dialog and skips the ball
        // step.
        if (checkPauseClick(input)) {
            changeState(State.BALL_MENU);
            return;
        }

        long now = System.currentTimeMillis();
        // At most one ball step per update call. When ballSpeed is shorter than the gap between
        // calls, the ball moves once per call whatever the level.
        if (now - lastBallMoveTime >= ballSpeed) {
            lastBallMoveTime = now;

            // Save current position to trail for dynamic glowing effect!
            ballTrail.addFirst(new int[]{ballX, ballY});
            if (ballTrail.size() > 7) {
                ballTrail.removeLast();
            }

            ballX += ballDirectionX;
            ballY += ballDirectionY;

            // Walls
            if (ballX > 450) { ballX = 450; ballDirectionX = -Math.abs(ballDirectionX); }
            if (ballX < 20) { ballX = 20; ballDirectionX = Math.abs(ballDirectionX); }
            if (ballY < 90) { ballY = 90; ballDirectionY = Math.abs(ballDirectionY); }

            // Passing y 300 costs a life and serves again from (240, 150) heading down-right with
            // the trail cleared. At zero lives the whole game restarts at level 1 with the score
            // reset.
            if (ballY > 300) {
                ballLives--;
                ballX = 240;
                ballY = 150;
                ballDirectionX = 2;
                ballDirectionY = 2;
                ballTrail.clear();
                if (ballLives <= 0) {
                    // Restart from level 1
                    initBallGame(1);
                    return;
                }
            }

            // Paddle collision
            if (ballDirectionY > 0 && ballY + 8 >= paddleY && ballY <= paddleY + 10 &&
                ballX + 8 >= paddleX && ballX <= paddleX + 60) {
                scoreUser += 10;
                ballY = paddleY - 8;
                ballDirectionY = -Math.abs(ballDirectionY);

                // Add steering based on which part of the paddle was hit!
                int hitPoint = ballX + 4 - (paddleX + 30); // distance from center of paddle
                ballDirectionX = hitPoint / 8; // deflect left/right!
                if (ballDirectionX == 0) ballDirectionX = (Math.random() > 0.5 ? 1 : -1);
                if (ballDirectionX > 3) ballDirectionX = 3;
                if (ballDirectionX < -3) ballDirectionX = -3;

                hitFlashFrames = 6;

                // Levels advance at 100 points times the level, and each hit scores 10. Level 1
                // ends after 10 hits, and level 2 at 200 points. Going past level 10 opens the
                // pause dialog instead of speeding up.
                if (scoreUser >= ballGameLevel * 100) {
                    ballGameLevel++;
                    if (ballGameLevel > 10) {
                        changeState(State.BALL_MENU);
                        return;
                    }
                    ballSpeed = Math.max(1, 12 - ballGameLevel * 2);
                }
            }
        }
    }

    /**
     * Paints the game in fixed pixel coordinates, with the board at x 10..470 and y 75..315.
     * Labels and panels are recreated and painted each frame.
     */
    private void drawBallGameScreen(Display display) {
        drawSpaceBackground(display);

        // Premium Header Scores
        String scoreText = "PONTOS: " + scoreUser + "   NÍVEL: " + ballGameLevel;
        Label s1 = new Label(16, 70, 300, scoreText);
        s1.fontName = "SansSerif";
        s1.fontStyle = java.awt.Font.BOLD;
        s1.fontSize = 14;
        s1.color = new int[] { 255, 255, 100 };
        s1.render(display);

        renderPauseButton(display);

        String failsText = "VIDAS: " + ballLives;
        int fw = display.getTextWidth(failsText);
        // Right-aligns the lives text 16 pixels from the display edge using its measured width.
        Label f1 = new Label(display.getWidth() - fw - 16, 70, 200, failsText);
        f1.fontName = "SansSerif";
        f1.fontStyle = java.awt.Font.BOLD;
        f1.fontSize = 14;
        f1.color = Theme.DANGER;
        f1.render(display);

        // Neon Border Gameboard Panels
        Panel boardPanel = new Panel(10, 75, 460, 240);
        boardPanel.radius = 16;
        boardPanel.color = new int[] { 255, 150, 0 }; // Neon Orange Border
        boardPanel.alpha = 255;
        boardPanel.bordered = false;
        boardPanel.render(display);

        Panel innerBoardPanel = new Panel(15, 80, 450, 230);
        innerBoardPanel.radius = 12;
        innerBoardPanel.color = new int[] { 40, 15, 5 };
        innerBoardPanel.alpha = 255;
        innerBoardPanel.bordered = false;
        innerBoardPanel.render(display);

        // Draw Dynamic Trail (Comet Glow Effect!)
        int trailAlpha = 150;
        for (int[] pos : ballTrail) {
            display.setColor(Theme.DANGER[0], Theme.DANGER[1], Theme.DANGER[2], trailAlpha);
            display.fillRoundRect(pos[0], pos[1], 8, 8, 4);
            trailAlpha -= 20;
            if (trailAlpha < 0) trailAlpha = 0;
        }

        // Draw Beautiful Premium Paddle with Bevels
        if (hitFlashFrames > 0) {
            display.setColor(255, 255, 255); // flash white when hit ball
            display.fillRoundRect(paddleX - 4, paddleY - 4, 68, 18, 8);
        } else {
            // Neon paddle borders
            display.setColor(255, 200, 0);
            display.fillRoundRect(paddleX - 2, paddleY - 2, 64, 14, 8);
            // Inner paddle
            display.setColor(240, 244, 255);
            display.fillRoundRect(paddleX, paddleY, 60, 10, 6);
        }

        // Draw Beautiful Ball with dynamic core
        if (hitFlashFrames > 0) {
            display.setColor(255, 255, 255);
            display.fillRoundRect(ballX - 4, ballY - 4, 16, 16, 8);
        } else {
            display.setColor(Theme.DANGER[0], Theme.DANGER[1], Theme.DANGER[2]);
            display.fillRoundRect(ballX - 2, ballY - 2, 12, 12, 6);
            display.setColor(255, 100, 100);
            display.fillRoundRect(ballX, ballY, 8, 8, 4);
        }
    }

    /**
     * Pause dialog input with three options wrapping within 1..3. Option 1 resumes without reset,
     * 2 restarts at level 1, and 3 or Escape goes back to the main menu.
     */
    private void updateBallMenu(Input input) {
        int key = input.getNextKey();
        char c = input.getNextChar();
        if (key == KeyEvent.VK_UP) {
            selectedMenuOption--;
            if (selectedMenuOption < 1) selectedMenuOption = 3;
            rebuildUI();
        } else if (key == KeyEvent.VK_DOWN) {
            selectedMenuOption++;
            if (selectedMenuOption > 3) selectedMenuOption = 1;
            rebuildUI();
        } else if (c == '1' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 1)) {
            changeState(State.BALL_GAME);
        } else if (c == '2' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 2)) {
            initBallGame(1);
        } else if (c == '3' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 3) || key == KeyEvent.VK_ESCAPE) {
            changeState(State.MENU);
        }
    }

    // ==================== RACING GAME ====================

    private void initRacingGame(int level) {
        racingLevel = level;
        racingLives = 3;

        // Place enemies off screen to the right
        enemy1X = 500;
        enemy1Y = 220; // Upper Lane
        enemy2X = 750;
        enemy2Y = 290; // Lower Lane
        coinX = 600;
        coinY = 255;
        coinActive = true;

        // Start car in Middle Lane
        carX = 30;
        laneTargetY = 255;
        carY = 255;
        carTilt = 0;
        carVelocity = 0;
        racingScore = 0;
        lastEnemy1MoveTime = System.currentTimeMillis();
        lastEnemy2MoveTime = System.currentTimeMillis();
        lastCarMoveTime = System.currentTimeMillis();
        changeState(State.RACING_GAME);
    }

    private void updateRacingGame(Input input) {
        int key = input.getNextKey();

        int my = input.getMouseY();

        // Dynamic lane selection via mouse hovering
        int targetLane = 1;
        if (my != lastMouseY) {
            if (my <= 235) targetLane = 0;
            else if (my <= 275 && my > 235) targetLane = 1;
            else targetLane = 2;
            lastMouseY = my;
            if (targetLane == 0) laneTargetY = 220;
            if (targetLane == 1) laneTargetY = 255;
            if (targetLane == 2) laneTargetY = 290;
        }

        // Keyboard lane mapper: Up/Down switch the target lane
        if (key == KeyEvent.VK_UP) {
            if (laneTargetY == 290) laneTargetY = 255;
            else if (laneTargetY == 255) laneTargetY = 220;
        } else if (key == KeyEvent.VK_DOWN) {
            if (laneTargetY == 220) laneTargetY = 255;
            else if (laneTargetY == 255) laneTargetY = 290;
        } else if (key == KeyEvent.VK_ESCAPE) {
            changeState(State.RACING_MENU);
            return;
        }

        if (checkPauseClick(input)) {
            changeState(State.RACING_MENU);
            return;
        }

        long now = System.currentTimeMillis();

        // Update Car Movement & Auto-Scrolling Racing mechanic
        if (now - lastCarMoveTime >= 20) {
            lastCarMoveTime = now;

            // Vertical Smooth Lane Interpolation / Lane Changer
            if (carY < laneTargetY) {
                carY += 6; // Swiftly Steer Down
                carTilt = 2;
                if (carY > laneTargetY) carY = laneTargetY;
            } else if (carY > laneTargetY) {
                carY -= 6; // Swiftly Steer Up
                carTilt = -2;
                if (carY < laneTargetY) carY = laneTargetY;
            } else {
                carTilt = 0; // No tilt once the car is in its lane
            }

            // Smooth horizontal acceleration and braking
            if (input.isKeyPressed(KeyEvent.VK_RIGHT)) {
                carVelocity += 2; // Accelerate faster!
            } else if (input.isKeyPressed(KeyEvent.VK_LEFT)) {
                carVelocity -= 2; // Fast interior brake or reverse
            } else {
                // Smooth friction when no key is pressed
                if (carVelocity > 0) carVelocity--;
                else if (carVelocity < 0) carVelocity++;
            }

            // Cap velocity range: Max reverse is -10, Max forward is 20
            if (carVelocity < -10) carVelocity = -10;
            if (carVelocity > 20) carVelocity = 20;

            carX += carVelocity;

            // Constrain to left and right road edges
            if (carX > 370) carX = 370; // right edge
            if (carX < 0) carX = 0; // left edge
        }

        // Milliseconds between traffic steps: level 1 gives 6, level 2 gives 4, level 3 gives 2,
        // and level 4 or higher gives 1.
        int speed = Math.max(1, 8 - racingLevel * 2);
        // Coin scrolls on the same tick as enemy 1
        boolean coinTick = now - lastEnemy1MoveTime >= speed;

        // Enemy 1 horizontal approach
        if (now - lastEnemy1MoveTime >= speed) {
            lastEnemy1MoveTime = now;
            // Traffic closes at 4 pixels per step plus a third of forward speed, using integer
            // division. Reversing adds nothing, and top speed 20 gives 4 + 6 = 10.
            enemy1X -= 4 + Math.max(0, carVelocity / 3); // Approach dynamically based on player speed
            // Once a car passes x -30 it scores 100 and respawns at 550 in a random lane. If the
            // other car shares that lane within 220 pixels, it is pushed to 250 beyond the farther
            // of the two.
            if (enemy1X < -30) {
                racingScore += 100; // Overtook successfully!
                // Spawn in a clear distance with a completely random road lane
                int lane = (int)(Math.random() * 3);
                enemy1Y = (lane == 0 ? 220 : (lane == 1 ? 255 : 290));
                enemy1X = 550;
                // Prevent spawn overlaps with enemy 2 if it is in the same lane
                if (Math.abs(enemy1X - enemy2X) < 220 && enemy1Y == enemy2Y) {
                    enemy1X = Math.max(enemy1X, enemy2X) + 250;
                }
                checkRacingLevelUp();
            }
        }

        // Enemy 2 horizontal approach
        if (now - lastEnemy2MoveTime >= speed) {
            lastEnemy2MoveTime = now;
            enemy2X -= 4 + Math.max(0, carVelocity / 3); // Approach dynamically based on player speed
            if (enemy2X < -30) {
                racingScore += 100; // Overtook successfully!
                // Spawn in a clear distance with completely random road lane
                int lane = (int)(Math.random() * 3);
                enemy2Y = (lane == 0 ? 220 : (lane == 1 ? 255 : 290));
                enemy2X = 550;
                // Prevent spawn overlaps with enemy 1 if it is in the same lane
                if (Math.abs(enemy2X - enemy1X) < 220 && enemy2Y == enemy1Y) {
                    enemy2X = Math.max(enemy2X, enemy1X) + 250;
                }
                checkRacingLevelUp();
            }
        }

        // Coin positions
        if (coinActive && coinTick) {
            coinX -= 4 + Math.max(0, carVelocity / 3);
            if (coinX < -20) {
                spawnCoin();
            }

            // Check coin collection
            if (checkRacingCollision(carX, carY, coinX, coinY, 20)) {
                racingScore += 500;
                spawnCoin();
            }
        }

        // Collision detection
        if (checkRacingCollision(carX, carY, enemy1X, enemy1Y, 26) ||
            checkRacingCollision(carX, carY, enemy2X, enemy2Y, 26)) {
            racingLives--;
            if (racingLives <= 0) {
                // Restart from level 1
                initRacingGame(1);
            } else {
                // Reset positions after crash to keep race flowing!
                enemy1X = 600;
                enemy2X = 850;
                carX = 30;
                carVelocity = 0;
            }
        }
    }

    /**
     * Places the coin 600..999 pixels in, off the right edge, in a random lane.
     */
    private void spawnCoin() {
        coinX = 600 + (int)(Math.random() * 400);
        int lane = (int)(Math.random() * 3);
        coinY = (lane == 0 ? 220 : (lane == 1 ? 255 : 290));
        coinActive = true;
    }

    /**
     * Advances one level each time the score reaches 500 times the current level. A passed car
     * adds 100 and a coin 500. Going beyond level 5 opens the pause dialog.
     */
    private void checkRacingLevelUp() {
        if (racingScore >= racingLevel * 500) {
            racingLevel++;
            if (racingLevel > 5) {
                changeState(State.RACING_MENU);
            }
        }
    }

    /**
     * Axis-aligned box overlap, with the first box fixed at 26 pixels square and the second of
     * size size2. Strict comparisons mean boxes that only touch do not count: a car at x 30 and an
     * enemy at x 56 do not collide, because 30 + 26 > 56 is false.
     */
    private boolean checkRacingCollision(int r1x, int r1y, int r2x, int r2y, int size2) {
        int size1 = 26;
        return r1x < r2x + size2 &&
               r1x + size1 > r2x &&
               r1y < r2y + size2 &&
               r1y + size1 > r2y;
    }

    /**
     * Draws a 30x16 body shifted 7 pixels down from y, inside a translucent 38x24 glow. The player
     * car faces right, with headlights on the right end. Traffic faces left, with headlights and
     * cabin toward the left.
     */
    private void drawCar(Display display, int x, int y, boolean isPlayer) {
        int w = 30; // length (horizontal)
        int h = 16; // width (vertical)
        int cy = y + 7; // vertically centered

        if (isPlayer) {
            display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 120);
        } else {
            display.setColor(Theme.DANGER[0], Theme.DANGER[1], Theme.DANGER[2], 120);
        }
        display.fillRoundRect(x - 4, cy - 4, w + 8, h + 8, 10);

        // Draw tires
        display.setColor(15, 15, 15);
        display.fillRoundRect(x + 4, cy - 2, 6, 4, 2); // top-left wheel
        display.fillRoundRect(x + 20, cy - 2, 6, 4, 2); // top-right wheel
        display.fillRoundRect(x + 4, cy + h - 2, 6, 4, 2); // bottom-left wheel
        display.fillRoundRect(x + 20, cy + h - 2, 6, 4, 2); // bottom-right wheel

        // Draw Car Body
        if (isPlayer) {
            display.setColor(255, 120, 0);
        } else {
            display.setColor(220, 50, 50);
        }
        display.fillRoundRect(x, cy, w, h, 6);

        // Draw Cab/Windshield
        display.setColor(20, 25, 35);
        int cabinX = isPlayer ? x + 12 : x + 6;
        display.fillRoundRect(cabinX, cy + 2, 12, h - 4, 4);

        // Headlights / Taillights
        if (isPlayer) {
            display.setColor(255, 255, 150); // headlights (front)
            display.fillRect(x + w - 2, cy + 2, 2, 3);
            display.fillRect(x + w - 2, cy + h - 5, 2, 3);
            display.setColor(255, 50, 50); // taillights (back)
            display.fillRect(x, cy + 2, 2, 3);
            display.fillRect(x, cy + h - 5, 2, 3);
        } else {
            display.setColor(255, 255, 150); // headlights (front)
            display.fillRect(x, cy + 2, 2, 3);
            display.fillRect(x, cy + h - 5, 2, 3);
            display.setColor(255, 50, 50); // taillights (back)
            display.fillRect(x + w - 2, cy + 2, 2, 3);
            display.fillRect(x + w - 2, cy + h - 5, 2, 3);
        }
    }

    /**
     * Paints the road at y 200..350 inside a 5-pixel frame, then road dashes, the coin, the player
     * car and traffic in that order, so traffic is drawn over the player.
     */
    private void drawRacingGameScreen(Display display) {
        drawSpaceBackground(display);

        // Header scores panel
        String racingText = "PONTOS: " + racingScore + "   NÍVEL: " + racingLevel + "   VIDAS: " + racingLives;
        Label r1 = new Label(16, 70, 400, racingText);
        r1.fontName = "SansSerif";
        r1.fontStyle = java.awt.Font.BOLD;
        r1.fontSize = 14;
        r1.color = new int[] { 255, 255, 100 };
        r1.render(display);

        renderPauseButton(display);

        // Modern racing road container frame (upper and lower walls)
        Panel gameAreaPanel = new Panel(0, 195, display.getWidth(), 160);
        gameAreaPanel.radius = 0;
        gameAreaPanel.color = new int[] { 255, 100, 100 }; // Neon outer border
        gameAreaPanel.alpha = 255;
        gameAreaPanel.bordered = false;
        gameAreaPanel.render(display);

        // Game track backdrop background with 5px border gap
        Panel roadPanel = new Panel(0, 200, display.getWidth(), 150);
        roadPanel.radius = 0;
        roadPanel.color = new int[] { 40, 15, 5 };
        roadPanel.alpha = 255;
        roadPanel.bordered = false;
        roadPanel.render(display);

        // Auto scrolling road markings velocity-sensitive
        display.setColor(255, 255, 0);
        // Dash shift is decorOffset times a speed that grows with forward velocity, modulo 60.
        // With speed 2 and decorOffset 35 the shift is 70 % 60 = 10. Starting the loop at -60
        // keeps the left edge covered after shifting.
        int decorSpeed = 2 + Math.max(0, carVelocity / 2);
        for (int i = -60; i < display.getWidth(); i += 60) {
            display.fillRect(i + (decorOffset * decorSpeed % 60), 245, 30, 4); // Top lane dashes
            display.fillRect(i + (decorOffset * decorSpeed % 60), 280, 30, 4); // Bottom lane dashes
        }
        
        if (coinActive) {
            display.setColor(255, 215, 0); // gold
            display.fillRoundRect(coinX, coinY + 4, 16, 16, 8);
            display.setColor(255, 255, 150);
            display.fillRoundRect(coinX + 4, coinY + 8, 8, 8, 4);
        }

        // Render player car
        int drawY = carY + carTilt;
        drawCar(display, carX, drawY, true);

        // Render racing traffic enemies
        drawCar(display, enemy1X, enemy1Y, false);
        drawCar(display, enemy2X, enemy2Y, false);
    }

    /**
     * Same three-option pause handling as the ball game, but it resumes, restarts or leaves the
     * racing game.
     */
    private void updateRacingMenu(Input input) {
        int key = input.getNextKey();
        char c = input.getNextChar();
        if (key == KeyEvent.VK_UP) {
            selectedMenuOption--;
            if (selectedMenuOption < 1) selectedMenuOption = 3;
            rebuildUI();
        } else if (key == KeyEvent.VK_DOWN) {
            selectedMenuOption++;
            if (selectedMenuOption > 3) selectedMenuOption = 1;
            rebuildUI();
        } else if (c == '1' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 1)) {
            changeState(State.RACING_GAME);
        } else if (c == '2' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 2)) {
            initRacingGame(1);
        } else if (c == '3' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 3) || key == KeyEvent.VK_ESCAPE) {
            changeState(State.MENU);
        }
    }

    // ==================== SOCCER GAME ====================

    private void initSoccerGame() {
        soccerPlayerX = 100;
        soccerPlayerY = 200;
        soccerAiX = 500;
        soccerAiY = 200;
        soccerBallX = 300.0;
        soccerBallY = 200.0;
        soccerBallVx = 0.0;
        soccerBallVy = 0.0;
        soccerScoreUser = 0;
        soccerScoreAi = 0;
        lastSoccerMoveTime = System.currentTimeMillis();
        changeState(State.SOCCER_GAME);
    }

    /**
     * Fixed 15 ms simulation step: player input, computer movement, ball motion with friction,
     * walls and goals, then kicks.
     */
    private void updateSoccerGame(Input input) {
        int key = input.getNextKey();

        if (key == KeyEvent.VK_ESCAPE) {
            changeState(State.SOCCER_MENU);
            return;
        }

        if (checkPauseClick(input)) {
            changeState(State.SOCCER_MENU);
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastSoccerMoveTime >= 15) {
            lastSoccerMoveTime = now;

            // Player movement
            if (input.isKeyPressed(KeyEvent.VK_UP)) soccerPlayerY -= 5;
            if (input.isKeyPressed(KeyEvent.VK_DOWN)) soccerPlayerY += 5;
            if (input.isKeyPressed(KeyEvent.VK_LEFT)) soccerPlayerX -= 5;
            if (input.isKeyPressed(KeyEvent.VK_RIGHT)) soccerPlayerX += 5;

            // Bound player to their side of half
            if (soccerPlayerX < 35) soccerPlayerX = 35;
            if (soccerPlayerX > 305) soccerPlayerX = 305;
            if (soccerPlayerY < 115) soccerPlayerY = 115;
            if (soccerPlayerY > 325) soccerPlayerY = 325;

            // AI moves slightly slower than the player
            int aiSpeed = 4; 

            // AI tracks ball Y position slowly but precisely
            if (soccerAiY < soccerBallY - 5) soccerAiY += aiSpeed;
            if (soccerAiY > soccerBallY + 5) soccerAiY -= aiSpeed;

            // AI X tracks ball when ball crosses to its half, otherwise returns to x = 450
            if (soccerBallX > 320.0) {
                if (soccerAiX > soccerBallX + 10) soccerAiX -= aiSpeed;
                if (soccerAiX < soccerBallX - 10) soccerAiX += aiSpeed;
            } else {
                if (soccerAiX > 450) soccerAiX -= aiSpeed;
                if (soccerAiX < 450) soccerAiX += aiSpeed;
            }

            // Bound AI to its side of half
            if (soccerAiX < 335) soccerAiX = 335;
            if (soccerAiX > 605) soccerAiX = 605;
            if (soccerAiY < 115) soccerAiY = 115;
            if (soccerAiY > 325) soccerAiY = 325;

            // Physics applied to Ball
            soccerBallX += soccerBallVx;
            soccerBallY += soccerBallVy;

            // Friction
            soccerBallVx *= 0.96;
            soccerBallVy *= 0.96;

            // Walls collision: keep inside court bounds (from 20 to 620, so 600 wide, center 320)
            if (soccerBallY < 108.0) {
                soccerBallY = 108.0;
                soccerBallVy = -soccerBallVy;
            }
            if (soccerBallY > 332.0) {
                soccerBallY = 332.0;
                soccerBallVy = -soccerBallVy;
            }

            // Goals: the goal mouths span Y 180 to 260
            if (soccerBallX < 28.0) {
                if (soccerBallY > 180.0 && soccerBallY < 260.0) {
                    if (soccerBallX < 10.0) {
                        soccerScoreAi++;
                        resetSoccerRound();
                    }
                } else {
                    soccerBallX = 28.0;
                    soccerBallVx = -soccerBallVx;
                }
            }
            if (soccerBallX > 612.0) {
                if (soccerBallY > 180.0 && soccerBallY < 260.0) {
                    if (soccerBallX > 630.0) {
                        soccerScoreUser++;
                        resetSoccerRound();
                    }
                } else {
                    soccerBallX = 612.0;
                    soccerBallVx = -soccerBallVx;
                }
            }

            // Player collision
            double dxP = soccerBallX - soccerPlayerX;
            double dyP = soccerBallY - soccerPlayerY;
            double distP = Math.sqrt(dxP * dxP + dyP * dyP);
            if (distP < 23.0) { // radius 15 + 8 = 23
                soccerBallVx = dxP * 0.4;
                soccerBallVy = dyP * 0.4;
                soccerBallX += soccerBallVx;
                soccerBallY += soccerBallVy;
            }

            // AI collision
            double dxA = soccerBallX - soccerAiX;
            double dyA = soccerBallY - soccerAiY;
            double distA = Math.sqrt(dxA * dxA + dyA * dyA);
            // Checked after the player kick, so when both touch the ball in one step the
            // computer's kick replaces the player's.
            if (distA < 23.0) {
                soccerBallVx = dxA * 0.4;
                soccerBallVy = dyA * 0.4;
                soccerBallX += soccerBallVx;
                soccerBallY += soccerBallVy;
            }
        }
    }

    /**
     * Puts everyone back to kickoff positions with the ball at rest, keeping both scores.
     */
    private void resetSoccerRound() {
        soccerPlayerX = 100;
        soccerPlayerY = 200;
        soccerAiX = 500;
        soccerAiY = 200;
        soccerBallX = 300.0;
        soccerBallY = 200.0;
        soccerBallVx = 0.0;
        soccerBallVy = 0.0;
    }

    /**
     * Maps the 640x360 logical field onto the display with one uniform scale and centring offsets.
     * For a 480x360 display, scale = min(0.75, 1.0) = 0.75, offsetX = 0 and offsetY = (360 - 270)
     * / 2 = 45. The pause button is drawn in unscaled screen pixels, matching checkPauseClick's
     * fixed area.
     */
    private void drawSoccerGameScreen(Display display) {
        display.setColor(10, 10, 30);
        display.fillRect(0, 0, display.getWidth(), display.getHeight());

        int w = display.getWidth();
        int h = display.getHeight();
        double scale = Math.min(w / 640.0, h / 360.0);
        int offsetX = (int)((w - 640.0 * scale) / 2.0);
        int offsetY = (int)((h - 360.0 * scale) / 2.0);

        String soccerText = "JOGADOR: " + soccerScoreUser + "     COMPUTADOR: " + soccerScoreAi;
        int statusY = offsetY + (int)(70.0 * scale);
        Label s1 = new Label(0, statusY - 10, w, soccerText);
        s1.fontName = "SansSerif";
        s1.fontStyle = java.awt.Font.BOLD;
        s1.fontSize = Math.max(12, (int)(18.0 * scale));
        s1.color = new int[] { 255, 255, 255 };
        s1.centered = true;
        s1.render(display);

        renderPauseButton(display);

        // The local class reads the effectively final scale and offsets. x and y convert logical
        // positions, and s converts sizes without an offset.
        class Mapper {
            int x(double val) { return offsetX + (int)(val * scale); }
            int y(double val) { return offsetY + (int)(val * scale); }
            int s(double val) { return (int)(val * scale); }
        }
        Mapper m = new Mapper();

        // Field Green
        display.setColor(30, 180, 80);
        // Playing area spans logical x 20..620 and y 100..340, the same bounds the physics uses.
        display.fillRect(m.x(20.0), m.y(100.0), m.s(600.0), m.s(240.0));

        // Court lines
        display.setColor(255, 255, 255);
        display.drawRect(m.x(20.0), m.y(100.0), m.s(600.0), m.s(240.0)); // boundary outline
        display.drawLine(m.x(320.0), m.y(100.0), m.x(320.0), m.y(340.0)); // half line
        display.drawOval(m.x(280.0), m.y(180.0), m.s(80.0), m.s(80.0)); // center circle

        // Left goal
        display.setColor(200, 200, 200);
        // Goals are drawn just outside the side lines, at x 10..20 and 620..630 for y 180..260,
        // matching the goal-mouth and scoring limits in updateSoccerGame.
        display.fillRect(m.x(10.0), m.y(180.0), m.s(10.0), m.s(80.0));
        // Right goal
        display.fillRect(m.x(620.0), m.y(180.0), m.s(10.0), m.s(80.0));

        // Player
        display.setColor(50, 150, 255); // nice user arcade color
        // Circles are drawn from centre minus radius, so positions stay centre points as in the
        // collision code.
        display.fillOval(m.x(soccerPlayerX - 15), m.y(soccerPlayerY - 15), m.s(30.0), m.s(30.0));
        display.setColor(255, 255, 255);
        display.fillOval(m.x(soccerPlayerX - 5), m.y(soccerPlayerY - 5), m.s(10.0), m.s(10.0));

        // AI Computer
        display.setColor(255, 50, 50); // nice computer arcade color
        display.fillOval(m.x(soccerAiX - 15), m.y(soccerAiY - 15), m.s(30.0), m.s(30.0));
        display.setColor(255, 255, 255);
        display.fillOval(m.x(soccerAiX - 5), m.y(soccerAiY - 5), m.s(10.0), m.s(10.0));

        // Soccer Ball
        display.setColor(255, 255, 100); // fun yellow ball
        display.fillOval(m.x(soccerBallX - 8.0), m.y(soccerBallY - 8.0), m.s(16.0), m.s(16.0));
        display.setColor(255, 255, 255);
        display.fillOval(m.x(soccerBallX - 5.0), m.y(soccerBallY - 5.0), m.s(10.0), m.s(10.0));
    }

    /**
     * Same three-option pause handling as the other games, but it resumes, restarts or leaves the
     * soccer match.
     */
    private void updateSoccerMenu(Input input) {
        int key = input.getNextKey();
        char c = input.getNextChar();
        if (key == KeyEvent.VK_UP) {
            selectedMenuOption--;
            if (selectedMenuOption < 1) selectedMenuOption = 3;
            rebuildUI();
        } else if (key == KeyEvent.VK_DOWN) {
            selectedMenuOption++;
            if (selectedMenuOption > 3) selectedMenuOption = 1;
            rebuildUI();
        } else if (c == '1' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 1)) {
            changeState(State.SOCCER_GAME);
        } else if (c == '2' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 2)) {
            initSoccerGame();
        } else if (c == '3' || (key == KeyEvent.VK_ENTER && selectedMenuOption == 3) || key == KeyEvent.VK_ESCAPE) {
            changeState(State.MENU);
        }
    }
}
