/*
 * Implements the extensions command group, whose subcommands move an extension directory through
 * prepare, approve, verify, import, activate, deactivate and revoke, and also report on isolation
 * and installed extensions. Each subcommand reaches shared state through its parent field. home()
 * resolves the user home from Main's --user-home option, and trust() loads the trust store from
 * that home each time it is called. ExtensionVerifier results go through report(), which prints
 * them and turns them into Main.OK or Main.REJECTED. Prepare must run before approve, because
 * approve first re-verifies the directory and prepare deletes any approval made against an older
 * JAR.
 */
package io.lorlato.cli;

import io.lorlato.extension.host.ExtensionException;
import io.lorlato.extension.host.ExtensionPolicy;
import io.lorlato.extension.host.ExtensionStore;
import io.lorlato.extension.host.ExtensionVerifier;
import io.lorlato.extension.host.Isolation;
import io.lorlato.extension.host.IsolationProbe;
import io.lorlato.extension.host.SecurityApproval;
import io.lorlato.extension.host.WorkerLauncher;
import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "extensions",
        mixinStandardHelpOptions = true,
        description = {
                "Security-approved internal Java detector extensions, run in a separate worker process.",
                "Untrusted third-party extensions are disabled. Importing never activates; rule packages never install or activate extensions."},
        subcommands = {ExtensionsCommand.IsolationCmd.class, ExtensionsCommand.Prepare.class,
                ExtensionsCommand.Verify.class, ExtensionsCommand.Approve.class, ExtensionsCommand.Import.class,
                ExtensionsCommand.Activate.class, ExtensionsCommand.Deactivate.class,
                ExtensionsCommand.ListCmd.class, ExtensionsCommand.Revoke.class})
final class ExtensionsCommand implements Callable<Integer> {

    // Picocli injects the top-level command here, so global options such as --user-home are read
    // from it.
    @ParentCommand
    Main main;

    @Override
    public Integer call() {
        // Runs when extensions is given without a subcommand: usage goes to standard output and
        // the exit code is 64.
        new CommandLine(this).usage(System.out);
        return Main.USAGE;
    }

    UserHome home() {
        // A new UserHome is built on each call, and the default home is used when --user-home was
        // not given.
        return main.userHome == null ? UserHome.defaultHome() : new UserHome(main.userHome);
    }

    TrustStore trust() throws IOException {
        // Reads the trust store from disk on every call, so a subcommand that needs it several
        // times should keep one instance, as list does.
        return TrustStore.load(home().trust());
    }

    static void printIsolation(Isolation i) {
        // Used by both isolation and list. The verified flag is shown as a suffix, followed by the
        // detail line and one line per residual risk; the closing line is printed whatever the
        // probe reports.
        System.out.println("isolation: " + i.mechanism()
                + (i.verified() ? " (verified by behaviour probe)" : " (not verified)"));
        System.out.println("  " + i.detail());
        i.residualRisks().forEach(r -> System.out.println("  residual risk: " + r));
        System.out.println("untrusted third-party extensions: disabled");
    }

    static int report(ExtensionVerifier.Result r) {
        // Prints a verifier result and maps it to an exit code: 0 when ok, otherwise 4 with one
        // indented line per problem. The descriptor line is skipped when the result carries no
        // descriptor, and the approval suffix appears only when approvedBy is set.
        if (r.descriptor() != null) {
            System.out.println(r.descriptor().key() + "  trust=" + r.descriptor().trust()
                    + "  jar=" + r.jarDigest());
        }
        if (r.ok()) {
            System.out.println("OK" + (r.approvedBy() == null ? ""
                    : " (security approval by " + r.approvedBy() + ", key " + r.keyId() + ")"));
            return Main.OK;
        }
        System.out.println("REJECTED");
        r.problems().forEach(p -> System.out.println("  " + p));
        return Main.REJECTED;
    }

    // --- operator tooling: probe what the isolation really blocks -------------

    @Command(name = "isolation", mixinStandardHelpOptions = true,
            description = "Probe what the worker isolation really blocks on this machine.")
    static final class IsolationCmd implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Override
        public Integer call() {
            // Probes with the launcher defaults and then reports the policy loaded from the user
            // home. The command exits 0 whatever the probe finds, unless an exception is thrown.
            printIsolation(IsolationProbe.current(WorkerLauncher.defaults()));
            ExtensionPolicy policy = ExtensionPolicy.load(parent.home());
            System.out.println("policy: enabled=" + policy.enabled()
                    + ", requireOsSandbox=" + policy.requireOsSandbox());
            return Main.OK;
        }
    }

    // --- author pipeline: prepare step (digest + descriptor check) ------------

    @Command(name = "prepare", mixinStandardHelpOptions = true,
            description = "Author step: record the JAR digest in extension.json and check the descriptor "
                    + "(removes a stale approval).")
    static final class Prepare implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Parameters(index = "0", description = "Extension directory (extension.json + JAR).")
        Path dir;

        @Override
        public Integer call() throws Exception {
            // The descriptor is loaded as a mutable JSON object so that the digest can be added
            // and the whole document written back.
            Path file = dir.resolve("extension.json");
            com.fasterxml.jackson.databind.node.ObjectNode doc = (com.fasterxml.jackson.databind.node.ObjectNode)
                    new io.lorlato.rules.io.SafeDocumentLoader().load(file);
            // A missing jar field falls back to missing.jar. The name is resolved against the
            // absolute directory and normalized, which collapses .. segments before the
            // containment check; for example, dir /w/ext with jar ../other.jar becomes
            // /w/other.jar.
            Path jar = dir.toAbsolutePath().resolve(doc.path("jar").asText("missing.jar")).normalize();
            // Path.startsWith compares whole name elements, so /w/ext2/a.jar does not count as
            // inside /w/ext. NOFOLLOW_LINKS makes a symbolic link fail the regular-file test. The
            // IllegalArgumentException thrown here ends with exit code 64 through Main.run.
            if (!jar.startsWith(dir.toAbsolutePath().normalize()) || !java.nio.file.Files.isRegularFile(
                    jar, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalArgumentException("JAR named in extension.json not found in " + dir);
            }
            // The digest is stored before the verification below, so verify checks the JAR against
            // the value just written.
            doc.put("jarSha256", ExtensionVerifier.jarDigest(jar));
            // Rewrites the whole descriptor with indentation, keeping the field order of the
            // loaded object.
            new com.fasterxml.jackson.databind.ObjectMapper()
                    .enable(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT)
                    .writeValue(file.toFile(), doc);

            // A changed JAR invalidates any previous approval.
            boolean stale = java.nio.file.Files.deleteIfExists(dir.resolve("security-approval.json"))
                    | java.nio.file.Files.deleteIfExists(dir.resolve("security-approval.sig"));
            // stale is computed with the non-short-circuit |, so the signature file is still
            // deleted when deleting the approval file already returned true.
            if (stale) {
                System.out.println("removed the previous security approval: it no longer matches");
            }
            // Verifies with the final flag false, the same value approve uses for its pre-check;
            // the verify subcommand passes true.
            ExtensionVerifier.Result r = ExtensionVerifier.verify(dir, parent.trust(), false);
            int code = report(r);
            // The descriptor digest and the next-step hint appear only on success; the exit code
            // is whatever report returned.
            if (code == Main.OK) {
                System.out.println("descriptor digest: " + r.descriptor().digest());
                System.out.println("ready for an independent security review "
                        + "(lorlato extensions approve)");
            }
            return code;
        }
    }

    @Command(name = "verify", mixinStandardHelpOptions = true,
            description = "Verify descriptor, JAR digest, security approval, signature and revocation.")
    static final class Verify implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Parameters(index = "0", description = "Extension directory.")
        Path dir;

        @Override
        public Integer call() throws Exception {
            // The result goes straight to report, so the normal exit codes are 0 or 4; I/O or
            // parse errors instead reach Main's execution handler.
            return report(ExtensionVerifier.verify(dir, parent.trust(), true));
        }
    }

    @Command(name = "approve", mixinStandardHelpOptions = true,
            description = "Security approver step: record the review evidence and sign the approval "
                    + "(approver must not be the author).")
    static final class Approve implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Parameters(index = "0", description = "Extension directory.")
        Path dir;
        @Option(names = "--approver", required = true, description = "Approving security reviewer.")
        String approver;
        @Option(names = "--key", required = true, description = "Private key file of the security approver.")
        Path key;
        @Option(names = "--key-id", required = true, description = "Key id (trusted with role SECURITY_APPROVER).")
        String keyId;
        @Option(names = "--source-review", required = true, description = "Reference to the source code review.")
        String sourceReview;
        @Option(names = "--dependency-review", required = true, description = "Reference to the dependency review.")
        String dependencyReview;
        @Option(names = "--license-check", required = true, description = "Reference to the license check.")
        String licenseCheck;
        @Option(names = "--vulnerability-scan", required = true, description = "Reference to the vulnerability scan.")
        String vulnerabilityScan;
        @Option(names = "--build-provenance", required = true, description = "Reference to the controlled, traceable build.")
        String buildProvenance;
        @Option(names = "--isolation", required = true, description = "Isolation result the approval relies on (e.g. output of 'extensions isolation').")
        String isolation;
        @Option(names = "--residual-risk", required = true, description = "Residual risk statement accepted by the approver.")
        String residualRisk;

        @Override
        public Integer call() throws Exception {
            // Nothing is written unless the directory passes the same check that prepare ends
            // with; a failing pre-check returns 4 with its problems listed.
            ExtensionVerifier.Result pre = ExtensionVerifier.verify(dir, parent.trust(), false);
            if (!pre.ok()) {
                return report(pre);
            }
            // LinkedHashMap keeps the evidence entries in insertion order when they are handed to
            // SecurityApproval.write.
            Map<String, String> review = new LinkedHashMap<>();
            review.put("sourceReview", sourceReview);
            review.put("dependencyReview", dependencyReview);
            review.put("licenseCheck", licenseCheck);
            review.put("vulnerabilityScan", vulnerabilityScan);
            review.put("buildProvenance", buildProvenance);
            review.put("isolation", isolation);
            // write must run before sign, which is given only the directory, key id and private
            // key, not the review data.
            SecurityApproval.write(dir, pre.descriptor(), approver, review, residualRisk);
            // The key file is read as text and trimmed, which removes the trailing newline that
            // keys generate appends after the encoded private key.
            SecurityApproval.sign(dir, keyId,
                    io.lorlato.repository.Signatures.decodePrivate(
                            java.nio.file.Files.readString(key).trim()));
            System.out.println("security approval written and signed by " + keyId);

            // The post-check passes the final flag true, as verify does. Any problems are printed
            // as a note and the command still exits 0, because the signed approval has already
            // been written.
            ExtensionVerifier.Result post = ExtensionVerifier.verify(dir, parent.trust(), true);
            if (!post.ok()) {
                System.out.println("note: this machine does not accept the approval yet:");
                post.problems().forEach(p -> System.out.println("  " + p));
            }
            return Main.OK;
        }
    }

    // --- installed lifecycle ---------------------------------------------------

    @Command(name = "import", mixinStandardHelpOptions = true,
            description = "Install a verified extension (immutable; does not activate it).")
    static final class Import implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Parameters(index = "0", description = "Extension directory.")
        Path dir;

        @Override
        public Integer call() throws Exception {
            // Only ExtensionException becomes a printed message with exit code 4; other exceptions
            // reach Main's execution handler. On success the key is taken from the returned
            // descriptor, and the message notes that the extension is not active yet.
            ExtensionStore store = new ExtensionStore(parent.home());
            try {
                ExtensionVerifier.Result r = store.importExtension(dir, parent.trust());
                System.out.println("installed " + r.descriptor().key()
                        + " (not active; use 'extensions activate " + r.descriptor().key() + "')");
                return Main.OK;
            } catch (ExtensionException e) {
                System.out.println(e.getMessage());
                return Main.REJECTED;
            }
        }
    }

    @Command(name = "activate", mixinStandardHelpOptions = true,
            description = "Activate an installed extension version (effective at next engine start).")
    static final class Activate implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Parameters(index = "0", description = "<extensionId>@<version>")
        String key;

        @Override
        public Integer call() throws Exception {
            int at = key.lastIndexOf('@');
            if (at <= 0) {
                throw new IllegalArgumentException("expected <extensionId>@<version>");
            }
            try {
                // The trust store is passed to activate, and a refusal arrives as
                // ExtensionException, which gives exit code 4.
                ExtensionStore.ActiveEntry e = new ExtensionStore(parent.home()).activate(
                        key.substring(0, at), key.substring(at + 1), parent.trust());
                System.out.println("activated " + e.key() + " (" + e.jarSha256()
                        + "); restart running engines to load it");
                return Main.OK;
            } catch (ExtensionException e) {
                System.out.println(e.getMessage());
                return Main.REJECTED;
            }
        }
    }

    @Command(name = "deactivate", mixinStandardHelpOptions = true,
            description = "Deactivate an extension.")
    static final class Deactivate implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Parameters(index = "0", description = "Extension id.")
        String extensionId;

        @Override
        public Integer call() throws Exception {
            // Deactivating an id that is not active is not an error: both outcomes exit 0 and only
            // the message differs.
            boolean removed = new ExtensionStore(parent.home()).deactivate(extensionId);
            System.out.println(removed ? "deactivated " + extensionId
                    : extensionId + " was not active");
            return Main.OK;
        }
    }

    @Command(name = "list", mixinStandardHelpOptions = true,
            description = "List installed extensions with their verification status.")
    static final class ListCmd implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Override
        public Integer call() throws Exception {
            // The trust store is loaded once and reused for every installed directory.
            ExtensionStore store = new ExtensionStore(parent.home());
            TrustStore trust = parent.trust();
            // Active keys are collected into a set for the per-directory lookup below.
            Set<String> active = store.active().stream()
                    .map(ExtensionStore.ActiveEntry::key).collect(Collectors.toSet());
            List<Path> installed = store.installed();
            // An empty install list still continues past the loop to the isolation step, which
            // runs only when something is active.
            if (installed.isEmpty()) {
                System.out.println("no extensions installed");
            }
            for (Path dir : installed) {
                // Each installed directory is verified with the final flag true, so the printed
                // status matches the check the verify subcommand makes.
                ExtensionVerifier.Result r = ExtensionVerifier.verify(dir, trust, true);
                String key = dir.getParent().getFileName() + "@" + dir.getFileName();
                System.out.println((active.contains(key) ? "* " : "  ") + key + "  "
                        + (r.ok() ? "verified" : "INVALID")
                        + (r.approvedBy() == null ? "" : "  approved by " + r.approvedBy()));
                // Detectors are listed only when the verifier produced a descriptor, while
                // problems are listed in every case.
                if (r.descriptor() != null) {
                    r.descriptor().detectors().forEach(d -> System.out.println(
                            "      " + d.id() + "@" + d.version() + "  " + d.description()));
                }
                r.problems().forEach(p -> System.out.println("      problem: " + p));
            }
            // The isolation report is printed only when at least one extension is active.
            if (!active.isEmpty()) {
                printIsolation(IsolationProbe.current(WorkerLauncher.defaults()));
            }
            return Main.OK;
        }
    }

    // --- administrative action --------------------------------------------------

    @Command(name = "revoke", mixinStandardHelpOptions = true,
            description = "Revoke an extension JAR digest (administrative action).")
    static final class Revoke implements Callable<Integer> {
        @ParentCommand
        ExtensionsCommand parent;

        @Parameters(index = "0", description = "JAR digest (sha256:...).")
        String digest;
        @Option(names = "--reason", required = true, description = "Reason for the revocation.")
        String reason;

        @Override
        public Integer call() throws Exception {
            // The digest must be the literal prefix sha256: followed by exactly 64 lowercase hex
            // digits. Uppercase hex fails here, and the IllegalArgumentException gives exit code
            // 64.
            if (!digest.matches("sha256:[0-9a-f]{64}")) {
                throw new IllegalArgumentException("expected sha256:<64 hex digits>");
            }
            // Passes the trust store path, not a loaded store, together with the reason.
            TrustStore.revoke(parent.home().trust(), digest, reason);
            System.out.println("revoked " + digest);
            return Main.OK;
        }
    }
}
