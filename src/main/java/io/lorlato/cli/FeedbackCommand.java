/*
 * Counts recorded feedback entries for one project, grouped first by rule and then by
 * classification, and prints one sorted line per rule. Summary opens Services through the
 * top-level command to find the user home, reads that project's JSON Lines file and tallies it in
 * nested maps. A missing file is reported and the command still exits 0.
 */
package io.lorlato.cli;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

@Command(name = "feedback",
        mixinStandardHelpOptions = true,
        description = "Summarize recorded feedback per rule and classification.",
        subcommands = FeedbackCommand.Summary.class)
final class FeedbackCommand implements Callable<Integer> {

    @ParentCommand
    Main main;

    @Override
    public Integer call() {
        // Without a subcommand, usage is printed and the exit code is 64.
        new CommandLine(this).usage(System.out);
        return Main.USAGE;
    }

    @Command(name = "summary", mixinStandardHelpOptions = true,
            description = "Counts per rule and classification. These are interaction indicators, "
                    + "not a false-positive rate.")
    static final class Summary implements Callable<Integer> {
        @ParentCommand
        FeedbackCommand parent;

        @Option(names = "--project-id", required = true, description = "Project id the IDE used.")
        String projectId;

        @Override
        public Integer call() throws Exception {
            // Services is opened with no draft files and closed by try-with-resources on every
            // return path.
            try (Services s = parent.main.services(java.util.List.of())) {
                Path file = s.home.projects().resolve("feedback").resolve(projectId + ".jsonl");
                if (!Files.isRegularFile(file)) {
                    System.out.println("no feedback recorded for " + projectId);
                    return Main.OK;
                }
                // TreeMaps sort rules and classifications as strings, so a rule with two accepted
                // entries and one entry lacking a classification prints as R1  {?=1, accepted=2}.
                Map<String, Map<String, Integer>> counts = new TreeMap<>();
                com.fasterxml.jackson.databind.ObjectMapper m = new com.fasterxml.jackson.databind.ObjectMapper();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // Blank lines are skipped. A line that is not valid JSON makes readTree throw,
                    // which ends the command through Main's execution handler.
                    if (line.isBlank()) continue;
                    com.fasterxml.jackson.databind.JsonNode n = m.readTree(line);
                    counts.computeIfAbsent(n.path("ruleId").asText("?"), k -> new TreeMap<>())
                            .merge(n.path("classification").asText("?"), 1, Integer::sum);
                }
                counts.forEach((rule, c) -> System.out.println(rule + "  " + c));
                System.out.println("note: user classifications are interaction indicators; precision/recall "
                        + "need a labelled dataset (rules evaluate).");
                return Main.OK;
            }
        }
    }
}
