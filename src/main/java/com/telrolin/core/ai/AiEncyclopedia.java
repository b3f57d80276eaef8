/*
 * Keeps a file-backed index of saved AI answers and finds the stored answer that best fits a new
 * question. save writes a per-entry meta file and appends one pipe-separated line to the index.
 * find rereads the whole index on every call, scores each record with matchScore and returns the
 * top one. Both public methods call ensureDirs first, and storage exceptions are swallowed rather
 * than passed to callers.
 */
package com.telrolin.core.ai;

import com.telrolin.core.api.Storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Enciclopedia local de respostas da IA.
 */
public class AiEncyclopedia {

    private static final String INDEX_PATH = "USUARIO/IA/enciclopedia/indice.txt";
    private static final String ENTRIES_DIR = "USUARIO/IA/enciclopedia/entries/";

    /**
     * Entries from save keep the trimmed original topic and a possibly null htmlPath, while
     * entries from loadIndex get the keywords as topic and an empty string for a missing path.
     */
    public static class Entry {
        public String id;
        public String topic;
        public String shortAnswer;
        public String htmlPath;
        public String imagePath;
        public String keywords;
    }

    public Optional<Entry> find(Storage storage, String query) {
        ensureDirs(storage);
        List<Entry> entries = loadIndex(storage);
        if (entries.isEmpty()) return Optional.empty();

        String normalizedQuery = AiText.normalizeTopic(query);
        String[] queryWords = AiText.keywords(query);
        Entry best = null;
        // matchScore returns only 0, 100 or a multiple of 10 that is at least 20, so the later
        // threshold of 2 accepts any entry that scored at all; ties keep the earliest record in
        // the index.
        int bestScore = 0;

        for (Entry entry : entries) {
            int score = matchScore(normalizedQuery, queryWords, entry);
            if (score > bestScore) {
                bestScore = score;
                best = entry;
            }
        }

        // Exige match mínimo para evitar respostas erradas
        if (best != null && bestScore >= 2) {
            return Optional.of(best);
        }
        return Optional.empty();
    }

    public Entry save(Storage storage, String topic, String fullAnswer,
            String shortAnswer, String htmlPath, String imagePath) {
        ensureDirs(storage);
        // The id is the millisecond clock, so two saves in the same millisecond share an id and
        // the same meta file path.
        String id = String.valueOf(System.currentTimeMillis());
        Entry entry = new Entry();
        entry.id = id;
        entry.topic = topic == null ? "" : topic.trim();
        entry.shortAnswer = shortAnswer == null ? "" : shortAnswer.trim();
        entry.htmlPath = htmlPath;
        entry.imagePath = imagePath == null ? "" : imagePath;
        entry.keywords = AiText.normalizeTopic(topic);

        String meta = "topic=" + entry.topic + "\n"
                + "short=" + entry.shortAnswer.replace('\n', ' ') + "\n"
                + "html=" + (htmlPath == null ? "" : htmlPath) + "\n"
                + "image=" + entry.imagePath + "\n"
                + "keywords=" + entry.keywords + "\n";

        // A failed meta write is ignored and the index line is still appended, so the index can
        // name an id that has no meta file.
        try (OutputStream out = storage.writeFile(ENTRIES_DIR + id + ".meta", false)) {
            if (out != null) {
                out.write(meta.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }

        appendIndex(storage, entry);
        return entry;
    }

    private static void appendIndex(Storage storage, Entry entry) {
        // Short-answer newlines become spaces so each record fits on one line; a '|' inside the
        // answer is not escaped, and loadIndex rejoins it.
        String line = entry.id + "|" + entry.keywords + "|"
                + entry.shortAnswer.replace('\n', ' ') + "|"
                + (entry.htmlPath == null ? "" : entry.htmlPath) + "|"
                + entry.imagePath + "\n";
        try (OutputStream out = storage.writeFile(INDEX_PATH, true)) {
            if (out != null) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    public static List<Entry> loadIndex(Storage storage) {
        List<Entry> entries = new ArrayList<>();
        if (!storage.exists(INDEX_PATH)) {
            return entries;
        }
        try (InputStream is = storage.readFile(INDEX_PATH)) {
            if (is == null) return entries;
            String raw = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            for (String line : raw.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String[] parts = line.split("\\|", -1);
                int n = parts.length;
                if (parts.length < 4) continue;
                Entry entry = new Entry();
                entry.id = parts[0].trim();
                entry.keywords = parts[1].trim();
                // More than five parts means the short answer held '|', so every field between the
                // keywords and the last two is rejoined. Example: "17|gatos|a|b|p.html|i.png" has
                // six parts and gives short "a|b", html "p.html" and image "i.png". Four-part
                // lines take html from the fourth field and get no image.
                entry.shortAnswer = (n > 5 ? String.join("|", Arrays.copyOfRange(parts, 2, n - 2)) : parts[2]).trim();
                entry.htmlPath = parts[n >= 5 ? n - 2 : 3].trim();
                entry.imagePath = n >= 5 ? parts[n - 1].trim() : "";
                entry.topic = entry.keywords;
                entries.add(entry);
            }
        } catch (Exception ignored) {
        }
        return entries;
    }

    private static int matchScore(String normalizedQuery, String[] queryWords, Entry entry) {
        if (normalizedQuery.isEmpty() || entry.keywords == null || entry.keywords.isEmpty()) {
            return 0;
        }
        if (normalizedQuery.equals(entry.keywords)) {
            return 100;
        }
        String[] entryWords = entry.keywords.split(" ");
        int overlap = 0;
        int validQw = 0;
        // Only query words of three or more characters count; each adds at most one to overlap,
        // but a repeated query word is counted every time it appears.
        for (String qw : queryWords) {
            if (qw.length() >= 3) {
                validQw++;
                for (String ew : entryWords) {
                    if (qw.equals(ew)) {
                        overlap++;
                        break;
                    }
                }
            }
        }
        // Uma única palavra válida ou sobreposição parcial (menos de 3) não gera match
        if (overlap < 3 && (validQw <= 1 || overlap < validQw)) {
            return 0;
        }
        // Reaching here needs three or more shared words, or at least two long query words that
        // all occur in the entry. Example: "historia do brasil" against "brasil historia" matches
        // two of two and scores 20, while "historia do brasil colonial" matches two of three and
        // scores 0.
        return overlap * 10;
    }

    private static void ensureDirs(Storage storage) {
        storage.createDirectory("USUARIO/IA");
        storage.createDirectory("USUARIO/IA/enciclopedia");
        storage.createDirectory("USUARIO/IA/enciclopedia/pages");
        storage.createDirectory("USUARIO/IA/enciclopedia/entries");
        storage.createDirectory("USUARIO/IMAGEM");
    }
}
