package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

public class Coverage {
    public int filesScanned;
    public boolean allApplicableChecksCompleted = true;
    public List<String> notes = new ArrayList<>();
    public List<FileCoverage> files = new ArrayList<>();

    public static class FileCoverage {
        public String path;
        /** SHA-256 of the reviewed text, sha256:hex. */
        public String sha256;
        /** SVN revision the text was read at, null for working files. */
        public String revision;
        public boolean parsed = true;
        /** Null unless traceRules asked for the per-rule detail. */
        public List<RuleCoverage> rules;
    }

    public static class RuleCoverage {
        public String ruleId;
        public Status status;
        public String detail;

        public enum Status { RAN, SKIPPED, FAILED }
    }
}
