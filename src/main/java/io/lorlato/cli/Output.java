/*
 * Formats command results for the terminal or a file. json serializes any value with the shared
 * mapper, write sends a finished string to a print stream or a file, and validation and tests turn
 * reports into indented plain text. validation hands each embedded test report to tests, so both
 * follow one indentation scheme: a test header at two spaces, its non-passing cases at four and
 * their differences at six.
 */
package io.lorlato.cli;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.lorlato.api.RuleTestReport;
import io.lorlato.api.ValidationReport;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stdout helpers shared by the commands: one Jackson {@link ObjectMapper} for the JSON modes, a file
 * sink, and the text rendering for result reports.
 */
final class Output {

    /**
     * Indented JSON without null values; {@code isXxx} getters are not auto-detected.
     */
    static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private Output() {
    }

    /**
     * Jackson's checked IOException is rethrown unchecked as IllegalStateException, so command
     * bodies that print JSON need not declare it.
     */
    static String json(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes {@code content} to {@code out} or, when a file is given, to the file. */
    static void write(String content, Path file, PrintStream out) throws IOException {
        // A null file means the console; println adds a line separator that the file branch does
        // not write.
        if (file == null) {
            out.println(content);
            return;
        }
        // A bare file name such as report.json has no parent, so directory creation is skipped;
        // otherwise missing parents are created before Files.writeString creates or truncates the
        // file.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    static String validation(ValidationReport r) {
        StringBuilder sb = new StringBuilder();
        // Header such as "REJECTED (last stage: X)" when ok is false; issues follow through each
        // Issue's toString, then development requests, then each test report.
        sb.append(r.ok ? "OK" : "REJECTED").append(" (last stage: ").append(r.stage).append(")\n");
        for (ValidationReport.Issue i : r.issues) {
            sb.append("  ").append(i).append('\n');
        }
        for (String d : r.developmentRequests) {
            sb.append("  development request: ").append(d).append('\n');
        }
        for (RuleTestReport t : r.testReports) {
            sb.append(tests(t));
        }
        return sb.toString();
    }

    static String tests(RuleTestReport t) {
        StringBuilder sb = new StringBuilder();
        sb.append("  tests ").append(t.ruleId).append('@').append(t.ruleVersion)
                .append(": ").append(t.passed ? "PASSED" : "FAILED")
                .append(" (passed ").append(t.passedCount)
                .append(", failed ").append(t.failedCount)
                .append(", errors ").append(t.errorCount)
                .append(", skipped ").append(t.skippedCount).append(")\n");
        for (RuleTestReport.CaseResult c : t.cases) {
            // Passing cases count in the header but are not listed, so a fully passing report
            // prints only its one header line.
            if (c.status == RuleTestReport.CaseStatus.PASSED) {
                continue;
            }
            sb.append("    ").append(c.id).append(' ').append(c.status);
            // The message is optional; without it the case line ends right after the status.
            if (c.message != null) {
                sb.append(": ").append(c.message);
            }
            sb.append('\n');
            for (String d : c.differences) {
                sb.append("      - ").append(d).append('\n');
            }
        }
        return sb.toString();
    }
}
