package io.lorlato.engine.report;

import io.lorlato.api.BaselineState;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.Severity;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Plain-text review output: one line per effective finding, then a summary in the given language. */
public final class TextReport {
    /** summary, incomplete coverage, new against the baseline, further notes. */
    private static final Map<String, List<String>> WORDS = Map.of(
            "en", List.of("%d findings (%s), %d suppressed, %d merged; %d files scanned; status %s",
                    "coverage incomplete: not every applicable check completed", ", %d new against the baseline",
                    "(%d more notes; use -v)"),
            "zh", List.of("%d 个问题（%s），%d 个已抑制，%d 个已合并；已扫描 %d 个文件；状态 %s",
                    "覆盖不完整：并非所有适用的检查都已完成", "，其中 %d 个不在基线中", "（另有 %d 条说明；使用 -v 查看）"),
            "ja", List.of("指摘 %d 件（%s）、抑制 %d 件、統合 %d 件；%d ファイルを走査；状態 %s",
                    "カバレッジ不完全：適用されるチェックの一部が完了していません", "、うちベースラインにないもの %d 件",
                    "（他に注記 %d 件；-v で表示）"));

    private TextReport() {
    }

    public static String write(ReviewResult result, String locale, boolean verbose) {
        String lang = locale == null ? "en" : locale.split("[-_]")[0].toLowerCase(Locale.ROOT);
        List<String> w = WORDS.getOrDefault(lang, WORDS.get("en"));
        StringBuilder b = new StringBuilder();
        int[] bySeverity = new int[Severity.values().length];
        int suppressed = 0, merged = 0, fresh = 0;
        boolean baseline = false;
        for (Finding f : result.findings) {
            boolean shown = f.effective && f.mergedInto == null;
            suppressed += f.effective ? 0 : 1;
            merged += f.effective && f.mergedInto != null ? 1 : 0;
            baseline |= f.baselineState != BaselineState.NONE;
            if (shown) {
                bySeverity[f.severity.ordinal()]++;
                fresh += f.baselineState == BaselineState.NEW ? 1 : 0;
            }
            if (!shown && !verbose) {
                continue;
            }
            b.append(f.path).append(':').append(f.line).append(' ').append(f.severity).append(' ').append(f.ruleId)
                    .append(' ').append(f.title);
            if (!f.effective) {
                b.append("  [").append(f.suppression).append(']');
            } else if (f.mergedInto != null) {
                b.append("  [merged into ").append(result.findings.stream().filter(o -> f.mergedInto.equals(o.fingerprint))
                        .map(o -> o.ruleId).findFirst().orElse(f.mergedInto)).append(']');
            }
            b.append('\n');
            if (f.message != null && !f.message.isBlank()) {
                b.append("    ").append(f.message).append('\n');
            }
            if (f.effective && f.suppression != null) {
                b.append("    note: ").append(f.suppression).append('\n');
            }
            if (verbose && f.evidence != null) {
                b.append("    evidence: ").append(f.evidence.strip()).append('\n');
            }
            if (!f.impact.isEmpty()) {
                b.append("    called from: ").append(String.join(", ", f.impact)).append('\n');
            }
        }
        result.errors.forEach(e -> b.append("error: ").append(e).append('\n'));
        int limit = verbose ? Integer.MAX_VALUE : 3;
        result.coverage.notes.stream().limit(limit).forEach(n -> b.append("note: ").append(n).append('\n'));
        if (result.coverage.notes.size() > limit) {
            b.append(String.format(w.get(3), result.coverage.notes.size() - limit)).append('\n');
        }
        String counts = Severity.ERROR + " " + bySeverity[2] + ", " + Severity.WARNING + " " + bySeverity[1]
                + ", " + Severity.INFO + " " + bySeverity[0];
        b.append(String.format(w.get(0), bySeverity[0] + bySeverity[1] + bySeverity[2], counts, suppressed, merged,
                result.coverage.filesScanned, result.status));
        if (baseline) {
            b.append(String.format(w.get(2), fresh));
        }
        if (!result.coverage.allApplicableChecksCompleted) {
            b.append('\n').append(w.get(1));
        }
        return b.toString();
    }
}
