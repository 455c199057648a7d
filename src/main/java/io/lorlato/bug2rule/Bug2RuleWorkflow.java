package io.lorlato.bug2rule;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.repository.PackageDigests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** A case's state and history in {@code <workspace>/<caseId>/workflow.json}; its draft package is {@code <caseId>/draft}. */
public final class Bug2RuleWorkflow {
    public enum State {
        GENERATED, NOT_CATCHABLE, NEEDS_DEVELOPMENT, VALIDATED, VALIDATION_FAILED, REVIEW_PENDING, APPROVED, RELEASED,
        LOCAL_DRAFT_SAVED, REJECTED
    }

    public record Entry(String at, String actor, String step, State state, String note) {}

    /** draftDigest: the draft's payload when it was validated (kept through review and approval). */
    public static final class Document {
        public String caseId;
        public State state;
        public String author;
        public String ruleId;
        public String templateId;
        public String draft;
        public String draftDigest;
        public String approver;
        public List<Entry> history = new ArrayList<>();
    }

    private final Path dir;
    private Document doc = new Document();

    public Bug2RuleWorkflow(Path workspace, String caseId) {
        if (caseId == null || !caseId.matches("[A-Za-z0-9][\\w.-]*")) {
            throw new IllegalArgumentException("invalid case id: " + caseId);
        }
        dir = workspace.resolve(caseId);
        doc.caseId = caseId;
    }

    /** Re-reads workflow.json; a draft changed since it was validated sends the case back to GENERATED. */
    public Bug2RuleWorkflow refresh() throws IOException {
        if (Files.exists(dir.resolve("workflow.json"))) {
            doc = DraftGenerator.JSON.readValue(dir.resolve("workflow.json").toFile(), Document.class);
        }
        if (EnumSet.of(State.VALIDATED, State.REVIEW_PENDING, State.APPROVED).contains(doc.state)
                && !String.valueOf(doc.draftDigest).equals(draftDigest())) {
            record("lorlato", "refresh", State.GENERATED, "the draft changed after " + doc.state + ": validate it again");
        }
        return this;
    }

    public Document document() {
        return doc;
    }

    public State state() {
        return doc.state;
    }

    public Path draft() {
        return dir.resolve("draft");
    }

    private String draftDigest() throws IOException {
        return Files.isDirectory(draft()) ? SourceText.sha256(PackageDigests.compute(draft(), PackageDigests.Limits.defaults())
                .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)) : null;
    }

    void record(String actor, String step, State state, String note) throws IOException {
        doc.draftDigest = state == State.VALIDATED || state == State.APPROVED ? draftDigest()
                : state == State.REVIEW_PENDING ? doc.draftDigest : null;
        doc.state = state;
        doc.history.add(new Entry(Instant.now().toString(), actor, step, state, note));
        Files.createDirectories(dir);
        DraftGenerator.JSON.writeValue(dir.resolve("workflow.json").toFile(), doc);
    }
}
