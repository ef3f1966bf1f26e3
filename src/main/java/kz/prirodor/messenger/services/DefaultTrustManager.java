/*
 * Implements X509TrustManager by asking the platform's default TrustManagerFactory for its X509
 * manager on every call and passing the check to it. A failure to build that manager becomes a
 * CertificateException, so a check that cannot run counts as a failed check. MapDownloader
 * installs it for HTTPS connections.
 */
package kz.prirodor.messenger.services;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class DefaultTrustManager implements X509TrustManager
{
	// Certificate checks are delegated to the platform's default trust manager
	private static X509TrustManager defaultTrustManager() throws CertificateException
	{
		try
		{
			// A new factory is built on each call and nothing is cached, so every check pays the
			// lookup cost.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					// The first X509 manager in the factory's list is used, and any others are
					// ignored.
					return (X509TrustManager) manager;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
		// Reached when the factory yields no X509 manager, so the caller sees a failed check
		// rather than a pass.
		throw new CertificateException("No default X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// A failed lookup and a rejected chain both reach the caller as CertificateException.
		defaultTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		try
		{
			return defaultTrustManager().getAcceptedIssuers();
		}
		catch (CertificateException e)
		{
			// This interface method cannot throw a checked exception, so a failed lookup yields an
			// empty issuer list.
			return new X509Certificate[0];
		}
	}
}
