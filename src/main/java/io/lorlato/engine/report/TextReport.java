/*
 * Renders a review result as plain text. Each finding gets a location line and a message, plus an
 * optional note, evidence and callers, followed by errors, coverage notes and a localized summary.
 * Only effective, unmerged findings count toward the summary totals; the others are printed only
 * in verbose mode.
 */
package io.lorlato.engine.report;

import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;
import io.lorlato.engine.ReviewEngine;

import java.util.Map;

/** Plain text: one line per effective finding (with verbose also the others and evidence), notes, a summary. */
public final class TextReport {
    /** Summary and incomplete-coverage line per language. */
    private static final Map<String, String[]> WORDS = Map.of(
            "en", new String[] {"%d findings (ERROR %d, WARNING %d, INFO %d), %d suppressed; %d files scanned; status %s",
                    "coverage incomplete: not every applicable check completed"},
            "zh", new String[] {"%d 个问题（ERROR %d，WARNING %d，INFO %d），%d 个已抑制；已扫描 %d 个文件；状态 %s",
                    "覆盖不完整：并非所有适用的检查都已完成"},
            "ja", new String[] {"指摘 %d 件（ERROR %d、WARNING %d、INFO %d）、抑制 %d 件；%d ファイルを走査；状態 %s",
                    "カバレッジ不完全：適用されるチェックの一部が完了していません"});

    private TextReport() {
    }

    public static String write(ReviewResult result, String locale, boolean verbose) {
        // The language from ReviewEngine.lang picks a WORDS row: index 0 is the summary format and
        // index 1 the incomplete-coverage line.
        String[] w = WORDS.get(ReviewEngine.lang(locale));
        StringBuilder b = new StringBuilder();
        // Indexed by Severity ordinal. The summary reads index 2 as ERROR, 1 as WARNING and 0 as
        // INFO, so it depends on that declaration order.
        int[] count = new int[3];
        for (Finding f : result.findings) {
            boolean shown = f.effective && f.mergedInto == null;
            if (shown) count[f.severity.ordinal()]++;
            if (!shown && !verbose) continue;
            b.append(f.path).append(':').append(f.line).append(' ').append(f.severity).append(' ').append(f.ruleId).append(' ')
                    .append(f.title).append(f.mergedInto != null ? "  [merged]" : f.effective ? "" : "  [" + f.suppression + "]")
                    .append("\n    ").append(f.message).append('\n');
            // An effective finding can still carry suppression text, for example a suppression
            // without a reason or an expired one, which is shown as a note.
            if (f.effective && f.suppression != null) b.append("    note: ").append(f.suppression).append('\n');
            if (verbose && f.evidence != null) b.append("    evidence: ").append(f.evidence.strip()).append('\n');
            if (!f.impact.isEmpty()) b.append("    called from: ").append(String.join(", ", f.impact)).append('\n');
        }
        result.errors.forEach(e -> b.append("error: ").append(e).append('\n'));
        result.coverage.notes.forEach(n -> b.append("note: ").append(n).append('\n'));
        // The suppressed figure counts every non-effective finding, merged or not, while the total
        // counts only shown ones. For example, one shown ERROR plus one suppressed WARNING gives 1
        // finding and 1 suppressed.
        b.append(String.format(w[0], count[0] + count[1] + count[2], count[2], count[1], count[0],
                result.findings.stream().filter(f -> !f.effective).count(), result.coverage.filesScanned, result.status));
        // When coverage is incomplete, the second localized line follows the summary after a
        // newline.
        return result.coverage.allApplicableChecksCompleted ? b.toString() : b.append('\n').append(w[1]).toString();
    }
}
