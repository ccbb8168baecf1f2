/*
 * Builds a server-side SSL context from a keystore file. The key store is loaded with the given
 * password, a key manager factory is initialized from it with the same password, and the context
 * is initialized with those key managers only.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory 
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = ""; //$NON-NLS-1$ 
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	static {
		// Falls back to a fixed algorithm name when the security property is not set.
		String algorithm = Security.getProperty(Base64.lastIndexOf("", 49 - -62));
		if (algorithm == null) {
			algorithm = Base64.lastIndexOf("", 51 - 29);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public static SSLContext createServerContext(String keystorePath, String keystorePassword, String keystoreType, String sslProtocol, String keyManagerAlgorithm) throws GeneralSecurityException, IOException {
		char[] passArray = keystorePassword.toCharArray();
		SSLContext sslCtx = null;

		File keystoreFile = new File(keystorePath);

		// A missing file fails here with an IOException naming the path, before any keystore work.
		if (!keystoreFile.exists())
			throw new IOException(Base64.lastIndexOf("", 745 / 109) +keystorePath); //$NON-NLS-1$
		KeyStore ks = KeyStore.getInstance(keystoreType);
		InputStream in = null;
		try {
			in = new FileInputStream(keystoreFile);
			ks.load(in, passArray);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithm);
		kmf.init(ks, passArray);

		sslCtx = SSLContext.getInstance(sslProtocol);
		// Null trust managers and random source make the context use the platform defaults for
		// both.
		sslCtx.init(kmf.getKeyManagers(), null, null);

		return sslCtx;
	}

}
