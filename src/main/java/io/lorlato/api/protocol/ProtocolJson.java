/*
 * Holds the one shared ObjectMapper for protocol messages and checks a client's protocol version
 * against the engine's.
 */
package io.lorlato.api.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import io.lorlato.engine.EngineInfo;

/** The protocol's JSON: unknown properties ignored, nulls left out, one line per value. */
public final class ProtocolJson {
    /**
     * An isX() method is not taken as a boolean property; public fields and getX() methods still
     * are.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(MapperFeature.AUTO_DETECT_IS_GETTERS)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .build();

    private ProtocolJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** Compatible when the major versions are equal. */
    public static boolean isCompatible(String clientProtocolVersion) {
        // A null version is incompatible, not an error.
        return clientProtocolVersion != null
                && major(clientProtocolVersion).equals(major(EngineInfo.protocolVersion()));
    }

    /**
     * Text before the first dot, trimmed: a client at "2.1" matches an engine at "2.0", but "10.0"
     * does not match "1.0".
     */
    private static String major(String version) {
        int dot = version.indexOf('.');
        return (dot < 0 ? version : version.substring(0, dot)).trim();
    }
}
