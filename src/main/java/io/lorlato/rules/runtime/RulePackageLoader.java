/*
 * Loads a rule package folder: it reads manifest.json, then each listed rules/<id>.json, and
 * compiles every rule through the shared RuleCompiler into one ValidationReport. A package hands
 * out its rules only when that report is ok. snapshot merges the loaded packages into a
 * RuleSnapshot. builtinPackage copies the built-in package from the class path into a temporary
 * folder once and caches its location in a static field.
 */
package io.lorlato.rules.runtime;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.compile.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

/** Reads and compiles a rule package folder: manifest.json and rules/<id>.json. */
public final class RulePackageLoader {
    // Keys the format does not define are left unread.
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * Holds the folder of the extracted built-in package; builtinPackage sets it while holding the
     * class lock.
     */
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
            // Only the first missing field among packageId, packageVersion and rules is reported,
            // and no rule is compiled then.
            String missing = m.packageId() == null ? "packageId" : m.packageVersion() == null ? "packageVersion"
                    : m.rules() == null ? "rules" : null;
            if (missing != null) report.fail("schema", null, "manifest.json: " + missing + " is required");
            else for (Manifest.RuleRef ref : m.rules()) {
                // compile returns null for a failed rule after adding its issues to the report,
                // and the list is handed out only when report.ok holds.
                rules.add(compiler.compile(readRule(dir, ref.id()), m.packageId(), m.packageVersion(), overrides, report));
            }
        } catch (IOException e) {
            // A manifest or rule file that cannot be read or parsed ends the loop at that point
            // and is recorded as a schema issue with no rule id.
            report.fail("schema", null, e.toString());
        }
        if (report.ok) report.stage = "capabilities";
        return new Loaded(report.ok, report, m, report.ok ? rules : List.of(), dir);
    }

    public static Manifest readManifest(Path dir) throws IOException {
        return MAPPER.readValue(dir.resolve("manifest.json").toFile(), Manifest.class);
    }

    public static RuleDefinition readRule(Path dir, String id) throws IOException {
        return MAPPER.readValue(dir.resolve("rules/" + id + ".json").toFile(), RuleDefinition.class);
    }

    /** Packages that did not load are left out, their issues copied into the report. */
    public static RuleSnapshot snapshot(List<Loaded> loaded, Map<String, String> trust, String configDigest,
                                        ValidationReport report) {
        List<CompiledRule> rules = new ArrayList<>();
        List<RuleSnapshot.PkgEntry> packages = new ArrayList<>();
        for (Loaded l : loaded) {
            // Issues are copied with their own stage and rule id, so a failed package shows up in
            // the combined report but adds no rules.
            if (!l.ok()) l.report().issues.forEach(i -> report.fail(i.stage, i.ruleId, i.message));
            else {
                String id = l.manifest().packageId();
                rules.addAll(l.rules());
                // The trust map is keyed by package id for the trust value and by id plus
                // "#digest" for the digest, and a missing key gives null.
                packages.add(new RuleSnapshot.PkgEntry(id, l.manifest().packageVersion(), trust.get(id),
                        trust.get(id + "#digest"), l.rules().size()));
            }
        }
        return new RuleSnapshot(rules, packages, configDigest, Map.of());
    }

    /** rules/builtin of the class path (the jar), extracted once into a temporary folder removed on exit. */
    public static synchronized Path builtinPackage() {
        try {
            if (builtin == null) {
                Path dir = Files.createTempDirectory("lorlato-builtin");
                // names grows during the loop: once the manifest at index 0 is copied, each rule
                // adds its rule file and its test file, and the loop then visits those.
                List<String> names = new ArrayList<>(List.of("manifest.json"));
                for (int i = 0; i < names.size(); i++) {
                    Path target = dir.resolve(names.get(i));
                    // Folders are registered before their files, so they are deleted after them.
                    Files.createDirectories(target.getParent()).toFile().deleteOnExit();
                    try (InputStream in = RulePackageLoader.class.getResourceAsStream("/rules/builtin/" + names.get(i))) {
                        Files.copy(in, target);
                    }
                    target.toFile().deleteOnExit();
                    // The manifest is read back from the extracted copy, so only the rules it
                    // lists are extracted.
                    if (i == 0) readManifest(dir).rules().forEach(r -> names.addAll(List.of("rules/" + r.id() + ".json", "tests/" + r.id() + ".yaml")));
                }
                builtin = dir;
            }
            return builtin;
        } catch (IOException e) {
            // On failure builtin stays null, so a later call starts a new extraction, and the
            // files already copied remain until exit.
            throw new UncheckedIOException(e);
        }
    }
}
