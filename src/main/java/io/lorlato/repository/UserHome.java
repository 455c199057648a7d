package io.lorlato.repository;

import java.nio.file.Path;

/** The per-user state directory (default ~/.lorlato) and the places inside it. */
public final class UserHome {
    private final Path root;

    public UserHome(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static UserHome defaultHome() {
        return new UserHome(Path.of(System.getProperty("user.home"), ".lorlato"));
    }

    public Path root() {
        return root;
    }

    /** The trust file: trusted keys with roles, revoked digests. */
    public Path trust() {
        return root.resolve("trust.json");
    }

    /** Per-project activation state and history, and feedback/. */
    public Path projects() {
        return root.resolve("projects");
    }

    /** Installed rule packages: packages/<id>/<version>/. */
    public Path packages() {
        return root.resolve("packages");
    }

    /** Installed extensions: extensions/<id>/<version>/, and the active list. */
    public Path extensions() {
        return root.resolve("extensions");
    }

    /** Policy files: policy.yaml (repository and team policy), extension-policy.yaml. */
    public Path policy(String name) {
        return root.resolve(name);
    }
}
