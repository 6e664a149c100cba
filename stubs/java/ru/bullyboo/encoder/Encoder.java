// Stand-in for the ru.bullyboo encoder library: real AES with javax.crypto. Key and IV are the UTF-8
// bytes of the given strings, zero-padded or cut to the key size (IV: 16 bytes); the cipher text is
// Base64 (android.util.Base64.DEFAULT, so it may contain line breaks).
package ru.bullyboo.encoder;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.bullyboo.encoder.methods.AES;

public final class Encoder {
    private Encoder() {}

    public static AESBuilder BuilderAES() { return new AESBuilder(); }

    public static final class AESBuilder {
        private String message = "";
        private AES.Method method = AES.Method.AES_CBC_PKCS7PADDING;
        private String key = "";
        private AES.Key keySize = AES.Key.SIZE_128;
        private String iVector = "";

        public AESBuilder message(String message) { this.message = message; return this; }

        public AESBuilder method(AES.Method method) { this.method = method; return this; }

        public AESBuilder key(String key) { this.key = key; return this; }

        public AESBuilder keySize(AES.Key keySize) { this.keySize = keySize; return this; }

        public AESBuilder iVector(String iVector) { this.iVector = iVector; return this; }

        /** Encrypts the UTF-8 message; returns Base64 text. */
        public String encrypt() {
            byte[] out = run(Cipher.ENCRYPT_MODE, message.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.DEFAULT);
        }

        /** Decrypts Base64 cipher text given as the message; returns the UTF-8 plain text. */
        public String decrypt() {
            return new String(run(Cipher.DECRYPT_MODE, Base64.decode(message, Base64.DEFAULT)), StandardCharsets.UTF_8);
        }

        private byte[] run(int mode, byte[] input) {
            if (key == null || iVector == null) throw new IllegalStateException("AES key and IV are required");
            try {
                Cipher cipher = Cipher.getInstance(method.transformation);
                SecretKeySpec spec = new SecretKeySpec(fit(key, keySize.bytes), "AES");
                if (method.transformation.contains("/CBC/")) cipher.init(mode, spec, new IvParameterSpec(fit(iVector, 16)));
                else cipher.init(mode, spec);
                return cipher.doFinal(input);
            } catch (Exception e) {
                throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
            }
        }

        private static byte[] fit(String text, int size) { return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), size); }
    }
}
