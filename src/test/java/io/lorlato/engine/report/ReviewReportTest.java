package io.lorlato.engine.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
        f.path = "A.java";
        f.message = "a <b> & c";
        r.findings.add(f);
        r.effectiveFindingCount = 1;
        return ReviewReport.render(r, new ReviewReport.Context("my demo", dir.toString(), "alice", "test",
                Instant.parse("2025-01-02T03:04:05Z"), ZoneId.of("Asia/Tokyo"), "ja", new ReviewRequest(),
                (x, locale) -> new FindingMessage(locale, "title-" + locale, null), ProjectFiles.of(dir)));
    }

    @Test
    void rendersAPageThatVerifies() throws IOException {
        Files.writeString(dir.resolve("A.java"), "class A {}");
        ReviewReport.Rendered a = render(ReviewStatus.COMPLETED, "A.java");
        assertEquals(a.html(), render(ReviewStatus.COMPLETED, "A.java").html());
        assertEquals(ReviewReport.Verdict.FINDINGS_TO_REVIEW, a.verdict());
        assertEquals("lorlato-review-my_demo-20250102-120405.html", a.fileName());
        assertTrue(a.html().contains("title-ja") && a.html().contains("a &lt;b&gt; &amp; c"));
        ReviewReport.Verification v = ReviewReport.verify(a.html(), dir);
        assertTrue(v.ok() && v.dataIntact() && v.pageMatches() && !v.exported());
        assertEquals(a.digest(), v.digest());
        assertEquals(1, v.filesUnchanged());
        assertEquals("2025-01-02T12:04:05+09:00", v.startedAt());
        assertEquals(dir.toString(), ReviewReport.recordedProjectRoot(a.html()));
        assertEquals(ReviewReport.Verdict.INCOMPLETE, render(ReviewStatus.PARTIAL).verdict());
    }

    @Test
    void reportsChangedDataOrPageAndRejectsOtherFiles() throws IOException {
        String html = render(ReviewStatus.COMPLETED).html();
        ReviewReport.Verification data = ReviewReport.verify(html.replace("\"line\":0", "\"line\":1"), null);
        assertFalse(data.dataIntact() || data.ok());
        ReviewReport.Verification page = ReviewReport.verify(html.replace("<h1>LorlaTo", "<h1>Lorlato"), null);
        assertTrue(page.dataIntact());
        assertFalse(page.pageMatches() || page.ok());
        assertNull(ReviewReport.verify(html.replace(ReviewReport.RENDERER, "lorlato-report/0"), null).pageMatches());
        assertThrows(IOException.class, () -> ReviewReport.verify("just text", null));
        assertNull(ReviewReport.recordedProjectRoot("just text"));
    }

    @Test
    void checksTheAcceptanceRecordAsThePageWritesIt() throws IOException {
        List<Map<String, Object>> log = new ArrayList<>();
        add(log, "Bob", "k1", "judge", "findingIndex", 0, "status", "confirmed");
        add(log, "Bob", "k2", "memo", "text", "\"real\" \u00e9\n");
        add(log, "Ann", "k3", "signoff", "decision", "approve");
        String data = "<script type=\"application/json\" id=\"lorlato-data\">";
        String copy = render(ReviewStatus.COMPLETED).html()
                .replace("<html lang=\"ja\"", "<html lang=\"ja\" data-lorlato-exported=\"2025\"")
                .replace(data, "<script type=\"application/json\" id=\"lorlato-acceptance\">"
                        + M.writeValueAsString(log) + "</script>" + data);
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

    private static void add(List<Map<String, Object>> log, String who, String key, String kind, Object... more)
            throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("seq", log.size());
        e.put("at", "2025-01-02T03:04:05.000Z");
        e.put("reviewer", who);
        e.put("keyId", key);
        e.put("kind", kind);
        for (int i = 0; i < more.length; i += 2) {
            e.put((String) more[i], more[i + 1]);
        }
        e.put("prev", log.isEmpty() ? "" : log.get(log.size() - 1).get("hash"));
        e.put("hash", SourceText.sha256(M.writeValueAsString(e).getBytes(StandardCharsets.UTF_8)));
        log.add(e);
    }

    @Test
    void comparesReviewedFilesWithTheProject() throws IOException {
        Files.writeString(dir.resolve("A.java"), "a");
        Files.writeString(dir.resolve("B.java"), "b");
        String html = render(ReviewStatus.COMPLETED, "A.java", "B.java", "svn/C.java").html();
        Files.writeString(dir.resolve("A.java"), "changed");
        Files.delete(dir.resolve("B.java"));
        ReviewReport.Verification v = ReviewReport.verify(html, dir);
        assertEquals(List.of("A.java"), v.changed());
        assertEquals(List.of("B.java"), v.missing());
        assertEquals(1, v.notCompared());
        assertTrue(v.dataIntact() && v.pageMatches());
        assertFalse(v.ok());
    }
}
