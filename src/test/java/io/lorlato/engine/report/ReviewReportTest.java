package io.lorlato.engine.report;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReviewReportTest {
    private static final ObjectMapper M = new ObjectMapper();
    @TempDir
    Path dir;

    private ReviewReport.Rendered render(ReviewStatus status, String... paths) {
        ReviewResult r = new ReviewResult();
        r.status = status;
        for (String p : paths) {
            Coverage.FileCoverage f = new Coverage.FileCoverage();
            f.path = p;
            f.revision = p.startsWith("svn") ? "7" : null;
            r.coverage.files.add(f);
        }
        Finding f = new Finding();
        f.ruleId = "R1";
        f.message = "a <b> & c";
        r.findings.add(f);
        r.effectiveFindingCount = 1;
        r.rules.add("R2 v3 INFO");
        return ReviewReport.render(r, new ReviewReport.Context("my demo", dir.toString(), "alice", "test",
                Instant.parse("2025-01-02T03:04:05Z"), ZoneId.of("Asia/Tokyo"), "ja", new ReviewRequest(),
                (x, locale) -> new FindingMessage(locale, "title-" + locale, x.message), ProjectFiles.of(dir)));
    }

    @Test
    void rendersAPageThatVerifies() throws IOException {
        ReviewReport.Rendered a = render(ReviewStatus.COMPLETED);
        assertEquals(a.html(), render(ReviewStatus.COMPLETED).html());
        assertEquals(ReviewReport.Verdict.FINDINGS_TO_REVIEW, a.verdict());
        assertEquals("lorlato-review-my_demo-20250102-120405.html", a.fileName());
        assertTrue(a.html().contains("title-ja: a &lt;b&gt; &amp; c") && a.html().contains("R2 v3 INFO"));
        ReviewReport.Verification v = ReviewReport.verify(a.html(), null);
        assertTrue(v.ok() && v.pageMatches() && !v.exported());
        assertEquals(List.of(a.digest(), "2025-01-02T12:04:05+09:00"), List.of(v.digest(), v.startedAt()));
        assertEquals(dir.toString(), ReviewReport.recordedProjectRoot(a.html()));
        assertEquals(ReviewReport.Verdict.INCOMPLETE, render(ReviewStatus.PARTIAL).verdict());
    }

    @Test
    void reportsChangedDataOrPageAndRejectsOtherFiles() throws IOException {
        String html = render(ReviewStatus.COMPLETED).html();
        ReviewReport.Verification data = ReviewReport.verify(html.replace("\"line\":0", "\"line\":1"), null);
        assertFalse(data.dataIntact() || data.ok());
        ReviewReport.Verification page = ReviewReport.verify(html.replace("<h1>LorlaTo", "<h1>Lorlato"), null);
        assertFalse(!page.dataIntact() || page.pageMatches() || page.ok());
        assertNull(ReviewReport.verify(html.replace(ReviewReport.RENDERER, "lorlato-report/0"), null).pageMatches());
        assertThrows(IOException.class, () -> ReviewReport.verify("just text", null));
    }

    @Test
    void checksTheAcceptanceRecordAsThePageWritesIt() throws IOException {
        ArrayNode log = M.createArrayNode();
        add(log, "Bob", "k1", "judge").put("findingIndex", 0).put("status", "confirmed");
        add(log, "Bob", "k2", "memo").put("text", "\"real\" \u00e9\n");
        add(log, "Ann", "k3", "signoff").put("decision", "approve");
        String prev = "";
        for (var e : log) {
            ObjectNode o = ((ObjectNode) e).put("prev", prev);
            o.put("hash", prev = SourceText.sha256(o.toString().getBytes(StandardCharsets.UTF_8)));
        }
        String copy = copy(render(ReviewStatus.COMPLETED).html(), log.toString());
        ReviewReport.Verification v = ReviewReport.verify(copy, null);
        ReviewReport.Acceptance a = v.acceptance();
        assertTrue(v.ok() && v.exported() && v.pageMatches() == null && a.intact());
        assertEquals(List.of(3, 1, 1, 1), List.of(a.entries(), a.judged(), a.findings(), a.memos()));
        assertEquals(List.of("Bob", "Ann"), a.reviewers());
        assertEquals(Map.of("confirmed", 1), a.byStatus());
        assertEquals(List.of("approve", "Ann"), List.of(a.signoff(), a.signoffBy()));
        assertEquals(List.of("Bob"), a.sharedNames());
        a = ReviewReport.verify(copy.replace("real", "fake"), null).acceptance();
        assertEquals(1, a.brokenAt());
        assertFalse(a.intact());
    }

    private static String copy(String html, String log) {
        String data = "<script type=\"application/json\" id=\"lorlato-data\">";
        return html.replace("<html lang=\"ja\"", "<html lang=\"ja\" data-lorlato-exported=\"2025\"").replace(data,
                log == null ? data : "<script type=\"application/json\" id=\"lorlato-acceptance\">" + log + "</script>" + data);
    }

    @Test
    void aTrailingLineBreakIsNoChange() throws IOException {
        String html = render(ReviewStatus.COMPLETED).html();
        assertTrue(ReviewReport.verify(html + "\n", null).pageMatches() && ReviewReport.verify(html + "\r\n", null).ok());
        assertFalse(ReviewReport.verify(html + "\n\n", null).ok());
    }

    @Test
    void onlyACopyWithTheAttributeOnItsHtmlTagAndARecordIsNotCompared() throws IOException {
        String edited = render(ReviewStatus.COMPLETED, "a data-lorlato-exported=b").html().replace("<h1>LorlaTo", "<h1>X");
        for (String html : List.of(edited, copy(edited, null))) {
            ReviewReport.Verification v = ReviewReport.verify(html, null);
            assertFalse(v.exported() || v.ok());
            assertEquals(false, v.pageMatches());
        }
    }

    @Test
    void hashesControlCharactersAsThePageDoes() throws IOException {
        String e = "{\"seq\":0,\"at\":\"t\",\"reviewer\":\"Bob\",\"keyId\":\"k\",\"kind\":\"memo\","
                + "\"text\":\"a\\u001b\\u000b\\u001f\\\\u001B\\b\\t\",\"prev\":\"\"";
        String log = "[" + e + ",\"hash\":\"" + SourceText.sha256(e + "}") + "\"}]";
        ReviewReport.Verification v = ReviewReport.verify(copy(render(ReviewStatus.COMPLETED).html(), log), null);
        assertTrue(v.exported() && v.acceptance().intact() && v.ok());
    }

    private static ObjectNode add(ArrayNode log, String who, String key, String kind) {
        return log.addObject().put("seq", log.size() - 1).put("at", "2025-01-02T03:04:05.000Z").put("reviewer", who)
                .put("keyId", key).put("kind", kind);
    }

    @Test
    void comparesReviewedFilesWithTheProject() throws IOException {
        for (String p : List.of("A.java", "B.java", "C.java")) {
            Files.writeString(dir.resolve(p), p);
        }
        String html = render(ReviewStatus.COMPLETED, "A.java", "B.java", "C.java", "svn/D.java").html();
        Files.writeString(dir.resolve("A.java"), "changed");
        Files.delete(dir.resolve("B.java"));
        ReviewReport.Verification v = ReviewReport.verify(html, dir);
        assertEquals(List.of(List.of("A.java"), List.of("B.java"), 1, 1),
                List.of(v.changed(), v.missing(), v.filesUnchanged(), v.notCompared()));
        assertFalse(v.ok());
    }
}
