package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules a project gets now: active packages, each rule's effective values and the last update. */
public class RuleStatus {
    public String projectId;
    public String snapshotDigest;
    public List<ActivePackage> active = new ArrayList<>();
    public List<Rule> rules = new ArrayList<>();
    public LastUpdate lastUpdate;

    public static class ActivePackage {
        public String packageId;
        public String packageVersion;
        public String trust;
        public int ruleCount;
    }

    public static class Rule {
        public String id;
        public int ruleVersion;
        public String packageId;
        public boolean effectiveEnabled;
        public Severity effectiveSeverity;
        public String detectorId;
        public String detectorVersion;
        /** Where each effective value came from (default, profile:NAME, project, policy). */
        public Map<String, String> valueSources = new LinkedHashMap<>();
    }

    public static class LastUpdate {
        public String at;
        public String state;
        public String message;
        public ValidationReport report;
    }
}
