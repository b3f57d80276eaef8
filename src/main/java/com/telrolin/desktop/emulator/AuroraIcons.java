/*
 * Draws named icons with Java2D. draw prepares a private copy of the graphics context with
 * antialiasing, the clamped color, a translation to (x, y) and a size/24 scale, and shape then
 * picks the case for the trimmed, lowercased name. Each case builds its icon from the small
 * helpers below, which all work in 24-unit grid coordinates because the scale is applied once in
 * draw, so the 2-unit stroke grows with the icon too. Several names share a case, and any other
 * name falls to the letter-in-a-box fallback.
 */
package com.telrolin.desktop.emulator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

/**
 * AuroraIcons — ícones vetoriais do sistema, desenhados com Java2D.
 * Cada ícone é traçado numa grade de 24x24 unidades, escalada para a caixa
 * (x, y, size, size) em pixels físicos; (x, y) é o canto superior esquerdo.
 * Nomes desconhecidos (ex.: emoji dos atalhos) viram o primeiro caractere
 * dentro de um contorno arredondado. O Graphics2D recebido não é alterado.
 */
public final class AuroraIcons {

    private AuroraIcons() {}

    public static void draw(Graphics2D g, String name, int x, int y, int size, int r, int gr, int b) {
        // A null context or a size of 0 or less draws nothing.
        if (g == null || size <= 0) return;
        // Hints, color, transform and stroke are set on a copy that is disposed in finally, so the
        // caller's context keeps its own state even if drawing throws.
        Graphics2D c = (Graphics2D) g.create();
        try {
            c.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            c.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Channels are clamped to 0..255 because Color rejects values outside that range: 300
            // becomes 255 and -5 becomes 0.
            c.setColor(new Color(clamp(r), clamp(gr), clamp(b)));
            c.translate(x, y);
            // Translating before scaling keeps (x, y) in pixels. With size 48 the factor is 2, so
            // grid point (12, 12) lands at (x + 24, y + 24) and the stroke is 4 pixels wide.
            c.scale(size / 24.0, size / 24.0);
            c.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // A null name becomes empty, which no case matches, so the fallback draws a '?'.
            shape(c, name == null ? "" : name);
        } finally {
            c.dispose();
        }
    }

    private static void shape(Graphics2D c, String name) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so a name such as
        // "WIFI" still matches its case.
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "logo" -> { line(c, 3, 21, 12, 3, 21, 21); arc(c, 12, 21, 6, 20, 140); }
            case "plugged_in" -> poly(c, true, 13, 2, 5, 14, 11, 14, 10, 22, 19, 9, 13, 9, 14, 2);
            // Three arcs share the centre (12, 20), with radii 6, 11 and 16. Start 45 with extent
            // 90 covers the upper quarter, because Arc2D angles run counterclockwise from the
            // right.
            case "wifi" -> { arc(c, 12, 20, 6, 45, 90); arc(c, 12, 20, 11, 45, 90); arc(c, 12, 20, 16, 45, 90);
                dot(c, 12, 19, 1.5); }
            case "bluetooth" -> line(c, 6, 7, 17, 17, 12, 22, 12, 2, 17, 7, 6, 17);
            case "play" -> poly(c, true, 7, 4, 20, 12, 7, 20);
            case "pause" -> { box(c, 6, 4, 4, 16, 1, true); box(c, 14, 4, 4, 16, 1, true); }
            case "stop" -> box(c, 5, 5, 14, 14, 3, true);
            case "prev" -> { poly(c, true, 19, 5, 9, 12, 19, 19); box(c, 5, 5, 2.5, 14, 1, true); }
            case "next" -> { poly(c, true, 5, 5, 15, 12, 5, 19); box(c, 16.5, 5, 2.5, 14, 1, true); }
            case "search" -> magnifier(c);
            case "zoom_in" -> { magnifier(c); line(c, 10, 7, 10, 13); line(c, 7, 10, 13, 10); }
            case "zoom_out" -> { magnifier(c); line(c, 7, 10, 13, 10); }
            case "check" -> line(c, 4, 12, 9.5, 17.5, 20, 6);
            case "close" -> { line(c, 6, 6, 18, 18); line(c, 18, 6, 6, 18); }
            // Both names draw the same plus, with arms reaching 7 units from the centre.
            case "add", "plus" -> plus(c, 12, 12, 7);
            case "finance_add" -> { circle(c, 12, 12, 9); plus(c, 12, 12, 4.5); }
            case "file" -> { poly(c, false, 5, 2, 14, 2, 19, 7, 19, 22, 5, 22); line(c, 14, 2, 14, 7, 19, 7); }
            case "notes" -> { box(c, 5, 2, 14, 20, 2, false); textLines(c, 8, 16, 7, 11, 15); }
            case "journal" -> { box(c, 6, 2, 14, 20, 2, false); textLines(c, 10, 16, 7, 11, 15);
                // Adds tabs on the spine at y 6, 12 and 18.
                for (int yy = 6; yy <= 18; yy += 6) line(c, 3, yy, 7, yy); }
            case "music" -> { line(c, 9, 18, 9, 5, 20, 3, 20, 16); dot(c, 6.5, 18, 2.8); dot(c, 17.5, 16, 2.8); }
            case "shuffle" -> { line(c, 3, 7, 8, 7, 16, 17, 21, 17); line(c, 3, 17, 8, 17, 16, 7, 21, 7);
                line(c, 18, 4, 21, 7, 18, 10); line(c, 18, 14, 21, 17, 18, 20); }
            case "repeat" -> { line(c, 3, 11, 3, 7, 21, 7); line(c, 18, 4, 21, 7, 18, 10);
                line(c, 21, 13, 21, 17, 3, 17); line(c, 6, 14, 3, 17, 6, 20); }
            case "volume", "read" -> { poly(c, true, 3, 9, 7, 9, 12, 4, 12, 20, 7, 15, 3, 15);
                // Arcs from -50 with extent 100 are centred on the right side, facing away from
                // the speaker body.
                arc(c, 12, 12, 4, -50, 100); arc(c, 12, 12, 8, -50, 100); }
            case "agent" -> { box(c, 4, 8, 16, 12, 4, false); dot(c, 9, 14, 1.6); dot(c, 15, 14, 1.6);
                line(c, 12, 8, 12, 4); dot(c, 12, 3, 1.5); line(c, 2, 12, 2, 16); line(c, 22, 12, 22, 16); }
            case "folder" -> poly(c, false, 2, 5, 9, 5, 11, 8, 22, 8, 22, 20, 2, 20);
            case "download" -> { line(c, 12, 3, 12, 15); line(c, 7, 10, 12, 15, 17, 10); line(c, 4, 20, 20, 20); }
            case "upload" -> { line(c, 12, 15, 12, 3); line(c, 7, 8, 12, 3, 17, 8); line(c, 4, 20, 20, 20); }
            case "trash" -> { line(c, 3, 6, 21, 6); line(c, 9, 6, 9, 3, 15, 3, 15, 6);
                line(c, 5, 6, 6.5, 21, 17.5, 21, 19, 6); line(c, 10, 10, 10, 17); line(c, 14, 10, 14, 17); }
            case "info" -> { circle(c, 12, 12, 10); line(c, 12, 11, 12, 17); dot(c, 12, 7.5, 1.4); }
            // The negative extent runs the arc clockwise from the left, over the top and down the
            // right side to -70 degrees, forming the hook of the question mark.
            case "help" -> { circle(c, 12, 12, 10); arc(c, 12, 9.5, 3, 180, -250); line(c, 12, 12.8, 12, 14);
                dot(c, 12, 17.5, 1.4); }
            case "cpu", "hardware" -> { box(c, 5, 5, 14, 14, 2, false); box(c, 9, 9, 6, 6, 1, true);
                // p takes the values 9, 12 and 15, which draws three pins on each of the four
                // sides.
                for (int p = 9; p <= 15; p += 3) { line(c, p, 2, p, 5); line(c, p, 19, p, 22); line(c, 2, p, 5, p); line(c, 19, p, 22, p); } }
            case "save" -> { poly(c, false, 3, 3, 17, 3, 21, 7, 21, 21, 3, 21); line(c, 7, 3, 7, 8, 15, 8, 15, 3);
                box(c, 7, 13, 10, 8, 1, false); }
            case "registry", "table" -> { box(c, 2, 4, 20, 16, 2, false); line(c, 2, 9, 22, 9); line(c, 2, 14.5, 22, 14.5);
                line(c, 9, 4, 9, 20); }
            case "calculator" -> { box(c, 4, 2, 16, 20, 3, false); box(c, 7, 5, 10, 4, 1, false);
                // i % 3 picks the column and i / 3 the row, so i = 4 gives the middle key at (12,
                // 16).
                for (int i = 0; i < 9; i++) dot(c, 8 + i % 3 * 4, 12.5 + i / 3 * 3.5, 1.2); }
            case "weather" -> { arc(c, 9, 9, 4, 30, 220); line(c, 9, 1.5, 9, 2.5); line(c, 1.5, 9, 2.5, 9);
                line(c, 3.7, 3.7, 4.4, 4.4); line(c, 14.3, 3.7, 13.6, 4.4);
                line(c, 7, 21, 19, 21); arc(c, 7, 17, 4, 90, 180); arc(c, 13, 14, 6, 10, 150);
                arc(c, 19, 17, 4, 270, 130); line(c, 7, 13, 9, 13); }
            case "finance" -> { line(c, 3, 21, 21, 21); box(c, 4, 13, 4, 8, 1, false); box(c, 10, 9, 4, 12, 1, false);
                box(c, 16, 4, 4, 17, 1, false); }
            case "gallery" -> { box(c, 2, 4, 20, 16, 3, false); line(c, 3, 18, 9, 11, 14, 16, 17, 13, 21, 17);
                dot(c, 16, 8.5, 1.8); }
            case "video" -> { box(c, 2, 6, 13, 12, 3, false); poly(c, false, 15, 10.5, 22, 7, 22, 17, 15, 13.5); }
            // Two 150-degree arcs that start 180 degrees apart, each ending in an arrowhead.
            case "sync" -> { arrowArc(c, 8, 20, 150); arrowArc(c, 8, 200, 150); }
            case "settings" -> gear(c);
            case "clock" -> { circle(c, 12, 12, 10); line(c, 12, 6, 12, 12, 16, 14); }
            case "games" -> { box(c, 1.5, 6, 21, 13, 6.5, false); plus(c, 7.5, 12.5, 2.5); dot(c, 15.5, 11, 1.4);
                dot(c, 18, 14, 1.4); }
            case "activities" -> line(c, 2, 12, 6, 12, 9, 4, 15, 20, 18, 12, 22, 12);
            case "ide" -> { line(c, 8, 6, 2, 12, 8, 18); line(c, 16, 6, 22, 12, 16, 18); line(c, 14, 3, 10, 21); }
            // Uses the same column and row split as the calculator keys, so i = 3 puts the box at
            // (13, 13).
            case "others" -> { for (int i = 0; i < 4; i++) box(c, 3 + i % 2 * 10, 3 + i / 2 * 10, 8, 8, 2.5, false); }
            // A 3x3 grid of dots at 5, 12 and 19 on each axis.
            case "launchpad" -> { for (int i = 0; i < 9; i++) dot(c, 5 + i % 3 * 7, 5 + i / 3 * 7, 2.2); }
            case "terminal" -> { box(c, 2, 3, 20, 18, 3, false); line(c, 6, 9, 9.5, 12, 6, 15); line(c, 12, 15, 17, 15); }
            case "paint" -> { circle(c, 12, 12, 10); dot(c, 7.5, 10, 1.6); dot(c, 11.5, 6.5, 1.6);
                dot(c, 16.5, 8.5, 1.6); circle(c, 15, 16, 2.2); }
            case "calendar" -> { box(c, 3, 5, 18, 16, 3, false); line(c, 3, 10, 21, 10); line(c, 8, 2, 8, 7);
                line(c, 16, 2, 16, 7); for (int i = 0; i < 3; i++) dot(c, 8 + i * 4, 15, 1.2); }
            case "news" -> { box(c, 2, 3, 20, 18, 2, false); box(c, 5, 6, 6, 6, 0.5, true);
                line(c, 14, 7, 19, 7); line(c, 14, 11, 19, 11); line(c, 5, 15, 19, 15); line(c, 5, 18, 15, 18); }
            case "pc" -> { box(c, 2, 3, 20, 14, 2, false); line(c, 12, 17, 12, 21); line(c, 7, 21, 17, 21); }
            // Rows at y 5, 12 and 19, each a tick mark followed by a text line.
            case "tasks" -> { for (int yy = 5; yy <= 19; yy += 7) { line(c, 3, yy, 5, yy + 2, 8.5, yy - 1.5);
                line(c, 12, yy + 0.5, 21, yy + 0.5); } }
            case "encyclopedia" -> { box(c, 4, 2, 16, 20, 2, false); line(c, 8, 2, 8, 22); line(c, 11, 7, 17, 7);
                line(c, 11, 11, 15, 11); }
            case "eusou" -> { circle(c, 12, 8, 4.5); arc(c, 12, 23, 8.5, 10, 160); }
            case "edit" -> { poly(c, false, 3, 21, 4, 16, 16, 4, 20, 8, 8, 20); line(c, 13.5, 6.5, 17.5, 10.5); }
            case "stars" -> { sparkle(c, 10, 14, 8); sparkle(c, 19, 5, 4); }
            // Upper and lower quadratic curves meet at both corners to form the eye outline.
            case "eye" -> { Path2D p = new Path2D.Double(); p.moveTo(1.5, 12); p.quadTo(12, 1, 22.5, 12);
                p.quadTo(12, 23, 1.5, 12); c.draw(p); circle(c, 12, 12, 3.5); }
            case "hub" -> { line(c, 5, 5, 12, 12, 19, 5); line(c, 12, 12, 12, 20); dot(c, 12, 12, 3);
                circle(c, 4, 4, 2.2); circle(c, 20, 4, 2.2); circle(c, 12, 20.5, 2.2); }
            // Shield outline with a straight top and sides, closed by two curves that meet at the
            // bottom point (12, 22).
            case "security" -> { Path2D p = new Path2D.Double(); p.moveTo(12, 2); p.lineTo(20, 5); p.lineTo(20, 11);
                p.quadTo(20, 18, 12, 22); p.quadTo(4, 18, 4, 11); p.lineTo(4, 5); p.closePath(); c.draw(p);
                line(c, 8.5, 12, 11, 14.5, 15.5, 9.5); }
            default -> fallback(c, name);
        }
    }

    /** Primeiro caractere do nome (ex.: emoji de um atalho) centrado num contorno arredondado. */
    private static void fallback(Graphics2D c, String name) {
        box(c, 2, 2, 20, 20, 6, false);
        String s = name.trim();
        // codePointAt reads a whole surrogate pair, so an emoji outside the basic plane stays one
        // character. An empty name shows '?'.
        int cp = s.isEmpty() ? '?' : Character.toUpperCase(s.codePointAt(0));
        String ch = new String(Character.toChars(cp));
        // Size 12 is in grid units, which is half the icon after scaling.
        c.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        FontMetrics fm = c.getFontMetrics();
        // The glyph is centred horizontally by half the string width. The baseline sits half of
        // ascent minus descent below the middle, so with ascent 11 and descent 3 it lands at y 16.
        c.drawString(ch, 12f - fm.stringWidth(ch) / 2f, 12f + (fm.getAscent() - fm.getDescent()) / 2f);
    }

    private static void magnifier(Graphics2D c) { circle(c, 10, 10, 7); line(c, 15, 15, 21, 21); }

    /**
     * h is the half-length of each arm.
     */
    private static void plus(Graphics2D c, double cx, double cy, double h) {
        line(c, cx - h, cy, cx + h, cy);
        line(c, cx, cy - h, cx, cy + h);
    }

    private static void textLines(Graphics2D c, double x1, double x2, double... ys) {
        for (double yy : ys) line(c, x1, yy, x2, yy);
    }

    /** Arco anti-horário em torno do centro com ponta de seta no fim. */
    private static void arrowArc(Graphics2D c, double rad, double start, double extent) {
        arc(c, 12, 12, rad, start, extent);
        // t is the end angle. The end point subtracts the sine term because screen y grows
        // downward while Arc2D angles turn counterclockwise.
        double t = Math.toRadians(start + extent), cos = Math.cos(t), sin = Math.sin(t);
        // (bx, by) lies 3.5 units back from the tip along the arc's direction of travel, so the
        // head points forward. For start 20 and extent 150 the tip is at 170 degrees.
        double tx = 12 + rad * cos, ty = 12 - rad * sin, bx = tx + 3.5 * sin, by = ty + 3.5 * cos;
        // The two barbs sit 3.5 units on either side of that point along the radius, and the line
        // joins them through the tip.
        line(c, bx - 3.5 * cos, by + 3.5 * sin, tx, ty, bx + 3.5 * cos, by - 3.5 * sin);
    }

    /** Engrenagem de 8 dentes com furo central. */
    private static void gear(Graphics2D c) {
        Path2D p = new Path2D.Double();
        for (int i = 0; i < 32; i++) {
            // Vertices go in pairs: (i / 2) % 2 gives radius 10 for i = 0 and 1, 7.5 for 2 and 3,
            // and so on, so 32 vertices make 8 teeth. The -0.5 shifts every vertex back by half a
            // step.
            double a = Math.PI * 2 * (i - 0.5) / 32, rad = (i / 2) % 2 == 0 ? 10 : 7.5;
            if (i == 0) p.moveTo(12 + rad * Math.cos(a), 12 + rad * Math.sin(a));
            else p.lineTo(12 + rad * Math.cos(a), 12 + rad * Math.sin(a));
        }
        p.closePath();
        c.draw(p);
        circle(c, 12, 12, 3);
    }

    /** Brilho de quatro pontas (IA). */
    private static void sparkle(Graphics2D c, double cx, double cy, double rad) {
        Path2D p = new Path2D.Double();
        for (int i = 0; i < 8; i++) {
            // Eight points 45 degrees apart alternate between the full radius and 30 percent of
            // it, which puts tips at 0, 90, 180 and 270 degrees.
            double a = Math.PI * i / 4, d = i % 2 == 0 ? rad : rad * 0.3;
            if (i == 0) p.moveTo(cx + d * Math.cos(a), cy + d * Math.sin(a));
            else p.lineTo(cx + d * Math.cos(a), cy + d * Math.sin(a));
        }
        p.closePath();
        c.fill(p);
    }

    private static Path2D path(double[] pts) {
        Path2D p = new Path2D.Double();
        p.moveTo(pts[0], pts[1]);
        // Values are read as x, y pairs. A trailing odd value is ignored, and fewer than two
        // values throws.
        for (int i = 2; i + 1 < pts.length; i += 2) p.lineTo(pts[i], pts[i + 1]);
        return p;
    }

    /** Linha aberta por pares de pontos. */
    private static void line(Graphics2D c, double... pts) { c.draw(path(pts)); }

    /** Polígono fechado, preenchido ou só contornado. */
    private static void poly(Graphics2D c, boolean fill, double... pts) {
        Path2D p = path(pts);
        p.closePath();
        paint(c, p, fill);
    }

    private static void box(Graphics2D c, double x, double y, double w, double h, double arc, boolean fill) {
        // RoundRectangle2D takes the corner arc as a width and a height, so the radius is doubled.
        paint(c, new RoundRectangle2D.Double(x, y, w, h, arc * 2, arc * 2), fill);
    }

    private static void circle(Graphics2D c, double cx, double cy, double rad) {
        c.draw(new Ellipse2D.Double(cx - rad, cy - rad, rad * 2, rad * 2));
    }

    private static void dot(Graphics2D c, double cx, double cy, double rad) {
        c.fill(new Ellipse2D.Double(cx - rad, cy - rad, rad * 2, rad * 2));
    }

    private static void arc(Graphics2D c, double cx, double cy, double rad, double start, double extent) {
        // OPEN draws only the curve, with no chord or radius lines.
        c.draw(new Arc2D.Double(cx - rad, cy - rad, rad * 2, rad * 2, start, extent, Arc2D.OPEN));
    }

    private static void paint(Graphics2D c, Shape s, boolean fill) {
        if (fill) c.fill(s); else c.draw(s);
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
