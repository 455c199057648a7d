package io.lorlato.bug2rule;

import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.engine.project.JavaConfig;
import io.lorlato.rules.catalog.*;
import io.lorlato.rules.compile.*;
import org.eclipse.jdt.core.dom.CompilationUnit;

import java.nio.charset.StandardCharsets;
import java.util.*;

/** Compiles a probe rule from a template and runs it on the incident's faulty and corrected code and counter-examples. */
public final class CapabilityAssessment {
    public enum Decision { CATCHES_INCIDENT, FLAGS_CORRECTED_CODE, FLAGS_COUNTER_EXAMPLE, MISSES_INCIDENT, INVALID_PARAMETERS, NEEDS_DEVELOPMENT }

    /** parameters: those that differ from the template's defaults; faultyLines: the lines flagged in the faulty code. */
    public record Result(String templateId, Decision decision, int faultyFindings, int findingsOnChangedLines,
                         int correctedFindings, int counterExampleFindings, Map<String, Object> parameters, String firstFinding,
                         boolean catchesTheIncident, List<String> reasons, List<String> developmentRequests,
                         List<Integer> faultyLines, Map<String, Object> effectiveParameters) {}

    private final DetectorRegistry registry;
    private final Map<String, CompilationUnit> units = new HashMap<>();

    public CapabilityAssessment(DetectorRegistry registry) {
        this.registry = registry;
    }

    public Result assess(IncidentCase c, RuleTemplates.Template t, String ruleId, Map<String, Object> parameters) {
        ValidationReport report = new ValidationReport();
        CompiledRule rule = t == null ? null : new RuleCompiler(registry).compile(new RuleDefinition(ruleId, 1, Map.of("en", c.title()),
                Map.of("en", c.title()), Severity.WARNING, ConfidenceBand.MEDIUM, "correctness", List.of(),
                new RuleDefinition.DetectorRef(t.detectorId(), t.detectorVersion()), parameters), "probe", "0", null, report);
        if (t == null) {
            report.developmentRequests.add("a detector that finds: " + Objects.requireNonNullElse(c.requestedPattern(), c.title()));
        }
        int[] n = new int[4];
        List<String> reasons = new ArrayList<>(report.issues.stream().map(i -> i.message).toList());
        if (rule == null || !rule.detectorImpl().appliesTo(c.path()) || (t.inputKind() == RuleTemplates.InputKind.XML) != c.xml()) {
            Decision d = !report.developmentRequests.isEmpty() ? Decision.NEEDS_DEVELOPMENT
                    : rule == null ? Decision.INVALID_PARAMETERS : Decision.MISSES_INCIDENT;
            reasons.add(t == null ? "no template" : rule == null ? "no rule from " + t.templateId() : t.templateId() + " does not read " + c.path());
            return result(t, d, n, Map.of(), null, List.of(), reasons, report.developmentRequests, Map.of());
        }
        Detector d = rule.detectorImpl();
        Map<String, Object> eff = rule.parameters(), changed = new LinkedHashMap<>(eff);
        changed.entrySet().removeIf(e -> Objects.equals(e.getValue(), t.defaultParameters().get(e.getKey())));
        List<Hit> faulty = hits(d, c, c.faulty(), eff, reasons);
        Set<Integer> lines = c.changedLines();
        n = new int[] {faulty.size(), (int) faulty.stream().filter(h -> lines.contains(h.line())).count(),
                hits(d, c, c.corrected(), eff, reasons).size(),
                c.counterExamples().stream().mapToInt(x -> hits(d, c, x, eff, reasons).size()).sum()};
        reasons.add(0, ruleId + " (" + t.templateId() + "): " + n[0] + " finding(s) on the faulty code, " + n[1] + " on its changed lines "
                + lines + ", " + n[2] + " on the corrected code, " + n[3] + " on " + c.counterExamples().size() + " counter-example(s)");
        return result(t, n[1] == 0 ? Decision.MISSES_INCIDENT : n[2] > 0 ? Decision.FLAGS_CORRECTED_CODE
                        : n[3] > 0 ? Decision.FLAGS_COUNTER_EXAMPLE : Decision.CATCHES_INCIDENT, n, changed,
                faulty.isEmpty() ? null : "line " + faulty.get(0).line() + ": " + faulty.get(0).evidence(),
                faulty.stream().map(Hit::line).distinct().sorted().toList(), reasons, List.of(), eff);
    }

    private List<Hit> hits(Detector d, IncidentCase c, String code, Map<String, Object> params, List<String> reasons) {
        // Bindings on, no class path, the case's Java level.
        CompilationUnit unit = c.xml() ? null : units.computeIfAbsent(code, k -> JavaAnalyzer.parse(new SourceText(c.path(), k,
                SourceText.Origin.BUFFER, SourceText.sha256(k.getBytes(StandardCharsets.UTF_8)), null), new JavaConfig(
                Objects.requireNonNullElse(c.javaSourceLevel(), "17"), StandardCharsets.UTF_8, List.of(), List.of(), null, true), true));
        try {
            return d.detect(new DetectionInput(c.path(), code, unit, unit != null), params);
        } catch (RuntimeException e) {
            reasons.add("detector " + d.id() + " failed: " + e);
            return List.of();
        }
    }

    private static Result result(RuleTemplates.Template t, Decision d, int[] n, Map<String, Object> changed, String first,
                                 List<Integer> lines, List<String> reasons, List<String> requests, Map<String, Object> eff) {
        return new Result(t == null ? null : t.templateId(), d, n[0], n[1], n[2], n[3], changed, first,
                d == Decision.CATCHES_INCIDENT, reasons, requests, lines, eff);
    }
}
