package io.lorlato.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.Base64;

/** approval.json (bound to the payload and test digests) and signature.json (Ed25519 over both digests). */
public final class Envelope {
    record Approval(String packageId, String packageVersion, String payloadDigest, String testDigest, String approver,
                    String notes, String at) {}

    record Signed(String keyId, String payloadDigest, String approvalDigest, String signature) {}

    /** A new approval voids an earlier signature, so signature.json is removed. */
    public static void approve(Path dir, String packageId, String packageVersion, String approver, String testDigest,
                               String notes) throws IOException {
        PackageDigests.write(dir.resolve(PackageDigests.APPROVAL), new Approval(packageId, packageVersion,
                PackageDigests.payloadDigest(dir), testDigest, approver, notes, Instant.now().toString()));
        Files.deleteIfExists(dir.resolve(PackageDigests.SIGNATURE));
    }

    public static void sign(Path dir, String keyId, PrivateKey key) throws IOException, GeneralSecurityException {
        String payload = PackageDigests.payloadDigest(dir);
        Path approval = dir.resolve(PackageDigests.APPROVAL);
        if (!Files.isRegularFile(approval) || !payload.equals(PackageDigests.JSON.readTree(approval.toFile()).path("payloadDigest").asText()))
            throw new IOException("approval.json is missing or approves another payload (run rules approve)");
        String approvalDigest = PackageDigests.sha256(Files.readAllBytes(approval));
        PackageDigests.write(dir.resolve(PackageDigests.SIGNATURE), new Signed(keyId, payload, approvalDigest,
                Base64.getEncoder().encodeToString(Signatures.sign(key, signed(payload, approvalDigest)))));
    }

    /** The signed bytes: "payloadDigest\napprovalDigest". */
    static byte[] signed(String payloadDigest, String approvalDigest) {
        return (payloadDigest + "\n" + approvalDigest).getBytes(StandardCharsets.UTF_8);
    }
}
