/*
 * Resolves a project's settings in layers: the caller's descriptor first, then project.yaml, then
 * built-in defaults, with local.yaml consulted only for svnExecutable and jdkHome and only when
 * trusted is set. Those two keys in an untrusted local.yaml are not used but become warnings in
 * the result. read yields a defaults-filled Yaml even for absent files, load merges the layers and
 * guesses a Maven or plain layout, and profile expands a profile name into override entries. Bad
 * YAML, encodings or paths surface as a ConfigException with CONFIG_INVALID.
 */
package io.lorlato.engine.project;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.rules.compile.RuleOverride;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/** Reads .lorlato/project.yaml and, only for a trusted project, .lorlato/local.yaml; a descriptor wins over both. */
public final class ProjectConfigLoader {
    private static final String PROJECT = ".lorlato/project.yaml", LOCAL = ".lorlato/local.yaml";
    // Keys the loader does not know (e.g. external roots in local.yaml) are not used.
    private static final ObjectMapper YAML = new YAMLMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** project.yaml or local.yaml; an absent key keeps its default. */
    private static final class Yaml {
        /**
         * Null source roots mean unset, which lets load fall back to the layout it detects; the
         * other fields start at their defaults.
         */
        public String projectId, javaSourceLevel = "17", encoding = "UTF-8", profile, svnExecutable, jdkHome;
        public List<String> sourceRoots, testSourceRoots, classpath = List.of();
        public Map<String, String> encodings = Map.of();
        public Rules rules = new Rules();
        public Map<String, RuleOverride> overrides = Map.of();
        public boolean resolveBindings = true;
    }

    private static final class Rules {
        public boolean builtin = true;
        public List<String> localPackages = List.of();
    }

    public static ResolvedProject load(Path root, String projectId, ReviewRequest.ProjectDescriptor desc, boolean trusted)
            throws ConfigException {
        Path r = root.toAbsolutePath().normalize();
        var d = desc == null ? new ReviewRequest.ProjectDescriptor() : desc;
        Yaml y = read(r, PROJECT), local = read(r, LOCAL);
        // No svnExecutable gives NONE; when trusted it is used; otherwise the executable stays
        // null (svn on PATH) and the warning goes into ignored.
        SvnSetting svn = local.svnExecutable == null ? SvnSetting.NONE
                : trusted ? new SvnSetting(local.svnExecutable, null) : new SvnSetting(null, untrusted("svnExecutable"));
        List<String> ignored = Stream.of(trusted || local.jdkHome == null ? null : untrusted("jdkHome"), svn.ignored())
                .filter(Objects::nonNull).toList();
        // A src/main/java folder marks a Maven layout: roots become src/main/java plus
        // src/test/java when present, else src with no test roots; both apply only when
        // project.yaml names no roots.
        boolean maven = Files.isDirectory(r.resolve("src/main/java"));
        List<String> src = or(y.sourceRoots, List.of(maven ? "src/main/java" : "src"));
        List<String> tests = or(y.testSourceRoots, maven && Files.isDirectory(r.resolve("src/test/java")) ? List.of("src/test/java") : List.of());
        String profile = or(d.profile, y.profile);
        Map<String, List<RuleOverride>> overrides = new HashMap<>();
        // The profile's list sits under the key "profile:", apart from any rule id in
        // project.yaml's overrides.
        if (profile != null) overrides.put("profile:", profile(profile));
        // The compiler applies an override under a rule id to that rule only.
        y.overrides.forEach((id, o) -> overrides.put(id, List.of(o)));
        // The descriptor's jdkHome is the caller's own choice; local.yaml's counts only for a trusted project.
        String jdk = or(d.jdkHome, trusted ? local.jdkHome : null);
        // Id order: the argument, then project.yaml's projectId, then the folder name.
        String id = projectId != null ? projectId : or(y.projectId, r.getFileName().toString());
        // Charset.forName and path resolution throw IllegalArgumentException subtypes for a bad
        // encoding or path; these are reported against project.yaml.
        try {
            // The descriptor's class path replaces project.yaml's only when non-empty, and
            // resolveBindings is off if either side turns it off. The digest hashes the JSON of
            // project.yaml, local.yaml when trusted (null otherwise), the descriptor and the id,
            // so a change to any of them changes configDigest.
            return new ResolvedProject(id,
                    r, Files.isRegularFile(r.resolve(PROJECT)) ? "project.yaml" : "defaults",
                    new JavaConfig(or(d.sourceLevel, y.javaSourceLevel), java.nio.charset.Charset.forName(or(d.encoding, y.encoding)),
                            paths(r, src, tests),
                            paths(r, d.classpath != null && !d.classpath.isEmpty() ? d.classpath : y.classpath),
                            jdk == null ? null : r.resolve(jdk).normalize(), !Boolean.FALSE.equals(d.resolveBindings) && y.resolveBindings),
                    src, y.encodings, overrides, new RulesConfig(y.rules.builtin, paths(r, y.rules.localPackages)),
                    svn, ignored, ignored, SourceText.sha256(YAML.valueToTree(Arrays.asList(y, trusted ? local : null, d, id)).toString()));
        } catch (IllegalArgumentException e) {
            throw invalid(PROJECT + ": " + e);
        }
    }

    @SafeVarargs
    private static List<Path> paths(Path root, List<String>... rel) {
        return Stream.of(rel).flatMap(List::stream).map(s -> root.resolve(s).normalize()).toList();
    }

    /**
     * Runs the whole load just for its svn setting; a config error comes back as a setting with a
     * null executable and the error text in ignored.
     */
    public static SvnSetting svnSetting(Path root, boolean trusted) {
        try {
            return load(root, null, null, trusted).svn();
        } catch (ConfigException e) {
            return new SvnSetting(null, e.getMessage());
        }
    }

    /** A profile as overrides: the marker (reason = profile name, sets nothing), then its selectors, applied in order. */
    static List<RuleOverride> profile(String name) throws ConfigException {
        // Every list starts with the marker; daily, legacy-web and security then add the shared
        // off override before their own entries, strict-ci adds one override, and an unknown name
        // throws CONFIG_INVALID.
        var off = new RuleOverride(null, null, null, null, false, null, null, name);
        var security = new RuleOverride(null, "security", null, null, true, null, null, name);
        return Stream.concat(Stream.of(new RuleOverride(null, null, null, null, null, null, null, name)), (switch (name) {
            case "daily" -> Stream.of(off, new RuleOverride(null, null, ConfidenceBand.HIGH, null, true, null, null, name));
            case "strict-ci" -> Stream.of(new RuleOverride(null, null, ConfidenceBand.HIGH, Severity.INFO, null, Severity.WARNING, null, name));
            case "legacy-web" -> Stream.of(off, new RuleOverride(null, "correctness", null, null, true, null, null, name), security);
            case "security" -> Stream.of(off, security);
            default -> throw invalid("unknown profile " + name);
        })).toList();
    }

    private static Yaml read(Path root, String name) throws ConfigException {
        try {
            Path f = root.resolve(name);
            // An absent or empty file parses to an empty tree, which is replaced by an empty
            // object so every field keeps its default; YAML and mapping errors are IOExceptions
            // and become CONFIG_INVALID naming the file.
            JsonNode tree = YAML.readTree(Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0]);
            return YAML.treeToValue(tree.isEmpty() ? YAML.createObjectNode() : tree, Yaml.class);
        } catch (IOException e) {
            throw invalid(name + ": " + e.getMessage());
        }
    }

    private static <T> T or(T a, T b) {
        return a != null ? a : b;
    }

    private static String untrusted(String key) {
        return LOCAL + " " + key + " ignored: the project is not trusted (use --trust-project)";
    }

    private static ConfigException invalid(String msg) {
        return new ConfigException(ErrorCode.CONFIG_INVALID, msg);
    }

    /**
     * Carries an ErrorCode next to the message; within this loader it is always CONFIG_INVALID.
     */
    public static final class ConfigException extends Exception {
        private final ErrorCode code;

        public ConfigException(ErrorCode code, String msg) {
            super(msg);
            this.code = code;
        }

        public ErrorCode code() {
            return code;
        }
    }
}
