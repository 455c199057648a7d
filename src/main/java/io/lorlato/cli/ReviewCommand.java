/*
 * Runs the picocli "review" subcommand. It turns command-line options into an optional project
 * descriptor, resolves the project through the engine, builds a ReviewRequest, runs the review,
 * renders the result in the chosen format and maps the outcome to a process exit code. call()
 * resolves the project before it settles the defaults, because a strict-ci profile marker in the
 * resolved overrides changes the default --fail-on and switches on strict coverage. The baseline
 * is written only after the report has been emitted, and only for a fully completed review;
 * exitCode then checks failure, findings and coverage in that order.
 */
package io.lorlato.cli;

import io.lorlato.api.BaselineState;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.Severity;
import io.lorlato.engine.EngineInfo;
import io.lorlato.engine.baseline.Baseline;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.report.ProjectFiles;
import io.lorlato.engine.report.ReviewReport;
import io.lorlato.engine.report.SarifWriter;
import io.lorlato.engine.report.TextReport;
import io.lorlato.rules.compile.RuleOverride;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "review", mixinStandardHelpOptions = true,
        description = {
                "Review Java sources. Modes: single (files as they are), svn-base (local changes against each file's BASE),",
                "svn-revisions (two repository revisions). Exit codes: 0 ok, 1 findings at/above --fail-on, 2 review failed,",
                "3 incomplete coverage with --strict-coverage."
        })
final class ReviewCommand implements Callable<Integer> {

    // Injected by picocli; call() draws the services and the request locale from it.
    @ParentCommand Main main;

    @Parameters(description = "Project-relative files or directories (default: all source roots).")
    List<String> paths = new ArrayList<>();

    @Option(names = {"-p", "--project"}, description = "Project root (default: current directory).")
    Path project = Path.of(".");

    @Option(names = "--project-id", description = "Project id (default: from project.yaml or directory name).")
    String projectId;

    @Option(names = "--profile", description = "daily | strict-ci | legacy-web | security; explicit rule overrides still win.")
    String profile;

    @Option(names = "--explain", description = "Include per-rule execution and suppression diagnostics in JSON output.")
    boolean explain;

    @Option(names = "--mode", description = "single | svn-base | svn-revisions (default: single).")
    String mode = "single";

    @Option(names = "--svn-target", description = "Path or URL for svn-revisions (default: project root).")
    String svnTarget;

    @Option(names = "--old", description = "Older revision for svn-revisions.")
    String oldRevision;

    @Option(names = "--new", description = "Newer revision for svn-revisions.")
    String newRevision;

    @Option(names = "--peg", description = "Peg revision for svn-revisions (default: --new).")
    String peg;

    @Option(names = "--all", description = "In SVN modes, analyse changed files completely "
            + "instead of only changed containers.")
    boolean all;

    @Option(names = {"-f", "--format"}, description = "text | json | sarif | html (default: text). "
            + "html is the review report for the record: verdict, reviewed files with their SHA-256, "
            + "rules, findings and suppressions; check it with `lorlato report verify`.")
    String format = "text";

    @Option(names = {"-o", "--output"}, description = "Write the report to a file instead of stdout.")
    Path output;

    @Option(names = "--rules", description = "Additional local draft rule package directory (repeatable).")
    List<Path> rules = new ArrayList<>();

    @Option(names = "--only", description = "Only run these rule ids (repeatable).")
    List<String> only = new ArrayList<>();

    @Option(names = "--fail-on", description = "Exit with 1 when effective findings of at least this severity exist: none | INFO | WARNING | ERROR (default: none).")
    String failOn;

    @Option(names = "--min-confidence", description = "Minimum confidence counted by --fail-on: LOW | MEDIUM | HIGH (default: LOW).")
    ConfidenceBand minConfidence = ConfidenceBand.LOW;

    @Option(names = "--new-only", description = "With --fail-on: only count findings that are not in the baseline.")
    boolean newOnly;

    @Option(names = "--strict-coverage", description = "Exit with 3 when the review did not complete every applicable check.")
    boolean strictCoverage;

    @Option(names = {"-v", "--verbose"}, description = "Show suppressed findings, evidence and all coverage notes.")
    boolean verbose;

    @Option(names = "--budget-ms", description = "Overall time budget in milliseconds.")
    Long budgetMs;

    /* Project descriptor overrides */
    @Option(names = "--source-level", description = "Override the Java source level.")
    String sourceLevel;

    @Option(names = "--encoding", description = "Override the source encoding.")
    String encoding;

    @Option(names = "--jdk-home", description = "JDK whose system library is used for resolution.")
    String jdkHome;

    @Mixin
    TrustOption trust;

    @Option(names = "--classpath", split = ",", description = "Override the class path (comma separated).")
    List<String> classpath = new ArrayList<>();

    @Option(names = "--no-bindings", description = "Syntax-only analysis (no JDT bindings).")
    boolean noBindings;

    @Option(names = "--update-baseline", description = "Write the current effective findings as the project baseline.")
    boolean updateBaseline;

    @Option(names = "--impact", description = "Also list direct callers of affected methods (analyses all project sources).")
    boolean impact;

    @Override
    public Integer call() throws Exception {
        // Try-with-resources closes the services on every path out of call(), including the early
        // return when the baseline is refused.
        try (Services services = main.services(rules)) {
            ReviewRequest.ProjectDescriptor desc = null;
            // A descriptor is built only when at least one override option was given; otherwise
            // null is passed and resolveProject gets no CLI overrides at all.
            if (profile != null || sourceLevel != null || encoding != null
                    || jdkHome != null || !classpath.isEmpty() || noBindings) {
                desc = new ReviewRequest.ProjectDescriptor();
                desc.profile = profile;
                desc.sourceLevel = sourceLevel;
                desc.encoding = encoding;
                desc.jdkHome = jdkHome;
                desc.classpath = classpath;
                // Without --no-bindings the field stays null rather than TRUE, so the flag can
                // only switch bindings off, never force them on.
                desc.resolveBindings = noBindings ? Boolean.FALSE : null;
                desc.origin = "cli";
            }
            ResolvedProject resolved = services.engine.resolveProject(project, projectId, desc, trust.trusted);
            // Profile markers live under the "profile:" override key; the profile counts as strict
            // when any marker's reason is exactly "strict-ci".
            List<RuleOverride> markers = resolved.overrides().getOrDefault("profile:", List.of());
            boolean strictProfile = markers.stream()
                    .anyMatch(marker -> "strict-ci".equals(marker.reason()));
            // An explicit --fail-on always wins, since only a null value is defaulted; for
            // example, a strict-ci profile without --fail-on yields "WARNING", anything else
            // yields "none".
            if (failOn == null) {
                failOn = strictProfile ? "WARNING" : "none";
            }
            // The OR-assignment lets the profile switch strict coverage on but never switch off an
            // explicit --strict-coverage.
            strictCoverage |= strictProfile;
            resolved.ignoredLocalSettings().forEach(warning -> System.err.println("warning: " + warning));

            ReviewRequest request = new ReviewRequest();
            request.protocolVersion = EngineInfo.protocolVersion();
            request.requestId = "cli-" + UUID.randomUUID();
            request.projectId = resolved.projectId();
            request.paths = paths;
            request.locale = main.locale();
            request.budgetMs = budgetMs;
            // An empty --only list is sent as null instead of an empty list.
            request.onlyRules = only.isEmpty() ? null : only;
            // --all inverts the engine's changed-files-only flag, so SVN reviews analyse whole
            // files instead of only the changed containers.
            request.changedFilesOnly = !all;
            request.includeImpact = impact;
            request.traceRules = explain;
            // An unknown --mode raises a picocli ParameterException, but only after the project
            // has already been resolved.
            request.mode = switch (mode) {
                case "single" -> ReviewMode.SINGLE;
                case "svn-base" -> ReviewMode.SVN_BASE_TO_SNAPSHOT;
                case "svn-revisions" -> ReviewMode.SVN_REVISIONS;
                default -> throw new ParameterException(new CommandLine(this),
                        "unknown mode " + mode);
            };
            // Only svn-revisions receives an SVN selection, so --svn-target, --old, --new and
            // --peg have no effect in the single and svn-base modes.
            if (request.mode == ReviewMode.SVN_REVISIONS) {
                request.svn = new ReviewRequest.SvnSelection();
                request.svn.target = svnTarget;
                request.svn.oldRevision = oldRevision;
                request.svn.newRevision = newRevision;
                request.svn.pegRevision = peg;
            }

            ReviewResult result = services.engine.review(resolved, request, CancelToken.none());
            // Any format other than json, sarif or html, including a misspelled one, falls through
            // to the text report without an error.
            String rendered = switch (format) {
                case "json" -> Output.json(result);
                case "sarif" -> SarifWriter.write(result, resolved.root());
                // The html report records the project id, the absolute normalised root, the OS
                // user name, the tool version, the current time and zone, the request and a
                // localizer, plus a ProjectFiles view of the root, for the SHA-256 hashes the
                // option help says the report lists.
                case "html" -> ReviewReport.render(result, new ReviewReport.Context(
                        resolved.projectId(),
                        resolved.root().toAbsolutePath().normalize().toString(),
                        System.getProperty("user.name"),
                        "lorlato CLI " + EngineInfo.version(),
                        Instant.now(), ZoneId.systemDefault(),
                        request.locale, request,
                        services.engine.localizer(resolved),
                        ProjectFiles.of(resolved.root()))).html();
                default -> TextReport.write(result, request.locale, verbose);
            };
            // In JSON output the diagnostics come from request.traceRules; for text they are
            // appended here, one line per file and rule in the form "path ruleId status: detail".
            if (explain && format.equals("text")) {
                StringBuilder diagnostic = new StringBuilder(rendered)
                        .append("\nRule execution diagnostics:\n");
                for (Coverage.FileCoverage file : result.coverage.files) {
                    // Files without per-rule coverage contribute no diagnostic lines.
                    if (file.rules == null) {
                        continue;
                    }
                    for (Coverage.RuleCoverage rule : file.rules) {
                        // The --only filter is applied again, so rules outside the list stay out
                        // of the listing.
                        if (!only.isEmpty() && !only.contains(rule.ruleId)) {
                            continue;
                        }
                        diagnostic.append(file.path).append(" ").append(rule.ruleId).append(" ")
                                .append(rule.status).append(": ").append(rule.detail)
                                .append("\n");
                    }
                }
                rendered = diagnostic.toString();
            }
            // The report is written before any baseline or exit-code decision, so it is emitted
            // even when the command exits non-zero.
            Output.write(rendered, output, System.out);

            if (updateBaseline) {
                // The baseline is refused when the status is not COMPLETED, when any applicable
                // check did not finish, or when any error was reported.
                if (result.status != ReviewStatus.COMPLETED || !result.coverage.allApplicableChecksCompleted
                        || !result.errors.isEmpty()) {
                    System.err.println("review incomplete; baseline not written");
                    // This returns directly without calling exitCode, so --fail-on is never
                    // evaluated for a refused baseline: a FAILED status gives REVIEW_FAILED,
                    // anything else gives INCOMPLETE.
                    return result.status == ReviewStatus.FAILED ? Main.REVIEW_FAILED : Main.INCOMPLETE;
                }
                Baseline.update(resolved.baselineFile(), result, request);
                System.err.println("baseline written: "
                        + resolved.root().relativize(resolved.baselineFile()));
            }
            return exitCode(result);
        }
    }

    // The checks run in priority order: a failed review, then findings, then coverage. A review
    // that has an ERROR finding and also incomplete coverage therefore returns FINDINGS, not
    // INCOMPLETE.
    int exitCode(ReviewResult result) {
        if (result.status == ReviewStatus.FAILED) {
            return Main.REVIEW_FAILED;
        }
        // "none" is matched case-insensitively; any other value goes through Severity.valueOf,
        // which throws IllegalArgumentException for a name it does not know.
        if (failOn != null && !failOn.equalsIgnoreCase("none")) {
            Severity threshold = Severity.valueOf(failOn.toUpperCase(Locale.ROOT));
            for (Finding finding : result.findings) {
                // A finding without a confidence band counts as LOW, so it is counted only when
                // --min-confidence is LOW.
                ConfidenceBand band = finding.confidenceBand == null
                        ? ConfidenceBand.LOW : finding.confidenceBand;
                // A finding counts only if it is effective, not merged into another finding, at or
                // above the threshold, at or above the minimum band in ConfidenceBand declaration
                // order, and, under --new-only, not EXISTING in the baseline. For example, with
                // --fail-on ERROR a HIGH-confidence WARNING is not counted. The first match ends
                // the scan.
                if (finding.effective && finding.mergedInto == null
                        && finding.severity.isAtLeast(threshold)
                        && band.ordinal() >= minConfidence.ordinal()
                        && (!newOnly || finding.baselineState != BaselineState.EXISTING)) {
                    return Main.FINDINGS;
                }
            }
        }
        // Incomplete coverage fails the command only under --strict-coverage, whether set by the
        // flag or by the strict-ci profile.
        if (strictCoverage && !result.coverage.allApplicableChecksCompleted) {
            return Main.INCOMPLETE;
        }
        return Main.OK;
    }
}
