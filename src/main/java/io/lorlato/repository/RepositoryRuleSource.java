package io.lorlato.repository;

import io.lorlato.api.*;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.*;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.runtime.*;

import java.io.IOException;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A project's rules, a later package replacing earlier rules with the same id: built-in (unless rules.builtin is
 * false), activated team packages (exactly the locked ones when .lorlato/rules.lock.json exists), the project's
 * local packages, drafts. Compiled with the project's overrides and the team policy ("policy:"). A package that
 * does not load is skipped and reported as the last update (FAILED). Cached per project until the config, state,
 * lock or trust file or a local package changes.
 */
public final class RepositoryRuleSource {
    public record Change(String projectId, String previousDigest, String newDigest, List<String> affectedRuleIds, String reason) {}

    /** An active or locked package; payloadDigest only in lock files. */
    record Pin(String packageId, String packageVersion, String payloadDigest) {}

    record Hist(String at, String action, String packageId, String packageVersion, String reason) {}

    /** projects/<id>.json; previous is the rollback stack (last = newest). */
    record State(List<Pin> active, List<List<Pin>> previous, List<Hist> history) {
        State {
            active = active == null ? new ArrayList<>() : new ArrayList<>(active);
            previous = previous == null ? new ArrayList<>() : new ArrayList<>(previous);
            history = history == null ? new ArrayList<>() : new ArrayList<>(history);
        }
    }

    record Lock(List<Pin> packages) {}

    private record Cached(String key, RuleSnapshot snapshot) {}

    private final UserHome home;
    private final RepositoryPolicy policy;
    private final RulePackageLoader loader;
    private final PackageStore store;
    private final List<Path> drafts = new CopyOnWriteArrayList<>();
    private final List<Consumer<Change>> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Cached> cache = new HashMap<>();
    private final Map<String, RuleStatus.LastUpdate> updates = new HashMap<>();

    public RepositoryRuleSource(DetectorRegistry registry, UserHome home, RepositoryPolicy policy) {
        this.home = home;
        this.policy = policy;
        this.loader = new RulePackageLoader(new RuleCompiler(registry));
        this.store = new PackageStore(home);
    }

    public void addDraftPackages(List<Path> dirs) {
        dirs.forEach(d -> drafts.add(d.toAbsolutePath().normalize()));
    }

    public void addListener(Consumer<Change> listener) {
        listeners.add(listener);
    }

    public RuleSnapshot snapshot(ResolvedProject project) {
        return load(project, null);
    }

    /** Recompiles; listeners hear of it when the snapshot digest changed. */
    public void refresh(ResolvedProject project, String reason) {
        load(project, Objects.toString(reason, "refresh"));
    }

    public RuleStatus status(ResolvedProject project) {
        RuleSnapshot s = snapshot(project);
        RuleStatus st = new RuleStatus();
        st.projectId = project.projectId();
        st.snapshotDigest = s.digest();
        for (RuleSnapshot.PkgEntry e : s.packages()) {
            var a = new RuleStatus.ActivePackage();
            a.packageId = e.packageId;
            a.packageVersion = e.packageVersion;
            a.trust = e.trust;
            a.ruleCount = e.ruleCount;
            st.active.add(a);
        }
        for (CompiledRule r : s.rules()) {
            var x = new RuleStatus.Rule();
            var detector = r.definition().detector();
            x.id = r.id();
            x.ruleVersion = r.definition().ruleVersion();
            x.packageId = r.packageId();
            x.effectiveEnabled = r.enabled();
            x.effectiveSeverity = r.severity();
            x.detectorId = detector == null ? null : detector.id();
            x.detectorVersion = detector == null ? null : detector.version();
            x.valueSources.putAll(r.valueSources());
            st.rules.add(x);
        }
        synchronized (this) {
            st.lastUpdate = updates.get(project.projectId());
        }
        return st;
    }

    /** A null reason: the cached snapshot while its key holds. */
    private RuleSnapshot load(ResolvedProject p, String reason) {
        Change change = null;
        RuleSnapshot s;
        synchronized (this) {
            List<Path> watched = new ArrayList<>(List.of(stateFile(home, p.projectId()), lockFile(p), home.trust()));
            watched.addAll(localDirs(p));
            String key = p.configDigest() + p.rules().builtin() + RulePackageWatcher.signature(watched);
            Cached old = cache.get(p.projectId());
            if (reason == null && old != null && old.key().equals(key)) return old.snapshot();
            ValidationReport failures = new ValidationReport();
            s = build(p, failures);
            cache.put(p.projectId(), new Cached(key, s));
            if (old != null && !old.snapshot().digest().equals(s.digest()))
                change = new Change(p.projectId(), old.snapshot().digest(), s.digest(), affected(old.snapshot(), s), Objects.toString(reason, "files changed"));
            var last = updates.get(p.projectId());
            if (!failures.ok || change != null || last != null && last.state.equals("FAILED")) {
                var u = new RuleStatus.LastUpdate();
                u.at = Instant.now().toString();
                u.state = failures.ok ? "APPLIED" : "FAILED";
                u.message = !failures.ok ? String.join("; ", failures.issues.stream().map(i -> i.message).toList())
                        : change == null ? "all packages load again" : change.affectedRuleIds().size() + " rules changed: " + change.reason();
                u.report = failures.ok ? null : failures;
                updates.put(p.projectId(), u);
            }
        }
        for (Consumer<Change> l : change == null ? List.<Consumer<Change>>of() : listeners) {
            try {
                l.accept(change);
            } catch (RuntimeException e) {
                System.err.println("[lorlato] rule change listener failed: " + e);
            }
        }
        return s;
    }

    private RuleSnapshot build(ResolvedProject p, ValidationReport failures) {
        Map<Path, String[]> sources = new LinkedHashMap<>(); // dir -> {trust, payload digest or null}
        try {
            if (p.rules().builtin()) sources.put(RulePackageLoader.builtinPackage(), new String[] {"BUILTIN", null});
            TrustStore trust = TrustStore.load(home.trust());
            Path lock = lockFile(p);
            for (Pin pin : Files.exists(lock) ? PackageDigests.JSON.readValue(lock.toFile(), Lock.class).packages()
                    : readState(stateFile(home, p.projectId())).active()) {
                var i = store.find(pin.packageId(), pin.packageVersion());
                String what = pin.packageId() + "@" + pin.packageVersion(), revoked = i == null ? null : trust.revoked(i.payloadDigest());
                if (i == null) failures.fail("activation", null, what + " is active but not installed");
                else if (pin.payloadDigest() != null && !pin.payloadDigest().equals(i.payloadDigest()))
                    failures.fail("integrity", null, what + " is locked at " + pin.payloadDigest() + " but installed as " + i.payloadDigest());
                else if (revoked != null) failures.fail("signature", null, what + " is revoked: " + revoked);
                else sources.put(i.dir(), new String[] {PackageStore.source(i.dir()).trust(), i.payloadDigest()});
            }
        } catch (IOException | RuntimeException e) {
            failures.fail("activation", null, "rule packages not read: " + e.getMessage());
        }
        if (policy.problem() != null) failures.fail("policy", null, policy.problem());
        for (Path d : localDirs(p)) {
            if (policy.allowLocalDrafts()) sources.put(d, new String[] {"LOCAL_DRAFT", null});
            else failures.fail("policy", null, d + " skipped: the repository policy allows no local drafts");
        }
        Map<String, List<RuleOverride>> overrides = new HashMap<>(p.overrides());
        overrides.put("policy:", policy.overrides());
        Map<String, RulePackageLoader.Loaded> byId = new LinkedHashMap<>();
        Map<String, String> trust = new HashMap<>();
        sources.forEach((dir, t) -> {
            try {
                var l = loader.load(dir, overrides);
                if (!l.ok()) {
                    failures.fail(l.report().stage, null, "package " + dir + " did not load and is skipped");
                    failures.issues.addAll(l.report().issues);
                    return;
                }
                String id = l.manifest().packageId();
                byId.remove(id);
                byId.put(id, l);
                trust.put(id, t[0]);
                trust.put(id + "#digest", t[1] != null ? t[1] : CanonicalJson.digest(PackageDigests.JSON.valueToTree(
                        PackageDigests.compute(dir, PackageDigests.Limits.defaults()))));
            } catch (IOException | RuntimeException e) {
                failures.fail("schema", null, "package " + dir + " skipped: " + e.getMessage());
            }
        });
        List<RulePackageLoader.Loaded> loaded = new ArrayList<>(byId.values());
        Set<String> seen = new HashSet<>();
        for (int i = loaded.size() - 1; i >= 0; i--) {
            var l = loaded.get(i);
            loaded.set(i, new RulePackageLoader.Loaded(true, l.report(), l.manifest(),
                    l.rules().stream().filter(r -> seen.add(r.id())).toList(), l.dir()));
        }
        RuleSnapshot s = RulePackageLoader.snapshot(loaded, trust, p.configDigest(), failures);
        return new RuleSnapshot(s.rules(), s.packages(), s.configDigest(), Map.of("policy:", policy.overrides()));
    }

    private List<Path> localDirs(ResolvedProject p) {
        List<Path> out = new ArrayList<>(p.rules().localPackages().stream().map(d -> p.root().resolve(d).normalize()).toList());
        out.addAll(drafts);
        return out;
    }

    /** Rules added, removed, or changed in package, version, enabled, severity or parameters. */
    private static List<String> affected(RuleSnapshot a, RuleSnapshot b) {
        Map<String, String> x = values(a), y = values(b);
        Set<String> out = new TreeSet<>(y.keySet());
        out.addAll(x.keySet());
        out.removeIf(id -> Objects.equals(x.get(id), y.get(id)));
        return new ArrayList<>(out);
    }

    private static Map<String, String> values(RuleSnapshot s) {
        Map<String, String> m = new HashMap<>();
        s.rules().forEach(r -> m.put(r.id(), r.packageId() + "@" + r.packageVersion() + "/" + r.definition().ruleVersion()
                + "/" + r.enabled() + "/" + r.severity() + "/" + new TreeMap<>(r.parameters())));
        return m;
    }

    static Path stateFile(UserHome home, String projectId) {
        return home.projects().resolve(projectId.replaceAll("[^\\w.-]", "_") + ".json");
    }

    static Path lockFile(ResolvedProject p) {
        return p.root().resolve(".lorlato/rules.lock.json");
    }

    static State readState(Path file) throws IOException {
        return Files.exists(file) ? PackageDigests.JSON.readValue(file.toFile(), State.class) : new State(null, null, null);
    }
}
