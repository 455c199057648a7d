/*
 * Proposes a rule id, template, parameters and note for an incident from an already ranked list of
 * assessments. The id is numbered one past the highest id with the same word among installed
 * rules, project rules and the rules of the cases in the workspace.
 */
package io.lorlato.bug2rule;

import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;

import java.nio.file.*;
import java.time.LocalDateTime;
import java.util.*;

public final class Bug2RuleSuggestions {
    /** Where the incident was seen; each part may be null. */
    public record Origin(String path, Integer line, String revision, String message, String author) {}

    public record Suggestion(String ruleId, String templateId, Map<String, Object> parameters, String decision, String ruleTitle, String caseId,
                             Origin origin, String note, String suggestedAt) {}

    private final DetectorRegistry registry;

    public Bug2RuleSuggestions(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** SR-TEAM-WORD-NNN: WORD from the detector id, NNN next after the project's, installed and workspace rules. */
    public Suggestion suggest(IncidentCase c, List<CapabilityAssessment.Result> ranked, List<CompiledRule> projectRules, Path workspace,
                              Set<String> installedRuleIds, Origin origin, String locale, LocalDateTime now) {
        var best = TemplateRecommender.choose(ranked);
        var t = best == null ? null : RuleTemplates.byId(registry, best.templateId());
        // Collects every rule id that is already taken.
        Set<String> used = new HashSet<>(installedRuleIds);
        projectRules.forEach(r -> used.add(r.id()));
        // Every entry of the workspace is read as a case folder; a case without a ruleId adds the
        // string "null", which matches no id pattern, and a missing workspace makes Files.list
        // throw and is ignored.
        try (var dirs = Files.list(workspace)) {
            for (Path d : dirs.toList())
                used.add("" + new Bug2RuleWorkflow(workspace, "" + d.getFileName()).refresh().document().ruleId);
        } catch (Exception e) {
            // no workspace yet
        }
        // The regex drops everything up to the last dot and everything from the first hyphen:
        // "java.null-check" gives "NULL"; with no template the word is INCIDENT.
        String word = t == null ? "INCIDENT" : t.detectorId().replaceAll(".*\\.|-.*", "").toUpperCase();
        // Only ids ending in "-WORD-" and 1 to 6 digits count: SR-TEAM-NULL-007 and
        // SR-TEAM-NULL-012 give 12, so the next id is SR-TEAM-NULL-013; with none it is 001.
        int n = used.stream().filter(id -> id.matches(".*-" + word + "-\\d{1,6}")).mapToInt(id -> Integer.parseInt(id.replaceAll(".*-", ""))).max().orElse(0);
        return new Suggestion(String.format("SR-TEAM-%s-%03d", word, n + 1), t == null ? null : t.templateId(), t == null ? Map.of() : best.parameters(),
                t == null ? null : best.decision().name(), c.title(), c.caseId(), origin, Bug2RuleTexts.forLocale(locale).get("suggestion.note", c.caseId(),
                c.title()), "" + now);
    }
}
