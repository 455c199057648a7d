/*
 * Front end for package management. verify and importPackage run a PackageVerifier, activate and
 * rollback edit the project's state file through change, and lock freezes the active list together
 * with payload digests. Every state-changing call ends with source.refresh, so the rule source
 * recompiles and notifies its listeners at once. importPackage only installs into the store and
 * leaves every project's active list alone.
 */
package io.lorlato.repository;

import static io.lorlato.repository.RepositoryRuleSource.*;

import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.*;

/** Verify, install (never activates), and per-project activation, rollback and lock. */
public final class RuleRepository {
    public record ImportResult(boolean ok, PackageVerifier.Verification verification, PackageStore.Installed installed) {}

    private final UserHome home;
    private final PackageVerifier verifier, checker;
    private final RepositoryRuleSource source;
    private final PackageStore store;

    public RuleRepository(UserHome home, DetectorRegistry registry, RepositoryPolicy policy, RepositoryRuleSource source) {
        this.home = home;
        this.verifier = new PackageVerifier(registry, policy);
        // Checking a package (validate, approve) is no use of it: allowLocalDrafts binds installing and using only.
        this.checker = new PackageVerifier(registry, new RepositoryPolicy(true, policy.overrides()));
        this.source = source;
        this.store = new PackageStore(home);
    }

    public PackageVerifier.Verification verify(Path dir, boolean draft) throws IOException {
        return checker.verify(dir, TrustStore.load(home.trust()), draft);
    }

    public ImportResult importPackage(Path dir, boolean draft, String source) throws IOException {
        var v = verifier.verify(dir, TrustStore.load(home.trust()), draft);
        // Only a passing verification is installed; a failed one returns its verification with a
        // null installed entry.
        return new ImportResult(v.ok(), v, v.ok() ? store.install(dir, v, source) : null);
    }

    /** Replaces an active version of the same package; the earlier activation goes on the rollback stack. */
    public ValidationReport activate(ResolvedProject project, String packageId, String packageVersion, String reason)
            throws IOException {
        // Activation is refused up front when the version is not installed or its payload is
        // revoked, leaving the state file unchanged.
        String problem = unusable(home, store.find(packageId, packageVersion), packageId, packageVersion);
        if (problem != null) return new ValidationReport().fail("activation", null, problem);
        return change(project, "activate", new Pin(packageId, packageVersion, null), reason);
    }

    public ValidationReport rollback(ResolvedProject project, String reason) throws IOException {
        return change(project, "rollback", null, reason);
    }

    public void lock(ResolvedProject project) throws IOException {
        List<Pin> pins = new ArrayList<>();
        for (Pin a : readState(stateFile(home, project.projectId())).active())
            pins.add(new Pin(a.packageId(), a.packageVersion(), store.find(a.packageId(), a.packageVersion()).payloadDigest()));
        PackageDigests.write(lockFile(project), new Lock(pins));
        source.refresh(project, "lock");
    }

    public RepositoryRuleSource ruleSource() {
        return source;
    }

    public PackageStore store() {
        return store;
    }

    private ValidationReport change(ResolvedProject project, String action, Pin pin, String reason) throws IOException {
        ValidationReport r = new ValidationReport();
        r.stage = action;
        Path file = stateFile(home, project.projectId());
        State state = readState(file);
        List<Pin> active = state.active();
        List<List<Pin>> previous = state.previous();
        // A rollback with an empty stack fails without writing the state file or refreshing.
        if (pin == null && previous.isEmpty()) return r.fail(action, null, "no earlier activation to restore");
        if (pin == null) {
            active.clear();
            // Rollback restores the newest saved list and pops it, so repeated rollbacks walk
            // further back.
            active.addAll(previous.remove(previous.size() - 1));
        } else {
            // An immutable copy of the current list is saved, then any version with the same
            // package id is swapped out. For example, active [a@1, b@1] with a@2 activated gives
            // [b@1, a@2] and pushes [a@1, b@1].
            previous.add(List.copyOf(active));
            active.removeIf(a -> a.packageId().equals(pin.packageId()));
            active.add(pin);
        }
        // History grows on both actions; status reads its last entry when no in-memory update
        // exists.
        state.history().add(new Hist(Instant.now().toString(), action, pin, reason));
        PackageDigests.write(file, state);
        source.refresh(project, reason);
        return r;
    }
}
