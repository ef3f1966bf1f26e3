/*
 * Implements X509TrustManager by passing each certificate check and the issuer list unchanged to a
 * wrapped manager. It holds no state of its own, so it trusts exactly what the wrapped manager
 * trusts and rethrows its CertificateException.
 */
package kz.prirodor.messenger.media;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * An X509TrustManager that hands each call to the wrapped one (the CA-pinned manager built by
 * TlsKeyMaterial).
 */
public class TrustManagerAdapter implements X509TrustManager {
    private final X509TrustManager trustManager;

    public TrustManagerAdapter(X509TrustManager trustManager) {
        // The wrapped manager is used on every call, so a null here fails only when a check first
        // runs.
        this.trustManager = trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
