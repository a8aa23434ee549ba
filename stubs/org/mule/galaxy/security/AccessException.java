/*
 * Stand-in for the host platform's access exception.
 */
package org.mule.galaxy.security;

/**
 * Thrown when the current user lacks a permission. It is unchecked, so every call that checks
 * access may throw it without declaring it.
 */
public class AccessException extends RuntimeException {

    public AccessException() {
        super("Access denied.");
    }
}
