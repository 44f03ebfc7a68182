// Stand-in for com.sun.net.ssl.internal.ssl.Provider, gone from the JDK since 9: the JDK's own JSSE
// provider ("SunJSSE") under its old name, each service handed on to the JDK's.
package com.sun.net.ssl.internal.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", Runtime.version().feature(), "JSSE provider under its old name");
        for (Service s : Security.getProvider("SunJSSE").getServices())
            putService(new Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), null, null) {
                @Override
                public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                    return s.newInstance(parameter);
                }
            });
    }
}
