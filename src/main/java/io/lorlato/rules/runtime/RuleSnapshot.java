package io.lorlato.rules.runtime;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleOverride;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The compiled rules a project reviews with, the packages they came from and the team policy. */
public record RuleSnapshot(List<CompiledRule> rules, List<PkgEntry> packages, String configDigest,
                           Map<String, List<RuleOverride>> teamPolicy) {

    public static final class PkgEntry {
        public String packageId;
        public String packageVersion;
        /** BUILTIN, SIGNED, LOCAL_DRAFT, LOCAL_PREVIEW, ... */
        public String trust;
        public String digest;
        public int ruleCount;

        public PkgEntry(String packageId, String packageVersion, String trust, String digest, int ruleCount) {
            this.packageId = packageId;
            this.packageVersion = packageVersion;
            this.trust = trust;
            this.digest = digest;
            this.ruleCount = ruleCount;
        }
    }

    /** sha256 over the packages, the config digest and each rule's effective values. */
    public String digest() {
        StringBuilder b = new StringBuilder(String.valueOf(configDigest));
        packages.forEach(p -> b.append('|').append(p.packageId).append('@').append(p.packageVersion)
                .append('=').append(p.digest));
        rules.forEach(r -> b.append('|').append(r.id()).append('@').append(r.definition().ruleVersion())
                .append(r.enabled()).append(r.severity()).append(new TreeMap<>(r.parameters())));
        return SourceText.sha256(b.toString());
    }
}
