package io.lorlato.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.CancelToken;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.*;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public final class AiProviders {
    private static final ObjectMapper JSON = new ObjectMapper();

    private AiProviders() {
    }

    /** "local-http": an OpenAI-compatible endpoint; a non-loopback host only with allowRemote. */
    public static AiProvider create(String provider, String url, String model, boolean allowRemote) throws AiException {
        if (!"local-http".equals(provider)) {
            throw new AiException("unknown AI provider: " + provider);
        }
        URI base;
        try {
            base = URI.create(url.endsWith("/") ? url : url + "/");
        } catch (RuntimeException e) {
            throw new AiException("invalid AI URL: " + url);
        }
        if (!List.of("http", "https").contains(String.valueOf(base.getScheme())) || base.getHost() == null
                || !allowRemote && !loopback(base.getHost())) {
            throw new AiException("refused AI URL " + url + ": only http(s) on loopback may receive incident code");
        }
        URI endpoint = base.resolve("chat/completions");
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        return new AiProvider() {
            public String model() {
                return model;
            }

            public String complete(String system, String user, CancelToken token) throws AiException {
                try {
                    String body = JSON.writeValueAsString(Map.of("model", model, "temperature", 0, "messages",
                            List.of(Map.of("role", "system", "content", system), Map.of("role", "user", "content", user))));
                    HttpResponse<String> r = http.send(HttpRequest.newBuilder(endpoint).timeout(Duration.ofMinutes(5))
                            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                            HttpResponse.BodyHandlers.ofString());
                    JsonNode content = JSON.readTree(r.body()).path("choices").path(0).path("message").path("content");
                    if (r.statusCode() == 200 && content.isTextual() && !token.isCancelled()) {
                        return content.asText();
                    }
                    throw new AiException("HTTP " + r.statusCode() + " without choices[0].message.content");
                } catch (Exception e) {
                    throw new AiException("model server " + endpoint + " failed: " + (e.getMessage() == null ? e : e.getMessage()));
                }
            }
        };
    }

    private static boolean loopback(String host) {
        String h = host.replaceAll("[\\[\\]]", "");
        try {
            // A name other than localhost is never resolved: it counts as remote.
            return h.equalsIgnoreCase("localhost") || h.matches("[0-9.]+|.*:.*") && InetAddress.getByName(h).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
