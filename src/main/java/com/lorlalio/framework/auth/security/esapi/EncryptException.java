/*
 * Checked exception for a failed cryptographic step that keeps the original cause.
 */
package com.lorlalio.framework.auth.security.esapi;

/**
 * Failure of a cryptographic step.
 */
public class EncryptException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is passed on to Exception, so the underlying error stays in the stack trace.
     */
    public EncryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
