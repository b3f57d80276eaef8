/*
 * Runs a voice conversation on one background daemon thread. Each turn listens through VoiceIO,
 * asks the user to confirm by voice what was heard, then sends the confirmed text to an AI chat
 * service and speaks the reply. Callers assign the public listener fields before start(), and the
 * loop calls them from the voice thread for state changes, transcripts (null clears the shown
 * text), replies and shutdown. start() and stop() share the running flag and the voiceThread
 * reference. The loop checks active() after each blocking call, so a stopped or replaced thread
 * exits at its next check.
 */
package com.telrolin.app.jarbis;

import com.telrolin.core.ai.AiChatService;
import com.telrolin.core.ai.AiResponse;
import com.telrolin.core.api.OperatingSystem;

public final class JarbisVoiceController {

    public enum State {
        IDLE, LISTENING, SPEAKING, ERROR
    }

    public interface StateListener {
        void onState(State state);
    }

    public interface TextListener {
        void onText(String text);
    }

    public interface VoidListener {
        void run();
    }

    /**
     * Main listening waits up to 8 seconds and needs 0.35; the listen script maps Medium to 0.6
     * and Low to 0.3, so a Low result arrives as LOW_CONFIDENCE.
     */
    private static final int LISTEN_TIMEOUT_SEC = 8;
    private static final double MIN_CONFIDENCE = 0.35;
    /**
     * Confirmation uses a looser 0.20 threshold, so a Low (0.3) "sim" still counts as OK; only
     * Rejected (0.0) falls below it.
     */
    private static final int CONFIRM_TIMEOUT_SEC = 6;
    private static final double CONFIRM_CONFIDENCE = 0.20;
    /**
     * Number of listen attempts per confirmation before it gives up with null.
     */
    private static final int MAX_CONFIRM_TRIES = 3;

    private final OperatingSystem os;
    /**
     * Volatile because start() and stop() write these on caller threads while the voice thread
     * reads them on every check.
     */
    private volatile boolean running = false;
    private volatile Thread voiceThread;

    /**
     * Plain public fields read on the voice thread at each call; a null field means that event is
     * skipped.
     */
    public StateListener onStateChange;
    public TextListener onTranscript;
    public TextListener onResponse;
    public VoidListener onClose;

    public JarbisVoiceController(OperatingSystem os) {
        this.os = os;
    }

    /**
     * Does nothing while already running; the daemon flag keeps the voice thread from holding the
     * JVM open.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        voiceThread = new Thread(this::loop, "jarbis-voice");
        voiceThread.setDaemon(true);
        voiceThread.start();
    }

    /**
     * Runs a throwaway one-second listen with an unreachable 1.0 threshold; this also writes the
     * listen script to disk. The result is discarded, and running is not touched.
     */
    public synchronized void preInitialize() {
        Thread t = new Thread(() -> {
            VoiceIO.listenDetailed(1, 1.0);
        }, "jarbis-preinit");
        t.setDaemon(true);
        t.start();
    }

    /**
     * voiceThread is not cleared here, so a later start() replaces it, and the old thread then
     * fails active() even though running is true again.
     */
    public synchronized void stop() {
        running = false;
        if (voiceThread != null) {
            voiceThread.interrupt();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Requiring the current thread to be voiceThread makes a superseded loop stop itself after a
     * stop/start cycle.
     */
    private boolean active() {
        return running && voiceThread == Thread.currentThread();
    }

    /* ── Main loop ── */
    private void loop() {
        VoiceIO.speak("Aurora ativada. E aí, o que vamos fazer hoje?");
        setState(State.IDLE);
        while (active()) {
            setState(State.LISTENING);
            var result = VoiceIO.listenDetailed(LISTEN_TIMEOUT_SEC, MIN_CONFIDENCE);
            // Rechecked after the blocking listen so that a result arriving after stop() is
            // dropped.
            if (!active()) break;

            // Silence loops straight back to listening without any spoken prompt.
            if (result.status() == VoiceIO.ListenResult.Status.EMPTY) {
                continue;
            }
            if (result.status() == VoiceIO.ListenResult.Status.ERROR) {
                setState(State.ERROR);
                VoiceIO.speak("Não consegui acessar o microfone.");
                try { Thread.sleep(3000); } catch (InterruptedException e) { break; } // sem powershell: não gira em falso
                setState(State.IDLE);
                continue;
            }
            if (result.status() == VoiceIO.ListenResult.Status.LOW_CONFIDENCE) {
                VoiceIO.speak("Não entendi bem. Pode repetir?");
                continue;
            }
            String heard = result.text();
            // Guards against an OK result whose text is blank.
            if (heard == null || heard.isBlank()) continue;

            // Checked before confirmation by substring, so any sentence containing an exit word,
            // such as "quero sair", shuts down at once.
            if (isExitCommand(heard)) {
                VoiceIO.speak("Desligando! Até a próxima!");
                // Clearing running makes active() false for the checks after the break; onClose
                // runs on the voice thread.
                running = false;
                if (onClose != null) onClose.run();
                break;
            }

            if (onTranscript != null) onTranscript.onText(heard);

            Boolean confirmed = confirmWithVoice(heard);
            if (!active()) break;

            if (confirmed == null) {
                VoiceIO.speak("Não entendi a confirmação. Cancelando.");
                // A null transcript tells the listener to clear the text it is showing.
                if (onTranscript != null) onTranscript.onText(null);
                continue;
            }
            if (!confirmed) {
                VoiceIO.speak("Certo, ignorando esse comando.");
                if (onTranscript != null) onTranscript.onText(null);
                continue;
            }

            if (onTranscript != null) onTranscript.onText(null);

            // SPEAKING is set before the AI call, so it covers both processing and playback.
            setState(State.SPEAKING);
            String aiReply = processWithAI(heard);
            if (onResponse != null) onResponse.onText(aiReply);
            VoiceIO.speak(aiReply);
            setState(State.IDLE);
        }

        // Clears running if the loop left through a break while still active.
        if (active()) {
            running = false;
        }
        // Only the thread that still owns voiceThread reports the final IDLE, so a superseded loop
        // cannot overwrite the new loop's state.
        if (voiceThread == Thread.currentThread()) setState(State.IDLE);
    }

    /**
     * Builds a new service for each prompt. It returns fullText with newlines flattened to spaces,
     * otherwise shortText, otherwise a fixed apology. Exceptions give the same apology, so the
     * result is never null.
     */
    private String processWithAI(String prompt) {
        try {
            AiChatService service = new AiChatService(os);
            service.setContextId("aurora-overlay");
            service.setSystemPrompt("Você é a Aurora, assistente virtual do Aurora OS. Você está conversando com uma criança ou adolescente. Responda de forma super amigável, divertida e descontraída em português, usando no máximo 2 frases curtas. NUNCA chame o usuário de 'senhor' ou use linguagem formal. Se for uma ação de sistema, execute e confirme. Nunca use markdown, apenas texto simples.");
            
            AiResponse resp = service.process(prompt);
            if (resp != null && resp.fullText != null && !resp.fullText.isBlank()) {
                return resp.fullText.replace("\n", " ").trim();
            } else if (resp != null && resp.shortText != null && !resp.shortText.isBlank()) {
                return resp.shortText;
            } else {
                return "Ops, deu um tilt aqui e não consegui processar isso agora.";
            }
        } catch (Exception e) {
            return "Ops, deu um tilt aqui e não consegui processar isso agora.";
        }
    }

    /* ── Confirmation via voice ──
       Returns true = yes, false = no, null = failed */
    private Boolean confirmWithVoice(String heardText) {
        VoiceIO.speak("Você disse: " + heardText + ". Confirma?");
        for (int attempt = 1; attempt <= MAX_CONFIRM_TRIES; attempt++) {
            // A stop during confirmation yields null; the caller then sees active() false and
            // breaks.
            if (!active()) return null;
            setState(State.LISTENING);
            var result = VoiceIO.listenDetailed(CONFIRM_TIMEOUT_SEC, CONFIRM_CONFIDENCE);
            setState(State.IDLE);
            String answer = result.text();

            // Only EMPTY status or blank text counts as a missed attempt; LOW_CONFIDENCE text is
            // still matched against the word lists. The hint is spoken only when another try
            // remains.
            if (result.status() == VoiceIO.ListenResult.Status.EMPTY || answer == null || answer.isBlank()) {
                if (attempt < MAX_CONFIRM_TRIES) {
                    VoiceIO.speak("Não ouvi. Diga sim ou não.");
                }
                continue;
            }

            String a = answer.toLowerCase();
            // Negative words are tested first, so "sim, não" gives false. Matching is by substring
            // on the lowercased answer.
            if (a.contains("não") || a.contains("nao") || a.contains("errado") || a.contains("cancela")) {
                return false;
            }
            if (a.contains("sim") || a.contains("confirmo") || a.contains("correto") || a.contains("isso mesmo")) {
                return true;
            }
            if (attempt < MAX_CONFIRM_TRIES) {
                VoiceIO.speak("Não entendi. Diga sim ou não.");
            }
        }
        // All three attempts without a yes/no match end here.
        return null;
    }

    /**
     * Lowercases with the default locale and matches substrings anywhere in the utterance.
     */
    private boolean isExitCommand(String text) {
        String t = text.toLowerCase();
        return t.contains("sair") || t.contains("fechar") ||
               t.contains("desligar aurora") || t.contains("encerrar aurora");
    }

    private void setState(State s) {
        if (onStateChange != null) onStateChange.onState(s);
    }
}
