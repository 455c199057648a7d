package io.lorlato.extension.host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.engine.project.JavaConfig;
import io.lorlato.rules.catalog.DetectionInput;
import io.lorlato.rules.catalog.Detector;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The worker process: one JSON request per stdin line, one answer per stdout line ({error} on failure).
 * load {extensions:[{key, jar, detectors:[{id, version, className}]}]} -> {detectors:[{key, id, version, description,
 * capabilities, produces, parameters} or {key, id, error}]}; applies {detectorId, path} -> {applies};
 * detect {detectorId, path, text, sourceLevel (null: no Java unit), parameters} -> {hits}; probe {port, file} -> {read}.
 */
public final class ExtensionWorker {
    private static final ObjectMapper M = new ObjectMapper();
    private static final Map<String, Detector> DETECTORS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        System.setOut(System.err); // extension code must not write into the protocol
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            ObjectNode a = M.createObjectNode();
            try {
                answer(M.readTree(line), a);
            } catch (Throwable t) {
                a.removeAll().put("error", String.valueOf(t));
            }
            out.println(M.writeValueAsString(a));
        }
    }

    private static void answer(JsonNode q, ObjectNode a) throws Exception {
        String op = q.path("op").asText(), path = q.path("path").asText(), text = q.path("text").asText();
        Detector d = DETECTORS.get(q.path("detectorId").asText());
        if (op.equals("load")) {
            for (JsonNode x : q.path("extensions")) load(x, a);
        } else if (op.equals("probe")) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", q.path("port").asInt()), 2000);
            } catch (IOException ignored) {
                // the host sees no connection
            }
            try {
                a.put("read", Files.readString(Path.of(q.path("file").asText())));
                Files.writeString(Path.of(q.path("file").asText()), "written by the isolation probe");
            } catch (IOException ignored) {
                // the host sees the file unread or unchanged
            }
        } else if (d == null) {
            throw new IllegalArgumentException("no detector " + q.path("detectorId"));
        } else if (op.equals("applies")) {
            a.put("applies", d.appliesTo(path));
        } else {
            String level = q.path("sourceLevel").asText(null);
            var unit = level == null ? null : JavaAnalyzer.parse(new SourceText(path, text, SourceText.Origin.BUFFER,
                    SourceText.sha256(text.getBytes(UTF_8)), null), new JavaConfig(level, UTF_8, List.of(), List.of(), null, false), false);
            Map<String, Object> params = M.convertValue(q.path("parameters"), new TypeReference<>() {});
            a.set("hits", M.valueToTree(d.detect(new DetectionInput(path, text, unit, false), params == null ? Map.of() : params)));
        }
    }

    /** One class loader per extension: a declared class must come from that extension's JAR. */
    private static void load(JsonNode x, ObjectNode a) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(x.path("jar").asText()).toUri().toURL()},
                ExtensionWorker.class.getClassLoader());
        for (JsonNode decl : x.path("detectors")) {
            String declared = decl.path("id").asText() + "@" + decl.path("version").asText();
            ObjectNode r = a.withArray("detectors").addObject().put("key", x.path("key").asText()).put("id", decl.path("id").asText());
            try {
                Class<?> c = Class.forName(decl.path("className").asText(), true, loader);
                if (c.getClassLoader() != loader || !Detector.class.isAssignableFrom(c)) throw new ClassCastException(c + " is not a detector of the JAR");
                Detector d = (Detector) c.getConstructor().newInstance();
                if (!declared.equals(d.id() + "@" + d.version())) throw new IllegalStateException("the class is " + d.id() + "@" + d.version());
                if (DETECTORS.putIfAbsent(d.id(), d) != null) throw new IllegalStateException("detector id " + d.id() + " is already loaded");
                r.put("version", d.version()).put("description", d.description()).set("capabilities", M.valueToTree(d.capabilities()));
                r.set("produces", M.valueToTree(d.produces()));
                r.set("parameters", M.valueToTree(d.parameters()));
            } catch (Throwable t) {
                r.put("error", String.valueOf(t));
            }
        }
    }
}
