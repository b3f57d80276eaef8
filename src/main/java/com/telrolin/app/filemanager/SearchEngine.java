/*
 * Searches every entry under a root directory for a pattern, both in its name and, for regular
 * files, in its bytes. search first walks the tree into a flat list, then submits one check task
 * per entry to a fixed thread pool and gathers the results in list order. Matching is
 * case-insensitive, either as a regex or as a plain substring. Errors in any single entry are
 * swallowed, so that entry simply contributes no results.
 */
package com.telrolin.app.filemanager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class SearchEngine {
    /**
     * type is "NAME" or "CONTENT"; one path can yield both results.
     */
    public static class SearchResult {
        public String type; 
        public String path;
        public SearchResult(String type, String path) { this.type = type; this.path = path; }
    }
    
    private File root;
    private int maxWorkers;
    
    public SearchEngine(File root, int maxWorkers) {
        this.root = root;
        this.maxWorkers = maxWorkers;
    }
    
    /**
     * An invalid regex or an unreadable file gives false.
     */
    private boolean streamSearch(File file, String pattern, boolean useRegex, int chunkSize) {
        int overlap = 256;
        String buffer = "";
        Pattern p = null;
        if (useRegex) {
            try { p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE); }
            catch (Exception e) { return false; }
        } else {
            pattern = pattern.toLowerCase();
        }
        
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] chunk = new byte[chunkSize];
            int read;
            while ((read = fis.read(chunk)) != -1) {
                // ISO-8859-1 maps each byte to one char, so content length in chars equals bytes
                // read and binary files decode without errors.
                String data = new String(chunk, 0, read, "ISO-8859-1");
                String content = buffer + data;
                if (useRegex) {
                    if (p.matcher(content).find()) return true;
                } else {
                    if (content.toLowerCase().contains(pattern)) return true;
                }
                // Keep a tail so matches spanning chunk boundaries are found
                buffer = content.length() > overlap ? content.substring(content.length() - overlap) : content;
            }
        } catch (Exception e) { return false; }
        return false;
    }
    
    /**
     * The regex is compiled here for the name test and again inside streamSearch for the content
     * test.
     */
    private List<SearchResult> check(File f, String pattern, boolean useRegex) {
        List<SearchResult> res = new ArrayList<>();
        try {
            if (useRegex) {
                try {
                    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    if (p.matcher(f.getName()).find()) res.add(new SearchResult("NAME", f.getAbsolutePath()));
                } catch(Exception ignored){}
            } else if (f.getName().toLowerCase().contains(pattern.toLowerCase())) {
                res.add(new SearchResult("NAME", f.getAbsolutePath()));
            }
            if (f.isFile() && streamSearch(f, pattern, useRegex, 1024*1024)) {
                res.add(new SearchResult("CONTENT", f.getAbsolutePath()));
            }
        } catch (Exception ignored) {}
        return res;
    }
    
    /**
     * Directories are added to the list too, so their names are matched; a directory that cannot
     * be listed contributes nothing below it.
     */
    private void collectAllFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                out.add(f);
                if (f.isDirectory()) collectAllFiles(f, out);
            }
        }
    }
    
    public List<SearchResult> search(String pattern, boolean useRegex) {
        List<File> allFiles = new ArrayList<>();
        collectAllFiles(root, allFiles);
        
        List<SearchResult> results = new ArrayList<>();
        // Throws IllegalArgumentException if maxWorkers is zero or negative.
        ExecutorService executor = Executors.newFixedThreadPool(maxWorkers);
        List<Future<List<SearchResult>>> futures = new ArrayList<>();
        
        for (File f : allFiles) {
            futures.add(executor.submit(() -> check(f, pattern, useRegex)));
        }
        
        // Each get blocks until its task ends, so results follow the walk order and shutdown only
        // runs after every task has finished.
        for (Future<List<SearchResult>> f : futures) {
            try {
                List<SearchResult> r = f.get();
                if (r != null) results.addAll(r);
            } catch (Exception ignored) {}
        }
        executor.shutdown();
        return results;
    }
}
