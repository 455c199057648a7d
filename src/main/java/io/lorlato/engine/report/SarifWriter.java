/*
 * Builds a single-run SARIF JSON document from a review result with Jackson tree nodes and returns
 * it pretty-printed. Findings are walked in order. Each finding not merged into another adds one
 * result, and the first finding seen for a rule id also adds that rule to the driver's rule list,
 * which ruleIndex points into. Suppressed findings still become results, each carrying an inSource
 * suppression.
 */
package io.lorlato.engine.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.api.BaselineState;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.Severity;
import io.lorlato.engine.EngineInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * SARIF 2.1.0: effective findings, and suppressed ones with their suppression; merged findings are
 * left out so one fault is one result. Locations are relative to the project root (%SRCROOT%).
 */
public final class SarifWriter {
    private SarifWriter() {
    }

    public static String write(ReviewResult result, Path projectRoot) {
        ObjectNode doc = new ObjectMapper().createObjectNode()
                .put("$schema", "https://json.schemastore.org/sarif-2.1.0.json").put("version", "2.1.0");
        ObjectNode run = doc.putArray("runs").addObject();
        ArrayNode rules = run.putObject("tool").putObject("driver").put("name", "lorlato").put("version", EngineInfo.version())
                .putArray("rules"), results = run.putArray("results");
        // The project root becomes an absolute, normalized file URI under %SRCROOT%, and each
        // artifact location names that id as its uriBaseId.
        run.putObject("originalUriBaseIds").putObject("%SRCROOT%").put("uri", projectRoot.toAbsolutePath().normalize().toUri().toString());
        // Mirrors the order in which rules are added. For example, findings for rules A, B, A give
        // rules [A, B] and ruleIndex values 0, 1, 0.
        List<String> ids = new ArrayList<>();
        for (Finding f : result.findings) {
            if (f.mergedInto != null) continue;
            if (!ids.contains(f.ruleId)) {
                ids.add(f.ruleId);
                rules.addObject().put("id", f.ruleId).putObject("shortDescription").put("text", f.title);
            }
            ObjectNode r = results.addObject().put("ruleId", f.ruleId).put("ruleIndex", ids.indexOf(f.ruleId))
                    .put("level", f.severity == Severity.INFO ? "note" : f.severity == Severity.ERROR ? "error" : "warning");
            r.putObject("message").put("text", f.message);
            ObjectNode loc = r.putArray("locations").addObject().putObject("physicalLocation");
            loc.putObject("artifactLocation").put("uri", f.path.replace(" ", "%20")).put("uriBaseId", "%SRCROOT%");
            loc.putObject("region").put("startLine", f.line);
            r.putObject("partialFingerprints").put("lorlato/v1", f.fingerprint);
            // NONE writes no baselineState, NEW writes "new", and every other state is written as
            // "unchanged".
            if (f.baselineState != BaselineState.NONE) r.put("baselineState", f.baselineState == BaselineState.NEW ? "new" : "unchanged");
            if (!f.effective) r.putArray("suppressions").addObject().put("kind", "inSource").put("justification", f.suppression);
        }
        // False only for FAILED status, so partial or incomplete runs still report success.
        run.putArray("invocations").addObject().put("executionSuccessful", result.status != ReviewStatus.FAILED);
        return doc.toPrettyString();
    }
}
