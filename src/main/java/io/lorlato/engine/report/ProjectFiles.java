package io.lorlato.engine.report;

import io.lorlato.analysis.java.SourceText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The project's files as they are now, by project-relative path. */
public record ProjectFiles(Path root) {
    public static ProjectFiles of(Path root) {
        return new ProjectFiles(root);
    }

    /** SHA-256 of the file's bytes now; null when it cannot be read. */
    public String sha256(String path) {
        try {
            return SourceText.sha256(Files.readAllBytes(root.resolve(path)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
