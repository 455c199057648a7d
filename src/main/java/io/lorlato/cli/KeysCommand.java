/*
 * Generates Ed25519 key pairs into a chosen directory and registers public keys in the user's
 * trust store. Generate writes <keyId>.key and <keyId>.pub, each as a single encoded line, and
 * prints the fingerprint. Trust reads a public key file and records it under a key id, owner and
 * roles in the trust store, which it finds through the top-level command's Services.
 */
package io.lorlato.cli;

import io.lorlato.repository.Signatures;
import io.lorlato.repository.TrustStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "keys",
        mixinStandardHelpOptions = true,
        description = "Manage publisher keys and trusted keys.",
        subcommands = {KeysCommand.Generate.class, KeysCommand.Trust.class})
final class KeysCommand implements Callable<Integer> {

    @ParentCommand
    Main main;

    @Override
    public Integer call() {
        new CommandLine(this).usage(System.out);
        return Main.USAGE;
    }

    @Command(name = "generate", mixinStandardHelpOptions = true,
            description = "Generate an Ed25519 key pair (private key file is owner-readable only).")
    static final class Generate implements Callable<Integer> {
        /**
         * Generate declares no parent field: it writes only under --out and does not use the user
         * home.
         */
        @Option(names = "--out", required = true, description = "Output directory.")
        Path out;

        @Option(names = "--key-id", required = true, description = "Key id.")
        String keyId;

        @Override
        public Integer call() throws Exception {
            // The pattern allows 1 to 64 letters, digits, dots, underscores and hyphens and no
            // path separator, so the id plus suffix stays a file name inside out. A mismatch gives
            // exit code 64 through Main.
            if (!keyId.matches("[A-Za-z0-9._-]{1,64}")) {
                throw new IllegalArgumentException("invalid key id");
            }
            Files.createDirectories(out);
            KeyPair kp = Signatures.generate();
            Path priv = out.resolve(keyId + ".key");
            Path pub = out.resolve(keyId + ".pub");
            // Existing key files are replaced, so reusing a key id in the same directory
            // overwrites both keys.
            Files.deleteIfExists(priv);
            // createFile refuses a file that already exists, which is why the old private key is
            // deleted first.
            try {
                // The file is created owner-only before the key is written. Where POSIX permissions
                // are unsupported, writeString creates it with the file system defaults.
                Files.createFile(priv, java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                        java.nio.file.attribute.PosixFilePermissions.fromString("rw-------")));
            } catch (UnsupportedOperationException ignored) {
                // non-POSIX file system
            }
            // Both keys are written with a trailing newline, which approve trims when it reads the
            // private key back. The public key file gets default permissions, and writeString
            // replaces any existing one.
            Files.writeString(priv, Signatures.encodePrivate(kp.getPrivate()) + "\n");
            Files.writeString(pub, Signatures.encodePublic(kp.getPublic()) + "\n");
            System.out.println("private key: " + priv
                    + "\npublic key:  " + pub
                    + "\nfingerprint: " + Signatures.fingerprint(kp.getPublic()));
            return Main.OK;
        }
    }

    @Command(name = "trust", mixinStandardHelpOptions = true,
            description = "Trust a publisher public key (administrative action).")
    static final class Trust implements Callable<Integer> {
        @ParentCommand
        KeysCommand parent;

        @Parameters(index = "0", description = "Public key file.")
        Path publicKey;

        @Option(names = "--key-id", required = true, description = "Key id used in signatures.")
        String keyId;

        @Option(names = "--owner", required = true, description = "Owner of the key.")
        String owner;

        /**
         * Defaults to the single role PUBLISHER. A key meant for extensions approve, whose
         * --key-id option expects the role SECURITY_APPROVER, needs that role given here
         * explicitly.
         */
        @Option(names = "--role", description = "Role (default PUBLISHER).")
        java.util.List<String> roles = new java.util.ArrayList<>(java.util.List.of("PUBLISHER"));

        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(java.util.List.of())) {
                // The public key file content is passed as read, including any trailing newline.
                TrustStore.trust(s.home.trust(), keyId, Files.readString(publicKey), owner, roles);
                System.out.println("trusted " + keyId + " (" + owner + ") in " + s.home.trust());
                return Main.OK;
            }
        }
    }
}
