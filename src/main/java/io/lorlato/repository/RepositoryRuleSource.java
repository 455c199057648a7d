/*
 * Builds and caches per-project rule snapshots and announces when they change. snapshot and
 * refresh both go through the synchronized load, which calls build, swaps the result into last,
 * diffs it against the previous snapshot and notifies listeners. status reports on a freshly built
 * snapshot. RuleRepository writes the state and lock files read here and calls refresh after each
 * change. A project's first snapshot has nothing to compare against, so it never counts as a
 * change.
 */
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.*;

/**
 * A project's rules, a later package replacing earlier rules with the same id: built-in (unless rules.builtin is
 * false), activated team packages (exactly the locked ones when .lorlato/rules.lock.json exists), local packages
 * and drafts, compiled with the project's overrides and the team policy ("policy:"). A package that does not load
 * or whose payload is revoked is skipped (last update FAILED). Each call compiles afresh; a new snapshot digest
 * is a Change.
 */
public final class RepositoryRuleSource {
    public record Change(String projectId, String previousDigest, String newDigest, List<String> affectedRuleIds, String reason) {}

    /** An active or locked package; payloadDigest only in lock files. */
    record Pin(String packageId, String packageVersion, String payloadDigest) {}

    record Hist(String at, String action, Pin pin, String reason) {}

    /** projects/<id>.json; previous is the rollback stack (last = newest). */
    record State(List<Pin> active, List<List<Pin>> previous, List<Hist> history) {}

    record Lock(List<Pin> packages) {}

    private final UserHome home;
    private final RepositoryPolicy policy;
    private final RulePackageLoader loader;
    private final PackageStore store;
    /**
     * Extra draft package directories, loaded after the project's local packages whenever drafts
     * are allowed.
     */
    private final List<Path> drafts = new ArrayList<>();
    private final List<Consumer<Change>> listeners = new ArrayList<>();
    /**
     * Latest snapshot per project id, the baseline that load diffs against; guarded by load's
     * lock.
     */
    private final Map<String, RuleSnapshot> last = new HashMap<>();
    /**
     * Latest in-memory update outcome per project; status falls back to the state file when there
     * is none.
     */
    private final Map<String, RuleStatus.LastUpdate> updates = new ConcurrentHashMap<>();

    public RepositoryRuleSource(DetectorRegistry registry, UserHome home, RepositoryPolicy policy) {
        this.home = home;
        this.policy = policy;
        this.loader = new RulePackageLoader(new RuleCompiler(registry));
        this.store = new PackageStore(home);
    }

    public void addDraftPackages(List<Path> dirs) {
        drafts.addAll(dirs);
    }

    public void addListener(Consumer<Change> listener) {
        listeners.add(listener);
    }

    public RuleSnapshot snapshot(ResolvedProject project) {
        return load(project, "files changed");
    }

    public void refresh(ResolvedProject project, String reason) {
        load(project, reason);
    }

    public RuleStatus status(ResolvedProject project) {
        // status recompiles, so the call itself can record an update or notify listeners when the
        // rules changed since the last build.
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
        st.lastUpdate = updates.get(project.projectId());
        // Until this instance records a change or failure, the last activation or rollback in the
        // state file stands in.
        if (st.lastUpdate == null) st.lastUpdate = recorded(project.projectId());
        return st;
    }

    /** The project's last activation or rollback in its state file, as APPLIED; null when there is none. */
    private RuleStatus.LastUpdate recorded(String projectId) {
        try {
            List<Hist> h = readState(stateFile(home, projectId)).history();
            if (h.isEmpty()) return null;
            Hist x = h.get(h.size() - 1);
            var u = new RuleStatus.LastUpdate();
            u.at = x.at();
            u.state = "APPLIED";
            u.message = x.action() + (x.pin() == null ? "" : " " + x.pin().packageId() + "@" + x.pin().packageVersion())
                    + ": " + x.reason();
            return u;
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized RuleSnapshot load(ResolvedProject p, String reason) {
        ValidationReport failures = new ValidationReport();
        RuleSnapshot s = build(p, failures), old = last.put(p.projectId(), s);
        Change change = old == null || old.digest().equals(s.digest()) ? null
                : new Change(p.projectId(), old.digest(), s.digest(), affected(old, s), reason);
        // An update is recorded on a change or on any failure. Failure decides the state, so a
        // build that both changed and partly failed is FAILED with the issues as its message. An
        // unchanged, clean build leaves the previous update in place.
        if (change != null || !failures.ok) {
            var u = new RuleStatus.LastUpdate();
            u.at = Instant.now().toString();
            u.state = failures.ok ? "APPLIED" : "FAILED";
            u.message = failures.ok ? change.affectedRuleIds().size() + " rules changed: " + reason : failures.issues.toString();
            u.report = failures.ok ? null : failures;
            updates.put(p.projectId(), u);
        }
        // Listeners run on the caller's thread while load's lock is held, after the update has
        // been recorded.
        if (change != null) for (Consumer<Change> l : listeners) l.accept(change);
        return s;
    }

    private RuleSnapshot build(ResolvedProject p, ValidationReport failures) {
        // Insertion order is load order: built-in, then activated or locked packages, then local
        // packages, then drafts. A directory listed twice keeps its first position.
        Map<Path, String> sources = new LinkedHashMap<>(); // dir -> trust
        List<RulePackageLoader.Loaded> loaded = new ArrayList<>();
        Map<String, String> trust = new HashMap<>();
        // Copying p.overrides() keeps the project's map untouched while the policy entry is added.
        Map<String, List<RuleOverride>> overrides = new HashMap<>(p.overrides());
        overrides.put("policy:", policy.overrides());
        try {
            if (p.rules().builtin()) sources.put(RulePackageLoader.builtinPackage(), "BUILTIN");
            Path lock = lockFile(p);
            // When a lock file is present, it replaces the state file's active list entirely, so
            // only the locked versions are loaded.
            for (Pin pin : Files.exists(lock) ? PackageDigests.JSON.readValue(lock.toFile(), Lock.class).packages()
                    : readState(stateFile(home, p.projectId())).active()) {
                var i = store.find(pin.packageId(), pin.packageVersion());
                String problem = unusable(home, i, pin.packageId(), pin.packageVersion());
                // An unusable pin is reported as a failure and skipped; the remaining packages
                // still load.
                if (problem != null) failures.fail("activation", null, problem);
                else sources.put(i.dir(), PackageStore.source(i.dir()).trust());
            }
            if (policy.allowLocalDrafts())
                Stream.concat(p.rules().localPackages().stream().map(p.root()::resolve), drafts.stream()).forEach(d -> sources.put(d, "LOCAL_DRAFT"));
            for (var e : sources.entrySet()) {
                var l = loader.load(e.getKey(), overrides);
                loaded.add(l);
                // A package that failed to load adds no trust entry, but its result still reaches
                // the snapshot through loaded.
                if (!l.ok()) continue;
                trust.put(l.manifest().packageId(), e.getValue());
                // Beside each package's trust, a "#digest" key holds the canonical digest of its
                // per-file digest map, passed to the snapshot with the trust levels.
                trust.put(l.manifest().packageId() + "#digest", CanonicalJson.digest(PackageDigests.JSON.valueToTree(
                        PackageDigests.compute(e.getKey(), PackageDigests.Limits.defaults()))));
            }
        } catch (IOException e) {
            // An I/O error stops collecting sources, but a snapshot is still built from whatever
            // loaded before it.
            failures.fail("activation", null, e.toString());
        }
        RuleSnapshot s = RulePackageLoader.snapshot(loaded, trust, p.configDigest(), failures);
        // The merge function (a, b) -> b keeps the last rule for each id at the first occurrence's
        // position, so a later package's rule replaces an earlier one in place.
        return new RuleSnapshot(new ArrayList<>(s.rules().stream().collect(Collectors.toMap(CompiledRule::id, r -> r, (a, b) -> b,
                LinkedHashMap::new)).values()), s.packages(), s.configDigest(), Map.of("policy:", policy.overrides()));
    }

    /** Rules added, removed, or changed in package, version, enabled, severity or parameters. */
    private static List<String> affected(RuleSnapshot a, RuleSnapshot b) {
        Map<String, List<Object>> x = values(a), y = values(b);
        // Ids from both snapshots are sorted; an id present in only one side compares against null
        // and so counts as affected.
        return Stream.concat(x.keySet().stream(), y.keySet().stream()).distinct().sorted()
                .filter(id -> !Objects.equals(x.get(id), y.get(id))).toList();
    }

    private static Map<String, List<Object>> values(RuleSnapshot s) {
        // Arrays.asList accepts null elements, which List.of would reject. Ids are unique here
        // because build already merged duplicates, and toMap would throw otherwise.
        return s.rules().stream().collect(Collectors.toMap(CompiledRule::id, r -> Arrays.asList(r.packageId(), r.packageVersion(),
                r.definition().ruleVersion(), r.enabled(), r.severity(), r.parameters())));
    }

    /** Why an activated package cannot be used (not installed, or its payload revoked), else null. */
    static String unusable(UserHome home, PackageStore.Installed i, String packageId, String packageVersion) throws IOException {
        if (i == null) return packageId + "@" + packageVersion + " is not installed";
        // The trust store is loaded fresh on each call, so a new revocation takes effect at the
        // next snapshot.
        String reason = TrustStore.load(home.trust()).revoked(i.payloadDigest());
        return reason == null ? null : packageId + "@" + packageVersion + ": payload " + i.payloadDigest() + " is revoked: " + reason;
    }

    static Path stateFile(UserHome home, String projectId) {
        return home.projects().resolve(projectId + ".json");
    }

    static Path lockFile(ResolvedProject p) {
        return p.root().resolve(".lorlato/rules.lock.json");
    }

    static State readState(Path file) throws IOException {
        // A missing state file reads as empty mutable lists, which RuleRepository.change edits in
        // place.
        return Files.exists(file) ? PackageDigests.JSON.readValue(file.toFile(), State.class)
                : new State(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }
}
