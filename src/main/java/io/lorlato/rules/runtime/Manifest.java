package io.lorlato.rules.runtime;

import java.util.List;

/** {@code manifest.json} of a rule package. */
public record Manifest(String packageId, String packageVersion, String description, List<RuleRef> rules) {

    public record RuleRef(String id) {}
}
