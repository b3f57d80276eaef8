package com.telrolin.app.appbuilder;

import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.AiActionReceiver;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.Display;
import com.telrolin.core.api.Input;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.util.Log;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.input.TextField;
import com.telrolin.ui.widget.layout.Divider;
import com.telrolin.ui.widget.layout.Panel;
import com.telrolin.ui.widget.layout.Scrollbar;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppBuilderApp implements Application, AiActionReceiver {
    private OperatingSystem os;
    private Display display;
    private Input    input;

    private enum State { HOME, BUILDER, LIST, FORM, AI_BUILDER, AI_DATA, IMPORT, FORMULA_EDITOR }

    private TextArea  aiBuilderPromptArea = new TextArea(0, 0, 0, 0);
    private Scrollbar aiBuilderSb;
    private boolean   isAiLoading = false;
    private String    aiError = "";

    private TextArea  aiDataPromptArea = new TextArea(0, 0, 0, 0);
    private String    aiDataMessage    = "";
    private boolean   isAiDataLoading  = false;

    // ── Models ───────────────────────────────────────────────────────────────

    enum FieldType {
        INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION
    }

    static class FieldDef {
        String name;
        FieldType type;
        String formula = "";
        boolean autoFill = false;
        FieldDef(String n, FieldType t, String f, boolean af){name=n;type=t;formula=f;autoFill=af;}
        FieldDef(String n, FieldType t, String f){this(n, t, f, false);}
    }

    static class TableSchema {
        String name;
        List<FieldDef> fields = new ArrayList<>();
        TableSchema(String n){name=n;}
    }

    static class AppSchema {
        String name;
        List<TableSchema> tables = new ArrayList<>();
    }

    private List<AppSchema> schemas = new ArrayList<>();
    private AppSchema currentApp = null;
    private int currentTableIndex = 0;
    private List<Map<String, String>> currentData = new ArrayList<>(); // Rows in the active table
    
    // Vertical scroll offset
    private int scrollY = 0;

    private Scrollbar aiDataSb;

    // ── UI States Data ───────────────────────────────────────────────────────
    
    private String newAppName = "";
    private List<TableSchema> newAppTables = new ArrayList<>();
    
    private int editingTableIdx = 0;
    private int editingSchemaIndex = -1;
    private int editingFieldIndex  = -1;

    private Map<String, String> formData = new LinkedHashMap<>();

    // ═════════════════════════════════════════════════════════════════════════
    // ── View: AI Builder
    // ═════════════════════════════════════════════════════════════════════════

    private void drawAiBuilder(int W, int H) {
        display.setClip(0, 100, W, H-100);
        int bannerY = 100 + scrollY;

        Panel headerBanner = new Panel(20, bannerY, W - 40, 65);
        headerBanner.radius    = 16;
        headerBanner.color     = new int[]{ 108, 64, 255 };
        headerBanner.alpha     = 40;
        headerBanner.bordered  = true;
        headerBanner.lineColor = new int[]{ 120, 80, 255 };
        headerBanner.render(display);

        // Accent bar
        display.setColor(128, 84, 255);
        display.fillRoundRect(30, bannerY + 15, 4, 35, 2);

        // Headers
        new Label(45, bannerY + 22, W - 70, "Criar App com IA") {{
            fontStyle = 1; fontSize = 14; color = new int[]{ 255, 255, 255 };
        }}.render(display);
        new Label(45, bannerY + 42, W - 70, "Descreva o app em linguagem natural e a IA gerará a estrutura") {{
            fontSize = 11; color = new int[]{ 180, 170, 255 };
        }}.render(display);

        int contentY = 135 + scrollY;
        
        // Input label
        new Label(20, contentY + 64, W - 40, "Sua descrição:") {{
            fontStyle = 1; fontSize = 11; color = Theme.TEXT_MUTED;
        }}.render(display);

        int promptH = Math.max(100, aiBuilderPromptArea.getMaxScroll() + aiBuilderPromptArea.Height);
        aiBuilderPromptArea.Left = 20; aiBuilderPromptArea.Top = contentY + 80; aiBuilderPromptArea.Width = W - 40; aiBuilderPromptArea.Height = promptH;
        aiBuilderPromptArea.render(display);

        if (!aiError.isEmpty()) {
            new Label(20, contentY + 80 + promptH + 15, W - 40, "⚠ " + aiError) {{
                fontSize = 11; color = Theme.RED;
            }}.render(display);
        }

        // ── Sticky header ──────────────────────────────────────
        display.clearClip();
        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 54, W, 46);
        Divider.horizontal(0, 99, W).render(display);

        // Back button top left
        drawBackButton();
        
        // Generate Button
        String btnTxt = isAiLoading ? "Gerando App..." : "Gerar App";
        new Button(110, 64, 120, 30, btnTxt, Theme.ACCENT, new int[]{ 255, 255, 255 }){{
            iconName = "stars";
        }}.render(display);

        if (aiBuilderSb != null) aiBuilderSb.render(display);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── View: AI Data Agent (chat com IA sobre os dados da tabela)
    // ═════════════════════════════════════════════════════════════════════════

    private void drawAiData(int W, int H) {
        int bannerY = 100 + scrollY;

        // ── Info do contexto (app + tabela atual) ──────────────────────────────
        Panel aiDataBanner = new Panel(20, bannerY, W - 40, 56);
        aiDataBanner.radius  = 12;
        aiDataBanner.color   = new int[]{100, 50, 180};
        aiDataBanner.alpha   = 22;
        aiDataBanner.bordered = false;
        aiDataBanner.render(display);
        // Título do banner
        new Label(36, bannerY + 18, W - 60,
            "Assistente de Dados IA")
        {{
            fontStyle = 1; fontSize = 13;
            color = new int[]{255, 255, 255};
        }}.render(display);
        String appInfo = (currentApp != null)
                ? currentApp.name + "  ·  " + currentApp.tables.get(currentTableIndex).name
                : "";
        new Label(36, bannerY + 36, W - 60, appInfo) {{
            fontSize = 10; color = Theme.TEXT_MUTED;
        }}.render(display);

        int contentY = 170 + scrollY;
        
        // Input label
        new Label(20, contentY + 4, W - 40, "Seu pedido:") {{
            fontStyle = 1; fontSize = 11; color = Theme.TEXT_MUTED;
        }}.render(display);

        // TextArea multilinha
        int promptH = Math.max(100, aiDataPromptArea.getMaxScroll() + aiDataPromptArea.Height);
        aiDataPromptArea.Left = 20; aiDataPromptArea.Top = contentY + 20; aiDataPromptArea.Width = W - 40; aiDataPromptArea.Height = promptH;
        aiDataPromptArea.render(display);

        // ── Resultado / status ─────────────────────────────────────────────────
        int resultY = contentY + 20 + promptH + 20;

        if (!aiDataMessage.isEmpty()) {
            Panel resultBox = new Panel(40, resultY, W - 80, 36);
            resultBox.radius   = 8;
            resultBox.color    = new int[]{28, 28, 38};
            resultBox.alpha    = 255;
            resultBox.bordered = false;
            resultBox.render(display);

            String msg = aiDataMessage.length() > 65
                    ? aiDataMessage.substring(0, 62) + "…"
                    : aiDataMessage;
            final String msgF1 = msg;
            new Label(52, resultY + 23, W - 80, "✓ " + msgF1) {{
                fontSize = 11; color = Theme.GREEN;
            }}.render(display);
        }

        display.setColor(Theme.BG_BASE[0], Theme.BG_BASE[1], Theme.BG_BASE[2]);
        display.fillRect(0, 54, W, 46);
        Divider.horizontal(0, 99, W).render(display);
        drawBackButton();

        // Botão principal
        String btnTxt = isAiDataLoading ? "Gerando Dados..." : "Gerar Dados";
        new Button(110, 64, 120, 30, btnTxt, Theme.ACCENT, new int[]{ 255, 255, 255 }){{
            iconName = "stars";
        }}.render(display);

        if(aiDataSb != null) aiDataSb.render(display);
    }

    private void drawBackButton() {
        int mx = input.getMouseX(), my = input.getMouseY();
        boolean hov = mx >= 20 && mx <= 100
                && my >= 64 && my <= 94;
        int[] bg = hov ? new int[]{65,65,75} : new int[]{40,40,50};
        int[] fg = hov ? new int[]{255,255,255} : Theme.TEXT_PRIMARY;
        Button back = new Button(20, 64, 80, 30, "‹ Voltar", bg, fg);
        back.arc = 8; back.fontSize = 11;
        back.render(display, hov);
    }

    private void drawInputBox(Display d, int x, int y, int w, int h,
                               String text, String hint, boolean focused) {
        TextField tf = new TextField(x, y, w, h);
        tf.value = text; tf.Hint = hint; tf.focused = focused;
        tf.render(d);
    }

    // ── AI Actions ───────────────────────────────────────────────────────────

    private void submitAiBuilder() {
        if (isAiLoading || aiBuilderPromptArea.value.isEmpty()) return;
        isAiLoading = true;
        aiError = "";
        final String promptText = aiBuilderPromptArea.value;

        new Thread(() -> {
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                
                // Contexto da estrutura atual
                String currentAppStructure = "Estrutura atual do App:\nNome: " + (newAppName.isEmpty() ? "Vazio" : newAppName) + "\n";
                if (newAppTables.isEmpty()) currentAppStructure += "Nenhuma tabela.\n";
                for (TableSchema t : newAppTables) {
                    currentAppStructure += "Tabela: " + t.name + "\n";
                    for (FieldDef f : t.fields) {
                        currentAppStructure += t.name + "::" + f.name + "::" + f.type + "::" + f.formula + "::" + f.autoFill + "\n";
                    }
                }

                final String systemPrompt =
                        "Você é um Engenheiro de Software Sênior especializado na arquitetura de Bancos de Dados Relacionais e criação de Aplicativos.\n"
                        + currentAppStructure
                        + "Seu objetivo é analisar o pedido do usuário e criar ou modificar a estrutura do aplicativo (tabelas e campos).\n\n"
                        + "DIRETRIZES DE ARQUITETURA:\n"
                        + "- Crie um modelo de dados rico e coerente. Use relacionamentos (RELATION) sempre que tabelas dependerem umas das outras.\n"
                        + "- Adicione colunas auxiliares vitais que o usuário possa ter esquecido (ex: DataCriacao, Status, Observacoes).\n"
                        + "- Se for um app novo, estruture de forma profissional com no mínimo 2 a 3 tabelas relacionadas, a não ser que seja muito simples.\n\n"
                        + "ATENÇÃO: NÃO ESCREVA EXPLICAÇÕES, CÓDIGO, OU MARKDOWN. NÃO FUJA DO FORMATO!\n"
                        + "Sua saída DEVE ser estritamente um CSV neste formato exato:\n\n"
                        + "NomeDoApp Recomendado\n"
                        + "NomeDaTabela1::NomeDoCampo1::TIPO::FormulaOpcional::AutoFillBooleano\n"
                        + "NomeDaTabela1::NomeDoCampo2::TIPO::FormulaOpcional::AutoFillBooleano\n"
                        + "NomeDaTabela2::NomeDoCampo3::TIPO::FormulaOpcional::AutoFillBooleano\n\n"
                        + "Tipos válidos: INT, BIGINT, DECIMAL, FLOAT, VARCHAR, TEXT, CHAR, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, JSON, ENUM, FORMULA, RELATION.\n"
                        + "- Se for ENUM, coloque as opções separadas por vírgula no lugar da fórmula, ex: Status::ENUM::Ativo,Inativo,Pendente::false\n"
                        + "- Se for RELATION, a fórmula OBRIGATORIAMENTE deve ser 'TabelaAlvo.ColunaAlvo', ex: Clientes.Nome\n"
                        + "- Se não tiver fórmula/enum, deixe a seção vazia. Exemplo: Clientes::Id::INT::::true\n"
                        + "- Se for um ID primário ou Data de Criação que se auto-preenche, coloque AutoFillBooleano como true, se não, false.\n"
                        + "IMPORTANTÍSSIMO: Retorne a estrutura COMPLETA de todas as tabelas (não apenas a diferença). O que não for retornado será considerado excluído.";
                
                ai.setSystemPrompt(systemPrompt);
                AiResponse resp = ai.process(promptText);

                if (resp != null && resp.fullText != null) {
                    String text = resp.fullText.trim();
                    if (text.contains("```csv")) {
                        int s = text.indexOf("```csv"); int e = text.indexOf("```", s + 6);
                        if (e > s) text = text.substring(s + 6, e).trim();
                    } else if (text.contains("```")) {
                        int s = text.indexOf("```"); int e = text.indexOf("```", s + 3);
                        if (e > s) text = text.substring(s + 3, e).trim();
                    }
                    
                    String[] lines = text.split("\n");
                    if (lines.length > 0) {
                        newAppName = lines[0].trim();
                        newAppTables.clear();
                        Map<String, TableSchema> tMap = new LinkedHashMap<>();
                        
                        for (int i = 1; i < lines.length; i++) {
                            String l = lines[i].trim();
                            if (l.isEmpty()) continue;
                            String[] parts = l.split("::", -1);
                            if (parts.length < 2) continue;
                            
                            String tName = parts[0].trim();
                            TableSchema tSchema = tMap.computeIfAbsent(tName, k -> new TableSchema(k));
                            String fName = parts[1].trim();
                            
                            FieldType t = FieldType.VARCHAR;
                            try {
                                if (parts.length >= 3) t = FieldType.valueOf(parts[2].trim().toUpperCase());
                            } catch (Exception e) {}
                            
                            String form = parts.length >= 4 ? parts[3].trim() : "";
                            boolean auto = parts.length >= 5 && parts[4].trim().equalsIgnoreCase("true");
                            tSchema.fields.add(new FieldDef(fName, t, form, auto));
                        }
                        
                        newAppTables.addAll(tMap.values());
                        if (newAppTables.isEmpty()) {
                            newAppTables.add(new TableSchema("Principal"));
                        }
                        
                        AppSchema s = new AppSchema();
                        s.name = newAppName;
                        s.tables.addAll(newAppTables);
                        
                        if (editingSchemaIndex >= 0) {
                            schemas.set(editingSchemaIndex, s);
                        } else {
                            schemas.add(s);
                            editingSchemaIndex = schemas.size() - 1;
                        }
                        saveSchemas();
                        
                        editingTableIdx = 0;
                        editingFieldIndex = -1;
                        changeState(State.BUILDER);
                    } else {
                        aiError = "Resposta inválida.";
                    }
                } else {
                    aiError = "Erro na resposta da IA.";
                }
            } catch (Exception e) {
                Log.warn("AppBuilderApp", "AI request failed", e);
                aiError = "Ops! Não consegui falar com a IA agora. Tente de novo.";
            } finally {
                isAiLoading = false;
            }
        }).start();
    }

    private void submitAiData() {
        if (isAiDataLoading || aiDataPromptArea.value.isEmpty()) return;
        isAiDataLoading = true;
        aiDataMessage = "";
        final String promptText = aiDataPromptArea.value;

        new Thread(() -> {
            try {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                
                StringBuilder csvBuilder = new StringBuilder();
                for (int i = 0; i < currentApp.tables.get(currentTableIndex).fields.size(); i++) {
                    csvBuilder.append(currentApp.tables.get(currentTableIndex).fields.get(i).name).append(i < currentApp.tables.get(currentTableIndex).fields.size() - 1 ? ";;" : "");
                }
                csvBuilder.append("\n");
                for (Map<String, String> row : currentData) {
                    for (int i = 0; i < currentApp.tables.get(currentTableIndex).fields.size(); i++) {
                        String val = row.get(currentApp.tables.get(currentTableIndex).fields.get(i).name);
                        csvBuilder.append(val != null ? val : "").append(i < currentApp.tables.get(currentTableIndex).fields.size() - 1 ? ";;" : "");
                    }
                    csvBuilder.append("\n");
                }

                final String systemPrompt =
                        "Você é um Assistente de Inteligência Artificial integrado ao banco de dados do app '" + currentApp.name + "'.\n"
                        + "O usuário atual forneceu a você o controle direto sobre os registros da tabela atual.\n"
                        + "Os dados desta tabela no formato CSV (separados por ;;) são:\n\n"
                        + csvBuilder.toString() + "\n\n"
                        + "Sua função é atender o pedido do usuário, que pode ser:\n"
                        + "1. Analisar os dados e responder perguntas (não alterar nada).\n"
                        + "2. Inserir dados falsos realistas (mock data) para preencher a tabela.\n"
                        + "3. Modificar linhas, atualizar status, ou consertar erros nos dados.\n"
                        + "4. Deletar linhas seguindo critérios lógicos.\n\n"
                        + "ATENÇÃO: Sua saída vai ser interpretada por um sistema automatizado. SIGA RIGOROSAMENTE O FORMATO ABAIXO.\n"
                        + "Responda EXATAMENTE neste formato e ABSOLUTAMENTE NADA MAIS:\n\n"
                        + "MENSAGEM: [Escreva aqui sua resposta, análise ou confirmação para o usuário em português. Seja amigável e direto.]\n"
                        + "DADOS:\n"
                        + "nome_coluna1;;nome_coluna2;;...\n"
                        + "valor_linha1_col1;;valor_linha1_col2;;...\n"
                        + "valor_linha2_col1;;valor_linha2_col2;;...\n\n"
                        + "REGRAS CRÍTICAS:\n"
                        + "- Retorne o bloco 'DADOS:' COMPLETO com todas as colunas e as linhas originais junto com suas modificações (se houveram).\n"
                        + "- Se a sua tarefa for apenas responder a uma dúvida (sem alterar nada), NÃO inclua a palavra DADOS: nem a tabela de CSV abaixo. Retorne apenas o bloco MENSAGEM:.";
                
                ai.setSystemPrompt(systemPrompt);
                AiResponse resp = ai.process(promptText);

                if (resp != null && resp.fullText != null) {
                    String text = resp.fullText.trim();
                    if (text.contains("```csv")) {
                        int s = text.indexOf("```csv"); int e = text.indexOf("```", s + 6);
                        if (e > s) text = text.substring(s + 6, e).trim();
                    } else if (text.contains("```")) {
                        int s = text.indexOf("```"); int e = text.indexOf("```", s + 3);
                        if (e > s) text = text.substring(s + 3, e).trim();
                    }

                    if (text.startsWith("IA:")) {
                        aiDataMessage = text;
                    } else {
                        // Procura o bloco DADOS:
                        int dadosIdx = text.toUpperCase().indexOf("DADOS:");
                        if (dadosIdx != -1) {
                            aiDataMessage = text.substring(0, dadosIdx).replaceAll("(?i)MENSAGEM:", "").trim();
                            String csvData = text.substring(dadosIdx + 6).trim();
                            
                            if (!csvData.isEmpty()) {
                                String[] lines = csvData.split("\n");
                                if (lines.length > 0) {
                                    String[] headers = lines[0].trim().split(";;");
                                    currentData.clear();
                                    
                                    for (int i = 1; i < lines.length; i++) {
                                        String l = lines[i].trim();
                                        if (l.isEmpty()) continue;
                                        String[] parts = l.split(";;", -1);
                                        Map<String, String> row = new LinkedHashMap<>();
                                        for (int h = 0; h < headers.length; h++) {
                                            row.put(headers[h], h < parts.length ? parts[h] : "");
                                        }
                                        currentData.add(row);
                                    }
                                    saveData();
                                }
                            }
                        } else {
                            // Sem DADOS, significa que a IA apenas deu uma resposta
                            aiDataMessage = text.replaceAll("(?i)MENSAGEM:", "").trim();
                        }
                    }
                } else {
                    aiDataMessage = "Erro de conexão com a IA.";
                }
            } catch (Exception e) {
                Log.warn("AppBuilderApp", "AI data request failed", e);
                aiDataMessage = "Ops! Não consegui falar com a IA agora. Tente de novo.";
            } finally {
                isAiDataLoading = false;
            }
        }).start();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void recalculateFormulas(Map<String,String> formData) {
    }

    private int[] hslToRgb(int h, int s, int l) {
        float hf = h/360f, sf = s/100f, lf = l/100f;
        float r, g, b;
        if (sf == 0) { r = g = b = lf; }
        else {
            float q = lf < 0.5f ? lf*(1+sf) : lf+sf-lf*sf, p = 2*lf-q;
            r = hue2rgb(p,q,hf+1f/3); g = hue2rgb(p,q,hf); b = hue2rgb(p,q,hf-1f/3);
        }
        return new int[]{ Math.min(255,(int)(r*255)), Math.min(255,(int)(g*255)), Math.min(255,(int)(b*255)) };
    }
    private float hue2rgb(float p, float q, float t) {
        if (t<0) t+=1; if (t>1) t-=1;
        if (t<1f/6) return p+(q-p)*6*t;
        if (t<0.5f) return q;
        if (t<2f/3) return p+(q-p)*(2f/3-t)*6;
        return p;
    }

}
