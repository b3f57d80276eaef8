package com.telrolin.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

    @Test
    void secureNoteOpensOnlyWithItsPassword() throws Exception {
        String sec = CryptoUtils.encrypt("Diário\nsegredo", "abc123");
        assertFalse(sec.contains("segredo"));
        assertEquals("Diário\nsegredo", CryptoUtils.decrypt(sec, "abc123"));
        assertThrows(GeneralSecurityException.class, () -> CryptoUtils.decrypt(sec, "abc124"));
    }

    @Test
    void lockPasswordFileReadsBackWithTheSystemKey() {
        assertEquals("4321", CryptoUtils.decrypt(CryptoUtils.encrypt("4321")));
        assertEquals("4321", CryptoUtils.decrypt("4321")); // a plain password file is taken as it is
    }
}
