package io.lorlato.rules.catalog;

import java.util.List;

/** A typed detector parameter: type is int, string, boolean or enum. */
public record ParameterSpec(String name, String type, Object defaultValue, List<String> allowedValues, Number min, Number max) {}
