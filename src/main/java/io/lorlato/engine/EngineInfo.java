package io.lorlato.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Engine version (from the build) and the protocol version it speaks. */
public final class EngineInfo {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = EngineInfo.class.getResourceAsStream("/io/lorlato/lorlato.properties")) {
            if (in != null) {
                PROPS.load(in);
            }
        } catch (IOException ignored) {
            // the defaults below stand
        }
    }

    private EngineInfo() {
    }

    public static String version() {
        return PROPS.getProperty("version", "dev");
    }

    public static String protocolVersion() {
        return PROPS.getProperty("protocol", "1.0");
    }
}
