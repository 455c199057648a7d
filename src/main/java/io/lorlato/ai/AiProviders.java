/*
 * Builds an AiProvider that posts a system and a user message as JSON to an OpenAI-compatible chat
 * endpoint and returns the first choice's message text. create fixes the endpoint and applies the
 * host check once; each complete call opens a new HttpClient and reuses one ObjectMapper.
 */
package io.lorlato.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.CancelToken;

import java.net.URI;
import java.net.http.*;
import java.util.*;

public final class AiProviders {
    /** "local-http": an OpenAI-compatible endpoint; a non-loopback host only with allowRemote. */
    public static AiProvider create(String provider, String url, String model, boolean allowRemote) throws AiException {
        URI endpoint = URI.create(url.replaceFirst("/*$", "/chat/completions"));
        // Any provider but local-http is refused even with allowRemote. A URI without a host gives
        // "null", which fails the loopback pattern.
        if (!provider.equals("local-http") || !allowRemote && !("" + endpoint.getHost()).matches("(?i)localhost|127(\\.\\d+){3}|\\[::1]"))
            throw new AiException("refused: " + provider + " at " + url + " (only local-http on loopback)");
        var json = new ObjectMapper();
        return new AiProvider() {
            public String model() {
                return model;
            }

            public String complete(String system, String user, CancelToken token) throws AiException {
                try {
                    var r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(endpoint).header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(Map.of("model", model, "temperature", 0,
                                    "messages", List.of(Map.of("role", "system", "content", system), Map.of("role", "user", "content", user))))))
                            .build(), HttpResponse.BodyHandlers.ofString());
                    var content = json.readTree(r.body()).path("choices").path(0).path("message").path("content");
                    if (!content.isTextual())
                        throw new IllegalStateException("HTTP " + r.statusCode() + ", no choices[0].message.content");
                    return content.asText();
                } catch (Exception e) {
                    // Any failure, including an error reply without content, becomes an
                    // AiException naming the endpoint.
                    throw new AiException("model server " + endpoint + " failed: " + e);
                }
            }
        };
    }
}
