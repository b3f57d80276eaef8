/*
 * Keeps a subscription record as JSON under the SYS.H license folder and decides from it whether
 * AI features are unlocked. getSubscription loads the record, and creates and saves one with today
 * as trial start when it is missing, empty or unreadable. isAiUnlocked checks the paid expiry date
 * first, then a 15-day trial. A background task polls MercadoPagoService for each pending payment
 * ID and saves the record when a payment is approved or finally refused.
 */
package com.telrolin.core.system;

import com.telrolin.core.api.Storage;
import com.telrolin.core.services.MercadoPagoService;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LicenseManager {
    private static final String LICENSE_FILE = "SYS.H/AppData/License/subscription.json";
    private static final Gson gson = new Gson();
    private static ScheduledExecutorService executor;

    public static class SubscriptionData {
        public List<String> pendingPaymentIds = new ArrayList<>();
        public String status = "pendente";
        public String ticketUrl = "";
        public String qrCode = "";
        public String validade = "";
        public String trialStart = ""; // ISO Date when the trial started
    }

    public static void startBackgroundVerifier(Storage storage) {
        // Returns early while an earlier scheduler is still live, so repeated calls don't start a
        // second polling loop.
        if (executor != null && !executor.isShutdown()) return;
        executor = Executors.newSingleThreadScheduledExecutor();
        
        // The first check runs one minute after start, then every two minutes. Catching every
        // exception inside matters because a thrown exception would cancel all later runs of a
        // fixed-rate task.
        executor.scheduleAtFixedRate(() -> {
            try {
                // There is nothing to poll while paid or trial access is active. isAiUnlocked may
                // itself write the file through getSubscription.
                if (isAiUnlocked(storage)) return;
                SubscriptionData sub = getSubscription(storage);
                if (sub.pendingPaymentIds != null && !sub.pendingPaymentIds.isEmpty()) {
                    MercadoPagoService mp = new MercadoPagoService();
                    boolean changed = false;
                    List<String> toRemove = new ArrayList<>();
                    
                    for (String pId : sub.pendingPaymentIds) {
                        MercadoPagoService.StatusPagamento check = mp.verificarPagamento(pId);
                        if (check.aprovado) {
                            sub.status = check.mensagem;
                            // An approval grants three months from today, replacing any earlier
                            // validade.
                            sub.validade = LocalDate.now().plusMonths(3).toString();
                            // The list being iterated is cleared here, so the loop must break at
                            // once; continuing would throw ConcurrentModificationException.
                            sub.pendingPaymentIds.clear();
                            changed = true;
                            break;
                        } else if (check.mensagem != null && (check.mensagem.equals("cancelled") || check.mensagem.equals("rejected") || check.mensagem.equals("refunded"))) {
                            // Finally refused IDs are only collected here and removed after the
                            // loop, because removing during iteration would fail.
                            toRemove.add(pId);
                        }
                    }
                    // Skipped after an approval because the list is already empty.
                    if (!toRemove.isEmpty() && !changed) {
                        sub.pendingPaymentIds.removeAll(toRemove);
                        changed = true;
                    }
                    if (changed) saveSubscription(storage, sub);
                }
            } catch(Exception e) { e.printStackTrace(); }
        }, 1, 2, TimeUnit.MINUTES);
    }

    public static boolean isAiUnlocked(Storage storage) {
        SubscriptionData data = getSubscription(storage);
        if (data != null && data.validade != null && !data.validade.isEmpty()) {
            try {
                LocalDate expDate = LocalDate.parse(data.validade);
                // Access stays unlocked through the expiry day itself; a malformed date falls
                // through to the trial check.
                if (!LocalDate.now().isAfter(expDate)) return true;
            } catch (Exception ignored) {}
        }
        
        // Verifica o trial de 15 dias
        if (data != null && data.trialStart != null && !data.trialStart.isEmpty()) {
            try {
                LocalDate trialStart = LocalDate.parse(data.trialStart);
                LocalDate trialEnd = trialStart.plusDays(15);
                // Example: if trialStart is 15 days ago, trialEnd is today and access stays on;
                // one day later it ends. The trial thus spans 16 calendar days counting the start
                // day.
                if (LocalDate.now().isAfter(trialEnd)) {
                    return false; // expirou
                }
                return true; // ainda no período gratis
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static SubscriptionData getSubscription(Storage storage) {
        // readFile returns null for a missing file, which drops to the default record below. Any
        // read or JSON error does the same, and that default then overwrites the file.
        try (InputStream in = storage.readFile(LICENSE_FILE)) {
            if (in != null) {
                byte[] bytes = in.readAllBytes();
                String json = new String(bytes, StandardCharsets.UTF_8).trim();
                if (!json.isEmpty()) {
                    SubscriptionData data = gson.fromJson(json, SubscriptionData.class);
                    // A JSON null for the list arrives as null, so it is restored here and callers
                    // need no null check.
                    if (data.pendingPaymentIds == null) data.pendingPaymentIds = new ArrayList<>();
                    // Se tem arquivo mas trialStart estiver vazio, inicia o trial e salva
                    if (data.trialStart == null || data.trialStart.isEmpty()) {
                        data.trialStart = LocalDate.now().toString();
                        saveSubscription(storage, data);
                    }
                    return data;
                }
            }
        } catch (Exception ignored) {}
        
        SubscriptionData sd = new SubscriptionData();
        sd.pendingPaymentIds = new ArrayList<>();
        sd.trialStart = LocalDate.now().toString(); // Inicia o trial quando não há arquivo
        saveSubscription(storage, sd);
        return sd;
    }

    public static void saveSubscription(Storage storage, SubscriptionData data) {
        try {
            // The folder is created first so the write has a parent. The file is rewritten in full
            // rather than appended, and failures are only printed.
            storage.createDirectory("SYS.H/AppData/License");
            try (OutputStream out = storage.writeFile(LICENSE_FILE, false)) {
                String json = gson.toJson(data);
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
}
