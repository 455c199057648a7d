/*
 * Keeps installed rule packages under the home's packages directory. install copies a verified
 * package in, rewrites its index over the copy, and writes the version's JSON record last. find
 * treats a version as installed only when that record exists, so a copy interrupted before the
 * record is not seen. list and find read the record back for the payload digest and source.
 */
package io.lorlato.repository;

import java.io.IOException;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.stream.Stream;

/**
 * packages/<id>/<version>/: an immutable copy of a verified package (with its files.sha256), and beside it
 * packages/<id>/<version>.json {source, importedAt, payloadDigest, trust}, written last.
 */
public final class PackageStore {
    public record Installed(String packageId, String packageVersion, Path dir, String payloadDigest, String source) {}

    record Source(String source, String importedAt, String payloadDigest, String trust) {}

    private final Path root;

    public PackageStore(UserHome home) {
        this.root = home.packages();
    }

    public Installed install(Path dir, PackageVerifier.Verification v, String source) throws IOException {
        String id = v.manifest().packageId(), version = v.manifest().packageVersion();
        Installed old = find(id, version);
        // Re-installing the same id and version is accepted only with an identical payload digest,
        // and then returns the existing entry without copying.
        if (old != null && !old.payloadDigest().equals(v.payloadDigest()))
            throw new IOException(id + "@" + version + " is installed with another payload; publish a new version");
        if (old != null) return old;
        Path target = root.resolve(id).resolve(version);
        try (Stream<Path> s = Files.walk(dir)) {
            // Files.walk visits a directory before its contents, so each parent directory exists
            // before its files are copied.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = target.resolve(dir.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The index is recomputed from the copied files, replacing any files.sha256 that came
        // along with the copy.
        PackageDigests.writeIndex(target, PackageDigests.Limits.defaults());
        PackageDigests.write(sourceFile(target), new Source(source, Instant.now().toString(), v.payloadDigest(), v.trust().name()));
        return find(id, version);
    }

    /** Null when id@version is not installed. */
    public Installed find(String packageId, String packageVersion) throws IOException {
        Path d = root.resolve(packageId).resolve(packageVersion);
        if (!Files.exists(sourceFile(d))) return null;
        Source s = source(d);
        return new Installed(packageId, packageVersion, d, s.payloadDigest(), s.source());
    }

    public List<Installed> list() throws IOException {
        List<Installed> out = new ArrayList<>();
        if (Files.isDirectory(root)) try (Stream<Path> s = Files.walk(root, 2)) {
            for (Path d : (Iterable<Path>) s.filter(p -> Files.exists(sourceFile(p))).sorted()::iterator)
                out.add(find(d.getParent().getFileName().toString(), d.getFileName().toString()));
        }
        return out;
    }

    static Source source(Path installed) throws IOException {
        return PackageDigests.JSON.readValue(sourceFile(installed).toFile(), Source.class);
    }

    private static Path sourceFile(Path installed) {
        // packages/<id>/<version> maps to packages/<id>/<version>.json.
        return installed.resolveSibling(installed.getFileName() + ".json");
    }
}
