/*
 * Starts a local HTTP server whose /update path answers with a version line and points the checker
 * at it through a system property. The notification the fake system captures is then awaited.
 */
package com.telrolin.core.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.telrolin.core.api.OperatingSystem;

import com.telrolin.ui.FakeDevices;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void newerVersionAtTheUpdateAddressIsNotified() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", ex -> {
            byte[] body = "2.10\n".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        BlockingQueue<Object> notes = new LinkedBlockingQueue<>();
        OperatingSystem os = FakeDevices.os((name, a) -> {
            if (name.equals("showNotification")) notes.add(a[0]);
            return null;
        });
        System.setProperty("aurora.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update");
        try {
            UpdateChecker.checkForUpdates(os, "2.9");
            // The message shows 2.10 counted as newer than 2.9, which neither a text nor a decimal
            // comparison would give.
            assertEquals("Nova versão do Aurora OS disponível: 2.10 (atual: 2.9)", notes.poll(10, TimeUnit.SECONDS));
        } finally {
            // Done in finally so a failed assertion leaves no address or open server behind.
            System.clearProperty("aurora.update.url");
            server.stop(0);
        }
    }
}
