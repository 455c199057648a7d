package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.repository.Signatures;
import io.lorlato.repository.TrustStore;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

/** Checks an extension folder: descriptor, JAR digest, revocation and (when asked) the signed security approval. */
public final class ExtensionVerifier {
    static final String NAME = "[A-Za-z0-9][A-Za-z0-9._-]{0,63}";
    static final List<String> EVIDENCE = List.of("sourceReview", "dependencyReview", "licenseCheck",
            "vulnerabilityScan", "buildProvenance", "isolation");

    private ExtensionVerifier() {
    }

    public record DetectorDecl(String id, String version, String description, String className) {}

    /** extension.json; digest is the canonical JSON digest of the whole file, jarSha256 included. */
    public record Descriptor(String id, String version, String jar, String jarSha256, String author, String trust,
                             List<DetectorDecl> detectors, String digest) {
        public String key() {
            return id + "@" + version;
        }
    }

    /** descriptor is null when extension.json is unreadable or has no valid id and version. */
    public record Result(Descriptor descriptor, String jarDigest, boolean ok, String approvedBy, String keyId,
                         List<String> problems) {}

    public static String jarDigest(Path jar) throws IOException {
        return SourceText.sha256(Files.readAllBytes(jar));
    }

    public static Result verify(Path dir, TrustStore trust, boolean requireApproval) {
        dir = dir.toAbsolutePath().normalize();
        List<String> p = new ArrayList<>();
        JsonNode doc;
        String digest, jarDigest = null, approvedBy = null, keyId = null;
        try {
            doc = new SafeDocumentLoader().load(dir.resolve("extension.json"));
            digest = CanonicalJson.digest(doc);
        } catch (Exception e) {
            return new Result(null, null, false, null, null, List.of("extension.json: " + e.getMessage()));
        }
        String id = text(doc, "id", p), version = text(doc, "version", p), jar = text(doc, "jar", p);
        String sha = text(doc, "jarSha256", p), author = text(doc, "author", p), level = text(doc, "trust", p);
        boolean named = id != null && version != null && id.matches(NAME) && version.matches(NAME);
        if (!named) p.add("id and version must match " + NAME);
        if (level != null && !level.matches("TEAM|THIRD_PARTY")) p.add("trust must be TEAM or THIRD_PARTY");
        List<DetectorDecl> ds = new ArrayList<>();
        for (JsonNode d : doc.path("detectors")) {
            ds.add(new DetectorDecl(text(d, "id", p), text(d, "version", p), text(d, "description", p), text(d, "className", p)));
        }
        if (ds.isEmpty()) p.add("extension.json: detectors missing");
        if (jar != null) {
            Path file = dir.resolve(jar).normalize();
            try {
                // A regular file inside the folder, reached through no symbolic link.
                if (!file.startsWith(dir) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || !file.toRealPath().startsWith(dir.toRealPath())) p.add("jar " + jar + " is not a regular file inside " + dir);
                else if (!(jarDigest = jarDigest(file)).equals(sha)) p.add("jarSha256 does not match the JAR (" + jarDigest + ")");
            } catch (IOException e) {
                p.add("jar " + jar + ": " + e.getMessage());
            }
        }
        for (String d : new String[] {digest, jarDigest}) {
            if (d != null && trust.revoked(d) != null) p.add("revoked " + d + ": " + trust.revoked(d));
        }
        if (requireApproval) {
            int before = p.size();
            try {
                Path file = dir.resolve(SecurityApproval.FILE);
                JsonNode a = new SafeDocumentLoader().load(file), s = new ObjectMapper().readTree(dir.resolve(SecurityApproval.SIG).toFile());
                approvedBy = a.path("approver").asText("").trim();
                if (!Arrays.asList(id + "@" + version, digest, jarDigest).equals(List.of(a.path("extension").asText(),
                        a.path("descriptorDigest").asText(), a.path("jarSha256").asText()))) {
                    p.add("the security approval is not bound to this descriptor (" + digest + ") and JAR");
                }
                if (approvedBy.isEmpty() || approvedBy.equalsIgnoreCase(author)) p.add("the security approver must be named and must not be the author");
                if (a.path("residualRisk").asText("").isBlank() || EVIDENCE.stream().anyMatch(k -> a.path("review").path(k).asText("").isBlank())) {
                    p.add("security approval: review evidence " + EVIDENCE + " or residualRisk missing");
                }
                var key = trust.key(keyId = s.path("keyId").asText(), SecurityApproval.ROLE);
                if (key == null) p.add("key " + keyId + " is not trusted with role " + SecurityApproval.ROLE);
                else if (!Signatures.verify(key, Files.readAllBytes(file), Base64.getDecoder().decode(s.path("signature").asText()))) {
                    p.add("the security approval signature does not verify with key " + keyId);
                }
            } catch (Exception e) {
                p.add("security approval: " + e.getMessage());
            }
            if (p.size() > before) approvedBy = keyId = null;
        }
        Descriptor desc = named ? new Descriptor(id, version, jar, sha, author, level, List.copyOf(ds), digest) : null;
        return new Result(desc, jarDigest, p.isEmpty(), approvedBy, keyId, List.copyOf(p));
    }

    private static String text(JsonNode n, String field, List<String> problems) {
        String v = n.path(field).isValueNode() ? n.path(field).asText().trim() : "";
        if (v.isEmpty()) problems.add("extension.json: " + field + " missing");
        return v.isEmpty() ? null : v;
    }
}
