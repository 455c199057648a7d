/*
 * Hashes a JSON tree in canonical form. Converting the tree to plain maps and lists lets
 * ORDER_MAP_ENTRIES_BY_KEYS sort the keys at every level, and the default writer adds no
 * whitespace, so documents with the same content give the same digest.
 */
package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.*;
import io.lorlato.analysis.java.SourceText;

/** Digest of canonical JSON: object keys sorted at every level, no whitespace. */
public final class CanonicalJson {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    public static String digest(JsonNode node) {
        try {
            return SourceText.sha256(MAPPER.writeValueAsBytes(MAPPER.convertValue(node, Object.class)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
