/*
 * Registers the JSON-RPC handlers that take an incident case from parsing to a saved rule package,
 * plus helpers that read code context and SVN history for the IDE. Most handlers read a project
 * reference, resolve the project, then call either a fresh Bug2RuleService or the SvnHistory and
 * CodeContext helpers. Results go back as a GenericResult whose data map carries records converted
 * to plain JSON values. validate and save name the case only by caseId, so this class keeps no
 * per-case state; its only shared state is one ObjectMapper. IllegalStateException and
 * ScmException are turned into RpcException codes, and all other failures propagate unchanged.
 */
package io.lorlato.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.Messages.GenericResult;
import io.lorlato.api.protocol.RpcException;
import io.lorlato.bug2rule.Bug2RuleService;
import io.lorlato.bug2rule.Bug2RuleTexts;
import io.lorlato.bug2rule.DraftGenerator;
import io.lorlato.bug2rule.IncidentCase;
import io.lorlato.bug2rule.RuleTemplates;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.repository.PackageVerifier;
import io.lorlato.repository.RuleRepository;
import io.lorlato.rules.compile.CompiledRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * IDE-facing JSON-RPC handlers for the Bug2Rule workflow: parse the case, resolve
 * the source, generate the local draft, validate it and save it to the package storage.
 * <p>
 * Methods: {@code bug2rule/templates}, {@code bug2rule/generate},
 * {@code bug2rule/recommend}, {@code bug2rule/context}, {@code bug2rule/history},
 * {@code bug2rule/revision}, {@code bug2rule/validate}, {@code bug2rule/save}.
 */
final class Bug2RuleHandlers {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Bug2RuleHandlers() {
    }

    /**
     * Binds all eight method names on the connection; server supplies parameter parsing, project
     * lookup and the shared registry and repository services.
     */
    static void register(JsonRpcConnection c, EngineServer server) {
        c.onRequest("bug2rule/templates", (p, t) -> {
            // The parsed reference is discarded; the locale is taken from the raw node, and p may
            // be null here, hence the guard on the next line.
            server.read(p, Messages.ProjectRef.class);
            var texts = Bug2RuleTexts.forLocale(p == null ? null : p.path("locale").asText(null));
            List<Map<String, Object>> out = new ArrayList<>();
            for (RuleTemplates.Template tpl : RuleTemplates.catalog(server.services().registry)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("templateId", tpl.templateId());
                m.put("title", tpl.title());
                // The label is localized by detector id and falls back to the template's own title
                // when the locale has no text for that detector.
                String label = texts.templateTitle(tpl.detectorId());
                m.put("label", label == null ? tpl.title() : label);
                m.put("description", tpl.description());
                m.put("detectorId", tpl.detectorId());
                m.put("detectorVersion", tpl.detectorVersion());
                // The enum is sent by name so the IDE receives a plain string.
                m.put("inputKind", tpl.inputKind().name());
                m.put("defaultParameters", tpl.defaultParameters());
                out.add(m);
            }
            // Templates keep catalog order, and each map keeps insertion order through
            // LinkedHashMap, so the JSON field order is stable.
            return out;
        });

        // These five handlers receive the cancel token; validate and save do not use it.
        c.onRequest("bug2rule/generate", (p, t) -> generate(server, p, t));
        c.onRequest("bug2rule/recommend", (p, t) -> recommend(server, p, t));
        c.onRequest("bug2rule/context", (p, t) -> context(server, p, t));
        c.onRequest("bug2rule/history", (p, t) -> history(server, p, t));
        c.onRequest("bug2rule/revision", (p, t) -> revision(server, p, t));

        c.onRequest("bug2rule/validate", (p, t) -> {
            var step = server.read(p, Messages.Bug2RuleStepParams.class);
            ResolvedProject project = server.project(step.projectId);
            // An IllegalStateException from the workflow, such as a step called on a case in the
            // wrong state, reaches the IDE as INVALID_REQUEST.
            PackageVerifier.Verification v = workflowStep(() ->
                    service(server, project).validate(caseId(step), actor(step)));
            // ok mirrors the verification, and the message carries the trust level name rather
            // than free text.
            var g = new GenericResult(v.ok(), v.trust().name());
            g.data.put("report", v.report());
            return g;
        });

        c.onRequest("bug2rule/save", (p, t) ->
                save(server, server.read(p, Messages.Bug2RuleStepParams.class)));
    }

    /**
     * Saves the case's local draft into package storage; trust and report are always returned, and
     * package details only on success.
     */
    private static GenericResult save(EngineServer server, Messages.Bug2RuleStepParams step) throws Exception {
        ResolvedProject project = server.project(step.projectId);
        RuleRepository.ImportResult r = workflowStep(() ->
                service(server, project).saveLocalDraft(caseId(step), actor(step)));
        var g = new GenericResult(r.ok(), r.ok() ? "saved" : "rejected");
        g.data.put("trust", r.verification().trust().name());
        g.data.put("report", r.verification().report());
        if (r.ok()) {
            g.data.put("packageId", r.installed().packageId());
            g.data.put("packageVersion", r.installed().packageVersion());
            g.data.put("location", r.installed().dir().toString());
            // Activation runs only when requested and the import succeeded; its ok replaces g.ok,
            // so a saved package whose activation fails still reports ok=false.
            if (step.activate) {
                // Optionally activate the saved package for the project.
                ValidationReport a = server.services().repository.activate(project,
                        r.installed().packageId(), r.installed().packageVersion(), "bug2rule draft " + step.caseId);
                g.data.put("activation", a);
                g.ok = a.ok;
            }
        }
        return g;
    }


    /**
     * A null or blank caseId is rejected before any service is built, so the workflow never sees
     * an empty id.
     */
    private static String caseId(Messages.Bug2RuleStepParams step) {
        if (step.caseId == null || step.caseId.isBlank()) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, "caseId is required");
        }
        return step.caseId;
    }

    private static String actor(Messages.Bug2RuleStepParams step) {
        // A missing or blank actor is recorded as "ide".
        return step.actor == null || step.actor.isBlank() ? "ide" : step.actor;
    }

    /** Workflow-level state problems become INVALID_REQUEST errors. */
    private static <T> T workflowStep(Step<T> step) throws Exception {
        // Only IllegalStateException is translated; checked exceptions and other runtime
        // exceptions pass through to the connection unchanged.
        try {
            return step.run();
        } catch (IllegalStateException e) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, e.getMessage());
        }
    }

    private static Bug2RuleService service(EngineServer server, ResolvedProject project) {
        // A new service is built per request over the project's .lorlato/bug2rule workspace.
        return new Bug2RuleService(server.services().registry,
                server.services().repository,
                project.root().resolve(".lorlato/bug2rule"));
    }

    /**
     * Passes the project root, its SVN settings, the default Java encoding and the token; any
     * ScmException becomes an RpcException through scm.
     */
    private static IncidentCase resolveSource(Bug2RuleService svc, ResolvedProject project,
                                              IncidentCase c, CancelToken token) {
        return scm(() -> svc.resolveSource(c, project.root(), project.svn(),
                project.java().defaultEncoding(), token));
    }

    /**
     * Parses the case, resolves its source, validates the presentation fields, then asks the
     * service for a draft and describes the outcome.
     */
    private static GenericResult generate(EngineServer server, JsonNode p, CancelToken token) throws Exception {
        var ref = server.read(p, Messages.ProjectRef.class);
        ResolvedProject project = server.project(ref.projectId);
        // A case that fails to parse yields ok=false with the parse report instead of an RPC
        // error, so the IDE can show field problems.
        IncidentCase.Loaded loaded = IncidentCase.parse(p.path("case"), "case");
        if (loaded.value() == null) {
            GenericResult g = new GenericResult(false, "invalid case");
            g.data.put("report", loaded.report());
            return g;
        }
        Bug2RuleService svc = service(server, project);
        IncidentCase c = resolveSource(svc, project, loaded.value(), token);

        // Without a template field the service receives "auto".
        String template = p.path("template").asText("auto");
        String ruleId = p.path("ruleId").asText(null);
        if (ruleId == null) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, "ruleId is required");
        }
        // Parameters are copied into a LinkedHashMap to keep key order; when absent an empty
        // immutable map is passed.
        Map<String, Object> params = p.has("parameters")
                ? new ObjectMapper().convertValue(p.get("parameters"), LinkedHashMap.class) : Map.of();
        // Rule presentation: title, severity and an optional reference rule.
        String severity = p.path("severity").asText(null);
        // The check is case-sensitive: "warning" is rejected, while an absent severity passes as
        // null.
        if (severity != null && !java.util.Set.of("INFO", "WARNING", "ERROR").contains(severity)) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, "severity must be INFO, WARNING or ERROR");
        }
        String ruleTitle = p.path("ruleTitle").asText(null);
        // The reference definition comes only from the explicitly named rule,
        // and only if it uses the template's detector.
        String referenceRuleId = p.path("referenceRuleId").asText(null);
        // Rules are loaded before generation so the callback below can search them; if they cannot
        // be loaded the list is empty and no reference definition is found.
        List<CompiledRule> rules = projectRules(server, project);

        // The callback gets the template the service chose; a reference definition is used only if
        // its rule id equals referenceRuleId and its detector id equals that template's detector
        // id. A null referenceRuleId matches no rule, and the actor defaults to "ide" only when
        // the field is absent.
        Bug2RuleService.Generation g = workflowStep(() -> svc.generate(c, template, ruleId, params,
                p.path("actor").asText("ide"),
                (tpl, parameters) -> new DraftGenerator.Presentation(
                        ruleTitle, severity,
                        rules.stream()
                                .filter(r -> r.id().equals(referenceRuleId)
                                        && r.definition().detector() != null
                                        && tpl.detectorId().equals(r.definition().detector().id()))
                                .map(CompiledRule::definition)
                                .findFirst()
                                .orElse(null))));
        // ok is true exactly when a draft directory was produced; the message is the workflow
        // state name.
        var r = new GenericResult(g.draft() != null, g.state().name());
        // Localized texts for the human-readable parts.
        var texts = Bug2RuleTexts.forLocale(p.path("locale").asText(null));
        r.data.put("state", g.state().name());
        r.data.put("messages", g.messages());
        if (g.assessment() != null) {
            r.data.put("decision", g.assessment().decision().name());
            r.data.put("developmentRequests", g.assessment().developmentRequests());
        }
        if (g.draft() != null) {
            r.data.put("draft", g.draft().toString());
        }
        if (g.templateId() != null) {
            r.data.put("template", g.templateId());
        }
        // The state text is looked up under the key "state." plus the state name, for example
        // "state." followed by the enum constant.
        r.data.put("stateText", texts.get("state." + g.state().name()));
        // Summary and next step for a created draft.
        if (g.draft() != null) {
            r.data.put("ruleId", ruleId);
            // For ruleId "null-check" this is the draft directory plus rules/null-check.json.
            r.data.put("ruleFile", g.draft().resolve("rules").resolve(ruleId + ".json").toString());
            r.data.put("checklist", g.draft().resolve("REVIEW-CHECKLIST.md").toString());
            // In the summary an absent title is shown as empty and an absent severity as WARNING;
            // the latter is only the displayed value, since the presentation received null.
            r.data.put("summary", List.of(
                    texts.get("generated.summary", ruleId, ruleTitle == null ? "" : ruleTitle,
                            severity == null ? "WARNING" : severity, g.templateId(), g.draft().toString()),
                    texts.get("generated.next")));
        }
        return r;
    }

    /**
     * Template recommendation: ranks the templates for the case and adds a rule suggestion.
     * Source resolution is the same call as {@code bug2rule/generate}.
     */
    private static Object recommend(EngineServer server, JsonNode p, CancelToken token) throws Exception {
        // Ranks templates for a possibly incomplete case and builds a rule suggestion from the
        // best candidates and the request's origin.
        var ref = server.read(p, Messages.ProjectRef.class);
        ResolvedProject project = server.project(ref.projectId);
        // Placeholder caseId/title so that an incomplete case still parses.
        var draftCase = p.path("case").isObject()
                ? ((com.fasterxml.jackson.databind.node.ObjectNode) p.get("case")).deepCopy()
                : new ObjectMapper().createObjectNode();
        // The case node was deep-copied above, so the request stays unchanged; a missing, null or
        // blank caseId becomes "incident-draft" and a missing title "draft" so parsing does not
        // fail on them.
        if (!draftCase.hasNonNull("caseId") || draftCase.get("caseId").asText().isBlank()) {
            draftCase.put("caseId", "incident-draft");
        }
        if (!draftCase.hasNonNull("title") || draftCase.get("title").asText().isBlank()) {
            draftCase.put("title", "draft");
        }
        IncidentCase.Loaded loaded = IncidentCase.parse(draftCase, "case");
        if (loaded.value() == null) {
            var g = new GenericResult(false, "invalid case");
            g.data.put("report", loaded.report());
            return g;
        }
        Bug2RuleService svc = service(server, project);
        IncidentCase c = resolveSource(svc, project, loaded.value(), token);
        // choose may return null, in which case ok is false and the message explains that no
        // template flags the faulty code, while all candidates are still returned.
        var ranked = new io.lorlato.bug2rule.TemplateRecommender(server.services().registry).rank(c);
        var best = io.lorlato.bug2rule.TemplateRecommender.choose(ranked);
        var g = new GenericResult(best != null, best == null
                ? "no template flags the faulty code" : best.templateId());
        g.data.put("candidates", plain(ranked));
        if (best != null) {
            g.data.put("best", best.templateId());
        }
        // Rule suggestion from the origin, the project's rules, the workspace
        // and the installed rule ids.
        JsonNode o = p.path("origin");
        // If origin is absent o is a missing node, so every field is null; text() also maps blank
        // strings to null, and line is null unless present and non-null.
        var origin = new io.lorlato.bug2rule.Bug2RuleSuggestions.Origin(
                text(o, "path"),
                o.hasNonNull("line") ? o.get("line").asInt() : null,
                text(o, "revision"),
                text(o, "message"),
                text(o, "author"));
        // The suggestion uses the current local time and the installed rule ids read from package
        // manifests.
        g.data.put("suggestion", plain(
                new io.lorlato.bug2rule.Bug2RuleSuggestions(server.services().registry)
                        .suggest(c, ranked, projectRules(server, project),
                                svc.workspace(), installedRuleIds(server), origin,
                                p.path("locale").asText(null), java.time.LocalDateTime.now())));
        return g;
    }

    /** Converts records into plain JSON-compatible values (maps, lists, scalars). */
    private static final ObjectMapper RECORDS = new ObjectMapper();

    private static Object plain(Object value) {
        // Converting to Object.class turns records into LinkedHashMap, List and scalar values that
        // serialize without the record types.
        return RECORDS.convertValue(value, Object.class);
    }

    /**
     * Code context for the selection: the sliced code with type information,
     * support files and notes on what was included, stubbed or left unresolved.
     */
    private static GenericResult context(EngineServer server, JsonNode p, CancelToken token) throws Exception {
        // Returns the selected code either as plain text or, for supported files, as a slice built
        // by CodeContext with notes.
        var ref = server.read(p, Messages.ProjectRef.class);
        ResolvedProject project = server.project(ref.projectId);
        // The path is required and must lie inside the project; text supplied by the IDE overrides
        // the file on disk.
        String path = projectPath(project, p.path("path").asText(null));
        String text = p.hasNonNull("text")
                ? p.get("text").asText() : readFile(project, path);
        // Offsets are clamped into the text: with length 50, start -5 becomes 0 and start 80
        // becomes 50; end defaults to the length and never falls below start, so start 10 with end
        // 5 gives an empty selection at 10.
        int start = Math.max(0, Math.min(text.length(), p.path("selectionStart").asInt(0)));
        int end = Math.max(start, Math.min(text.length(), p.path("selectionEnd").asInt(text.length())));
        var texts = Bug2RuleTexts.forLocale(p.path("locale").asText(null));
        List<String> notes = new ArrayList<>();

        var g = new GenericResult(true, null);
        // Outside CodeContext support the selection is returned as a substring with offsets
        // relative to it: start 10 and end 30 give 20 characters with selectionStart 0 and
        // selectionEnd 20.
        if (!io.lorlato.bug2rule.CodeContext.supports(path)) {
            // Non-Java: only a plain text context is possible (with a note).
            notes.add(texts.get("context.notJava"));
            g.data.put("code", text.substring(start, end));
            g.data.put("selectionStart", 0);
            g.data.put("selectionEnd", end - start);
            g.data.put("supportFiles", List.of());
            g.data.put("notes", notes);
            return g;
        }
        // A single request is built, so the first slice is the one for this selection.
        var r = io.lorlato.bug2rule.CodeContext.build(project.java(),
                List.of(new io.lorlato.bug2rule.CodeContext.Request(
                        "selection", path, text, List.of(new int[]{start, end}))),
                token);
        var s = r.slices().get(0);
        if (!s.members().isEmpty()) {
            notes.add(texts.get("context.members", String.join(", ", s.members())));
        }
        if (!s.fields().isEmpty()) {
            notes.add(texts.get("context.fields", String.join(", ", s.fields())));
        }
        if (!s.stubbedMethods().isEmpty()) {
            notes.add(texts.get("context.methods", String.join(", ", s.stubbedMethods())));
        }
        if (!r.stubbedTypes().isEmpty()) {
            notes.add(texts.get("context.stubs", r.stubbedTypes().size(),
                    String.join(", ", r.stubbedTypes())));
        }
        if (r.truncated()) {
            // The fixed number 150 is passed into the truncation note text.
            notes.add(texts.get("context.truncated", 150));
        }
        if (!r.unresolved().isEmpty()) {
            notes.add(texts.get("context.unresolved", String.join(", ", r.unresolved())));
        }
        g.data.put("code", s.code());
        g.data.put("selectionStart", s.selectionStart());
        g.data.put("selectionEnd", s.selectionEnd());
        g.data.put("typeName", s.typeName());
        g.data.put("members", s.members());
        g.data.put("supportFiles", plain(r.supportFiles()));
        g.data.put("stubbedTypes", r.stubbedTypes());
        g.data.put("unresolved", r.unresolved());
        g.data.put("notes", notes);
        return g;
    }

    /**
     * Repository history: for a given {@code path} only the entries touching it,
     * otherwise from the repository root; {@code limit} defaults to 100.
     */
    private static GenericResult history(EngineServer server, JsonNode p, CancelToken token) throws Exception {
        var ref = server.read(p, Messages.ProjectRef.class);
        ResolvedProject project = server.project(ref.projectId);
        String raw = p.path("path").asText("");
        String path = raw.isBlank() ? "" : projectPath(project, raw);
        // The SVN client is detected before the log call, so a missing executable fails with
        // SVN_UNAVAILABLE.
        io.lorlato.scm.svn.SvnClient svn = svn(project);
        // The limit is forwarded as given; 100 applies only when the field is absent or not
        // numeric.
        int limit = p.path("limit").asInt(100);
        var r = new GenericResult(true, null);
        r.data.put("entries", plain(scm(() -> io.lorlato.bug2rule.SvnHistory
                .log(svn, project, path, limit, token))));
        return r;
    }

    /**
     * Change of a file in a revision; either compared from texts supplied by the IDE
     * or read from the repository.
     */
    private static GenericResult revision(EngineServer server, JsonNode p, CancelToken token) throws Exception {
        var ref = server.read(p, Messages.ProjectRef.class);
        ResolvedProject project = server.project(ref.projectId);
        String path = projectPath(project, p.path("path").asText(null));
        String revision = p.path("revision").asText(null);
        // Only plain digit strings pass, so "HEAD" or "-1" is rejected; the string is parsed to
        // long only on the compare path.
        if (revision == null || !revision.matches("\\d+")) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, "revision must be a number");
        }
        String locale = p.path("locale").asText(null);
        io.lorlato.bug2rule.SvnHistory.Revision r;
        JsonNode texts = p.path("texts");
        // With a texts object the change is computed from the supplied before and after texts; a
        // non-string entry becomes null.
        if (texts.isObject()) {
            // Texts supplied by the IDE: compared locally, no SVN read.
            r = io.lorlato.bug2rule.SvnHistory.compare(project, path, Long.parseLong(revision),
                    textOrNull(texts.path("before")), textOrNull(texts.path("after")), locale, token);
        } else {
            io.lorlato.scm.svn.SvnClient svn = svn(project);
            r = scm(() -> io.lorlato.bug2rule.SvnHistory.revision(svn, project, path, revision, locale, token));
        }
        // ok is true only when the revision has at least one change for the path.
        var g = new GenericResult(!r.changes().isEmpty(), null);
        g.data.put("revision", plain(r));
        return g;
    }

    private static String textOrNull(JsonNode n) {
        // Missing nodes, JSON null and non-string values all become null.
        return n.isTextual() ? n.asText() : null;
    }

    private static io.lorlato.scm.svn.SvnClient svn(ResolvedProject project) {
        // Detection uses the project's configured executable; an empty result becomes
        // SVN_UNAVAILABLE with the project's not-found message.
        return io.lorlato.scm.svn.SvnClient.detect(project.svnExecutable())
                .orElseThrow(() -> new RpcException(
                        ErrorCode.SVN_UNAVAILABLE, project.svn().notFound()));
    }

    /**
     * Lets workflow lambdas throw checked exceptions, which workflowStep rethrows as they are.
     */
    private interface Step<T> {
        T run() throws Exception;
    }

    /**
     * Limits the lambda to ScmException, so scm needs no throws clause.
     */
    private interface ScmStep<T> {
        T run() throws io.lorlato.scm.svn.ScmException;
    }

    /** SVN failures become an RpcException with the ScmException's code and message. */
    private static <T> T scm(ScmStep<T> step) {
        try {
            return step.run();
        } catch (io.lorlato.scm.svn.ScmException e) {
            throw new RpcException(e.code(), e.getMessage());
        }
    }

    /** Normalized path relative to the project root, or path-outside-project. */
    private static String projectPath(ResolvedProject project, String path) {
        // Rejects a null or blank path before resolving it.
        if (path == null || path.isBlank()) {
            throw new RpcException(ErrorCode.INVALID_REQUEST, "path is required");
        }
        java.nio.file.Path root = project.root().toAbsolutePath().normalize();
        java.nio.file.Path p = java.nio.file.Path.of(path);
        // A relative path is resolved against the root and then normalized, so with root /work/app
        // "src/A.java" stays inside while "../other/B.java" becomes /work/other/B.java and is
        // rejected.
        java.nio.file.Path abs = (p.isAbsolute() ? p : root.resolve(p)).toAbsolutePath().normalize();
        // The root itself is rejected too, so a valid result always names something below it.
        if (!abs.startsWith(root) || abs.equals(root)) {
            throw new RpcException(ErrorCode.PATH_OUTSIDE_PROJECT, "path is outside the project: " + path);
        }
        // Separators are turned into '/', so a Windows path like src\A.java comes back as
        // src/A.java.
        return root.relativize(abs).toString().replace('\\', '/');
    }

    private static String readFile(ResolvedProject project, String path) throws java.io.IOException {
        // The path is already relative to the root, and decoding uses the encoding the project
        // assigns to that path.
        byte[] bytes = java.nio.file.Files.readAllBytes(project.root().resolve(path));
        return io.lorlato.analysis.java.SourceText.decode(path, bytes,
                project.encodingOf(path), io.lorlato.analysis.java.SourceText.Origin.DISK, null).text();
    }

    /** The compiled rules of the project; empty (with a log line) when they are not available. */
    private static List<CompiledRule> projectRules(EngineServer server, ResolvedProject project) {
        // Only runtime failures are caught, and they are logged so recommend and generate can
        // continue without rules.
        try {
            return server.services().repository.ruleSource().snapshot(project).rules();
        } catch (RuntimeException e) {
            EngineServer.log("bug2rule: the project's rules are not available (" + e.getMessage() + ")");
            return List.of();
        }
    }

    /** The rule ids listed in the manifests of all packages installed in the engine's package storage. */
    private static java.util.Set<String> installedRuleIds(EngineServer server) {
        // The set removes duplicate ids across packages; packages without a manifest.json file are
        // skipped.
        java.util.Set<String> out = new java.util.HashSet<>();
        ObjectMapper m = new ObjectMapper();
        try {
            for (io.lorlato.repository.PackageStore.Installed installed
                    : server.services().repository.store().list()) {
                java.nio.file.Path manifest = installed.dir().resolve("manifest.json");
                if (java.nio.file.Files.isRegularFile(manifest)) {
                    m.readTree(manifest.toFile()).path("rules")
                            .forEach(r -> out.add(r.path("id").asText()));
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            EngineServer.log("bug2rule: installed rule ids not read (" + e.getMessage() + ")");
        }
        return out;
    }

    private static String text(JsonNode n, String field) {
        // Returns null for an absent, null or blank field, otherwise its text.
        return n.hasNonNull(field) && !n.get(field).asText().isBlank() ? n.get(field).asText() : null;
    }
}
