package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Result of a validation run: stages integrity, schema, capabilities, tests, approval, signature. */
public class ValidationReport {
    public boolean ok = true;
    /** The last stage reached. */
    public String stage;
    public List<Issue> issues = new ArrayList<>();
    public List<String> developmentRequests = new ArrayList<>();
    public List<RuleTestReport> testReports = new ArrayList<>();

    /** Records a problem at a stage and marks the report failed. */
    public ValidationReport fail(String stage, String ruleId, String message) {
        ok = false;
        this.stage = stage;
        issues.add(new Issue(stage, ruleId, message));
        return this;
    }

    public static class Issue {
        public String stage;
        public String ruleId;
        public String message;

        public Issue() {
        }

        public Issue(String stage, String ruleId, String message) {
            this.stage = stage;
            this.ruleId = ruleId;
            this.message = message;
        }

        @Override
        public String toString() {
            return "[" + stage + "] " + (ruleId == null ? "" : ruleId + ": ") + message;
        }
    }
}
