/*
 * Runs a daemon loop that about twenty times a second copies the local date and time into
 * HardwareKernel memory slots 1 to 7. The same loop then polls files under SYS.H/AppData for
 * countdown timers, activities, alarms and calendar notes, refreshes the news cache, fires
 * automations and checks free disk space. The loop also refreshes Windows battery and Wi-Fi data
 * once a minute. init must run before start, because it sets the shared os and kernel fields and
 * the cumativo flag that gates the loop's work. Callers read the results through the getters and
 * drain the AuroraGlobals notification queue with popNextNotification.
 */
package com.telrolin.core.services;

import com.telrolin.app.activities.ActivitiesApp;
import com.telrolin.app.agents.AgentsApp;
import com.telrolin.app.calendar.CalendarApp;
import com.telrolin.app.clock.ClockApp;
import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.config.AuroraGlobals;
import com.telrolin.core.engine.AuroraSandbox;
import com.telrolin.core.hardware.HardwareKernel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/**
 * Serviços de background do TelroLin.
 * Mantém a data/hora no kernel e processa timers, atividades, despertadores,
 * calendário, notícias, automações e o aviso de disco numa thread própria.
 */
public class BackgroundServices {

    /**
     * Value returned by getBatteryPercent; it stays -1 until updateRealOsData parses a number from
     * the Windows battery query, so callers must treat -1 as unknown.
     */
    private static int simulatedBattery = -1;
    private static long lastBatteryDrop = System.currentTimeMillis();

    /**
     * Created by init; while it is null, the clock refresh does nothing and the getters return
     * fixed zero strings.
     */
    private static HardwareKernel kernel;
    /**
     * Set by init; every segundoplano_processamento step returns at once while this is null.
     */
    private static OperatingSystem os;
    private static Thread backgroundThread;

    /**
     * The flag is cleared by popNextNotification when the queue count drops to zero.
     */
    public static boolean hasNotification() {
        return AuroraGlobals.alertanotificacao;
    }

    /**
     * Declared volatile so the loop thread sees the false written by stop without any other
     * synchronization.
     */
    private static volatile boolean running = false;

    /**
     * Treats AuroraGlobals.varnotificacao as a first-in-first-out queue whose length is
     * varquantdadenotificacao. It takes index 0 and shifts the rest down one place. With [A,B,C]
     * and count 3 it returns A, leaves [B,C,C] with count 2, and the stale last slot lies beyond
     * the count. On an empty queue it clears the flag and returns null.
     */
    public static String popNextNotification() {
        if (AuroraGlobals.varquantdadenotificacao <= 0) {
            AuroraGlobals.alertanotificacao = false;
            return null;
        }
        String msg = AuroraGlobals.varnotificacao[0];
        for (int i = 0; i < AuroraGlobals.varquantdadenotificacao - 1; i++) {
            AuroraGlobals.varnotificacao[i] = AuroraGlobals.varnotificacao[i + 1];
        }
        AuroraGlobals.varquantdadenotificacao--;
        // Clears the flag as soon as the last message has been taken, so hasNotification turns
        // false without waiting for an extra call.
        if (AuroraGlobals.varquantdadenotificacao <= 0) AuroraGlobals.alertanotificacao = false;
        return msg;
    }

    private static int ultimoDiaDespertador = -1;

    /**
     * Must be called before start. It builds the kernel over the given OS, seeds the clock slots
     * only when no year is stored yet, sets cumativo, and initialises the Scheduler that the
     * automation step queries.
     */
    public static void init(OperatingSystem osInstance) {
        os = osInstance;
        kernel = new HardwareKernel(os);
        // A year slot reading "0" or empty is taken as unset memory; any other value leaves the
        // stored slots as they are until the loop overwrites them.
        if (kernel.memoriareadint(6).equals("0") || kernel.memoriareadint(6).equals("")) {
            java.time.LocalDateTime now = java.time.LocalDateTime.now();
            kernel.memoriawriteint(1, String.valueOf(now.getSecond()));
            kernel.memoriawriteint(2, String.valueOf(now.getMinute()));
            kernel.memoriawriteint(3, String.valueOf(now.getHour()));
            kernel.memoriawriteint(4, String.valueOf(now.getDayOfMonth()));
            kernel.memoriawriteint(5, String.valueOf(now.getMonthValue()));
            kernel.memoriawriteint(6, String.valueOf(now.getYear()));
            // Slot 7 holds epoch milliseconds, next to the broken-down fields in slots 1 to 6
            // (second, minute, hour, day, month, year).
            kernel.memoriawriteint(7, String.valueOf(System.currentTimeMillis()));
        }
        AuroraGlobals.cumativo = true;

        Scheduler.init(osInstance);
    }

    /**
     * Formats a number string to at least two digits. Null, empty or "0" gives "00", "7" gives
     * "07" and "15" stays "15". Text that does not parse, such as "ab", comes back unchanged.
     */
    private static String pad(String s) {
        if (s == null || s.isEmpty() || s.equals("0")) return "00";
        try {
            int v = Integer.parseInt(s);
            return v < 10 ? "0" + v : String.valueOf(v);
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Does nothing if the loop is already running. Each pass refreshes the clock slots, runs every
     * processing step, checks OS data and then sleeps.
     */
    public static void start() {
        if (running) return;
        running = true;
        backgroundThread = new Thread(() -> {
            while (running) {
                try {
                    segundoplano_contagemdatahora();
                    segundoplano_processamento();
                    updateRealOsData();
                    // At 50 ms per pass, each step runs about 20 times a second, so steps meant to
                    // fire once per minute or hour keep their own last-seen value.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // stop interrupts the thread, usually during the sleep, and this break ends
                    // the loop even if running were still true.
                    break;
                }
            }
        }, "TelroLin-Background");
        // As a daemon thread it does not keep the JVM alive once the other threads end.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    /**
     * Holds the SSID from the last successful Wi-Fi query; "Desconectado" both before the first
     * query and when no SSID line is found.
     */
    private static String realWifiSSID = "Desconectado";
    private static int lastRealBatteryPercent = -1;
    /**
     * Starts at zero so the first pass of the loop runs the OS queries immediately.
     */
    private static long lastOsDataUpdate = 0;

    /**
     * Clears the flag first, then interrupts to wake the sleep. A step already running finishes
     * first, and the thread is not joined.
     */
    public static void stop() {
        running = false;
        if (backgroundThread != null) {
            backgroundThread.interrupt();
        }
    }

    /**
     * Limited to one run per 60 s by lastOsDataUpdate. The external commands run only on Windows
     * and block the loop thread while their output is read. Any failure is swallowed and the
     * previous values are kept.
     */
    private static void updateRealOsData() {
        long now = System.currentTimeMillis();
        if (now - lastOsDataUpdate > 60000) {
            lastOsDataUpdate = now;
            
            if (AuroraSandbox.isWindows()) {
                try {
                    // The first output token that parses as an integer is taken as the charge
                    // percentage; header words fail to parse and are skipped by the empty catch.
                    Process p = Runtime.getRuntime().exec("wmic path Win32_Battery get EstimatedChargeRemaining");
                    Scanner sc = new Scanner(p.getInputStream());
                    while (sc.hasNext()) {
                        String token = sc.next();
                        try {
                            int bat = Integer.parseInt(token);
                            lastRealBatteryPercent = bat;
                            simulatedBattery = bat; // Override the simulated battery!
                            break;
                        } catch (NumberFormatException e) {}
                    }
                    sc.close();
                } catch (Exception e) {}
            }
            
            if (AuroraSandbox.isWindows()) {
                try {
                    // netsh output is read line by line looking for the SSID line.
                    Process p = Runtime.getRuntime().exec("netsh wlan show interfaces");
                    Scanner sc = new Scanner(p.getInputStream(), "UTF-8");
                    String currentSSID = "Desconectado";
                    while (sc.hasNextLine()) {
                        String line = sc.nextLine();
                        // The BSSID check is needed because that line's text also contains "SSID".
                        // For "    SSID   : MinhaRede" the value becomes "MinhaRede", which is the
                        // text after the first colon, up to any further colon.
                        if (line.trim().startsWith("SSID") && !line.trim().startsWith("BSSID")) {
                            String[] parts = line.split(":");
                            if (parts.length > 1) currentSSID = parts[1].trim();
                            break;
                        }
                    }
                    // Assigned even when no line matched, so a lost connection resets the value to
                    // "Desconectado".
                    realWifiSSID = currentSSID;
                    sc.close();
                } catch (Exception e) {}
            }
        }
    }

    public static String getWifiName() {
        return realWifiSSID;
    }

    /**
     * Overwrites slots 1 to 7 on every pass in the same layout init uses; getHoraAtual reads slots
     * 3 and 2, getDataAtual reads 4, 5 and 6.
     */
    private static void segundoplano_contagemdatahora() {
        if (!AuroraGlobals.cumativo) return;
        if (kernel == null) return;
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        
        int diaAtual = now.getDayOfMonth();
        ultimoDiaDespertador = diaAtual;

        kernel.memoriawriteint(1, String.valueOf(now.getSecond()));
        kernel.memoriawriteint(2, String.valueOf(now.getMinute()));
        kernel.memoriawriteint(3, String.valueOf(now.getHour()));
        kernel.memoriawriteint(4, String.valueOf(now.getDayOfMonth()));
        kernel.memoriawriteint(5, String.valueOf(now.getMonthValue()));
        kernel.memoriawriteint(6, String.valueOf(now.getYear()));
        kernel.memoriawriteint(7, String.valueOf(System.currentTimeMillis()));
        
    }

    /**
     * The steps run in a fixed order on the loop thread, and each one applies its own null check
     * and its own per-minute, per-hour or per-interval gate.
     */
    private static void segundoplano_processamento() {
        if (!AuroraGlobals.cumativo) return;
        
        segundoplano_processamento_contagemregressiva();
        segundoplano_processamento_atividades();
        segundoplano_processamento_despertador();
        segundoplano_processamento_calendario();
        segundoplano_processamento_noticias();
        segundoplano_processamento_automacoes();
        segundoplano_processamento_disco();
    }

    /**
     * Minute of day (hour*60+minute) at which clock automations were last scanned.
     */
    private static int ultimoMinutoAutomacao = -1;
    /**
     * Keeps the low-disk notice to one per low-space period; it is cleared when free space rises
     * back to 5 GB or more.
     */
    private static boolean alertaDiscoMostrado = false;
    /**
     * Zero so the first disk check happens on the first pass.
     */
    private static long ultimoChequeoDisco = 0;

    /**
     * Runs at most every 300000 ms. With 4 GB free the notice is shown once and later checks stay
     * silent until free space reaches 5 GB, which re-arms it. If "C:" does not exist nothing is
     * checked and the flag keeps its value.
     */
    private static void segundoplano_processamento_disco() {
        if (os == null) return;
        long agora = System.currentTimeMillis();
        if (agora - ultimoChequeoDisco < 300000) return; // a cada 5 min
        ultimoChequeoDisco = agora;
        
        java.io.File cDrive = new java.io.File("C:");
        if (cDrive.exists()) {
            long freeSpace = cDrive.getFreeSpace();
            // 5L forces long arithmetic: 5*1024*1024*1024 is 5,368,709,120, which does not fit in
            // an int.
            if (freeSpace < 5L * 1024 * 1024 * 1024) { // 5 GB
                if (!alertaDiscoMostrado) {
                    os.showNotification("Aviso: Menos de 5GB livres no disco C:");
                    alertaDiscoMostrado = true;
                }
            } else {
                alertaDiscoMostrado = false;
            }
        }
    }

    /**
     * Submits the work to the shared executor so slow AI calls do not hold up the 50 ms loop. The
     * action string's prefix picks the branch, and any exception inside the task is dropped.
     */
    private static void executeAutomation(com.telrolin.core.models.Automation a) {
        AuroraGlobals.getExecutor().submit(() -> {
            try {
                String action = a.getAction();
                if (action == null) return;
                
                if (action.startsWith("folder://") || action.startsWith("file://") || action.startsWith("c://")) {
                    if (action.startsWith("c://")) {
                        os.launchApplication(new com.telrolin.app.ide.IDEApp());
                    } else if (action.startsWith("folder://")) {
                        os.launchApplication(new com.telrolin.app.filemanager.FileManagerApp());
                    } else if (action.startsWith("file://")) {
                        String targetPath = action.substring("file://".length());
                        os.openFileOrPrompt(targetPath);
                    }
                } else if (action.startsWith("link://")) {
                    String target = action.startsWith("link://") ? action.substring(7) : action;
                    // This branch only shows a notice; nothing is opened.
                    os.showNotification("O Navegador foi removido pelo usuário.");
                } else if (action.startsWith("agent://")) {
                    String agentId = action.substring("agent://".length());
                    boolean found = false;
                    for (AgentsApp.CustomAgent ca : AgentsApp.loadCustomAgents(os)) {
                        if (ca.id.equals(agentId)) {
                            found = true;
                            // Agents of type 1 open an interactive ContextAgentApp instead of
                            // running their prompt in the background.
                            if (ca.type == 1) {
                                os.launchApplication(new com.telrolin.app.agents.ContextAgentApp(os, ca));
                            } else {
                                os.showNotification("Automação '" + a.getName() + "': Rodando agente " + ca.name);
                                // Anonymous session whose context id is unique per agent, so each
                                // agent's conversation context is kept apart.
                                AiChatService ai = new AiChatService(os);
                                ai.setAnonymous(true);
                                ai.setContextId("agente_" + ca.id);

                                // Pasta uniforme para os arquivos deste agente, evitando criar pastas aleatorias para conversas
                                String safeName = ca.name.replaceAll("[\\\\/:*?\"<>|]", "_");
                                // safeName replaces the characters \ / : * ? " < > | with "_", so
                                // an agent named "Resumo: dia" gets the folder
                                // USUARIO/Agentes/Resumo_ dia.
                                String agentFolder = "USUARIO/Agentes/" + safeName;
                                os.getStorage().createDirectory(agentFolder);

                                String modifiedPrompt = ca.prompt;
                                String ext = "txt";
                                // The save instruction is added to the prompt only when saving is
                                // enabled and a format is set.
                                if (ca.canSave && ca.saveFormat != null && !ca.saveFormat.isEmpty()) {
                                    String requestedFormat = ca.saveFormat.toLowerCase().trim();
                                    ext = requestedFormat;
                                    // Only listed extensions are used for the file name. A
                                    // requested "pdf" is saved as .txt, while the prompt addendum
                                    // still asks for ".pdf" because it uses requestedFormat.
                                    if (!ext.matches("txt|md|json|csv|html|xml|log")) ext = "txt";

                                    modifiedPrompt += "\n\n[INSTRUÇÃO DO SISTEMA]\nSua resposta será salva em um arquivo. Por favor, certifique-se de gerar o conteúdo estritamente no formato '." + requestedFormat + "', retornando apenas o código ou dados, sem explicações extras.";
                                }

                                AiResponse resp = ai.process(modifiedPrompt);
                                // Prefers non-empty fullText, then shortText, then "Sem resposta",
                                // with newlines turned into spaces so the history entry stays on
                                // one line.
                                String resText = (resp != null && resp.fullText != null && !resp.fullText.isEmpty()) ? resp.fullText.replace("\n", " ") : (resp != null && resp.shortText != null ? resp.shortText.replace("\n", " ") : "Sem resposta");
                                // Keeps the original line breaks for the saved file and the alert.
                                String fullResText = (resp != null && resp.fullText != null && !resp.fullText.isEmpty()) ? resp.fullText : resText;

                                // One timestamp names both the result file and the image file, so
                                // the two can be matched.
                                long timestamp = System.currentTimeMillis();

                                if (ca.canSave) {
                                    // Salvar Resultado de Texto / Código Fonte de acordo com Formato
                                    try (java.io.OutputStream agentOut = os.getStorage().writeFile(agentFolder + "/resultado_" + timestamp + "." + ext, false)) {
                                        // The text is written as UTF-8; a null stream is skipped
                                        // and write errors are ignored.
                                        if (agentOut != null) agentOut.write(fullResText.getBytes("UTF-8"));
                                    } catch (Exception e) {}

                                    // Salvar Imagem (se houver)
                                    if (resp != null && resp.imagePath != null && !resp.imagePath.isEmpty()) {
                                        // Copies the image produced by the AI into the agent
                                        // folder in 8 KB chunks, always with a .png name.
                                        try (java.io.InputStream in = os.getStorage().readFile(resp.imagePath);
                                             java.io.OutputStream out = os.getStorage().writeFile(agentFolder + "/imagem_" + timestamp + ".png", false)) {
                                            if (in != null && out != null) {
                                                byte[] buf = new byte[8192];
                                                int len;
                                                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                                            }
                                        } catch (Exception e) {}
                                    }
                                }

                                // Entry format is "[UNREAD] dd/MM/yyyy HH:mm:ss - [AUTOMAÇÃO]
                                // text", appended (append=true) to the agent's own history file.
                                String line = "[UNREAD] " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " - [AUTOMAÇÃO] " + resText + "\n";
                                java.io.OutputStream out = os.getStorage().writeFile("SYS.H/AppData/Agents/history_" + ca.id + ".txt", true);
                                if (out != null) {
                                    out.write(line.getBytes("UTF-8"));
                                    out.close();
                                }
                                
                                // The alert shows the untouched multi-line text, not the flattened
                                // history text.
                                if (ca.notifyUser) {
                                    os.showAlert("Automação '" + a.getName() + "'", fullResText);
                                }
                            }
                            break;
                        }
                    }
                    // Reached when the loop ends without a matching id, including when no custom
                    // agents load.
                    if (!found) os.showNotification("Automação '" + a.getName() + "': Agente não encontrado.");
                } else if (action.startsWith("notificar://")) {
                    String msg = action.substring("notificar://".length());
                    os.showNotification(a.getName() + ": " + msg);
                } else {
                    // Any other action is sent to a shared "automation" AI context as "Execute a
                    // ação: " plus the action; the reply falls back to "Concluído".
                    AiChatService ai = new AiChatService(os);
                    ai.setAnonymous(true);
                    ai.setContextId("automation");
                    String prompt = "Execute a ação: " + action;
                    AiResponse resp = ai.process(prompt);
                    String resText = (resp != null && resp.fullText != null && !resp.fullText.isEmpty()) ? resp.fullText.replace("\n", " ") : (resp != null && resp.shortText != null ? resp.shortText.replace("\n", " ") : "Concluído");
                    os.showNotification("Automação '" + a.getName() + "': " + resText);
                }
            } catch (Exception e) {
                // Ignore
            }
        });
    }

    /**
     * Interval automations are polled on every pass, and whatever
     * Scheduler.tickIntervalAutomations returns is executed. Clock automations are scanned only
     * once per new minute of day.
     */
    private static void segundoplano_processamento_automacoes() {
        if (os == null) return;
        java.time.LocalDateTime agora = java.time.LocalDateTime.now();
        int minutoAtualTotal = agora.getHour() * 60 + agora.getMinute();
        
        // Poll interval automations via the Scheduler
        java.util.List<com.telrolin.core.models.Automation> intervalFired = com.telrolin.core.services.Scheduler.tickIntervalAutomations();
        for (com.telrolin.core.models.Automation a : intervalFired) {
            executeAutomation(a);
        }

        // This gate comes after the interval polling so that interval automations are not limited
        // to minute granularity.
        if (minutoAtualTotal == ultimoMinutoAutomacao) return;
        ultimoMinutoAutomacao = minutoAtualTotal;
        
        // Clock automations
        java.util.List<com.telrolin.core.models.Automation> automacoes = com.telrolin.core.services.Scheduler.getAutomations();
        // Day 5 of month 3 gives "05/03/" followed by the four-digit year; a specific date must
        // equal this string exactly.
        String dateStr = String.format("%02d/%02d/%04d", agora.getDayOfMonth(), agora.getMonthValue(), agora.getYear());

        for (com.telrolin.core.models.Automation a : automacoes) {
            if (a.isIntervalBased()) continue;

            // Check time
            if (agora.getHour() != a.getHour() || agora.getMinute() != a.getMinute()) {
                // Re-arms the automation on any minute that does not match, so it can fire again
                // on its next matching day.
                a.setFired(false); // reset fired state when time is not matching
                continue;
            }
            
            // Skips automations already fired in this matching minute.
            if (a.isFired()) continue;

            boolean shouldFire = false;
            String freq = a.getFrequency();
            // A missing frequency is treated as daily.
            if (freq == null) freq = "Diário";
            
            // Weekly fires only on Monday, monthly only on day 1 and annual only on day of year 1.
            // Any other frequency text, or a specific date that is null, never fires.
            if (freq.equals("Diário")) {
                shouldFire = true;
            } else if (freq.equals("Semanal")) {
                if (agora.getDayOfWeek() == java.time.DayOfWeek.MONDAY) shouldFire = true;
            } else if (freq.equals("Mensal")) {
                if (agora.getDayOfMonth() == 1) shouldFire = true;
            } else if (freq.equals("Anual")) {
                if (agora.getDayOfYear() == 1) shouldFire = true;
            } else if (freq.equals("Data Específica")) {
                if (a.getSpecificDate() != null && a.getSpecificDate().equals(dateStr)) shouldFire = true;
            }
            
            if (shouldFire) {
                a.setFired(true);
                executeAutomation(a);
            }
        }
    }

    /**
     * Each .txt file holds one activity on its first line as pipe-separated fields: 0 is the name,
     * and 2 to 6 are hour, minute, day, month and year. A year above zero marks the activity as
     * pending. Once the current time is not before the scheduled time, the alarm is shown and the
     * year is set to "0" so it fires only once.
     */
    private static void segundoplano_processamento_atividades() {
        if (os == null) return;
        String dirPath = "SYS.H/AppData/Atividades";
        if (!os.getStorage().exists(dirPath) || !os.getStorage().isDirectory(dirPath)) return;
        
        java.util.List<String> files = os.getStorage().listDirectory(dirPath);
        if (files == null) return;
        
        java.time.LocalDateTime agora = java.time.LocalDateTime.now();
        
        for (String fileName : files) {
            if (!fileName.endsWith(".txt")) continue;
            String path = dirPath + "/" + fileName;
            String[] parts = null;
            String fileContent = null;
            try (java.io.InputStream is = os.getStorage().readFile(path);
                 java.util.Scanner scanner = new java.util.Scanner(is)) {
                if (scanner.hasNextLine()) {
                    fileContent = scanner.nextLine();
                    // The limit -1 keeps trailing empty fields, so "a|b|" splits into three parts
                    // instead of two and the field count stays right.
                    parts = fileContent.split("\\|", -1);
                }
            } catch (Exception e) {
            }
            
            // Files with fewer than seven fields, or that could not be read, are skipped.
            if (parts == null || parts.length < 7) continue;
            try {
                String nome = parts[0];
                int hora = Integer.parseInt(parts[2]);
                int minuto = Integer.parseInt(parts[3]);
                int dia = Integer.parseInt(parts[4]);
                int mes = Integer.parseInt(parts[5]);
                int ano = Integer.parseInt(parts[6]);
                
                if (ano > 0) {
                    // Values out of range, such as month 13, make LocalDateTime.of throw; the
                    // outer catch skips that file, and the same happens again on every pass.
                    java.time.LocalDateTime agendado = java.time.LocalDateTime.of(ano, mes, dia, hora, minuto);
                    // A past time also counts as reached, so activities that fell due while the
                    // loop was not running fire on the next pass.
                    if (!agora.isBefore(agendado)) {
                        // Chegou a hora da atividade
                        os.showFullScreenAlarm("Atividade: " + nome + " chegou!", () -> {
                            ActivitiesApp app = (ActivitiesApp) os.launchOrResumeApplication(ActivitiesApp.class);
                            if (app != null) { app.init(os); app.forceOpenActivity(nome); } // relê a atividade já desligada e a abre
                        });

                        // Desativar Atividade
                        parts[6] = "0";
                        try (java.io.OutputStream out = os.getStorage().writeFile(path, false);
                             java.io.PrintWriter writer = new java.io.PrintWriter(out)) {
                            writer.println(String.join("|", parts));
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Minute of day at which the alarm file was last scanned.
     */
    private static int ultimoMinutoDespertador = -1;

    /**
     * Scans alarms.txt once per new minute of day. Each line is "HH:mm,label,flag", and the label
     * is everything between the first and last comma, so "07:30,Acordar, já,true" gives the label
     * "Acordar, já". The flag is on only for "true" in any letter case. A badly formed time
     * throws, and that ends the scan of the remaining lines.
     */
    public static void segundoplano_processamento_despertador() {
        if (os == null) return;
        
        java.time.LocalDateTime agora = java.time.LocalDateTime.now();
        int minutoAtualTotal = agora.getHour() * 60 + agora.getMinute();
        
        // For 07:30 the minute value is 450; every further pass in the same minute returns here.
        if (minutoAtualTotal == ultimoMinutoDespertador) return;
        ultimoMinutoDespertador = minutoAtualTotal;
        
        String path = "SYS.H/AppData/Despertador/alarms.txt";
        if (!os.getStorage().exists(path)) return;

        try (java.io.InputStream is = os.getStorage().readFile(path);
             java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"))) {
            
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                if (parts.length >= 3) {
                    String time = parts[0];
                    String label = line.substring(line.indexOf(',') + 1, line.lastIndexOf(','));
                    boolean on = Boolean.parseBoolean(line.substring(line.lastIndexOf(',') + 1));
                    
                    if (on) {
                        String[] tParts = time.split(":");
                        int h = Integer.parseInt(tParts[0]);
                        int m = Integer.parseInt(tParts[1]);
                        
                        if (agora.getHour() == h && agora.getMinute() == m) {
                            os.showFullScreenAlarm("Despertador: " + label, () -> {
                                ClockApp app = (ClockApp) os.launchOrResumeApplication(ClockApp.class);
                                if (app != null) app.forceOpenAlarms();
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Hour of the last calendar scan; -1 means not yet armed.
     */
    private static int ultimaHoraCalendario = -1;

    /**
     * Scans only when the hour changes, matching keys of the form year-MM-dd_HH. Hour 9 on day 5
     * of month 3 gives the key ending "-03-05_09". Literal "\n" sequences in the note become
     * spaces. An empty note shows nothing, and the first matching key ends the scan.
     */
    private static void segundoplano_processamento_calendario() {
        if (os == null) return;
        java.time.LocalDateTime agora = java.time.LocalDateTime.now();
        int horaAtual = agora.getHour();
        
        if (ultimaHoraCalendario == -1) {
            ultimaHoraCalendario = horaAtual;
            return; // Evita tocar alarme ao abrir o sistema, apenas arma o relógio.
        }
        // Returning while the hour is unchanged makes each hour's note fire at most once, at the
        // first pass of that hour.
        if (horaAtual == ultimaHoraCalendario) return;
        
        ultimaHoraCalendario = horaAtual;
        
        String path = "SYS.H/AppData/Calendario/notas.txt";
        if (!os.getStorage().exists(path)) return;
        
        String dateKey = String.format("%04d-%02d-%02d_%02d", agora.getYear(), agora.getMonthValue(), agora.getDayOfMonth(), horaAtual);
        
        try (java.io.InputStream is = os.getStorage().readFile(path);
             java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                int idx = line.indexOf('=');
                if (idx > 0) {
                    String key = line.substring(0, idx).trim();
                    if (key.equals(dateKey)) {
                        String val = line.substring(idx + 1).trim().replace("\\n", " ");
                        if (!val.isEmpty()) {
                            os.showFullScreenAlarm("Calendário (" + horaAtual + "h): " + val, () -> {
                                CalendarApp app = (CalendarApp) os.launchOrResumeApplication(CalendarApp.class);
                            });
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {}
    }

    private static int ultimaHoraNoticia = -1;

    /**
     * Unlike the calendar step, the very first call refreshes the cache at once; after that, the
     * cache is refreshed only when the hour changes.
     */
    private static void segundoplano_processamento_noticias() {
        if (os == null) return;
        int horaAtual = java.time.LocalDateTime.now().getHour();
        if (ultimaHoraNoticia == -1) {
            ultimaHoraNoticia = horaAtual;
        } else {
            if (horaAtual == ultimaHoraNoticia) return;
            ultimaHoraNoticia = horaAtual;
        }
        
        // Atualiza o cache de notícias em segundo plano
        com.telrolin.app.news.NewsApp.refreshCacheInBackground(os);
    }

    /**
     * timer.txt holds a target time in epoch milliseconds, and 0 means no timer is running. When
     * the target is reached, the alarm is shown and the file is reset to "0" so it fires only
     * once. Content that is not a number is ignored. The file is checked on every pass, about
     * every 50 ms.
     */
    private static void segundoplano_processamento_contagemregressiva() {
        if (os == null) return;
        String path = "SYS.H/AppData/Despertador/timer.txt";
        if (!os.getStorage().exists(path)) return;
        
        try (java.io.InputStream is = os.getStorage().readFile(path);
             java.util.Scanner sc = new java.util.Scanner(is)) {
            if (sc.hasNextLong()) {
                long targetTime = sc.nextLong();
                if (targetTime > 0 && System.currentTimeMillis() >= targetTime) {
                    os.showFullScreenAlarm("Timer Finalizado!", () -> {
                        ClockApp app = (ClockApp) os.launchOrResumeApplication(ClockApp.class);
                        if (app != null) app.forceOpenTimer();
                    });
                    
                    // Reseta o timer
                    try (java.io.OutputStream out = os.getStorage().writeFile(path, false);
                         java.io.PrintWriter pw = new java.io.PrintWriter(out)) {
                        pw.println("0");
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    public static void tick() {
    }

    /**
     * Returns -1 until a Windows battery reading has succeeded.
     */
    public static int getBatteryPercent() {
        return simulatedBattery;
    }

    /**
     * Builds "HH:mm" from slots 3 and 2, so hour "9" and minute "5" give "09:05".
     */
    public static String getHoraAtual() {
        if (kernel == null) return "00:00";
        return pad(kernel.memoriareadint(3)) + ":" + pad(kernel.memoriareadint(2));
    }

    /**
     * Day and month are padded but the year slot is returned as stored.
     */
    public static String getDataAtual() {
        if (kernel == null) return "00/00/0000";
        return pad(kernel.memoriareadint(4)) + "/" + pad(kernel.memoriareadint(5)) + "/" + kernel.memoriareadint(6);
    }

    /**
     * Joins slots 31, 32 and 33 as three padded fields; this class never writes those slots.
     */
    public static String getContagemRegressiva() {
        if (kernel == null) return "00:00:00";
        return pad(kernel.memoriareadint(31)) + ":" + pad(kernel.memoriareadint(32)) + ":" + pad(kernel.memoriareadint(33));
    }
}
