package io.lorlato.bug2rule;

import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.*;
import java.util.regex.Matcher;

/** A rule suggestion for a case: a free rule id, the recommended template, and where the incident came from. */
public final class Bug2RuleSuggestions {
    /** Where the incident was seen; each part may be null. */
    public record Origin(String path, Integer line, String revision, String message, String author) {}

    public record Suggestion(String ruleId, String templateId, Map<String, Object> parameters, String decision, String ruleTitle,
                             String caseId, Origin origin, String note, String suggestedAt) {}

    private final DetectorRegistry registry;

    public Bug2RuleSuggestions(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * The id is SR-TEAM-WORD-NNN: WORD from a project rule of the same detector (SR-CORR-ARRAY-001: ARRAY), else from the
     * detector id; NNN follows every id ending in -WORD-NNN among the project's, the installed and the workspace's rules.
     */
    public Suggestion suggest(IncidentCase c, List<CapabilityAssessment.Result> ranked, List<CompiledRule> projectRules,
                              Path workspace, Set<String> installedRuleIds, Origin origin, String locale, LocalDateTime now) {
        CapabilityAssessment.Result best = TemplateRecommender.choose(ranked);
        var t = best == null ? null : RuleTemplates.byId(registry, best.templateId());
        Set<String> used = new HashSet<>(installedRuleIds);
        projectRules.forEach(r -> used.add(r.id()));
        try (var dirs = Files.list(workspace)) {
            for (Path f : dirs.map(d -> d.resolve("workflow.json")).filter(Files::isRegularFile).toList()) {
                used.add(String.valueOf(DraftGenerator.JSON.readTree(f.toFile()).path("ruleId").asText()));
            }
        } catch (Exception e) {
            // no workspace yet
        }
        String word = projectRules.stream().filter(r -> t != null && r.definition().detector() != null
                        && r.definition().detector().id().equals(t.detectorId()) && r.id().matches(".*-[A-Z]+-\\d+"))
                .map(r -> r.id().replaceAll(".*-([A-Z]+)-\\d+", "$1")).findFirst()
                .orElse(t == null ? "INCIDENT" : t.detectorId().replaceAll(".*\\.|-.*", "").toUpperCase(Locale.ROOT));
        int n = 0;
        for (String id : used) {
            Matcher m = java.util.regex.Pattern.compile(".*-" + word + "-(\\d{1,6})").matcher(id);
            n = m.matches() ? Math.max(n, Integer.parseInt(m.group(1))) : n;
        }
        return new Suggestion(String.format("SR-TEAM-%s-%03d", word, n + 1), t == null ? null : t.templateId(),
                best == null ? Map.of() : best.parameters(), best == null ? null : best.decision().name(), c.title(), c.caseId(),
                origin, Bug2RuleTexts.forLocale(locale).get("suggestion.note", c.caseId(), c.title()), now.toString());
    }
}
