/*
 * Finds or creates two secret keys in Android Keystore by alias: an AES-256 GCM key for encryption
 * and an HMAC-SHA256 key for signing. A new key is first requested in StrongBox when the device
 * reports the feature, and generated in the ordinary keystore if that fails. hkdf separately
 * derives a requested number of bytes from input material and a purpose string.
 */
package ua.velrito.sales;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Non-exportable device keys generated in Android Keystore; StrongBox is used when present. */
final class Keys {
    private static final String STORE = "AndroidKeyStore";
    static final String KEK = "velrito-device-kek";
    static final String PIN_MAC = "velrito-pin-mac";

    private Keys() {
    }

    /**
     * Synchronized so two threads cannot both find the alias missing and generate it twice.
     */
    static synchronized SecretKey kek(Context context) throws Exception {
        return get(context, KEK, KeyProperties.KEY_ALGORITHM_AES,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    }

    static synchronized SecretKey pinMac(Context context) throws Exception {
        return get(context, PIN_MAC, KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                KeyProperties.PURPOSE_SIGN);
    }

    private static SecretKey get(
            Context context,
            String alias,
            String algorithm,
            int purposes
    ) throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        // The Android keystore must be loaded, with no parameter, before it can be queried.
        store.load(null);
        if (store.containsAlias(alias)) {
            return (SecretKey) store.getKey(alias, null);
        }
        boolean strongBox = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
        if (strongBox) {
            try {
                return generate(alias, algorithm, purposes, true);
            } catch (Exception ignored) {
                try {
                    store.deleteEntry(alias);
                } catch (Exception ignoredAgain) {
                }
            }
        }
        return generate(alias, algorithm, purposes, false);
    }

    private static SecretKey generate(
            String alias,
            String algorithm,
            int purposes,
            boolean strongBox
    ) throws Exception {
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(alias, purposes);
        // Only the AES key gets size, mode and padding; the HMAC key keeps the generator's
        // defaults.
        if (KeyProperties.KEY_ALGORITHM_AES.equals(algorithm)) {
            builder.setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        }
        // StrongBox backing can only be requested from API 28 onward.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, STORE);
        generator.init(builder.build());
        return generator.generateKey();
    }

    /**
     * HKDF-style derivation with HMAC-SHA256: extract turns the input into a pseudorandom key,
     * then expand chains 32-byte blocks over previous block, purpose and counter. For length 40,
     * block one fills bytes 0 to 31 and eight bytes of block two fill 32 to 39.
     */
    static byte[] hkdf(byte[] input, String purpose, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(input);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] result = new byte[length];
        byte[] previous = new byte[0];
        int offset = 0;
        int counter = 1;
        byte[] info = purpose.getBytes(StandardCharsets.UTF_8);
        while (offset < length) {
            mac.update(previous);
            mac.update(info);
            mac.update((byte) counter);
            previous = mac.doFinal();
            int count = Math.min(previous.length, length - offset);
            System.arraycopy(previous, 0, result, offset, count);
            offset += count;
            counter += 1;
        }
        return result;
    }
}
