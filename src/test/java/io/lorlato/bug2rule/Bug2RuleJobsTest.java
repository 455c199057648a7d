/*
 * Drives the bug2rule command line in-process and its services against a fresh temporary directory
 * per test. The tests cover template listing and recommendation for the generated example case,
 * draft generation followed by the validate, submit, approve, release and reject workflow,
 * rejection of malformed cases, AI-assisted proposals through a locally started model process,
 * cases built from two Subversion revisions, and code-context slicing, localized texts and line
 * diffs. Exit codes returned by the CLI are asserted exactly.
 */
package io.lorlato.bug2rule;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.ai.*;
import io.lorlato.api.CancelToken;
import io.lorlato.cli.Main;
import io.lorlato.engine.project.SvnSetting;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Bug2RuleJobsTest {
    /**
     * Built-in detectors, shared by every test.
     */
    static final DetectorRegistry REG = DetectorRegistry.loadBuiltin();
    /**
     * The case id the workflow commands and the draft folder use for the example case.
     */
    static final String ID = "incident-nine-subjects-example";
    @TempDir
    Path dir;

    int cli(String cmd, String... args) {
        // Points the CLI's user home into the temporary directory and returns the exit code
        // instead of ending the JVM.
        List<String> all = new ArrayList<>(List.of("--user-home", dir.resolve("home").toString(), "bug2rule", cmd));
        all.addAll(List.of(args));
        return Main.run(all.toArray(String[]::new));
    }

    Path example() {
        Path c = dir.resolve("case.yaml");
        // Each call rewrites the same case.yaml.
        assertEquals(0, cli("example", "--out", c.toString()));
        return c;
    }

    @Test
    void templatesAndRecommendation() {
        assertEquals(0, cli("templates"));
        // The template's default minElements is 3, which the generate test later raises to 4.
        assertEquals(3, RuleTemplates.byId(REG, "java.duplicate-reference").defaultParameters().get("minElements"));
        var ranked = new TemplateRecommender(REG).rank(IncidentCase.load(example()).value());
        var best = TemplateRecommender.choose(ranked);
        assertEquals("java.duplicate-reference", best.templateId());
        // The chosen template must be the top-ranked one and flag the faulty code once and the
        // corrected code not at all.
        assertTrue(best == ranked.get(0) && best.catchesTheIncident() && best.faultyFindings() == 1 && best.correctedFindings() == 0);
        assertEquals(CapabilityAssessment.Decision.INVALID_PARAMETERS, ranked.get(2).decision());
        assertEquals(0, cli("recommend", "--case", example().toString()));
    }

    @Test
    void generateAndTheWholeWorkflow() throws Exception {
        String c = example().toString(), p = dir.toString();
        Path draft = dir.resolve(".lorlato/bug2rule/" + ID + "/draft");
        // Generating with the java.untrusted-url template must exit 4, while the same request
        // without --template succeeds.
        assertEquals(4, cli("generate", "-p", p, "--case", c, "--rule-id", "SR-TEAM-ARRAY-002", "--template", "java.untrusted-url"));
        assertEquals(0, cli("generate", "-p", p, "--case", c, "--rule-id", "SR-TEAM-ARRAY-002", "--param", "minElements=4", "--actor", "ann"));
        // The --param value must reach the rule JSON, the test suite and the review checklist.
        assertTrue(Files.readString(draft.resolve("rules/SR-TEAM-ARRAY-002.json")).contains("\"minElements\" : 4"));
        assertTrue(Files.readString(draft.resolve("tests/SR-TEAM-ARRAY-002.yaml")).contains("- 4"));
        assertTrue(Files.readString(draft.resolve("REVIEW-CHECKLIST.md")).contains("[4]"));
        String[] step = {"-p", p, "--case-id", ID, "--actor", "ann"};
        // Submitting before validation, and without an actor, must exit 2.
        assertEquals(2, cli("submit", "-p", p, "--case-id", ID));
        var svc = new Bug2RuleService(REG, null, dir.resolve(".lorlato/bug2rule"));
        // Approval is refused while the case has not been submitted.
        assertThrows(IllegalStateException.class, () -> svc.approve(ID, "bob", null));
        assertEquals(0, cli("validate", step));
        assertEquals(0, cli("submit", step));
        // The actor who submitted cannot approve (exit 2); a different approver can.
        assertEquals(2, cli("approve", "-p", p, "--case-id", ID, "--approver", "ann"));
        assertEquals(0, cli("approve", "-p", p, "--case-id", ID, "--approver", "bob"));
        // Release must exit 4 unless --draft is given.
        assertEquals(4, cli("release", step));
        assertEquals(0, cli("release", "-p", p, "--case-id", ID, "--draft"));
        assertEquals(0, cli("status", step));
        // Reads the workflow state from the workspace; refresh re-reads it after the reject
        // command.
        var wf = new Bug2RuleWorkflow(svc.workspace(), ID).refresh();
        assertEquals(Bug2RuleWorkflow.State.RELEASED, wf.state());
        assertEquals(0, cli("reject", "-p", p, "--case-id", ID, "--reason", "obsolete"));
        assertEquals(Bug2RuleWorkflow.State.REJECTED, wf.refresh().state());
    }

    @Test
    void invalidCase() {
        Path f = dir.resolve("bad.json");
        // A caseId of "../x" must give no case and exactly one issue.
        var l = IncidentCase.parse(new com.fasterxml.jackson.databind.ObjectMapper().createObjectNode().put("caseId", "../x"), "x");
        assertNull(l.value());
        assertEquals(1, l.report().issues.size());
        // bad.json is never written, so loading it gives no case and recommend exits 4.
        assertNull(IncidentCase.load(f).value());
        assertEquals(4, cli("recommend", "--case", f.toString()));
    }

    @Test
    void aiWithTheLocalStandIn() throws Exception {
        // The provider factory must refuse a local-http provider on a non-loopback host and a
        // cloud provider on a loopback URL.
        assertThrows(AiException.class, () -> AiProviders.create("local-http", "http://10.1.2.3:1234/v1", "m", false));
        assertThrows(AiException.class, () -> AiProviders.create("cloud", "http://127.0.0.1:1/v1", "m", false));
        String c = example().toString();
        // A provider that fails the test if any prompt reaches it.
        var never = new AiProvider() {
            public String model() { return "m"; }
            public String complete(String s, String u, CancelToken t) { throw new AssertionError("sent"); }
        };
        var shared = new IncidentCase(ID, "t", null, null, null, IncidentCase.load(example()).value().source(), new IncidentCase.Privacy("NONE"));
        // With privacy NONE the assistant must return an unusable proposal.
        assertFalse(new AiDraftAssistant(REG).propose(shared, never, CancelToken.none()).usable());
        // Starts the model program from stubs/local-model with the running JVM's java launcher and
        // argument "0".
        Process model = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/local-model/LocalModel.java", "0").redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(model.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // The port is read as the text after the last ':' of the process's first output line.
            String url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1) + "/v1";
            var r = new AiDraftAssistant(REG).propose(IncidentCase.load(Path.of(c)).value(),
                    AiProviders.create("local-http", url, "m", false), CancelToken.none());
            assertTrue(r.usable(), r.problems().toString());
            assertEquals("java.duplicate-reference", r.proposal().templateId());
            assertEquals(0, cli("suggest", "--case", c, "--ai-model", "m", "--ai-url", url));
            // Without --ai-model, suggest must exit 64.
            assertEquals(64, cli("suggest", "--case", c, "--ai-url", url));
            assertEquals(0, cli("generate", "-p", dir.toString(), "--case", c, "--rule-id", "SR-AI-001", "--ai",
                    "--ai-model", "m", "--ai-url", url));
        } finally {
            // Ends the model process even when an assertion fails.
            model.destroy();
        }
    }

    @Test
    void svnRevisionsCase() throws Exception {
        Path wc = dir.resolve("wc");
        // Needs svnadmin and svn on PATH; revision 1 holds the duplicated x and revision 2 the
        // corrected array.
        run(dir, "svnadmin", "create", "repo");
        run(dir, "svn", "checkout", "-q", dir.resolve("repo").toUri().toString(), "wc");
        Files.writeString(wc.resolve("A.java"), "class A { Object[] a(int x, int y) { return new Object[] {x, x, y}; } }\n");
        run(wc, "svn", "add", "-q", "A.java");
        run(wc, "svn", "commit", "-q", "-m", "bad");
        Files.writeString(wc.resolve("A.java"), "class A { Object[] a(int x, int y) { return new Object[] {x, y, y + 1}; } }\n");
        run(wc, "svn", "commit", "-q", "-m", "good");
        var c = IncidentCase.parse(new com.fasterxml.jackson.dataformat.yaml.YAMLMapper().readTree(
                "caseId: s\ntitle: t\nsource: {mode: SVN_REVISIONS, path: A.java, badRevision: 1, goodRevision: 2}\n"), "s").value();
        // Resolving an SVN_REVISIONS source must fetch the file at both revisions.
        var r = new Bug2RuleService(REG, null, wc.resolve(".lorlato/bug2rule")).resolveSource(c, wc, SvnSetting.NONE,
                StandardCharsets.UTF_8, CancelToken.none());
        assertTrue(r.source().badCode().contains("{x, x, y}") && r.source().goodCode().contains("y + 1"));
        assertTrue(TemplateRecommender.choose(new TemplateRecommender(REG).rank(r)).catchesTheIncident());
    }

    @Test
    void codeContextTextsAndLineDiff() {
        String text = "package p;\nimport q.Helper;\nimport java.util.*;\nclass A {\n    int n;\n    int m;\n    int two() { return 2; }\n"
                + "    int run(Helper h, List<Other> o) {\n        return n + two();\n    }\n}\n";
        // The selection spans the 8 characters of "return n".
        int at = text.indexOf("return n");
        var r = CodeContext.build(null, List.of(new CodeContext.Request("s", "src/p/A.java", text, List.of(new int[] {at, at + 8}))),
                CancelToken.none());
        var s = r.slices().get(0);
        // The slice keeps the enclosing method, the field it reads and a stub of the method it
        // calls, while the unused field m is left out.
        assertEquals(List.of("run()"), s.members());
        assertEquals(List.of("n"), s.fields());
        assertEquals(List.of("two()"), s.stubbedMethods());
        // Other, unimported, is stubbed as p.Other in the file's package and also listed as
        // unresolved.
        assertEquals(List.of("p.Other", "q.Helper"), r.stubbedTypes());
        assertEquals(List.of("Other"), r.unresolved());
        assertEquals("return n", s.code().substring(s.selectionStart(), s.selectionEnd()));
        assertFalse(s.code().contains("int m;"));
        for (var st : Bug2RuleWorkflow.State.values()) {
            // Every workflow state must have a Japanese text rather than its key echoed back.
            assertNotEquals("state." + st, Bug2RuleTexts.forLocale("ja").get("state." + st));
        }
        assertNull(Bug2RuleTexts.forLocale("zh-CN").templateTitle("x.y"));
        var rev = SvnHistory.compare(null, "a", 3, "a\nb\nc", "a\nB\nc\nd", "en", null);
        assertEquals(List.of("-2", "+2", "+4"), rev.changes().stream().map(c -> c.kind() + (c.kind().equals("-") ? c.oldLine() : c.newLine())).toList());
    }

    static void run(Path in, String... cmd) throws Exception {
        // Runs a command in a folder with inherited output and requires exit code 0.
        assertEquals(0, new ProcessBuilder(cmd).directory(in.toFile()).inheritIO().start().waitFor());
    }
}
