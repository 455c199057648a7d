/*
 * Computes and stores the content digests of a rule package. compute walks the directory into a
 * sorted map from relative path to digest, index renders that map as the files.sha256 text, and
 * payloadDigest hashes the stored index. A change to any covered file's content or name therefore
 * changes the payload digest. write is the shared JSON writer for the package's metadata files.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.*;
import io.lorlato.analysis.java.SourceText;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/**
 * files.sha256: "<hex>  <relative/path>" per regular file, sorted, every file except files.sha256, approval.json
 * and signature.json. The payload digest is the sha256 of the index bytes.
 */
public final class PackageDigests {
    public static final String INDEX = "files.sha256", APPROVAL = "approval.json", SIGNATURE = "signature.json";
    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    public record Limits(int maxFiles, long maxBytes) {
        public static Limits defaults() {
            // 32L << 20 is 33,554,432 bytes, i.e. 32 MiB in total across at most 2,000 files.
            return new Limits(2_000, 32L << 20);
        }
    }

    public static void writeIndex(Path dir, Limits limits) throws IOException {
        Files.writeString(dir.resolve(INDEX), index(dir, limits));
    }

    public static String payloadDigest(Path dir) throws IOException {
        return SourceText.sha256(Files.readAllBytes(dir.resolve(INDEX)));
    }

    /** Relative path -> "sha256:hex", sorted; a package past the limits is refused. */
    public static Map<String, String> compute(Path dir, Limits limits) throws IOException {
        Map<String, String> out = new TreeMap<>();
        long bytes = 0;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Backslashes become slashes, so the same package yields the same index on Windows
                // and Unix.
                String rel = dir.relativize(p).toString().replace('\\', '/');
                if (rel.equals(INDEX) || rel.equals(APPROVAL) || rel.equals(SIGNATURE)) continue;
                // The count is checked before adding, so with the defaults the 2,001st file fails;
                // bytes accumulate across files and fail as soon as the running total passes
                // maxBytes.
                if (out.size() >= limits.maxFiles() || (bytes += Files.size(p)) > limits.maxBytes())
                    throw new IOException("package exceeds " + limits);
                out.put(rel, SourceText.sha256(Files.readAllBytes(p)));
            }
        }
        return out;
    }

    static String index(Path dir, Limits limits) throws IOException {
        StringBuilder b = new StringBuilder();
        // substring(7) drops the "sha256:" prefix, leaving "<hex>  <path>" lines in the map's
        // sorted path order.
        compute(dir, limits).forEach((path, digest) -> b.append(digest.substring(7)).append("  ").append(path).append('\n'));
        return b.toString();
    }

    /** Written beside, then moved over the file, so a reader never sees it half-written. */
    static void write(Path file, Object value) throws IOException {
        Path target = Files.createDirectories(file.toAbsolutePath().getParent()).resolve(file.getFileName()),
                tmp = target.resolveSibling(target.getFileName() + ".tmp");
        JSON.writeValue(tmp.toFile(), value);
        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
