/*
 * Outcome of a rule's test cases: an overall pass flag, a count per case status and each case with
 * its message and differences.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

public class RuleTestReport {
    public String ruleId;
    public int ruleVersion;
    public boolean passed;
    public int passedCount;
    public int failedCount;
    public int errorCount;
    public int skippedCount;
    public List<CaseResult> cases = new ArrayList<>();

    public static class CaseResult {
        public String id;
        public CaseStatus status;
        public String message;
        public List<String> differences = new ArrayList<>();
    }

    public enum CaseStatus { PASSED, FAILED, ERROR, SKIPPED }
}
