package io.lorlato.api.protocol;

import io.lorlato.api.ErrorCode;

/** An error answered to the client: the JSON-RPC code, the engine's ErrorCode and optional data. */
public class RpcException extends RuntimeException {
    private final int rpcCode;
    private final ErrorCode code;
    private final transient Object data;

    public RpcException(int rpcCode, ErrorCode code, String message, Object data) {
        super(message);
        this.rpcCode = rpcCode;
        this.code = code;
        this.data = data;
    }

    public RpcException(ErrorCode code, String message) {
        this(code.rpcCode, code, message, null);
    }

    public int rpcCode() {
        return rpcCode;
    }

    public ErrorCode code() {
        return code;
    }

    public Object data() {
        return data;
    }
}
