package io.lorlato.api;

/** Engine error codes; each has its JSON-RPC error code. */
public enum ErrorCode {
    INVALID_REQUEST(-32600), PROTOCOL_VERSION_MISMATCH(-32001), NOT_FOUND(-32004),
    CONFIG_INVALID(-32010), PATH_OUTSIDE_PROJECT(-32011), SVN_UNAVAILABLE(-32020), SVN_FAILED(-32021),
    INTERNAL_ERROR(-32603);

    public final int rpcCode;

    ErrorCode(int rpcCode) {
        this.rpcCode = rpcCode;
    }
}
