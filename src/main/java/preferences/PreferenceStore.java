/*
 * Keeps strings, ints and booleans in the delegate SharedPreferences as Base64 text of their UTF-8
 * bytes XORed with a per-device key stream. Every type is stored as a string: the Editor turns
 * ints and booleans into text before encoding, and the getters decode and then parse. encode and
 * decode are inverses only while the key stays the same, because xor applied twice restores the
 * bytes.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SharedPreferences wrapper that stores every value obscured with a key of this device and app,
 * so the files are not plain text. Values written through {@link #edit()} are read back with the
 * getters; a value that cannot be decoded throws an IllegalStateException.
 */
public class PreferenceStore {
    private final SharedPreferences delegate;
    private final byte[] key;

    public PreferenceStore(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The key is the 32-byte SHA-256 of package name and device id. If either changes, stored
        // values decode to different bytes, so getInt then throws and getBoolean reads false.
        this.key = sha256((context.getPackageName() + ":" + (deviceId == null ? "" : deviceId))
                .getBytes(StandardCharsets.UTF_8));
    }

    public String getString(String name, String defValue) {
        // A missing key gives null here, so defValue is returned without decoding.
        String stored = delegate.getString(name, null);
        return stored == null ? defValue : decode(stored);
    }

    public int getInt(String name, int defValue) {
        String stored = delegate.getString(name, null);
        if (stored == null) {
            return defValue;
        }
        try {
            // For example, putInt("n", 42) stores encode("42"), and this decodes "42" and parses
            // it to 42. Text that is not a number is reported as IllegalStateException.
            return Integer.parseInt(decode(stored));
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Stored value of " + name + " is not an int", e);
        }
    }

    public boolean getBoolean(String name, boolean defValue) {
        String stored = delegate.getString(name, null);
        // Boolean.parseBoolean is true only for "true", ignoring case, so text that does not match
        // reads as false instead of failing.
        return stored == null ? defValue : Boolean.parseBoolean(decode(stored));
    }

    public Editor edit() {
        return new Editor();
    }

    /** Writes obscured values; nothing is stored until {@link #commit()}. */
    public class Editor {
        /**
         * One delegate editor per Editor, so every put is collected and then written together by
         * commit.
         */
        private final SharedPreferences.Editor editor = delegate.edit();

        public Editor putString(String name, String value) {
            if (value == null) {
                // Removing the key on null makes later getString calls return their defValue.
                editor.remove(name);
            } else {
                editor.putString(name, encode(value));
            }
            return this;
        }

        public Editor putInt(String name, int value) {
            editor.putString(name, encode(Integer.toString(value)));
            return this;
        }

        public Editor putBoolean(String name, boolean value) {
            editor.putString(name, encode(Boolean.toString(value)));
            return this;
        }

        public boolean commit() {
            return editor.commit();
        }
    }

    private String encode(String value) {
        // NO_WRAP keeps the stored text on one line, and decode must use the same flag.
        return Base64.encodeToString(xor(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private String decode(String stored) {
        try {
            return new String(xor(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Stored value cannot be decoded", e);
        }
    }

    /** XOR with a key stream made of SHA-256(key, block number) blocks; applying it twice restores the data. */
    private byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            // A SHA-256 block gives 32 bytes, so a new block starts every 32 bytes. The big-endian
            // block number i / 32 follows the key in the seed. For example, i = 40 uses counter 1,
            // a seed of key + 00 00 00 01, and byte 8 of that block.
            if (i % 32 == 0) {
                byte[] seed = new byte[key.length + 4];
                System.arraycopy(key, 0, seed, 0, key.length);
                int counter = i / 32;
                seed[key.length] = (byte) (counter >>> 24);
                seed[key.length + 1] = (byte) (counter >>> 16);
                seed[key.length + 2] = (byte) (counter >>> 8);
                seed[key.length + 3] = (byte) counter;
                block = sha256(seed);
            }
            out[i] = (byte) (data[i] ^ block[i % 32]);
        }
        return out;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
