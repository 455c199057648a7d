package io.lorlato.validation;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.api.*;
import io.lorlato.engine.ReviewEngine;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Precision and recall per rule on a dataset {dataset, labelScheme: line, samples: [{id, group, path, code,
 * labels: [{ruleId, line}], negative: [ruleId]}]}. Each sample is reviewed alone in a temporary project with only
 * the dataset's rules. A labelled line the rule reports is a TP, else a FN; other lines it reports there are FPs.
 * A negative sample is a TN when the rule reports nothing, else each reported line is a FP. A review that does
 * not complete is an environment failure of the sample's rules (no FN/TN); findings of rules a sample does not
 * label are unlabelled findings.
 */
public final class QualityEvaluator {
    public record Eval(String dataset, String labelScheme, List<RuleMetrics> rules, List<String> problems) {}

    public record RuleMetrics(String ruleId, int tp, int fp, int fn, int tn, Double precision, Double recall, int positives,
                              int negatives, int groups, int environmentFailures, int unlabelledFindings, List<String> warnings) {}

    private final ReviewEngine engine;

    public QualityEvaluator(ReviewEngine engine) {
        this.engine = engine;
    }

    public Eval evaluate(Path datasetYaml) {
        JsonNode d;
        try {
            d = new SafeDocumentLoader().load(datasetYaml);
        } catch (Exception e) {
            return new Eval(null, null, List.of(), List.of("dataset unreadable: " + e));
        }
        List<String> problems = new ArrayList<>();
        String scheme = d.path("labelScheme").asText("line");
        if (!scheme.equals("line")) problems.add("labelScheme " + scheme + " is not supported (line)");
        if (d.path("samples").isEmpty()) problems.add("the dataset has no samples");
        Set<String> ids = new TreeSet<>(d.findValuesAsText("ruleId"));
        d.findValues("negative").forEach(n -> n.forEach(x -> ids.add(x.asText())));
        Map<String, int[]> counts = new TreeMap<>(); // tp fp fn tn positives negatives environmentFailures unlabelled
        Map<String, Set<String>> groups = new HashMap<>();
        Map<String, List<String>> warnings = new HashMap<>();
        boolean checked = false;
        for (JsonNode s : d.path("samples")) {
            String id = s.path("id").asText(), rel = s.path("path").asText();
            Map<String, Set<Integer>> positive = new HashMap<>();
            s.path("labels").forEach(l -> positive.computeIfAbsent(l.path("ruleId").asText(), k -> new HashSet<>()).add(l.path("line").asInt()));
            Set<String> negative = new HashSet<>();
            s.path("negative").forEach(n -> negative.add(n.asText()));
            Path root = null;
            try {
                root = Files.createTempDirectory("lorlato-eval");
                Path file = root.resolve(rel).normalize();
                if (rel.isEmpty() || !file.startsWith(root)) throw new IllegalArgumentException("path must be project-relative: " + rel);
                Files.createDirectories(file.getParent());
                Files.writeString(file, s.path("code").asText());
                var project = engine.resolveProject(root, "lorlato-evaluate", null, false);
                if (!checked) {
                    checked = true;
                    Set<String> known = engine.ruleSource().snapshot(project).rules().stream().map(CompiledRule::id).collect(Collectors.toSet());
                    ids.stream().filter(r -> !known.contains(r)).forEach(r -> problems.add("unknown rule id " + r));
                    ids.retainAll(known);
                    ids.forEach(r -> counts.put(r, new int[8]));
                }
                ReviewRequest q = new ReviewRequest();
                q.paths = List.of(rel);
                q.onlyRules = List.copyOf(ids);
                q.changedFilesOnly = false;
                ReviewResult res = engine.review(project, q, CancelToken.none());
                if (res.status != ReviewStatus.COMPLETED) throw new IllegalStateException("review " + res.status + " " + res.errors);
                Map<String, Set<Integer>> found = new HashMap<>();
                res.findings.stream().filter(f -> f.effective).forEach(f -> found.computeIfAbsent(f.ruleId, k -> new HashSet<>()).add(f.line));
                counts.forEach((r, c) -> {
                    Set<Integer> lines = found.getOrDefault(r, Set.of()), want = positive.get(r);
                    if (want != null) {
                        c[4] += want.size();
                        want.forEach(l -> c[lines.contains(l) ? 0 : 2]++);
                        c[1] += (int) lines.stream().filter(l -> !want.contains(l)).count();
                    } else if (negative.contains(r)) {
                        c[5]++;
                        c[lines.isEmpty() ? 3 : 1] += Math.max(1, lines.size());
                    } else {
                        c[7] += lines.size();
                    }
                    if (want != null || negative.contains(r)) groups.computeIfAbsent(r, k -> new HashSet<>()).add(s.path("group").asText(id));
                });
            } catch (Exception e) {
                String why = "sample " + id + ": " + e.getMessage();
                List<String> hit = counts.keySet().stream().filter(r -> positive.containsKey(r) || negative.contains(r)).toList();
                if (hit.isEmpty() || e instanceof IllegalArgumentException) problems.add(why);
                else hit.forEach(r -> {
                    counts.get(r)[6]++;
                    warnings.computeIfAbsent(r, k -> new ArrayList<>()).add(why);
                });
            } finally {
                if (root != null) try (Stream<Path> files = Files.walk(root)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (Exception e) {
                    System.err.println("[lorlato] not removed: " + root);
                }
            }
        }
        List<RuleMetrics> rules = new ArrayList<>();
        counts.forEach((r, c) -> {
            int g = groups.getOrDefault(r, Set.of()).size();
            List<String> w = warnings.computeIfAbsent(r, k -> new ArrayList<>());
            if (c[4] == 0 || c[5] == 0) w.add(0, "no " + (c[4] == 0 ? "positive" : "negative") + " samples");
            if (g < 2) w.add(0, "samples from fewer than two groups");
            rules.add(new RuleMetrics(r, c[0], c[1], c[2], c[3], ratio(c[0], c[0] + c[1]), ratio(c[0], c[0] + c[2]),
                    c[4], c[5], g, c[6], c[7], w));
        });
        return new Eval(d.path("dataset").asText(null), scheme, rules, problems);
    }

    private static Double ratio(int part, int whole) {
        return whole == 0 ? null : (double) part / whole;
    }
}
