/*
 * Runs in the worker process as a line-oriented JSON service: each stdin line is parsed, answered
 * and printed as one line on the real stdout. Load requests instantiate detector classes through
 * their no-argument constructor and register them by id in a static map that later detect requests
 * look up. A port/file request tries a loopback connection and a file write so the host can
 * observe whether isolation blocked them.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.rules.catalog.DetectionInput;
import io.lorlato.rules.catalog.Detector;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import java.util.*;

import static io.lorlato.extension.host.ExtensionVerifier.M;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The worker: one JSON request per stdin line, one answer per stdout line ({error} on failure). {load:[class]} ->
 * [detector info or {error}]; {detect:id, path, text, java, parameters} -> [hit]; {port, file}: try to connect and write.
 */
public final class ExtensionWorker {
    private static final Map<String, Detector> DETECTORS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // Captures the real stdout before System.out is redirected, so only this stream carries
        // answers; autoflush sends each answer at println.
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        System.setOut(System.err); // extension code must not write into the protocol
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            JsonNode a;
            try {
                a = answer(M.readTree(line));
            } catch (Throwable t) {
                a = M.createObjectNode().put("error", t.toString());
            }
            out.println(a);
        }
    }

    private static JsonNode answer(JsonNode q) {
        String path = q.path("path").asText(), text = q.path("text").asText();
        var a = M.createArrayNode();
        if (q.has("detect")) {
            var d = DETECTORS.get(q.get("detect").asText());
            // Parses the text here only when the host flagged it as Java, because the host sends
            // text and no parsed unit.
            var unit = q.get("java").asBoolean() ? JavaAnalyzer.parse(new SourceText(path, text, SourceText.Origin.BUFFER, null, null), null, false) : null;
            // A detector that does not apply to the path yields an empty hit list.
            return M.valueToTree(d.appliesTo(path) ? d.detect(new DetectionInput(path, text, unit, false),
                    M.convertValue(q.get("parameters"), Map.class)) : List.of());
        }
        // Each class gets one array entry, info or error, in request order, so the host pairs
        // answers by index. A later class with the same id replaces the earlier one in DETECTORS.
        for (JsonNode c : q.path("load")) {
            try {
                Detector d = (Detector) Class.forName(c.asText()).getConstructor().newInstance();
                a.add(M.valueToTree(Map.of("id", d.id(), "version", d.version(), "description", d.description(),
                        "capabilities", d.capabilities(), "produces", d.produces(), "parameters", d.parameters())));
                DETECTORS.put(d.id(), d);
            } catch (Throwable t) {
                a.addObject().put("error", t.toString());
            }
        }
        if (q.has("port")) {
            try {
                // The host judges the outcome by whether its own server socket accepted a
                // connection, not by this answer.
                new Socket("127.0.0.1", q.get("port").asInt()).close();
            } catch (IOException e) {
                a.add(e.toString()); // blocked: the host sees no connection
            }
            try {
                Files.writeString(Path.of(q.path("file").asText()), "written by the isolation probe");
            } catch (IOException e) {
                a.add(e.toString()); // blocked: the host sees the file unchanged
            }
        }
        return a;
    }
}
