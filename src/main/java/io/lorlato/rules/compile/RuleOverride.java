package io.lorlato.rules.compile;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;

import java.util.Map;

/**
 * A change to rules: it selects by rule id, group, confidence and current severity (null selects
 * all) and sets enabled, severity and parameters (null keeps). Overrides apply in order; a profile
 * marker selects all and sets nothing, its reason is the profile name.
 */
public record RuleOverride(String ruleId, String group, ConfidenceBand confidence, Severity whenSeverity,
                           Boolean enabled, Severity severity, Map<String, Object> parameters, String reason) {

    public boolean selects(RuleDefinition d, Severity current) {
        return (ruleId == null || ruleId.equals(d.id())) && (group == null || group.equals(d.group()))
                && (confidence == null || confidence == d.confidence())
                && (whenSeverity == null || whenSeverity == current);
    }
}
