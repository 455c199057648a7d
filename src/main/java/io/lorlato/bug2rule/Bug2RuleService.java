package io.lorlato.bug2rule;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.bug2rule.Bug2RuleWorkflow.State;
import io.lorlato.engine.project.SvnSetting;
import io.lorlato.repository.*;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiFunction;

import static io.lorlato.bug2rule.Bug2RuleWorkflow.State.*;

/** The Bug2Rule workflow over a workspace; a step out of order is an IllegalStateException. */
public final class Bug2RuleService {
    /** draft: the draft package directory, null when none was generated. */
    public record Generation(State state, CapabilityAssessment.Result assessment, List<String> messages, String templateId,
                             Path draft) {}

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

    /** SVN_REVISIONS: source.path read at both revisions in the working copy at root; SNIPPETS come back unchanged. */
    public IncidentCase resolveSource(IncidentCase c, Path root, SvnSetting svn, Charset encoding, CancelToken token)
            throws ScmException {
        if (c.source().snippets()) {
            return c;
        }
        SvnSetting s = Objects.requireNonNullElse(svn, SvnSetting.NONE);
        SvnClient client = SvnClient.detect(s.executable()).orElseThrow(() -> new ScmException(ErrorCode.SVN_UNAVAILABLE, s.notFound()));
        String file = root.resolve(c.source().path()) + "@";
        return c.withCode(SvnHistory.cat(client, file + c.source().badRevision(), c.path(), encoding, token),
                SvnHistory.cat(client, file + c.source().goodRevision(), c.path(), encoding, token));
    }

    public Generation generate(IncidentCase c, String template, String ruleId, Map<String, Object> parameters, String actor)
            throws IOException {
        return generate(c, template, ruleId, parameters, actor, (t, p) -> new DraftGenerator.Presentation(null, null, null));
    }

    /** template: an id, or "auto" for the best template that flags the faulty code. */
    public Generation generate(IncidentCase c, String template, String ruleId, Map<String, Object> parameters, String actor,
                               BiFunction<RuleTemplates.Template, Map<String, Object>, DraftGenerator.Presentation> presentation)
            throws IOException {
        if (ruleId == null || !ruleId.matches("[A-Za-z0-9][\\w.-]*")) {
            throw new IllegalArgumentException("invalid rule id: " + ruleId);
        }
        Bug2RuleWorkflow wf = step(c.caseId(), null);
        if (EnumSet.of(REVIEW_PENDING, APPROVED, RELEASED).contains(wf.state()) || c.source().badCode() == null) {
            throw new IllegalStateException("case " + c.caseId() + " is " + wf.state() + " or its source is not resolved");
        }
        String id = template;
        if ("auto".equals(id)) {
            var best = TemplateRecommender.choose(new TemplateRecommender(registry).rank(c));
            id = best == null ? null : best.templateId();
        }
        var t = RuleTemplates.byId(registry, id);
        var a = new CapabilityAssessment(registry).assess(c, t, ruleId, new LinkedHashMap<>(parameters == null ? Map.of() : parameters));
        State s = a.catchesTheIncident() ? GENERATED : a.decision() == CapabilityAssessment.Decision.NEEDS_DEVELOPMENT
                ? NEEDS_DEVELOPMENT : NOT_CATCHABLE;
        List<String> messages = new ArrayList<>(a.reasons());
        if (t == null) {
            messages.add(0, id == null ? "no template flags the faulty code" : "unknown template " + id);
        }
        DraftGenerator.delete(wf.draft());
        if (s == GENERATED) {
            DraftGenerator.write(wf.draft(), c, t, ruleId, a, presentation.apply(t, a.effectiveParameters()));
        }
        var d = wf.document();
        d.author = actor;
        d.ruleId = ruleId;
        d.templateId = t == null ? null : t.templateId();
        d.draft = s == GENERATED ? wf.draft().toString() : null;
        wf.record(actor, "generate", s, String.join("; ", messages));
        return new Generation(s, a, messages, d.templateId, s == GENERATED ? wf.draft() : null);
    }

    /** Writes the draft's files.sha256, then verifies the whole package in draft mode. */
    public PackageVerifier.Verification validate(String caseId, String actor) throws IOException {
        var wf = step(caseId, EnumSet.of(GENERATED, VALIDATED, VALIDATION_FAILED, LOCAL_DRAFT_SAVED));
        PackageDigests.writeIndex(wf.draft(), PackageDigests.Limits.defaults());
        var v = repository.verify(wf.draft(), true);
        wf.record(actor, "validate", v.ok() ? VALIDATED : VALIDATION_FAILED, v.trust() + " " + v.report().issues);
        return v;
    }

    public void submitForReview(String caseId, String actor) throws IOException {
        step(caseId, EnumSet.of(VALIDATED)).record(actor, "submit", REVIEW_PENDING, null);
    }

    /** By someone other than the author; bound to the draft and test digests as verified now. */
    public void approve(String caseId, String approver, String notes) throws IOException {
        var wf = step(caseId, EnumSet.of(REVIEW_PENDING));
        if (approver == null || approver.isBlank() || approver.equalsIgnoreCase(wf.document().author)) {
            throw new IllegalStateException("the approver must differ from the author " + wf.document().author);
        }
        var v = repository.verify(wf.draft(), true);
        if (!v.ok()) {
            wf.record(approver, "approve", VALIDATION_FAILED, String.valueOf(v.report().issues));
            throw new IllegalStateException("the draft fails verification: " + v.report().issues);
        }
        Envelope.approve(wf.draft(), v.manifest().packageId(), v.manifest().packageVersion(), approver, v.testDigest(), notes);
        wf.document().approver = approver;
        wf.record(approver, "approve", APPROVED, notes);
    }

    /** Imports the approved package (draft: unsigned, as LOCAL_DRAFT). */
    public RuleRepository.ImportResult release(String caseId, String actor, boolean draft) throws IOException {
        return importDraft(step(caseId, EnumSet.of(APPROVED)), actor, "release", draft, RELEASED);
    }

    public RuleRepository.ImportResult saveLocalDraft(String caseId, String actor) throws IOException {
        return importDraft(step(caseId, EnumSet.of(GENERATED, VALIDATED, LOCAL_DRAFT_SAVED)), actor, "save", true, LOCAL_DRAFT_SAVED);
    }

    public void reject(String caseId, String actor, String reason) throws IOException {
        step(caseId, EnumSet.allOf(State.class)).record(actor, "reject", REJECTED, reason);
    }

    private RuleRepository.ImportResult importDraft(Bug2RuleWorkflow wf, String actor, String step, boolean draft, State ok)
            throws IOException {
        var r = repository.importPackage(wf.draft(), draft, "bug2rule " + wf.document().caseId);
        wf.record(actor, step, r.ok() ? ok : wf.state(), r.verification().trust() + " " + r.verification().report().issues);
        return r;
    }

    /** The refreshed workflow when its state is allowed (null: any, a new case too). */
    private Bug2RuleWorkflow step(String caseId, EnumSet<State> allowed) throws IOException {
        var wf = new Bug2RuleWorkflow(workspace, caseId).refresh();
        if (allowed != null && !allowed.contains(wf.state())) {
            throw new IllegalStateException("case " + caseId + " is " + wf.state() + "; this step needs " + allowed);
        }
        return wf;
    }
}
