package io.lorlato.bug2rule;

import io.lorlato.bug2rule.CapabilityAssessment.Result;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.util.*;

public final class TemplateRecommender {
    private final DetectorRegistry registry;

    public TemplateRecommender(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** Every template with its defaults: catching the incident first, then more findings on changed lines, fewer elsewhere. */
    public List<Result> rank(IncidentCase c) {
        var a = new CapabilityAssessment(registry);
        return RuleTemplates.catalog(registry).stream().map(t -> a.assess(c, t, "SR-PROBE-001", Map.of()))
                .sorted(Comparator.comparing((Result r) -> !r.catchesTheIncident()).thenComparing(r -> -r.findingsOnChangedLines())
                        .thenComparing(r -> r.correctedFindings() + r.counterExampleFindings())).toList();
    }

    /** The best entry that flags the faulty code (it may still miss the incident); null when none does. */
    public static Result choose(List<Result> ranked) {
        return ranked.stream().filter(r -> r.faultyFindings() > 0).findFirst().orElse(null);
    }
}
