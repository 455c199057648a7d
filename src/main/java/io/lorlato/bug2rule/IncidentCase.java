/*
 * Holds one incident as loaded from a case document: identity, title, cause and where its faulty
 * and corrected code come from. Loading either yields a case or a failure report. The accessors
 * give the code in analyzable form, wrapping Java snippets in a class, and derive a file path and
 * the faulty lines the correction touched, which the assessment uses to judge findings.
 */
package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.nio.file.Path;
import java.util.*;

public record IncidentCase(String caseId, String title, String confirmedCause, String requestedPattern, String javaSourceLevel,
                           Source source, Privacy privacy) {
    public record Source(String mode, String path, String badRevision, String goodRevision, String badCode, String goodCode,
                         List<String> counterExamples) {
        public boolean snippets() {
            return !"SVN_REVISIONS".equals(mode);
        }
    }

    public record Privacy(String aiAllowed) {}

    public record Loaded(IncidentCase value, ValidationReport report) {}

    /**
     * Any read or parse failure becomes a failed report instead of an exception.
     */
    public static Loaded load(Path file) {
        try {
            return parse(new SafeDocumentLoader().load(file), file.toString());
        } catch (Exception e) {
            return new Loaded(null, new ValidationReport().fail("case", null, file + ": " + e.getMessage()));
        }
    }

    /**
     * Null fields make the checks below throw, and that also ends in the failure report.
     */
    public static Loaded parse(JsonNode node, String name) {
        try {
            var c = DraftGenerator.JSON.treeToValue(node, IncidentCase.class);
            Source s = c.source;
            // caseId names the case's folder in the workspace.
            if (c.caseId.matches("\\w[\\w.-]*") && !c.title.isBlank() && (s.snippets() ? !s.badCode.isBlank() && !s.goodCode.isBlank()
                    : s.path != null && s.badRevision != null && s.goodRevision != null))
                return new Loaded(c, new ValidationReport());
        } catch (Exception e) {
            // reported below
        }
        // One message covers every missing or malformed field.
        return new Loaded(null, new ValidationReport().fail("case", null, name + ": needs caseId (letters, digits, . _ -), title, and "
                + "badCode and goodCode (SNIPPETS) or path, badRevision and goodRevision (SVN_REVISIONS)"));
    }

    public IncidentCase withCode(String badCode, String goodCode) {
        Source s = source;
        return new IncidentCase(caseId, title, confirmedCause, requestedPattern, javaSourceLevel,
                new Source(s.mode, s.path, s.badRevision, s.goodRevision, badCode, goodCode, s.counterExamples), privacy);
    }

    /** source.path, else by the code's kind (XML when it starts with '<'). */
    public String path() {
        // Without a path, code starting with "<" after stripping is treated as XML and anything
        // else as Java.
        return source.path != null ? source.path : source.badCode.strip().startsWith("<") ? "incident.xml" : "Incident.java";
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

    /** Faulty lines the correction removed or changed; for a pure insertion, the line it comes before. */
    public Set<Integer> changedLines() {
        // When the correction removed or changed lines, only those old lines count; for a pure
        // insertion, the old line numbers of the inserted lines are used instead.
        var d = SvnHistory.diff(faulty(), corrected());
        boolean removed = d.stream().anyMatch(x -> x.kind().equals("-"));
        return new TreeSet<>(d.stream().filter(x -> !removed || x.kind().equals("-")).map(SvnHistory.Change::oldLine).toList());
    }

    /** A Java snippet without a type declaration is wrapped in a class. */
    private String unit(String code) {
        // Only Java code without a class, interface, enum or record declaration is wrapped, so the
        // parser gets a whole compilation unit.
        return !path().endsWith(".java") || code.matches("(?s).*\\b(class|interface|enum|record)\\s+\\w+.*") ? code : "class Incident {\n" + code + "}\n";
    }
}
