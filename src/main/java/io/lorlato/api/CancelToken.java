package io.lorlato.api;

/** Cooperative cancellation; the JSON-RPC connection makes one per request. */
public final class CancelToken {
    private volatile boolean cancelled;

    public static CancelToken none() {
        return new CancelToken();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
