/*
 * End-to-end review tests through Main.run on small generated projects: exit codes, cached
 * results, baseline states, output formats, profiles and draft rules. run and review capture
 * standard output and assert the exit code; json and find pick single findings out of the JSON
 * report.
 */
package io.lorlato.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.cli.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ReviewJobsTest {
    @TempDir
    Path dir;

    Path project() throws Exception {
        Path p = Files.createDirectories(dir.resolve("p" + dir.toFile().list().length));
        write(p, "src/app/Incident.java", "package app;\nclass Incident {\n  int[] v(int value1, int value2, int value3) {\n"
                + "    return new int[] {value1, value2, value2};\n  }\n  int use() { return v(1, 2, 3).length; }\n}\n");
        write(p, "src/app/Net.java", "package app;\nclass Net {\n  Object a(String u) { return new java.net.URL(u); }\n"
                + "  // lorlato:suppress SR-SEC-SSRF-001 reason=internal only\n  Object b(String u) { return new java.net.URL(u); }\n"
                + "  Object c(String u) { return new java.net.URL(u); } // lorlato:suppress SR-SEC-SSRF-001 until=2020-01-01 reason=old\n}\n");
        write(p, "src/app/UserMapper.xml", "<mapper>\n<select id=\"a\">select * from t where id = ${id}</select>\n</mapper>\n");
        run(0, "project", "init", "-p", p.toString());
        return p;
    }

    static void write(Path p, String file, String text) throws Exception {
        Files.createDirectories(p.resolve(file).getParent());
        Files.writeString(p.resolve(file), text);
    }

    /**
     * Swaps System.out for a buffer and restores it in finally, so a failed assertion does not
     * leave output redirected; the joined arguments label the failure.
     */
    String run(int exit, String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try {
            assertEquals(exit, Main.run(Stream.concat(Stream.of("--user-home", dir.resolve("home").toString()),
                    Stream.of(args)).toArray(String[]::new)), String.join(" ", args));
        } finally {
            System.setOut(old);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    String review(Path p, int exit, String... more) {
        return run(exit, Stream.concat(Stream.of("review", "-p", p.toString()), Stream.of(more)).toArray(String[]::new));
    }

    JsonNode json(Path p, String... more) throws Exception {
        return new ObjectMapper().readTree(review(p, 0, Stream.concat(Stream.of("-f", "json"), Stream.of(more)).toArray(String[]::new))).get("findings");
    }

    /**
     * Returns the first finding whose rule matches and whose path ends with the given suffix, or
     * null; an empty suffix matches any path.
     */
    static JsonNode find(JsonNode findings, String ruleId, String path) {
        for (JsonNode f : findings) if (f.get("ruleId").asText().equals(ruleId) && f.get("path").asText().endsWith(path)) return f;
        return null;
    }

    @Test
    void exitCodes() throws Exception {
        Path p = project();
        review(p, 0);
        review(p, 1, "--fail-on", "WARNING");
        // The exit depends on both the fail-on severity and the confidence floor; narrowing with
        // --only to the SSRF rule turns the same thresholds into 0.
        review(p, 1, "--fail-on", "ERROR", "--min-confidence", "HIGH");
        review(p, 0, "--only", "SR-SEC-SSRF-001", "--fail-on", "ERROR", "--min-confidence", "HIGH");
        review(p, 1, "--profile", "strict-ci");
        review(p, 0, "--profile", "security", "--fail-on", "WARNING", "--only", "SR-CORR-ARRAY-001");
        // A zero millisecond budget leaves the review PARTIAL, and --strict-coverage turns that
        // into exit 3.
        assertTrue(review(p, 3, "--budget-ms", "0", "--strict-coverage").contains("status PARTIAL"));
        write(p, "src/app/Broken.java", "package app;\nclass Broken { void m( }\n");
        // A file that does not parse makes the run incomplete, yet findings from the other files
        // are still printed.
        assertTrue(review(p, 3, "--strict-coverage").contains("Incident.java:4 WARNING SR-CORR-ARRAY-001"));
        review(p, 3, "--update-baseline");
        assertFalse(Files.exists(p.resolve(".lorlato/baseline.json")));
    }

    /** Cached results follow the sources bindings resolve against; a missing JDK or rule package leaves coverage incomplete. */
    @Test
    void resultsFollowWhatTheyDependOn() throws Exception {
        Path p = project();
        write(p, "src/app/K.java", "package app;\nclass K { static final int N = 1, M = 2; }\n");
        write(p, "src/app/V.java", "package app;\nimport static app.K.*;\nclass V { int[] v() { return new int[] {N, M, N}; } }\n");
        // N and M resolve to 1 and 2 in K, so the repeated N is a HIGH duplicate; once K is
        // emptied the same V.java only rates MEDIUM.
        assertEquals("HIGH", find(json(p), "SR-CORR-ARRAY-001", "V.java").get("confidenceBand").asText());
        write(p, "src/app/K.java", "package app;\nclass K {}\n");
        assertEquals("MEDIUM", find(json(p), "SR-CORR-ARRAY-001", "V.java").get("confidenceBand").asText());
        // Pointing --jdk-home at the temp folder leaves no JDK to bind against, so the SSRF rule
        // is skipped and strict coverage exits 3.
        assertTrue(review(p, 3, "--strict-coverage", "--jdk-home", dir.toString()).contains("SR-SEC-SSRF-001 not run: bindings missing"));
        run(0, "baseline", "-p", p.toString());
        write(p, "src/app/V.java", "package app;\nclass V {}\n");
        // Limiting the update to src/app drops V.java, which no longer has findings.
        review(p, 0, "--update-baseline", p.resolve("src/app").toString());
        assertFalse(Files.readString(p.resolve(".lorlato/baseline.json")).contains("V.java"));
        write(p, ".lorlato/project.yaml", Files.readString(p.resolve(".lorlato/project.yaml"))
                + "overrides:\n  SR-CORR-ARRAY-001: {parameters: {minElements: 1}}\n");
        // After this override the rule packages fail to load, so both the strict-coverage review
        // and baseline exit 3.
        assertTrue(review(p, 3, "--strict-coverage").contains("rule packages not loaded"));
        run(3, "baseline", "-p", p.toString());
    }

    @Test
    void baselineStates() throws Exception {
        Path p = project();
        run(0, "baseline", "-p", p.toString());
        // Right after a baseline every finding is EXISTING, so --new-only passes even at INFO.
        review(p, 0, "--new-only", "--fail-on", "INFO");
        write(p, "src/app/Second.java", "package app;\nclass Second {\n  int[] w(int a, int b, int c) { return new int[] {a, b, a}; }\n}\n");
        // The duplicate in Second.java is NEW and fails the same gate until the baseline is
        // updated.
        review(p, 1, "--new-only", "--fail-on", "INFO");
        JsonNode f = json(p);
        assertEquals("NEW", find(f, "SR-CORR-ARRAY-001", "Second.java").get("baselineState").asText());
        assertEquals("EXISTING", find(f, "SR-CORR-ARRAY-001", "Incident.java").get("baselineState").asText());
        review(p, 0, "--update-baseline");
        review(p, 0, "--new-only", "--fail-on", "INFO");
    }

    @Test
    void outputsAndOptions() throws Exception {
        Path p = project();
        String text = review(p, 0);
        assertTrue(text.contains("src/app/Incident.java:4 WARNING SR-CORR-ARRAY-001"), text);
        assertFalse(text.contains("internal only"));
        assertTrue(text.contains("Net.java:6 ERROR SR-SEC-SSRF-001") && text.contains("note: suppression expired on 2020-01-01"), text);
        assertTrue(review(p, 0, "-v").contains("[suppressed: internal only]"));
        assertTrue(review(p, 0, "--explain").contains("skipped: detector does not apply"));
        JsonNode f = json(p, "--impact");
        JsonNode dup = find(f, "SR-CORR-ARRAY-001", "Incident.java");
        assertEquals("HIGH", dup.get("confidenceBand").asText());
        assertEquals("src/app/Incident.java:6", dup.get("impact").get(0).asText());
        assertNotEquals("HIGH", find(json(p, "--no-bindings"), "SR-CORR-ARRAY-001", "Incident.java").get("confidenceBand").asText());
        // The security profile leaves out the array rule, and the daily profile leaves out the
        // SSRF rule.
        assertNull(find(json(p, "--profile", "security"), "SR-CORR-ARRAY-001", ""));
        assertNull(find(json(p, "--profile", "daily"), "SR-SEC-SSRF-001", ""));
        assertTrue(run(0, "--locale", "zh", "review", "-p", p.toString()).contains("重复引用"));
        JsonNode sarif = new ObjectMapper().readTree(review(p, 0, "-f", "sarif"));
        assertEquals("2.1.0", sarif.get("version").asText());
        assertTrue(sarif.toString().contains("\"uri\":\"src/app/Incident.java\""));
    }

    @Test
    void draftRuleMergesAndPreview() throws Exception {
        Path p = project(), draft = dir.resolve("draft");
        write(draft, "manifest.json", "{\"packageId\":\"draft\",\"packageVersion\":\"0.1.0\",\"rules\":[{\"id\":\"X-DOLLAR-001\"}]}");
        // The draft rule flags "${" in any *Mapper.xml file, the same spot the built-in MyBatis
        // rule reports.
        write(draft, "rules/X-DOLLAR-001.json", "{\"id\":\"X-DOLLAR-001\",\"ruleVersion\":1,\"title\":{\"en\":\"Dollar\"},"
                + "\"message\":{\"en\":\"dollar\"},\"severity\":\"WARNING\",\"confidence\":\"HIGH\",\"group\":\"security\","
                + "\"detector\":{\"id\":\"xml.pattern\",\"version\":\"1.0.0\"},\"parameters\":{\"files\":\"**/*Mapper.xml\",\"pattern\":\"\\\\$\\\\{\"}}");
        write(draft, "tests/X-DOLLAR-001.yaml", "ruleId: X-DOLLAR-001\ncases:\n  - id: d\n    path: src/AMapper.xml\n    code: \"${a}\"\n    expectLines: [1]\n");
        JsonNode f = json(p, "--rules", draft.toString());
        // The draft finding is merged into the built-in MyBatis finding's fingerprint.
        assertEquals(find(f, "SR-SEC-MYBATIS-001", "").get("fingerprint"), find(f, "X-DOLLAR-001", "").get("mergedInto"));
        String out = run(0, "rules", "preview", "--candidate", draft.toString(), "-p", p.toString());
        assertTrue(out.contains("+ X-DOLLAR-001 src/app/UserMapper.xml Dollar") && out.contains("not activated"), out);
        assertNull(find(json(p), "X-DOLLAR-001", ""));
        write(draft, "rules/X-DOLLAR-001.json", "{}");
        // An invalid rule file does not fail the review; it only adds a note that the packages
        // were not loaded.
        assertTrue(review(p, 0, "--rules", draft.toString()).contains("note: rule packages not loaded"));
    }
}
