package io.lorlato.rules.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Reads a JSON or YAML document by extension, refusing other files and files over 4 MB. */
public final class SafeDocumentLoader {
    public static final long MAX_BYTES = 4L << 20;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper YAML = new YAMLMapper();

    public JsonNode load(Path file) throws IOException {
        String name = String.valueOf(file.getFileName()).toLowerCase(Locale.ROOT);
        ObjectMapper mapper = name.endsWith(".json") ? JSON
                : name.endsWith(".yaml") || name.endsWith(".yml") ? YAML : null;
        if (mapper == null) throw new IOException(file + ": only .json, .yaml and .yml documents are read");
        if (Files.size(file) > MAX_BYTES) throw new IOException(file + " is larger than " + MAX_BYTES + " bytes");
        JsonNode node = mapper.readTree(Files.readAllBytes(file));
        if (node == null || node.isMissingNode()) throw new IOException(file + " is empty");
        return node;
    }
}
