package io.lorlato.repository;

import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.repository.RepositoryRuleSource.*;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.io.IOException;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;

/** Verify, install (never activates), and per-project activation, rollback and lock. */
public final class RuleRepository {
    public record ImportResult(boolean ok, PackageVerifier.Verification verification, PackageStore.Installed installed) {}

    private final UserHome home;
    private final PackageVerifier verifier;
    private final RepositoryRuleSource source;
    private final PackageStore store;

    public RuleRepository(UserHome home, DetectorRegistry registry, RepositoryPolicy policy, RepositoryRuleSource source) {
        this.home = home;
        this.verifier = new PackageVerifier(registry, policy);
        this.source = source;
        this.store = new PackageStore(home);
    }

    public PackageVerifier.Verification verify(Path dir, boolean draft) throws IOException {
        return verifier.verify(dir, TrustStore.load(home.trust()), draft);
    }

    public ImportResult importPackage(Path dir, boolean draft, String source) throws IOException {
        var v = verify(dir, draft);
        try {
            return v.ok() ? new ImportResult(true, v, store.install(dir, v, source)) : new ImportResult(false, v, null);
        } catch (FileAlreadyExistsException e) {
            v.report().fail("install", null, e.getFile());
            return new ImportResult(false, new PackageVerifier.Verification(false, v.trust(), v.report(), v.manifest(),
                    v.payloadDigest(), v.testDigest()), null);
        }
    }

    /** Replaces an active version of the same package; the earlier activation goes on the rollback stack. */
    public ValidationReport activate(ResolvedProject project, String packageId, String packageVersion, String reason)
            throws IOException {
        var installed = store.find(packageId, packageVersion);
        String revoked = installed == null ? null : TrustStore.load(home.trust()).revoked(installed.payloadDigest());
        if (installed == null || revoked != null) return new ValidationReport().fail("activation", null, packageId + "@"
                + packageVersion + (installed == null ? " is not installed (run rules import)" : " is revoked: " + revoked));
        return change(project, "activate", new Pin(packageId, packageVersion, null), reason);
    }

    /** Restores the activation before the last activate or rollback. */
    public ValidationReport rollback(ResolvedProject project, String reason) throws IOException {
        return change(project, "rollback", null, reason);
    }

    /** Pins the active team packages and their payload digests in .lorlato/rules.lock.json. */
    public void lock(ResolvedProject project) throws IOException {
        List<Pin> pins = new ArrayList<>();
        for (Pin a : RepositoryRuleSource.readState(RepositoryRuleSource.stateFile(home, project.projectId())).active()) {
            var i = store.find(a.packageId(), a.packageVersion());
            if (i == null) throw new IOException(a.packageId() + "@" + a.packageVersion() + " is active but not installed");
            pins.add(new Pin(i.packageId(), i.packageVersion(), i.payloadDigest()));
        }
        pins.sort(Comparator.comparing(Pin::packageId));
        PackageDigests.write(RepositoryRuleSource.lockFile(project), new Lock(pins));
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
        Path file = RepositoryRuleSource.stateFile(home, project.projectId());
        State state = RepositoryRuleSource.readState(file);
        if (pin == null && state.previous().isEmpty()) return r.fail(action, null, "no earlier activation to restore");
        if (pin == null) {
            state.active().clear();
            state.active().addAll(state.previous().remove(state.previous().size() - 1));
        } else {
            state.previous().add(List.copyOf(state.active()));
            state.active().removeIf(a -> a.packageId().equals(pin.packageId()));
            state.active().add(pin);
        }
        state.history().add(new Hist(Instant.now().toString(), action, pin == null ? null : pin.packageId(),
                pin == null ? null : pin.packageVersion(), reason));
        PackageDigests.write(file, state);
        if (Files.exists(RepositoryRuleSource.lockFile(project)))
            r.issues.add(new ValidationReport.Issue(action, null, "the project keeps its locked versions until rules lock"));
        source.refresh(project, reason);
        return r;
    }
}
