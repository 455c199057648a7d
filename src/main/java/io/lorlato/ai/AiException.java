/*
 * Checked exception for a refused or failed model call; message only.
 */
package io.lorlato.ai;

public final class AiException extends Exception {
    public AiException(String message) {
        super(message);
    }
}
