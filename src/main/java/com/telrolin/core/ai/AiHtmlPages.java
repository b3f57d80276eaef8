/*
 * Renders one AI answer as a self-contained, dark-themed HTML page and writes it into the
 * encyclopedia pages folder under the given id. savePage creates the folder, builds the markup
 * with buildHtml and returns the relative path for the caller to keep. All text passes through
 * AiText escaping before it reaches the markup.
 */
package com.telrolin.core.ai;

import com.telrolin.core.api.Storage;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Gera páginas HTML separadas para cada resposta da IA.
 */
public final class AiHtmlPages {

    private static final String PAGES_DIR = "USUARIO/IA/enciclopedia/pages/";

    private AiHtmlPages() {
    }

    public static String savePage(Storage storage, String id, String topic,
            String fullContent, String imagePath, boolean fromCache) {
        storage.createDirectory("USUARIO/IA/enciclopedia/pages");
        String fileName = id + ".html";
        String relativePath = "USUARIO/IA/enciclopedia/pages/" + fileName;
        String html = buildHtml(topic, fullContent, imagePath, fromCache);
        // A null return signals that opening or writing the file threw an exception.
        try (OutputStream out = storage.writeFile(relativePath, false)) {
            if (out != null) {
                out.write(html.getBytes(StandardCharsets.UTF_8));
            }
            return relativePath;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String buildHtml(String topic, String content, String imagePath,
            boolean fromCache) {
        // A null or empty topic falls back to a default title; escaping happens before the length
        // check, so the limit counts escaped characters.
        String title = AiText.htmlEscape(topic != null && !topic.isEmpty() ? topic : "Resposta da IA");
        // A title longer than 30 characters keeps its first 27 and gains "...", so a 40-character
        // title becomes exactly 30.
        if (title.length() > 30) {
            title = title.substring(0, 27) + "...";
        }
        String body = AiText.formatHtmlBody(content == null ? "" : content);
        // The timestamp is the local time at which the page is built.
        String date = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        String source = fromCache ? "Enciclopédia Aurora (cache local)" : "Nova resposta da IA";

        StringBuilder imageBlock = new StringBuilder();
        if (imagePath != null && !imagePath.isEmpty()) {
            imageBlock.append("<div class=\"image-wrap\"><img src=\"file:///")
                    .append(AiText.htmlEscape(imagePath.replace('\\', '/')))
                    .append("\" alt=\"Imagem gerada\"></div>\n");
        }

        // The escaped title feeds both the title element and the h1; the body paragraphs carry p-N
        // ids from formatHtmlBody, and the image, if any, follows them inside the textContent div.
        return "<!DOCTYPE html>\n<html lang=\"pt-BR\">\n<head>\n"
                + "<meta charset=\"UTF-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n"
                + "<title>Aurora IA - " + title + "</title>\n"
                + "<style>\n"
                + "body { margin: 0; font-family: 'Segoe UI', system-ui, sans-serif; "
                + "background: linear-gradient(160deg,#15151a,#23232b); color: #f5f5f7; }\n"
                + ".wrap { max-width: 760px; margin: 0 auto; padding: 28px 24px 48px; }\n"
                + "h1 { color: #0a84ff; font-size: 1.6rem; margin-bottom: 8px; }\n"
                + ".meta { color: #9898a0; font-size: 0.85rem; margin-bottom: 24px; }\n"
                + ".content p { line-height: 1.65; margin: 0 0 14px; }\n"
                + ".image-wrap { margin-top: 20px; }\n"
                + ".image-wrap img { max-width: 100%; border-radius: 12px; box-shadow: 0 8px 24px rgba(0,0,0,0.35); }\n"
                + ".badge { display:inline-block; background:#0a84ff33; color:#7ec8ff; padding:4px 10px; "
                + "border-radius:999px; font-size:0.75rem; margin-bottom:12px; }\n"
                + "</style>\n</head>\n<body><div class=\"wrap\">\n"
                + "<div style=\"display:flex; justify-content:space-between; align-items:flex-start;\">\n"
                + "  <div class=\"badge\">" + AiText.htmlEscape(source) + "</div>\n"
                + "</div>\n"
                + "<h1>" + title + "</h1>\n"
                + "<div class=\"meta\">Aurora OS - " + date + "</div>\n"
                + "<div class=\"content\" id=\"textContent\">\n"
                + body
                + imageBlock
                + "</div>\n"
                + "</div>\n</body></html>";
    }
}
