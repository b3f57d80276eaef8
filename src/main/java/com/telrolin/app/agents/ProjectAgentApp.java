/*
 * Runs a multi-step AI project agent: on construction it asks the AI for an opening question,
 * shows an answer screen, and once the user submits a goal, runs up to MAX_TASKS rounds of
 * planning, executing, saving and memory updating on the shared executor. Each round uses three
 * separate anonymous AiChatService instances: one decides the next task or signals completion, one
 * performs it, and one rewrites the running memory text. Outputs go into a timestamped run folder
 * under the agent's folder, and a line per task is appended to the agent's history file. The
 * screen field is replaced and its overlay changed from worker threads, and getScreen returns
 * whatever is current.
 */
package com.telrolin.app.agents;

import com.telrolin.app.filemanager.FileManagerApp;
import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.ai.AiText;
import com.telrolin.core.api.Application;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.ui.theme.Theme;
import com.telrolin.ui.widget.core.Screen;
import com.telrolin.ui.widget.display.Label;
import com.telrolin.ui.widget.feedback.PreloaderOverlay;
import com.telrolin.ui.widget.input.Button;
import com.telrolin.ui.widget.input.TextArea;
import com.telrolin.ui.widget.layout.HorizontalArrangement;
import com.telrolin.ui.widget.layout.VerticalScrollArrangement;
import com.telrolin.ui.widget.navigation.AppTopBar;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProjectAgentApp implements Application {
    private OperatingSystem os;
    /**
     * Supplies the prompt, name, id, canSave and saveFormat that the question, loop and file paths
     * are built from.
     */
    private AgentsApp.CustomAgent ca;
    private Screen screen;
    /**
     * Set by the start button and read by the worker loop as the project objective.
     */
    private String goal = "";
    /**
     * Caps the rounds, so the loop ends after 20 tasks even if the AI never answers CONCLUIDO.
     */
    private static final int MAX_TASKS = 20;

    /**
     * initScreen must run first because fetchInitialQuestion sets an overlay on screen
     * immediately.
     */
    public ProjectAgentApp(OperatingSystem os, AgentsApp.CustomAgent ca) {
        this.os = os;
        this.ca = ca;
        initScreen();
        fetchInitialQuestion();
    }

    /**
     * Blank screen sized to the display; it only carries the preloader until buildInputScreen
     * replaces it.
     */
    private void initScreen() {
        screen = new Screen();
        screen.Width = os.getDisplay().getWidth();
        screen.Height = os.getDisplay().getHeight();
        screen.BackgroundColor = Theme.BG_BASE;
        screen.TitleVisible = false;
    }

    private void fetchInitialQuestion() {
        screen.overlay = new PreloaderOverlay("Preparando Projeto", "Analisando instruções...");
        // The AI call runs off the caller's thread; the preloader stays up until the response
        // arrives.
        AuroraGlobals.getExecutor().submit(() -> {
            AiChatService ai = new AiChatService(os);
            ai.setAnonymous(true);
            String p = ca.prompt + "\n\n[INSTRUÇÃO DO SISTEMA]\nCom base nas instruções acima, formule uma única pergunta inicial direta para o usuário. Essa pergunta deve pedir os dados, o tema ou o objetivo específicos necessários para iniciar o projeto. Retorne APENAS a pergunta, sem aspas ou introduções.";
            AiResponse resp = ai.process(p);
            // A null, missing or blank reply falls back to a fixed default question.
            String question = (resp != null && resp.fullText != null && !resp.fullText.trim().isEmpty()) ? resp.fullText.trim() : "O que você deseja que este projeto faça?";
            // Clears the overlay on the old screen; the new screen built next starts without one.
            screen.overlay = null;
            buildInputScreen(question);
        });
    }

    /**
     * Builds a fresh Screen and assigns it to screen only at the end, so the old one is shown
     * until the layout is complete.
     */
    private void buildInputScreen(String questionText) {
        int W = screen.Width, H = screen.Height; int[] white = {255,255,255}; Screen s = new Screen(); s.Width = W; s.Height = H; s.BackgroundColor = Theme.BG_BASE; s.TitleVisible = false;
        AppTopBar bar = new AppTopBar(0, 0, W, 54); bar.title = "Projeto: " + ca.name; bar.showBack = true; bar.onBack = () -> os.exitCurrentApplication(); s.addComponent(bar, 0, 54);
        // Empty Labels here and below serve only as spacing.
        VerticalScrollArrangement scroll = new VerticalScrollArrangement(0, 0, W, H - 54); scroll.addComponent(new Label(), 0, 20);
        
        Label l = new Label(); l.Text = "Responda:"; l.color = Theme.TEXT_PRIMARY; l.fontSize = 16;
        HorizontalArrangement row1 = new HorizontalArrangement(0,0,W,24); row1.addComponent(new Label(), 16, 1); row1.addComponent(l, 0, 24); scroll.addComponent(row1, 0, 24); scroll.addComponent(new Label(), 0, 16);
        
        // The question is shown as placeholder text, so the user's answer starts empty.
        TextArea inputArea = new TextArea(0, 0, W - 32, 120); inputArea.placeholder = questionText;
        HorizontalArrangement row2 = new HorizontalArrangement(0,0,W,120); row2.addComponent(new Label(), 16, 1); row2.addComponent(inputArea, 0, 120); row2.addComponent(new Label(), 16, 1); scroll.addComponent(row2, 0, 120); scroll.addComponent(new Label(), 0, 32);

        Button startBtn = new Button(0,0,150,36, "Iniciar Projeto", Theme.ACCENT, white); startBtn.Shape = 1; startBtn.onClick = () -> { 
            // Whitespace-only input is ignored and no loop starts.
            goal = inputArea.value.trim();
            if (!goal.isEmpty()) startProjectLoop(); 
        };
        HorizontalArrangement rowBtn = new HorizontalArrangement(0,0,W,36); rowBtn.addComponent(new Label(), 0, 1); rowBtn.addComponent(startBtn, 150, 36); rowBtn.addComponent(new Label(), 16, 1); scroll.addComponent(rowBtn, 0, 36);
        s.addComponent(scroll, 0, 0); screen = s;
    }

    private void startProjectLoop() {
        screen.overlay = new PreloaderOverlay("Executando Projeto", "Analisando tarefas...");
        AuroraGlobals.getExecutor().submit(() -> {
            // Replaces each of \ / : * ? " < > | with an underscore, so "A/B:C" becomes "A_B_C".
            String safeName = ca.name.replaceAll("[\\\\/:*?\"<>|]", "_");
            // The folder name has one-second resolution, so two runs started in the same second
            // share a folder.
            String runFolderName = "Rodada_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String baseFolder = "USUARIO/Agentes/" + safeName;
            String agentFolder = baseFolder + "/" + runFolderName;
            
            // The parent folder is created before the run folder inside it.
            os.getStorage().createDirectory(baseFolder);
            os.getStorage().createDirectory(agentFolder);

            // Plain-text memory seeded with the goal; each round's AI rewrite replaces it.
            String memory = "OBJETIVO DO PROJETO:\n" + goal + "\n\nESTADO ATUAL:\nNenhuma tarefa concluída ainda.";

            for (int task = 0; task < MAX_TASKS; task++) {
                AiChatService ai = new AiChatService(os);
                ai.setAnonymous(true);
                
                String sysInst = "Sempre instrua a execução a gerar a resposta de forma COMPLETA e em uma única vez, sem dividir em partes.";
                // For image formats this instruction replaces the default one instead of being
                // added to it.
                if (ca.canSave && ca.saveFormat != null && ca.saveFormat.toLowerCase().trim().matches("png|jpg|jpeg|gif|webp")) {
                    sysInst = "A IA só gera 1 imagem por tarefa. Se pediram várias imagens, sua PRÓXIMA TAREFA deve ser solicitar a geração de apenas UMA imagem por vez. Repita em tarefas futuras até gerar todas.";
                }

                String thinkPrompt = ca.prompt + "\n\n[MEMÓRIA ATUAL]\n" + memory + "\n\n[INSTRUÇÃO DO SISTEMA]\nAnalise a memória atual e o objetivo. Decida se o projeto foi totalmente concluído. Se foi concluído, responda apenas: 'CONCLUIDO'. Se não foi concluído, determine a PRÓXIMA TAREFA a ser executada e forneça instruções precisas de como executá-la. " + sysInst + "\nResponda OBRIGATORIAMENTE no formato:\nProxima Tarefa: [instruções detalhadas para a tarefa]";
                AiResponse thinkResp = ai.process(thinkPrompt);
                // A null reply becomes empty, which ends the loop at the next check.
                String thinkResult = (thinkResp != null && thinkResp.fullText != null) ? thinkResp.fullText.trim() : "";

                // Any occurrence of CONCLUIDO anywhere in the reply ends the project.
                if (thinkResult.contains("CONCLUIDO") || thinkResult.isEmpty()) break;

                String nextTask = thinkResult.replace("Proxima Tarefa:", "").trim();
                // The overlay shows at most 30 characters of the task followed by "...".
                screen.overlay = new PreloaderOverlay("Executando Tarefa", "Gerando arquivo para: " + (nextTask.length() > 30 ? nextTask.substring(0, 30) + "..." : nextTask));

                AiChatService taskAi = new AiChatService(os);
                taskAi.setAnonymous(true);
                String modifiedPrompt = nextTask;
                String ext = "txt";
                
                // ext falls back to txt for unlisted formats while the prompt still names the
                // requested one; for "pdf" the file gets .txt but the AI is asked for '.pdf'.
                if (ca.canSave && ca.saveFormat != null && !ca.saveFormat.isEmpty()) {
                    String requestedFormat = ca.saveFormat.toLowerCase().trim();
                    ext = requestedFormat;
                    if (!ext.matches("txt|md|json|csv|html|xml|log|png|jpg|jpeg|gif|webp")) ext = "txt";
                    
                    // Text formats get a whole-file instruction appended; image formats get the
                    // "gerar imagem " prefix unless AiText.isImageRequest already recognizes the
                    // task.
                    if (!requestedFormat.matches("png|jpg|jpeg|gif|webp")) {
                        modifiedPrompt += "\n\n[INSTRUÇÃO DO SISTEMA]\nSua resposta será salva em um ÚNICO arquivo. É OBRIGATÓRIO gerar TODO o conteúdo de forma INTEGRAL e COMPLETA agora mesmo, sem quebrar em partes. Retorne APENAS o código ou dado final no formato '." + requestedFormat + "', sem explicações extras.";
                    } else if (!com.telrolin.core.ai.AiText.isImageRequest(modifiedPrompt)) {
                        modifiedPrompt = "gerar imagem " + modifiedPrompt;
                    }
                }

                AiResponse taskResp = taskAi.process(modifiedPrompt);
                // "Sem resposta" is also what the memory update sees as the result.
                String taskResult = (taskResp != null && taskResp.fullText != null && !taskResp.fullText.isEmpty()) ? taskResp.fullText : "Sem resposta";

                long timestamp = System.currentTimeMillis();
                
                if (ca.canSave) {
                    // A returned image path wins: its bytes are copied to a .png whatever ext is;
                    // otherwise the text goes to projeto_<millis>.<ext>. Write errors are
                    // swallowed and the loop continues.
                    if (taskResp != null && taskResp.imagePath != null && !taskResp.imagePath.isEmpty()) {
                         try (InputStream in = os.getStorage().readFile(taskResp.imagePath);
                              OutputStream out = os.getStorage().writeFile(agentFolder + "/imagem_" + timestamp + ".png", false)) {
                             if(in != null && out != null) {
                                 byte[] buf = new byte[8192]; int len; 
                                 // Copies in 8192-byte chunks until read returns 0 or -1.
                                 while((len = in.read(buf)) > 0) { out.write(buf, 0, len); }
                             }
                         } catch(Exception e) {}
                    } else {
                         try (OutputStream agentOut = os.getStorage().writeFile(agentFolder + "/projeto_" + timestamp + "." + ext, false)) {
                             if(agentOut != null) agentOut.write(taskResult.getBytes("UTF-8"));
                         } catch(Exception e) {}
                    }
                }

                screen.overlay = new PreloaderOverlay("Executando Projeto", "Atualizando memória...");
                String updatePrompt = "[MEMÓRIA ANTERIOR]\n" + memory + "\n\n[TAREFA EXECUTADA]\n" + nextTask + "\n\n[RESULTADO DA TAREFA]\n" + taskResult + "\n\n[INSTRUÇÃO DO SISTEMA]\nAtualize a memória com o progresso feito. Registre que a tarefa foi concluída de forma integral, nunca em partes. Retorne APENAS o novo texto da memória, sem introdução.";
                
                AiChatService memAi = new AiChatService(os);
                memAi.setAnonymous(true);
                AiResponse memResp = memAi.process(updatePrompt);
                // A null reply keeps the old memory, and the check below also keeps it when the
                // trimmed reply is empty.
                String newMemory = (memResp != null && memResp.fullText != null) ? memResp.fullText.trim() : memory;

                if (!newMemory.isEmpty()) {
                    memory = newMemory;
                }

                // Appended, not overwritten, to a per-agent history file keyed by ca.id, with an
                // [UNREAD] marker.
                String historyLine = "[UNREAD] " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " - [PROJETO] Tarefa: " + nextTask + " | Resultado gerado.\n";
                try(OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Agents/history_" + ca.id + ".txt", true)) {
                    if(out != null) out.write(historyLine.getBytes("UTF-8"));
                } catch(Exception e) {}
            }

            // Reached after CONCLUIDO, an empty plan or the MAX_TASKS limit alike.
            screen.overlay = null;
            os.showAlert("Projeto Concluído!", "O agente finalizou todas as tarefas do projeto e a memória foi limpa.");
            // Only agents whose id starts with "quick_" open the run folder in the file manager
            // before exiting.
            if (ca.id.startsWith("quick_")) {
                os.launchApplication(new FileManagerApp(agentFolder));
            }
            os.exitCurrentApplication();
        });
    }

    @Override public Screen getScreen() { return screen; }
    /**
     * Replaces os, but the screen was already sized from the display of the constructor's os.
     */
    @Override public void init(OperatingSystem os) { this.os = os; }
    @Override public void onDestroy() {}
}
