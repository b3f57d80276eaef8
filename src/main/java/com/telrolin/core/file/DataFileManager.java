package com.telrolin.core.file;

import com.telrolin.core.engine.LegacyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the last parsed table twice, as rows of cells and as columns of cells, with header names
 * kept apart. Both views share the same cell objects.
 */
public class DataFileManager {

    private LegacyValue rows = LegacyValue.emptyList(); // [row_index] -> [col_index] -> value
    private LegacyValue columns = LegacyValue.emptyList(); // [col_index] -> [row_index] -> value
    private LegacyValue columnNames = LegacyValue.emptyList(); // [col_index] -> name

    private final FileManager fileManager;

    public DataFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public LegacyValue getRows() { return rows; }
    public LegacyValue getColumns() { return columns; }
    public LegacyValue getColumnNames() { return columnNames; }

    // =========================================================================
    // MOTORES DE LEITURA DE FORMATO
    // =========================================================================
    public void readFile(String fileName) {
        // Resolve o escopo via prefixo "//" ou "/"
        String scope = resolveScopePrefix(fileName);
        // "//" selects Asset and "/" selects Legacy. The prefix is stripped, so "//img/a.csv"
        // reads "img/a.csv" from the Asset scope.
        String cleanName = stripScopePrefix(fileName);

        String content = fileManager.readFrom(cleanName, scope);

        // Leading whitespace is ignored when picking the format. An unreadable file arrives as ""
        // and takes the CSV branch.
        if (content.trim().startsWith("{") || content.trim().startsWith("[")) {
            parseJson(content);
        } else {
            parseCsv(content);
        }
    }

    private String resolveScopePrefix(String fileName) {
        // "//" must be tested before "/", because every "//" name also starts with "/".
        if (fileName.startsWith("//")) return "Asset";
        if (fileName.startsWith("/")) return "Legacy";
        return "App"; // Escopo padrão
    }

    private String stripScopePrefix(String fileName) {
        if (fileName.startsWith("//")) return fileName.substring(2);
        if (fileName.startsWith("/")) return fileName.substring(1);
        return fileName;
    }

    // Conteúdo JSON ainda não é interpretado
    private void parseJson(String content) {
    }

    private void parseCsv(String content) {
        // Divide os dados separados por vírgula/quebra de linha
        // e forma as coordenadas bidimensionais de índice.
        try {
            // Removing CR lets CRLF files split like LF ones.
            String[] lines = content.replace("\r", "").split("\n");
            if (lines.length == 0) return;

            // 1. Nomes das Colunas (primeira linha)
            List<LegacyValue> cNames = new ArrayList<>();
            // The header line fixes the column count. Quotes are not handled, so a quoted comma
            // still splits a field.
            String[] headers = lines[0].split(",");
            for (String h : headers) {
                cNames.add(LegacyValue.of("string", h.trim()));
            }
            this.columnNames = LegacyValue.ofList(cNames);

            // 2. Extrair dados: rows = [[r1c1, r1c2], [r2c1, r2c2]]
            List<LegacyValue> rowList = new ArrayList<>();
            
            // Inicializa as listas de colunas vazias
            List<List<LegacyValue>> colLists = new ArrayList<>();
            for (int i = 0; i < headers.length; i++) colLists.add(new ArrayList<>());

            for (int i = 1; i < lines.length; i++) {
                if (lines[i].trim().isEmpty()) continue;
                // split drops trailing empty fields, so "a,b," yields two cells. Cells beyond the
                // header count stay in the row but join no column.
                String[] parts = lines[i].split(",");
                
                List<LegacyValue> rowData = new ArrayList<>();
                for (int j = 0; j < parts.length; j++) {
                    LegacyValue val = LegacyValue.of("string", parts[j].trim());
                    rowData.add(val);
                    
                    // Alimenta a estrutura de colunas simultaneamente
                    if (j < colLists.size()) {
                        colLists.get(j).add(val);
                    }
                }
                // Completa as colunas ausentes nesta linha para manter os índices alinhados
                for (int j = parts.length; j < colLists.size(); j++) {
                    colLists.get(j).add(LegacyValue.of("string", ""));
                }
                rowList.add(LegacyValue.ofList(rowData));
            }
            this.rows = LegacyValue.ofList(rowList);

            List<LegacyValue> colsLegacy = new ArrayList<>();
            for (List<LegacyValue> c : colLists) colsLegacy.add(LegacyValue.ofList(c));
            this.columns = LegacyValue.ofList(colsLegacy);

        } catch (Exception e) {
        }
    }
}
