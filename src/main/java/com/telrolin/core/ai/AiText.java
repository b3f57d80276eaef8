/*
 * Static text helpers for the AI code: normalization that drives encyclopedia matching, detection
 * and extraction of image prompts, summary and length rules for answers, and escaping for JSON and
 * HTML.
 */
package com.telrolin.core.ai;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Texto e formatação de respostas da IA.
 */
public final class AiText {

    public static final int SHORT_MAX_CHARS = 110;
    public static final int LONG_THRESHOLD_CHARS = 140;

    private AiText() {
    }

    public static int estimateTokens(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Assumes about four characters per token with a floor of one, so "abc" gives 1 and a
        // 10-character string gives 2.
        return Math.max(1, text.length() / 4);
    }

    public static String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes are doubled first; if this ran later, it would also double the backslashes
        // added by the other replacements.
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    public static String normalizeTopic(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits accents off so they can be removed, then every character outside a-z, 0-9 and
        // whitespace becomes a space. Example: "Ação, já!" becomes "acao ja".
        String n = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9\\s]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        return n;
    }

    public static String[] keywords(String text) {
        String normalized = normalizeTopic(text);
        // Splitting an empty string would return one empty word, hence the guard.
        if (normalized.isEmpty()) {
            return new String[0];
        }
        return normalized.split(" ");
    }

    public static boolean isImageRequest(String prompt) {
        String p = normalizeTopic(prompt);
        // Runs on normalized text, so an accented word such as "ilustração" already reads
        // "ilustracao" here.
        return p.matches(".*\\b(gerar|criar|desenhar|desenhe|fazer|generate|draw)\\s+"
                + "(uma\\s+|umas\\s+|algumas\\s+)?(imagem|imagens|foto|fotos|ilustracao|ilustracoes)\\b.*")
                || p.startsWith("imagem ")
                || p.startsWith("imagens ")
                || p.startsWith("foto ")
                || p.startsWith("fotos ");
    }

    public static String extractImagePrompt(String prompt) {
        String cleaned = prompt == null ? "" : prompt.trim();
        String lower = cleaned.toLowerCase(Locale.ROOT);
        // Matched against the lowercased original text, so accents remain and the pattern lists
        // both ç/c and ã/a forms; the trailing \s+ requires a subject after the noun. Example:
        // "Gerar uma imagem de um gato" yields "um gato".
        String regex = "^(gerar|criar|desenhar|desenhe|fazer|generate|draw)\\s+"
                + "(uma\\s+|umas\\s+|algumas\\s+)?"
                + "(imagem\\s+de|imagens\\s+de|foto\\s+de|fotos\\s+de|"
                + "ilustra[çc][ãa]o\\s+de|ilustra[çc]ões\\s+de|imagem|imagens|"
                + "foto|fotos|ilustra[çc][ãa]o|ilustra[çc]ões)\\s+";
        Matcher m = Pattern.compile(regex).matcher(lower);
        if (m.find()) {
            // The cut is made in the original-case text, so the subject keeps its capitals.
            return cleaned.substring(m.end()).trim();
        }
        String[] prefixes = {"imagem de ", "imagens de ", "foto de ", "fotos de "};
        for (String prefix : prefixes) {
            if (lower.startsWith(prefix)) {
                return cleaned.substring(prefix.length()).trim();
            }
        }
        return cleaned;
    }

    public static String makeShortSummary(String fullText) {
        if (fullText == null || fullText.isEmpty()) {
            return "";
        }
        String oneLine = fullText.replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (oneLine.length() <= SHORT_MAX_CHARS) {
            return oneLine;
        }
        // The search starts at index 40 so a very early sentence end is not taken; '.' is tried
        // before '!' and '?' whatever their positions. Example: in 200 characters whose first
        // period is at index 85, the first 86 characters are returned.
        int cut = oneLine.indexOf('.', 40);
        if (cut > 0 && cut <= SHORT_MAX_CHARS) {
            return oneLine.substring(0, cut + 1);
        }
        cut = oneLine.indexOf('!', 40);
        if (cut > 0 && cut <= SHORT_MAX_CHARS) {
            return oneLine.substring(0, cut + 1);
        }
        cut = oneLine.indexOf('?', 40);
        if (cut > 0 && cut <= SHORT_MAX_CHARS) {
            return oneLine.substring(0, cut + 1);
        }
        return oneLine.substring(0, Math.min(SHORT_MAX_CHARS, oneLine.length())).trim() + "...";
    }

    public static boolean isLongResponse(String fullText) {
        if (fullText == null) {
            return false;
        }
        return fullText.length() > LONG_THRESHOLD_CHARS
                || fullText.contains("\n\n")
                || fullText.chars().filter(ch -> ch == '\n').count() >= 2;
    }

    public static String htmlEscape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    public static String formatHtmlBody(String text) {
        String escaped = htmlEscape(text);
        // Splits only on two consecutive newlines, and single newlines become br tags. An empty
        // text still yields one empty p-0 paragraph, and trailing blank lines are dropped by
        // split.
        String[] paragraphs = escaped.split("\\n\\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.length; i++) {
            sb.append("<p id=\"p-").append(i).append("\">")
                    .append(paragraphs[i].replace("\n", "<br>"))
                    .append("</p>\n");
        }
        return sb.toString();
    }
}
