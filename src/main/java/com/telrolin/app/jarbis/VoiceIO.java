/*
 * Wraps Windows speech synthesis and recognition by writing embedded PowerShell scripts to temp
 * files and running them as child processes. speak() blocks until synthesis ends. listenDetailed()
 * passes the timeout and threshold as script arguments, keeps the last output line that carries a
 * known status prefix, and parses that pipe-delimited status, confidence and text into a
 * ListenResult. Script paths are cached in static fields behind synchronized getters and written
 * again if the file has vanished. Process failures are printed and returned as false, nothing
 * spoken, or an ERROR result instead of being thrown.
 */
package com.telrolin.app.jarbis;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class VoiceIO {

    /**
     * Selects the first installed voice whose culture starts with pt and swallows selection
     * errors, falling back to the default voice. The text arrives as the -Text argument rather
     * than being spliced into the script.
     */
    private static final String SPEAK_SCRIPT = """
        param(
            [Parameter(Mandatory = $true)]
            [string]$Text
        )

        Add-Type -AssemblyName System.Speech
        $synth = New-Object System.Speech.Synthesis.SpeechSynthesizer
        $synth.Rate = 0
        $synth.Volume = 100

        try {
            $ptVoice = $synth.GetInstalledVoices() | Where-Object {
                $_.VoiceInfo.Culture.Name -like "pt-*"
            } | Select-Object -First 1
            if ($ptVoice) {
                $synth.SelectVoice($ptVoice.VoiceInfo.Name)
            }
        } catch {}

        $synth.Speak($Text)
        $synth.Dispose()
        """;

    /**
     * Tries a pt-BR recognizer and falls back to the default one. WinRT async operations are
     * awaited through the generic AsTask found by reflection. Each exit path prints one status
     * line. The categorical confidence is mapped to a number and compared with MinConfidence; for
     * example, Medium (0.6) with 0.35 prints OK|0.60|text. N2 formatting may use a comma in some
     * cultures, which the parser tolerates.
     */
    private static final String LISTEN_SCRIPT = """
        param(
            [int]$TimeoutSeconds = 8,
            [double]$MinConfidence = 0.35
        )

        [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
        $OutputEncoding = [System.Text.Encoding]::UTF8

        Add-Type -AssemblyName System.Runtime.WindowsRuntime

        $asTaskGeneric = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
            $_.Name -eq "AsTask" -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq "IAsyncOperation``1"
        } | Select-Object -First 1

        function Await($WinRtTask, $ResultType) {
            $asTask = $asTaskGeneric.MakeGenericMethod($ResultType)
            $netTask = $asTask.Invoke($null, @($WinRtTask))
            $netTask.Wait(-1) | Out-Null
            $netTask.Result
        }

        [Windows.Media.SpeechRecognition.SpeechRecognizer,Windows.Media.SpeechRecognition,ContentType=WindowsRuntime] | Out-Null
        [Windows.Globalization.Language,Windows.Globalization,ContentType=WindowsRuntime] | Out-Null

        try {
            $lang = [Windows.Globalization.Language]::new("pt-BR")
            $recognizer = New-Object Windows.Media.SpeechRecognition.SpeechRecognizer($lang)
        } catch {
            $recognizer = New-Object Windows.Media.SpeechRecognition.SpeechRecognizer
        }

        try {
            $recognizer.Timeouts.InitialSilenceTimeout = [TimeSpan]::FromSeconds($TimeoutSeconds)
            $recognizer.Timeouts.EndSilenceTimeout      = [TimeSpan]::FromSeconds(1.2)
            $recognizer.Timeouts.BabbleTimeout          = [TimeSpan]::FromSeconds($TimeoutSeconds)
        } catch {}

        try {
            Await ($recognizer.CompileConstraintsAsync()) ([Windows.Media.SpeechRecognition.SpeechRecognitionCompilationResult]) | Out-Null
        } catch {
            Write-Output "ERROR|0|Falha ao preparar o reconhecedor de voz"
            exit 1
        }

        try {
            $result = Await ($recognizer.RecognizeAsync()) ([Windows.Media.SpeechRecognition.SpeechRecognitionResult])
        } catch {
            Write-Output "ERROR|0|Falha ao acessar o microfone"
            exit 1
        }

        if ($null -eq $result -or [string]::IsNullOrWhiteSpace($result.Text)) {
            Write-Output "EMPTY||"
            exit 0
        }

        $confidenceMap = @{ High = 0.9; Medium = 0.6; Low = 0.3; Rejected = 0.0 }
        $confidence = $confidenceMap[$result.Confidence.ToString()]
        if ($null -eq $confidence) { $confidence = 0.0 }

        if ($confidence -ge $MinConfidence) {
            Write-Output ("OK|{0:N2}|{1}" -f $confidence, $result.Text)
        } else {
            Write-Output ("LOW|{0:N2}|{1}" -f $confidence, $result.Text)
        }
        """;

    /**
     * Prints YES with the language tag if any supported topic language starts with pt, otherwise
     * NO.
     */
    private static final String CHECK_RECOGNIZER_SCRIPT = """
        [Windows.Media.SpeechRecognition.SpeechRecognizer,Windows.Media.SpeechRecognition,ContentType=WindowsRuntime] | Out-Null
        $hasPt = [Windows.Media.SpeechRecognition.SpeechRecognizer]::SupportedTopicLanguages |
            Where-Object { $_.LanguageTag -like "pt-*" } |
            Select-Object -First 1
        if ($hasPt) {
            Write-Output ("YES|{0}" -f $hasPt.LanguageTag)
        } else {
            Write-Output "NO|"
        }
        """;

    /**
     * Null until first use; reassigned whenever the cached file no longer exists.
     */
    private static Path speakScriptPath;
    private static Path listenScriptPath;
    private static Path checkRecognizerScriptPath;

    private VoiceIO() {}

    /**
     * Only the first line decides the result. The rest is drained so the child cannot stall on a
     * full pipe before waitFor(). Because stderr is merged, an error printed before the YES line
     * makes this false.
     */
    public static boolean hasPortugueseRecognizer() {
        try {
            Process process = new ProcessBuilder(
                    "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-File", getCheckRecognizerScript().toString()
            ).redirectErrorStream(true).start();

            String raw;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                raw = reader.readLine();
                while (reader.readLine() != null) { /* drain */ }
            }
            process.waitFor();
            return raw != null && raw.startsWith("YES");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void speak(String text) {
        // Null or blank text starts no process.
        if (text == null || text.isBlank()) return;
        try {
            Process process = new ProcessBuilder(
                    "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-File", getSpeakScript().toString(),
                    "-Text", text
            ).redirectErrorStream(true).start();
            // Output is read to the end so the child never blocks writing while this thread waits
            // in waitFor().
            try (InputStream is = process.getInputStream()) {
                while (is.read() != -1) { /* drain */ }
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * confidence carries the script's mapped value (0.9, 0.6, 0.3 or 0.0), or 0 when it could not
     * be parsed.
     */
    public record ListenResult(ListenResult.Status status, double confidence, String text) {
        public enum Status { OK, LOW_CONFIDENCE, EMPTY, ERROR }

        public boolean isUsable() {
            return status == Status.OK;
        }
    }

    /**
     * Uses the same 0.35 default and returns the text whatever the status, so LOW and ERROR lines
     * also yield their text.
     */
    public static String listen(int timeoutSeconds) {
        return listenDetailed(timeoutSeconds, 0.35).text();
    }

    public static ListenResult listenDetailed(int timeoutSeconds, double minConfidence) {
        try {
            // Locale.US ensures a decimal point, not a comma
            String minConfStr = String.format(Locale.US, "%.4f", minConfidence);

            Process process = new ProcessBuilder(
                    "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-File", getListenScript().toString(),
                    "-TimeoutSeconds", String.valueOf(timeoutSeconds),
                    "-MinConfidence", minConfStr
            ).redirectErrorStream(true).start();

            // Stays empty when no status line appears, which the parser turns into EMPTY. Stray
            // output merged from stderr is skipped, and the last status line wins.
            String validLine = "";
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("OK|") || line.startsWith("LOW|") ||
                        line.startsWith("EMPTY|") || line.startsWith("ERROR|")) {
                        validLine = line;
                    }
                }
            }
            process.waitFor();
            return parseListenOutput(validLine);
        } catch (Exception e) {
            e.printStackTrace();
            // Launch or read failures become ERROR, which the controller treats as a microphone
            // failure.
            return new ListenResult(ListenResult.Status.ERROR, 0, "");
        }
    }

    private static ListenResult parseListenOutput(String raw) {
        if (raw == null || raw.isBlank()) {
            return new ListenResult(ListenResult.Status.EMPTY, 0, "");
        }
        // The limit of 3 keeps pipes inside the recognized text, so "OK|0.90|a|b" gives the text
        // "a|b". "EMPTY||" still splits into three parts.
        String[] parts = raw.split("\\|", 3);
        if (parts.length < 3) {
            return new ListenResult(ListenResult.Status.EMPTY, 0, "");
        }
        double confidence = 0.0;
        try {
            // Accepts a comma decimal, so "0,60" becomes 0.6. An empty field, as in EMPTY||, fails
            // to parse and leaves 0.0.
            confidence = Double.parseDouble(parts[1].trim().replace(',', '.'));
        } catch (NumberFormatException ignored) {}
        String text = parts[2].trim();
        // Any unknown status word falls back to EMPTY.
        ListenResult.Status status = switch (parts[0].trim()) {
            case "OK" -> ListenResult.Status.OK;
            case "LOW" -> ListenResult.Status.LOW_CONFIDENCE;
            case "ERROR" -> ListenResult.Status.ERROR;
            default -> ListenResult.Status.EMPTY;
        };
        return new ListenResult(status, confidence, text);
    }

    /**
     * Synchronized because the voice thread and the pre-init thread can ask at the same time;
     * without it, both could write a file.
     */
    public static synchronized Path getSpeakScript() throws Exception {
        if (speakScriptPath == null || !java.nio.file.Files.exists(speakScriptPath)) {
            speakScriptPath = writeTempScript("jarbis-speak", SPEAK_SCRIPT);
        }
        return speakScriptPath;
    }

    public static synchronized Path getListenScript() throws Exception {
        if (listenScriptPath == null || !java.nio.file.Files.exists(listenScriptPath)) {
            listenScriptPath = writeTempScript("jarbis-listen", LISTEN_SCRIPT);
        }
        return listenScriptPath;
    }

    private static synchronized Path getCheckRecognizerScript() throws Exception {
        if (checkRecognizerScriptPath == null || !java.nio.file.Files.exists(checkRecognizerScriptPath)) {
            checkRecognizerScriptPath = writeTempScript("jarbis-check-recognizer", CHECK_RECOGNIZER_SCRIPT);
        }
        return checkRecognizerScriptPath;
    }

    /**
     * The temp file is deleted at normal JVM exit. Until then it stays cached and is reused by
     * every call.
     */
    private static Path writeTempScript(String prefix, String content) throws Exception {
        Path file = java.nio.file.Files.createTempFile(prefix, ".ps1");
        java.nio.file.Files.writeString(file, content, StandardCharsets.UTF_8);
        file.toFile().deleteOnExit();
        return file;
    }
}
