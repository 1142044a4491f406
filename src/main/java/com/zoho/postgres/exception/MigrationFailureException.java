/*
 * Checked exception for a failed migration, made with a message and optionally its underlying
 * cause.
 */
package com.zoho.postgres.exception;

public class MigrationFailureException extends Exception {

    public MigrationFailureException(String message) {
        super(message);
    }

    public MigrationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
