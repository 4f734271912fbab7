/*
 * Host stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" with a
 * KeyStore that holds secret keys in this process's memory and KeyGenerators for AES and
 * HmacSHA256 that read KeyGenParameterSpec (alias and key size). Keys are plain, exportable
 * SecretKeySpecs, so the default providers do the ciphers and MACs. Installed by Host.
 */
package ua.velrito.sales.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeystoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeystoreProvider() {
        super(NAME, "1.0", "Host stand-in for Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyGenerator.HmacSHA256", Hmac.class.getName());
    }

    /** Installs a fresh provider with no keys, as on a new device. */
    public static void install() {
        KEYS.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new KeystoreProvider());
    }

    /** Removes a key, as when the device's keystore loses it. */
    public static void lose(String alias) {
        KEYS.remove(alias);
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Storing and loading do nothing here, unlike the real Android Keystore, which cannot be
         * stored to a stream and rejects a non-null stream on load.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    abstract static class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private SecureRandom random = new SecureRandom();
        private String alias;
        private int bits = 256;

        Generator(String algorithm) { this.algorithm = algorithm; }

        @Override protected void engineInit(SecureRandom random) { }

        @Override protected void engineInit(int keySize, SecureRandom random) { bits = keySize; }

        /**
         * Only the alias and key size are read from the spec; purposes, block modes, paddings and
         * user-authentication rules are ignored, whereas the real Android Keystore enforces them
         * whenever the key is used.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
            if (random != null) this.random = random;
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, algorithm);
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Aes extends Generator {
        public Aes() { super("AES"); }
    }

    public static final class Hmac extends Generator {
        public Hmac() { super("HmacSHA256"); }
    }
}
