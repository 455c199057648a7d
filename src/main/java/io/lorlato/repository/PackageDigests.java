package io.lorlato.repository;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.stream.Stream;

/**
 * files.sha256: "<hex>  <relative/path>" per regular file, sorted, every file except files.sha256, approval.json
 * and signature.json. The payload digest is the sha256 of the index bytes.
 */
public final class PackageDigests {
    public static final String INDEX = "files.sha256", APPROVAL = "approval.json", SIGNATURE = "signature.json";
    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public record Limits(int maxFiles, long maxBytes) {
        public static Limits defaults() {
            return new Limits(2_000, 32L << 20);
        }
    }

    public static void writeIndex(Path dir, Limits limits) throws IOException {
        Files.writeString(dir.resolve(INDEX), index(dir, limits));
    }

    public static String payloadDigest(Path dir) throws IOException {
        if (!Files.isRegularFile(dir.resolve(INDEX))) throw new IOException(INDEX + " missing in " + dir + " (run rules package)");
        return sha256(Files.readAllBytes(dir.resolve(INDEX)));
    }

    /** Relative path -> "sha256:hex", sorted; symlinks and packages past the limits are refused. */
    public static Map<String, String> compute(Path dir, Limits limits) throws IOException {
        Path root = dir.toRealPath();
        Map<String, String> out = new TreeMap<>();
        long bytes = 0;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String rel = root.relativize(p).toString().replace('\\', '/');
                if (Files.isSymbolicLink(p) || rel.contains("\n")) throw new IOException("refused in a package: " + rel);
                if (!Files.isRegularFile(p) || rel.equals(INDEX) || rel.equals(APPROVAL) || rel.equals(SIGNATURE)) continue;
                if (out.size() >= limits.maxFiles() || (bytes += Files.size(p)) > limits.maxBytes())
                    throw new IOException("package exceeds " + limits.maxFiles() + " files or " + limits.maxBytes() + " bytes");
                out.put(rel, sha256(Files.readAllBytes(p)));
            }
        }
        return out;
    }

    /** What files.sha256 must hold for the files as they are now. */
    static String index(Path dir, Limits limits) throws IOException {
        StringBuilder b = new StringBuilder();
        compute(dir, limits).forEach((path, digest) -> b.append(digest.substring(7)).append("  ").append(path).append('\n'));
        return b.toString();
    }

    static String sha256(byte[] data) {
        try {
            return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    /** JSON to a temp file beside the target, then moved into place. */
    static void write(Path file, Object value) throws IOException {
        Path tmp = Files.createTempFile(Files.createDirectories(file.toAbsolutePath().getParent()), "write", ".tmp");
        try {
            JSON.writeValue(tmp.toFile(), value);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }
}
