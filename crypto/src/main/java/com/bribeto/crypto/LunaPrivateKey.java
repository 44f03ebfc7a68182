package com.bribeto.crypto;

/** Marks a private key that lives on the token. */
public interface LunaPrivateKey {
}
