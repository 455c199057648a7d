package io.lorlato.bug2rule;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;
import io.lorlato.rules.compile.RuleDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/** Writes a draft rule package: manifest, rule, a test suite made from the incident, and REVIEW-CHECKLIST.md. */
public final class DraftGenerator {
    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /** Title and severity (null: the reference's title, else the case title; WARNING); the reference's message, group, confidence. */
    public record Presentation(String ruleTitle, String severity, RuleDefinition reference) {}

    private DraftGenerator() {
    }

    static void write(Path dir, IncidentCase c, RuleTemplates.Template t, String ruleId, CapabilityAssessment.Result a,
                      Presentation p) throws IOException {
        delete(dir);
        Files.createDirectories(dir.resolve("rules"));
        Files.createDirectories(dir.resolve("tests"));
        RuleDefinition ref = p.reference();
        String title = p.ruleTitle() != null || ref == null ? Objects.requireNonNullElse(p.ruleTitle(), c.title()) : null;
        String msg = "Same fault as incident " + c.caseId() + ": " + Objects.requireNonNullElse(c.confirmedCause(), c.title());
        Severity sev = p.severity() == null ? Severity.WARNING : Severity.valueOf(p.severity());
        JSON.writeValue(dir.resolve("rules/" + ruleId + ".json").toFile(), new RuleDefinition(ruleId, 1,
                title == null ? ref.title() : Map.of("en", title, "zh", title, "ja", title),
                ref != null && ref.message() != null ? ref.message() : Map.of("en", msg, "zh", msg, "ja", msg), sev,
                ref != null && ref.confidence() != null ? ref.confidence() : ConfidenceBand.MEDIUM,
                ref != null && ref.group() != null ? ref.group() : "correctness", List.of("bug2rule"),
                new RuleDefinition.DetectorRef(t.detectorId(), t.detectorVersion()), a.effectiveParameters()));
        JSON.writeValue(dir.resolve("manifest.json").toFile(), map("packageId", "bug2rule-" + c.caseId().toLowerCase(),
                "packageVersion", "0.1.0", "description", "Bug2Rule draft from incident " + c.caseId() + ": " + c.title(),
                "rules", List.of(map("id", ruleId))));
        // The faulty code must be flagged where the detector flags it; corrected code and counter-examples must stay silent.
        List<Object> cases = new ArrayList<>(List.of(map("id", "flags-faulty-code", "path", c.path(), "code", c.faulty(),
                "expectLines", a.faultyLines()), map("id", "silent-on-corrected-code", "path", c.path(), "code", c.corrected(),
                "expectLines", List.of())));
        for (String x : c.counterExamples()) {
            cases.add(map("id", "silent-on-counter-example-" + (cases.size() - 1), "path", c.path(), "code", x, "expectLines", List.of()));
        }
        new YAMLMapper().enable(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE).writeValue(
                dir.resolve("tests/" + ruleId + ".yaml").toFile(), map("ruleId", ruleId, "cases", cases));
        Files.writeString(dir.resolve("REVIEW-CHECKLIST.md"), "# Review checklist: " + ruleId + " (incident " + c.caseId()
                + ")\n\n" + c.title() + "\n\nTemplate " + t.templateId() + ", parameters " + a.effectiveParameters() + "\n"
                + String.join("\n", a.reasons()) + "\n\n- [ ] Title and message (en, zh, ja) explain the fault without the incident.\n"
                + "- [ ] Severity " + sev + " and the confidence fit the team's policy.\n"
                + "- [ ] The tests flag the faulty code at lines " + a.faultyLines() + " and nothing in the corrected code.\n"
                + "- [ ] Project code that must stay silent is added as counter-examples.\n"
                + "- [ ] The parameters are no wider than the incident needs; the test code holds no confidential data.\n");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var s = Files.walk(dir)) {
                for (Path f : s.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(f);
                }
            }
        }
    }
}
