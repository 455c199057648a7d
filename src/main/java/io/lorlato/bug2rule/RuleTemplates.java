package io.lorlato.bug2rule;

import io.lorlato.rules.catalog.Detector;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One rule template per available detector, with the detector's default parameters. */
public final class RuleTemplates {
    public enum InputKind { JAVA, XML }

    /** requiredParameters: those without a default, which a rule must set. */
    public record Template(String templateId, String detectorId, String detectorVersion, InputKind inputKind, String title,
                           String description, Map<String, Object> defaultParameters, List<String> requiredParameters) {}

    private RuleTemplates() {
    }

    public static List<Template> catalog(DetectorRegistry registry) {
        return registry.all().stream().map(RuleTemplates::of).toList();
    }

    /** null when there is no template of that id. */
    public static Template byId(DetectorRegistry registry, String templateId) {
        return catalog(registry).stream().filter(t -> t.templateId().equals(templateId)).findFirst().orElse(null);
    }

    private static Template of(Detector d) {
        Map<String, Object> defaults = new LinkedHashMap<>();
        d.parameters().stream().filter(p -> p.defaultValue() != null).forEach(p -> defaults.put(p.name(), p.defaultValue()));
        String title = Bug2RuleTexts.forLocale("en").templateTitle(d.id());
        return new Template(d.id(), d.id(), d.version(), d.capabilities().contains("XML_TEXT") ? InputKind.XML : InputKind.JAVA,
                title == null ? d.id() : title, d.description(), defaults,
                d.parameters().stream().filter(p -> p.defaultValue() == null).map(ParameterSpec::name).toList());
    }
}
