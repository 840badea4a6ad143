/*
 * Defines a security provider named HarmonyJSSE that maps the TLS SSLContext (with TLSv1 as an
 * alias), the X509 key manager factory and the X509 trust manager factory to their implementation
 * class names. The mappings take effect only once an instance is added to the Security providers.
 */
package com.velralio.konan.util.email;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Names the platform's JSSE implementation for the TLS context, key and trust managers, so that
 * JavaMail's SSL and STARTTLS connections find them.
 */
public final class JSSEProvider extends Provider {

    public JSSEProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
        // The entries are put inside a privileged block, so an installed security manager does not
        // stop the registration.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                put("SSLContext.TLS", "org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
                put("Alg.Alias.SSLContext.TLSv1", "TLS");
                put("KeyManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
                put("TrustManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");
                return null;
            }
        });
    }
}
