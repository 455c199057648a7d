/*
 * Groups the rule-package subcommands under `rules`, using picocli as the parser. Most subcommands
 * reach `Main` through their `RulesCommand` parent and open a `Services` bundle for the length of
 * one call. Each then runs a single repository, engine or validation operation and prints a text
 * or JSON rendering through `Output`. The result maps to `Main` exit codes: `OK` on success,
 * `REJECTED` when verification, activation or evaluation fails, and `INCOMPLETE` for a partial
 * preview. `Pack`, `Sign` and `Profiles` work without opening `Services`.
 */
package io.lorlato.cli;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * rules group: package lifecycle, project activation, locking, SVN sync, status
 * and quality evaluation.
 */
@CommandLine.Command(
        name = "rules",
        mixinStandardHelpOptions = true,
        description = "Validate, test, package, approve, sign, import, activate and sync rule packages.",
        subcommands = {
                RulesCommand.Validate.class,
                RulesCommand.Test.class,
                RulesCommand.Pack.class,
                RulesCommand.Approve.class,
                RulesCommand.Sign.class,
                RulesCommand.Import.class,
                RulesCommand.Activate.class,
                RulesCommand.Rollback.class,
                RulesCommand.Lock.class,
                RulesCommand.Status.class,
                RulesCommand.Sync.class,
                RulesCommand.Revoke.class,
                RulesCommand.Evaluate.class,
                RulesCommand.Doc.class,
                RulesCommand.Preview.class,
                RulesCommand.Profiles.class
        })
final class RulesCommand implements Callable<Integer> {

    // Injected by picocli with the root command; subcommands reach it through `parent.main`.
    @CommandLine.ParentCommand
    Main main;

    @Override
    public Integer call() {
        // Running `rules` with no subcommand prints the group's usage and returns the usage exit
        // code instead of doing any work.
        new CommandLine(this).usage(System.out);
        return Main.USAGE;
    }

    // Base for subcommands that need `Services`; picocli fills `parent` before `call()`, so
    // `services()` must not be used during construction.
    abstract static class Sub {
        @CommandLine.ParentCommand
        RulesCommand parent;

        /**
         * Passes no draft packages, and each call builds a fresh bundle, so every caller must
         * close it (the subcommands use try-with-resources).
         */
        Services services() {
            return parent.main.services(List.of());
        }
    }

    @CommandLine.Command(
            name = "validate",
            mixinStandardHelpOptions = true,
            description = "Full verification (integrity, schema, capabilities, tests, approval, signature) without installing.")
    static final class Validate extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Package directory.")
        Path dir;
        @CommandLine.Option(names = "--draft", description = "Accept unsigned packages as local drafts.")
        boolean draft;
        @CommandLine.Option(names = "--json", description = "JSON output.")
        boolean json;

        @Override
        public Integer call() throws Exception {
            // The bundle is closed after printing, which shuts the engine and extension catalog
            // even when verification throws.
            try (Services s = services()) {
                // Full verification without installing; `draft` lets an unsigned package pass as a
                // local draft, and the result carries trust, report and the overall verdict.
                var v = s.repository.verify(dir, draft);
                System.out.println(json ? Output.json(v.report())
                        : "trust: " + v.trust() + "\n" + Output.validation(v.report()));
                // The report is printed in both cases, and only the exit code tells a script
                // whether the package passed.
                return v.ok() ? Main.OK : Main.REJECTED;
            }
        }
    }

    @CommandLine.Command(
            name = "test",
            mixinStandardHelpOptions = true,
            description = "Run the rule test suites of a package directory (development loop).")
    static final class Test extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Package directory.")
        Path dir;
        @CommandLine.Option(names = "--json", description = "JSON output.")
        boolean json;

        @Override
        public Integer call() {
            try (Services s = services()) {
                // Runs only the package's rule test suites against the detector registry, built-in
                // plus extension detectors, so rules that need an extension detector fail here if
                // it is not installed.
                var report = new io.lorlato.validation.RuleTestRunner(s.registry).runPackage(dir);
                System.out.println(json ? Output.json(report) : Output.validation(report));
                return report.ok ? Main.OK : Main.REJECTED;
            }
        }
    }

    @CommandLine.Command(name = "package", mixinStandardHelpOptions = true, description = "Write files.sha256 for the package payload.")
    static final class Pack extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Package directory.")
        Path dir;

        /**
         * Opens no `Services`: hashing needs neither the home nor the registry.
         */
        @Override
        public Integer call() throws Exception {
            // Writes the `files.sha256` index with the default limits before the payload digest is
            // computed and printed.
            io.lorlato.repository.PackageDigests.writeIndex(dir,
                    io.lorlato.repository.PackageDigests.Limits.defaults());
            System.out.println("payload digest: " + io.lorlato.repository.PackageDigests.payloadDigest(dir));
            return Main.OK;
        }
    }

    @CommandLine.Command(name = "approve", mixinStandardHelpOptions = true, description = "Run tests and record an approval bound to the payload and test report digests.")
    static final class Approve extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Package directory (with files.sha256).")
        Path dir;
        @CommandLine.Option(names = "--approver", required = true, description = "Approver identity.")
        String approver;
        @CommandLine.Option(names = "--notes", description = "Approval notes.")
        String notes;

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // Verifies in draft mode because an approval is recorded before signing, so an
                // unsigned package must not be rejected at this step.
                var v = s.repository.verify(dir, true);
                // A failed verification stops here, before any approval is written.
                if (!v.ok()) {
                    System.out.println(Output.validation(v.report()));
                    return Main.REJECTED;
                }
                // The approval is tied to the package id, version and the test digest from this
                // run's verification, so re-running tests later yields a fresh digest to approve.
                io.lorlato.repository.Envelope.approve(dir, v.manifest().packageId(), v.manifest().packageVersion(),
                        approver, v.testDigest(), notes);
                System.out.println("approved " + v.manifest().packageId() + "@" + v.manifest().packageVersion()
                        + " payload " + v.payloadDigest());
                return Main.OK;
            }
        }
    }

    @CommandLine.Command(name = "sign", mixinStandardHelpOptions = true, description = "Sign payload and approval digests with an Ed25519 key.")
    static final class Sign extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Package directory.")
        Path dir;
        @CommandLine.Option(names = "--key", required = true, description = "Private key file (base64 PKCS#8).")
        Path key;
        @CommandLine.Option(names = "--key-id", required = true, description = "Key id registered in the trust store.")
        String keyId;

        @Override
        public Integer call() throws Exception {
            // The key file is read as text and decoded as a private key. The key id is passed
            // through unchecked; matching it against the trust store happens when the package is
            // verified.
            io.lorlato.repository.Envelope.sign(dir, keyId,
                    io.lorlato.repository.Signatures.decodePrivate(Files.readString(key)));
            System.out.println("signed " + dir.getFileName() + " with " + keyId);
            return Main.OK;
        }
    }

    @CommandLine.Command(name = "import", mixinStandardHelpOptions = true, description = "Verify and install a package into the local store (optionally activate it).")
    static final class Import extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Package directory.")
        Path dir;
        @CommandLine.Option(names = "--draft", description = "Accept as unsigned local draft (if policy allows).")
        boolean draft;
        @CommandLine.Option(names = "--activate", description = "Activate for --project after installing.")
        boolean activate;
        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root for --activate.")
        Path project = Path.of(".");

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // Verifies and installs in one step; the source directory is also passed as an
                // absolute path string.
                var result = s.repository.importPackage(dir, draft, dir.toAbsolutePath().toString());
                System.out.println("trust: " + result.verification().trust() + "\n"
                        + Output.validation(result.verification().report()));
                // On rejection the report has already been printed, and nothing is activated.
                if (!result.ok()) {
                    return Main.REJECTED;
                }
                System.out.println("installed " + result.installed().packageId() + "@" + result.installed().packageVersion());
                if (activate) {
                    // Project resolution runs only when `--activate` is given, so a bad
                    // `--project` cannot fail a plain import.
                    var p = s.engine.resolveProject(project, null, null);
                    // Activation history records the reason `import` for this path.
                    var a = s.repository.activate(p, result.installed().packageId(), result.installed().packageVersion(), "import");
                    System.out.println(Output.validation(a));
                    // The package stays installed even if activation is rejected; the exit code
                    // reports the activation outcome only.
                    return a.ok ? Main.OK : Main.REJECTED;
                }
                return Main.OK;
            }
        }
    }

    @CommandLine.Command(name = "activate", mixinStandardHelpOptions = true, description = "Activate an installed package version for a project.")
    static final class Activate extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "packageId@version")
        String coordinates;
        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root.")
        Path project = Path.of(".");
        @CommandLine.Option(names = "--reason", description = "Why (recorded in history).")
        String reason = "manual activation";

        @Override
        public Integer call() throws Exception {
            var parts = coordinates.split("@", 2);
            // Thrown before `Services` is opened, so malformed coordinates do not load the home.
            if (parts.length != 2) throw new IllegalArgumentException("expected packageId@version");
            try (Services s = services()) {
                var r = s.repository.activate(s.engine.resolveProject(project, null, null), parts[0], parts[1], reason);
                System.out.println(Output.validation(r));
                return r.ok ? Main.OK : Main.REJECTED;
            }
        }
    }

    @CommandLine.Command(name = "rollback", mixinStandardHelpOptions = true, description = "Restore the previous activation of a project.")
    static final class Rollback extends Sub implements Callable<Integer> {
        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root.")
        Path project = Path.of(".");
        @CommandLine.Option(names = "--reason", required = true, description = "Why (recorded in history).")
        String reason;

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // Rollback requires a reason and returns a report whose `ok` flag sets the exit
                // code.
                var r = s.repository.rollback(s.engine.resolveProject(project, null, null), reason);
                System.out.println(Output.validation(r));
                return r.ok ? Main.OK : Main.REJECTED;
            }
        }
    }

    @CommandLine.Command(name = "lock", mixinStandardHelpOptions = true, description = "Pin the active team packages in .lorlato/rules.lock.json.")
    static final class Lock extends Sub implements Callable<Integer> {
        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root.")
        Path project = Path.of(".");

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // The lock is written under the resolved project; the message below names the file
                // relative to that project root.
                s.repository.lock(s.engine.resolveProject(project, null, null));
                System.out.println("wrote .lorlato/rules.lock.json");
                return Main.OK;
            }
        }
    }

    @CommandLine.Command(name = "status", mixinStandardHelpOptions = true, description = "Show active rules, packages and the last update.")
    static final class Status extends Sub implements Callable<Integer> {
        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root.")
        Path project = Path.of(".");
        @CommandLine.Option(names = "--json", description = "JSON output.")
        boolean json;

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // The status comes from the repository's rule source for the resolved project:
                // active packages, the effective state of each rule and the last update.
                var status = s.repository.ruleSource().status(
                        s.engine.resolveProject(project, null, null));
                // JSON mode prints the whole status and always exits `OK`; status never fails on
                // content.
                if (json) {
                    System.out.println(Output.json(status));
                    return Main.OK;
                }
                System.out.println("active packages:");
                status.active.forEach(p -> System.out.println("  " + p.packageId + "@"
                        + p.packageVersion + "  " + p.trust + "  rules=" + p.ruleCount));
                System.out.println("rules:");
                status.rules.forEach(r -> System.out.println("  " + r.id + "@" + r.ruleVersion + "  "
                        + (r.effectiveEnabled ? "enabled" : "disabled") + "  " + r.effectiveSeverity
                        + "  " + r.detectorId + "@" + r.detectorVersion + "  " + r.valueSources));
                // There may be no recorded update yet, in which case the section is skipped.
                if (status.lastUpdate != null) {
                    System.out.println("last update: " + status.lastUpdate.state + " - " + status.lastUpdate.message);
                    // The validation report is shown only when it has issues. `print` is used
                    // because `Output.validation` text is expected to end with its own newline.
                    if (status.lastUpdate.report != null && !status.lastUpdate.report.issues.isEmpty()) {
                        System.out.print(Output.validation(status.lastUpdate.report));
                    }
                }
                return Main.OK;
            }
        }
    }

    @CommandLine.Command(name = "sync", mixinStandardHelpOptions = true, description = "Install packages published on an SVN rules repository channel (does not activate).")
    static final class Sync extends Sub implements Callable<Integer> {
        @CommandLine.Option(names = "--repo", required = true, description = "Rules repository root URL.")
        String repo;
        @CommandLine.Option(names = "--channel", description = "Channel name (default: stable).")
        String channel = "stable";
        @CommandLine.Option(names = "--revision", description = "Read the channel at this revision (default: HEAD).")
        String revision;
        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root whose .lorlato/local.yaml may name the svn to use (svnExecutable, with --trust-project; default: the current directory).")
        Path project = Path.of(".");
        @CommandLine.Mixin
        TrustOption trust;

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // Reads the project's svn setting. The configured executable is honoured only when
                // the project is trusted through the mixin flag; otherwise it is reported as
                // ignored.
                var configured = io.lorlato.engine.project.ProjectConfigLoader.svnSetting(project, trust.trusted);
                // A non-null `ignored` explains why a configured executable was not used. It goes
                // to stderr so stdout keeps only sync results.
                if (configured.ignored() != null) {
                    System.err.println("warning: " + configured.ignored());
                }
                // If no svn executable is found, the command fails with the loader's `notFound`
                // message instead of syncing.
                var svn = io.lorlato.scm.svn.SvnClient.detect(configured.executable())
                        .orElseThrow(() -> new IllegalStateException(configured.notFound()));
                // Sync installs packages into the store but never activates them, and cannot be
                // cancelled from the CLI.
                var r = new io.lorlato.repository.SvnRuleSync(svn, s.repository)
                        .sync(repo, channel, revision, CancelToken.none());
                System.out.println("channel " + r.channel() + " @ r" + r.channelRevision());
                r.packages().forEach(p -> System.out.println("  " + p.packageId() + "@" + p.packageVersion()
                        + "  " + p.state() + "  " + p.message()));
                r.warnings().forEach(w -> System.out.println("  warning: " + w));
                // Succeeds only if every listed package is `INSTALLED` or `PRESENT`; an empty
                // channel makes `allMatch` true and exits `OK`.
                return r.packages().stream().allMatch(p -> p.state().equals("INSTALLED") || p.state().equals("PRESENT"))
                        ? Main.OK : Main.REJECTED;
            }
        }
    }

    // Does not extend `Sub`: it prints fixed text and needs no services.
    @CommandLine.Command(name = "profiles", mixinStandardHelpOptions = true, description = "List built-in review scenarios.")
    static final class Profiles implements Callable<Integer> {
        @Override
        public Integer call() {
            System.out.println("daily       HIGH confidence rules; low-noise daily review");
            System.out.println("strict-ci   all rules; HIGH-confidence INFO raised to WARNING; CLI gates WARNING and incomplete coverage");
            System.out.println("legacy-web  general correctness and security, including JSF/MyBatis");
            System.out.println("security    security group only (including SSRF)");
            System.out.println("Use review --profile NAME or profile: NAME in project.yaml. Explicit overrides and team policy win.");
            return Main.OK;
        }
    }

    @CommandLine.Command(name = "preview", mixinStandardHelpOptions = true,
            description = "Compare the current rules and a candidate package on one frozen source snapshot; never activate it.")
    static final class Preview extends Sub implements Callable<Integer> {
        @CommandLine.Option(names = "--candidate", required = true, description = "Candidate package directory (compiled as a local preview).")
        Path candidate;
        @CommandLine.Option(names = {"-p", "--project"}) Path project = Path.of(".");
        @CommandLine.Option(names = "--json") boolean json;
        @CommandLine.Option(names = "--budget-ms") Long budgetMs;
        @CommandLine.Parameters(description = "Optional project-relative paths.") List<String> paths = new ArrayList<>();

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // The project is resolved once, and its overrides and config digest are reused for
                // both rule sets so the two sides differ only in the candidate package.
                var p = s.engine.resolveProject(project, null, null);
                // The candidate is compiled against the same detector registry the engine uses,
                // without being installed or verified for signature.
                var loader = new io.lorlato.rules.runtime.RulePackageLoader(
                        new io.lorlato.rules.compile.RuleCompiler(s.registry));
                var loaded = loader.load(candidate, p.overrides());
                // A failed load prints its report as JSON whether or not `--json` was given.
                if (!loaded.ok()) {
                    System.out.println(Output.json(loaded.report()));
                    return Main.REJECTED;
                }
                var current = s.engine.ruleSource().snapshot(p);
                String packageId = loaded.manifest().packageId();
                // Current rules from the candidate's own package id are dropped, so the candidate
                // replaces its installed version instead of duplicating it.
                var compiled = new ArrayList<>(current.rules().stream()
                        .filter(x -> !packageId.equals(x.packageId())).toList());
                var ids = compiled.stream().map(io.lorlato.rules.compile.CompiledRule::id)
                        .collect(java.util.stream.Collectors.toSet());
                // Any other collision is refused. For example, if installed package A has rule
                // `r1` and package B has rule `r2`, a candidate A that also defines `r2` collides
                // with B and is rejected.
                if (loaded.rules().stream().anyMatch(x -> ids.contains(x.id()))) {
                    System.err.println("Candidate collides with a rule from another package");
                    return Main.REJECTED;
                }
                compiled.addAll(loaded.rules());
                // The package list is filtered by the same id so the snapshot lists the
                // candidate's package once.
                var packages = new ArrayList<>(current.packages().stream()
                        .filter(x -> !packageId.equals(x.packageId)).toList());
                // A snapshot built from the candidate alone supplies its package entries. The map
                // gives the package the trust value `LOCAL_PREVIEW` and, under `<id>#digest`, a
                // canonical JSON digest of the digests computed over the candidate directory.
                var candidateOnly = io.lorlato.rules.runtime.RulePackageLoader.snapshot(
                        List.of(loaded), Map.of(packageId, "LOCAL_PREVIEW", packageId + "#digest",
                                io.lorlato.rules.io.CanonicalJson.digest(new com.fasterxml.jackson.databind.ObjectMapper()
                                        .valueToTree(io.lorlato.repository.PackageDigests.compute(candidate,
                                                io.lorlato.repository.PackageDigests.Limits.defaults())))), p.configDigest(),
                        new io.lorlato.api.ValidationReport());
                packages.addAll(candidateOnly.packages());
                // Combines the remaining current rules with the candidate's rules, keeping the
                // current team policy so only the rule set changes.
                var rules = new io.lorlato.rules.runtime.RuleSnapshot(compiled, packages, p.configDigest(),
                        current.teamPolicy());
                // A null `--budget-ms` is passed through as null, leaving the budget to the
                // engine.
                ReviewRequest request = new ReviewRequest(); request.paths = paths; request.locale = parent.main.locale(); request.budgetMs = budgetMs;
                // Both rule sets run on one source snapshot, which is what makes the added and
                // removed lists comparable.
                var preview = s.engine.preview(p, request, rules, CancelToken.none());
                if (json) System.out.println(Output.json(preview));
                else { System.out.printf("%s complete=%s added=%d removed=%d changed=%d%n", preview.snapshotId(), preview.complete(),
                            preview.added().size(), preview.removed().size(), preview.changed().size());
                        System.out.println("Current timings (ms): " + preview.current().timingsMs);
                        System.out.println("Candidate timings (ms): " + preview.candidate().timingsMs);
                        preview.added().forEach(f -> System.out.println("+ " + f.ruleId + " " + f.path + " " + f.title));
                        preview.removed().forEach(f -> System.out.println("- " + f.ruleId + " " + f.path + " " + f.title));
                        // Changed findings are only counted here; the full list is available in
                        // JSON output.
                        System.out.println("Candidate was not activated. A partial preview cannot establish that removed findings were fixed."); }
                // An incomplete preview exits `INCOMPLETE` rather than `OK`, because removed
                // findings may only reflect skipped coverage.
                return preview.complete() ? Main.OK : Main.INCOMPLETE;
            }
        }
    }

    @CommandLine.Command(name = "evaluate", mixinStandardHelpOptions = true, description = "Precision/recall per rule on a labelled dataset (environment failures and unlabelled findings reported separately).")
    static final class Evaluate extends Sub implements Callable<Integer> {
        @CommandLine.Option(names = "--dataset", required = true, description = "Dataset YAML (see QualityEvaluator).")
        Path dataset;
        @CommandLine.Option(names = "--json", description = "JSON output.")
        boolean json;

        @Override
        public Integer call() {
            try (Services s = services()) {
                // Evaluation runs the engine over the labelled dataset; per-rule metrics and
                // dataset-level problems come back together.
                var r = new io.lorlato.validation.QualityEvaluator(s.engine).evaluate(dataset);
                if (json) {
                    System.out.println(Output.json(r));
                    // JSON and text modes share the exit rule: any dataset problem means
                    // `REJECTED`, whatever the metrics.
                    return r.problems().isEmpty() ? Main.OK : Main.REJECTED;
                }
                System.out.println("dataset " + r.dataset() + " (labels: " + r.labelScheme() + ")");
                for (var m : r.rules()) {
                    System.out.printf(
                            "  %s  TP %d  FP %d  FN %d  TN %d  precision %s  recall %s  positives %d  " +
                                    "negatives %d  groups %d  env-failures %d  unlabelled %d%n",
                            m.ruleId(), m.tp(), m.fp(), m.fn(), m.tn(), ratio(m.precision()), ratio(m.recall()),
                            m.positives(), m.negatives(), m.groups(), m.environmentFailures(), m.unlabelledFindings());
                    m.warnings().forEach(w -> System.out.println("    warning: " + w));
                }
                r.problems().forEach(p -> System.out.println("  problem: " + p));
                return r.problems().isEmpty() ? Main.OK : Main.REJECTED;
            }
        }

        /**
         * Formats a ratio as a percentage; null means the ratio is undefined. For example, 0.875
         * becomes `87.5%`. `Locale.ROOT` keeps a dot as the decimal mark whatever the system
         * locale.
         */
        static String ratio(Double d) {
            return d == null ? "N/A" : String.format(java.util.Locale.ROOT, "%.1f%%", d * 100);
        }
    }

    @CommandLine.Command(name = "revoke", mixinStandardHelpOptions = true, description = "Revoke a package payload digest in the local trust store.")
    static final class Revoke extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Payload digest (sha256:...).")
        String digest;
        @CommandLine.Option(names = "--reason", required = true, description = "Why.")
        String reason;

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // Revocation is written to the trust store of this LorlaTo home only. The
                // digest string is passed through unchanged.
                io.lorlato.repository.TrustStore.revoke(s.home.trust(), digest, reason);
                // Any failure in `revoke` propagates as an exception, so reaching this line means
                // the entry was written.
                System.out.println("revoked " + digest);
                return Main.OK;
            }
        }
    }

    @CommandLine.Command(name = "doc", mixinStandardHelpOptions = true,
            description = "Write the rules of a package directory as a Markdown list (in Chinese), e.g. docs/规则一览.md from rules/builtin.")
    static final class Doc extends Sub implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", description = "Package directory.")
        Path dir;
        @CommandLine.Option(names = {"-o", "--output"}, description = "Write to this file instead of standard output.")
        Path output;

        @Override
        public Integer call() throws Exception {
            try (Services s = services()) {
                // Rebuilds the invoking command line so the generated document can state how it
                // was produced.
                String command = "lorlato rules doc " + dir + (output == null ? "" : " -o " + output);
                // Backslashes become forward slashes, so `rules\builtin` on Windows appears as
                // `rules/builtin` and the output matches on every platform.
                String markdown = new io.lorlato.validation.RuleCatalog(s.registry)
                        .markdown(dir, command.replace('\\', '/'));
                if (output == null) {
                    // `print` is used because the Markdown text is written as-is, with its own
                    // line endings.
                    System.out.print(markdown);
                } else {
                    // Writes UTF-8 explicitly, so Chinese text does not depend on the platform
                    // charset; an existing file is overwritten.
                    Files.writeString(output, markdown, StandardCharsets.UTF_8);
                    System.out.println("wrote " + output);
                }
                return Main.OK;
            }
        }
    }
}
