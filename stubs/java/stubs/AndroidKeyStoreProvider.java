/*
 * Stand-in for the Android keystore, a device service: a JCA provider named "AndroidKeyStore" with
 * an in-memory KeyStore, an RSA KeyPairGenerator and an AES KeyGenerator that take the platform's
 * KeyGenParameterSpec. Keys are real (made by the JDK's own providers) and stored under the spec's
 * alias. KeystoreInstaller registers it before the app starts, where the platform installs its own.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class AndroidKeyStoreProvider extends Provider {
  /** Entries by alias: a SecretKey, or a KeyPair. */
  static final Map<String, Object> entries = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "keystore stand-in");
    entries.clear();
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** The alias and key size of a KeyGenParameterSpec, read by name so any class loader's spec fits. */
  static String alias(AlgorithmParameterSpec spec) throws ReflectiveOperationException {
    return (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
  }

  static int keySize(AlgorithmParameterSpec spec, int fallback) throws ReflectiveOperationException {
    int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
    return size > 0 ? size : fallback;
  }

  /** A certificate that only carries the public key, as getCertificate callers use it. */
  static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override
    public byte[] getEncoded() {
      return key.getEncoded();
    }

    /**
     * Both verify methods accept any key and never throw, unlike a real certificate, whose verify
     * throws when the signature does not check out.
     */
    @Override
    public void verify(PublicKey key) {}

    @Override
    public void verify(PublicKey key, String sigProvider) {}

    @Override
    public String toString() {
      return "KeyCertificate(" + key.getAlgorithm() + ")";
    }

    @Override
    public PublicKey getPublicKey() {
      return key;
    }
  }

  public static class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      Object entry = entries.get(alias);
      if (entry instanceof KeyPair) return ((KeyPair) entry).getPrivate();
      return (Key) entry;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Object entry = entries.get(alias);
      return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // The date is the time of the call, not the time the entry was made.
      return entries.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      entries.put(alias, key instanceof PrivateKey ? new KeyPair(chain[0].getPublicKey(), (PrivateKey) key) : key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {}

    @Override
    public void engineLoad(InputStream stream, char[] password) {}
  }

  public static class RsaGenerator extends KeyPairGeneratorSpi {
    private String alias;
    private int size = 2048;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      size = keysize;
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        alias = alias(spec);
        size = keySize(spec, 2048);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator real = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        real.initialize(size);
        // These JDK keys return their encoded bytes, whereas private and secret keys held by the
        // platform AndroidKeyStore return null from getEncoded.
        KeyPair pair = real.generateKeyPair();
        entries.put(alias, pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int size = 256;

    @Override
    protected void engineInit(SecureRandom random) {}

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        alias = alias(spec);
        size = keySize(spec, 256);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
      size = keysize;
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator real = KeyGenerator.getInstance("AES", "SunJCE");
        real.init(size);
        SecretKey key = real.generateKey();
        entries.put(alias, key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
