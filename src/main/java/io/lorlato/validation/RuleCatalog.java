/*
 * Renders one Markdown row per rule in manifest order, under a header naming the package and the
 * command line that produced it.
 */
package io.lorlato.validation;

import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.RuleDefinition;
import io.lorlato.rules.runtime.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.*;

/** A package's rules as a Chinese Markdown table. */
public final class RuleCatalog {
    /**
     * Supplies each detector's declared parameters, whose defaults fill in values a rule does not
     * set.
     */
    private final DetectorRegistry registry;

    public RuleCatalog(DetectorRegistry registry) {
        this.registry = registry;
    }

    public String markdown(Path packageDir, String commandLine) throws IOException {
        Manifest m = RulePackageLoader.readManifest(packageDir);
        StringBuilder b = new StringBuilder("# 规则一览：" + m.packageId() + " " + m.packageVersion() + "\n\n> 由 `"
                + commandLine + "` 生成。\n\n| 规则 ID | 版本 | 标题 | 严重程度 | 置信度 | 检测器 | 参数 |\n|---|---|---|---|---|---|---|\n");
        for (Manifest.RuleRef ref : m.rules()) {
            RuleDefinition d = RulePackageLoader.readRule(packageDir, ref.id());
            // The rule's parameters completed with the detector's defaults.
            Map<String, Object> params = new TreeMap<>();
            // Defaults go in first and the rule's own values then replace them; the TreeMap sorts
            // by name, so a detector default minElements=3 overridden by 4 shows as
            // `minElements=4`.
            registry.find(d.detector().id()).ifPresent(x -> x.parameters().forEach(p -> params.put(p.name(), p.defaultValue())));
            if (d.parameters() != null) params.putAll(d.parameters());
            // The title prefers "zh" and falls back to "en"; every cell escapes "|" so a value
            // cannot split the Markdown columns.
            b.append(Stream.of(d.id(), d.ruleVersion(), d.title().getOrDefault("zh", d.title().get("en")), d.severity(),
                    d.confidence(), d.detector().id() + "@" + d.detector().version(), params.entrySet().stream()
                            .map(e -> "`" + e + "`").collect(Collectors.joining("<br>")))
                    .map(x -> String.valueOf(x).replace("|", "\\|")).collect(Collectors.joining(" | ", "| ", " |\n")));
        }
        return b.toString();
    }
}
