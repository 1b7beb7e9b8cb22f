package com.lorlalio.framework.auth.token;

/**
 * What issued a token; the sign-in service hands it in.
 */
public interface ITokenProcessor {

    String getId();
}
