package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReviewResult {
    public String requestId;
    public String projectId;
    public ReviewMode mode;
    public ReviewStatus status = ReviewStatus.COMPLETED;
    public String engineVersion;
    public String ruleSnapshotDigest;
    /** The rules the review ran with: "id vN SEVERITY", for the report of record. */
    public List<String> rules = new ArrayList<>();
    public Coverage coverage = new Coverage();
    public List<String> errors = new ArrayList<>();
    public List<Finding> findings = new ArrayList<>();
    public int effectiveFindingCount;
    public Map<String, Long> timingsMs = new LinkedHashMap<>();
}
