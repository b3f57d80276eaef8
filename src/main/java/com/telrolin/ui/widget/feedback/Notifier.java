/*
 * Writes log and alert messages to the console with a level prefix: errors go to standard error,
 * while info, warnings and alerts go to standard output. The display properties are plain public
 * fields that none of the methods here read.
 */
package com.telrolin.ui.widget.feedback;

import com.telrolin.ui.theme.Theme;

/**
 * Notifier — avisos e diálogos; os callbacks ficam vazios e os logs vão para o console.
 */
public class Notifier {

    // ──── Propriedades de exibição ──────────────────────────────────────────────

    public int[]  BackgroundColor   = Theme.BG_SURFACE;
    /** Duração do aviso. */
    public String NotifierLength    = "short";
    /** Cor do texto. */
    public int[]  TextColor         = Theme.TEXT_PRIMARY;

    // ──── Métodos ───────────────────────────────────────────────────────────────

    public void AfterChoosing(String choice) { /* callback */ }

    public void AfterTextInput(String response) { /* callback */ }

    public void ChoosingCanceled() { /* callback */ }

    public void DismissProgressDialog() { /* callback */ }

    public void LogError(String message) {
        // Only the error level writes to System.err, so these lines can appear out of order
        // relative to INFO and WARNING lines, which use System.out.
        System.err.println("ERROR: " + message);
    }

    public void LogInfo(String message) {
        System.out.println("INFO: " + message);
    }

    public void LogWarning(String message) {
        // Warnings share System.out with info messages, so only the prefix tells them apart.
        System.out.println("WARNING: " + message);
    }

    public void ShowAlert(String notice) {
        // The alert is printed, not drawn, and a null notice prints as "null" through string
        // concatenation.
        System.out.println("ALERT: " + notice);
    }

    public void ShowChooseDialog(String message, String title, String button1Text,
                                  String button2Text, boolean cancelable) { }

    public void ShowMessageDialog(String message, String title, String buttonText) { }

    public void ShowPasswordDialog(String message, String title, boolean cancelable) { }

    public void ShowProgressDialog(String message, String title) { }

    public void ShowTextDialog(String message, String title, boolean cancelable) { }

    public void TextInputCanceled() { /* callback */ }
}
