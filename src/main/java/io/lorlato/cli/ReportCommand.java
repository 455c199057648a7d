/*
 * Implements report verify: it reads a saved HTML review report, has ReviewReport.verify check it
 * and optionally compare it with a project folder, and prints the resulting Verification as JSON
 * or as labelled text lines. The report command alone only prints usage. The folder comes from
 * --project or, when that is absent and --recorded-project is set, from the root recorded in the
 * report. An IOException ends the command with REVIEW_FAILED; otherwise the exit code follows
 * Verification.ok.
 */
package io.lorlato.cli;

import io.lorlato.engine.report.ReviewReport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "report", mixinStandardHelpOptions = true,
        description = "Check review reports.",
        subcommands = ReportCommand.Verify.class)
final class ReportCommand implements Callable<Integer> {

    @CommandLine.ParentCommand
    Main main;

    @Override
    public Integer call() {
        new CommandLine(this).usage(System.out);
        return Main.USAGE;
    }

    @CommandLine.Command(name = "verify", mixinStandardHelpOptions = true,
            description = {
                    "Check that a review report was not changed (its data against the embedded SHA-256, its page against the page",
                    "rendered again from the data) and, with --project, whether the files still have the reviewed content. A copy saved",
                    "from a browser carries an acceptance record (who judged which finding, the acceptance decision, memos): its chain of",
                    "SHA-256 is checked and summarised; the page of such a copy is not compared, its data is.",
                    "Exit codes: 0 unchanged, 4 the report, its acceptance record or a reviewed file changed, 2 not a report."})
    static final class Verify implements Callable<Integer> {

        @CommandLine.Parameters(index = "0", description = "Report file (.html).")
        Path file;
        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root to compare the reviewed files with.")
        Path project;
        @CommandLine.Option(names = "--recorded-project", description = "Compare with the project folder recorded in the report (on the machine that reviewed it).")
        boolean recordedProject;
        @CommandLine.Option(names = "--json", description = "JSON output.")
        boolean json;

        @Override
        public Integer call() throws Exception {
            ReviewReport.Verification v;
            try {
                String html = Files.readString(file, StandardCharsets.UTF_8);
                // --project takes precedence; if the report records no root, project stays null
                // and the file section below is not printed.
                if (project == null && recordedProject) {
                    String recorded = ReviewReport.recordedProjectRoot(html);
                    project = recorded == null ? null : Path.of(recorded);
                }
                // A given or recorded path is made absolute and normalized before comparison; with
                // no folder known, null is passed.
                v = ReviewReport.verify(html, project == null ? null : project.toAbsolutePath().normalize());
            } catch (IOException e) {
                System.out.println(file + ": " + e.getMessage());
                return Main.REVIEW_FAILED;
            }
            if (json) {
                System.out.println(Output.json(v));
            } else {
                System.out.println("report:   " + file);
                System.out.println("project:  " + v.project() + ", review started " + v.startedAt());
                System.out.println("verdict:  " + v.verdict() + " (" + v.effectiveFindings() + " findings to review)");
                System.out.println("data:     " + (v.dataIntact()
                        ? "unchanged (" + v.digest() + ")"
                        : "CHANGED: does not match " + v.digest()));
                // Three cases: a browser-saved copy with its acceptance record is not compared, a
                // null pageMatches means a different renderer version, and otherwise the
                // re-rendered page either matches or not.
                System.out.println("page:     " + (v.exported()
                        ? "not compared: saved from a browser with its acceptance record (the data is checked)"
                        : v.pageMatches() == null ? "not compared: rendered by " + v.renderer() + ", this is a different version"
                        : v.pageMatches() ? "unchanged" : "CHANGED: differs from the page rendered from its data"));
                ReviewReport.Acceptance a = v.acceptance();
                if (a != null) {
                    // brokenAt is zero-based, so adding one prints a one-based entry number:
                    // brokenAt 0 reads "entry 1"; a null signoff prints "none", and memos appear
                    // only when their count is positive.
                    System.out.println("accepted: " + (a.intact()
                            ? "record intact"
                            : "CHANGED: the record was altered at entry " + (a.brokenAt() + 1) + " or later")
                            + " (" + a.entries() + " entries by "
                            + String.join(", ", a.reviewers()) + "); "
                            + a.judged() + " of " + a.findings() + " findings judged " + a.byStatus()
                            + "; decision " + (a.signoff() == null
                            ? "none" : a.signoff() + " by " + a.signoffBy() + " at " + a.signoffAt())
                            + (a.memos() > 0 ? "; " + a.memos() + " memos" : ""));
                    // Printed only when the acceptance record lists names used by entries from
                    // different browser keys.
                    if (!a.sharedNames().isEmpty()) {
                        System.out.println("names:    entries from different browser keys under "
                                + String.join(", ", a.sharedNames()));
                    }
                }
                // File counts appear only when a project folder was given or recovered from the
                // report; the SVN note appears only when some revisions were not compared.
                if (project != null) {
                    System.out.println("files:    " + v.filesUnchanged() + " unchanged, "
                            + v.changed().size() + " changed, " + v.missing().size() + " missing"
                            + (v.notCompared() > 0 ? ", " + v.notCompared() + " SVN revisions not compared" : ""));
                    list("changed", v.changed());
                    list("missing", v.missing());
                }
            }
            // JSON and text modes share this exit code, which depends on Verification.ok alone.
            return v.ok() ? Main.OK : Main.REJECTED;
        }

        // Prints at most 50 paths and then one line with the count left out; e.g. 57 paths print
        // 50 lines and "... 7 more", while an empty list prints nothing.
        private static void list(String label, List<String> paths) {
            paths.stream().limit(50).forEach(p -> System.out.println("  " + label + ": " + p));
            if (paths.size() > 50) {
                System.out.println("  ... " + (paths.size() - 50) + " more");
            }
        }
    }
}
