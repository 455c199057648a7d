package io.lorlato.extension.host;

/** An extension that cannot be imported or activated; the message says why. */
public final class ExtensionException extends Exception {
    public ExtensionException(String message) {
        super(message);
    }
}
