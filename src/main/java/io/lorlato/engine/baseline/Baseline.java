package io.lorlato.engine.baseline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.engine.snapshot.SourceCollector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

/** {@code .lorlato/baseline.json}: the accepted findings, by fingerprint. */
public final class Baseline {
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private Baseline() {
    }

    record Entry(String fingerprint, String ruleId, String path) {}

    record Data(String engineVersion, List<Entry> findings) {}

    /** The recorded fingerprints, or null when there is no baseline file. */
    public static Set<String> fingerprints(Path file) throws IOException {
        return Files.isRegularFile(file) ? entries(file).stream().map(Entry::fingerprint).collect(Collectors.toSet()) : null;
    }

    public static void write(Path file, List<Finding> findings, String engineVersion) throws IOException {
        store(file, new ArrayList<>(), findings, engineVersion);
    }

    /**
     * Replaces the entries the review covered with its effective, unmerged findings. Entries of paths
     * outside the request's paths and of rules left out by onlyRules are kept; an SVN-mode review sees
     * only changed code, so it cannot show an old entry gone and keeps them all.
     */
    public static void update(Path file, ReviewResult result, ReviewRequest request) throws IOException {
        Path root = file.toAbsolutePath().getParent().getParent();
        List<String> paths = request.paths == null ? List.of() : request.paths.stream()
                .map(q -> SourceCollector.rel(root, root.resolve(q).normalize())).toList();
        List<Entry> kept = new ArrayList<>(Files.isRegularFile(file) ? entries(file) : List.of());
        kept.removeIf(e -> (result.mode == null || result.mode == ReviewMode.SINGLE)
                && (paths.isEmpty() || paths.stream().anyMatch(q -> q.isEmpty() || (e.path() + "/").startsWith(q + "/")))
                && (request.onlyRules == null || request.onlyRules.contains(e.ruleId())));
        store(file, kept, result.findings.stream().filter(f -> f.effective && f.mergedInto == null).toList(), result.engineVersion);
    }

    private static List<Entry> entries(Path file) throws IOException {
        return JSON.readValue(file.toFile(), Data.class).findings();
    }

    private static void store(Path file, List<Entry> entries, List<Finding> findings, String engineVersion) throws IOException {
        findings.forEach(f -> entries.add(new Entry(f.fingerprint, f.ruleId, f.path)));
        Map<String, Entry> unique = new TreeMap<>();
        entries.forEach(e -> unique.putIfAbsent(e.fingerprint(), e));
        Files.createDirectories(file.toAbsolutePath().getParent());
        JSON.writeValue(file.toFile(), new Data(engineVersion, List.copyOf(unique.values())));
    }
}
