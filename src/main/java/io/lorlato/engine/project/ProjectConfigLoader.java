package io.lorlato.engine.project;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.rules.compile.RuleOverride;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

/** Reads .lorlato/project.yaml and, only for a trusted project, .lorlato/local.yaml; a descriptor wins over both. */
public final class ProjectConfigLoader {
    private static final String PROJECT = ".lorlato/project.yaml", LOCAL = ".lorlato/local.yaml";
    private static final ObjectMapper YAML = YAMLMapper.builder().enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS).build();

    private record Yaml(String projectFormatVersion, String projectId, List<String> sourceRoots, List<String> testSourceRoots,
                        List<String> classpath, String javaSourceLevel, String encoding, Map<String, String> encodings,
                        Rules rules, String profile, Map<String, Ovr> overrides, Boolean resolveBindings) {}

    private record Rules(Boolean builtin, List<String> localPackages) {}

    private record Ovr(Boolean enabled, Severity severity, Map<String, Object> parameters, String reason) {}

    private record Local(String svnExecutable, String jdkHome) {}

    private ProjectConfigLoader() {
    }

    public static ResolvedProject load(Path root, String projectId, ReviewRequest.ProjectDescriptor desc, boolean trusted)
            throws ConfigException {
        Path r = root.toAbsolutePath().normalize();
        if (!Files.isDirectory(r)) {
            throw new ConfigException(ErrorCode.NOT_FOUND, "project root is not a directory: " + r);
        }
        var d = desc == null ? new ReviewRequest.ProjectDescriptor() : desc;
        List<String> warn = new ArrayList<>(), ignored = new ArrayList<>();
        var digest = new ByteArrayOutputStream();
        Yaml y = read(r, PROJECT, Yaml.class, digest);
        Local local = read(r, LOCAL, Local.class, trusted ? digest : null);
        if (!trusted && local.jdkHome() != null) {
            ignored.add(untrusted("jdkHome"));
        }
        if (!trusted && local.svnExecutable() != null) {
            ignored.add(untrusted("svnExecutable"));
        }
        boolean maven = Files.isDirectory(r.resolve("src/main/java"));
        List<String> src = or(y.sourceRoots(), List.of(maven ? "src/main/java" : "src"));
        List<String> tests = or(y.testSourceRoots(), maven && Files.isDirectory(r.resolve("src/test/java")) ? List.of("src/test/java") : List.of());
        String levelText = or(or(d.sourceLevel, y.javaSourceLevel()), "17");
        String level = JavaAnalyzer.level(levelText);
        if (level == null) {
            throw invalid("unsupported Java source level " + levelText);
        }
        Charset enc = charset(or(d.encoding, or(y.encoding(), "UTF-8")));
        Map<String, String> encodings = Map.copyOf(or(y.encodings(), Map.of()));
        for (String e : encodings.values()) {
            charset(e);
        }
        List<Path> roots = new ArrayList<>(), cp = new ArrayList<>();
        src.forEach(s -> roots.add(existing(r, s, "source root", warn)));
        tests.forEach(s -> roots.add(existing(r, s, "source root", warn)));
        (d.classpath != null && !d.classpath.isEmpty() ? d.classpath : or(y.classpath(), List.<String>of()))
                .forEach(s -> cp.add(existing(r, s, "classpath entry", warn)));
        // The descriptor's jdkHome is the caller's own choice; local.yaml's counts only for a trusted project.
        Path jdk = d.jdkHome != null ? Path.of(d.jdkHome).toAbsolutePath().normalize()
                : trusted && local.jdkHome() != null ? r.resolve(local.jdkHome()).normalize() : null;
        if (jdk != null && !Files.isRegularFile(jdk.resolve("lib/jrt-fs.jar"))) {
            throw invalid("jdkHome " + jdk + " is not a JDK 9+ home (no lib/jrt-fs.jar)");
        }
        Rules rules = or(y.rules(), new Rules(null, null));
        String profile = or(d.profile, y.profile());
        Map<String, List<RuleOverride>> overrides = new LinkedHashMap<>();
        if (profile != null) {
            overrides.put("profile:", profile(profile));
        }
        for (var e : or(y.overrides(), Map.<String, Ovr>of()).entrySet()) {
            Ovr o = or(e.getValue(), new Ovr(null, null, null, null));
            overrides.put(e.getKey(), List.of(new RuleOverride(e.getKey(), null, null, null, o.enabled(), o.severity(),
                    o.parameters(), o.reason())));
        }
        digest.writeBytes(Arrays.asList(trusted, d.profile, d.sourceLevel, d.encoding, d.jdkHome, d.classpath,
                d.resolveBindings, projectId).toString().getBytes(enc));
        warn.addAll(ignored);
        return new ResolvedProject(
                projectId != null && !projectId.isBlank() ? projectId : or(y.projectId(), r.getFileName().toString()),
                r, (Files.isRegularFile(r.resolve(PROJECT)) ? "project.yaml" : "defaults")
                + (desc == null ? "" : " + " + or(desc.origin, "descriptor")),
                new JavaConfig(level, enc, List.copyOf(roots), List.copyOf(cp), jdk,
                        !Boolean.FALSE.equals(d.resolveBindings) && !Boolean.FALSE.equals(y.resolveBindings())),
                List.copyOf(src), List.copyOf(tests), encodings, Map.copyOf(overrides),
                new RulesConfig(!Boolean.FALSE.equals(rules.builtin()), or(rules.localPackages(),
                        List.<String>of()).stream().map(p -> r.resolve(p).normalize()).toList()),
                profile, svn(local, trusted), List.copyOf(warn), List.copyOf(ignored), SourceText.sha256(digest.toByteArray()));
    }

    public static SvnSetting svnSetting(Path root, boolean trusted) {
        try {
            return svn(read(root.toAbsolutePath().normalize(), LOCAL, Local.class, null), trusted);
        } catch (ConfigException e) {
            return new SvnSetting(null, e.getMessage() + "; svnExecutable ignored");
        }
    }

    private static SvnSetting svn(Local l, boolean trusted) {
        return l.svnExecutable() == null ? SvnSetting.NONE
                : trusted ? new SvnSetting(l.svnExecutable(), null) : new SvnSetting(null, untrusted("svnExecutable"));
    }

    /** A profile as overrides: the marker (reason = profile name), then its selectors, applied in order. */
    static List<RuleOverride> profile(String name) throws ConfigException {
        String why = "profile " + name;
        var off = new RuleOverride(null, null, null, null, false, null, null, why);
        var high = new RuleOverride(null, null, ConfidenceBand.HIGH, null, true, null, null, why);
        var security = new RuleOverride(null, "security", null, null, true, null, null, why);
        List<RuleOverride> selectors = switch (name) {
            case "daily" -> List.of(off, high);
            case "strict-ci" -> List.of(new RuleOverride(null, null, ConfidenceBand.HIGH, Severity.INFO, null, Severity.WARNING, null, why));
            case "legacy-web" -> List.of(off, new RuleOverride(null, "correctness", null, null, true, null, null, why), security);
            case "security" -> List.of(off, security);
            default -> throw invalid("unknown profile " + name + " (daily, strict-ci, legacy-web, security)");
        };
        List<RuleOverride> l = new ArrayList<>(List.of(new RuleOverride(null, null, null, null, null, null, null, name)));
        l.addAll(selectors);
        return List.copyOf(l);
    }

    private static <T> T read(Path root, String name, Class<T> type, ByteArrayOutputStream digest) throws ConfigException {
        try {
            Path f = root.resolve(name);
            byte[] bytes = Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
            if (digest != null) {
                digest.writeBytes(bytes);
                digest.write(0);
            }
            JsonNode tree = YAML.readTree(bytes);
            return YAML.treeToValue(tree == null || tree.isMissingNode() || tree.isNull() ? YAML.createObjectNode() : tree, type);
        } catch (JsonProcessingException e) {
            String at = e instanceof JsonMappingException m ? m.getPath().stream().map(p -> p.getFieldName() == null
                    ? "[" + p.getIndex() + "]" : p.getFieldName()).collect(Collectors.joining(".", " ", ":")) : "";
            throw invalid(name + ":" + at + " " + e.getOriginalMessage().lines().findFirst().orElse("")
                    + (e.getLocation() == null || e.getLocation().getLineNr() < 1 ? "" : " (line " + e.getLocation().getLineNr() + ")"));
        } catch (IOException e) {
            throw invalid(name + ": " + e.getMessage());
        }
    }

    private static Path existing(Path root, String rel, String what, List<String> warn) {
        Path p = root.resolve(rel).normalize();
        if (!Files.exists(p)) {
            warn.add(what + " " + rel + " does not exist");
        }
        return p;
    }

    private static Charset charset(String name) throws ConfigException {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            throw invalid("unsupported encoding " + name);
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
