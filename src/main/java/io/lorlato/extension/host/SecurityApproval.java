package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.repository.Signatures;

import java.io.IOException;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;

/** security-approval.json: the review evidence, bound to the descriptor digest; security-approval.sig signs its bytes. */
public final class SecurityApproval {
    public static final String FILE = "security-approval.json", SIG = "security-approval.sig", ROLE = "SECURITY_APPROVER";
    private static final ObjectMapper M = new ObjectMapper();

    private SecurityApproval() {
    }

    public static void write(Path dir, ExtensionVerifier.Descriptor d, String approver, Map<String, String> review,
                             String residualRisk) throws IOException {
        if (approver.isBlank() || approver.trim().equalsIgnoreCase(d.author())) {
            throw new IllegalArgumentException("the security approver must be named and must not be the author");
        }
        ObjectNode a = M.createObjectNode().put("extension", d.key()).put("descriptorDigest", d.digest())
                .put("jarSha256", d.jarSha256()).put("approver", approver.trim()), r = a.putObject("review");
        for (String k : ExtensionVerifier.EVIDENCE) {
            if (review.getOrDefault(k, "").isBlank()) throw new IllegalArgumentException("review evidence missing: " + k);
            r.put(k, review.get(k));
        }
        if (residualRisk.isBlank()) throw new IllegalArgumentException("residual risk missing");
        a.put("residualRisk", residualRisk).put("at", Instant.now().toString());
        Files.write(dir.resolve(FILE), M.writerWithDefaultPrettyPrinter().writeValueAsBytes(a));
    }

    public static void sign(Path dir, String keyId, PrivateKey key) throws IOException, GeneralSecurityException {
        byte[] sig = Signatures.sign(key, Files.readAllBytes(dir.resolve(FILE)));
        Files.write(dir.resolve(SIG), M.writeValueAsBytes(Map.of("keyId", keyId, "signature", Base64.getEncoder().encodeToString(sig))));
    }
}
