/*
 * Decides whether a rule package directory may be used, and at which trust level. verify runs
 * every stage inside one try, gating each on the report still being ok. It records the current
 * stage name, so an exception is reported against that stage. The payload digest is always
 * recomputed from the files, not read from the stored index, and that recomputed value is what
 * approval and signature are checked against.
 */
package io.lorlato.repository;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.*;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.runtime.*;
import io.lorlato.validation.RuleTestRunner;

import java.nio.file.*;
import java.util.*;

/**
 * Stages in order: integrity, schema + capabilities, tests, approval, signature. A draft may lack files.sha256
 * (integrity is then skipped), the approval and the signature, and passes as LOCAL_DRAFT if the policy allows
 * drafts. A revoked payload digest is rejected at the signature stage, drafts included.
 */
public final class PackageVerifier {
    public enum Trust { BUILTIN, SIGNED, LOCAL_DRAFT, LOCAL_PREVIEW, UNTRUSTED }

    public record Verification(boolean ok, Trust trust, ValidationReport report, Manifest manifest, String payloadDigest,
                               String testDigest) {}

    private final DetectorRegistry registry;
    private final RepositoryPolicy policy;

    public PackageVerifier(DetectorRegistry registry, RepositoryPolicy policy) {
        this.registry = registry;
        this.policy = policy;
    }

    public Verification verify(Path dir, TrustStore trust, boolean draft) {
        ValidationReport r = new ValidationReport();
        r.stage = "integrity";
        Manifest manifest = null;
        List<CompiledRule> rules = List.of();
        String payload = null, tests = null;
        Trust level = Trust.SIGNED;
        try {
            String index = PackageDigests.index(dir, PackageDigests.Limits.defaults());
            payload = SourceText.sha256(index);
            Path file = dir.resolve(PackageDigests.INDEX);
            // Outside draft mode a missing files.sha256 makes readString throw, which the catch
            // reports as an integrity failure; in draft mode a missing index skips the comparison.
            if ((!draft || Files.exists(file)) && !index.equals(Files.readString(file)))
                r.fail(r.stage, null, "the files differ from " + PackageDigests.INDEX + " (run rules package)");
            if (r.ok) {
                var loaded = new RulePackageLoader(new RuleCompiler(registry)).load(dir, Map.of());
                manifest = loaded.manifest();
                rules = loaded.rules();
                // The loader's report replaces the integrity report, which was ok at this point,
                // so no issue is lost.
                r = loaded.report();
            }
            if (r.ok) {
                r.stage = "tests";
                for (CompiledRule rule : rules) RuleTestRunner.test(dir, rule, r);
                // The test digest is the canonical JSON digest of all test reports, so an approval
                // holds only for the exact test results it recorded.
                tests = CanonicalJson.digest(PackageDigests.JSON.valueToTree(r.testReports));
            }
            if (r.ok) {
                String problem = envelope(dir, payload, tests, trust), revoked = trust.revoked(payload);
                r.stage = "signature";
                // Revocation is checked first and ignores draft mode. Otherwise an envelope
                // problem is downgraded to LOCAL_DRAFT only for a draft under a policy that allows
                // drafts. A problem text starting with "approval" is filed under the approval
                // stage.
                if (revoked != null) r.fail(r.stage, null, "payload " + payload + " is revoked: " + revoked);
                else if (problem != null && (!draft || !policy.allowLocalDrafts()))
                    r.fail(problem.startsWith("approval") ? "approval" : r.stage, null, problem);
                else if (problem != null) level = Trust.LOCAL_DRAFT;
            }
        } catch (Exception e) {
            r.fail(r.stage, null, e.toString());
        }
        // A failed report always yields UNTRUSTED; a passing one is SIGNED unless it was
        // downgraded to LOCAL_DRAFT.
        return new Verification(r.ok, r.ok ? level : Trust.UNTRUSTED, r, manifest, payload, tests);
    }

    /** The problem with the approval or the signature; null when both hold. */
    private static String envelope(Path dir, String payload, String tests, TrustStore trust) throws Exception {
        Path a = dir.resolve(PackageDigests.APPROVAL), s = dir.resolve(PackageDigests.SIGNATURE);
        if (!Files.exists(a)) return "approval.json missing";
        var approval = PackageDigests.JSON.readTree(a.toFile());
        // Both digests must equal the values just computed, so any file change or any change in
        // test results voids the approval.
        if (!payload.equals(approval.path("payloadDigest").asText()) || !tests.equals(approval.path("testDigest").asText()))
            return "approval.json approves another payload or other test results";
        if (!Files.exists(s)) return "signature.json missing";
        var sig = PackageDigests.JSON.readTree(s.toFile());
        // The signing key must be registered under the PUBLISHER role in the trust store.
        var key = trust.key(sig.path("keyId").asText(), "PUBLISHER");
        return key == null ? "key " + sig.path("keyId") + " is not trusted as PUBLISHER"
                : Signatures.verify(key, Envelope.signed(dir, payload), Base64.getDecoder().decode(sig.path("signature").asText()))
                ? null : "the signature does not verify";
    }
}
