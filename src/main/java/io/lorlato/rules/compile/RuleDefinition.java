package io.lorlato.rules.compile;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;

import java.util.List;
import java.util.Map;

/**
 * A rule as written in {@code rules/<id>.json}. Titles and messages are keyed by language (en, zh,
 * ja); messages may hold {name} placeholders filled from the detector's hit arguments.
 */
public record RuleDefinition(String id, int ruleVersion, Map<String, String> title, Map<String, String> message,
                             Severity severity, ConfidenceBand confidence, String group, List<String> tags,
                             DetectorRef detector, Map<String, Object> parameters) {

    public record DetectorRef(String id, String version) {}
}
