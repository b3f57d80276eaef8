package com.telrolin.app.appbuilder;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;
import com.telrolin.ui.widget.navigation.SidebarPanel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppBuilderApp implements Application, AiActionReceiver {

    private Display display;
    private Input input;
    private Map<String, String> columnFilters = new HashMap<>();
    private int focusedFilterCol = -1;



    // --- Models ---
    enum FieldType { INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION }

    static class FieldDef {
        String name; FieldType type; String formula = "";
        boolean autoFill = false;
        FieldDef(String n, FieldType t, String f) { this(n, t, f, false); }
        FieldDef(String n, FieldType t, String f, boolean af) { name=n; type=t; formula=f; autoFill=af; }
    }
    static class TableSchema {
        String name; List<FieldDef> fields = new ArrayList<>();
        TableSchema(String n) { name = n; }
    }

    // --- State ---
    private AppSchema currentApp = null;
    private int currentTableIndex = 0;
    private int scrollY = 0;
    private int scrollX = 0;
    private int minScrollX = 0;

    private int sidebarScrollY = 0;
    private Scrollbar sidebarSb;
    private Scrollbar dataSb;

    private int selectedDataRowIndex = -1;
    private int selectedDataColIndex = -1;


    // --- Data Drawing ---

    private void drawList(int W, int H) {
        if (currentApp == null || currentApp.tables.isEmpty()) return;

        int listColW = W / 4;
        int mx = input.getMouseX();
        int my = input.getMouseY();

        // Sidebar
        SidebarPanel sidebar = new SidebarPanel(0, 54, listColW, H - 54);
        sidebar.render(display);
        drawBackButton();

        new Label(12, 120, listColW - 20, "TABELAS") {{
            fontStyle = 1; fontSize = 9; color = Theme.TEXT_MUTED;
        }}.render(display);

        display.setClip(0, 140, listColW, H - 140);
        int tabsY = 140 + sidebarScrollY;

        for (int i = 0; i < currentApp.tables.size(); i++) {
            boolean active = currentTableIndex == i;
            boolean thov = mx >= 0 && mx < listColW && my >= tabsY && my < tabsY + 30;

            if (active) {
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 35);
                display.fillRect(0, tabsY, listColW, 30);
                display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                display.fillRect(0, tabsY, 3, 30);
            } else if (thov) {
                display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
                display.fillRect(0, tabsY, listColW, 30);
            }

            String tn = currentApp.tables.get(i).name;
            if (tn.length() > 13) tn = tn.substring(0, 11) + "\u2026";
            final String tnF = tn; final int tabsYF = tabsY; final boolean activeF = active;
            new Label(10, tabsYF + 20, listColW - 20, tnF) {{
                iconName = "table";
                fontStyle = activeF ? 1 : 0;
                fontSize = 11;
                color = activeF ? new int[]{255, 255, 255} : Theme.TEXT_PRIMARY;
            }}.render(display);

            // Botão "add" de cada tabela
            boolean twizHov = mx >= listColW - 32 && mx <= listColW - 12 && my >= tabsYF + 5 && my <= tabsYF + 25;
            Button twizBtn = new Button(); twizBtn.Left = listColW - 32; twizBtn.Top = tabsYF + 5;
            twizBtn.Width = 20; twizBtn.Height = 20; twizBtn.Text = ""; twizBtn.iconName = "add";
            twizBtn.Shape = 1; twizBtn.BackgroundColor = twizHov ? Theme.GREEN : Theme.BG_SURFACE;
            twizBtn.TextColor = twizHov || active ? Theme.TEXT_INVERSE : Theme.TEXT_PRIMARY;
            twizBtn.render(display);

            tabsY += 35;
        }
        display.setClip(0, 0, W, H);

        List<Map<String, String>> fData = getFilteredData();

        // Record count at the bottom of the sidebar
        new Label(12, H - 12, listColW - 20, fData.size() + " registro(s)") {{
            fontSize = 9; color = Theme.TEXT_MUTED;
        }}.render(display);


        TableSchema curTable = currentApp.tables.get(currentTableIndex);
        int rightW = W - listColW;
        int colCW = (rightW - 76) / 2;

        // Top action bar
        Panel topBar = new Panel(listColW, 54, rightW, 40);
        topBar.radius = 0; topBar.bordered = false; topBar.color = new int[]{28, 30, 36}; topBar.alpha = 255;
        topBar.render(display);


        int btnW = (rightW - 40) / 3;
        if (btnW > 140) btnW = 140;
        int step = btnW + 10;
        int btnX = listColW + 20;

        // Button 1: AI
        boolean hovIA = mx >= btnX && mx <= btnX + btnW && my >= 54 && my <= 94;
        Button aiBtn = new Button(btnX, 62, btnW, 24, "Assistente IA", new int[]{hovIA?130:95, hovIA?60:42, hovIA?215:170}, Theme.TEXT_PRIMARY);
        aiBtn.iconName = "agent"; aiBtn.Shape = 1; aiBtn.FontSize = 10; aiBtn.render(display);
        btnX += step;

        // Button 2: PDF
        boolean hovExp = mx >= btnX && mx <= btnX + btnW && my >= 54 && my <= 94;
        Button exportBtn = new Button(); exportBtn.Left = btnX; exportBtn.Top = 62; exportBtn.Width = btnW; exportBtn.Height = 24;
        exportBtn.Text = "\u2b07 Exportar PDF"; exportBtn.BackgroundColor = new int[]{hovExp?40:18, hovExp?140:100, hovExp?255:210};
        exportBtn.TextColor = Theme.TEXT_PRIMARY; exportBtn.Shape = 1; exportBtn.FontSize = 10; exportBtn.render(display);
        btnX += step;

        // Button 3: Novo Registro
        boolean hovNew = mx >= btnX && mx <= btnX + btnW && my >= 54 && my <= 94;

        Button newBtn = new Button(); newBtn.Left = btnX; newBtn.Top = 62; newBtn.Width = btnW; newBtn.Height = 24;
        newBtn.Text = "\uff0b Novo Registro"; newBtn.BackgroundColor = new int[]{hovNew?40:22, hovNew?188:150, hovNew?80:58};
        newBtn.TextColor = Theme.TEXT_PRIMARY; newBtn.Shape = 1; newBtn.FontSize = 10; newBtn.render(display);

        // Table header
        display.setClip(listColW, 94, rightW, H - 94);
        
        Panel headerBar = new Panel(listColW, 94, rightW, 30);
        headerBar.radius = 0; headerBar.bordered = false; headerBar.color = new int[]{22, 22, 30}; headerBar.alpha = 255;
        headerBar.render(display);
        Divider.horizontal(listColW, 124, rightW).render(display);
        
        // Scroll Buttons (Horizontal)
        Button scrollRight = new Button(); 
        scrollRight.Left = W - 32; scrollRight.Top = 107; scrollRight.Width = 24; scrollRight.Height = 30;
        scrollRight.Text = "\u203a"; scrollRight.BackgroundColor = new int[]{Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]}; 
        scrollRight.TextColor = Theme.TEXT_PRIMARY; scrollRight.Shape = 1; scrollRight.render(display);
        
        Button scrollLeft = new Button();
        scrollLeft.Left = listColW + 8; scrollLeft.Top = 107; scrollLeft.Width = 24; scrollLeft.Height = 30;
        scrollLeft.Text = "\u2039"; scrollLeft.BackgroundColor = new int[]{Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]};
        scrollLeft.TextColor = Theme.TEXT_PRIMARY; scrollLeft.Shape = 1; scrollLeft.render(display);


        
        display.setClip(listColW + 36, 94, rightW - 72, 56);
        for (int i = 0; i < curTable.fields.size(); i++) {
            int cx = listColW + 40 + i * colCW + scrollX;
            if (cx + colCW < listColW || cx > W) continue;
            String cn = curTable.fields.get(i).name.toUpperCase();
            if (cn.length() > colCW / 7) cn = cn.substring(0, Math.min(cn.length(), colCW / 7)) + "\u2026";
            final String cnf = cn; final int cxf = cx;
            new Label(cxf, 112, colCW - 8, cnf) {{
                fontStyle = 1; fontSize = 9; color = Theme.TEXT_MUTED;
            }}.render(display);

            boolean ff = focusedFilterCol == i;
            String fv = this.columnFilters.getOrDefault(curTable.fields.get(i).name, "");
            drawInputBox(display, cx, 124, colCW - 10, 26, fv, "filtrar", ff);
        }

        // Draw Data Rows (Z-Order: Botões first, then Text)
        display.setClip(listColW, 150, rightW, H - 195);
        int rowY = 170 + scrollY;
        
        //Camada 1: Botões
        for (int i = 0; i < fData.size(); i++) {
            boolean rowHov = mx >= listColW + 20 && mx <= W - 20 && my >= rowY && my < rowY + 30;
            display.setColor(i % 2 == 0 ? 26 : 30, i % 2 == 0 ? 26 : 30, i % 2 == 0 ? 34 : 38);
            display.fillRect(listColW + 20, rowY, W - listColW - 40, 30);
            if (rowHov || i == selectedDataRowIndex) { display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2], 28); display.fillRect(listColW+20, rowY, W-listColW-40, 30); }
            boolean editHov = mx >= listColW + 22 && mx <= listColW + 40 && my >= rowY + 6 && my <= rowY + 24;
            Button editBtn = new Button(); editBtn.Left = listColW + 22; editBtn.Top = rowY + 6; editBtn.Width = 18; editBtn.Height = 18;
            editBtn.Text = ""; editBtn.iconName = "edit"; editBtn.Shape = 1; editBtn.FontSize = 10;
            editBtn.BackgroundColor = editHov ? Theme.PRIMARY : new int[]{50, 50, 60}; editBtn.TextColor = Theme.TEXT_INVERSE; editBtn.render(display);
            rowY += 30;
        }

        // Camada 2: Rows Text
        // Clip de conteúdo para evitar invadir sidebar ou colunas acima
        display.setClip(listColW + 36, 150, rightW - 72, H - 195);
        rowY = 170 + scrollY;
        for (int i = 0; i < fData.size(); i++) {
            Map<String, String> row = fData.get(i);
            for (int j = 0; j < curTable.fields.size(); j++) {
                String val = row.getOrDefault(curTable.fields.get(j).name, "");
                int cx = listColW + 40 + j * colCW + scrollX;
                if (cx > W || cx + colCW < listColW) continue; // Pula colunas fora da área visível
                if (i == selectedDataRowIndex && j == selectedDataColIndex) {
                    display.setColor(Theme.ACCENT[0], Theme.ACCENT[1], Theme.ACCENT[2]);
                    display.drawRect(cx - 2, rowY, colCW - 2, 29);
                }
                int maxChars = colCW / 7;
                if (val.length() > maxChars) val = val.substring(0, Math.max(1, maxChars - 1)) + "\u2026";
                final String valF = val; final int cxF = cx; final int rowYF = rowY;
                new Label(cxF + 5, rowYF + 20, colCW - 10, valF) {{
                    fontSize = 11; color = new int[]{255, 255, 255};
                }}.render(display);
            }
            rowY += 30;
        }

        if (fData.isEmpty()) {
            new Label(listColW, 150 + (H-195)/2, rightW, "Nenhum registro encontrado") {{
                fontSize = 12; color = Theme.TEXT_MUTED; TextAlignment = 1;
            }}.render(display);
        }

        // Base Summary Panel (Opaque to cover scrolled values at its footer)
        display.setClip(0, 0, W, H);
        int summaryY = H - 45;
        display.setColor(22, 22, 30);
        display.fillRect(listColW, summaryY, rightW, 35);
        Divider.horizontal(listColW, summaryY, W).render(display);

        // Draw summary values aligned with columns AND SCROLL (Camada Superior)
        display.setClip(listColW + 36, summaryY, rightW - 72, 35);
        for (int j = 0; j < curTable.fields.size(); j++) {
            FieldDef f = curTable.fields.get(j);
            boolean isNumeric = f.type == FieldType.INT || f.type == FieldType.BIGINT || f.type == FieldType.DECIMAL || f.type == FieldType.FLOAT || f.type == FieldType.FORMULA;
            double sum = 0;
            boolean hasNumericData = false;
            if (isNumeric) {
                for (Map<String, String> row : fData) {
                    try {
                        String v = row.getOrDefault(f.name, "");
                        if (!v.isEmpty()) {
                            sum += Double.parseDouble(v.replace(",", "."));
                            hasNumericData = true;
                        }
                    } catch (Exception e) {}
                }
            }
            
            int cx = listColW + 40 + j * colCW + scrollX;
            // Pula colunas fora da área visível
            if (cx > W || cx + colCW < listColW) continue;
            
            if (isNumeric && hasNumericData) {
                String sumStr;
                if (sum == (long)sum) sumStr = String.format("Σ %,d", (long)sum);
                else sumStr = String.format("Σ %,.2f", sum);
                
                final String sF = sumStr; final int cxF = cx; final int sy = summaryY;
                new Label(cxF + 5, sy + 22, colCW - 10, sF) {{
                    fontSize = 10; fontStyle = 1; color = new int[]{160, 210, 255};
                }}.render(display);
            }
        }
        display.setClip(0, 0, W, H);

        if (sidebarSb != null) sidebarSb.render(display);
        if (dataSb != null) dataSb.render(display);

        // Horizontal Scroll Indicator
        if (minScrollX < 0) {
            int trackX = listColW + 20;
            int trackW = W - listColW - 40;
            display.setColor(Theme.BORDER[0], Theme.BORDER[1], Theme.BORDER[2], 100);
            display.fillRect(trackX, H - 10, trackW, 8);
            
            float thumbW = Math.max(30, (float)trackW * trackW / (trackW - minScrollX));
            float thumbX = trackX + ((float)-scrollX / -minScrollX) * (trackW - thumbW);
            display.setColor(Theme.TEXT_MUTED[0], Theme.TEXT_MUTED[1], Theme.TEXT_MUTED[2], 200);
            display.fillRect((int)thumbX, H - 10, (int)thumbW, 8);
        }
    }


}
