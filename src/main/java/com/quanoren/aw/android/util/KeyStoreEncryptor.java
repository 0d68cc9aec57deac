/*
 * All key setup happens in the constructor. When the keystore has no entry under ALIAS, it
 * generates the RSA pair, draws a random 16-byte AES key, wraps it, and commits it to private
 * preferences under the same alias. Every construction then unwraps the stored value into the AES
 * key. encrypt and decrypt reuse one Cipher, reinitialised on each call under a lock on it, and
 * the string methods add Base64 around them.
 */
package com.quanoren.aw.android.util;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.quanoren.commons.exception.IdnaConversionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * This is a wrapper for the Android KeyStore that provides utility methods for
 * encrypting and decrypting string values using an AES key.
 * The AES key is kept in the shared preferences, encrypted with an RSA key pair
 * stored in the keystore.
 */
public class KeyStoreEncryptor {

  // Alias used to get a AndroidKeyStore certificate.
  private static final String ALIAS = "HCPAWEncryptionUtil";

  /**
   * The generated certificate is valid from its creation until 30 years later.
   */
  private static final int CERT_VALID_IN_YEARS = 30;

  /**
   * Shared by all encrypt and decrypt calls. init and doFinal must stay in the same synchronized
   * block, or another thread could switch the mode between them.
   */
  private final Cipher cipher;
  private final SecretKeySpec key;

  // the context is required here to access the shared preferences
  public KeyStoreEncryptor(Context context) throws IdnaConversionException, IOException,
      InvalidAlgorithmParameterException, InvalidKeyException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
    SharedPreferences sharedPrefs = context.getSharedPreferences("HCPAWEncryptionUtil",
        Context.MODE_PRIVATE);
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // Creation depends only on the keystore alias; if the alias exists but the preference is
    // missing, the constructor throws instead of making a new AES key.
    if (!keyStore.containsAlias(ALIAS)) {
      Calendar notBefore = Calendar.getInstance();
      Calendar notAfter = Calendar.getInstance();
      notAfter.add(Calendar.YEAR, CERT_VALID_IN_YEARS);
      // PKCS#1 padding here matches the RSA/ECB/PKCS1Padding cipher used to wrap and unwrap the
      // AES key.
      KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_DECRYPT)
          .setCertificateSubject(new X500Principal("CN=HCPSvcUtil"))
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
          .setCertificateSerialNumber(BigInteger.ONE)
          .setCertificateNotBefore(notBefore.getTime())
          .setCertificateNotAfter(notAfter.getTime())
          .build();
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA",
          "AndroidKeyStore");
      kpg.initialize(spec);
      kpg.generateKeyPair();

      keyStore.load(null); // reload the store after generating the key pair
      SecureRandom random = new SecureRandom();
      // Sixteen random bytes make a 128-bit AES key.
      byte[] sk = new byte[16];
      random.nextBytes(sk);
      byte[] encryptedBytes = rsaEncryptKey(keyStore, sk);
      String encryptedKeyB64 = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
      SharedPreferences.Editor edit = sharedPrefs.edit();
      edit.putString(ALIAS, encryptedKeyB64);
      // commit writes synchronously, so the stored key is persisted before construction continues.
      edit.commit();
    }
    String encryptedKeyB64 = sharedPrefs.getString(ALIAS, null);
    if (encryptedKeyB64 == null) {
      throw new IdnaConversionException("key not found in preferences");
    }
    byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
    byte[] raw = rsaDecryptKey(keyStore, encryptedKey);
    key = new SecretKeySpec(raw, "AES");
    cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
  }

  /**
   * Removes only the keystore entry and leaves the wrapped key in preferences. The next
   * construction then makes a new pair and AES key and overwrites it, so data encrypted before can
   * no longer be decrypted; this instance keeps its in-memory key.
   */
  public void deleteKey() throws IOException, KeyStoreException,
      NoSuchAlgorithmException, CertificateException {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    ks.deleteEntry(ALIAS);
  }

  /**
   * Wraps the secret with the certificate's public key; closing the CipherOutputStream finishes
   * the cipher, so the output is complete only after close.
   */
  private byte[] rsaEncryptKey(KeyStore keyStore, byte[] secret) throws IdnaConversionException, IOException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableEntryException, NoSuchPaddingException {
    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
    if (privateKeyEntry == null) {
      throw new IdnaConversionException("key not found in keystore");
    }
    Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
    cipherOutputStream.write(secret);
    cipherOutputStream.close();
    return outputStream.toByteArray();
  }

  /**
   * Reads the unwrapped key one byte at a time through a CipherInputStream into a list, then
   * copies it into an array of exact length, which holds 16 values for the 16-byte key.
   */
  private byte[] rsaDecryptKey(KeyStore keyStore, byte[] encryptedKey) throws IdnaConversionException, IOException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableEntryException, NoSuchPaddingException {
    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
    if (privateKeyEntry == null) {
      throw new IdnaConversionException("key not found in keystore");
    }
    Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
    CipherInputStream cipherInputStream = new CipherInputStream(
        new ByteArrayInputStream(encryptedKey), output);
    ArrayList<Byte> values = new ArrayList<>();
    int nextByte;
    while ((nextByte = cipherInputStream.read()) != -1) {
      values.add((byte)nextByte);
    }
    byte[] bytes = new byte[values.size()];
    for(int i = 0; i < bytes.length; i++) {
      bytes[i] = values.get(i);
    }
    return bytes;
  }

  /**
   * Encrypts a value using the KeyStores encryption key.
   */
  public byte[] encrypt(byte[] data) throws IdnaConversionException {
    byte[] encrypted;
    try {
      synchronized (this.cipher) {
        // Each call starts a fresh operation. PKCS7 padding makes the output a whole number of
        // 16-byte blocks: 5 bytes in give 16 out, and 16 bytes in give 32.
        this.cipher.init(Cipher.ENCRYPT_MODE, key);
        encrypted = this.cipher.doFinal(data);
      }
    } catch (InvalidKeyException | IllegalBlockSizeException
        | BadPaddingException e) {
      // Cipher failures surface as IdnaConversionException wrapping the cause.
      throw new IdnaConversionException(e);
    }
    return encrypted;
  }

  /**
   * Decrypts a value using the KeyStores encryption key.
   */
  public byte[] decrypt(byte[] encryptedData) throws IdnaConversionException {
    byte[] decrypted;
    try {
      synchronized (this.cipher) {
        this.cipher.init(Cipher.DECRYPT_MODE, key);
        // Input whose length is not a multiple of 16 fails here with IllegalBlockSizeException and
        // is rethrown wrapped.
        decrypted = this.cipher.doFinal(encryptedData);
      }
    } catch (InvalidKeyException | IllegalBlockSizeException
        | BadPaddingException e) {
      throw new IdnaConversionException(e);
    }
    return decrypted;
  }

  /**
   * Encrypts a string value using the KeyStores symmetric key.
   */
  public String encryptString(String plainText) throws IdnaConversionException {
    checkNotNull(plainText);
    // Text is converted with the platform default charset both here and in decryptString, so round
    // trips rely on the same default; Base64 DEFAULT output includes line breaks.
    return new String(Base64.encode(encrypt(plainText.getBytes()), Base64.DEFAULT));
  }

  /**
   * Decrypts a string value using the KeyStores symmetric key.
   */
  public String decryptString(String encryptedText) throws IdnaConversionException {
    checkNotNull(encryptedText);
    // Expects Base64 as produced by encryptString; a null argument throws from checkNotNull.
    return new String(decrypt(Base64.decode(encryptedText, Base64.DEFAULT)));
  }

}
