package com.telrolin.app.appbuilder;

import com.telrolin.app.appbuilder.blocks.FormulaBlock;
import com.telrolin.app.appbuilder.blocks.FormulaBlockManager;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.AppCardTile;
import com.telrolin.ui.widget.display.Backdrop;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;
import com.telrolin.ui.widget.navigation.SidebarPanel;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class AppBuilderApp implements Application, AiActionReceiver {

    private Display display;
    private Input input;

    private enum State { HOME, BUILDER, LIST, FORM, AI_BUILDER, AI_DATA, IMPORT, FORMULA_EDITOR }
    private State state = State.HOME;

    private List<File> importableFiles = new ArrayList<>();

    private boolean isAiLoading = false;
    private boolean isAiDataLoading = false;

    private FormulaBlockManager formulaBlockManager = new FormulaBlockManager();
    private float formulaCamX = 0, formulaCamY = 0, formulaZoom = 1.0f;
    private List<FormulaBlock> draggedFormulaStack = new ArrayList<>();
    private FormulaBlock editingFormulaBlock = null;
    private int editingFormulaCursorPos = 0;

    static class AppSchema {
        String name;
        List<TableSchema> tables = new ArrayList<>();
    }

    private List<AppSchema> schemas = new ArrayList<>();
    private AppSchema currentApp = null;

    private int scrollY = 0;
    private Scrollbar homeSb;
    private int selectedSchemaIndex = -1;

    private void renderAll(Display d) {
        this.display = d;
        int W = display.getWidth(), H = display.getHeight();

        new Backdrop(0, 0, W, H, Theme.BG_BASE).render(display);

        if (state == State.HOME) { drawHome(W, H);   Theme.drawWindowHeader(display, "App Builder", true); }
        else if (state == State.IMPORT) { drawImport(W, H); Theme.drawWindowHeader(display, "Importar App", true); }
        else if (state == State.LIST) { drawList(W, H); Theme.drawWindowHeader(display, currentApp != null ? currentApp.name : "App", true); }
        else if (state == State.FORM) { drawForm(W, H); Theme.drawWindowHeader(display, "Formulário - " + (currentApp != null ? currentApp.name : ""), true); }
        else if (state == State.BUILDER) {
            drawBuilder(W, H);
        }
        else if (state == State.AI_BUILDER) {
            drawAiBuilder(W, H); Theme.drawWindowHeader(display, "IA Builder", true);
            if (isAiLoading) {
                new PreloaderOverlay("Gerando App...", "A IA está montando a estrutura").render(display);
            }
        }
        else if (state == State.AI_DATA) {
            drawAiData(W, H); Theme.drawWindowHeader(display, "IA Assistant", true);
            if (isAiDataLoading) {
                new PreloaderOverlay("Gerando Dados...", "A IA está criando registros").render(display);
            }
        }
        else if (state == State.FORMULA_EDITOR) { drawFormulaEditor(W, H); Theme.drawWindowHeader(display, "Editor Visual de Fórmula", true); }
    }

    private void drawFormulaEditor(int W, int H) {
        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 54, W, H - 54);

        int palW = 180;
        boolean hasExpanded = !formulaBlockManager.getExpandedCategories().isEmpty();
        int exW = hasExpanded ? 240 : 0;
        int totalPalW = palW + exW;

        Consumer<FormulaBlock> drawBlock = b -> {
            int bx = (int)(b.x * formulaZoom);
            int by = 54 + (int)(b.y * formulaZoom);
            
            if (b.type.equals("header")) {
                String arrow = formulaBlockManager.getExpandedCategories().contains(b.param) ? "▼" : "▶";
                Label headerLbl = new Label(bx + 5, by, 140, arrow + " " + b.param);
                headerLbl.fontStyle = 1;
                headerLbl.fontSize = 11;
                headerLbl.color = Theme.TEXT_PRIMARY;
                headerLbl.Height = 20;
                headerLbl.render(display);

                Divider headerDivider = Divider.horizontal(bx, by + 22, 140);
                headerDivider.color = Theme.BORDER;
                headerDivider.alpha = 255;
                headerDivider.render(display);
                return;
            }
            
            display.setFont("SansSerif", java.awt.Font.BOLD, (int)(12 * formulaZoom));
            int typeW = display.getTextWidth(b.type);
            
            int pW = b.param.isEmpty() ? 0 : display.getTextWidth(b.param) + 15;
            int argW = b.args.isEmpty() ? 0 : display.getTextWidth(b.args.get(0).type + (b.args.get(0).param.isEmpty() ? "" : " " + b.args.get(0).param)) + 15;
            
            int originalBw = b.w;
            if (!b.args.isEmpty()) {
                originalBw = Math.max(originalBw, typeW + 10 + argW + 30);
            } else if (!b.param.isEmpty()) {
                originalBw = Math.max(originalBw, typeW + 10 + pW + 40);
            } else {
                originalBw = Math.max(originalBw, typeW + 30);
            }

            int bw = (int)(originalBw * formulaZoom);
            int bh = (int)(b.h * formulaZoom);
            
            // Shadow
            display.setColor(0, 0, 0, 30);
            display.fillRoundRect(bx + 2, by + 2, bw, bh, (int)(6 * formulaZoom));
            
            display.setColor(b.color[0], b.color[1], b.color[2]);
            display.fillRoundRect(bx, by, bw, bh, (int)(6 * formulaZoom));
            
            // Notches (reentrâncias/centro do C)
            int nx = bx + (int)(15 * formulaZoom);
            int nw = (int)(15 * formulaZoom);
            int nh = (int)(4 * formulaZoom);
            
            // Notch de cima
            if (b.x < totalPalW) {
                display.setColor(255, 255, 255); // White in palette
            } else {
                display.setColor(249, 249, 249); // Slightly off-white/gray for canvas
            }
            display.fillRect(nx, by, nw, nh);
            
            // Notch de baixo
            display.setColor(b.color[0], b.color[1], b.color[2]);
            display.fillRect(nx, by + bh, nw, nh);
            
            display.setColor(255, 255, 255);
            String typeTxt = b.type;
            if (b.type.equals("end")) typeTxt = "";
            display.print(typeTxt, bx + (int)(10 * formulaZoom), by + (int)(20 * formulaZoom));
            
            if (!b.args.isEmpty() || !b.param.isEmpty()) {
                int px = bx + (int)(10 * formulaZoom) + (int)(typeW * formulaZoom) + (int)(5 * formulaZoom);
                if (!b.args.isEmpty()) {
                    FormulaBlock arg = b.args.get(0);
                    String argDisplay = arg.type + (arg.param.isEmpty() ? "" : " " + arg.param);
                    display.setColor(arg.color[0], arg.color[1], arg.color[2]);
                    display.fillRoundRect(px, by + (int)(4 * formulaZoom), (int)(argW * formulaZoom), (int)(22 * formulaZoom), (int)(12 * formulaZoom));
                    display.setColor(255, 255, 255);
                    display.print(argDisplay, px + (int)(7 * formulaZoom), by + (int)(20 * formulaZoom));
                } else {
                    display.setColor(255, 255, 255);
                    display.fillRoundRect(px, by + (int)(4 * formulaZoom), (int)(pW * formulaZoom), (int)(22 * formulaZoom), (int)(12 * formulaZoom));
                    display.setColor(0, 0, 0);
                    display.print(b.param, px + (int)(7 * formulaZoom), by + (int)(20 * formulaZoom));

                    if (b == editingFormulaBlock) {
                        if ((System.currentTimeMillis() / 500) % 2 == 0) {
                            String beforeCursor = b.param.substring(0, Math.min(editingFormulaCursorPos, b.param.length()));
                            int cursorX = px + (int)(7 * formulaZoom) + display.getTextWidth(beforeCursor);
                            display.print("|", cursorX, by + (int)(20 * formulaZoom));
                        }
                    }
                }
            }
            
            // Mouth indicator (C bottom part + vertical spine)
            FormulaBlock mouthEndBlock = null;
            if (b.type.equals("if") || b.type.equals("while") || b.type.equals("repeat") || b.type.equals("forever") || b.type.equals("function") || b.type.equals("waitUntil") || b.type.equals("repeatUntil") || b.type.equals("else")) {
                int nesting = 1;
                FormulaBlock current = b;
                while (current != null && nesting > 0) {
                    FormulaBlock nextCandidate = null;
                    for (FormulaBlock ob : formulaBlockManager.getCurrentBlocks()) {
                        if (ob != current && ob.y > current.y && ob.y - current.y <= 60 && Math.abs(ob.x - current.x) <= 40) {
                            if (nextCandidate == null || ob.y < nextCandidate.y) nextCandidate = ob;
                        }
                    }
                    if (nextCandidate != null) {
                        if (nextCandidate.type.equals("if") || nextCandidate.type.equals("while") || nextCandidate.type.equals("repeat") || nextCandidate.type.equals("forever") || nextCandidate.type.equals("function") || nextCandidate.type.equals("waitUntil") || nextCandidate.type.equals("repeatUntil")) {
                            nesting++;
                        } else if (nextCandidate.type.equals("end") || nextCandidate.type.equals("else")) {
                            nesting--;
                            if (nesting == 0) mouthEndBlock = nextCandidate;
                        }
                    }
                    current = nextCandidate;
                }
            }
            
            // Draw the spine only if EXPANDED
            if (mouthEndBlock != null && !b.collapsed) {
                // Ensure the end block always has the same color as the opening block
                mouthEndBlock.color = b.color;
                
                int swH = 54 + (int)((mouthEndBlock.y + formulaCamY) * formulaZoom);
                int spineW = (int)(15 * formulaZoom);
                display.setColor(0, 0, 0, 30);
                display.fillRect(bx + 2, by + bh, spineW, swH - (by + bh) + 2);
                display.setColor(b.color[0], b.color[1], b.color[2]);
                display.fillRect(bx, by + bh, spineW, swH - (by + bh));
            }
            
            if (bx > totalPalW && !b.type.equals("end")) {
                int btnX = bx + bw - (int)(15 * formulaZoom);
                display.setColor(255, 255, 255);
                display.setFont("SansSerif", java.awt.Font.BOLD, (int)(12 * formulaZoom));
                display.print(b.collapsed ? "+" : "-", btnX, by + (int)(20 * formulaZoom));
            }
        };

        display.setClip(totalPalW, 54, W - totalPalW, H - 54);
        Set<FormulaBlock> hiddens = formulaBlockManager.getHiddenBlocks();
        for (FormulaBlock b : formulaBlockManager.getCurrentBlocks()) {
            if (hiddens.contains(b)) continue;
            int ox = b.x, oy = b.y;
            b.x = (int)(b.x + formulaCamX); b.y = (int)(b.y + formulaCamY);
            drawBlock.accept(b);
            b.x = ox; b.y = oy;
        }
        display.setClip(0, 0, W, H);

        SidebarPanel p1 = new SidebarPanel(0, 54, palW, H - 54);
        p1.bgColor = Theme.BG_SURFACE; p1.borderColor = Theme.BORDER; p1.borderAlpha = 255;
        p1.render(display);
        
        Label titleLbl = new Label(15, 57, palW - 25, "Categorias");
        titleLbl.fontStyle = 1; titleLbl.fontSize = 12; titleLbl.color = Theme.TEXT_MUTED; titleLbl.Height = 20;
        titleLbl.render(display);

        if (hasExpanded) {
            SidebarPanel p2 = new SidebarPanel(palW + 2, 54, exW - 2, H - 54);
            p2.bgColor = Theme.BG_ELEVATED; p2.borderColor = Theme.BORDER; p2.borderAlpha = 255;
            p2.render(display);
            Label catLbl = new Label(palW + 15, 57, exW - 25, String.join(", ", formulaBlockManager.getExpandedCategories()));
            catLbl.fontStyle = 1;
            catLbl.fontSize = 12;
            catLbl.color = Theme.TEXT_MUTED;
            catLbl.Height = 20;
            catLbl.render(display);
        }
        
        display.setClip(0, 54, totalPalW, H - 54);
        for (FormulaBlock b : formulaBlockManager.getPaletteBlocks()) {
            drawBlock.accept(b);
        }
        display.setClip(0, 0, W, H);

        if (formulaBlockManager.getDraggedBlock() != null) {
            drawBlock.accept(formulaBlockManager.getDraggedBlock());
            for (int i = 1; i < draggedFormulaStack.size(); i++) {
                drawBlock.accept(draggedFormulaStack.get(i));
            }
        }

        Button backB = new Button(W - 210, 64, 80, 30, "‹ Voltar", new int[]{40, 40, 50}, new int[]{255, 255, 255});
        backB.Shape = 1; backB.FontSize = 12;
        boolean hov = input.getMouseX() >= W - 210 && input.getMouseX() <= W - 130 && input.getMouseY() >= 64 && input.getMouseY() <= 94;
        if (hov) backB.BackgroundColor = new int[]{60, 60, 70};
        backB.render(display);

        Button saveB = new Button(W - 120, 64, 100, 30, "✓ Salvar", Theme.GREEN, new int[]{255, 255, 255});
        saveB.Shape = 1; saveB.FontSize = 12;
        boolean hs = input.getMouseX() >= W - 120 && input.getMouseX() <= W - 20 && input.getMouseY() >= 64 && input.getMouseY() <= 94;
        if (hs) saveB.BackgroundColor = new int[]{Theme.GREEN[0]+30, Theme.GREEN[1]+30, Theme.GREEN[2]+30};
        saveB.render(display);
    }

    private void drawHome(int W, int H) {
        int sbW = 160;
        SidebarPanel sb = new SidebarPanel(0, 54, sbW, H - 54);
        sb.render(display);
        int mx = input.getMouseX(), my = input.getMouseY();
        String[] icons = {"➕", "✨", "⬇"}; String[] labels = {"Criar App Manual", "Criar com IA", "Importar ZIP"};
        int[] byArr = {70, 120, 170}; int[][] cols = {{10,132,255},{147,51,234},{100,100,120}};
        for (int i = 0; i < labels.length; i++) {
            int by = byArr[i]; boolean hov = mx >= 10 && mx <= sbW - 10 && my >= by && my <= by + 30;
            if (hov) { display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 50); display.fillRoundRect(8, by, sbW - 16, 30, 8); }
            if (hov) { display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]); display.fillRoundRect(10, by + 6, 4, 18, 2); }
            final int iconIdx = i; final int byF = by; final boolean hovF = hov;
            new Label(20, byF + 21, 16, icons[iconIdx]) { { fontSize = 13; color = new int[]{cols[iconIdx][0], cols[iconIdx][1], cols[iconIdx][2]}; } }.render(display);
            String lblText = labels[iconIdx];
            int maxChars = Math.max(5, (sbW - 48) / 5);
            if (lblText.length() > maxChars) lblText = lblText.substring(0, maxChars - 1) + "…";
            final String finalLblText = lblText;
            new Label(38, byF + 21, sbW - 48, finalLblText) { { fontStyle = 1; fontSize = 11; color = hovF ? new int[]{255,255,255} : Theme.TEXT_PRIMARY; } }.render(display);
        }
        Divider.horizontal(12, 212, sbW - 24).render(display);
        new Label(16, H - 12, sbW - 20, schemas.size() + " app(s)") { { fontSize = 9; color = Theme.TEXT_MUTED; } }.render(display);

        int gx = sbW + 10, gw = W - sbW - 20;
        if (schemas.isEmpty()) {
            Panel bg = new Panel(gx + gw / 2 - 140, H / 2 - 50, 280, 100); bg.radius = 16; bg.color = Theme.BG_SURFACE; bg.alpha = 255; bg.bordered = true; bg.lineColor = Theme.BORDER; bg.render(display);
            new Label(gx, H / 2 - 10, gw, "📁 Nenhum app criado") { { fontStyle = 1; fontSize = 13; color = Theme.TEXT_PRIMARY; TextAlignment = 1; } }.render(display);
            new Label(gx, H / 2 + 16, gw, "Use 'Criar App' ou 'Criar com IA' no menu lateral") { { fontSize = 10; color = Theme.TEXT_MUTED; TextAlignment = 1; } }.render(display);
            return;
        }

        int CW = 120, CH = 120, cols2 = Math.max(1, gw / CW), spc = gx + (gw - cols2 * CW) / 2, sy = 70 + scrollY;
        display.setClip(gx, 54, gw, H - 54);
        for (int i = 0; i < schemas.size(); i++) {
            AppSchema s = schemas.get(i); int r = i / cols2, c = i % cols2, tx = spc + c * CW, ty = sy + r * CH;
            boolean hov = mx >= tx && mx < tx + CW && my >= ty && my < ty + CH;
            boolean sel = selectedSchemaIndex == i;
            int hash = Math.abs(s.name.hashCode());
            int[] col1 = hslToRgb(hash % 360, 58, 38); int[] col2b = hslToRgb((hash + 40) % 360, 52, 52);
            String fl = s.name.length() > 0 ? s.name.substring(0, 1).toUpperCase() : "?";
            String badge = s.tables.size() + " tab."; final int finalTx = tx, finalTy = ty;
            
            AppCardTile tile = new AppCardTile(tx + 10, ty + 10, 100, fl, s.name, badge, col1, col2b);
            tile.hovered = hov;
            tile.selected = sel;
            if (sel) {
                boolean hOverOpen = mx >= finalTx + 25 && mx <= finalTx + 95 && my >= finalTy + 46 && my <= finalTy + 72;
                boolean hOverEdit = mx >= finalTx + 25 && mx <= finalTx + 95 && my >= finalTy + 76 && my <= finalTy + 102;
                tile.action1Label = "▶ Abrir"; tile.action1Hovered = hOverOpen;
                tile.action2Label = " Editar"; tile.action2Hovered = hOverEdit;
            }
            tile.render(display);
        }
        display.clearClip();
        if (homeSb != null) homeSb.render(display);
    }

    private void drawImport(int W, int H) {
        drawBackButton();
        new Label(120, 84, W - 130, "Importar App (.zip)") { { fontStyle = 1; fontSize = 13; color = Theme.TEXT_PRIMARY; } }.render(display);
        Divider.horizontal(0, 96, W).render(display);
        
        int y = 110 + scrollY;
        int mx = input.getMouseX(), my = input.getMouseY();
        
        if (importableFiles.isEmpty()) {
            new Label(0, H/2, W, "Nenhum arquivo .zip encontrado na Área de Trabalho") {
                { fontSize = 12; color = Theme.TEXT_MUTED; TextAlignment = 1; }
            }.render(display);
        }
        
        for (int i = 0; i < importableFiles.size(); i++) {
            boolean hov = my >= y && my <= y + 40 && mx >= 20 && mx <= W - 20;
            Panel p = new Panel(20, y, W - 40, 40);
            p.radius = 8; p.color = hov ? Theme.ACCENT : Theme.BG_SURFACE; 
            p.alpha = hov ? 60 : 255; p.hoverAlpha = 60;
            p.render(display, hov);
            
            final int fy = y;
            int[] ic = Theme.ACCENT; int[] fc = hov ? new int[]{255,255,255} : Theme.TEXT_PRIMARY;
            new Label(32, fy + 26, 18, "📦") { { fontSize = 12; color = ic; } }.render(display);
            new Label(52, fy + 26, W - 80, importableFiles.get(i).getName()) { { fontSize = 12; color = fc; } }.render(display);
            y += 50;
        }
    }

}
