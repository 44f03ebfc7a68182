package com.bribeto.crypto;

/** Marks a public key that lives on the token. */
public interface LunaPublicKey {
}
