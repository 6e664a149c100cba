// Stand-in for ru.bullyboo encoder's AES options: the cipher transformation and the key sizes.
package ru.bullyboo.encoder.methods;

public final class AES {
    private AES() {}

    public enum Method {
        AES_CBC_PKCS7PADDING("AES/CBC/PKCS5Padding"), // PKCS#7 on 16-byte blocks is Java's PKCS5Padding
        AES_CBC_PKCS5PADDING("AES/CBC/PKCS5Padding"),
        AES_ECB_PKCS7PADDING("AES/ECB/PKCS5Padding");

        public final String transformation;

        Method(String transformation) { this.transformation = transformation; }
    }

    public enum Key {
        SIZE_128(16), SIZE_192(24), SIZE_256(32);

        public final int bytes;

        Key(int bytes) { this.bytes = bytes; }
    }
}
