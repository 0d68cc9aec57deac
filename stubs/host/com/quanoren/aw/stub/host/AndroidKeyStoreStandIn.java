/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks (it is
 * not part of the app): an in-memory key store whose RSA key pairs are made by the JDK when a
 * KeyPairGenerator is initialised with a KeyGenParameterSpec naming their alias. Installed by the
 * tests and by the start (HostApplication), never by the app.
 */
package com.quanoren.aw.stub.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {

  /**
   * Keys live only in this shared map, so they are lost when install runs again or the process
   * ends, unlike the device store, which keeps them across restarts.
   */
  private final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

  /** Replaces any earlier stand-in with an empty one. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device key store");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", StoreSpi.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new StoreSpi(entries);
      }
    });
    putService(new Service(this, "KeyPairGenerator", "RSA", GeneratorSpi.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new GeneratorSpi(entries);
      }
    });
  }

  /** The certificate of a stored key pair: it only carries the public key. */
  private static final class KeyCertificate extends Certificate {
    private final PublicKey publicKey;

    KeyCertificate(PublicKey publicKey) {
      super("StandIn");
      this.publicKey = publicKey;
    }

    @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
    /**
     * Checks nothing: a stored pair's certificate here is not X.509 and accepts any key, unlike
     * the device store's self-signed X.509 certificate.
     */
    @Override public void verify(PublicKey key) { }
    @Override public void verify(PublicKey key, String sigProvider) { }
    @Override public String toString() { return "KeyCertificate(" + publicKey.getAlgorithm() + ")"; }
    @Override public PublicKey getPublicKey() { return publicKey; }
  }

  static final class GeneratorSpi extends KeyPairGeneratorSpi {
    private final Map<String, KeyStore.PrivateKeyEntry> entries;
    private String alias;

    GeneratorSpi(Map<String, KeyStore.PrivateKeyEntry> entries) {
      this.entries = entries;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec naming the alias is needed");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
      }
      alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        // Always 2048-bit RSA from the JDK, ignoring the spec's key size and the given
        // SecureRandom, unlike the device store, which follows the spec.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        entries.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
            new Certificate[] {new KeyCertificate(pair.getPublic())}));
        return pair;
      } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  static final class StoreSpi extends KeyStoreSpi {
    private final Map<String, KeyStore.PrivateKeyEntry> entries;

    StoreSpi(Map<String, KeyStore.PrivateKeyEntry> entries) {
      this.entries = entries;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyStore.PrivateKeyEntry entry = entries.get(alias);
      return entry == null ? null : entry.getPrivateKey();
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      return entries.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.PrivateKeyEntry entry = entries.get(alias);
      return entry == null ? null : entry.getCertificateChain();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyStore.PrivateKeyEntry entry = entries.get(alias);
      return entry == null ? null : entry.getCertificate();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Gives the time of the call, not when the key was made as the device store does.
      return entries.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // Importing keys is refused here; the device store accepts them.
      throw new UnsupportedOperationException();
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
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }
}
