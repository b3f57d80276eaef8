/*
 * Desktop app that keeps two folder trees in step both ways, picking the newer copy of each file.
 * init builds the screen: two path fields filled through Swing folder choosers, a sync button and
 * a scrolling log. The button runs startSync, which checks the paths, then walks both trees on a
 * background thread through the recursive syncFolders and copyFile. Every progress line goes
 * through log, which posts widget changes to the Swing event thread, so the worker never touches
 * the log panel directly.
 */
package com.telrolin.app.sync;

import com.telrolin.core.api.Application;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.desktop.swing.SwingDisplay;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.WindowHeader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class SyncApp implements Application {
    private OperatingSystem os;
    private Screen screen;
    private TextField path1Field;
    private TextField path2Field;
    private VerticalScrollArrangement logArea;
    
    private static final int[] BG_COLOR = Theme.BG_BASE;
    private static final int[] FG_COLOR = Theme.TEXT_PRIMARY;
    private static final int[] BUTTON_COLOR = {99, 102, 241}; // Primary Indigo
    private static final int[] CARD_BG = {26, 28, 40};
    private static final int[] INPUT_BG = {40, 40, 45};
    // Coarsest timestamp granularity of common removable-drive filesystems (two seconds)
    private static final long TIME_TOLERANCE_MS = 2000;

    @Override
    public void init(OperatingSystem os) {
        this.os = os;
        final int W = os.getDisplay().getWidth();
        final int H = os.getDisplay().getHeight();
        
        // Anonymous Screen subclass: key code 27 is consumed and exits the app before any child
        // widget sees the input; other input flows to the children as usual.
        screen = new Screen() {
            @Override
            public void handleInput(Input in) {
                if (in.consumeKey(27)) { os.exitCurrentApplication(); return; }
                super.handleInput(in);
            }
        };
        screen.Title = "Sincronização de Pastas";
        screen.TitleVisible = false;
        screen.BackgroundColor = BG_COLOR;
        screen.Width = W;
        screen.Height = H;

        WindowHeader header = new WindowHeader(W, "Sincronização", true);
        header.onClose = () -> os.exitCurrentApplication();
        // Header takes the top 54 pixels; the scroll content below it is sized H - 54 to fill the
        // rest.
        screen.addComponent(header, 0, 54);

        VerticalScrollArrangement content = new VerticalScrollArrangement(16, 0, W, H - 54);
        content.BackgroundColor = BG_COLOR;
        content.padding = 20;
        
        // --- Paths Selection Panel ---
        VerticalArrangement pathsContainer = new VerticalArrangement(12, 0, 0, 180);
        pathsContainer.BackgroundColor = CARD_BG;
        pathsContainer.radius = 12;
        pathsContainer.padding = 16;
        
        Label lblPath1 = new Label();
        lblPath1.Text = "Pasta Local (Computador):";
        lblPath1.color = FG_COLOR;
        lblPath1.fontSize = 14;
        lblPath1.fontStyle = java.awt.Font.BOLD;
        pathsContainer.addComponent(lblPath1, 0, 20);
        
        HorizontalArrangement row1 = new HorizontalArrangement(10, 0, 0, 35);
        path1Field = new TextField();
        path1Field.Text = "";
        path1Field.BackgroundColor = INPUT_BG;
        path1Field.TextColor = FG_COLOR;
        row1.addComponent(path1Field, 0, 35);
        
        Button btnSel1 = new Button();
        btnSel1.Text = "...";
        btnSel1.BackgroundColor = BUTTON_COLOR;
        btnSel1.TextColor = new int[]{255, 255, 255};
        btnSel1.Shape = 1;
        // Opens a modal Swing chooser limited to folders; only an approved choice writes the
        // absolute path and calls TextChanged so the field reacts as if typed. Cancelling leaves
        // the field unchanged.
        btnSel1.onClick = () -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Selecionar Pasta Local");
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                path1Field.Text = chooser.getSelectedFile().getAbsolutePath();
                path1Field.TextChanged(path1Field.Text);
            }
        };
        row1.addComponent(btnSel1, 40, 35);
        pathsContainer.addComponent(row1, 0, 35);
        
        Label lblPath2 = new Label();
        lblPath2.Text = "Pasta Destino (Pendrive):";
        lblPath2.color = FG_COLOR;
        lblPath2.fontSize = 14;
        lblPath2.fontStyle = java.awt.Font.BOLD;
        pathsContainer.addComponent(lblPath2, 0, 20);
        
        HorizontalArrangement row2 = new HorizontalArrangement(10, 0, 0, 35);
        path2Field = new TextField();
        path2Field.Text = "";
        path2Field.BackgroundColor = INPUT_BG;
        path2Field.TextColor = FG_COLOR;
        row2.addComponent(path2Field, 0, 35);
        
        Button btnSel2 = new Button();
        btnSel2.Text = "...";
        btnSel2.BackgroundColor = BUTTON_COLOR;
        btnSel2.TextColor = new int[]{255, 255, 255};
        btnSel2.Shape = 1;
        btnSel2.onClick = () -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Selecionar Pasta Destino");
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                path2Field.Text = chooser.getSelectedFile().getAbsolutePath();
                path2Field.TextChanged(path2Field.Text);
            }
        };
        row2.addComponent(btnSel2, 40, 35);
        pathsContainer.addComponent(row2, 0, 35);
        
        content.addComponent(pathsContainer, 0, 180);

        // --- Action Buttons ---
        HorizontalArrangement btnContainer = new HorizontalArrangement(0, 0, 0, 45);
        btnContainer.AlignVertical = 2;
        
        Button btnSync = new Button();
        btnSync.Text = "Sincronizar Agora";
        btnSync.BackgroundColor = BUTTON_COLOR;
        btnSync.TextColor = new int[]{255, 255, 255};
        btnSync.FontSize = 14;
        btnSync.Shape = 1;
        btnSync.onClick = () -> startSync();
        btnContainer.addComponent(btnSync, 200, 40);
        content.addComponent(btnContainer, 0, 45);

        // --- Log Panel ---
        Label lblLog = new Label();
        lblLog.Text = "Status da Sincronização:";
        lblLog.color = Theme.TEXT_MUTED;
        lblLog.fontSize = 13;
        lblLog.fontStyle = java.awt.Font.BOLD;
        content.addComponent(lblLog, 0, 20);
        
        logArea = new VerticalScrollArrangement();
        logArea.BackgroundColor = CARD_BG;
        logArea.radius = 10;
        logArea.padding = 10;
        logArea.Gap = 4;
        content.addComponent(logArea, 0, 300);

        screen.addComponent(content, 0, 0);
    }

    /**
     * Messages are shown only when the display is a SwingDisplay; on any other display they are
     * dropped. The widget change is queued with invokeLater so it runs on the Swing event thread
     * even when called from the sync worker, and messages appear in call order.
     */
    private void log(String message) {
        if (os.getDisplay() instanceof SwingDisplay) {
            SwingUtilities.invokeLater(() -> {
                Label lbl = new Label();
                lbl.Text = message;
                lbl.color = new int[]{200, 200, 200};
                lbl.fontSize = 12;
                logArea.addComponent(lbl, 0, 16);
                // Sets scroll to the largest int so the view moves to the newest line, then
                // repaints the Swing panel so the line shows at once.
                logArea.scrollY = Integer.MAX_VALUE;
                ((SwingDisplay)os.getDisplay()).getPanel().repaint();
            });
        }
    }

    private void startSync() {
        String p1 = path1Field.Text;
        String p2 = path2Field.Text;
        
        // Only empty text is rejected; a path that does not exist is accepted and later created by
        // syncFolders.
        if (p1.isEmpty() || p2.isEmpty()) {
            log("Caminhos inválidos.");
            return;
        }
        
        File dir1 = new File(p1);
        File dir2 = new File(p2);
        
        log("----------------------------------------");
        log("Iniciando sincronização bidirecional...");
        log("Local: " + dir1.getAbsolutePath());
        log("Destino: " + dir2.getAbsolutePath());
        
        new Thread(() -> {
            try {
                // stats[0] counts copies into the local folder and stats[1] copies into the
                // destination; one array is shared by every recursive call so totals add up across
                // the tree.
                int[] stats = {0, 0}; // [to1, to2]
                syncFolders(dir1, dir2, stats);
                log("Sincronização concluída com sucesso!");
                log("Resumo: " + stats[1] + " para pendrive, " + stats[0] + " para PC.");
            } catch (Exception e) {
                log("Erro: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Recursive two-way merge of one directory level. Pass 1 handles every name found in dir1,
     * recursing into subfolders and comparing file times; pass 2 handles names found only in dir2.
     * Nothing is ever deleted, so a file removed on one side comes back from the other.
     */
    private void syncFolders(File dir1, File dir2, int[] stats) {
        // Both folders are created if missing, which is how pass 2 can recurse into a folder that
        // exists only in dir2.
        if (!dir1.exists()) dir1.mkdirs();
        if (!dir2.exists()) dir2.mkdirs();

        Set<String> processedNames = new HashSet<>();

        // Pass 1: Walk dir1 (Local)
        File[] files1 = dir1.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read; that side is
        // then treated as empty.
        if (files1 != null) {
            for (File f1 : files1) {
                String name = f1.getName();
                processedNames.add(name);
                File f2 = new File(dir2, name);
                
                if (f1.isDirectory()) {
                    syncFolders(f1, f2, stats);
                } else {
                    // Copies to dir2 when it lacks the file or dir1's copy is more than 2000 ms
                    // newer. Example: local time 10000 and destination 7500 give 2500 > 2000, so
                    // local is copied; destination 9000 gives 1000, and the reverse check gives
                    // -1000, so nothing is copied.
                    if (!f2.exists() || f1.lastModified() - f2.lastModified() > TIME_TOLERANCE_MS) {
                        copyFile(f1, f2);
                        log("→ Copiado para pendrive: " + name);
                        stats[1]++;
                    } else if (f2.lastModified() - f1.lastModified() > TIME_TOLERANCE_MS) {
                        copyFile(f2, f1);
                        log("← Copiado para computador: " + name);
                        stats[0]++;
                    }
                }
            }
        }

        // Pass 2: Walk dir2 (Destino) - Files that don't exist in dir1 yet
        File[] files2 = dir2.listFiles();
        if (files2 != null) {
            for (File f2 : files2) {
                String name = f2.getName();
                // Names left here exist only in dir2; files are copied to dir1 without a time
                // check because there is nothing to compare.
                if (!processedNames.contains(name)) {
                    File f1 = new File(dir1, name);
                    if (f2.isDirectory()) {
                        // f1 was not in dir1's listing; the recursive call creates it with mkdirs
                        // before merging its contents.
                        syncFolders(f1, f2, stats);
                    } else {
                        copyFile(f2, f1);
                        log("← Copiado para computador: " + name);
                        stats[0]++;
                    }
                }
            }
        }
    }

    /**
     * Copies src over dest, then gives dest the source's modification time; without that the fresh
     * copy would look newer and the next run would copy it back. An IOException is logged by file
     * name and does not stop the walk.
     */
    private void copyFile(File src, File dest) {
        try {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dest.setLastModified(src.lastModified());
        } catch (IOException e) {
            log("Falha ao copiar: " + src.getName());
        }
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public void onDestroy() {}
}
