package io.lorlato.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import io.lorlato.api.*;
import io.lorlato.engine.ReviewEngine;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.*;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Precision and recall per rule on a dataset {dataset, labelScheme: line, samples: [{id, group, path, code,
 * labels: [{ruleId, line}], negative: [ruleId]}]}, each sample reviewed alone with only the dataset's rules.
 * A labelled line the rule reports is a TP, else a FN; its other lines there are FPs. A negative sample is a TN
 * when the rule reports nothing, else each line is a FP. A review that does not complete is an environment
 * failure of the sample's rules (its reason a warning); findings of rules a sample does not label are unlabelled.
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
        List<String> problems = new ArrayList<>();
        Map<String, int[]> counts = new TreeMap<>(); // tp fp fn tn positives negatives environmentFailures unlabelled
        Map<String, Set<String>> groups = new HashMap<>();
        Map<String, List<String>> warnings = new HashMap<>();
        JsonNode d = MissingNode.getInstance();
        Path root = null;
        try {
            d = new SafeDocumentLoader().load(datasetYaml);
            root = Files.createTempDirectory("lorlato-eval");
            var project = engine.resolveProject(root, "lorlato-evaluate", null, false);
            Set<String> ids = new TreeSet<>(d.findValuesAsText("ruleId"));
            d.findValues("negative").forEach(n -> n.forEach(x -> ids.add(x.asText())));
            Set<String> known = engine.ruleSource().snapshot(project).rules().stream().map(CompiledRule::id).collect(Collectors.toSet());
            for (String r : ids) if (known.contains(r)) counts.put(r, new int[8]); else problems.add("unknown rule id " + r);
            for (JsonNode s : d.path("samples")) {
                String id = s.path("id").asText(), rel = s.path("path").asText();
                Map<String, Set<Integer>> labels = new HashMap<>(); // rule -> positive lines, empty when negative
                s.path("negative").forEach(n -> labels.put(n.asText(), new HashSet<>()));
                s.path("labels").forEach(l -> labels.computeIfAbsent(l.path("ruleId").asText(), k -> new HashSet<>()).add(l.path("line").asInt()));
                Path file = root.resolve(rel);
                try {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, s.path("code").asText());
                    ReviewRequest q = new ReviewRequest();
                    q.paths = List.of(rel);
                    q.onlyRules = List.copyOf(counts.keySet());
                    q.changedFilesOnly = false;
                    ReviewResult res = engine.review(project, q, CancelToken.none());
                    if (res.status != ReviewStatus.COMPLETED) throw new IllegalStateException("review " + res.status + " " + res.errors);
                    Map<String, Set<Integer>> found = new HashMap<>();
                    res.findings.stream().filter(f -> f.effective).forEach(f -> found.computeIfAbsent(f.ruleId, k -> new HashSet<>()).add(f.line));
                    counts.forEach((r, c) -> {
                        Set<Integer> lines = found.getOrDefault(r, Set.of()), want = labels.get(r);
                        if (want == null) {
                            c[7] += lines.size();
                        } else if (want.isEmpty()) {
                            c[5]++;
                            c[lines.isEmpty() ? 3 : 1] += Math.max(1, lines.size());
                        } else {
                            c[4] += want.size();
                            want.forEach(l -> c[lines.contains(l) ? 0 : 2]++);
                            c[1] += (int) lines.stream().filter(l -> !want.contains(l)).count();
                        }
                        if (want != null) groups.computeIfAbsent(r, k -> new HashSet<>()).add(s.path("group").asText(id));
                    });
                } catch (Exception e) {
                    labels.keySet().stream().filter(counts::containsKey).forEach(r -> {
                        counts.get(r)[6]++;
                        warnings.computeIfAbsent(r, k -> new ArrayList<>()).add("sample " + id + ": " + e.getMessage());
                    });
                } finally {
                    for (Path f = file; !f.equals(root); f = f.getParent()) f.toFile().delete();
                }
            }
        } catch (Exception e) {
            problems.add(datasetYaml + ": " + e);
        } finally {
            if (root != null) root.toFile().delete();
        }
        List<RuleMetrics> rules = new ArrayList<>();
        counts.forEach((r, c) -> rules.add(new RuleMetrics(r, c[0], c[1], c[2], c[3], ratio(c[0], c[0] + c[1]), ratio(c[0], c[0] + c[2]),
                c[4], c[5], groups.getOrDefault(r, Set.of()).size(), c[6], c[7], warnings.getOrDefault(r, List.of()))));
        return new Eval(d.path("dataset").asText(null), d.path("labelScheme").asText("line"), rules, problems);
    }

    private static Double ratio(int part, int whole) {
        return whole == 0 ? null : (double) part / whole;
    }
}
