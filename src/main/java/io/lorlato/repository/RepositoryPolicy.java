package io.lorlato.repository;

import com.fasterxml.jackson.databind.*;
import io.lorlato.api.Severity;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.*;
import java.util.*;

/**
 * policy.yaml of the home: {allowLocalDrafts: true, overrides: {RULE-ID: {enabled, severity, parameters, reason}}}.
 * The overrides are the team policy, applied last (key "policy:"), so they win. An unreadable file allows no
 * drafts and sets nothing; {@code problem} says why.
 */
public record RepositoryPolicy(boolean allowLocalDrafts, List<RuleOverride> overrides, String problem) {
    record Entry(Boolean enabled, Severity severity, Map<String, Object> parameters, String reason) {}

    public static RepositoryPolicy load(UserHome home) {
        Path file = home.policy("policy.yaml");
        if (!Files.exists(file)) return new RepositoryPolicy(true, List.of(), null);
        try {
            JsonNode n = new SafeDocumentLoader().load(file);
            List<RuleOverride> overrides = new ArrayList<>();
            for (var it = n.path("overrides").fields(); it.hasNext(); ) {
                var e = it.next();
                Entry x = new ObjectMapper().treeToValue(e.getValue(), Entry.class);
                overrides.add(new RuleOverride(e.getKey(), null, null, null, x.enabled(), x.severity(), x.parameters(),
                        Objects.toString(x.reason(), "team policy")));
            }
            return new RepositoryPolicy(n.path("allowLocalDrafts").asBoolean(true), List.copyOf(overrides), null);
        } catch (Exception e) {
            return new RepositoryPolicy(false, List.of(), file + " unreadable: " + e.getMessage());
        }
    }
}
