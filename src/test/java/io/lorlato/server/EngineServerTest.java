/*
 * Drives EngineServer over in-memory pipes with JSON-RPC 2.0 messages framed by a Content-Length
 * header, then checks the CLI feedback summary against what the session stored under the user
 * home. call() sends one request with the next id and keeps reading until the response carrying
 * that id, putting every other message, such as progress or rules/changed notifications, into
 * notes; read() parses one framed message. The steps run in order: calls before initialize are
 * refused, then project open, review, report, feedback, a rules file edit seen through a
 * notification, shutdown and exit.
 */
package io.lorlato.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.cli.Main;
import io.lorlato.cli.Services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineServerTest {
    static final String CODE = "class Sum {\n  Object[] all(int value1, int value2, int value3) {\n"
            + "    return new Object[]{value1, value2, value2};\n  }\n}\n";
    final ObjectMapper json = new ObjectMapper();
    final List<JsonNode> notes = new ArrayList<>();
    OutputStream toServer;
    InputStream fromServer;
    /**
     * Request ids count up from 1, one per call.
     */
    int ids;

    JsonNode call(String method, Object params) throws IOException {
        int id = ++ids;
        byte[] body = json.writeValueAsBytes(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params));
        // Content-Length counts the bytes of the body, not its characters, and the header itself
        // is ASCII.
        toServer.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        toServer.write(body);
        toServer.flush();
        while (true) {
            JsonNode m = read();
            // Notifications carry no id, so asInt(-1) keeps them from matching any request id.
            if (m.path("id").asInt(-1) == id) return m;
            notes.add(m);
        }
    }

    JsonNode read() throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) fromServer.read());
        // DOTALL lets the pattern span the header's lines and keep just the length digits.
        int n = Integer.parseInt(head.toString().replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        return json.readTree(fromServer.readNBytes(n));
    }

    @Test
    void drivesTheServerThroughItsMethods(@TempDir Path tmp) throws Exception {
        Path root = tmp.resolve("p");
        Path pkg = root.resolve("local-rules");
        Files.createDirectories(root.resolve("src"));
        Files.writeString(root.resolve("src/Sum.java"), CODE);
        Files.createDirectories(root.resolve(".lorlato"));
        Files.writeString(root.resolve(".lorlato/project.yaml"),
                "projectId: demo\nsourceRoots: [src]\nrules:\n  builtin: false\n  localPackages: [local-rules]\n");
        copy(Path.of("rules/builtin"), pkg);
        Files.writeString(pkg.resolve("manifest.json"), Files.readString(pkg.resolve("manifest.json"))
                .replaceFirst("\"packageId\"\\s*:\\s*\"[^\"]+\"", "\"packageId\": \"team\""));
        Path home = tmp.resolve("home");
        // Each pipe buffers 1 << 20 = 1,048,576 bytes; a writer blocks only once its pipe is full,
        // until the other side reads.
        PipedInputStream serverIn = new PipedInputStream(1 << 20);
        toServer = new PipedOutputStream(serverIn);
        PipedInputStream clientIn = new PipedInputStream(1 << 20);
        try (Services s = new Services(home, List.of()); EngineServer server = new EngineServer(s, 100)) {
            CompletableFuture<Void> end = server.start(serverIn, new PipedOutputStream(clientIn));
            fromServer = clientIn;
            // Before initialize even project/open is refused; a protocol version of 9.0 is
            // rejected and 1.0 accepted.
            assertEquals(-32002, call("project/open", Map.of("root", root.toString())).path("error").path("code").asInt());
            assertEquals("PROTOCOL_VERSION_MISMATCH", call("initialize", Map.of("protocolVersion", "9.0"))
                    .path("error").path("data").path("errorCode").asText());
            assertEquals("1.0", call("initialize", Map.of("protocolVersion", "1.0", "clientName", "test"))
                    .path("result").path("protocolVersion").asText());
            // trusted given as an empty list is answered with -32602, the JSON-RPC 2.0
            // invalid-params code.
            assertEquals(-32602, call("project/open", Map.of("root", root.toString(), "trusted", List.of()))
                    .path("error").path("code").asInt());
            Files.createDirectories(tmp.resolve("bad/.lorlato"));
            Files.writeString(tmp.resolve("bad/.lorlato/project.yaml"), "profile: nope\n");
            assertEquals("CONFIG_INVALID", call("project/open", Map.of("root", tmp.resolve("bad").toString()))
                    .path("error").path("data").path("errorCode").asText());
            // watchRules is set because the later rules/changed check needs the server to notice
            // edits to the package files.
            JsonNode open = call("project/open", Map.of("root", root.toString(), "watchRules", true));
            assertEquals("demo", open.path("result").path("projectId").asText());

            // requestId r1 names this run for report/render below; progress notifications arrive
            // before the response and land in notes.
            JsonNode review = call("review/run", Map.of("projectId", "demo", "requestId", "r1", "locale", "en"));
            assertEquals(1, review.path("result").path("effectiveFindingCount").asInt(), review.toString());
            assertTrue(notes.stream().anyMatch(n -> n.path("method").asText().equals("$/progress")));
            // A path outside the project is listed in the result's errors here, while
            // bug2rule/context answers the same case with an error response.
            assertTrue(call("review/run", Map.of("projectId", "demo", "paths", List.of("../x")))
                    .path("result").path("errors").toString().contains("outside the project"));
            JsonNode report = call("report/render", Map.of("requestId", "r1", "projectId", "demo"));
            assertTrue(report.path("result").path("html").asText().contains("src/Sum.java"));
            assertEquals("NOT_FOUND", call("report/render", Map.of("requestId", "nope", "projectId", "demo"))
                    .path("error").path("data").path("errorCode").asText());

            // Both classifications are stored and later read back by the CLI from
            // projects/feedback/demo.jsonl.
            for (String c : List.of("accepted", "false-positive")) {
                assertTrue(call("feedback/record", Map.of("projectId", "demo", "ruleId", "SR-CORR-ARRAY-001",
                        "classification", c)).path("result").path("ok").asBoolean());
            }
            assertEquals("PATH_OUTSIDE_PROJECT", call("bug2rule/context", Map.of("projectId", "demo",
                    "path", "../x.java")).path("error").path("data").path("errorCode").asText());
            assertTrue(call("suppression/inlineText", Map.of("ruleId", "R", "reason", "ok"))
                    .path("result").path("data").path("text").asText().contains("R"));
            assertTrue(call("rules/status", Map.of("projectId", "demo")).path("result").path("active").size() > 0);

            notes.clear();
            Path rule = pkg.resolve("rules/SR-CORR-ARRAY-001.json");
            Files.writeString(rule, Files.readString(rule).replace("\"WARNING\"", "\"ERROR\""));
            // Notifications are read only while waiting for a response, so polling rules/status
            // every 100 ms, for at most 20 s, is what pulls rules/changed off the pipe.
            long until = System.currentTimeMillis() + 20_000;
            while (notes.stream().noneMatch(n -> n.path("method").asText().equals("rules/changed"))
                    && System.currentTimeMillis() < until) {
                call("rules/status", Map.of("projectId", "demo"));
                Thread.sleep(100);
            }
            assertTrue(notes.stream().anyMatch(n -> n.path("method").asText().equals("rules/changed")));

            assertTrue(call("shutdown", Map.of()).has("result"));
            // After shutdown, ordinary requests get -32600, the JSON-RPC 2.0 invalid-request code.
            assertEquals(-32600, call("rules/status", Map.of("projectId", "demo")).path("error").path("code").asInt());
            // exit is a notification without an id, so it is written directly; call() would wait
            // for a response with a matching id.
            byte[] exit = "{\"jsonrpc\":\"2.0\",\"method\":\"exit\"}".getBytes(StandardCharsets.UTF_8);
            toServer.write(("Content-Length: " + exit.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            toServer.write(exit);
            toServer.flush();
            // The future returned by start must complete within 10 seconds of exit.
            end.get(10, TimeUnit.SECONDS);
        }
        assertEquals(Main.OK, Main.run("--user-home", home.toString(), "feedback", "summary", "--project-id", "demo"));
        // Appending an unparsable line makes the summary return REVIEW_FAILED, and the file is
        // still non-empty afterwards.
        Files.writeString(home.resolve("projects/feedback/demo.jsonl"), "{broken\n", java.nio.file.StandardOpenOption.APPEND);
        assertEquals(Main.REVIEW_FAILED, Main.run("--user-home", home.toString(), "feedback", "summary", "--project-id", "demo"));
        assertFalse(Files.readString(home.resolve("projects/feedback/demo.jsonl")).isEmpty());
    }

    static void copy(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            for (Path f : files.toList()) {
                Path t = to.resolve(from.relativize(f).toString());
                // Files.walk yields each directory before its entries, so directories are created
                // before files are copied into them.
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t);
            }
        }
    }
}
