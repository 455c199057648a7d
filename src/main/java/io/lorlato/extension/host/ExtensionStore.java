package io.lorlato.extension.host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/** Installed extensions, home/extensions/<id>/<version>/ (immutable), and the active list, home/extensions/active.json. */
public final class ExtensionStore {
    private static final ObjectMapper M = new ObjectMapper();
    private final Path root;

    public record ActiveEntry(String id, String version, String jarSha256) {
        public String key() {
            return id + "@" + version;
        }
    }

    public ExtensionStore(UserHome home) {
        this.root = home.extensions();
    }

    public ExtensionVerifier.Result importExtension(Path dir, TrustStore trust) throws ExtensionException, IOException {
        ExtensionVerifier.Descriptor d = check(dir, trust).descriptor();
        Path target = root.resolve(d.id()).resolve(d.version());
        if (Files.exists(target)) throw new ExtensionException(d.key() + " is already installed; installed versions are immutable");
        Path tmp = Files.createTempDirectory(Files.createDirectories(target.getParent()), ".import");
        try {
            for (String f : List.of("extension.json", d.jar(), SecurityApproval.FILE, SecurityApproval.SIG)) {
                Files.createDirectories(tmp.resolve(f).getParent());
                Files.copy(dir.resolve(f), tmp.resolve(f));
            }
            // The copy must be what was verified, even if the folder changed meanwhile.
            ExtensionVerifier.Result r = check(tmp, trust);
            if (!r.descriptor().digest().equals(d.digest())) throw new ExtensionException(dir + " changed during the import");
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
            return r;
        } finally {
            delete(tmp);
        }
    }

    /** Re-verifies the installed copy; one version of an extension is active. */
    public ActiveEntry activate(String extensionId, String version, TrustStore trust) throws ExtensionException, IOException {
        Path dir = root.resolve(extensionId).resolve(version);
        if (!(extensionId + "@" + version).matches(ExtensionVerifier.NAME + "@" + ExtensionVerifier.NAME) || !Files.isDirectory(dir)) {
            throw new ExtensionException(extensionId + "@" + version + " is not installed");
        }
        ActiveEntry e = new ActiveEntry(extensionId, version, check(dir, trust).jarDigest());
        List<ActiveEntry> all = new ArrayList<>(active());
        all.removeIf(x -> x.id().equals(extensionId));
        all.add(e);
        save(all);
        return e;
    }

    public boolean deactivate(String extensionId) throws IOException {
        List<ActiveEntry> all = new ArrayList<>(active());
        return all.removeIf(x -> x.id().equals(extensionId)) && save(all);
    }

    public List<ActiveEntry> active() throws IOException {
        Path file = root.resolve("active.json");
        return Files.exists(file) ? M.readValue(file.toFile(), new TypeReference<List<ActiveEntry>>() {}) : List.of();
    }

    public List<Path> installed() throws IOException {
        List<Path> out = new ArrayList<>();
        for (Path id : dirs(root)) out.addAll(dirs(id));
        return out;
    }

    private static List<Path> dirs(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(x -> Files.isDirectory(x) && !x.getFileName().toString().startsWith(".")).sorted().toList();
        }
    }

    private static ExtensionVerifier.Result check(Path dir, TrustStore trust) throws ExtensionException {
        ExtensionVerifier.Result r = ExtensionVerifier.verify(dir, trust, true);
        if (!r.ok()) throw new ExtensionException("REJECTED " + dir + ": " + String.join("; ", r.problems()));
        return r;
    }

    private boolean save(List<ActiveEntry> all) throws IOException {
        Path tmp = Files.createTempFile(Files.createDirectories(root), ".active", ".json");
        M.writeValue(tmp.toFile(), all);
        Files.move(tmp, root.resolve("active.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return true;
    }

    static void delete(Path dir) {
        if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a leftover temporary folder is hidden from installed()
        }
    }
}
