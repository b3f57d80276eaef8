/*
 * Drives the paint app with synthetic mouse clicks on a Swing display. It checks that a file in
 * the Abrir list opens when its first row is clicked at a point that also lies over the tab bar. A
 * 40x30 solid red PNG is written to the user's image folder first and opened from the Normal tab,
 * with the canvas pixel polled and the tab index checked. The same is then done from the Pixel Art
 * tab with a drawing this test does not write. Private fields are read by reflection.
 */
package com.telrolin.app.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.storage.DesktopStorage;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.ui.FakeDevices;
import com.telrolin.ui.widget.core.Screen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;

class PaintAppTest {

    @TempDir
    Path dir;

    /** Abrir's first rows lie where the tab bar stands: a click there opens the drawing, in Normal and in Pixel Art. */
    @Test
    void abrirOpensTheDrawingOnItsFirstRow() throws Exception {
        DesktopStorage storage = new DesktopStorage(dir.resolve("user"), dir.resolve("appdata"));
        Display display = new SwingDisplay(new Dimension(960, 640));
        OperatingSystem os = FakeDevices.os((name, a) -> name.equals("getStorage") ? storage : name.equals("getDisplay") ? display : null);
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 40, 30);
        storage.createDirectory("USUARIO/Imagem");
        try (OutputStream out = storage.writeFile("USUARIO/Imagem/arte1.png", false)) { ImageIO.write(red, "png", out); }
        PaintApp app = new PaintApp();
        app.init(os);
        Screen screen = app.getScreen();

        click(screen, display, 62, 106);   // Normal: Abrir
        click(screen, display, 300, 72);   // arte1.png, over the Pixel Art tab
        PaintCanvas canvas = (PaintCanvas) field(app, "canvas");
        long end = System.currentTimeMillis() + 5000;   // the image is read on a thread of its own
        // Pixel (5,5) lies inside the 40x30 red fill, so it turns red only once the PNG has
        // loaded; the loop fails after five seconds.
        while (canvas.canvasImage.getRGB(5, 5) != Color.RED.getRGB()) {
            assertTrue(System.currentTimeMillis() < end, "arte1.png was not opened");
            Thread.sleep(20);
        }
        assertEquals(0, field(app, "currentTab"));

        click(screen, display, 300, 70);   // the Pixel Art tab
        click(screen, display, 62, 164);   // Abrir
        click(screen, display, 150, 72);   // Coracao.draw, over the Normal tab
        // Tab index 1 means the click reached the file row rather than the Normal tab beneath it;
        // the grid cell [12][5] must then hold 0xFF0000.
        assertEquals(1, field(app, "currentTab"));
        assertEquals(0xFF0000, ((PixelCanvas) field(app, "pixelCanvas")).desenho[12][5]);
    }

    /** A press held for two frames, then released. */
    private static void click(Screen screen, Display display, int x, int y) {
        Input press = FakeDevices.mouse(x, y, true, 0);
        Input release = FakeDevices.mouse(x, y, false, 0);
        // Press is sent twice and a render comes before every input, so the screen has laid out
        // its widgets before the press and release land.
        for (Input in : new Input[]{press, press, release}) {
            screen.render(display);
            screen.handleInput(in);
        }
    }

    private static Object field(PaintApp app, String name) throws Exception {
        Field f = PaintApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }
}
