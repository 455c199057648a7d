/*
 * Moves an incident case through the Bug2RuleWorkflow states and keeps the draft rule package
 * under the workspace in step with them. generate ranks or looks up a template, assesses it
 * against the case and writes the draft. validate, submitForReview, approve, release,
 * saveLocalDraft and reject each reload the case's workflow.json through step. step rejects the
 * call unless the stored state is one the method allows, and the method ends by calling record,
 * which saves the new state and a history entry. generate does not check the state: it deletes and
 * rewrites the draft from whatever state the case is in.
 */
package io.lorlato.bug2rule;

import io.lorlato.api.*;
import io.lorlato.bug2rule.Bug2RuleWorkflow.State;
import io.lorlato.engine.project.SvnSetting;
import io.lorlato.repository.*;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.scm.svn.*;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiFunction;

import static io.lorlato.bug2rule.Bug2RuleWorkflow.State.*;

/** The Bug2Rule workflow over a workspace; a step out of order is an IllegalStateException. */
public final class Bug2RuleService {
    /** draft: the draft package directory, null when none was generated. */
    public record Generation(State state, CapabilityAssessment.Result assessment, List<String> messages, String templateId, Path draft) {}

    private final DetectorRegistry registry;
    private final RuleRepository repository;
    private final Path workspace;

    public Bug2RuleService(DetectorRegistry registry, RuleRepository repository, Path workspace) {
        this.registry = registry;
        this.repository = repository;
        this.workspace = workspace;
    }

    public Path workspace() {
        return workspace;
    }

    /** SVN_REVISIONS: source.path at both revisions in the working copy at root; SNIPPETS unchanged. */
    public IncidentCase resolveSource(IncidentCase c, Path root, SvnSetting svn, Charset encoding, CancelToken token) throws ScmException {
        // SNIPPETS cases already carry their code, so only SVN_REVISIONS cases are read from the
        // working copy.
        if (c.source().snippets())
            return c;
        SvnClient client = SvnClient.require(svn);
        // The trailing "@" turns each path into an SVN peg revision, for example src/A.java@1203,
        // so the file is read as it was at that revision.
        String file = root.resolve(c.source().path()) + "@";
        return c.withCode(SvnHistory.cat(client, file + c.source().badRevision(), encoding, token),
                SvnHistory.cat(client, file + c.source().goodRevision(), encoding, token));
    }

    public Generation generate(IncidentCase c, String template, String ruleId, Map<String, Object> parameters, String actor) throws IOException {
        return generate(c, template, ruleId, parameters, actor, (t, p) -> new DraftGenerator.Presentation(null, null, null));
    }

    /** template: an id, or "auto" for the best template that flags the faulty code. */
    public Generation generate(IncidentCase c, String template, String ruleId, Map<String, Object> parameters, String actor,
                               BiFunction<RuleTemplates.Template, Map<String, Object>, DraftGenerator.Presentation> presentation) throws IOException {
        // refresh loads any earlier workflow.json, so a regenerated case keeps its history and
        // only author and ruleId are overwritten.
        var wf = new Bug2RuleWorkflow(workspace, c.caseId()).refresh();
        // With "auto", choose may return null; byId(null) then matches no template, and assess
        // treats the null template as NEEDS_DEVELOPMENT.
        var best = "auto".equals(template) ? TemplateRecommender.choose(new TemplateRecommender(registry).rank(c)) : null;
        var t = RuleTemplates.byId(registry, best != null ? best.templateId() : template);
        var a = new CapabilityAssessment(registry).assess(c, t, ruleId, parameters);
        State s = a.catchesTheIncident() ? GENERATED : NOT_CATCHABLE;
        // The old draft is removed before anything is written, so a NOT_CATCHABLE result leaves no
        // draft on disk and the returned draft path is null.
        DraftGenerator.delete(wf.draft());
        if (s == GENERATED)
            DraftGenerator.write(wf.draft(), c, t, ruleId, a, presentation.apply(t, a.parameters()));
        // approve later compares the approver against this author.
        wf.document().author = actor;
        wf.document().ruleId = ruleId;
        wf.record(actor, "generate", s, String.join("; ", a.reasons()));
        return new Generation(s, a, a.reasons(), a.templateId(), s == GENERATED ? wf.draft() : null);
    }

    /** Writes files.sha256, then verifies the package in draft mode. */
    public PackageVerifier.Verification validate(String caseId, String actor) throws IOException {
        // Accepting VALIDATED as well lets a validated package be validated again after edits.
        var wf = step(caseId, GENERATED, VALIDATED);
        // The digest index is written first so that verification checks the files as they are now.
        PackageDigests.writeIndex(wf.draft(), PackageDigests.Limits.defaults());
        var v = repository.verify(wf.draft(), true);
        // A failed check puts the case back at GENERATED; the note keeps the trust level and the
        // issues.
        wf.record(actor, "validate", v.ok() ? VALIDATED : GENERATED, v.trust() + " " + v.report().issues);
        return v;
    }

    public void submitForReview(String caseId, String actor) throws IOException {
        step(caseId, VALIDATED).record(actor, "submit", REVIEW_PENDING, null);
    }

    /** approval.json binds the payload and test digests. */
    public void approve(String caseId, String approver, String notes) throws IOException {
        var wf = step(caseId, REVIEW_PENDING);
        // The draft is verified again because its files can change after validation; both a failed
        // check and an approver equal to the author, ignoring case, throw before anything is
        // written.
        var v = repository.verify(wf.draft(), true);
        if (approver.equalsIgnoreCase(wf.document().author) || !v.ok())
            throw new IllegalStateException(v.ok() ? "the approver is the author" : "the draft fails verification: " + v.report().issues);
        // The approval takes the package id, version and test digest from this verification.
        Envelope.approve(wf.draft(), v.manifest().packageId(), v.manifest().packageVersion(), approver, v.testDigest(), notes);
        wf.record(approver, "approve", APPROVED, notes);
    }

    /** draft: unsigned, as LOCAL_DRAFT. */
    public RuleRepository.ImportResult release(String caseId, String actor, boolean draft) throws IOException {
        // Only an APPROVED case can be released.
        return importDraft(caseId, actor, draft, APPROVED);
    }

    public RuleRepository.ImportResult saveLocalDraft(String caseId, String actor) throws IOException {
        // Saving is always a draft import and is allowed from GENERATED or VALIDATED.
        return importDraft(caseId, actor, true, GENERATED, VALIDATED);
    }

    public void reject(String caseId, String actor, String reason) throws IOException {
        // All states are allowed, but a case with no workflow.json has a null state, which no list
        // contains, so it cannot be rejected.
        step(caseId, State.values()).record(actor, "reject", REJECTED, reason);
    }

    /** release: APPROVED, then RELEASED; save: the state stays. */
    private RuleRepository.ImportResult importDraft(String caseId, String actor, boolean draft, State... from) throws IOException {
        var wf = step(caseId, from);
        var r = repository.importPackage(wf.draft(), draft, "bug2rule " + caseId);
        // from[0] tells a release from a save: only a successful import of an APPROVED case
        // becomes RELEASED; otherwise the current state is recorded again with the import result
        // as note.
        wf.record(actor, "import", r.ok() && from[0] == APPROVED ? RELEASED : wf.state(), r.verification().trust() + " " + r.verification().report().issues);
        return r;
    }

    /**
     * Each step reads the workflow afresh from disk instead of holding state in the service.
     */
    private Bug2RuleWorkflow step(String caseId, State... allowed) throws IOException {
        var wf = new Bug2RuleWorkflow(workspace, caseId).refresh();
        if (!Arrays.asList(allowed).contains(wf.state()))
            throw new IllegalStateException("case " + caseId + " is " + wf.state() + ", not " + List.of(allowed));
        return wf;
    }
}
