/*
 * Ties registered handlers to a framed JSON-RPC byte stream. A daemon reader thread parses and
 * dispatches each message: a request gets a fresh CancelToken, kept in running under its id text,
 * and is queued on the single worker; notifications are queued there too; messages without a
 * method are dropped. Handlers should be registered before start, or early messages may find none.
 * close stops the worker, cancels every running token and completes terminated, which the read
 * loop checks before each message.
 */
package io.lorlato.api.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.engine.project.ProjectConfigLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * JSON-RPC 2.0 over a pair of streams with {@code Content-Length} framing. Requests and
 * notifications run one after another on a worker thread, in arrival order; {@code $/cancelRequest}
 * is handled on the reading thread and cancels that request's token.
 */
public final class JsonRpcConnection {

    @FunctionalInterface
    public interface RequestHandler {
        /**
         * Returns the value to serialize as the result; an RpcException or ConfigException becomes
         * an error with its own code, anything else INTERNAL_ERROR.
         */
        Object handle(JsonNode params, CancelToken cancel) throws Exception;
    }

    private final InputStream in;
    private final OutputStream out;
    private final ObjectMapper mapper = ProtocolJson.mapper();
    private final Map<String, RequestHandler> requests = new ConcurrentHashMap<>();
    private final Map<String, Consumer<JsonNode>> notifications = new ConcurrentHashMap<>();
    /**
     * Tokens of requests queued or being answered, keyed by the id's text so a cancel notification
     * can find them; answer removes each entry when it finishes.
     */
    private final Map<String, CancelToken> running = new ConcurrentHashMap<>();
    private final CompletableFuture<Void> terminated = new CompletableFuture<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> daemon(r, "lorlato-rpc-worker"));
    private volatile Consumer<Throwable> onError = t -> { };

    public JsonRpcConnection(InputStream in, OutputStream out) {
        // Buffered: FileInputStream.readNBytes seeks, which fails on a pipe.
        this.in = new java.io.BufferedInputStream(in);
        this.out = out;
    }

    public void onError(Consumer<Throwable> handler) {
        this.onError = handler;
    }

    public void onRequest(String method, RequestHandler handler) {
        requests.put(method, handler);
    }

    public void onNotification(String method, Consumer<JsonNode> handler) {
        notifications.put(method, handler);
    }

    public void start() {
        daemon(this::readLoop, "lorlato-rpc-reader").start();
    }

    public CompletableFuture<Void> terminated() {
        return terminated;
    }

    public void notify(String method, Object params) {
        ObjectNode msg = mapper.createObjectNode().put("jsonrpc", "2.0").put("method", method);
        msg.set("params", mapper.valueToTree(params));
        send(msg);
    }

    /**
     * Also queued as the worker's last task at end of input; shutdownNow interrupts a running
     * handler and drops tasks still queued.
     */
    public void close() {
        worker.shutdownNow();
        running.values().forEach(CancelToken::cancel);
        terminated.complete(null);
    }

    private void readLoop() {
        try {
            byte[] body;
            // Stops at end of input, including input that ends mid-message, or once close has run.
            while (!terminated.isDone() && (body = readMessage()) != null) {
                JsonNode msg;
                try {
                    msg = mapper.readTree(body);
                } catch (IOException e) {
                    // A body that is not JSON gets code -32700 with a null id; the frame length
                    // kept the stream in step, so reading goes on.
                    send(error(null, -32700, "parse error: " + e.getMessage(), null));
                    continue;
                }
                dispatch(msg);
            }
        } catch (IOException | RuntimeException e) {
            // A bad header, such as a missing Content-Length or a non-numeric length, ends the
            // loop; it is reported only if close has not run yet.
            if (!terminated.isDone()) {
                onError.accept(e);
            }
        }
        // At the end of input the requests already read are still answered, then the connection ends.
        try {
            worker.execute(this::close);
        } catch (RuntimeException e) {
            close();
        }
    }

    private void dispatch(JsonNode msg) {
        String method = msg.path("method").asText(null);
        JsonNode id = msg.get("id");
        JsonNode params = msg.get("params");
        if (method == null) {
            return; // a response to a request we never send
        }
        if (id == null) {
            if (method.equals("$/cancelRequest")) {
                // Handled here, not on the worker, so it reaches a request the worker is busy
                // with; numeric 7 and string "7" share the text "7" and find the same token.
                CancelToken token = running.get(params == null ? "" : params.path("id").asText());
                if (token != null) {
                    token.cancel();
                }
                return;
            }
            Consumer<JsonNode> handler = notifications.get(method);
            if (handler != null && !terminated.isDone()) {
                // Queued behind the requests before it, so "exit" cannot overtake them.
                worker.execute(() -> {
                    try {
                        handler.accept(params);
                    } catch (RuntimeException e) {
                        onError.accept(e);
                    }
                });
            }
            return;
        }
        // Registered before queueing, so a cancel that arrives while the request waits behind
        // others still finds it.
        CancelToken token = new CancelToken();
        running.put(id.asText(), token);
        try {
            worker.execute(() -> answer(id, method, params, token));
        } catch (RuntimeException e) {
            // With the worker shut down the task is rejected, and the request is answered at once
            // instead of never.
            running.remove(id.asText());
            send(error(id, ErrorCode.INVALID_REQUEST.rpcCode, "connection closed", ErrorCode.INVALID_REQUEST));
        }
    }

    private void answer(JsonNode id, String method, JsonNode params, CancelToken token) {
        try {
            RequestHandler handler = requests.get(method);
            if (handler == null) {
                send(error(id, -32601, "method not found: " + method, null));
                return;
            }
            // Cancelling only sets the token; a handler ends early only if it checks it.
            Object result = handler.handle(params, token);
            ObjectNode msg = mapper.createObjectNode().put("jsonrpc", "2.0");
            msg.set("id", id);
            msg.set("result", mapper.valueToTree(result));
            send(msg);
        } catch (RpcException e) {
            ObjectNode err = error(id, e.rpcCode(), e.getMessage(), e.code());
            if (e.data() != null) {
                ((ObjectNode) err.get("error").get("data")).set("detail", mapper.valueToTree(e.data()));
            }
            send(err);
        } catch (ProjectConfigLoader.ConfigException e) {
            send(error(id, e.code().rpcCode, e.getMessage(), e.code()));
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too, so a missing or mismatched class in a handler still gets
            // an answer and leaves the worker running.
            onError.accept(e);
            send(error(id, ErrorCode.INTERNAL_ERROR.rpcCode, e.getClass().getSimpleName() + ": " + e.getMessage(), ErrorCode.INTERNAL_ERROR));
        } finally {
            running.remove(id.asText());
        }
    }

    private ObjectNode error(JsonNode id, int code, String message, ErrorCode errorCode) {
        ObjectNode msg = mapper.createObjectNode().put("jsonrpc", "2.0");
        msg.set("id", id);
        ObjectNode err = msg.putObject("error").put("code", code).put("message", message);
        err.putObject("data").put("errorCode", errorCode == null ? null : errorCode.name());
        return msg;
    }

    private void send(JsonNode msg) {
        try {
            byte[] body = mapper.writeValueAsBytes(msg);
            // Locked so frames written by the reader and the worker never interleave.
            synchronized (out) {
                out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            // A failed write is reported and closes the connection, cancelling every running
            // request.
            onError.accept(e);
            close();
        }
    }

    /** One framed message body, or null at the end of input. */
    private byte[] readMessage() throws IOException {
        // Stays -1 unless a Content-Length header is seen; the name is matched ignoring case, and
        // if several appear the last wins.
        int length = -1;
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        if (line == null) {
            return null;
        }
        if (length < 0) {
            throw new IOException("message without Content-Length");
        }
        byte[] body = in.readNBytes(length);
        // readNBytes returns fewer bytes only at end of input, so a cut-off body ends reading
        // instead of being parsed.
        return body.length < length ? null : body;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        // Read byte by byte so the body after the headers stays in the stream; dropping every '\r'
        // lets both CRLF and bare LF end a line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        // A last line without a newline is still returned; null only when end of input comes
        // before any byte of a line.
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.US_ASCII);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
