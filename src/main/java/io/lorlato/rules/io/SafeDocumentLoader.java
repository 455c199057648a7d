package io.lorlato.rules.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.nio.file.Path;

/** Reads a JSON document (.json) or else a YAML one (.yaml, .yml). */
public final class SafeDocumentLoader {
    private static final ObjectMapper JSON = new ObjectMapper(), YAML = new YAMLMapper();

    public JsonNode load(Path file) throws IOException {
        return (file.toString().endsWith(".json") ? JSON : YAML).readTree(file.toFile());
    }
}
