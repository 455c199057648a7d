package io.lorlato.extension.host;

import io.lorlato.repository.UserHome;
import io.lorlato.rules.io.SafeDocumentLoader;

/** home/extension-policy.yaml; a missing or unreadable file or key is false: extensions stay off. */
public record ExtensionPolicy(boolean enabled, boolean requireOsSandbox) {
    public static ExtensionPolicy load(UserHome home) {
        try {
            var n = new SafeDocumentLoader().load(home.policy("extension-policy.yaml"));
            return new ExtensionPolicy(n.path("enabled").asBoolean(), n.path("requireOsSandbox").asBoolean());
        } catch (Exception e) {
            return new ExtensionPolicy(false, false);
        }
    }
}
