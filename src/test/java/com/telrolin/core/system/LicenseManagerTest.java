/*
 * Takes a subscription whose trial began 16 days ago and has one pending payment. It runs the
 * background verifier's body directly, once before and once after the test payment service
 * approves that payment.
 */
package com.telrolin.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrolin.core.api.Storage;
import com.telrolin.core.services.MercadoPagoService;
import com.telrolin.desktop.storage.DesktopStorage;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

    @TempDir Path sandbox;

    @Test
    void verifierKeepsAiLockedAfterTrialUntilPaymentIsApproved() throws Exception {
        Storage storage = new DesktopStorage(sandbox.resolve("user"), sandbox.resolve("appdata"));
        LicenseManager.SubscriptionData sub = new LicenseManager.SubscriptionData();
        // Sixteen days back leaves the trial over, as the locked check right after the save
        // requires.
        sub.trialStart = LocalDate.now().minusDays(16).toString();
        sub.pendingPaymentIds = List.of("pix-1");
        LicenseManager.saveSubscription(storage, sub);
        assertFalse(LicenseManager.isAiUnlocked(storage));

        // the verifier's periodic body (the lambda startBackgroundVerifier schedules every 2 minutes)
        Method verifier = Arrays.stream(LicenseManager.class.getDeclaredMethods())
                .filter(m -> m.getName().startsWith("lambda$startBackgroundVerifier")).findFirst().orElseThrow();
        verifier.setAccessible(true);
        verifier.invoke(null, storage);
        assertFalse(LicenseManager.isAiUnlocked(storage));
        // An unapproved payment stays pending and keeps the AI locked.
        assertEquals(List.of("pix-1"), LicenseManager.getSubscription(storage).pendingPaymentIds);

        MercadoPagoService.aprovarParaTeste("pix-1");
        verifier.invoke(null, storage);
        assertTrue(LicenseManager.isAiUnlocked(storage));
        // Approval unlocks the AI and sets the validity to three months from today.
        assertEquals(LocalDate.now().plusMonths(3).toString(), LicenseManager.getSubscription(storage).validade);
    }
}
