/*
 * Unit tests for three engine pieces: inline suppressions checked against a fixed date, merging a
 * lower-severity finding into a higher one with the same evidence, and baseline updates limited to
 * the reviewed paths.
 */
package io.lorlato.engine;

import io.lorlato.api.Finding;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.Severity;
import io.lorlato.engine.baseline.Baseline;
import io.lorlato.engine.suppress.InlineSuppressions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class EngineRulesTest {
    static Finding f(String rule, String path, Severity s, String fp) {
        Finding f = new Finding();
        f.ruleId = rule;
        f.path = path;
        f.line = 2;
        f.severity = s;
        f.fingerprint = fp;
        return f;
    }

    @Test
    void suppressionNeedsReasonAndUnexpiredDate() {
        // Expiry is inclusive: a date equal to today is still honoured, and the day before is
        // reported as expired.
        LocalDate today = LocalDate.of(2026, 5, 1);
        String[][] cases = {
                {InlineSuppressions.format("R-1", "  checked\nby hand ", LocalDate.of(2026, 5, 1)), "suppressed: checked by hand"},
                {InlineSuppressions.format("R-1", "old", LocalDate.of(2026, 4, 30)), "suppression expired on 2026-04-30"},
                {"<!-- lorlato:suppress R-1 -->", "suppression without a reason is not honoured"},
                {"// lorlato:suppress R-2 reason=other rule", null}};
        for (String[] c : cases) {
            Finding f = f("R-1", "A.java", Severity.ERROR, "x");
            InlineSuppressions.apply(f, List.of(c[0], "code();"), today);
            assertEquals(c[1], f.suppression, c[0]);
            // Only the honoured suppression clears effective; the expired, reasonless and
            // other-rule markers leave the finding counted. The reason's newline and outer spaces
            // collapse into "checked by hand".
            assertEquals(!c[0].contains("checked"), f.effective);
        }
    }

    @Test
    void lowerSeverityMergesIntoHigherForSameFault() {
        Finding err = f("A", "M.xml", Severity.ERROR, "e"), warn = f("B", "M.xml", Severity.WARNING, "w");
        warn.evidence = "${x}";
        List<ReviewEngine.Raw> raws = List.of(new ReviewEngine.Raw(warn, null, 2, 2), new ReviewEngine.Raw(err, "k", 2, 2));
        ReviewEngine.merge(new ArrayList<>(raws));
        // While the evidence differs the warning stays separate; once both carry "${x}" it is
        // merged into the error's fingerprint "e", and the error itself is never merged.
        assertNull(warn.mergedInto);
        err.evidence = "${x}";
        ReviewEngine.merge(new ArrayList<>(raws));
        assertEquals("e", warn.mergedInto);
        assertNull(err.mergedInto);
    }

    @Test
    void baselineUpdateKeepsEntriesOutsideTheReviewedPaths(@TempDir Path dir) throws Exception {
        Path file = dir.resolve(".lorlato/baseline.json");
        Baseline.write(file, List.of(f("A", "src/a/X.java", Severity.ERROR, "1"), f("A", "src/b/Y.java", Severity.ERROR, "2")), "t");
        ReviewResult r = new ReviewResult();
        Finding merged = f("B", "src/a/Z.java", Severity.INFO, "4");
        merged.mergedInto = "3";
        r.findings = List.of(f("A", "src/a/Z.java", Severity.ERROR, "3"), merged);
        ReviewRequest q = new ReviewRequest();
        q.paths = List.of("src/a/");
        // Fingerprint 1 lies under src/a/ and is not found again, so it is dropped; 2 lies outside
        // and is kept; 3 is added, while 4 is left out because it was merged.
        Baseline.update(file, r, q);
        assertEquals(Set.of("2", "3"), Baseline.fingerprints(file));
    }
}
