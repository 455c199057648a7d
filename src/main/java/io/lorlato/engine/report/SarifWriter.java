package io.lorlato.engine.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.api.BaselineState;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.engine.EngineInfo;

import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * SARIF 2.1.0: effective findings, and suppressed ones with their suppression; merged findings are
 * left out so one fault is one result. Locations are relative to the project root (%SRCROOT%).
 */
public final class SarifWriter {
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private SarifWriter() {
    }

    public static String write(ReviewResult result, Path projectRoot) {
        Path root = projectRoot.toAbsolutePath().normalize();
        ObjectNode doc = JSON.createObjectNode();
        doc.put("$schema", "https://json.schemastore.org/sarif-2.1.0.json");
        doc.put("version", "2.1.0");
        ObjectNode run = doc.putArray("runs").addObject();
        ObjectNode driver = run.putObject("tool").putObject("driver");
        driver.put("name", "lorlato");
        driver.put("version", result.engineVersion == null ? EngineInfo.version() : result.engineVersion);
        ArrayNode rules = driver.putArray("rules");
        String base = root.toUri().toString();
        run.putObject("originalUriBaseIds").putObject("%SRCROOT%").put("uri", base.endsWith("/") ? base : base + "/");
        Map<String, Integer> index = new HashMap<>();
        ArrayNode results = run.putArray("results");
        for (Finding f : result.findings) {
            if (f.mergedInto != null) {
                continue;
            }
            Integer i = index.computeIfAbsent(f.ruleId, id -> {
                ObjectNode rule = rules.addObject();
                rule.put("id", id);
                rule.putObject("shortDescription").put("text", f.title);
                return rules.size() - 1;
            });
            ObjectNode r = results.addObject();
            r.put("ruleId", f.ruleId);
            r.put("ruleIndex", i);
            r.put("level", switch (f.severity) {
                case ERROR -> "error";
                case WARNING -> "warning";
                case INFO -> "note";
            });
            r.putObject("message").put("text", f.message == null || f.message.isBlank() ? f.title : f.message);
            ObjectNode loc = r.putArray("locations").addObject().putObject("physicalLocation");
            loc.putObject("artifactLocation").put("uri", uri(root, f.path)).put("uriBaseId", "%SRCROOT%");
            loc.putObject("region").put("startLine", Math.max(1, f.line));
            r.putObject("partialFingerprints").put("lorlato/v1", f.fingerprint);
            if (f.baselineState != BaselineState.NONE) {
                r.put("baselineState", f.baselineState == BaselineState.EXISTING ? "unchanged" : "new");
            }
            if (!f.effective) {
                r.putArray("suppressions").addObject().put("kind", "inSource").put("justification", f.suppression);
            }
        }
        ArrayNode notes = run.putArray("invocations").addObject()
                .put("executionSuccessful", result.status != ReviewStatus.FAILED).putArray("toolExecutionNotifications");
        result.errors.forEach(e -> notes.addObject().put("level", "error").putObject("message").put("text", e));
        try {
            return JSON.writeValueAsString(doc);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Finding paths are project-relative already; an absolute one is made relative to the root. */
    private static String uri(Path root, String path) {
        String rel = (Path.of(path).isAbsolute() ? root.relativize(Path.of(path)).toString() : path).replace('\\', '/');
        try {
            return new URI(null, null, rel, null).toASCIIString();
        } catch (URISyntaxException e) {
            return rel;
        }
    }
}
