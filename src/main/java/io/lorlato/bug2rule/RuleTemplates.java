/*
 * Builds one rule template for each detector in the registry, using the detector id as the
 * template id, its non-null parameter defaults, and an English title when one exists. byId
 * rebuilds the catalog on each call and picks the template with that id.
 */
package io.lorlato.bug2rule;

import io.lorlato.rules.catalog.DetectorRegistry;

import java.util.*;

public final class RuleTemplates {
    public enum InputKind { JAVA, XML }

    public record Template(String templateId, String detectorId, String detectorVersion, InputKind inputKind, String title, String description,
                           Map<String, Object> defaultParameters) {}

    public static List<Template> catalog(DetectorRegistry registry) {
        var en = Bug2RuleTexts.forLocale("en");
        return registry.all().stream().map(d -> {
            Map<String, Object> defaults = new LinkedHashMap<>();
            d.parameters().stream().filter(p -> p.defaultValue() != null).forEach(p -> defaults.put(p.name(), p.defaultValue()));
            // A detector with the XML_TEXT capability reads XML; any other reads Java, and the
            // title falls back to the detector id.
            return new Template(d.id(), d.id(), d.version(), d.capabilities().contains("XML_TEXT") ? InputKind.XML : InputKind.JAVA,
                    Objects.requireNonNullElse(en.templateTitle(d.id()), d.id()), d.description(), defaults);
        }).toList();
    }

    /** null when unknown. */
    public static Template byId(DetectorRegistry registry, String templateId) {
        // A null or unknown id matches nothing and gives null.
        return catalog(registry).stream().filter(t -> t.templateId().equals(templateId)).findFirst().orElse(null);
    }
}
