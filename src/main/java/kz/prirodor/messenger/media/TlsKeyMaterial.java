package kz.prirodor.messenger.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds one client key manager and one CA-pinned trust manager, built once from the embedded DER
 * arrays below.
 */
public class TlsKeyMaterial
{

    private static X509KeyManager  keyManager;
    private static TrustManagerAdapter trustManager;

    private static volatile boolean initStarted = false;
    private static boolean initialized = false;
    
    protected static RSAPrivateKey loadPrivateKey(byte[] der) throws NoSuchAlgorithmException, InvalidKeySpecException {
    	PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
    	KeyFactory kf = KeyFactory.getInstance("RSA");
    	return (RSAPrivateKey) kf.generatePrivate(spec);
    }
    
    public static boolean initialize(){
        synchronized (TlsKeyMaterial.class){
            // Only the first call builds anything. Later calls return its cached result, so a
            // failed setup is never retried.
            if (initStarted) return initialized;
            initStarted = true;
            try {

                X509Certificate cert = parseCertificate(serverCertDer);
                RSAPrivateKey privateKey = loadPrivateKey(privateKeyDer);
                    
                // If no provider supplies the BKS type, this throws KeyStoreException and
                // initialize returns false.
                KeyStore keyStore = KeyStore.getInstance("BKS");
                // Loading null creates an empty store. setKeyEntry would throw on a store that was
                // never loaded.
                keyStore.load(null);
                keyStore.setKeyEntry("alias", privateKey, null, new Certificate[]{cert});
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // Uses the same null password the entry was stored with, so the key manager can
                // recover the key.
                keyManagerFactory.init(keyStore, null);
                // If several X509 managers are returned, the last one wins.
                for (KeyManager km : keyManagerFactory.getKeyManagers()) {
                    if (km instanceof X509KeyManager)
                        keyManager = (X509KeyManager) km;
                }
                
                X509Certificate caCert = parseCertificate(caCertDer);
                KeyStore trustedKeyStore = KeyStore.getInstance("BKS");
                trustedKeyStore.load(null);
                trustedKeyStore.setCertificateEntry(caCert.getSubjectX500Principal().getName(), caCert);
                
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustedKeyStore);
                for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager)
                        trustManager = new TrustManagerAdapter((X509TrustManager) tm);
                }
                
                // Both managers must be found; otherwise initialize reports failure.
                initialized = (keyManager != null && trustManager != null);
                
            } catch (KeyStoreException
                    | CertificateException
                    | NoSuchAlgorithmException
                    | UnrecoverableKeyException
                    | InvalidKeySpecException
                    | IOException e) {
                e.printStackTrace();
                initialized = false;
            }

            return initialized;
        }
    }
    
    protected static X509Certificate parseCertificate(byte[] der) throws CertificateException {
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }
    
    
    /**
     * Before a successful initialize, the array holds a single null element.
     */
    public static KeyManager[] getKeyManagers(){
        return new KeyManager[]{keyManager};
    }
    public static TrustManager[] getTrustManagers(){
        return new X509TrustManager[]{trustManager};
    }

    private static final byte[] privateKeyDer = new byte[] {
        /* PKCS#8 DER-encoded RSA private key of the client certificate */
        };

    private static final byte[] serverCertDer = new byte[]{
        /* DER-encoded X.509 client certificate */
        };

    private static final byte caCertDer[] = new byte[]{
        /* DER-encoded X.509 CA certificate */
     };

}
