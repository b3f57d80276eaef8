/*
 * Draws one known icon name and one other name into a 20-pixel box at (20,20) on a transparent
 * 60x60 image. For each name it checks that color and stroke are left as set and that no pixel is
 * painted outside the box.
 */
package com.telrolin.desktop.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class AuroraIconsTest {

    @Test
    void drawsKnownAndUnknownNamesInsideTheBoxAndRestoresTheGraphics() {
        for (String name : new String[]{"settings", "\uD83D\uDCC1"}) {
            BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            Stroke stroke = new BasicStroke(5f);
            g.setColor(Color.BLUE);
            g.setStroke(stroke);
            AuroraIcons.draw(g, name, 20, 20, 20, 255, 0, 0);
            assertEquals(Color.BLUE, g.getColor());
            assertSame(stroke, g.getStroke());
            int inside = 0, outside = 0;
            for (int y = 0; y < 60; y++)
                for (int x = 0; x < 60; x++)
                    if ((img.getRGB(x, y) >>> 24) != 0) {
                        // The box is widened by one pixel on each side, 19 to 40 for 20 pixels
                        // from 20, so pixels on its edge still count as inside.
                        if (x >= 19 && x <= 40 && y >= 19 && y <= 40) inside++; else outside++;
                    }
            assertTrue(inside > 20, name + " left the box empty");
            assertEquals(0, outside, name + " drew outside its box");
        }
    }
}
