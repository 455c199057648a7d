/*
 * Writes the publisher files of a rule package directory, which PackageVerifier checks later.
 * approve must run after the index is written, because it records that index's digest. sign must
 * run after approve, because the signed bytes include the digest of approval.json as it sits on
 * disk, so re-approving needs a new signature.
 */
package io.lorlato.repository;

import io.lorlato.analysis.java.SourceText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.Base64;

/** approval.json (bound to the payload and test digests) and signature.json (Ed25519 over the payload and approval digests). */
public final class Envelope {
    record Approval(String packageId, String packageVersion, String payloadDigest, String testDigest, String approver,
                    String notes, String at) {}

    record Signed(String keyId, String signature) {}

    public static void approve(Path dir, String packageId, String packageVersion, String approver, String testDigest,
                               String notes) throws IOException {
        PackageDigests.write(dir.resolve(PackageDigests.APPROVAL), new Approval(packageId, packageVersion,
                PackageDigests.payloadDigest(dir), testDigest, approver, notes, Instant.now().toString()));
    }

    public static void sign(Path dir, String keyId, PrivateKey key) throws IOException, GeneralSecurityException {
        PackageDigests.write(dir.resolve(PackageDigests.SIGNATURE), new Signed(keyId,
                Base64.getEncoder().encodeToString(Signatures.sign(key, signed(dir, PackageDigests.payloadDigest(dir))))));
    }

    /**
     * The message is the payload digest, a newline, then the sha256 of approval.json's raw bytes;
     * PackageVerifier rebuilds it the same way to verify.
     */
    static byte[] signed(Path dir, String payloadDigest) throws IOException {
        return (payloadDigest + "\n" + SourceText.sha256(Files.readAllBytes(dir.resolve(PackageDigests.APPROVAL))))
                .getBytes(StandardCharsets.UTF_8);
    }
}
