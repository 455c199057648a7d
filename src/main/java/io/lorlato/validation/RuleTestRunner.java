/*
 * Compiles each rule listed in a package manifest and runs its YAML test cases directly against
 * the rule's detector, one case at a time. Each case's source is parsed when it is a .java path,
 * the detector's reported lines are compared with the expected lines, and the per-rule results and
 * any failure go into a shared ValidationReport.
 */
package io.lorlato.validation;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.analysis.java.*;
import io.lorlato.api.*;
import io.lorlato.api.RuleTestReport.*;
import io.lorlato.engine.project.JavaConfig;
import io.lorlato.rules.catalog.DetectionInput;
import io.lorlato.rules.compile.*;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.runtime.*;
import org.eclipse.jdt.core.dom.CompilationUnit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;

/** Runs the test suites tests/<ruleId>.yaml of a package folder as they are, without verification. */
public final class RuleTestRunner {
    /** Test code resolves bindings against the running JDK. */
    private static final JavaConfig JAVA = new JavaConfig("17", StandardCharsets.UTF_8, List.of(), List.of(), null, true);
    /**
     * Used to build the compiler that resolves each rule's detector.
     */
    private final DetectorRegistry registry;

    public RuleTestRunner(DetectorRegistry registry) {
        this.registry = registry;
    }

    public ValidationReport runPackage(Path dir) {
        ValidationReport report = new ValidationReport();
        try {
            Manifest m = RulePackageLoader.readManifest(dir);
            RuleCompiler compiler = new RuleCompiler(registry);
            for (Manifest.RuleRef ref : m.rules()) {
                // Rules compile with no overrides; compile problems go into the same report.
                CompiledRule rule = compiler.compile(RulePackageLoader.readRule(dir, ref.id()), m.packageId(), m.packageVersion(),
                        Map.of(), report);
                // A rule that does not compile gets no test report.
                if (rule != null) test(dir, rule, report);
            }
        } catch (Exception e) {
            // Any exception ends the loop, so later rules go untested and one package-level
            // failure is recorded without a rule id.
            report.fail("tests", null, e.toString());
        }
        report.stage = "tests";
        return report;
    }

    /** Runs tests/<ruleId>.yaml of a compiled rule, adding its test report (and a failure) to the report. */
    public static void test(Path dir, CompiledRule rule, ValidationReport report) {
        RuleTestReport t = new RuleTestReport();
        t.ruleId = rule.id();
        t.ruleVersion = rule.definition().ruleVersion();
        try {
            // A missing file, or a document without "cases", raises an error here and yields a
            // single ERROR case named "suite".
            JsonNode cases = new SafeDocumentLoader().load(dir.resolve("tests/" + rule.id() + ".yaml")).path("cases");
            if (cases.isEmpty()) throw new IOException("the suite has no cases");
            cases.forEach(c -> t.cases.add(run(rule, c)));
        } catch (Exception e) {
            t.cases.add(result("suite", CaseStatus.ERROR, e.toString()));
        }
        for (CaseResult c : t.cases) {
            if (c.status == CaseStatus.PASSED) t.passedCount++;
            else if (c.status == CaseStatus.FAILED) t.failedCount++;
            else t.errorCount++;
        }
        // The case list is never empty, so a suite cannot pass without running a case.
        t.passed = t.passedCount == t.cases.size();
        report.testReports.add(t);
        if (!t.passed) report.fail("tests", rule.id(), "not every case passed");
    }

    /** Passes when the rule flags exactly the lines in expectLines. */
    private static CaseResult run(CompiledRule rule, JsonNode c) {
        String path = c.path("path").asText(), code = c.path("code").asText();
        CaseResult r = result(c.path("id").asText(), CaseStatus.PASSED, null);
        Set<Integer> expected = new TreeSet<>(), actual = new TreeSet<>();
        c.path("expectLines").forEach(n -> expected.add(n.asInt()));
        try {
            // Only .java paths are parsed, with bindings resolved; other files reach the detector
            // without a unit.
            CompilationUnit unit = path.endsWith(".java") ? JavaAnalyzer.parse(new SourceText(path, code,
                    SourceText.Origin.BUFFER, null, null), JAVA, true) : null;
            if (unit != null && JavaAnalyzer.hasErrors(unit)) throw new IllegalArgumentException("the code does not parse");
            // A detector that does not apply to the path reports nothing, so such a case passes
            // only when expectLines is empty.
            if (rule.detectorImpl().appliesTo(path)) rule.detectorImpl().detect(new DetectionInput(path, code, unit,
                    unit != null), rule.parameters()).forEach(h -> actual.add(h.line()));
        } catch (Exception e) {
            return result(r.id, CaseStatus.ERROR, e.toString());
        }
        // Comparison is by line set, so repeated findings on one line count once. Example:
        // expected {3,5}, actual {5,7} gives two differences and FAILED.
        expected.stream().filter(l -> !actual.contains(l)).forEach(l -> r.differences.add("line " + l + ": expected a finding, none reported"));
        actual.stream().filter(l -> !expected.contains(l)).forEach(l -> r.differences.add("line " + l + ": unexpected finding"));
        if (!r.differences.isEmpty()) r.status = CaseStatus.FAILED;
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
