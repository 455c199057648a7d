/*
 * Keeps the state and step history of one case in workflow.json inside the case's folder and gives
 * the path of its draft package. refresh must be called to see saved data; record changes the
 * state and writes the whole document back.
 */
package io.lorlato.bug2rule;

import java.io.IOException;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;

/** {@code <workspace>/<caseId>/workflow.json} (state, history) and {@code <caseId>/draft}. */
public final class Bug2RuleWorkflow {
    /**
     * NOT_CATCHABLE and REJECTED are states from which no other step in the service is allowed.
     */
    public enum State { GENERATED, NOT_CATCHABLE, VALIDATED, REVIEW_PENDING, APPROVED, RELEASED, REJECTED }

    public record Entry(String at, String actor, String step, State state, String note) {}

    public static final class Document {
        public String caseId, author, ruleId;
        public State state;
        public List<Entry> history = new ArrayList<>();
    }

    private final Path dir;
    private Document doc = new Document();

    public Bug2RuleWorkflow(Path workspace, String caseId) {
        dir = workspace.resolve(caseId);
        doc.caseId = caseId;
    }

    /**
     * When workflow.json exists it replaces the whole in-memory document; otherwise the document
     * keeps the case id and a null state.
     */
    public Bug2RuleWorkflow refresh() throws IOException {
        if (Files.exists(dir.resolve("workflow.json")))
            doc = DraftGenerator.JSON.readValue(dir.resolve("workflow.json").toFile(), Document.class);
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

    /**
     * The directory is created here because a new case has no folder until its first step is
     * recorded.
     */
    void record(String actor, String step, State state, String note) throws IOException {
        doc.state = state;
        doc.history.add(new Entry("" + Instant.now(), actor, step, state, note));
        Files.createDirectories(dir);
        DraftGenerator.JSON.writeValue(dir.resolve("workflow.json").toFile(), doc);
    }
}
