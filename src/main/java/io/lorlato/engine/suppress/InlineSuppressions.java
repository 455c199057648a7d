package io.lorlato.engine.suppress;

import io.lorlato.api.Finding;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline suppression comments: {@code // lorlato:suppress RULE-ID [until=YYYY-MM-DD] reason=text}
 * (also inside XML or block comments) on the finding's line or the line above.
 */
public final class InlineSuppressions {
    private static final Pattern MARK = Pattern.compile("lorlato:suppress\\s+(\\S+)(.*?)\\s*(?:\\*/|-->)?\\s*$");
    private static final Pattern UNTIL = Pattern.compile("(?:^|\\s)until=(\\S+)");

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
            Matcher m = n <= lines.size() ? MARK.matcher(lines.get(n - 1)) : null;
            if (m == null || !m.find() || !m.group(1).equals(f.ruleId)) {
                continue;
            }
            String rest = m.group(2);
            int at = rest.indexOf("reason=");
            String reason = at < 0 ? "" : rest.substring(at + 7).strip();
            Matcher until = UNTIL.matcher(at < 0 ? rest : rest.substring(0, at));
            if (reason.isEmpty()) {
                f.suppression = "suppression without a reason is not honoured";
                return;
            }
            if (until.find()) {
                try {
                    LocalDate date = LocalDate.parse(until.group(1));
                    if (date.isBefore(today)) {
                        f.suppression = "suppression expired on " + date;
                        return;
                    }
                } catch (DateTimeParseException e) {
                    f.suppression = "suppression with an invalid until=" + until.group(1) + " is not honoured";
                    return;
                }
            }
            f.effective = false;
            f.suppression = "suppressed: " + reason;
            return;
        }
    }
}
