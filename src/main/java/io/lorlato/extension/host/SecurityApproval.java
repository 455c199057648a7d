/*
 * Produces the security-approval files of an extension directory. write assembles the approval
 * JSON and refuses it when ExtensionVerifier.problem names an issue. sign then signs the bytes
 * that write left on disk, so sign must follow write, and any later edit of the JSON breaks the
 * signature.
 */
package io.lorlato.extension.host;

import io.lorlato.repository.Signatures;

import java.io.IOException;
import java.nio.file.*;
import java.security.*;
import java.util.*;

import static io.lorlato.extension.host.ExtensionVerifier.M;

/** security-approval.json: the review evidence, bound to the descriptor digest; security-approval.sig signs its bytes. */
public final class SecurityApproval {
    static final String FILE = "security-approval.json", SIG = "security-approval.sig", ROLE = "SECURITY_APPROVER";

    public static void write(Path dir, ExtensionVerifier.Descriptor d, String approver, Map<String, String> review,
                             String residualRisk) throws IOException {
        var a = M.createObjectNode().put("descriptorDigest", d.digest()).put("approver", approver);
        // Review entries are put after descriptorDigest and approver, so a review key with either
        // name replaces that field before the check runs.
        review.forEach(a::put);
        String why = ExtensionVerifier.problem(a.put("residualRisk", residualRisk), d);
        if (why != null) throw new IllegalArgumentException(why);
        M.writerWithDefaultPrettyPrinter().writeValue(dir.resolve(FILE).toFile(), a);
    }

    public static void sign(Path dir, String keyId, PrivateKey key) throws IOException, GeneralSecurityException {
        byte[] sig = Signatures.sign(key, Files.readAllBytes(dir.resolve(FILE)));
        M.writeValue(dir.resolve(SIG).toFile(), Map.of("keyId", keyId, "signature", Base64.getEncoder().encodeToString(sig)));
    }
}
