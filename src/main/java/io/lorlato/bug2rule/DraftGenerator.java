/*
 * Writes a draft rule package for a case that an assessment has shown to be catchable: the
 * manifest, the rule definition, a YAML test suite built from the incident's code, and a review
 * checklist. The rule's texts come from a reference rule when one is given, otherwise from the
 * case. delete empties the package folder before a new draft is written.
 */
package io.lorlato.bug2rule;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.dataformat.yaml.*;
import io.lorlato.api.*;
import io.lorlato.rules.compile.RuleDefinition;
import io.lorlato.rules.runtime.Manifest;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

public final class DraftGenerator {
    /**
     * Shared with the workflow and case loading: null fields are left out when writing and unknown
     * fields are ignored when reading.
     */
    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** Title (null: the reference's, else the case's), severity (null: WARNING); message, group, confidence from the reference. */
    public record Presentation(String ruleTitle, String severity, RuleDefinition reference) {}

    record TestCase(String id, String path, String code, List<Integer> expectLines) {}

    record Suite(String ruleId, List<TestCase> cases) {}

    /** Manifest, rule, a test suite made from the incident, REVIEW-CHECKLIST.md. */
    static void write(Path dir, IncidentCase c, RuleTemplates.Template t, String ruleId, CapabilityAssessment.Result a, Presentation p) throws IOException {
        Files.createDirectories(dir.resolve("tests"));
        Files.createDirectories(dir.resolve("rules"));
        RuleDefinition ref = p.reference();
        Severity sev = p.severity() == null ? Severity.WARNING : Severity.valueOf(p.severity());
        // The defaults are overlaid with the changed parameters, so the rule file holds the full
        // set, sorted by name.
        var params = new TreeMap<>(t.defaultParameters());
        params.putAll(a.parameters());
        // The reference title is used only when no title is given; otherwise the given title, or
        // the case title, is copied into en, zh and ja.
        JSON.writeValue(dir.resolve("rules/" + ruleId + ".json").toFile(), new RuleDefinition(ruleId, 1, p.ruleTitle() == null && ref != null
                ? ref.title() : langs(Objects.requireNonNullElse(p.ruleTitle(), c.title())), ref != null ? ref.message()
                : langs("Same fault as incident " + c.caseId() + ": " + Objects.requireNonNullElse(c.confirmedCause(), c.title())), sev,
                ref != null ? ref.confidence() : ConfidenceBand.MEDIUM, ref != null ? ref.group() : "correctness", List.of("bug2rule"),
                new RuleDefinition.DetectorRef(t.detectorId(), t.detectorVersion()), params));
        // The package id is the lowercased case id after "bug2rule-", at version 0.1.0.
        JSON.writeValue(dir.resolve("manifest.json").toFile(), new Manifest("bug2rule-" + c.caseId().toLowerCase(), "0.1.0",
                "Draft from incident " + c.caseId() + ": " + c.title(), List.of(new Manifest.RuleRef(ruleId))));
        // The faulty code must be flagged where the detector flags it; corrected code and counter-examples must stay silent.
        List<TestCase> cases = new ArrayList<>(List.of(new TestCase("flags-faulty-code", c.path(), c.faulty(), a.faultyLines()),
                new TestCase("silent-on-corrected-code", c.path(), c.corrected(), List.of())));
        // The list already holds two cases, so counter-example ids start at 1.
        for (String x : c.counterExamples())
            cases.add(new TestCase("silent-on-counter-example-" + (cases.size() - 1), c.path(), x, List.of()));
        // Literal block style keeps the code snippets multi-line in the YAML file.
        new YAMLMapper().enable(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE).writeValue(dir.resolve("tests/" + ruleId + ".yaml").toFile(),
                new Suite(ruleId, cases));
        // The checklist repeats the assessment reasons and the expected lines for the reviewer to
        // confirm.
        Files.writeString(dir.resolve("REVIEW-CHECKLIST.md"), "# " + ruleId + " from incident " + c.caseId() + "\n\n" + String.join("\n", a.reasons())
                + "\n\n- [ ] Title and message (en, zh, ja), severity " + sev + "\n- [ ] Parameters " + params + " no wider than needed\n"
                + "- [ ] Tests: only lines " + a.faultyLines() + " of the faulty code flagged; no confidential code\n");
    }

    private static Map<String, String> langs(String text) {
        return Map.of("en", text, "zh", text, "ja", text);
    }

    /**
     * Paths are deleted deepest first, so each directory is already empty when it is removed.
     */
    static void delete(Path dir) throws IOException {
        if (Files.exists(dir))
            try (var s = Files.walk(dir)) {
                for (Path f : s.sorted(Comparator.reverseOrder()).toList())
                    Files.delete(f);
            }
    }
}
