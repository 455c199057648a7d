package io.lorlato.validation;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.analysis.java.*;
import io.lorlato.api.*;
import io.lorlato.api.RuleTestReport.*;
import io.lorlato.engine.project.JavaConfig;
import io.lorlato.rules.catalog.*;
import io.lorlato.rules.compile.*;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.runtime.*;
import org.eclipse.jdt.core.dom.CompilationUnit;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** Runs the test suites tests/<ruleId>.yaml of a package folder as they are, without verification. */
public final class RuleTestRunner {
    /** Test code resolves bindings against the running JDK. */
    private static final JavaConfig JAVA = new JavaConfig("17", StandardCharsets.UTF_8, List.of(), List.of(), null, true);
    private final DetectorRegistry registry;

    public RuleTestRunner(DetectorRegistry registry) {
        this.registry = registry;
    }

    public ValidationReport runPackage(Path dir) {
        ValidationReport report = new ValidationReport();
        try {
            Manifest m = RulePackageLoader.readManifest(dir);
            for (Manifest.RuleRef ref : m.rules()) {
                String id = ref.id();
                CompiledRule rule = new RuleCompiler(registry).compile(RulePackageLoader.readRule(dir, id),
                        m.packageId(), m.packageVersion(), Map.of(), report);
                Path suite = dir.resolve("tests/" + id + ".yaml");
                if (!Files.isRegularFile(suite)) report.fail("tests", id, "no test suite tests/" + id + ".yaml");
                if (rule == null || !Files.isRegularFile(suite)) continue;
                RuleTestReport t = new RuleTestReport();
                t.ruleId = id;
                t.ruleVersion = rule.definition().ruleVersion();
                try {
                    JsonNode cases = new SafeDocumentLoader().load(suite).path("cases");
                    if (cases.isEmpty()) throw new IllegalArgumentException("the suite has no cases");
                    cases.forEach(c -> t.cases.add(run(rule, c)));
                } catch (Exception e) {
                    t.cases.add(result("suite", CaseStatus.ERROR, String.valueOf(e.getMessage()).replaceAll("\\s+", " ")));
                }
                for (CaseResult c : t.cases) {
                    if (c.status == CaseStatus.PASSED) t.passedCount++;
                    else if (c.status == CaseStatus.FAILED) t.failedCount++;
                    else t.errorCount++;
                }
                t.passed = t.passedCount == t.cases.size();
                report.testReports.add(t);
                if (!t.passed) report.fail("tests", id, (t.cases.size() - t.passedCount) + " of " + t.cases.size() + " cases did not pass");
            }
        } catch (Exception e) {
            report.fail("tests", null, e.getMessage());
        }
        report.stage = "tests";
        return report;
    }

    /** Passes when the rule flags exactly the lines in expectLines. */
    private static CaseResult run(CompiledRule rule, JsonNode c) {
        String id = c.path("id").asText("?"), path = c.path("path").asText(), code = c.path("code").asText();
        if (!c.path("expectLines").isArray() || !c.hasNonNull("path") || !c.hasNonNull("code")) {
            return result(id, CaseStatus.ERROR, "a case needs path, code and expectLines");
        }
        Detector d = rule.detectorImpl();
        Set<Integer> expected = new TreeSet<>(), actual = new TreeSet<>();
        c.path("expectLines").forEach(n -> expected.add(n.asInt()));
        try {
            if (d.appliesTo(path)) {
                CompilationUnit unit = null;
                if (path.endsWith(".java")) {
                    // A case may set bindings: false to run the detector without symbol resolution.
                    unit = JavaAnalyzer.parse(new SourceText(path, code, SourceText.Origin.BUFFER, null, null),
                            c.path("bindings").asBoolean(true) ? JAVA : null, true);
                    if (JavaAnalyzer.hasErrors(unit)) throw new IllegalArgumentException("the code does not parse");
                }
                boolean bindings = unit != null && unit.getAST().hasResolvedBindings();
                if (d.capabilities().contains("JAVA_BINDINGS") && !bindings) throw new IllegalArgumentException("no bindings");
                d.detect(new DetectionInput(path, code, unit, bindings), rule.parameters()).forEach(h -> actual.add(h.line()));
            }
        } catch (Exception e) {
            return result(id, CaseStatus.ERROR, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        SortedMap<Integer, String> diff = new TreeMap<>();
        expected.stream().filter(l -> !actual.contains(l)).forEach(l -> diff.put(l, "line " + l + ": expected a finding, none reported"));
        actual.stream().filter(l -> !expected.contains(l)).forEach(l -> diff.put(l, "line " + l + ": unexpected finding"));
        CaseResult r = result(id, diff.isEmpty() ? CaseStatus.PASSED : CaseStatus.FAILED,
                diff.isEmpty() ? null : "expected lines " + expected + ", reported " + actual);
        r.differences.addAll(diff.values());
        return r;
    }

    private static CaseResult result(String id, CaseStatus status, String message) {
        CaseResult r = new CaseResult();
        r.id = id;
        r.status = status;
        r.message = message;
        return r;
    }
}
