/*
 * Unchecked ProviderException used for the provider's errors; it carries only a message.
 */
package com.bribeto.crypto;

import java.security.ProviderException;

public class LunaException extends ProviderException {

    public LunaException(String message) {
        super(message);
    }
}
