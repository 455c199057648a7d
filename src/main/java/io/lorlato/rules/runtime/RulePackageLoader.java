package io.lorlato.rules.runtime;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.compile.*;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;

/** Reads and compiles a rule package folder: manifest.json and rules/<id>.json. */
public final class RulePackageLoader {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static Path builtin;
    private final RuleCompiler compiler;

    public RulePackageLoader(RuleCompiler compiler) {
        this.compiler = compiler;
    }

    public record Loaded(boolean ok, ValidationReport report, Manifest manifest, List<CompiledRule> rules, Path dir) {}

    public Loaded load(Path dir, Map<String, List<RuleOverride>> overrides) {
        ValidationReport report = new ValidationReport();
        List<CompiledRule> rules = new ArrayList<>();
        Manifest m = null;
        try {
            m = readManifest(dir);
            for (Manifest.RuleRef ref : m.rules()) {
                CompiledRule r = compiler.compile(readRule(dir, ref.id()), m.packageId(), m.packageVersion(), overrides, report);
                if (r != null) rules.add(r);
            }
        } catch (IOException e) {
            report.fail("schema", null, (e instanceof NoSuchFileException ? "missing " : "") + e.getMessage());
        }
        report.stage = report.ok ? "capabilities" : report.stage;
        return new Loaded(report.ok, report, m, report.ok ? rules : List.of(), dir);
    }

    public static Manifest readManifest(Path dir) throws IOException {
        Manifest m = MAPPER.treeToValue(new SafeDocumentLoader().load(dir.resolve("manifest.json")), Manifest.class);
        if (m.packageId() == null || m.packageVersion() == null || m.rules() == null
                || m.rules().stream().anyMatch(r -> r.id() == null || !r.id().matches("[\\w.-]+"))) {
            throw new IOException("manifest.json needs packageId, packageVersion and rules with valid ids");
        }
        return m;
    }

    /** rules/<id>.json of a package; the id inside must be the listed one. */
    public static RuleDefinition readRule(Path dir, String id) throws IOException {
        RuleDefinition def = MAPPER.treeToValue(new SafeDocumentLoader().load(dir.resolve("rules/" + id + ".json")),
                RuleDefinition.class);
        if (!id.equals(def.id())) throw new IOException("rules/" + id + ".json holds rule id " + def.id());
        return def;
    }

    /** Packages that did not load are left out, their issues copied into the report. */
    public static RuleSnapshot snapshot(List<Loaded> loaded, Map<String, String> trust, String configDigest,
                                        ValidationReport report) {
        List<CompiledRule> rules = new ArrayList<>();
        List<RuleSnapshot.PkgEntry> packages = new ArrayList<>();
        for (Loaded l : loaded) {
            if (!l.ok()) {
                l.report().issues.forEach(i -> report.fail(i.stage, i.ruleId, i.message));
                continue;
            }
            String id = l.manifest().packageId();
            rules.addAll(l.rules());
            packages.add(new RuleSnapshot.PkgEntry(id, l.manifest().packageVersion(), trust.get(id),
                    trust.get(id + "#digest"), l.rules().size()));
        }
        return new RuleSnapshot(rules, packages, configDigest, Map.of());
    }

    /** rules/builtin: the folder on the class path (or in the working folder), else extracted once from the jar. */
    public static synchronized Path builtinPackage() {
        URL url = RulePackageLoader.class.getResource("/rules/builtin/manifest.json");
        try {
            if (builtin == null) {
                builtin = url == null ? Path.of("rules/builtin").toAbsolutePath()
                        : url.getProtocol().equals("file") ? Path.of(url.toURI()).getParent() : extract();
            }
            return builtin;
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("the built-in rule package cannot be read", e);
        }
    }

    private static Path extract() throws IOException {
        Path dir = Files.createTempDirectory("lorlato-builtin");
        List<String> names = new ArrayList<>(List.of("manifest.json"));
        for (int i = 0; i < names.size(); i++) {
            try (InputStream in = RulePackageLoader.class.getResourceAsStream("/rules/builtin/" + names.get(i))) {
                Path target = dir.resolve(names.get(i));
                // Removed on exit: folders are registered before their files, so they are deleted after them.
                Files.createDirectories(target.getParent()).toFile().deleteOnExit();
                if (in != null) Files.copy(in, target);
                target.toFile().deleteOnExit();
            }
            if (i == 0) readManifest(dir).rules().forEach(r -> names.addAll(List.of("rules/" + r.id() + ".json", "tests/" + r.id() + ".yaml")));
        }
        return dir;
    }
}
