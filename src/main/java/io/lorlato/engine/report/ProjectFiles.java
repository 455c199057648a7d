package io.lorlato.engine.report;

import io.lorlato.analysis.java.SourceText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The project's files as they are now, by project-relative path. */
public final class ProjectFiles {
    private final Path root;

    private ProjectFiles(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static ProjectFiles of(Path root) {
        return new ProjectFiles(root);
    }

    /** SHA-256 of the file's bytes now; null when it is missing, unreadable or outside the root. */
    public String sha256(String path) {
        try {
            Path p = root.resolve(path).normalize();
            return p.startsWith(root) && Files.isRegularFile(p) ? SourceText.sha256(Files.readAllBytes(p)) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
