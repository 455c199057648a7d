/*
 * Runs one review of the resolved project and writes the baseline only when the review finished
 * COMPLETED, with every applicable check done and no errors. What gets written is the effective
 * findings, saved to the project's baseline file and stamped with the engine version. Warnings
 * about ignored local settings go to stderr before the review starts. The exit code tells a failed
 * review apart from an incomplete one.
 */
package io.lorlato.cli;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.engine.EngineInfo;
import io.lorlato.engine.baseline.Baseline;
import io.lorlato.engine.project.ResolvedProject;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * Records the current effective findings as the project baseline. A baseline is only
 * written from a completed review without errors.
 */
@Command(name = "baseline", mixinStandardHelpOptions = true,
        description = "Record current effective findings as the project baseline.")
final class BaselineCommand implements Callable<Integer> {

    @CommandLine.ParentCommand
    Main main;

    @Option(names = {"-p", "--project"}, description = "Project root.")
    Path project = Path.of(".");

    @Mixin
    TrustOption trust;

    @Override
    public Integer call() throws Exception {
        // The services are closed when this block exits, including on the early return for an
        // incomplete review.
        try (Services s = main.services(List.of())) {
            ResolvedProject p = s.engine.resolveProject(project, null, null, trust.trusted);
            p.ignoredLocalSettings().forEach(w -> System.err.println("warning: " + w));
            var req = new ReviewRequest();
            req.requestId = "baseline";
            req.locale = main.locale();
            ReviewResult r = s.engine.review(p, req, CancelToken.none());
            // Any one of these three conditions blocks the write.
            if (r.status != ReviewStatus.COMPLETED || !r.coverage.allApplicableChecksCompleted
                    || !r.errors.isEmpty()) {
                System.err.println("review incomplete; baseline not written: " + r.errors);
                // A FAILED status gives REVIEW_FAILED. Every other rejection, for example
                // COMPLETED with errors, gives INCOMPLETE.
                return r.status == ReviewStatus.FAILED ? Main.REVIEW_FAILED : Main.INCOMPLETE;
            }
            // Findings with mergedInto set are left out, as are findings that are not effective.
            var effective = r.findings.stream().filter(f -> f.effective && f.mergedInto == null).toList();
            Baseline.write(p.baselineFile(), effective, EngineInfo.version());
            // The baseline path is printed relative to the project root.
            System.out.println("baseline with " + effective.size() + " findings written to "
                    + p.root().relativize(p.baselineFile())
                    + (r.coverage.allApplicableChecksCompleted ? "" : " (review was " + r.status + ")"));
            return Main.OK;
        }
    }
}
