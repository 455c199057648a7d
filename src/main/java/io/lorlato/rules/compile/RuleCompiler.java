/*
 * Turns a rule definition into a CompiledRule bound to a registry detector. It first requires the
 * core fields, then finds the detector by id with an exact version, and seeds the parameters from
 * the detector's defaults. Overrides are then applied in a fixed order: the rule's own parameters,
 * the profile, the project, then the policy. Later values replace earlier ones, and each value's
 * source label is recorded. Every issue of the rule is collected in the shared report, and any new
 * issue makes the result null.
 */
package io.lorlato.rules.compile;

import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.*;

import java.util.*;

/** Checks a rule against its detector and applies the overrides: profile, then project, then policy. */
public final class RuleCompiler {
    private final DetectorRegistry registry;

    public RuleCompiler(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** Null on failure, with the issues added to the report. */
    public CompiledRule compile(RuleDefinition def, String packageId, String packageVersion,
                                Map<String, List<RuleOverride>> overrides, ValidationReport report) {
        String id = def.id();
        var ref = def.detector();
        if (ref == null || def.severity() == null || def.title() == null || def.message() == null) {
            report.fail("schema", id, "title, message, severity and detector are required");
            return null;
        }
        // find returns only the first detector with the id, so if that one has another version, a
        // later detector with the same id and the right version is never tried.
        Detector d = registry.find(ref.id()).filter(x -> x.version().equals(ref.version())).orElse(null);
        if (d == null) {
            String msg = "detector " + ref.id() + "@" + ref.version() + " is not available";
            report.developmentRequests.add(msg);
            report.fail("capabilities", id, msg);
            return null;
        }
        // The report is shared across rules, so counting the issues already in it lets compile
        // tell whether this rule added any.
        int issues = report.issues.size();
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, String> sources = new TreeMap<>(Map.of("enabled", "default", "severity", "default"));
        d.parameters().forEach(p -> {
            params.put(p.name(), p.defaultValue());
            sources.put(p.name(), "default");
        });
        // Profile overrides sit under the key "profile:", policy overrides under "policy:", and
        // project overrides under the rule's id.
        Map<String, List<RuleOverride>> all = overrides == null ? Map.of() : overrides, steps = new LinkedHashMap<>();
        List<RuleOverride> profile = all.getOrDefault("profile:", List.of());
        // The rule's own parameters come first; the profile marker (first of its list) names the profile.
        steps.put("default", List.of(new RuleOverride(null, null, null, null, null, null, def.parameters(), null)));
        // Example: a profile list whose first entry has the reason "strict" gives the source label
        // profile:strict.
        steps.put("profile:" + (profile.isEmpty() ? "" : profile.get(0).reason()), profile);
        steps.put("project", all.getOrDefault(id, List.of()));
        steps.put("policy", all.getOrDefault("policy:", List.of()));
        boolean enabled = true;
        Severity severity = def.severity();
        for (var step : steps.entrySet()) {
            String source = step.getKey();
            for (RuleOverride o : step.getValue()) {
                // Selection uses the severity as changed by earlier overrides, so a later
                // whenSeverity is compared with the current severity, not the definition's.
                if (!o.selects(def, severity)) continue;
                if (o.enabled() != null) sources.put("enabled", source);
                if (o.severity() != null) sources.put("severity", source);
                enabled = Objects.requireNonNullElse(o.enabled(), enabled);
                severity = Objects.requireNonNullElse(o.severity(), severity);
                if (o.parameters() != null) o.parameters().forEach((name, v) -> {
                    ParameterSpec p = d.parameters().stream().filter(x -> x.name().equals(name)).findFirst().orElse(null);
                    String problem = p == null ? "unknown parameter " + name : check(p, v);
                    if (problem != null) report.fail("schema", id, problem);
                    else {
                        // Accepted numbers are stored as Integer, so a Long value is narrowed with
                        // intValue.
                        params.put(name, v instanceof Number n ? (Object) n.intValue() : v);
                        sources.put(name, source);
                    }
                });
            }
        }
        // A parameter still null here had neither a default nor any override value.
        params.forEach((k, v) -> {
            if (v == null) report.fail("schema", id, "parameter " + k + " is required");
        });
        return report.issues.size() > issues ? null
                : new CompiledRule(id, packageId, packageVersion, def, enabled, severity, params, sources, d);
    }

    private static String check(ParameterSpec p, Object v) {
        String at = "parameter " + p.name() + " = " + v;
        // Checks run in order: type, then allowed values, then range, and the first failure gives
        // the message. int accepts Integer or Long, and types other than int and boolean need a
        // String. Example: minElements = 1 against the range 2..100 gives "parameter minElements =
        // 1 is out of range [2..100]".
        return !(p.type().equals("int") ? v instanceof Integer || v instanceof Long
                : p.type().equals("boolean") ? v instanceof Boolean : v instanceof String) ? at + " is not of type " + p.type()
                : p.allowedValues() != null && !p.allowedValues().isEmpty() && !p.allowedValues().contains(v)
                ? at + " is not one of " + p.allowedValues()
                : v instanceof Number n && (p.min() != null && n.doubleValue() < p.min().doubleValue()
                || p.max() != null && n.doubleValue() > p.max().doubleValue())
                ? at + " is out of range [" + p.min() + ".." + p.max() + "]" : null;
    }
}
