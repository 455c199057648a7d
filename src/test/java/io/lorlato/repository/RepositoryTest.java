/*
 * Checks how the rule repository verifies, imports, activates and rolls back copies of the
 * built-in package renamed to "team". setUp builds one UserHome under the temp directory and hands
 * the same registry, home and policy to both the rule source and the repository, so trust entries,
 * revocations and history written through one are visible to the other.
 */
package io.lorlato.repository;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.runtime.RulePackageLoader;

import java.nio.file.*;
import java.security.KeyPair;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

public class RepositoryTest {
    /** The built-in package copied as package "team" at a version. */
    public static Path copy(Path tmp, String version) throws Exception {
        Path from = RulePackageLoader.builtinPackage(), to = tmp.resolve("team-" + version);
        // Files.walk yields the root before its entries, so copying the root directory creates the
        // target and each directory exists before its files arrive; copying the same version twice
        // into one temp directory fails because the target already exists.
        for (Path p : Files.walk(from).toList()) Files.copy(p, to.resolve(from.relativize(p).toString()));
        Path m = to.resolve("manifest.json");
        // Only the first packageId and packageVersion values are rewritten, and each must be a
        // non-empty quoted string for the pattern to match.
        Files.writeString(m, Files.readString(m).replaceFirst("\"packageId\"\\s*:\\s*\"[^\"]+\"", "\"packageId\": \"team\"")
                .replaceFirst("\"packageVersion\"\\s*:\\s*\"[^\"]+\"", "\"packageVersion\": \"" + version + "\""));
        return to;
    }

    @TempDir
    Path tmp;
    UserHome home;
    RepositoryRuleSource source;
    RuleRepository repo;

    @BeforeEach
    void setUp() {
        home = new UserHome(tmp.resolve("home"));
        DetectorRegistry registry = DetectorRegistry.loadBuiltin();
        RepositoryPolicy policy = RepositoryPolicy.load(home);
        source = new RepositoryRuleSource(registry, home, policy);
        repo = new RuleRepository(home, registry, policy, source);
    }

    Path signed(String version, KeyPair key, String keyId) throws Exception {
        Path dir = copy(tmp, version);
        // The digest index is written first, the approval then records the test digest that
        // verification reports for the indexed copy, and the signature is added last.
        PackageDigests.writeIndex(dir, PackageDigests.Limits.defaults());
        Envelope.approve(dir, "team", version, "a", repo.verify(dir, true).testDigest(), null);
        Envelope.sign(dir, keyId, key.getPrivate());
        return dir;
    }

    @Test
    void integrityRevocationAndUntrustedKeys() throws Exception {
        KeyPair key = Signatures.generate();
        // One key is trusted under two ids with different roles; a trailing newline after the
        // encoded key is accepted, while the malformed "AAAA" is rejected.
        TrustStore.trust(home.trust(), "team", Signatures.encodePublic(key.getPublic()) + "\n", "qa", List.of("PUBLISHER"));
        TrustStore.trust(home.trust(), "sec", Signatures.encodePublic(key.getPublic()), "qa", List.of("SECURITY_APPROVER"));
        assertThrows(IllegalArgumentException.class, () -> TrustStore.trust(home.trust(), "x", "AAAA", "qa", List.of("PUBLISHER")));
        Path dir = signed("1.0.0", key, "team");
        assertEquals(PackageVerifier.Trust.SIGNED, repo.verify(dir, false).trust());
        // Signing again under the id that holds only SECURITY_APPROVER makes verification stop at
        // the signature stage.
        Envelope.sign(dir, "sec", key.getPrivate());
        assertEquals("signature", repo.verify(dir, false).report().stage);

        Path rule = Files.list(dir.resolve("rules")).findFirst().orElseThrow();
        // Appending a single space to one rule file is enough to fail the integrity stage and drop
        // trust to UNTRUSTED.
        Files.writeString(rule, Files.readString(rule) + " ");
        var v = repo.verify(dir, true);
        assertEquals(PackageVerifier.Trust.UNTRUSTED, v.trust());
        assertEquals("integrity", v.report().stage);

        Path draft = copy(tmp, "2.0.0");
        v = repo.verify(draft, true);
        assertEquals(PackageVerifier.Trust.LOCAL_DRAFT, v.trust());
        // Revoking the unsigned draft's payload digest turns its verification into a
        // signature-stage failure and blocks its import.
        TrustStore.revoke(home.trust(), v.payloadDigest(), "bad");
        v = repo.verify(draft, true);
        assertEquals("signature", v.report().stage);
        assertFalse(repo.importPackage(draft, true, "t").ok());
    }

    @Test
    void activationHistoryRollbackAndChanges() throws Exception {
        var project = ProjectConfigLoader.load(tmp, "P", null, false);
        List<RepositoryRuleSource.Change> changes = new ArrayList<>();
        source.addListener(changes::add);
        source.snapshot(project);
        for (String version : List.of("1.0.0", "2.0.0")) {
            var r = repo.importPackage(copy(tmp, version), true, "test");
            assertTrue(r.ok());
            assertEquals(PackageVerifier.Trust.LOCAL_DRAFT, r.verification().trust());
            assertTrue(repo.verify(r.installed().dir(), false).report().stage.equals("approval"));
            assertTrue(repo.activate(project, "team", version, "use " + version).ok);
        }
        assertFalse(repo.activate(project, "team", "9", "x").ok);
        // The team package sits at index 1 of the active list; the entry at index 0 survives every
        // rollback, as the final size of 1 shows.
        assertEquals("team@2.0.0", source.status(project).active.get(1).packageId + "@" + source.status(project).active.get(1).packageVersion);
        assertTrue(repo.rollback(project, "back").ok);
        assertEquals("1.0.0", source.status(project).active.get(1).packageVersion);
        assertTrue(repo.rollback(project, "back again").ok);
        assertFalse(repo.rollback(project, "nothing left").ok);
        assertEquals(1, source.status(project).active.size());
        String state = Files.readString(home.projects().resolve("P.json"));
        for (String reason : List.of("use 1.0.0", "use 2.0.0", "back", "back again")) assertTrue(state.contains(reason));
        // Four events means two activations and two successful rollbacks, so index 2 is the first
        // rollback; the refused activate and rollback add none.
        assertEquals(4, changes.size());
        assertFalse(changes.get(0).affectedRuleIds().isEmpty());
        assertEquals("back", changes.get(2).reason());
        // Another process shows the last recorded update.
        var u = new RepositoryRuleSource(DetectorRegistry.loadBuiltin(), home, RepositoryPolicy.load(home)).status(project).lastUpdate;
        assertEquals("APPLIED rollback: back again", u.state + " " + u.message);
    }
}
