package io.lorlato.repository;

import java.io.IOException;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.stream.Stream;

/** packages/<id>/<version>/: an immutable copy of a verified package plus source.json {source, importedAt, payloadDigest, trust}. */
public final class PackageStore {
    public record Installed(String packageId, String packageVersion, Path dir, String payloadDigest, String source) {}

    record Source(String source, String importedAt, String payloadDigest, String trust) {}

    private final Path root;

    public PackageStore(UserHome home) {
        this.root = home.packages();
    }

    /** The same payload again is already present; another payload under an installed id@version is refused. */
    public Installed install(Path dir, PackageVerifier.Verification v, String source) throws IOException {
        String id = v.manifest().packageId(), version = v.manifest().packageVersion();
        Installed old = find(id, version);
        if (old != null && old.payloadDigest().equals(v.payloadDigest())) return old;
        if (old != null) throw new FileAlreadyExistsException(id + "@" + version + " is installed with another payload ("
                + old.payloadDigest() + "); publish a new version");
        Path target = dir(id, version), tmp = Files.createTempDirectory(Files.createDirectories(target.getParent()), ".import");
        try {
            Path from = dir.toRealPath();
            Set<String> files = new TreeSet<>(PackageDigests.compute(from, PackageDigests.Limits.defaults()).keySet());
            files.addAll(List.of(PackageDigests.APPROVAL, PackageDigests.SIGNATURE));
            for (String rel : files) {
                if (!Files.isRegularFile(from.resolve(rel))) continue;
                Files.createDirectories(tmp.resolve(rel).getParent());
                Files.copy(from.resolve(rel), tmp.resolve(rel));
            }
            // The copy must be the payload that was verified, even if the source changed meanwhile.
            PackageDigests.writeIndex(tmp, PackageDigests.Limits.defaults());
            if (!PackageDigests.payloadDigest(tmp).equals(v.payloadDigest())) throw new IOException(dir + " changed during the import");
            PackageDigests.write(tmp.resolve("source.json"), new Source(source, Instant.now().toString(), v.payloadDigest(), v.trust().name()));
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            if (Files.exists(tmp)) try (Stream<Path> s = Files.walk(tmp)) {
                for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        }
        return find(id, version);
    }

    /** Null when id@version is not installed. */
    public Installed find(String packageId, String packageVersion) throws IOException {
        Path d = dir(packageId, packageVersion);
        if (!Files.isRegularFile(d.resolve("source.json"))) return null;
        Source s = source(d);
        return new Installed(packageId, packageVersion, d, s.payloadDigest(), s.source());
    }

    public List<Installed> list() throws IOException {
        List<Installed> out = new ArrayList<>();
        if (Files.isDirectory(root)) try (Stream<Path> s = Files.walk(root, 2)) {
            for (Path d : (Iterable<Path>) s.filter(p -> root.relativize(p).getNameCount() == 2
                    && Files.isRegularFile(p.resolve("source.json"))).sorted()::iterator)
                out.add(find(d.getParent().getFileName().toString(), d.getFileName().toString()));
        }
        return out;
    }

    static Source source(Path installed) throws IOException {
        return PackageDigests.JSON.readValue(installed.resolve("source.json").toFile(), Source.class);
    }

    private Path dir(String id, String version) throws IOException {
        if (!(id + "@" + version).matches("[\\w.-]{1,100}@[\\w.-]{1,100}") || id.matches("\\.+") || version.matches("\\.+"))
            throw new IOException("invalid package id or version: " + id + "@" + version);
        return root.resolve(id).resolve(version);
    }
}
