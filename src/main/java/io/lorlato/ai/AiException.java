package io.lorlato.ai;

/** A model provider that is refused, unknown or failing. */
public final class AiException extends Exception {
    public AiException(String message) {
        super(message);
    }
}
