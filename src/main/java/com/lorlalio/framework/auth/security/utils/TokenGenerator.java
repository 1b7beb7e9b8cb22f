/*
 * Static-only helper that produces random hex seeds. The private constructor blocks instances, and
 * genSeed is the only entry point.
 */
package com.lorlalio.framework.auth.security.utils;

import com.lorlalio.framework.auth.security.esapi.EncryptException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

public final class TokenGenerator {

    private static final int SEED_BYTES = 32;

    private TokenGenerator() {
    }

    /**
     * A new random seed: 32 random bytes as hex.
     */
    public static String genSeed() throws EncryptException {
        try {
            byte[] seed = new byte[SEED_BYTES];
            // SHA1PRNG is asked for by name; a JVM without it raises NoSuchAlgorithmException,
            // which is wrapped below.
            SecureRandom.getInstance("SHA1PRNG").nextBytes(seed);
            // HexFormat writes two lowercase characters per byte, so the seed is always 64
            // characters.
            return HexFormat.of().formatHex(seed);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptException("生成种子失败", e);
        }
    }
}
