package io.lorlato.validation;

import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.RuleDefinition;
import io.lorlato.rules.runtime.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.*;

/** A package's rules as a Chinese Markdown table. */
public final class RuleCatalog {
    private final DetectorRegistry registry;

    public RuleCatalog(DetectorRegistry registry) {
        this.registry = registry;
    }

    public String markdown(Path packageDir, String commandLine) throws IOException {
        Manifest m = RulePackageLoader.readManifest(packageDir);
        StringBuilder b = new StringBuilder("# 规则一览：" + m.packageId() + " " + m.packageVersion() + "\n\n> 本文件由 `"
                + commandLine + "` 生成，共 " + m.rules().size() + " 条规则。\n\n"
                + "| 规则 ID | 版本 | 标题 | 严重程度 | 置信度 | 检测器 | 参数 |\n|---|---|---|---|---|---|---|\n");
        for (Manifest.RuleRef ref : m.rules()) {
            RuleDefinition d = RulePackageLoader.readRule(packageDir, ref.id());
            // The rule's parameters completed with the detector's defaults.
            Map<String, Object> params = new TreeMap<>();
            if (d.detector() != null) registry.find(d.detector().id()).ifPresent(x -> x.parameters().stream()
                    .filter(p -> p.defaultValue() != null).forEach(p -> params.put(p.name(), p.defaultValue())));
            if (d.parameters() != null) params.putAll(d.parameters());
            StringJoiner ps = new StringJoiner("<br>", "", "").setEmptyValue("无");
            params.forEach((k, v) -> ps.add("`" + k + "=" + v + "`"));
            StringJoiner row = new StringJoiner(" | ", "| ", " |\n");
            for (Object cell : new Object[] {d.id(), d.ruleVersion(), d.title() == null ? "" : d.title().getOrDefault("zh",
                    d.title().get("en")), d.severity(), d.confidence(),
                    d.detector() == null ? "" : d.detector().id() + "@" + d.detector().version(), ps}) {
                row.add(String.valueOf(cell).replace("|", "\\|").replace("\n", " "));
            }
            b.append(row);
        }
        return b.toString();
    }
}
