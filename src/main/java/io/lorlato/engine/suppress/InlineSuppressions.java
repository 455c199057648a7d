package io.lorlato.engine.suppress;

import io.lorlato.api.Finding;

import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline suppression comments: {@code // lorlato:suppress RULE-ID [until=YYYY-MM-DD] reason=text}
 * (also inside XML or block comments) on the finding's line or the line above.
 */
public final class InlineSuppressions {
    private static final Pattern MARK = Pattern.compile(
            "lorlato:suppress\\s+(\\S+)(?:\\s+until=(\\d{4}-\\d\\d-\\d\\d))?(?:\\s+reason=(.*?))?\\s*(?:\\*/|-->)?\\s*$");

    private InlineSuppressions() {
    }

    public static String format(String ruleId, String reason, LocalDate until) {
        return "// lorlato:suppress " + ruleId + (until == null ? "" : " until=" + until)
                + " reason=" + reason.strip().replaceAll("\\s+", " ");
    }

    /**
     * Makes the finding not effective when a comment for its rule with a non-empty reason and no
     * past {@code until} stands on its line or the line above; a comment that is not honoured says why.
     */
    public static void apply(Finding f, List<String> lines, LocalDate today) {
        for (int n = f.line; n >= Math.max(1, f.line - 1); n--) {
            Matcher m = MARK.matcher(n <= lines.size() ? lines.get(n - 1) : "");
            if (m.find() && m.group(1).equals(f.ruleId)) {
                String reason = m.group(3) == null ? "" : m.group(3).strip();
                f.effective = reason.isEmpty() || m.group(2) != null && LocalDate.parse(m.group(2)).isBefore(today);
                f.suppression = reason.isEmpty() ? "suppression without a reason is not honoured"
                        : f.effective ? "suppression expired on " + m.group(2) : "suppressed: " + reason;
                return;
            }
        }
    }
}
