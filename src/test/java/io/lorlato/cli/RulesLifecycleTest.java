/*
 * Drives the rules commands end to end through Main.run against a temporary user home and project:
 * key generation and trust, validate, package, approve, sign, import with activation, status,
 * activate, rollback, lock, revoke and dataset evaluation. Each step asserts an exit code, so the
 * order matters: signing must come before the plain validate and import, and revoking must follow
 * the lock.
 */
package io.lorlato.cli;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.repository.PackageDigests;
import io.lorlato.repository.RepositoryTest;

import java.nio.file.*;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesLifecycleTest {
    @TempDir
    Path tmp;

    /**
     * Prefixes every call with --user-home under the temp folder, so keys, trust, policy and
     * installed packages stay inside the test.
     */
    int run(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--user-home";
        all[1] = tmp.resolve("home").toString();
        System.arraycopy(args, 0, all, 2, args.length);
        return Main.run(all);
    }

    @Test
    void keysPackageSignImportActivateRollbackLockEvaluate() throws Exception {
        String keys = tmp.resolve("K").toString(), dir = RepositoryTest.copy(tmp, "1.0.0").toString(), p = tmp.toString();
        // A key id containing a slash is refused with 64 before a valid id is generated.
        assertEquals(64, run("keys", "generate", "--out", keys, "--key-id", "no/id"));
        assertEquals(0, run("keys", "generate", "--out", keys, "--key-id", "team"));
        assertEquals(0, run("keys", "trust", keys + "/team.pub", "--key-id", "team", "--owner", "qa"));
        assertEquals(0, run("rules", "validate", dir, "--draft"));
        // Without --draft the unsigned package fails validation with 4; the later validate passes
        // once it is signed.
        assertEquals(4, run("rules", "validate", dir));
        assertEquals(0, run("rules", "package", dir));
        // A policy without drafts refuses installing one, not approving a package.
        Files.writeString(tmp.resolve("home/policy.yaml"), "allowLocalDrafts: false\n");
        assertEquals(0, run("rules", "approve", dir, "--approver", "a"));
        assertEquals(4, run("rules", "import", dir, "--draft"));
        assertEquals(0, run("rules", "sign", dir, "--key", keys + "/team.key", "--key-id", "team"));
        assertEquals(0, run("rules", "validate", dir));
        assertEquals(0, run("rules", "import", dir, "--activate", "-p", p));
        assertEquals(0, run("rules", "status", "-p", p, "--json"));
        assertEquals(0, run("rules", "activate", "team@1.0.0", "-p", p));
        assertEquals(0, run("rules", "rollback", "-p", p, "--reason", "r"));
        assertEquals(0, run("rules", "lock", "-p", p));
        // The lock file must name the payload digest computed from the package folder.
        assertTrue(Files.readString(tmp.resolve(".lorlato/rules.lock.json")).contains(PackageDigests.payloadDigest(Path.of(dir))));
        assertEquals(0, run("rules", "revoke", PackageDigests.payloadDigest(Path.of(dir)), "--reason", "r"));
        assertEquals(4, run("rules", "import", dir));
        // The installed, locked copy is revoked too: not activated, not loaded.
        assertEquals(4, run("rules", "activate", "team@1.0.0", "-p", p));
        // Opens Services on the same home to read the repository status directly: after revocation
        // only the built-in package stays active, and the last update is recorded as FAILED.
        try (Services s = new Services(tmp.resolve("home"), null)) {
            var status = s.repository.ruleSource().status(s.engine.resolveProject(tmp, null, null));
            assertEquals(List.of("lorlato-builtin"), status.active.stream().map(a -> a.packageId).toList());
            assertEquals("FAILED", status.lastUpdate.state);
        }
        Files.writeString(tmp.resolve("d.yaml"), "dataset: d\nsamples:\n- {id: a, group: g, path: src/A.java, labels: [{ruleId: SR-CORR-ARRAY-001, line: 1}],"
                + " code: 'class A { Object[] f(int v1, int v2, int v3) { return new Object[]{v1, v2, v2}; } }'}\n"
                + "- {id: b, path: src/B.java, code: 'class B {}', negative: [SR-CORR-ARRAY-001]}\n");
        assertEquals(0, run("rules", "evaluate", "--dataset", tmp.resolve("d.yaml").toString()));
        // Adding NOPE to the negative list turns a passing evaluation into exit 4.
        Files.writeString(tmp.resolve("d.yaml"), Files.readString(tmp.resolve("d.yaml")).replace("negative: [", "negative: [NOPE, "));
        assertEquals(4, run("rules", "evaluate", "--dataset", tmp.resolve("d.yaml").toString()));
    }
}
