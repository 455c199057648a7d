package io.lorlato.rules.runtime;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** {@code manifest.json} of a rule package. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Manifest(String packageId, String packageVersion, String description, List<RuleRef> rules) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record RuleRef(String id) {}
}
