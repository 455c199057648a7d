/*
 * Verifies an extension folder by collecting problems as strings; any exception ends the checks
 * and is recorded as one more problem. It reads extension.json, derives a canonical digest of it,
 * and checks that the named JAR's SHA-256 matches and is not revoked. When approval is required,
 * it also checks the security approval against that digest and its detached signature against a
 * key trusted for the approval role. The result is ok only when no problem was recorded, and M is
 * the shared mapper the other host classes import.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.repository.Signatures;
import io.lorlato.repository.TrustStore;
import io.lorlato.rules.io.CanonicalJson;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/** Checks an extension folder: descriptor, JAR digest, revocation and (when asked) the signed security approval. */
public final class ExtensionVerifier {
    static final ObjectMapper M = new ObjectMapper();
    /**
     * Each of these keys needs a non-blank value in the approval document.
     */
    static final List<String> EVIDENCE = List.of("sourceReview", "dependencyReview", "licenseCheck", "vulnerabilityScan",
            "buildProvenance", "isolation", "residualRisk");

    public record DetectorDecl(String id, String version, String description, String className) {}

    /** extension.json; digest is the canonical JSON digest of the file (jarSha256 included). */
    public record Descriptor(String id, String version, String jar, String jarSha256, String author, String trust,
                             List<DetectorDecl> detectors, String digest) {
        public String key() {
            return id + "@" + version;
        }
    }

    /** descriptor is null when extension.json cannot be read; approvedBy and keyId only with an accepted approval. */
    public record Result(Descriptor descriptor, String jarDigest, boolean ok, String approvedBy, String keyId,
                         List<String> problems) {}

    public static String jarDigest(Path jar) throws IOException {
        return SourceText.sha256(Files.readAllBytes(jar));
    }

    public static Result verify(Path dir, TrustStore trust, boolean requireApproval) {
        Descriptor d = null;
        List<String> p = new ArrayList<>();
        String jarDigest = null, approvedBy = null, keyId = null;
        try {
            ObjectNode doc = (ObjectNode) M.readTree(dir.resolve("extension.json").toFile());
            // The digest covers the document as read. The digest field is added to a deep copy, so
            // doc itself stays without it.
            d = M.convertValue(doc.deepCopy().put("digest", CanonicalJson.digest(doc)), Descriptor.class);
            if (Stream.of(d.id, d.version, d.jar, d.jarSha256, d.author, d.trust, d.detectors).anyMatch(Objects::isNull)) {
                p.add("extension.json needs id, version, jar, jarSha256, author, trust and detectors");
            }
            // When jar is missing, resolving it throws, and the exception is recorded as the
            // problem.
            jarDigest = jarDigest(dir.resolve(d.jar));
            if (!jarDigest.equals(d.jarSha256)) p.add("jarSha256 does not match the JAR (" + jarDigest + ")");
            if (trust.revoked(jarDigest) != null) p.add("revoked " + jarDigest + ": " + trust.revoked(jarDigest));
            if (requireApproval) {
                byte[] bytes = Files.readAllBytes(dir.resolve(SecurityApproval.FILE));
                JsonNode a = M.readTree(bytes), s = M.readTree(dir.resolve(SecurityApproval.SIG).toFile());
                // keyId is assigned here so the rejection message can name it, and the key lookup
                // is restricted to the approval role.
                var key = trust.key(keyId = s.path("keyId").asText(), SecurityApproval.ROLE);
                // A content problem is reported in place of the signature check. The signature is
                // verified over the approval file's raw bytes, so any reformatting of that file
                // breaks it.
                String why = problem(a, d);
                if (why != null) p.add(why);
                else if (key == null || !Signatures.verify(key, bytes, Base64.getDecoder().decode(s.path("signature").asText()))) {
                    p.add("the security approval is not signed by key " + keyId + " trusted as " + SecurityApproval.ROLE);
                } else approvedBy = a.path("approver").asText();
            }
        } catch (Exception e) {
            p.add(e.toString());
        }
        // approvedBy is set whenever the approval was accepted, even if other checks failed, and
        // keyId is returned only alongside it.
        return new Result(d, jarDigest, p.isEmpty(), approvedBy, approvedBy == null ? null : keyId, p);
    }

    /** Why an approval does not fit d: other descriptor digest, approver missing or the author, evidence missing. */
    static String problem(JsonNode a, Descriptor d) {
        String who = a.path("approver").asText("").trim();
        // Returns only the first failing check, in this order: digest mismatch, missing approver
        // or approver equal to the author ignoring case, then blank evidence.
        return !d.digest.equals(a.path("descriptorDigest").asText()) ? "the security approval is not for descriptor " + d.digest
                : who.isEmpty() || who.equalsIgnoreCase(d.author) ? "the security approver must be named and must not be the author"
                : EVIDENCE.stream().anyMatch(k -> a.path(k).asText("").isBlank()) ? "security approval needs " + EVIDENCE : null;
    }
}
