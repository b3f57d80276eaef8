package com.telrolin.core.system;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Aurora OS
 * Criptografia das notas seguras (.sec), do cofre da Galeria e das senhas do sistema:
 * AES-GCM com chave derivada da senha (PBKDF2). Conteúdo cifrado = sal (16 bytes) | IV (12 bytes) | dados;
 * os arquivos do cofre guardam esses bytes, os textos os guardam em Base64. A chave do sistema é aleatória,
 * criada na primeira vez e guardada nas preferências do usuário, fora do código e do sandbox.
 */
public final class CryptoUtils {
    /** Chave fixa das versões anteriores: lê as senhas cifradas com ela e serve quando a chave do sistema não pode ser guardada. */
    private static final String SYSTEM_KEY = "Aurora OS/SYS.H/Security";
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    /** Cifra com a chave do sistema (arquivos de senha de bloqueio). */
    public static String encrypt(String text) {
        return encrypt(text, systemKey());
    }

    /** Lê um texto cifrado com a chave do sistema; um texto que não foi cifrado com ela volta como está. */
    public static String decrypt(String text) {
        try {
            return decrypt(text, systemKey());
        } catch (Exception e) {
            try {
                return decrypt(text, SYSTEM_KEY);
            } catch (Exception legacy) {
                return text;
            }
        }
    }

    private static synchronized String systemKey() {
        Preferences prefs = Preferences.userNodeForPackage(CryptoUtils.class);
        String key = prefs.get("systemKey", null);
        if (key != null) return key;
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        key = Base64.getEncoder().encodeToString(bytes);
        prefs.put("systemKey", key);
        try {
            prefs.flush();
            return key;
        } catch (BackingStoreException e) {
            prefs.remove("systemKey");   // uma chave que não foi guardada perderia as senhas cifradas com ela
            return SYSTEM_KEY;
        }
    }

    public static String encrypt(String text, String password) {
        try {
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(salt);
            out.write(iv);
            out.write(cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Falha ao criptografar", e);
        }
    }

    /** @throws GeneralSecurityException com a senha errada ou um conteúdo alterado */
    public static String decrypt(String text, String password) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decryptStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim())), out, password);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void decryptStream(InputStream in, OutputStream out, String password) throws GeneralSecurityException, IOException {
        byte[] salt = in.readNBytes(SALT_BYTES);
        byte[] iv = in.readNBytes(IV_BYTES);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, salt, iv);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            byte[] part = cipher.update(buf, 0, n);
            if (part != null) out.write(part);
        }
        out.write(cipher.doFinal());
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
