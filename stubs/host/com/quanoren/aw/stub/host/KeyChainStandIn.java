/*
 * Stand-in for the device's key chain, which Robolectric lacks (not part of the app): the device
 * holds one client certificate, made with the JDK's keytool the first time it is asked for, and
 * the system's certificate picker hands back its alias as a user who picks it would. Registered
 * as a Robolectric shadow of KeyChain for the tests and the start.
 */
package com.quanoren.aw.stub.host;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KeyChain.class)
public class KeyChainStandIn {

  public static final String ALIAS = "alice-device";
  private static KeyStore.PrivateKeyEntry entry;

  @Implementation
  protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
      String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
    response.alias(ALIAS);
  }

  @Implementation
  protected static X509Certificate[] getCertificateChain(Context context, String alias) {
    if (!ALIAS.equals(alias)) {
      return null;
    }
    Certificate[] chain = entry().getCertificateChain();
    X509Certificate[] x509 = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      x509[i] = (X509Certificate) chain[i];
    }
    return x509;
  }

  @Implementation
  protected static PrivateKey getPrivateKey(Context context, String alias) {
    return ALIAS.equals(alias) ? entry().getPrivateKey() : null;
  }

  private static synchronized KeyStore.PrivateKeyEntry entry() {
    if (entry == null) {
      try {
        File file = File.createTempFile("client", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=alice", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", "client", "-keypass", "client")
            .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
          throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
          store.load(in, "client".toCharArray());
        }
        entry = (KeyStore.PrivateKeyEntry) store.getEntry(ALIAS,
            new KeyStore.PasswordProtection("client".toCharArray()));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    return entry;
  }
}
