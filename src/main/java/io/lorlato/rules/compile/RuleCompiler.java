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
        if (id == null || def.title() == null || def.title().isEmpty() || def.message() == null || def.message().isEmpty()
                || def.severity() == null || def.detector() == null || def.detector().id() == null) {
            report.fail("schema", id, "id, title, message, severity and detector are required");
            return null;
        }
        Detector d = registry.find(def.detector().id()).filter(x -> x.version().equals(def.detector().version())).orElse(null);
        if (d == null) {
            String msg = "detector " + def.detector().id() + "@" + def.detector().version() + " is not available";
            report.developmentRequests.add(msg);
            report.fail("capabilities", id, msg);
            return null;
        }
        int issues = report.issues.size();
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, String> sources = new TreeMap<>(Map.of("enabled", "default", "severity", "default"));
        d.parameters().forEach(p -> {
            params.put(p.name(), p.defaultValue());
            sources.put(p.name(), "default");
        });
        apply(d, id, def.parameters(), "default", params, sources, report);
        boolean enabled = true;
        Severity severity = def.severity();
        Map<String, List<RuleOverride>> all = overrides == null ? Map.of() : overrides;
        // The profile marker selects all and sets nothing; its reason is the profile name.
        String profile = all.getOrDefault("profile:", List.of()).stream().filter(o -> o.enabled() == null
                && o.severity() == null && (o.parameters() == null || o.parameters().isEmpty()))
                .map(RuleOverride::reason).findFirst().orElse("");
        for (String key : new String[] {"profile:", id, "policy:"}) {
            String source = key.equals(id) ? "project" : key.equals("policy:") ? "policy" : "profile:" + profile;
            for (RuleOverride o : all.getOrDefault(key, List.of())) {
                if (!o.selects(def, severity)) continue;
                if (o.enabled() != null) {
                    enabled = o.enabled();
                    sources.put("enabled", source);
                }
                if (o.severity() != null) {
                    severity = o.severity();
                    sources.put("severity", source);
                }
                apply(d, id, o.parameters(), source, params, sources, report);
            }
        }
        params.forEach((k, v) -> {
            if (v == null) report.fail("schema", id, "parameter " + k + " is required");
        });
        return report.issues.size() > issues ? null
                : new CompiledRule(id, packageId, packageVersion, def, enabled, severity, params, sources, d);
    }

    private static void apply(Detector d, String id, Map<String, Object> values, String source,
                              Map<String, Object> params, Map<String, String> sources, ValidationReport report) {
        if (values != null) values.forEach((name, v) -> {
            ParameterSpec p = d.parameters().stream().filter(x -> x.name().equals(name)).findFirst().orElse(null);
            String problem = p == null ? "unknown parameter " + name : check(p, v);
            if (problem != null) {
                report.fail("schema", id, source.equals("default") ? problem : problem + " (" + source + ")");
            } else {
                params.put(name, v instanceof Number n ? (Object) n.intValue() : v);
                sources.put(name, source);
            }
        });
    }

    private static String check(ParameterSpec p, Object v) {
        String at = "parameter " + p.name() + " = " + v;
        if (!(p.type().equals("int") ? v instanceof Integer || v instanceof Long
                : p.type().equals("boolean") ? v instanceof Boolean : v instanceof String)) {
            return at + " is not of type " + p.type();
        }
        if (p.allowedValues() != null && !p.allowedValues().isEmpty() && !p.allowedValues().contains(String.valueOf(v))) {
            return at + " is not one of " + p.allowedValues();
        }
        return v instanceof Number n && (p.min() != null && n.doubleValue() < p.min().doubleValue()
                || p.max() != null && n.doubleValue() > p.max().doubleValue())
                ? at + " is out of range [" + p.min() + ".." + p.max() + "]" : null;
    }
}
