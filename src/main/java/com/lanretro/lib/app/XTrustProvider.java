package com.lanretro.lib.app;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the process's default TLS connections also trust self-signed certificates: a peer that
 * sends one certificate signed by its own key is accepted, and any other chain gets the default
 * checks. Installed only when the configuration says "allow_self-signed_certs": true.
 */
final class XTrustProvider {

  private XTrustProvider() {}

  static void install() {
    try {
      final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      final X509TrustManager defaults = (X509TrustManager) factory.getTrustManagers()[0];
      final TrustManager trustSelfSigned = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          defaults.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          if (!isSelfSigned(chain)) {
            defaults.checkServerTrusted(chain, authType);
          }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return defaults.getAcceptedIssuers();
        }
      };
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] {trustSelfSigned}, null);
      SSLContext.setDefault(context);
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Unable to install the trust manager", e);
    }
  }

  /** True when the session's peer sent a self-signed certificate, whose name then need not match. */
  static boolean isSelfSigned(SSLSession session) {
    try {
      return isSelfSigned(session.getPeerCertificates());
    } catch (SSLPeerUnverifiedException e) {
      return false;
    }
  }

  private static boolean isSelfSigned(Certificate[] chain) {
    if (chain.length != 1 || !(chain[0] instanceof X509Certificate)) {
      return false;
    }
    final X509Certificate cert = (X509Certificate) chain[0];
    try {
      cert.verify(cert.getPublicKey());
      return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    } catch (GeneralSecurityException e) {
      return false;
    }
  }
}
