/*
 * Draws for a running C program, either on the system TFT screen (target 0) or on off-screen
 * images for the windows the program creates, and keeps simulated state for particles, rigid
 * bodies and a voxel height map. register() binds C library names to lambdas that evaluate the
 * argument expressions and call the instance methods through r.gfx(). Every drawing primitive goes
 * through pen(), which sets the colour on the current target and, on the first TFT draw, embeds
 * the screen in the root container with a console strip on top. From then on, mouse queries read
 * the global mouse. Camera offsets are subtracted inside the primitives, so effects built on rect
 * and line get them too.
 */
package com.telrolin.core.engine;

import com.telrolin.core.api.Input;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.core.engine.CAst.Expr;
import com.telrolin.core.hardware.VirtualTFT;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Gráficos de um programa C. O alvo 0 é a tela {@link VirtualTFT} do sistema
 * (480x320), posta no container raiz no primeiro desenho; as janelas de
 * {@code createWindow} são imagens entregues ao console. As coordenadas passam
 * pela câmera de {@code setCameraPos}.
 */
final class CGraphics {
    /**
     * FOCAL is the perspective distance: a point at depth d is scaled by FOCAL/d. GRAVITY is added
     * to vertical velocity once per step, times dt.
     */
    private static final double FOCAL = 400, GRAVITY = 0.5;
    /**
     * BODY is the side, in pixels, of every rigid body square; VOXELS is the side of the square
     * height map grid.
     */
    private static final int BODY = 20, VOXELS = 24;

    private final CRuntime r;
    /**
     * Stays null until the first draw on target 0; the mouse functions use its being non-null as
     * the sign that the TFT is in use.
     */
    private VirtualTFT tft;
    /**
     * Keyed by the id returned from createWindow; id 0 is never stored because it means the TFT.
     */
    private final Map<Integer, Graphics2D> windows = new HashMap<>();
    private final Map<Integer, int[]> sizes = new HashMap<>();
    /**
     * target 0 selects the TFT; camX and camY are subtracted from the coordinates of every
     * primitive except clear.
     */
    private int target, camX, camY;
    private final List<double[]> particles = new ArrayList<>(); // x, y, vx, vy, vida, cor
    /**
     * TreeMap so bodies are drawn in ascending id order; adding a body with an existing id
     * replaces it.
     */
    private final Map<Integer, double[]> bodies = new TreeMap<>(); // x, y, massa, restituição, vx, vy
    private int[][] voxels;

    CGraphics(CRuntime r) { this.r = r; }

    // ---- primitivas: janela atual ou TFT ----

    /** Escolhe a cor no alvo; devolve o Graphics da janela, ou null para a TFT. */
    private Graphics2D pen(int rgb) {
        // A non-zero target is always a key in windows, because setRenderTarget rejects unknown
        // ids.
        if (target != 0) {
            Graphics2D g = windows.get(target);
            // The top byte of rgb is masked off, so the colour is always opaque in the ARGB image.
            g.setColor(new Color(rgb & 0xFFFFFF));
            return g;
        }
        // Runs once per CGraphics: the first TFT draw clears the screen, embeds it when a root
        // container is set and notifies the console.
        if (tft == null) {
            tft = AuroraGlobals.TFTscreen;
            tft.clrScr();
            if (r.root != null) {
                tft.embedInContainer(r.root);
                addConsoleStrip(r.root);
            }
            r.console.onGraphicsActivated();
        }
        // Splits 0xRRGGBB into its three 0..255 channels.
        tft.setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
        return null;
    }

    /**
     * A tela cobre o console: uma faixa por cima dela mostra as últimas linhas
     * e, quando o programa espera entrada, o que está sendo digitado.
     */
    private void addConsoleStrip(JPanel root) {
        // lh is the pixel height of a strip line; rows is the most lines the strip shows.
        int lh = 16, rows = 5;
        JComponent strip = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                List<String> lines = new ArrayList<>();
                for (String l : r.console.getConsoleLines()) if (!l.isBlank()) lines.add(l);
                // Keeps the last rows-1 non-blank lines, leaving room for the input line; with 8
                // lines this is subList(4, 8), and the prompt makes a fifth.
                lines = new ArrayList<>(lines.subList(Math.max(0, lines.size() - rows + 1), lines.size()));
                boolean waiting = r.console.isWaitingForInput();
                if (waiting) lines.add("> " + r.console.getCurrentInput() + "_");
                if (lines.isEmpty()) return;
                // Bottom-aligned band: each line takes 16 px plus 8 px of margin, over a
                // translucent black background.
                int y0 = getHeight() - lines.size() * lh - 8;
                g.setColor(new Color(0, 0, 0, 170));
                g.fillRect(0, y0, getWidth(), getHeight() - y0);
                g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
                for (int i = 0; i < lines.size(); i++) {
                    g.setColor(waiting && i == lines.size() - 1 ? new Color(255, 214, 10) : new Color(235, 235, 235));
                    g.drawString(lines.get(i), 8, y0 + (i + 1) * lh);
                }
            }
        };
        // Swing changes run on the event thread; index 0 puts the strip above the screen in
        // z-order.
        SwingUtilities.invokeLater(() -> {
            root.add(strip, 0);
            new Timer(100, e -> {
                if (!strip.isDisplayable()) {
                    ((Timer) e.getSource()).stop();
                    return;
                }
                // Every 100 ms the strip is resized to the root and only the bottom 88 px
                // (rows*lh+8) are repainted. The timer stops once the strip is no longer
                // displayable.
                strip.setBounds(0, 0, root.getWidth(), root.getHeight());
                strip.repaint(0, root.getHeight() - rows * lh - 8, root.getWidth(), rows * lh + 8);
            }).start();
        });
    }

    private int width() { return target == 0 ? VirtualTFT.WIDTH : sizes.get(target)[0]; }

    private int height() { return target == 0 ? VirtualTFT.HEIGHT : sizes.get(target)[1]; }

    void clear(int rgb) {
        Graphics2D g = pen(rgb);
        // Window clear fills the whole image and ignores the camera.
        if (g != null) g.fillRect(0, 0, width(), height());
        else tft.background((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
    }

    void rect(int x, int y, int w, int h, int rgb, boolean fill) {
        Graphics2D g = pen(rgb);
        // The camera shifts the top-left corner; width and height are unchanged.
        x -= camX;
        y -= camY;
        if (g != null && fill) g.fillRect(x, y, w, h);
        else if (g != null) g.drawRect(x, y, w, h);
        else if (fill) tft.fillRect(x, y, w, h);
        else tft.drawRect(x, y, w, h);
    }

    void circle(int x, int y, int rad, int rgb, boolean fill) {
        Graphics2D g = pen(rgb);
        x -= camX;
        y -= camY;
        // Graphics ovals take a bounding box, so the centre and radius are turned into corner and
        // diameter; the TFT takes the centre and radius directly.
        if (g != null && fill) g.fillOval(x - rad, y - rad, rad * 2, rad * 2);
        else if (g != null) g.drawOval(x - rad, y - rad, rad * 2, rad * 2);
        else if (fill) tft.fillCircle(x, y, rad);
        else tft.drawCircle(x, y, rad);
    }

    void line(int x1, int y1, int x2, int y2, int rgb) {
        Graphics2D g = pen(rgb);
        if (g != null) g.drawLine(x1 - camX, y1 - camY, x2 - camX, y2 - camY);
        else tft.drawLine(x1 - camX, y1 - camY, x2 - camX, y2 - camY);
    }

    void text(int x, int y, String s, int rgb) {
        Graphics2D g = pen(rgb);
        // Graphics.drawString puts y on the baseline, so 10 is added for windows; TFT print2
        // receives the coordinates unchanged.
        if (g != null) g.drawString(s, x - camX, y - camY + 10);
        else tft.print2(s, x - camX, y - camY);
    }

    // ---- janelas ----

    int createWindow(String title, int w, int h) {
        // r.err returns the exception, which is thrown here.
        if (w <= 0 || h <= 0) throw r.err("tamanho de janela invalido");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        // Windows are never removed, so ids run 1, 2, 3 in creation order.
        int id = windows.size() + 1;
        windows.put(id, g);
        sizes.put(id, new int[]{w, h});
        // The console decides how to show the image; the image is drawn through g afterwards, so
        // whoever holds it sees later drawing.
        r.console.onWindowCreated(id, title, w, h, img);
        return id;
    }

    void setRenderTarget(int id) {
        if (id != 0 && !windows.containsKey(id)) throw r.err("a janela " + id + " nao existe");
        target = id;
    }

    // ---- efeitos ----

    /** Cubo em arame girado no eixo Y (graus), com perspectiva. */
    void cube(double cx, double cy, double cz, double size, double angle, int rgb) {
        // c and s rotate about the Y axis; h is half the side.
        double c = Math.cos(Math.toRadians(angle)), s = Math.sin(Math.toRadians(angle)), h = size / 2;
        int[][] p = new int[8][];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the sign of x, bit 1 of y and bit 2 of z, which gives the 8
            // corners.
            double x = (i & 1) == 0 ? -h : h, y = (i & 2) == 0 ? -h : h, z = (i & 4) == 0 ? -h : h;
            // Rotated z is x*s + z*c, pushed back by FOCAL and cz.
            double depth = FOCAL + x * s + z * c + cz;
            // If any corner is closer than depth 1, the whole cube is skipped.
            if (depth < 1) return;
            double k = FOCAL / depth;
            // Example: angle 0, size 100, cz 0: corner (-50, -50, -50) has depth 350, k about
            // 1.143, so screen x is cx - 57.
            p[i] = new int[]{(int) Math.round(cx + (x * c - z * s) * k), (int) Math.round(cy + y * k)};
        }
        // Each corner links to the corner that differs in one clear bit, giving 12 edges.
        for (int i = 0; i < 8; i++)
            for (int b = 1; b < 8; b <<= 1)
                if ((i & b) == 0) line(p[i][0], p[i][1], p[i | b][0], p[i | b][1], rgb);
    }

    void emitParticles(double x, double y, int rgb, int n) {
        for (int i = 0; i < n; i++) {
            // Random direction and speed 1 to 4; the -1 biases vy upward, since screen y grows
            // downward.
            double a = r.rng.nextDouble() * 2 * Math.PI, sp = 1 + r.rng.nextDouble() * 3;
            particles.add(new double[]{x, y, Math.cos(a) * sp, Math.sin(a) * sp - 1, 1, rgb});
        }
    }

    /** Move as partículas (inércia e gravidade), apaga aos poucos e desenha. */
    void drawParticles() {
        for (Iterator<double[]> it = particles.iterator(); it.hasNext(); ) {
            double[] p = it.next();
            p[0] += p[2];
            p[1] += p[3];
            // Gravity adds 0.1 to vy per call, and life drops by 0.02, so a particle lasts about
            // 50 calls.
            p[3] += 0.1;
            p[4] -= 0.02;
            if (p[4] <= 0) it.remove();
            else rect((int) p[0], (int) p[1], 3, 3, shade((int) p[5], p[4], 0), true);
        }
    }

    /**
     * Multiplies each channel by k, adds add and caps it at 255; for example, channel 0x80 with k
     * 0.5 gives 0x40.
     */
    private static int shade(int rgb, double k, double add) {
        int out = 0;
        for (int sh = 16; sh >= 0; sh -= 8) out = (out << 8) | (int) Math.min(255, ((rgb >> sh) & 255) * k + add);
        return out;
    }

    /** Esfera com luz difusa e brilho calculados pixel a pixel. */
    void sphere(double cx, double cy, double cz, double rad, int rgb, double lx, double ly, double lz) {
        double len = Math.sqrt(lx * lx + ly * ly + lz * lz);
        // A zero light vector becomes (0, 0, 1), which avoids dividing by zero.
        if (len == 0) { lz = 1; len = 1; }
        lx /= len; ly /= len; lz /= len;
        // Projected radius: rad 50 gives 50 at cz 0 and 25 at cz 400; the max keeps the divisor at
        // least 1.
        int rr = (int) (rad * FOCAL / Math.max(1, FOCAL + cz));
        for (int dy = -rr; dy <= rr; dy++) {
            CRuntime.tick();
            for (int dx = -rr; dx <= rr; dx++) {
                double d2 = dx * dx + dy * dy;
                if (d2 > (double) rr * rr) continue;
                // Unit surface normal at the pixel, with nz taken from the sphere equation.
                double nx = dx / (double) rr, ny = dy / (double) rr, nz = Math.sqrt(Math.max(0, 1 - nx * nx - ny * ny));
                double diff = Math.max(0, nx * lx + ny * ly + nz * lz);
                // 2*diff*nz - lz is the z component of the light reflected about the normal, which
                // is how much it points at the viewer; the power of 24 makes a tight highlight.
                double spec = diff > 0 ? Math.pow(Math.max(0, 2 * diff * nz - lz), 24) : 0;
                // Each pixel is a 1x1 rect, so the camera applies; 0.15 is the ambient floor.
                rect((int) cx + dx, (int) cy + dy, 1, 1, shade(rgb, 0.15 + 0.85 * diff, 255 * spec * 0.6), true);
            }
        }
    }

    /** Mapa de alturas por ruído de valor (grade grossa interpolada) a partir da semente. */
    void generateVoxelWorld(double seed) {
        // The seed's bit pattern drives Random, so the same seed gives the same map.
        Random g = new Random(Double.doubleToLongBits(seed));
        // 24/6+2 = 6 cells; x/6 is at most 3.83, so ix+1 stays within the grid.
        int cells = VOXELS / 6 + 2;
        double[][] coarse = new double[cells][cells];
        for (double[] row : coarse) for (int j = 0; j < cells; j++) row[j] = g.nextDouble();
        voxels = new int[VOXELS][VOXELS];
        for (int x = 0; x < VOXELS; x++)
            for (int z = 0; z < VOXELS; z++) {
                // Fractional position inside a coarse cell; for example, x = 8 gives ix 1 and tx
                // 0.333.
                double fx = x / 6.0, fz = z / 6.0, tx = fx - (int) fx, tz = fz - (int) fz;
                int ix = (int) fx, iz = (int) fz;
                double top = coarse[ix][iz] * (1 - tx) + coarse[ix + 1][iz] * tx;
                double bottom = coarse[ix][iz + 1] * (1 - tx) + coarse[ix + 1][iz + 1] * tx;
                // The interpolated value lies in [0, 1), so heights range from 1 to 9.
                voxels[x][z] = 1 + (int) ((top * (1 - tz) + bottom * tz) * 9);
            }
    }

    /** Colunas do mapa em projeção isométrica, de trás para a frente (sem mapa, gera o da semente 0). */
    void drawVoxelWorld() {
        if (voxels == null) generateVoxelWorld(0);
        // t is the tile size in pixels; ox centres the map horizontally.
        int t = 6, ox = width() / 2 - t, oy = 60;
        // x and z ascend, so x+z grows and columns nearer the viewer are drawn over farther ones.
        for (int x = 0; x < VOXELS; x++)
            for (int z = 0; z < VOXELS; z++) {
                // Screen x moves right with x and left with z; top rises by h*t/2. For example, x
                // = z = 0 with h = 5 gives top 45.
                int h = voxels[x][z], sx = ox + (x - z) * t, top = oy + (x + z) * t / 2 - h * t / 2;
                // Colour bands by height: at most 2, exactly 3, 4 to 6, 7 to 8, and 9.
                int c = h <= 2 ? 0x2060C0 : h == 3 ? 0xD8C878 : h <= 6 ? 0x3CA03C : h <= 8 ? 0x808080 : 0xF0F0F0;
                // The side face is drawn 0.6 times darker below the top face.
                rect(sx, top + t / 2, 2 * t, h * t / 2 + t / 2, shade(c, 0.6, 0), true);
                rect(sx, top, 2 * t, t, c, true);
            }
    }

    void addRigidBody(int id, double x, double y, double mass, double rest, double vx, double vy) {
        // Mass has a floor of 0.001, which keeps the divisions in collide finite.
        bodies.put(id, new double[]{x, y, Math.max(0.001, mass), rest, vx, vy});
    }

    /** Gravidade, paredes, colisões AABB entre os corpos; depois desenha cada corpo. */
    void stepPhysics(double dt) {
        int w = width(), h = height();
        List<double[]> list = new ArrayList<>(bodies.values());
        for (double[] b : list) {
            b[5] += GRAVITY * dt;
            b[0] += b[4] * dt;
            b[1] += b[5] * dt;
            // Floor bounce reverses vy, scaled by restitution; there is no ceiling check.
            if (b[1] + BODY > h) { b[1] = h - BODY; b[5] = -b[5] * b[3]; }
            if (b[0] < 0) { b[0] = 0; b[4] = -b[4] * b[3]; }
            if (b[0] + BODY > w) { b[0] = w - BODY; b[4] = -b[4] * b[3]; }
        }
        // Each pair is tested once, after all bodies have moved.
        for (int i = 0; i < list.size(); i++)
            for (int j = i + 1; j < list.size(); j++) collide(list.get(i), list.get(j));
        for (Map.Entry<Integer, double[]> e : bodies.entrySet())
            rect((int) e.getValue()[0], (int) e.getValue()[1], BODY, BODY, Color.HSBtoRGB(e.getKey() * 0.17f, 0.7f, 0.95f), true);
    }

    private static void collide(double[] a, double[] b) {
        // Overlap on each axis for two squares of side BODY; zero or less means no contact.
        double ox = BODY - Math.abs(a[0] - b[0]), oy = BODY - Math.abs(a[1] - b[1]);
        if (ox <= 0 || oy <= 0) return;
        // ax indexes position (0 = x, 1 = y); v = ax + 4 indexes the matching velocity.
        int ax = ox < oy ? 0 : 1, v = ax + 4; // eixo de menor sobreposição e sua velocidade
        double dir = Math.signum(b[ax] - a[ax]), over = ax == 0 ? ox : oy, m = a[2] + b[2];
        if (dir == 0) dir = 1;
        // Separation is split by the other body's mass share: masses 1 and 3 with overlap 8 move a
        // by 6 and b by 2.
        a[ax] -= dir * over * b[2] / m;
        b[ax] += dir * over * a[2] / m;
        // A relative velocity along dir that is not negative means the bodies are separating, so
        // no impulse is applied.
        if ((b[v] - a[v]) * dir >= 0) return; // já se afastando
        double e = Math.min(a[3], b[3]), p = a[2] * a[v] + b[2] * b[v], va = a[v];
        // One-dimensional collision with the smaller restitution e and momentum p; with e = 1 and
        // equal masses, the velocities swap.
        a[v] = (p + b[2] * e * (b[v] - va)) / m;
        b[v] = (p + a[2] * e * (va - b[v])) / m;
    }

    // ---- entrada ----

    private Input input() { return r.console.getInput(); }

    /**
     * Once the TFT is active, the global mouse is read; otherwise the console's Input is used, or
     * 0 when there is none.
     */
    int mouseX() { return tft != null ? AuroraGlobals.getMouse().x : input() != null ? input().getMouseX() : 0; }

    int mouseY() { return tft != null ? AuroraGlobals.getMouse().y : input() != null ? input().getMouseY() : 0; }

    boolean mousePressed() { return tft != null ? AuroraGlobals.getMouse().leftPressed : input() != null && input().isMousePressed(); }

    boolean keyPressed(int code) { return input() != null && input().isKeyPressed(code); }

    // ---- tabela ----

    private static int i(CRuntime r, Expr[] a, int k) { return (int) a[k].l(r); }

    private static double f(CRuntime r, Expr[] a, int k) { return a[k].d(r); }

    /**
     * Each definition gives a name, a return type, the number of arguments its lambda reads, and
     * the lambda; void functions return 0.
     */
    static void register() {
        CLibrary.define("clearScreen", CType.V, 1, (r, a) -> { r.gfx().clear(i(r, a, 0)); return 0; });
        CLibrary.define("drawRect", CType.V, 5, (r, a) -> { r.gfx().rect(i(r, a, 0), i(r, a, 1), i(r, a, 2), i(r, a, 3), i(r, a, 4), false); return 0; });
        CLibrary.define("fillRect", CType.V, 5, (r, a) -> { r.gfx().rect(i(r, a, 0), i(r, a, 1), i(r, a, 2), i(r, a, 3), i(r, a, 4), true); return 0; });
        CLibrary.define("drawCircle", CType.V, 4, (r, a) -> { r.gfx().circle(i(r, a, 0), i(r, a, 1), i(r, a, 2), i(r, a, 3), false); return 0; });
        CLibrary.define("fillCircle", CType.V, 4, (r, a) -> { r.gfx().circle(i(r, a, 0), i(r, a, 1), i(r, a, 2), i(r, a, 3), true); return 0; });
        CLibrary.define("drawLine", CType.V, 5, (r, a) -> { r.gfx().line(i(r, a, 0), i(r, a, 1), i(r, a, 2), i(r, a, 3), i(r, a, 4)); return 0; });
        CLibrary.define("drawText", CType.V, 4, (r, a) -> { r.gfx().text(i(r, a, 0), i(r, a, 1), r.str(a[2].l(r)), i(r, a, 3)); return 0; });
        CLibrary.define("drawCube3D", CType.V, 6, (r, a) -> { r.gfx().cube(f(r, a, 0), f(r, a, 1), f(r, a, 2), f(r, a, 3), f(r, a, 4), i(r, a, 5)); return 0; });
        CLibrary.define("createWindow", CType.I, 3, (r, a) -> r.gfx().createWindow(r.str(a[0].l(r)), i(r, a, 1), i(r, a, 2)));
        CLibrary.define("setRenderTarget", CType.V, 1, (r, a) -> { r.gfx().setRenderTarget(i(r, a, 0)); return 0; });
        // The camera position is truncated to int.
        CLibrary.define("setCameraPos", CType.V, 2, (r, a) -> { r.gfx().camX = (int) f(r, a, 0); r.gfx().camY = (int) f(r, a, 1); return 0; });
        CLibrary.define("emitParticles", CType.V, 4, (r, a) -> { r.gfx().emitParticles(f(r, a, 0), f(r, a, 1), i(r, a, 2), i(r, a, 3)); return 0; });
        CLibrary.define("drawParticles", CType.V, 0, (r, a) -> { r.gfx().drawParticles(); return 0; });
        CLibrary.define("drawRaytracedSphere", CType.V, 8, (r, a) -> {
            r.gfx().sphere(f(r, a, 0), f(r, a, 1), f(r, a, 2), f(r, a, 3), i(r, a, 4), f(r, a, 5), f(r, a, 6), f(r, a, 7));
            return 0;
        });
        CLibrary.define("generateVoxelWorld", CType.V, 1, (r, a) -> { r.gfx().generateVoxelWorld(f(r, a, 0)); return 0; });
        CLibrary.define("drawVoxelWorld", CType.V, 0, (r, a) -> { r.gfx().drawVoxelWorld(); return 0; });
        CLibrary.define("addRigidBody", CType.V, 7, (r, a) -> {
            r.gfx().addRigidBody(i(r, a, 0), f(r, a, 1), f(r, a, 2), f(r, a, 3), f(r, a, 4), f(r, a, 5), f(r, a, 6));
            return 0;
        });
        CLibrary.define("stepPhysics", CType.V, 1, (r, a) -> { r.gfx().stepPhysics(f(r, a, 0)); return 0; });
        CLibrary.define("isKeyPressed", CType.I, 1, (r, a) -> r.gfx().keyPressed(i(r, a, 0)) ? 1 : 0);
        CLibrary.define("isMousePressed", CType.I, 0, (r, a) -> r.gfx().mousePressed() ? 1 : 0);
        CLibrary.define("getMouseX", CType.I, 0, (r, a) -> r.gfx().mouseX());
        CLibrary.define("getMouseY", CType.I, 0, (r, a) -> r.gfx().mouseY());
        // Only requests a repaint of the root container; it does nothing when there is no root.
        CLibrary.define("repaint", CType.V, 0, (r, a) -> {
            if (r.root != null) r.root.repaint();
            return 0;
        });
    }
}
