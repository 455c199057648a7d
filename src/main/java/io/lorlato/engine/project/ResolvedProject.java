package io.lorlato.engine.project;

import io.lorlato.rules.compile.RuleOverride;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * A project with its settings resolved: project.yaml (or defaults), local.yaml when trusted, and the
 * descriptor given for the call. Source roots are project-relative; {@code origin} says where the
 * settings came from; {@code encodings} maps project-relative paths (files or folders) to charsets.
 */
public record ResolvedProject(String projectId, Path root, String origin, JavaConfig java, List<String> sourceRoots,
                              Map<String, String> encodings, Map<String, List<RuleOverride>> overrides, RulesConfig rules,
                              SvnSetting svn, List<String> warnings, List<String> ignoredLocalSettings,
                              String configDigest) {

    public Path baselineFile() {
        return root.resolve(".lorlato/baseline.json");
    }

    public String svnExecutable() {
        return svn.executable();
    }

    /** The encoding of the longest {@code encodings} entry that is the path or a folder above it. */
    public Charset encodingOf(String path) {
        String best = null;
        for (String k : encodings.keySet()) {
            String key = k.endsWith("/") ? k.substring(0, k.length() - 1) : k;
            if ((path.equals(key) || path.startsWith(key + "/")) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? java.defaultEncoding()
                : Charset.forName(encodings.getOrDefault(best, encodings.get(best + "/")));
    }
}
