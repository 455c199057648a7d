/*
 * Tests the duplicate-reference detector on a parsed snippet, the rule compiler's parameter checks
 * and override precedence, and the rules CLI jobs (capabilities, test, doc, validate, import) run
 * in-process through Main.run. cli() prepends a user home under the temp directory, captures
 * standard output as UTF-8, asserts the exit code and restores System.out in a finally block, so a
 * failed assertion still leaves output restored.
 */
package io.lorlato.rules;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.cli.Main;
import io.lorlato.repository.RepositoryTest;
import io.lorlato.rules.catalog.*;
import io.lorlato.rules.compile.*;
import io.lorlato.rules.runtime.RulePackageLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class RulesJobsTest {
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    static final Path BUILTIN = Path.of("rules/builtin");
    @TempDir
    Path tmp;

    String cli(int exit, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, UTF_8));
        try {
            assertEquals(exit, Main.run(Stream.concat(Stream.of("--user-home", tmp.resolve("home").toString()),
                    Stream.of(args)).toArray(String[]::new)));
        } finally {
            System.setOut(out);
        }
        return b.toString(UTF_8);
    }

    @Test
    void incidentNamesTheMissingSeriesMember() {
        // The array repeats value7 where the series value6, value7, _, value9 would need value8,
        // so the hit names value7, the missing value8 and position 3, on the snippet's second
        // line.
        String code = "class A { Object[] f(int value6, int value7, int value9) {\n"
                + " return new Object[] {value6, value7, value7, value9}; } }";
        var unit = JavaAnalyzer.parse(new SourceText("A.java", code, SourceText.Origin.BUFFER, null, null), null, false);
        // Four elements meet the minElements threshold of 3.
        List<Hit> hits = new DuplicateReferenceDetector().detect(new DetectionInput("A.java", code, unit, false),
                Map.of("minElements", 3));
        assertEquals(1, hits.size());
        assertEquals(2, hits.get(0).line());
        assertEquals(Map.of("variable", "value7", "missing", "value8", "position", "3"), hits.get(0).arguments());
        assertEquals(ConfidenceBand.MEDIUM, hits.get(0).confidence());
    }

    @Test
    void compilerChecksParametersAndAppliesOverridesInOrder() throws IOException {
        RuleDefinition d = RulePackageLoader.readRule(BUILTIN, "SR-CORR-ARRAY-001");
        RuleCompiler compiler = new RuleCompiler(DetectorRegistry.loadBuiltin());
        ValidationReport r = new ValidationReport();
        // minElements below its range and the unknown "limit" key both go into the report, and
        // compile returns null.
        assertNull(compiler.compile(new RuleDefinition(d.id(), 1, d.title(), d.message(), d.severity(), d.confidence(),
                d.group(), d.tags(), d.detector(), Map.of("minElements", 1, "limit", 2)), "p", "1", Map.of(), r));
        assertEquals(Set.of("parameter minElements = 1 is out of range [2..100]", "unknown parameter limit"),
                new HashSet<>(r.issues.stream().map(i -> i.message).toList()));
        // Map.of has no fixed iteration order, so the precedence seen below comes from the
        // compiler: the rule-id entry supplies enabled=false and minElements=5 tagged "project",
        // and the "policy:" entry supplies ERROR tagged "policy".
        var overrides = Map.of(
                "profile:", List.of(new RuleOverride(null, null, null, null, null, null, null, "strict-ci")),
                d.id(), List.of(new RuleOverride(d.id(), null, null, null, false, null, Map.of("minElements", 5), "x")),
                "policy:", List.of(new RuleOverride(null, "correctness", null, null, null, Severity.ERROR, null, "team")));
        CompiledRule c = compiler.compile(d, "p", "1", overrides, r);
        assertEquals(List.of(false, Severity.ERROR, 5), List.of(c.enabled(), c.severity(), c.parameters().get("minElements")));
        assertEquals(Map.of("enabled", "project", "severity", "policy", "minElements", "project"), c.valueSources());
    }

    @Test
    void jobs() throws Exception {
        assertTrue(cli(0, "capabilities").contains("java.duplicate-reference@1.0.0"));
        JsonNode caps = new ObjectMapper().readTree(cli(0, "capabilities", "--json"));
        assertEquals("minElements", caps.path("detectors").get(0).path("parameters").get(0).path("name").asText());
        // Every built-in suite passes: each rule's positive and negative cases.
        String ok = cli(0, "rules", "test", BUILTIN.toString());
        // split treats each "PASSED" as a separator and drops trailing empty strings, so the count
        // holds only while some text follows the last occurrence.
        assertEquals(4, ok.split("PASSED").length - 1, ok);
        // A copy whose incident case expects line 3 instead of 4.
        Path dir = tmp.resolve("pkg");
        try (Stream<Path> s = Files.walk(BUILTIN)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                Path t = dir.resolve(BUILTIN.relativize(p).toString());
                Files.createDirectories(t.getParent());
                // replaceFirst runs per file, so each file's first "[4]" becomes "[3]".
                Files.writeString(t, Files.readString(p).replaceFirst("\\[4]", "[3]"));
            }
        }
        // Exit code 4 signals the failing case; only the first case of the first report is
        // inspected.
        JsonNode c = new ObjectMapper().readTree(cli(4, "rules", "test", dir.toString(), "--json"))
                .path("testReports").get(0).path("cases").get(0);
        assertEquals("FAILED", c.path("status").asText());
        assertEquals("[\"line 3: expected a finding, none reported\",\"line 4: unexpected finding\"]", c.path("differences").toString());
        Path md = tmp.resolve("rules.md");
        cli(0, "rules", "doc", "rules/builtin", "-o", md.toString());
        String doc = Files.readString(md, UTF_8);
        // Backslashes are turned into slashes because the doc is expected to record the output
        // path with forward slashes.
        assertTrue(doc.contains("`lorlato rules doc rules/builtin -o " + md.toString().replace('\\', '/') + "`"), doc);
        assertTrue(doc.contains("| SR-CORR-ARRAY-001 | 1 | 列表中重复引用同一变量 | WARNING | HIGH |"), doc);
        // A rule without "parameters" gets the detector's defaults; a manifest without packageId is a schema issue.
        Path team = RepositoryTest.copy(tmp, "1.0.0"), rule = team.resolve("rules/SR-CORR-ARRAY-001.json");
        // The pattern removes the parameters object up to its first closing brace, so it assumes
        // that object holds no nested braces.
        Files.writeString(rule, Files.readString(rule).replaceFirst(",\\s*\"parameters\"[^}]*}", ""));
        cli(0, "rules", "doc", team.toString(), "-o", md.toString());
        assertTrue(Files.readString(md, UTF_8).contains("java.duplicate-reference@1.0.0 | `minElements=3` |"));
        // Renaming the packageId key leaves the manifest without it; both validate and import with
        // --draft then exit 4 with the schema message.
        Files.writeString(team.resolve("manifest.json"), Files.readString(team.resolve("manifest.json")).replace("\"packageId\"", "\"id\""));
        for (String command : List.of("validate", "import"))
            assertTrue(cli(4, "rules", command, team.toString(), "--draft").contains("[schema] manifest.json: packageId is required"));
    }
}
