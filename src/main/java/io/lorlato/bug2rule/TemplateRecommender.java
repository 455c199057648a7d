package io.lorlato.bug2rule;

import io.lorlato.bug2rule.CapabilityAssessment.Result;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Every template, with its default parameters, tried on the incident's code and ranked; no model involved. */
public final class TemplateRecommender {
    private final DetectorRegistry registry;

    public TemplateRecommender(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** Catching the incident first, then more findings on changed lines, then fewer on corrected code and counter-examples. */
    public List<Result> rank(IncidentCase c) {
        CapabilityAssessment a = new CapabilityAssessment(registry);
        return RuleTemplates.catalog(registry).stream().map(t -> a.assess(c, t, "SR-PROBE-001", Map.of()))
                .sorted(Comparator.comparing((Result r) -> !r.catchesTheIncident()).thenComparing(r -> -r.findingsOnChangedLines())
                        .thenComparing(r -> r.correctedFindings() + r.counterExampleFindings())
                        .thenComparing(r -> -r.faultyFindings()).thenComparing(Result::templateId)).toList();
    }

    /** The best entry that flags the faulty code (it may still miss the incident); null when none does. */
    public static Result choose(List<Result> ranked) {
        return ranked.stream().filter(r -> r.faultyFindings() > 0).findFirst().orElse(null);
    }
}
