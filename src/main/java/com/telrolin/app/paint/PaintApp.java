/*
 * Runs a two-mode paint application: a freehand canvas backed by a BufferedImage sized from the
 * display, and a 30 by 20 pixel-art grid holding packed RGB ints. init creates both canvases and
 * gives each one callbacks into this class for saving, listing, opening, host import and export,
 * AI generation and exit. It then seeds example drawings and builds the screen, which must exist
 * before getScreen returns anything. Freehand drawings are stored as PNG files under
 * USUARIO/Imagem and grid drawings as comma-separated text under USUARIO/Desenhos, while host
 * transfers go through AWT file dialogs. Several callbacks run on new threads, write the shared
 * canvas fields directly, and report back through notification fields, toasts and loading flags.
 */
package com.telrolin.app.paint;

import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.core.Widget;
import com.telrolin.ui.widget.feedback.Toast;
import com.telrolin.ui.widget.feedback.TrafficLights;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Serves both as the launched application and as the receiver of free-form AI commands; nearly all
 * behaviour acts on the two canvas fields built in init.
 */
public class PaintApp implements Application, AiActionReceiver {

    /**
     * Set first thing in init; every storage, display and exit call goes through it, so no other
     * method works before init.
     */
    private OperatingSystem os;
    private PaintCanvas canvas;
    private PixelCanvas pixelCanvas;
    /**
     * 0 selects the freehand canvas and 1 the pixel grid; the tab bar reads it each frame to
     * choose the highlight and which canvas's isOpening flag gates it.
     */
    private int currentTab = 0;
    private final Toast toast = new Toast();
    /**
     * Null until buildScreen runs; processAiCommand returns early while it is null.
     */
    private Screen screen;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;

        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        // Leaves a 20 px horizontal and 200 px vertical margin, so an 800x600 display gives a
        // 780x400 image.
        int canvasW = W - 20;
        int canvasH = H - 200;
        BufferedImage image = new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        // A new ARGB image starts fully transparent, so it is painted white to give saved PNGs and
        // AI drawings an opaque background.
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, canvasW, canvasH);

        // Default brush: 4px with round caps and joins
        g2d.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // The image and its Graphics2D are handed over as shared fields; import, open and AI
        // methods below all draw through this same graphics object, so a colour or stroke set by
        // one carries into the next.
        canvas = new PaintCanvas();
        canvas.canvasImage = image;
        canvas.canvasGraphics = g2d;
        canvas.canvasW = canvasW;
        canvas.canvasH = canvasH;

        // canvas.saveFileName is read when the callback fires, not now, so a name set later by
        // openImage is the one used.
        canvas.onSave = () -> saveToGallery(canvas.saveFileName);
        canvas.onLoadFileList = this::loadFileList;
        canvas.onOpenImage = this::openImage;
        canvas.onImportFromHost = this::importFromHost;
        canvas.onExportToHost = this::exportImageToHost;
        // The prompt is stored on the canvas first because generateAiDrawing reads it from
        // canvas.aiPrompt rather than taking a parameter.
        canvas.onGenerateAi = (prompt) -> {
            canvas.aiPrompt = prompt;
            generateAiDrawing();
        };
        canvas.onExit = os::exitCurrentApplication;

        pixelCanvas = new PixelCanvas();
        pixelCanvas.onSave = this::savePixelToGallery;
        pixelCanvas.onLoadFileList = this::loadPixelFileList;
        pixelCanvas.onOpenDrawing = this::loadPixelDrawing;
        pixelCanvas.onImportFromHost = this::importPixelFromHost;
        pixelCanvas.onExportToHost = this::exportPixelToHost;
        pixelCanvas.onGenerateAi = (prompt) -> {
            pixelCanvas.aiPrompt = prompt;
            generatePixelAiDrawing();
        };
        pixelCanvas.onExit = os::exitCurrentApplication;

        // Runs before buildScreen so the example files are in storage before the pixel canvas can
        // ask for its file list.
        createExamplesIfEmpty();
        buildScreen();
    }

    /**
     * Seeds three drawings in the grid text format, but only when USUARIO/Desenhos is absent; a
     * directory that exists but is empty gets none. Each file is written in its own try, so one
     * failed write does not stop the others.
     */
    private void createExamplesIfEmpty() {
        String dir = "USUARIO/Desenhos";
        if (!os.getStorage().exists(dir)) {
            os.getStorage().createDirectory(dir);
            // Coração
            StringBuilder coracao = new StringBuilder();
            int RED = 0xFF0000;
            int WHITE = 0xFFFFFF;
            // y walks 20 rows and x 30 columns; each row becomes one line of 30 decimal values,
            // e.g. row 5 is red at x 12, 13, 16 and 17 and white elsewhere.
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 30; x++) {
                    int c = WHITE;
                    if ((y == 5 && (x == 12 || x == 13 || x == 16 || x == 17)) ||
                            (y == 6 && x >= 11 && x <= 18 && x != 15) ||
                            (y >= 7 && y <= 10 && x >= 10 && x <= 19) ||
                            (y == 11 && x >= 11 && x <= 18) ||
                            (y == 12 && x >= 12 && x <= 17) ||
                            (y == 13 && x >= 13 && x <= 16) ||
                            (y == 14 && x >= 14 && x <= 15)) {
                        c = RED;
                    }
                    // The x == 29 check drops the comma after the last column; values are appended
                    // in decimal, so white is written as 16777215.
                    coracao.append(c).append(x == 29 ? "" : ",");
                }
                coracao.append("\n");
            }
            try (OutputStream osStream = os.getStorage().writeFile(dir + "/Coracao.draw", false)) {
                osStream.write(coracao.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {}

            // Espada
            StringBuilder espada = new StringBuilder();
            int GRAY = 0x888888;
            int BROWN = 0x8B4513;
            int YELLOW = 0xFFFF00;
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 30; x++) {
                    int c = WHITE;
                    // Blade cells lie on three adjacent diagonals; for x == y + 5 the range x
                    // 10..16 covers y 5..11, e.g. (10,5) through (16,11).
                    if (x == y + 5 && x >= 10 && x <= 16) c = GRAY; // Lâmina
                    else if (x == y + 4 && x >= 11 && x <= 16) c = GRAY; // Lâmina dup
                    else if (x == y + 6 && x >= 10 && x <= 15) c = GRAY; // Lâmina dup
                    else if (x == 9 && y == 4) c = GRAY; // Ponta
                    else if ((x == 17 && y == 12) || (x == 18 && y == 13) || (x == 19 && y == 14)) c = BROWN; // Cabo
                    else if (x + y == 29 && x >= 16 && x <= 18) c = YELLOW; // Guarda
                    espada.append(c).append(x == 29 ? "" : ",");
                }
                espada.append("\n");
            }
            try (OutputStream osStream = os.getStorage().writeFile(dir + "/Espada.draw", false)) {
                osStream.write(espada.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {}

            // Smile
            StringBuilder smile = new StringBuilder();
            int BLACK = 0x000000;
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 30; x++) {
                    int c = WHITE;
                    // Squared distance from the centre (15,10); the outline keeps 49..64, i.e. a
                    // radius between 7 and 8, so (22,10) with d 49 and (15,2) with d 64 are yellow
                    // while (24,10) with d 81 stays white.
                    double d = (x - 15) * (x - 15) + (y - 10) * (y - 10);
                    if (d <= 64 && d >= 49) c = YELLOW; // contorno rosto
                    else if ((x == 12 || x == 18) && y == 7) c = BLACK; // olhos
                    else if (y == 13 && x >= 12 && x <= 18) c = BLACK; // boca
                    else if ((x == 11 || x == 19) && y == 12) c = BLACK; // canto boca
                    smile.append(c).append(x == 29 ? "" : ",");
                }
                smile.append("\n");
            }
            try (OutputStream osStream = os.getStorage().writeFile(dir + "/Smile.draw", false)) {
                osStream.write(smile.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {}
        }
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void processAiCommand(String command) {
        // Without a screen there is nowhere to place the overlay, so the command is dropped.
        if (screen == null) return;
        
        com.telrolin.ui.widget.feedback.PreloaderOverlay overlay = new com.telrolin.ui.widget.feedback.PreloaderOverlay("Processando IA", "O Paint está processando seu pedido...");
        // The preloader covers the screen until the background task replaces it with the result
        // alert or clears it on failure.
        screen.overlay = overlay;
        
        // The AI round trip runs on the shared executor so the caller is not blocked; the screen
        // overlay is then written from that worker thread.
        com.telrolin.core.config.AuroraGlobals.getExecutor().submit(() -> {
            try {
                com.telrolin.core.ai.AiChatService ai = new com.telrolin.core.ai.AiChatService(os);
                ai.setAnonymous(true);
                ai.setSystemPrompt("Você é o agente do Paint. Responda o que você faria em resposta ao comando do usuário. Se não for possível executar agora, explique que esta integração é simulada por enquanto.");
                
                com.telrolin.core.ai.AiResponse resp = ai.process(command);
                // A missing response or missing text becomes a fixed error message shown in the
                // alert instead of an exception.
                String text = resp != null && resp.fullText != null ? resp.fullText : "Erro na resposta da IA.";
                
                com.telrolin.ui.widget.feedback.AlertModalWidget alert = new com.telrolin.ui.widget.feedback.AlertModalWidget();
                alert.Title = "Resultado IA (Paint)";
                alert.Message = text;
                alert.Visible = true;
                // Dismissing the alert removes the overlay entirely and returns to the normal
                // screen.
                alert.onOk = () -> {
                    screen.overlay = null;
                };
                screen.overlay = alert;
            } catch (Exception e) {
                com.telrolin.core.util.Log.warn("AiAction", "AI processing failed", e);
                // On failure the preloader is removed with no message, so the user only sees it
                // vanish.
                screen.overlay = null;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only the freehand canvas is checked; unsaved work goes to the gallery under its current
        // name, or a timestamped one when it has none. The pixel grid is not saved here.
        if (canvas.isDirty) {
            saveToGallery(canvas.saveFileName);
        }
        // Released after the auto-save, which reads canvasImage rather than the graphics object.
        if (canvas.canvasGraphics != null) canvas.canvasGraphics.dispose();
    }

    /**
     * Sizes the screen to the whole display and leaves all component setup to switchTab(0), so the
     * app opens on the freehand tab.
     */
    private void buildScreen() {
        int W = os.getDisplay().getWidth();
        int H = os.getDisplay().getHeight();

        screen = new Screen();
        screen.Title = "Paint Studio";
        screen.TitleVisible = false;
        screen.BackgroundColor = Theme.BG_BASE;
        screen.Width = W;
        screen.Height = H;

        switchTab(0);
    }

    /**
     * Rebuilds the component list from scratch on every switch: a fresh tab bar plus only the
     * active canvas. The canvases are fields and keep their contents, so switching back shows the
     * earlier drawing.
     */
    private void switchTab(int tab) {
        currentTab = tab;
        screen.clearComponents();

        // Reads currentTab and the canvas flags on every render and input call, so it always
        // reflects the latest state without being rebuilt.
        Widget tabBar = new Widget() {
            private TrafficLights trafficLights = new TrafficLights(18, 39);

            @Override
            public void render(Display d) {
                if (currentTab == 0 ? canvas.isOpening : pixelCanvas.isOpening) return; // Abrir's modal lies over the bar
                // The title is rewritten each frame and gains " *" while the freehand drawing has
                // unsaved changes; the pixel tab never shows the marker.
                if (currentTab == 0 && canvas != null) {
                    screen.Title = "Paint Studio" + (canvas.isDirty ? " *" : "");
                } else {
                    screen.Title = "Paint Studio";
                }
                int w = d.getWidth();
                d.setColor(Theme.BG_SURFACE[0], Theme.BG_SURFACE[1], Theme.BG_SURFACE[2]);
                // The bar background spans y 24 to 84; the tab labels at y 75 sit inside it, with
                // a 2 px underline at y 82 under the active one.
                d.fillRect(0, 24, w, 60);
                
                trafficLights.render(d);
                
                d.setFont("SansSerif", 1, 14);
                d.setColor(Theme.TEXT_PRIMARY[0], Theme.TEXT_PRIMARY[1], Theme.TEXT_PRIMARY[2]);
                // Centred by subtracting half the measured text width from the middle of the
                // display.
                d.print(screen.Title, w / 2 - d.getTextWidth(screen.Title) / 2, 44);
                
                if (currentTab == 0) {
                    d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                    d.print("Normal", w / 2 - 100, 75);
                    d.fillRect(w / 2 - 100, 82, 50, 2);
                } else {
                    d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
                    d.print("Normal", w / 2 - 100, 75);
                }
                
                if (currentTab == 1) {
                    d.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                    d.print("Pixel Art", w / 2 + 30, 75);
                    d.fillRect(w / 2 + 30, 82, 65, 2);
                } else {
                    d.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2]);
                    d.print("Pixel Art", w / 2 + 30, 75);
                }
            }
            @Override
            public void handleInput(Input in) {
                if (currentTab == 0 ? canvas.isOpening : pixelCanvas.isOpening) return; // its clicks are the modal's
                if (in.isMousePressed()) {
                    int my = in.getMouseY();
                    int mx = in.getMouseX();
                    // The close button is tested before the tab rows and ends the app directly.
                    if (trafficLights.closeContains(mx, my)) {
                        os.exitCurrentApplication();
                        return;
                    }
                    int w = os.getDisplay().getWidth();
                    // Hit areas are wider than the labels: on an 800 px display x 280..380 selects
                    // Normal and x 410..520 selects Pixel Art, both for y 54..84; clicks between
                    // them do nothing.
                    if (my >= 54 && my <= 84) {
                        if (mx >= w / 2 - 120 && mx <= w / 2 - 20) {
                            // switchTab clears and rebuilds the components, this widget included,
                            // from inside its own input handler.
                            switchTab(0);
                        } else if (mx >= w / 2 + 10 && mx <= w / 2 + 120) {
                            switchTab(1);
                        }
                    }
                }
            }
        };
        screen.addComponent(tabBar, 0, 84);

        if (currentTab == 0) {
            screen.addComponent(canvas, 0, 0);
        } else {
            screen.addComponent(pixelCanvas, 0, 0);
        }
    }

    /**
     * Sends canvas.aiPrompt to the AI service on a new thread and replays the reply as drawing
     * commands onto the shared Graphics2D. isAiLoading is set before the thread starts and cleared
     * in finally, so it drops whether the reply draws, is an error, or throws.
     */
    private void generateAiDrawing() {
        canvas.isAiLoading = true;
        canvas.aiError = "";
        new Thread(() -> {
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                // The prompt embeds the live canvas size so the model's coordinates match the
                // image, e.g. 780x400 on an 800x600 display.
                ai.setSystemPrompt("Você é um agente de desenho. A tela tem tamanho " + canvas.canvasW + "x" + canvas.canvasH + ". Você pode pensar e planejar livremente, mas para desenhar deve gerar as seguintes linhas de comando (uma por linha):\n" +
                        "FILL R G B - preenche o fundo\n" +
                        "COLOR R G B - define a cor atual\n" +
                        "BRUSH SIZE - define o tamanho do pincel\n" +
                        "LINE X1 Y1 X2 Y2 - desenha uma linha\n" +
                        "CIRCLE X Y R - desenha um círculo vazio (X, Y é o centro)\n" +
                        "FCIRCLE X Y R - desenha círculo preenchido (X, Y é o centro)\n" +
                        "RECT X Y W H - desenha retângulo vazio (X,Y canto esquerdo superior)\n" +
                        "FRECT X Y W H - desenha retângulo preenchido\n" +
                        "Sempre inicie limpando a tela com FILL 255 255 255.\n" +
                        "IMPORTANTE: Calcule bem as coordenadas! Todas as formas devem caber estritamente dentro da área visível de " + canvas.canvasW + "x" + canvas.canvasH + " pixels. O desenho NÃO deve ser cortado nas bordas.");
                
                AiResponse resp = ai.process(canvas.aiPrompt);
                // A reply that contains the text Erro anywhere counts as a failure and nothing is
                // drawn.
                if (resp.fullText != null && resp.fullText.contains("Erro")) {
                    canvas.aiError = "Erro AI";
                } else if (resp.fullText != null) {
                    String[] lines = resp.fullText.split("\n");
                    for (String line : lines) {
                        String[] parts = line.trim().split(" ");
                        if (parts.length == 0) continue;
                        String cmd = parts[0].toUpperCase();
                        // Each line has its own try, so the model's free-form planning text and
                        // any malformed line are dropped without stopping the rest of the reply.
                        try {
                            if (cmd.equals("FILL") && parts.length >= 4) {
                                // Colour components are clamped to 0..255, e.g. 300 becomes 255
                                // and -5 becomes 0; coordinates and sizes are not clamped, and
                                // Graphics2D clips anything outside the image.
                                int r = Math.max(0, Math.min(255, Integer.parseInt(parts[1])));
                                int g = Math.max(0, Math.min(255, Integer.parseInt(parts[2])));
                                int b = Math.max(0, Math.min(255, Integer.parseInt(parts[3])));
                                // FILL leaves its colour as the current colour, so shapes after it
                                // use that colour until a COLOR line changes it.
                                canvas.canvasGraphics.setColor(new Color(r, g, b));
                                canvas.canvasGraphics.fillRect(0, 0, canvas.canvasW, canvas.canvasH);
                            } else if (cmd.equals("COLOR") && parts.length >= 4) {
                                int r = Math.max(0, Math.min(255, Integer.parseInt(parts[1])));
                                int g = Math.max(0, Math.min(255, Integer.parseInt(parts[2])));
                                int b = Math.max(0, Math.min(255, Integer.parseInt(parts[3])));
                                canvas.canvasGraphics.setColor(new Color(r, g, b));
                            } else if (cmd.equals("BRUSH") && parts.length >= 2) {
                                int size = Integer.parseInt(parts[1]);
                                // The new stroke stays on the shared graphics object, so it
                                // applies to every later AI line and outline.
                                canvas.canvasGraphics.setStroke(new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                            } else if (cmd.equals("LINE") && parts.length >= 5) {
                                int x1 = Integer.parseInt(parts[1]);
                                int y1 = Integer.parseInt(parts[2]);
                                int x2 = Integer.parseInt(parts[3]);
                                int y2 = Integer.parseInt(parts[4]);
                                canvas.canvasGraphics.drawLine(x1, y1, x2, y2);
                            } else if (cmd.equals("CIRCLE") && parts.length >= 4) {
                                int x = Integer.parseInt(parts[1]);
                                int y = Integer.parseInt(parts[2]);
                                int r = Integer.parseInt(parts[3]);
                                // Centre and radius become a bounding box, e.g. CIRCLE 100 50 10
                                // calls drawOval(90, 40, 20, 20).
                                canvas.canvasGraphics.drawOval(x - r, y - r, r * 2, r * 2);
                            } else if (cmd.equals("FCIRCLE") && parts.length >= 4) {
                                int x = Integer.parseInt(parts[1]);
                                int y = Integer.parseInt(parts[2]);
                                int r = Integer.parseInt(parts[3]);
                                canvas.canvasGraphics.fillOval(x - r, y - r, r * 2, r * 2);
                            } else if (cmd.equals("RECT") && parts.length >= 5) {
                                int x = Integer.parseInt(parts[1]);
                                int y = Integer.parseInt(parts[2]);
                                int w = Integer.parseInt(parts[3]);
                                int h = Integer.parseInt(parts[4]);
                                canvas.canvasGraphics.drawRect(x, y, w, h);
                            } else if (cmd.equals("FRECT") && parts.length >= 5) {
                                int x = Integer.parseInt(parts[1]);
                                int y = Integer.parseInt(parts[2]);
                                int w = Integer.parseInt(parts[3]);
                                int h = Integer.parseInt(parts[4]);
                                canvas.canvasGraphics.fillRect(x, y, w, h);
                            }
                        } catch (Exception ex) {
                            // ignora linhas malformadas
                        }
                    }
                    // The canvas is marked dirty only once the whole reply has been applied, and
                    // the notification echoes the prompt.
                    canvas.isDirty = true;
                    canvas.notificationMessage = "IA: " + canvas.aiPrompt;
                    canvas.notificationTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                com.telrolin.core.util.Log.warn("PaintApp", "AI drawing request failed", e);
                canvas.aiError = "Erro AI";
            } finally {
                canvas.isAiLoading = false;
            }
        }).start();
    }

    /**
     * Writes the whole canvas image as PNG into USUARIO/Imagem, creating the directory if needed.
     * A null or blank name becomes desenho_ plus the current time in milliseconds, and .png is
     * appended unconditionally, so "gato" becomes USUARIO/Imagem/gato.png and "gato.png" becomes
     * gato.png.png.
     */
    private void saveToGallery(String name) {
        try {
            String picturesDir = "USUARIO/Imagem";
            if (!os.getStorage().exists(picturesDir)) {
                os.getStorage().createDirectory(picturesDir);
            }
            if (name == null || name.trim().isEmpty()) {
                name = "desenho_" + System.currentTimeMillis();
            }
            String fileName = name + ".png";
            String targetPath = picturesDir + "/" + fileName;
            try (OutputStream osStream = os.getStorage().writeFile(targetPath, false)) {
                ImageIO.write(canvas.canvasImage, "png", osStream);
            }
            
            // isDirty is cleared only after the stream closes without error; on failure it stays
            // set and only a message is shown.
            canvas.isDirty = false;
            canvas.notificationMessage = "Desenho guardado!";
            canvas.notificationTime = System.currentTimeMillis();
        } catch (Exception e) {
            com.telrolin.core.util.Log.warn("PaintApp", "Failed to save drawing to gallery", e);
            canvas.notificationMessage = "Ops, não consegui salvar";
            canvas.notificationTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs on its own thread because the FileDialog blocks until the user picks a file or cancels;
     * a cancel leaves getFile null and nothing is written.
     */
    private void exportImageToHost() {
        new Thread(() -> {
            try {
                java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Exportar para o Computador", java.awt.FileDialog.SAVE);
                fd.setFile("desenho.png");
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    // The extension check ignores case, so "Foto.PNG" is kept as it is while
                    // "foto" becomes "foto.png".
                    if (!path.toLowerCase().endsWith(".png")) {
                        path += ".png";
                    }
                    java.io.File file = new java.io.File(path);
                    ImageIO.write(canvas.canvasImage, "png", file);
                    canvas.notificationMessage = "Imagem exportada!";
                    canvas.notificationTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                // Export failures are only logged; the user sees no notification.
                com.telrolin.core.util.Log.warn("PaintApp", "Failed to export image to host", e);
            }
        }).start();
    }

    /**
     * Picks an image on the host through a blocking dialog on a new thread and replaces the
     * freehand drawing with it.
     */
    private void importFromHost() {
        new Thread(() -> {
            try {
                java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Importar do Computador", java.awt.FileDialog.LOAD);
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.File(path));
                    // ImageIO.read returns null for a format it cannot decode; the canvas is then
                    // left untouched and no message is shown.
                    if (img != null) {
                        // White goes down first so transparent parts of the imported image show
                        // white rather than the old drawing.
                        canvas.canvasGraphics.setColor(Color.WHITE);
                        canvas.canvasGraphics.fillRect(0, 0, canvas.canvasW, canvas.canvasH);
                        // The image is stretched to exactly the canvas size, ignoring its aspect
                        // ratio, e.g. a 100x100 picture fills all 780x400.
                        canvas.canvasGraphics.drawImage(img, 0, 0, canvas.canvasW, canvas.canvasH, null);
                        // Marked dirty because the imported content is not yet in the gallery.
                        canvas.isDirty = true;
                        canvas.notificationMessage = "Imagem importada!";
                        canvas.notificationTime = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                com.telrolin.core.util.Log.warn("PaintApp", "Failed to import image from host", e);
                canvas.notificationMessage = "Falha ao importar";
                canvas.notificationTime = System.currentTimeMillis();
            }
        }).start();
    }

    /**
     * Rebuilds the list on the calling thread; if the directory is missing the list stays empty
     * and the directory is not created.
     */
    private void loadFileList() {
        canvas.fileList.clear();
        String picturesDir = "USUARIO/Imagem";
        if (os.getStorage().exists(picturesDir)) {
            java.util.List<String> files = os.getStorage().listDirectory(picturesDir);
            for (String f : files) {
                // The case-insensitive match lists both "a.png" and "B.PNG".
                if (f.toLowerCase().endsWith(".png")) {
                    canvas.fileList.add(f);
                }
            }
        }
    }

    /**
     * Loads a gallery PNG by name on a new thread and draws it stretched over a white-cleared
     * canvas.
     */
    private void openImage(String filename) {
        new Thread(() -> {
            try {
                String picturesDir = "USUARIO/Imagem";
                String targetPath = picturesDir + "/" + filename;
                if (os.getStorage().exists(targetPath)) {
                    try (InputStream is = os.getStorage().readFile(targetPath)) {
                        BufferedImage img = javax.imageio.ImageIO.read(is);
                        if (img != null) {
                            canvas.canvasGraphics.setColor(Color.WHITE);
                            canvas.canvasGraphics.fillRect(0, 0, canvas.canvasW, canvas.canvasH);
                            canvas.canvasGraphics.drawImage(img, 0, 0, canvas.canvasW, canvas.canvasH, null);
                            // Opened content counts as saved, and the name without its extension
                            // becomes the save target; replace drops every ".png" in the name, so
                            // "a.png" becomes "a".
                            canvas.isDirty = false;
                            canvas.saveFileName = filename.replace(".png", "");
                            canvas.notificationMessage = "Imagem aberta!";
                            canvas.notificationTime = System.currentTimeMillis();
                        }
                    }
                }
            } catch (Exception e) {
                com.telrolin.core.util.Log.warn("PaintApp", "Failed to open image", e);
                canvas.notificationMessage = "Falha ao abrir";
                canvas.notificationTime = System.currentTimeMillis();
            } finally {
                // isOpening is cleared in finally even when the file is missing or unreadable,
                // which hands rendering and input back to the tab bar.
                canvas.isOpening = false;
            }
        }).start();
    }

    /**
     * Returns the grid-drawing directory and creates it if absent, so every method below that
     * calls it may create the directory.
     */
    private String getPixelDrawingDir() {
        String dir = "USUARIO/Desenhos";
        if (!os.getStorage().exists(dir)) {
            os.getStorage().createDirectory(dir);
        }
        return dir;
    }

    /**
     * Serialises the grid row by row: the array is indexed [x][y], so the outer loop walks y over
     * 20 rows and the inner walks x over 30 columns, the layout that loadPixelDrawing reads back.
     */
    private void savePixelToGallery() {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < 20; j++) {
            for (int i = 0; i < 30; i++) {
                sb.append(pixelCanvas.desenho[i][j]).append(i == 29 ? "" : ",");
            }
            sb.append("\n");
        }
        try {
            // The current drawing file name is used as given; no extension is added here.
            String path = getPixelDrawingDir() + "/" + pixelCanvas.currentDrawingFile;
            try (OutputStream osStream = os.getStorage().writeFile(path, false)) {
                if (osStream != null) {
                    osStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            pixelCanvas.showToast("Desenho guardado!");
        } catch (Exception e) {
            com.telrolin.core.util.Log.warn("PaintApp", "Failed to save pixel drawing", e);
            pixelCanvas.showToast("Ops, não consegui salvar");
        }
    }

    /**
     * Unlike loadFileList, creates the directory when missing and copes with a null listing; only
     * names ending in .draw, in any case, are kept.
     */
    private void loadPixelFileList() {
        pixelCanvas.fileList.clear();
        String dir = getPixelDrawingDir();
        java.util.List<String> files = os.getStorage().listDirectory(dir);
        if (files != null) {
            for (String f : files) {
                if (f.toLowerCase().endsWith(".draw")) {
                    pixelCanvas.fileList.add(f);
                }
            }
        }
    }

    /**
     * Runs on the calling thread. Only the first 20 lines and 30 values per line are read; extra
     * values are ignored, missing ones keep whatever the grid held before, and unparsable cells
     * are skipped one by one.
     */
    private void loadPixelDrawing(String filename) {
        try {
            String path = getPixelDrawingDir() + "/" + filename;
            // A missing file returns without any toast.
            if (!os.getStorage().exists(path)) return;
            try (InputStream is = os.getStorage().readFile(path)) {
                if (is != null) {
                    byte[] bytes = is.readAllBytes();
                    String content = new String(bytes, StandardCharsets.UTF_8);
                    String[] lines = content.split("\n");
                    for (int j = 0; j < Math.min(20, lines.length); j++) {
                        String[] cols = lines[j].split(",");
                        for (int i = 0; i < Math.min(30, cols.length); i++) {
                            try {
                                // trim removes spaces and a trailing carriage return, so files
                                // with CRLF line endings still parse their last column.
                                pixelCanvas.desenho[i][j] = Integer.parseInt(cols[i].trim());
                            } catch (Exception e) {}
                        }
                    }
                    // Remembering the name makes the next save overwrite this same file.
                    pixelCanvas.currentDrawingFile = filename;
                    pixelCanvas.showToast("Desenho aberto!");
                }
            }
        } catch (Exception e) {
            com.telrolin.core.util.Log.warn("PaintApp", "Failed to load pixel drawing: " + filename, e);
            pixelCanvas.showToast("Falha ao abrir");
        }
    }

    /**
     * Parses a host text file with the same row, column and skip rules as loadPixelDrawing, on a
     * new thread so the dialog does not block.
     */
    private void importPixelFromHost() {
        new Thread(() -> {
            try {
                java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Importar do Computador", java.awt.FileDialog.LOAD);
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
                    String content = new String(bytes, StandardCharsets.UTF_8);
                    String[] lines = content.split("\n");
                    for (int j = 0; j < Math.min(20, lines.length); j++) {
                        String[] cols = lines[j].split(",");
                        for (int i = 0; i < Math.min(30, cols.length); i++) {
                            try {
                                pixelCanvas.desenho[i][j] = Integer.parseInt(cols[i].trim());
                            } catch (Exception e) {}
                        }
                    }
                    // Only the file name is kept, not its directory, so a later save writes into
                    // USUARIO/Desenhos under that name rather than back to the host path.
                    pixelCanvas.currentDrawingFile = fd.getFile();
                    pixelCanvas.showToast("Desenho importado!");
                }
            } catch (Exception e) {
                com.telrolin.core.util.Log.warn("PaintApp", "Failed to import pixel drawing", e);
                pixelCanvas.showToast("Falha ao importar");
            }
        }).start();
    }

    /**
     * Offers the current drawing name in the dialog and writes the same 20-line text format to the
     * chosen host path; unlike the PNG export, no extension is added.
     */
    private void exportPixelToHost() {
        new Thread(() -> {
            try {
                java.awt.FileDialog fd = new java.awt.FileDialog((java.awt.Frame) null, "Exportar para o Computador", java.awt.FileDialog.SAVE);
                fd.setFile(pixelCanvas.currentDrawingFile);
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    String path = fd.getDirectory() + fd.getFile();
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < 20; j++) {
                        for (int i = 0; i < 30; i++) {
                            sb.append(pixelCanvas.desenho[i][j]).append(i == 29 ? "" : ",");
                        }
                        sb.append("\n");
                    }
                    java.nio.file.Files.write(java.nio.file.Paths.get(path), sb.toString().getBytes(StandardCharsets.UTF_8));
                    pixelCanvas.showToast("Desenho exportado!");
                }
            } catch (Exception e) {
                com.telrolin.core.util.Log.warn("PaintApp", "Failed to export pixel drawing", e);
                pixelCanvas.showToast("Falha ao exportar");
            }
        }).start();
    }

    /**
     * Sends the grid prompt to the AI service on a new thread and applies PIXEL, FILL, RECT and
     * LINE replies straight to the grid, each command carrying its own colour; parsing, clamping
     * and per-line skipping follow the freehand version.
     */
    private void generatePixelAiDrawing() {
        pixelCanvas.isAiLoading = true;
        pixelCanvas.aiError = "";
        // Captured before the thread starts because the finally block below clears
        // pixelCanvas.aiPrompt.
        String prompt = pixelCanvas.aiPrompt;
        new Thread(() -> {
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                ai.setSystemPrompt("Você é um assistente criativo de um editor de pixel art simples. A tela tem 30 colunas (X de 0 a 29) e 20 linhas (Y de 0 a 19). Você pode pensar livremente, mas para desenhar, use os seguintes comandos (um por linha):\n" +
                        "PIXEL X Y R G B - pinta um pixel\n" +
                        "FILL R G B - preenche toda a tela\n" +
                        "RECT X Y W H R G B - preenche retângulo\n" +
                        "LINE X1 Y1 X2 Y2 R G B - desenha linha\n" +
                        "Comece usando FILL 255 255 255 para limpar a tela.\n" +
                        "IMPORTANTE: Calcule bem as coordenadas! Todas as formas devem caber estritamente dentro da grade de 30x20 pixels. O desenho NÃO deve ser cortado nas bordas.");
                
                AiResponse resp = ai.process(prompt);
                if (resp.fullText != null && resp.fullText.contains("Erro")) {
                    pixelCanvas.aiError = "Erro AI";
                } else if (resp.fullText != null) {
                    String[] lines = resp.fullText.split("\n");
                    for (String line : lines) {
                        String[] parts = line.trim().split(" ");
                        if (parts.length == 0) continue;
                        String cmd = parts[0].toUpperCase();
                        try {
                            if (cmd.equals("PIXEL") && parts.length >= 6) {
                                int x = Integer.parseInt(parts[1]);
                                int y = Integer.parseInt(parts[2]);
                                int r = Math.max(0, Math.min(255, Integer.parseInt(parts[3])));
                                int g = Math.max(0, Math.min(255, Integer.parseInt(parts[4])));
                                int b = Math.max(0, Math.min(255, Integer.parseInt(parts[5])));
                                // Out-of-range pixels are dropped instead of indexing outside the
                                // array.
                                if (x >= 0 && x < 30 && y >= 0 && y < 20) {
                                    // Packs the components as 0xRRGGBB, e.g. 255 128 0 gives
                                    // 16744448.
                                    pixelCanvas.desenho[x][y] = (r << 16) | (g << 8) | b;
                                }
                            } else if (cmd.equals("FILL") && parts.length >= 4) {
                                int r = Math.max(0, Math.min(255, Integer.parseInt(parts[1])));
                                int g = Math.max(0, Math.min(255, Integer.parseInt(parts[2])));
                                int b = Math.max(0, Math.min(255, Integer.parseInt(parts[3])));
                                int color = (r << 16) | (g << 8) | b;
                                for (int i = 0; i < 30; i++) {
                                    for (int j = 0; j < 20; j++) {
                                        pixelCanvas.desenho[i][j] = color;
                                    }
                                }
                            } else if (cmd.equals("RECT") && parts.length >= 8) {
                                int x = Integer.parseInt(parts[1]);
                                int y = Integer.parseInt(parts[2]);
                                int w = Integer.parseInt(parts[3]);
                                int h = Integer.parseInt(parts[4]);
                                int r = Math.max(0, Math.min(255, Integer.parseInt(parts[5])));
                                int g = Math.max(0, Math.min(255, Integer.parseInt(parts[6])));
                                int b = Math.max(0, Math.min(255, Integer.parseInt(parts[7])));
                                int color = (r << 16) | (g << 8) | b;
                                // Clipped to the grid with an exclusive end, e.g. x -2 with w 5
                                // fills columns 0 to 2; a zero or negative width or height fills
                                // nothing.
                                for (int i = Math.max(0, x); i < Math.min(30, x + w); i++) {
                                    for (int j = Math.max(0, y); j < Math.min(20, y + h); j++) {
                                        pixelCanvas.desenho[i][j] = color;
                                    }
                                }
                            } else if (cmd.equals("LINE") && parts.length >= 8) {
                                int x1 = Integer.parseInt(parts[1]);
                                int y1 = Integer.parseInt(parts[2]);
                                int x2 = Integer.parseInt(parts[3]);
                                int y2 = Integer.parseInt(parts[4]);
                                int r = Math.max(0, Math.min(255, Integer.parseInt(parts[5])));
                                int g = Math.max(0, Math.min(255, Integer.parseInt(parts[6])));
                                int b = Math.max(0, Math.min(255, Integer.parseInt(parts[7])));
                                int color = (r << 16) | (g << 8) | b;
                                int dx = Math.abs(x2 - x1);
                                int dy = Math.abs(y2 - y1);
                                int sx = x1 < x2 ? 1 : -1;
                                int sy = y1 < y2 ? 1 : -1;
                                // Integer line stepping driven by an error term; e.g. (0,0) to
                                // (3,1): dx 3, dy 1, err starts at 1, and the loop paints (0,0),
                                // (1,0), (2,1), (3,1).
                                int err = (dx > dy ? dx : -dy) / 2;
                                while (true) {
                                    // Each step is bounds-checked, so a line that starts or ends
                                    // off the grid still paints the part that crosses it.
                                    if (x1 >= 0 && x1 < 30 && y1 >= 0 && y1 < 20) {
                                        pixelCanvas.desenho[x1][y1] = color;
                                    }
                                    // The loop ends only on reaching the exact endpoint, after
                                    // painting it.
                                    if (x1 == x2 && y1 == y2) break;
                                    int e2 = err;
                                    if (e2 > -dx) { err -= dy; x1 += sx; }
                                    if (e2 < dy) { err += dx; y1 += sy; }
                                }
                            }
                        } catch (Exception ex) {
                            // ignora linhas malformadas
                        }
                    }
                }
            } catch (Exception e) {
                com.telrolin.core.util.Log.warn("PaintApp", "AI pixel drawing generation failed", e);
                pixelCanvas.aiError = "Erro ao gerar desenho";
            } finally {
                // Both are cleared in finally, so the loading flag drops and the prompt is emptied
                // after every attempt, successful or not.
                pixelCanvas.isAiLoading = false;
                pixelCanvas.aiPrompt = "";
            }
        }).start();
    }
}
