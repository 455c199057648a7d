package io.lorlato.engine.baseline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.engine.EngineInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** {@code .lorlato/baseline.json}: the accepted findings, by fingerprint. */
public final class Baseline {
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private Baseline() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Entry(String fingerprint, String ruleId, String path) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Data(String engineVersion, List<Entry> findings) {}

    /** The recorded fingerprints, or null when there is no baseline file. */
    public static Set<String> fingerprints(Path file) throws IOException {
        return Files.isRegularFile(file)
                ? entries(file).stream().map(Entry::fingerprint).collect(Collectors.toSet()) : null;
    }

    public static void write(Path file, List<Finding> findings, String engineVersion) throws IOException {
        store(file, findings.stream().map(f -> new Entry(f.fingerprint, f.ruleId, f.path)).toList(), engineVersion);
    }

    /**
     * Replaces the entries the review covered with its effective, unmerged findings. Entries of paths
     * outside the request's paths and of rules left out by onlyRules are kept; an SVN-mode review sees
     * only changed code, so it cannot show an old entry gone and keeps them all.
     */
    public static void update(Path file, ReviewResult result, ReviewRequest request) throws IOException {
        List<Entry> all = new ArrayList<>();
        List<String> paths = request.paths == null ? List.of() : request.paths;
        if (Files.isRegularFile(file)) {
            for (Entry e : entries(file)) {
                if ((result.mode != null && result.mode != ReviewMode.SINGLE) || (!paths.isEmpty() && outside(e.path(), paths))
                        || (request.onlyRules != null && !request.onlyRules.contains(e.ruleId()))) {
                    all.add(e);
                }
            }
        }
        result.findings.stream().filter(f -> f.effective && f.mergedInto == null)
                .forEach(f -> all.add(new Entry(f.fingerprint, f.ruleId, f.path)));
        store(file, all, result.engineVersion == null ? EngineInfo.version() : result.engineVersion);
    }

    private static boolean outside(String path, List<String> paths) {
        for (String p : paths) {
            String q = p.replace('\\', '/').replaceAll("^(\\./)+", "").replaceAll("/+$", "");
            if (q.isEmpty() || q.equals(".") || path.equals(q) || path.startsWith(q + "/")) {
                return false;
            }
        }
        return true;
    }

    private static List<Entry> entries(Path file) throws IOException {
        List<Entry> l = JSON.readValue(file.toFile(), Data.class).findings();
        return l == null ? List.of() : l;
    }

    private static void store(Path file, List<Entry> entries, String engineVersion) throws IOException {
        Map<String, Entry> unique = new LinkedHashMap<>();
        entries.forEach(e -> unique.putIfAbsent(e.fingerprint(), e));
        List<Entry> sorted = unique.values().stream().sorted(Comparator.comparing((Entry e) -> String.valueOf(e.path()))
                .thenComparing(e -> String.valueOf(e.ruleId())).thenComparing(Entry::fingerprint)).toList();
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, ".baseline", ".tmp");
        JSON.writeValue(tmp.toFile(), new Data(engineVersion, sorted));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
