package io.lorlato.bug2rule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import io.lorlato.api.ValidationReport;

import java.nio.file.Path;
import java.util.*;

/** An incident: what went wrong, the faulty and corrected code (inline, or a path at two SVN revisions), privacy. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record IncidentCase(String caseId, String title, String history, String confirmedCause, String requestedPattern,
                           String javaSourceLevel, Source source, Privacy privacy) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Source(String mode, String path, String badRevision, String goodRevision, String badCode,
                         String goodCode, List<String> counterExamples) {
        public boolean snippets() {
            return !"SVN_REVISIONS".equals(mode);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Privacy(String classification, String aiAllowed, Boolean shareable) {}

    public record Loaded(IncidentCase value, ValidationReport report) {}

    public static Loaded load(Path file) {
        try {
            return parse((file.toString().endsWith(".json") ? new ObjectMapper() : new YAMLMapper()).readTree(file.toFile()),
                    file.toString());
        } catch (Exception e) {
            return new Loaded(null, new ValidationReport().fail("case", null, file + ": " + e.getMessage()));
        }
    }

    public static Loaded parse(JsonNode node, String name) {
        ValidationReport r = new ValidationReport();
        IncidentCase c;
        try {
            c = new ObjectMapper().treeToValue(node.isObject() ? node : null, IncidentCase.class);
        } catch (Exception e) {
            return new Loaded(null, r.fail("case", null, name + ": " + e.getMessage()));
        }
        Source s = c == null ? null : c.source;
        Map<String, Boolean> rules = new LinkedHashMap<>();
        rules.put("a case object", c != null);
        rules.put("caseId (letters, digits, . _ -)", c != null && String.valueOf(c.caseId).matches("[A-Za-z0-9][\\w.-]{0,99}"));
        rules.put("title", c != null && !blank(c.title));
        rules.put("javaSourceLevel such as 8 or 17", c == null || c.javaSourceLevel == null || c.javaSourceLevel.matches("\\d+(\\.\\d+)?"));
        rules.put("source.mode SNIPPETS with badCode and goodCode, or SVN_REVISIONS with path, badRevision and goodRevision",
                s != null && (s.snippets() ? "SNIPPETS".equals(s.mode) && !blank(s.badCode) && !blank(s.goodCode)
                        : !blank(s.path) && (s.badRevision + " " + s.goodRevision).matches("\\d+ \\d+")));
        rules.forEach((what, ok) -> {
            if (!ok) {
                r.fail("case", null, name + ": " + what + " required");
            }
        });
        r.stage = "case";
        return new Loaded(r.ok ? c : null, r);
    }

    public IncidentCase withCode(String badCode, String goodCode) {
        Source s = source;
        return new IncidentCase(caseId, title, history, confirmedCause, requestedPattern, javaSourceLevel, new Source(s.mode,
                s.path, s.badRevision, s.goodRevision, badCode, goodCode, s.counterExamples), privacy);
    }

    /** The file the code stands for: source.path, else by the code's kind (XML when it starts with '<'). */
    public String path() {
        return !blank(source.path) ? source.path.replace('\\', '/') : String.valueOf(source.badCode).strip().startsWith("<")
                ? "src/main/resources/incident.xml" : "src/main/java/Incident.java";
    }

    public boolean xml() {
        return !path().endsWith(".java");
    }

    public String faulty() {
        return unit(source.badCode);
    }

    public String corrected() {
        return unit(source.goodCode);
    }

    public List<String> counterExamples() {
        return source.counterExamples == null ? List.of() : source.counterExamples.stream().map(this::unit).toList();
    }

    /** Lines of the faulty code the correction removed or changed; for a pure insertion, the line it comes before. */
    public TreeSet<Integer> changedLines() {
        List<SvnHistory.Change> d = SvnHistory.diff(faulty(), corrected());
        boolean removed = d.stream().anyMatch(x -> x.kind().equals("-"));
        int n = faulty().split("\n", -1).length;
        TreeSet<Integer> out = new TreeSet<>();
        d.stream().filter(x -> !removed || x.kind().equals("-")).forEach(x -> out.add(Math.min(x.oldLine(), n)));
        return out;
    }

    /** Java as the detectors see it: a snippet without a type declaration is wrapped in a class. */
    private String unit(String code) {
        String c = code == null ? "" : code;
        return xml() || c.matches("(?s).*\\b(class|interface|enum|record)\\s+\\w+.*") ? c : "class Incident {\n" + c + "}\n";
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
