package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.*;

/** home/extension-policy.yaml; a missing file or key is false: extensions stay off, THIRD_PARTY ones even when enabled. */
public record ExtensionPolicy(boolean enabled, boolean requireOsSandbox, boolean allowThirdParty) {
    public static final String FILE = "extension-policy.yaml";

    /** An unreadable policy file is an IllegalArgumentException, not a silent default. */
    public static ExtensionPolicy load(UserHome home) {
        Path file = home.policy(FILE);
        if (!Files.exists(file)) return new ExtensionPolicy(false, false, false);
        try {
            JsonNode n = new SafeDocumentLoader().load(file);
            return new ExtensionPolicy(n.path("enabled").asBoolean(), n.path("requireOsSandbox").asBoolean(), n.path("allowThirdParty").asBoolean());
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid " + file + ": " + e.getMessage(), e);
        }
    }
}
