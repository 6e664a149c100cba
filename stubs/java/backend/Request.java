package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * One parsed request. The app sends its parameters in four ways, all read into {@link #params}:
 * a query string (GET, ApiManager.doGetRequest and doPostSOAP without a form), a form body
 * (doPostSOAP with mHMRequest), a JSON body (doPostRequest, sent as "application/xml"), and the
 * encrypted JSON body of doPostDataRaw: Base64 of AES/CBC/PKCS5Padding with the key and IV taken
 * from the system properties "oishi.aes.key" and "oishi.aes.iv" (UTF-8 bytes, 16 each).
 */
final class Request {
    final String method;
    final String path;
    /** Query and body parameters together; body values win over query values. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** The decrypted or plain JSON body, when the body was JSON. */
    JSONObject json;
    /** True when the body was an encrypted JSON object that decrypted cleanly. */
    boolean encrypted;
    /** Set when the body looked like ciphertext but could not be decrypted. */
    String decryptError;

    Request(String method, String path) {
        this.method = method;
        this.path = path;
    }

    static Request parse(String method, String path, String rawQuery, String contentType, InputStream body)
            throws IOException {
        Request r = new Request(method, path);
        r.params.putAll(parseForm(rawQuery));
        byte[] bytes = readAll(body);
        if (bytes.length == 0) return r;
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            r.params.putAll(parseForm(text));
        } else if (text.startsWith("{")) {
            try {
                r.readJson(text);
            } catch (IllegalArgumentException e) {
                r.decryptError = "the body is not a JSON object";
            }
        } else if (!text.isEmpty()) {
            try {
                r.readJson(decrypt(text));
                r.encrypted = true;
            } catch (Exception e) {
                r.decryptError = e.getClass().getSimpleName() + ": " + e.getMessage();
                // a form body sent without its content type still gets read
                if (text.contains("=")) r.params.putAll(parseForm(text));
            }
        }
        return r;
    }

    private void readJson(String text) {
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("body is not a JSON object", e);
        }
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.opt(key);
            params.put(key, value == null || value == JSONObject.NULL ? "" : String.valueOf(value));
        }
    }

    /** Decrypts the Base64 ciphertext the app's doPostDataRaw sends. */
    static String decrypt(String base64) throws Exception {
        String key = System.getProperty("oishi.aes.key");
        String iv = System.getProperty("oishi.aes.iv");
        if (key == null || key.isEmpty() || iv == null || iv.isEmpty()) {
            throw new IllegalStateException("oishi.aes.key / oishi.aes.iv are not set");
        }
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] ivBytes = iv.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length != 16 || ivBytes.length != 16) {
            throw new IllegalStateException("AES-128 needs a 16-byte key and IV");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(base64));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** The counterpart of {@link #decrypt}, for tests that post like the app does. */
    static String encrypt(String plainJson) throws Exception {
        String key = System.getProperty("oishi.aes.key");
        String iv = System.getProperty("oishi.aes.iv");
        if (key == null || iv == null) throw new IllegalStateException("oishi.aes.key / oishi.aes.iv are not set");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainJson.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> parseForm(String text) {
        if (text == null || text.isEmpty()) return Collections.emptyMap();
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(urlDecode(k), urlDecode(v));
        }
        return out;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The parameter trimmed, or "" when absent. */
    String get(String key) {
        String v = params.get(key);
        return v == null ? "" : v.trim();
    }

    /** The first parameter present and non-empty among the given names, or "". */
    String first(String... keys) {
        for (String k : keys) {
            String v = get(k);
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    String token() {
        return get("token");
    }

    /** Rejects a body that is not the encrypted JSON the app's doPostDataRaw sends. */
    void requireEncrypted() {
        if (!encrypted) {
            throw Api.fail("decrypt_failed", decryptError != null ? decryptError
                    : "this endpoint takes the encrypted JSON body");
        }
    }
}
