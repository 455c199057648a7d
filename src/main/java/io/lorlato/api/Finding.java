package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Finding {
    public String ruleId;
    public int ruleVersion;
    public String packageId;
    public String path;
    public int line;
    public String title;
    public String message;
    /** Values the detector filled into the rule's message texts, so they can be localized again. */
    public Map<String, String> arguments = new LinkedHashMap<>();
    public Severity severity;
    public ConfidenceBand confidenceBand;
    /** Stable under line shifts: rule, path, container and the flagged code, not the line number. */
    public String fingerprint;
    public boolean effective = true;
    /** Why the finding is not effective (an inline suppression), or why a suppression was not honoured. */
    public String suppression;
    public BaselineState baselineState = BaselineState.NONE;
    /** Fingerprint of the finding that stands for the same fault at the same place. */
    public String mergedInto;
    public String evidence;
    /** The method or type holding the line. */
    public String container;
    /** Direct callers ("path:line") of the method holding the finding, with includeImpact. */
    public List<String> impact = new ArrayList<>();
}
