package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.runtime.*;
import io.lorlato.validation.RuleTestRunner;

import java.nio.file.*;
import java.security.PublicKey;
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
        String payload = null, tests = null;
        Trust level = Trust.SIGNED;
        try {
            String index = PackageDigests.index(dir, PackageDigests.Limits.defaults());
            payload = PackageDigests.sha256(index);
            if (!draft || Files.exists(dir.resolve(PackageDigests.INDEX))) integrity(r, dir.resolve(PackageDigests.INDEX), index);
            if (r.ok) {
                var loaded = new RulePackageLoader(new RuleCompiler(registry)).load(dir, Map.of());
                manifest = loaded.manifest();
                copy(loaded.report(), r, loaded.ok() ? "capabilities" : loaded.report().stage);
            }
            if (r.ok) {
                ValidationReport t = new RuleTestRunner(registry).runPackage(dir);
                copy(t, r, "tests");
                r.testReports.addAll(t.testReports);
                tests = CanonicalJson.digest(PackageDigests.JSON.valueToTree(t.testReports));
            }
            if (r.ok) {
                String[] problem = envelope(dir, payload, tests, trust);
                String revoked = trust.revoked(payload);
                r.stage = "signature";
                if (revoked != null) {
                    r.fail("signature", null, "payload " + payload + " is revoked: " + revoked);
                } else if (problem != null && (!draft || !policy.allowLocalDrafts())) {
                    r.fail(problem[0], null, problem[1] + (draft ? "; the repository policy allows no local drafts "
                            + Objects.toString(policy.problem(), "") : ""));
                } else if (problem != null) {
                    level = Trust.LOCAL_DRAFT;
                    r.issues.add(new ValidationReport.Issue(problem[0], null, "accepted as local draft: " + problem[1]));
                }
            }
        } catch (Exception e) {
            r.fail(r.stage, null, Objects.toString(e.getMessage(), e.toString()));
        }
        return new Verification(r.ok, r.ok ? level : Trust.UNTRUSTED, r, manifest, payload, tests);
    }

    private static void copy(ValidationReport from, ValidationReport to, String stage) {
        to.issues.addAll(from.issues);
        to.developmentRequests.addAll(from.developmentRequests);
        to.ok = from.ok;
        to.stage = stage == null ? "schema" : stage;
    }

    private static void integrity(ValidationReport r, Path file, String index) throws java.io.IOException {
        if (!Files.isRegularFile(file)) {
            r.fail("integrity", null, PackageDigests.INDEX + " missing (run rules package)");
            return;
        }
        Map<String, String> want = lines(Files.readString(file)), have = lines(index);
        Set<String> all = new TreeSet<>(want.keySet());
        all.addAll(have.keySet());
        for (String p : all) {
            if (!Objects.equals(want.get(p), have.get(p)))
                r.fail("integrity", null, (have.get(p) == null ? "missing file " : want.get(p) == null ? "extra file " : "changed file ") + p);
        }
        if (r.ok && !index.equals(Files.readString(file))) r.fail("integrity", null, PackageDigests.INDEX + " is not canonical (run rules package)");
    }

    private static Map<String, String> lines(String index) {
        Map<String, String> m = new HashMap<>();
        for (String line : index.split("\n")) {
            int i = line.indexOf("  ");
            if (i > 0) m.put(line.substring(i + 2), line.substring(0, i));
        }
        return m;
    }

    /** {stage, problem} of the approval and signature; null when both hold. */
    private static String[] envelope(Path dir, String payload, String tests, TrustStore trust) throws Exception {
        Path a = dir.resolve(PackageDigests.APPROVAL), s = dir.resolve(PackageDigests.SIGNATURE);
        if (!Files.isRegularFile(a)) return new String[] {"approval", "approval.json missing (run rules approve)"};
        JsonNode approval = PackageDigests.JSON.readTree(a.toFile());
        if (!payload.equals(approval.path("payloadDigest").asText()) || !tests.equals(approval.path("testDigest").asText()))
            return new String[] {"approval", "approval.json approves another payload or other test results"};
        if (!Files.isRegularFile(s)) return new String[] {"signature", "signature.json missing (run rules sign)"};
        JsonNode sig = PackageDigests.JSON.readTree(s.toFile());
        String keyId = sig.path("keyId").asText(), approvalDigest = PackageDigests.sha256(Files.readAllBytes(a));
        PublicKey key = trust.key(keyId, "PUBLISHER");
        String problem = key == null ? "signing key '" + keyId + "' is not trusted with role PUBLISHER"
                : !payload.equals(sig.path("payloadDigest").asText()) || !approvalDigest.equals(sig.path("approvalDigest").asText())
                ? "signature.json signs another payload or approval"
                : !Signatures.verify(key, Envelope.signed(payload, approvalDigest), Base64.getDecoder().decode(sig.path("signature").asText()))
                ? "the signature does not verify with key '" + keyId + "'" : null;
        return problem == null ? null : new String[] {"signature", problem};
    }
}
