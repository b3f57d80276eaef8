package com.telrolin.ui.dialog;

import com.telrolin.core.api.OperatingSystem;
import com.telrolin.core.engine.AuroraSandbox;

import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Utilitário para abrir uma janela (overlay) com um motor de renderização
 * JavaFX WebView, com JsBridge integrado.
 */
public class WebViewDialog {

    /**
     * Objeto JavaScript que serve como ponte entre o navegador WebView local
     * e as capacidades nativas do SO Aurora (como TTS nativo).
     */
    public static class JsBridge {
        private WebView webView;

        public JsBridge(WebView webView) {
            this.webView = webView;
        }

        public void speak(String text) {
            // A new thread per call keeps the JavaScript caller from waiting on the file write and
            // the speech process.
            new Thread(() -> {
                try {
                    // Every call, in both methods, writes the same file in the temporary
                    // directory.
                    File tts = new File(System.getProperty("java.io.tmpdir"), "tts.vbs");
                    try (FileWriter fw = new FileWriter(tts)) {
                        // Double quotes are removed and line breaks become spaces so the text
                        // stays one VBScript string literal on one line.
                        fw.write("Dim s\nSet s = CreateObject(\"SAPI.SpVoice\")\ns.Speak \"" + 
                                 text.replace("\"", "").replace("\n", " ").replace("\r", " ") + "\"");
                    }
                    if (AuroraSandbox.isWindows()) {
                        Runtime.getRuntime().exec(new String[]{"wscript", "//B", tts.getAbsolutePath()});
                    } else {
                        // Other systems produce no speech, only a wait of 50 ms per character, so
                        // 100 characters take 5 seconds.
                        try { Thread.sleep(text.length() * 50L); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {
                }
            }).start();
        }

        public void speakParagraph(String text, int pIndex) {
            new Thread(() -> {
                try {
                    // 1. Destaque visual do parágrafo atual (Scroll + Cor de fundo cinza sutil)
                    Platform.runLater(() -> {
                        // The page must give its paragraphs ids of the form p-<index> for the
                        // highlight to find them.
                        webView.getEngine().executeScript(
                            "var el = document.getElementById('p-" + pIndex + "');" +
                            "if(el) { " +
                            "el.scrollIntoView({behavior: 'smooth', block: 'center'});" +
                            "el.style.backgroundColor = '#2c2c35';" +
                            "el.style.transition = 'background-color 0.5s';" +
                            "setTimeout(function(){ el.style.backgroundColor = 'transparent'; }, 2000);" +
                            " }"
                        );
                    });

                    // 2. Executa a fala síncrona nativa
                    File tts = new File(System.getProperty("java.io.tmpdir"), "tts.vbs");
                    try (FileWriter fw = new FileWriter(tts)) {
                        fw.write("Dim s\nSet s = CreateObject(\"SAPI.SpVoice\")\ns.Speak \"" + 
                                 text.replace("\"", "").replace("\n", " ").replace("\r", " ") + "\"");
                    }
                    if (AuroraSandbox.isWindows()) {
                        Process process = Runtime.getRuntime().exec(new String[]{"wscript", "//B", tts.getAbsolutePath()});
                        // Blocking until speech ends is what keeps the paragraphs in order before
                        // the next one is requested.
                        process.waitFor(); // Aguarda o término da fala síncrona do SO
                    } else {
                        try { Thread.sleep(text.length() * 50L); } catch (Exception ignored) {}
                    }

                    // 3. Dispara o próximo parágrafo no WebView assim que terminar
                    Platform.runLater(() -> {
                        // The page must define speakNext; it receives the next index and decides
                        // when reading stops.
                        webView.getEngine().executeScript("speakNext(" + (pIndex + 1) + ");");
                    });
                } catch (Exception ignored) {
                }
            }).start();
        }
    }

    /**
     * Only read and written inside invokeLater, so always on the Swing event thread.
     */
    private static boolean jfxInitialized = false;

    /**
     * Abre um WebView em um overlay carregando uma URL.
     */
    public static void show(String url, String title, OperatingSystem os) {
        openDialog(title, os, (panel) -> {
            Platform.runLater(() -> {
                WebView webView = new WebView();
                // The bridge is set again after every successful load, so pages reached by
                // navigation also get javaBridge.
                webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        JSObject jso = (JSObject) webView.getEngine().executeScript("window");
                        jso.setMember("javaBridge", new JsBridge(webView));
                    }
                });
                webView.getEngine().load(url);
                panel.setScene(new Scene(webView));
            });
        });
    }

    /**
     * Abre um WebView em um overlay passando uma string com HTML cru formatado.
     * Injeta a ponte JsBridge automaticamente.
     */
    public static void showHtml(String html, String title, OperatingSystem os) {
        openDialog(title, os, (panel) -> {
            Platform.runLater(() -> {
                WebView webView = new WebView();
                webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        JSObject jso = (JSObject) webView.getEngine().executeScript("window");
                        jso.setMember("javaBridge", new JsBridge(webView));
                    }
                });
                // A null html shows an empty page instead of failing.
                webView.getEngine().loadContent(html != null ? html : "", "text/html");
                panel.setScene(new Scene(webView));
            });
        });
    }

    /**
     * Abre um WebView em um overlay passando o caminho absoluto para um arquivo local HTML.
     */
    public static void showCachedPage(String absolutePath, String title, OperatingSystem os) {
        // A null or empty path, or a missing file, opens nothing.
        if (absolutePath == null || absolutePath.isEmpty()) return;
        
        File file = new File(absolutePath);
        if (!file.exists()) return;

        String url = file.toURI().toString();
        show(url, title != null ? title : "Resposta da IA", os);
    }

    /**
     * Centraliza e abre o overlay e painel WebView compartilhado.
     */
    private static void openDialog(String title, OperatingSystem os, Consumer<JFXPanel> sceneSetup) {
        SwingUtilities.invokeLater(() -> {
            if (!jfxInitialized) {
                // Creating a JFXPanel starts the JavaFX runtime, which must be running before
                // Platform.runLater is used.
                new JFXPanel(); // Pre-inicializa o toolkit JavaFX
                jfxInitialized = true;
            }

            String finalTitle = title != null ? title : "Aurora IA";
            // Longer titles become 27 characters plus "...", 30 in total.
            if (finalTitle.length() > 30) {
                finalTitle = finalTitle.substring(0, 27) + "...";
            }

            JFXPanel jfxPanel = new JFXPanel();
            jfxPanel.setPreferredSize(new Dimension(860, 640));

            // The setup only schedules work with runLater, so errors while building the scene are
            // not caught here and the overlay is still shown.
            try {
                sceneSetup.accept(jfxPanel);
            } catch (Exception e) {
                // Ignora silenciosamente
            }

            // Exibe o overlay no sistema operacional Aurora
            os.showOverlay(jfxPanel, finalTitle, 860, 640);
        });
    }
}
