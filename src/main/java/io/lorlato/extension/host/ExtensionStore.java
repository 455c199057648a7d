/*
 * Manages installed extensions on disk and the JSON list of active ones. Importing verifies a
 * folder and copies its descriptor, JAR and approval files into a new id/version directory that is
 * never overwritten. Activating re-verifies that installed copy and writes an entry that replaces
 * any active version of the same id.
 */
package io.lorlato.extension.host;

import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import static io.lorlato.extension.host.ExtensionVerifier.M;

/** Installed extensions, home/extensions/<id>/<version>/ (immutable), and the active list, home/extensions/active.json. */
public final class ExtensionStore {
    private final Path root;

    /**
     * jarSha256 holds the JAR digest computed when the entry was activated.
     */
    public record ActiveEntry(String id, String version, String jarSha256) {
        public String key() {
            return id + "@" + version;
        }
    }

    public ExtensionStore(UserHome home) {
        root = home.extensions();
    }

    public ExtensionVerifier.Result importExtension(Path dir, TrustStore trust) throws ExtensionException, IOException {
        var r = check(dir, trust);
        var d = r.descriptor();
        Path target = root.resolve(d.id()).resolve(d.version());
        if (Files.exists(target)) throw new ExtensionException(d.key() + " is already installed; installed versions are immutable");
        // Only these four files are installed, and anything else in the source folder is not.
        // createDirectories is needed because the jar name may include subfolders.
        for (String f : List.of("extension.json", d.jar(), SecurityApproval.FILE, SecurityApproval.SIG)) {
            Path to = target.resolve(f);
            Files.createDirectories(to.getParent());
            Files.copy(dir.resolve(f), to);
        }
        return r;
    }

    /** Verifies the installed copy (not installed: no extension.json); one version of an extension is active. */
    public ActiveEntry activate(String extensionId, String version, TrustStore trust) throws ExtensionException, IOException {
        // Verifying before deactivate means a rejected version leaves the active list untouched.
        var e = new ActiveEntry(extensionId, version, check(root.resolve(extensionId).resolve(version), trust).jarDigest());
        deactivate(extensionId);
        // active() re-reads the file that deactivate just wrote. For example, [a@1, b@2] followed
        // by activating a@3 gives [b@2, a@3].
        save(Stream.concat(active().stream(), Stream.of(e)).toList());
        return e;
    }

    public boolean deactivate(String extensionId) throws IOException {
        List<ActiveEntry> all = new ArrayList<>(active());
        // Saves only when an entry was removed; an id that was not active returns false and writes
        // nothing.
        return all.removeIf(x -> x.id().equals(extensionId)) && save(all);
    }

    public List<ActiveEntry> active() throws IOException {
        Path file = root.resolve("active.json");
        // A missing file means nothing is active.
        return Files.exists(file) ? List.of(M.readValue(file.toFile(), ActiveEntry[].class)) : List.of();
    }

    public List<Path> installed() throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        // Depth 2 reaches the <id>/<version> directories, and the name-count test leaves out the
        // <id> level itself; results are sorted by path.
        try (Stream<Path> s = Files.find(root, 2, (p, a) -> a.isDirectory() && p.getNameCount() == root.getNameCount() + 2)) {
            return s.sorted().toList();
        }
    }

    private static ExtensionVerifier.Result check(Path dir, TrustStore trust) throws ExtensionException {
        var r = ExtensionVerifier.verify(dir, trust, true);
        if (!r.ok()) throw new ExtensionException("REJECTED " + dir + ": " + String.join("; ", r.problems()));
        return r;
    }

    private boolean save(List<ActiveEntry> all) throws IOException {
        M.writeValue(root.resolve("active.json").toFile(), all);
        // Returns true so that deactivate can chain it inside its && expression.
        return true;
    }
}
