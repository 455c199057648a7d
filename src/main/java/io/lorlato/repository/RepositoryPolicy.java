package io.lorlato.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.*;
import java.util.List;

/**
 * policy.yaml of the home: {allowLocalDrafts: true, overrides: [{ruleId, group, enabled, severity, parameters, reason}]}.
 * The overrides are the team policy, applied last (key "policy:"), so they win.
 */
public record RepositoryPolicy(boolean allowLocalDrafts, List<RuleOverride> overrides) {
    public static RepositoryPolicy load(UserHome home) {
        Path file = home.policy("policy.yaml");
        if (!Files.exists(file)) return new RepositoryPolicy(true, List.of());
        try {
            var n = new SafeDocumentLoader().load(file);
            List<RuleOverride> overrides = PackageDigests.JSON.convertValue(n.path("overrides"), new TypeReference<>() {});
            return new RepositoryPolicy(n.path("allowLocalDrafts").asBoolean(true), overrides == null ? List.of() : overrides);
        } catch (Exception e) {
            throw new IllegalStateException(file + ": " + e.getMessage());
        }
    }
}
