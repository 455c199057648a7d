/*
 * Judges whether a detector template can catch an incident. It compiles a probe rule from the
 * template and the given parameters, runs it on the faulty code, the corrected code and each
 * counter-example, and compares the faulty findings with the lines the correction changed. The
 * counts pick a Decision, and the Result carries the reasons, the parameters that differ from the
 * defaults and the flagged lines that later become the draft's expected test lines.
 */
package io.lorlato.bug2rule;

import io.lorlato.analysis.java.*;
import io.lorlato.api.*;
import io.lorlato.engine.project.JavaConfig;
import io.lorlato.rules.catalog.*;
import io.lorlato.rules.compile.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import static io.lorlato.bug2rule.CapabilityAssessment.Decision.*;

public final class CapabilityAssessment {
    public enum Decision { CATCHES_INCIDENT, FLAGS_CORRECTED_CODE, FLAGS_COUNTER_EXAMPLE, MISSES_INCIDENT, INVALID_PARAMETERS, NEEDS_DEVELOPMENT }

    /** parameters: those that differ from the template's defaults; faultyLines: the lines flagged in the faulty code. */
    public record Result(String templateId, Decision decision, int faultyFindings, int findingsOnChangedLines, int correctedFindings,
                         int counterExampleFindings, Map<String, Object> parameters, String firstFinding, boolean catchesTheIncident,
                         List<String> reasons, List<String> developmentRequests, List<Integer> faultyLines) {}

    private final DetectorRegistry registry;

    public CapabilityAssessment(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** A probe rule from the template on the faulty and corrected code and counter-examples; t null: a new detector is needed. */
    public Result assess(IncidentCase c, RuleTemplates.Template t, String ruleId, Map<String, Object> parameters) {
        var report = new ValidationReport();
        // Compile problems land in report; a null rule means the parameters did not compile.
        CompiledRule rule = t == null ? null : new RuleCompiler(registry).compile(new RuleDefinition(ruleId, 1, Map.of("en", c.title()),
                Map.of("en", c.title()), Severity.WARNING, ConfidenceBand.MEDIUM, "correctness", List.of(),
                new RuleDefinition.DetectorRef(t.detectorId(), t.detectorVersion()), parameters), "probe", "0", null, report);
        List<String> reasons = new ArrayList<>(report.issues.stream().map(i -> i.message).toList());
        // These early exits cover three cases: no template (NEEDS_DEVELOPMENT), parameters that do
        // not compile (INVALID_PARAMETERS), or a detector that does not read this file type
        // (MISSES_INCIDENT).
        if (rule == null || !rule.detectorImpl().appliesTo(c.path())) {
            reasons.add(t == null ? "no template flags the faulty code, or unknown template"
                    : t.templateId() + (rule == null ? ": invalid parameters" : " does not read " + c.path()));
            return new Result(t == null ? null : t.templateId(), t == null ? NEEDS_DEVELOPMENT : rule == null ? INVALID_PARAMETERS : MISSES_INCIDENT,
                    0, 0, 0, 0, Map.of(), null, false, reasons, t != null ? List.of()
                    : List.of("a detector that finds: " + Objects.requireNonNullElse(c.requestedPattern(), c.title())), List.of());
        }
        Map<String, Object> changed = new LinkedHashMap<>(rule.parameters());
        // Only values that differ from the defaults are kept: defaults {max=10, strict=false} and
        // rule parameters {max=5, strict=false} leave {max=5}.
        changed.entrySet().removeIf(e -> Objects.equals(e.getValue(), t.defaultParameters().get(e.getKey())));
        List<Hit> faulty = hits(rule, c, c.faulty());
        Set<Integer> lines = c.changedLines();
        // A faulty finding counts only when it lies on a line that the correction removed or
        // changed.
        int onLines = (int) faulty.stream().filter(h -> lines.contains(h.line())).count(), corrected = hits(rule, c, c.corrected()).size(),
                counter = c.counterExamples().stream().mapToInt(x -> hits(rule, c, x).size()).sum();
        // The checks run in order: no hit on changed lines misses; then any finding on the
        // corrected code, then any on counter-examples, rules the template out; only otherwise
        // does it catch the incident.
        Decision d = onLines == 0 ? MISSES_INCIDENT : corrected > 0 ? FLAGS_CORRECTED_CODE : counter > 0 ? FLAGS_COUNTER_EXAMPLE : CATCHES_INCIDENT;
        // The summary goes first so that it heads the reasons shown to users and the review
        // checklist.
        reasons.add(0, t.templateId() + ": " + faulty.size() + " finding(s) on the faulty code (" + onLines + " on changed lines " + lines + "), " + corrected
                + " on the corrected code, " + counter + " on counter-examples");
        return new Result(t.templateId(), d, faulty.size(), onLines, corrected, counter, changed, faulty.isEmpty() ? null
                : "line " + faulty.get(0).line() + ": " + faulty.get(0).evidence(), d == CATCHES_INCIDENT, reasons, List.of(),
                faulty.stream().map(Hit::line).distinct().sorted().toList());
    }

    /** Java with bindings, no class path, at the case's level. */
    private static List<Hit> hits(CompiledRule rule, IncidentCase c, String code) {
        // Only .java paths are parsed; other code is passed with no syntax tree and no bindings,
        // and a missing source level defaults to 17.
        var unit = c.path().endsWith(".java") ? JavaAnalyzer.parse(new SourceText(c.path(), code, SourceText.Origin.BUFFER, null, null),
                new JavaConfig(Objects.requireNonNullElse(c.javaSourceLevel(), "17"), StandardCharsets.UTF_8, List.of(), List.of(), null, true), true) : null;
        return rule.detectorImpl().detect(new DetectionInput(c.path(), code, unit, unit != null), rule.parameters());
    }
}
