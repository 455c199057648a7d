package io.lorlato.rules.compile;

import io.lorlato.api.Severity;
import io.lorlato.rules.catalog.Detector;

import java.util.Map;

/**
 * A rule checked against its detector with the overrides applied: effective enabled, severity and
 * complete parameters, and where each value came from (default, profile:NAME, project, policy).
 */
public record CompiledRule(String id, String packageId, String packageVersion, RuleDefinition definition,
                           boolean enabled, Severity severity, Map<String, Object> parameters,
                           Map<String, String> valueSources, Detector detectorImpl) {}
