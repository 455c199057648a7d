/*
 * Picocli command group for the incident-to-rule workflow; invoked alone, it only prints usage.
 * Each subcommand opens the services and builds a Bug2RuleService on the project's
 * .lorlato/bug2rule workspace. Suggest, recommend and generate load an incident case file, and
 * print its validation report and exit REJECTED when it does not load. Otherwise they resolve the
 * case's source against the project root before choosing or checking a template. Validate, submit,
 * approve, release, reject and status act on a case already stored in the workspace, named by its
 * id.
 */
package io.lorlato.cli;

import io.lorlato.ai.AiException;
import io.lorlato.ai.AiProvider;
import io.lorlato.ai.AiProviders;
import io.lorlato.api.CancelToken;
import io.lorlato.bug2rule.AiDraftAssistant;
import io.lorlato.bug2rule.Bug2RuleService;
import io.lorlato.bug2rule.Bug2RuleWorkflow;
import io.lorlato.bug2rule.CapabilityAssessment;
import io.lorlato.bug2rule.IncidentCase;
import io.lorlato.bug2rule.RuleTemplates;
import io.lorlato.bug2rule.TemplateRecommender;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.SvnSetting;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

/**
 * Incident-to-rule workflow.
 */
@Command(name = "bug2rule", mixinStandardHelpOptions = true,
        description = "Incident-to-rule workflow (the template is found by trying them all on the "
                + "incident code, or chosen by hand; AI assistance is optional).",
        subcommands = {
                Bug2RuleCommand.Templates.class, Bug2RuleCommand.Example.class,
                Bug2RuleCommand.Suggest.class, Bug2RuleCommand.Recommend.class,
                Bug2RuleCommand.Generate.class, Bug2RuleCommand.Validate.class,
                Bug2RuleCommand.Submit.class, Bug2RuleCommand.Approve.class,
                Bug2RuleCommand.Release.class, Bug2RuleCommand.Reject.class,
                Bug2RuleCommand.Status.class})
final class Bug2RuleCommand implements Callable<Integer> {

    @CommandLine.ParentCommand
    Main main;

    @Override
    public Integer call() {
        // Without a subcommand, only the usage text is printed and the USAGE exit code is
        // returned.
        new CommandLine(this).usage(System.out);
        return Main.USAGE;
    }

    // Shared base of every subcommand: the project root, the acting user and the trust flag. It
    // also has helpers that derive the workspace and resolve a case's source from that same root.
    abstract static class Sub {
        @CommandLine.ParentCommand
        Bug2RuleCommand parent;

        @Option(names = {"-p", "--project"}, description = "Project root (workspace "
                + ".lorlato/bug2rule; for SVN_REVISIONS cases the working copy, read "
                + "with the svnExecutable of its .lorlato/local.yaml when the project "
                + "is trusted).")
        Path project = Path.of(".");

        /**
         * Defaults to the JVM's user.name property. It is passed as the actor to generate,
         * validate, submit, release and reject.
         */
        @Option(names = "--actor", description = "Who performs the step (default: OS user).")
        String actor = System.getProperty("user.name");

        @Mixin
        TrustOption trust;

        /**
         * The workspace is always .lorlato/bug2rule under the absolute, normalized project
         * root, whatever form --project was given in.
         */
        Bug2RuleService service(Services s) {
            return new Bug2RuleService(s.registry, s.repository,
                    project.toAbsolutePath().normalize().resolve(".lorlato/bug2rule"));
        }

        /** Resolves the case's source against the project root (no SVN setting for snippets). */
        IncidentCase resolveSource(Bug2RuleService svc, IncidentCase c, String encoding)
                throws Exception {
            // This is the same normalized absolute root the workspace uses, so "." and its
            // absolute form resolve identically.
            Path root = project.toAbsolutePath().normalize();
            // Snippet cases carry their code inline, so no SVN setting is loaded. Other cases read
            // it from the project configuration, passing the trust flag.
            SvnSetting svn = c.source().snippets() ? SvnSetting.NONE
                    : ProjectConfigLoader.svnSetting(root, trust.trusted);
            // A setting that was found but ignored is reported as a warning, and resolution
            // continues.
            if (svn.ignored() != null) {
                System.err.println("warning: " + svn.ignored());
            }
            // Charset.forName throws for an unknown or malformed encoding name before the service
            // is called.
            return svc.resolveSource(c, root, svn, Charset.forName(encoding),
                    CancelToken.none());
        }
    }

    @Command(name = "templates", mixinStandardHelpOptions = true,
            description = "List templates (one per available detector).")
    static final class Templates extends Sub implements Callable<Integer> {
        @Override
        public Integer call() {
            try (Services s = parent.main.services(List.of())) {
                // Each template prints three lines. The first is its id with detector id@version
                // and input kind, the second its title and description, the third its default
                // parameters.
                for (var t : RuleTemplates.catalog(s.registry)) {
                    System.out.println(t.templateId() + "  (" + t.detectorId() + "@"
                            + t.detectorVersion() + ", " + t.inputKind() + ")");
                    System.out.println("    " + t.title() + " — " + t.description());
                    System.out.println("    parameters: " + t.defaultParameters());
                }
                return Main.OK;
            }
        }
    }

    @Command(name = "example", mixinStandardHelpOptions = true,
            description = "Write an example incident case (the nine-subject aggregation).")
    static final class Example extends Sub implements Callable<Integer> {
        @Option(names = "--out", required = true, description = "Output file.")
        Path out;

        @Override
        public Integer call() throws Exception {
            // Both snippets share this parameter list, so the faulty and corrected methods differ
            // only in their bodies.
            String params = "Integer value1, Integer value2, Integer value3, Integer value4, Integer value5,\n                            Integer value6, Integer value7, Integer value8, Integer value9";
            // The faulty snippet returns value7 in both the seventh and eighth slots, where the
            // corrected one has value8 in the eighth. Because the mode is SNIPPETS, resolving this
            // case needs no working copy or SVN setting.
            String yaml = "caseFormatVersion: \"1.0\"\ncaseId: incident-nine-subjects-example\ntitle: \u4e5d\u6559\u79d1\u96c6\u8ba1\u6539\u4e3a\u6570\u7ec4\u65f6\u590d\u5236\u4e86\u9519\u8bef\u53d8\u91cf\nhistory: Integer \u52a0\u7b97\u6539\u4e3a Object \u6570\u7ec4\uff0c\u4fdd\u5065 value7 \u88ab\u91cd\u590d\u653e\u5165\u6280\u672f\u4f4d\u7f6e\u3002\nconfirmedCause: \u7ecf\u4eba\u5de5\u6838\u5bf9\u89c4\u683c\uff0c\u7b2c 8 \u9879\u5e94\u4e3a value8\u3002\nrequestedPattern: \u6709\u5e8f\u8f93\u5165\u5bb9\u5668\u4e2d\u53ef\u7591\u91cd\u590d\u5f15\u7528\u548c\u5019\u9009\u9057\u6f0f\u3002\nowner: java-quality\njavaSourceLevel: \"8\"\nsource:\n  mode: SNIPPETS\n  badCode: |\n    Object[] aggregate("
                    + params
                    + ") {\n        return new Object[] {value1, value2, value3, value4, value5, value6, value7, value7, value9};\n    }\n  goodCode: |\n    Object[] aggregate("
                    + params
                    + ") {\n        return new Object[] {value1, value2, value3, value4, value5, value6, value7, value8, value9};\n    }\nprivacy:\n  classification: SANITIZED_EXAMPLE\n  aiAllowed: LOCAL_ONLY\n  shareable: true\n";
            // Files.writeString writes UTF-8 and creates the file or truncates an existing one.
            Files.writeString(out, yaml);
            System.out.println("wrote " + out);
            return Main.OK;
        }
    }

    /** Local-model options; the model is never chosen implicitly. */
    static final class AiOptions {
        @Option(names = "--ai-url", description = "OpenAI-compatible loopback endpoint "
                + "(default http://127.0.0.1:1234/v1).")
        String url = "http://127.0.0.1:1234/v1";

        @Option(names = "--ai-model", description = "Model id served by the local provider.")
        String model;

        /**
         * Throws IllegalArgumentException before any provider is created when --ai-model is
         * absent. The URL always has a default.
         */
        AiProvider provider() throws AiException {
            if (model == null) {
                throw new IllegalArgumentException(
                        "--ai-model is required for AI assistance (it is never chosen implicitly)");
            }
            return AiProviders.create("local-http", url, model, false);
        }
    }

    @Command(name = "suggest", mixinStandardHelpOptions = true,
            description = "Ask a local model for a template proposal, then check it on the "
                    + "incident code (the check decides).")
    static final class Suggest extends Sub implements Callable<Integer> {
        @Option(names = "--case", required = true,
                description = "Incident case YAML/JSON (privacy.aiAllowed must be LOCAL_ONLY).")
        Path caseFile;

        /**
         * The group is non-exclusive, so --ai-url and --ai-model may appear together or alone.
         * Because the field is preinitialized, the defaults hold when neither is given.
         */
        @ArgGroup(exclusive = false)
        AiOptions ai = new AiOptions();

        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                // A case that fails to load has a null value. Its report is printed and the
                // command exits REJECTED before any source resolution.
                var loaded = IncidentCase.load(caseFile);
                if (loaded.value() == null) {
                    System.out.println(Output.validation(loaded.report()));
                    return Main.REJECTED;
                }
                // Suggest has no --encoding option, so SVN contents are always read as UTF-8 here.
                IncidentCase c = resolveSource(service(s), loaded.value(), "UTF-8");
                var r = new AiDraftAssistant(s.registry)
                        .propose(c, ai.provider(), CancelToken.none());
                // Problems are printed whether or not the proposal turns out usable.
                r.problems().forEach(p -> System.out.println("note: " + p));
                if (!r.usable()) {
                    // An unusable result may still carry a proposal. When it does, only the
                    // model's capability claim from it is shown.
                    System.out.println("no usable proposal"
                            + (r.proposal() == null ? "" : " (model answer: "
                            + r.proposal().modelCapabilityClaim() + ")"));
                    return Main.REJECTED;
                }
                var p = r.proposal();
                System.out.println("model " + p.model() + " proposes " + p.templateId() + " "
                        + p.parameters() + " (model claims " + p.modelCapabilityClaim() + ")");
                System.out.println("title: " + p.ruleTitle());
                System.out.println("rationale: " + p.rationale());
                p.assumptions().forEach(x -> System.out.println("assumption: " + x));
                p.counterExampleIdeas().forEach(x -> System.out.println("counter-example idea: " + x));
                // The model's claim is only displayed. The proposed template and parameters are
                // run through the capability assessment on the case under the fixed rule id
                // SR-AI-PROBE-001, and that verified decision is what gets reported. The exit code
                // is OK whatever the decision.
                var a = new CapabilityAssessment(s.registry).assess(c,
                        RuleTemplates.byId(s.registry, p.templateId()),
                        "SR-AI-PROBE-001", p.parameters());
                System.out.println("verified capability decision: " + a.decision());
                a.reasons().forEach(x -> System.out.println("  - " + x));
                return Main.OK;
            }
        }
    }

    @Command(name = "recommend", mixinStandardHelpOptions = true,
            description = "Try every template on the incident's faulty and corrected code "
                    + "and counter-examples and rank them (no model involved).")
    static final class Recommend extends Sub implements Callable<Integer> {
        @Option(names = "--case", required = true, description = "Incident case YAML/JSON.")
        Path caseFile;

        @Option(names = "--encoding", description = "Encoding of SVN contents (default UTF-8).")
        String encoding = "UTF-8";

        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                var loaded = IncidentCase.load(caseFile);
                if (loaded.value() == null) {
                    System.out.println(Output.validation(loaded.report()));
                    return Main.REJECTED;
                }
                IncidentCase c = resolveSource(service(s), loaded.value(), encoding);
                // Ranking uses only the registry's templates and the case; no model is involved.
                var ranked = new TemplateRecommender(s.registry).rank(c);
                // The header widths match the row format below, so the columns line up. The last
                // column holds the changed parameters followed by the first finding.
                System.out.printf("%-4s %-40s %-20s %6s %8s %9s %7s  %s%n",
                        "#", "template", "decision", "faulty", "changed", "corrected",
                        "counter", "parameters (changed from the defaults) / first finding");
                int n = 0;
                for (var k : ranked) {
                    // Ranks count from 1. A non-empty parameters map is followed by a space so it
                    // stays separate from the first finding; an empty map prints nothing.
                    System.out.printf("%-4d %-40s %-20s %6d %8d %9d %7d  %s%s%n",
                            ++n, k.templateId(), k.decision(), k.faultyFindings(),
                            k.findingsOnChangedLines(), k.correctedFindings(),
                            k.counterExampleFindings(),
                            k.parameters().isEmpty() ? "" : k.parameters() + " ",
                            k.firstFinding() == null ? "" : k.firstFinding());
                }
                // When choose returns null, the command exits REJECTED. A pick that does not catch
                // the incident is still named as best, with its decision and reasons appended, and
                // the command exits OK.
                var best = TemplateRecommender.choose(ranked);
                if (best == null) {
                    System.out.println("no template flags the faulty code: Bug2Rule cannot make a rule "
                            + "for this incident yet (development request)");
                    return Main.REJECTED;
                }
                System.out.println("best: " + best.templateId()
                        + (best.catchesTheIncident() ? "" : " (" + best.decision()
                        + ": " + best.reasons() + ")")
                        + "; 'bug2rule generate --case " + caseFile + " --rule-id <id>' uses it");
                return Main.OK;
            }
        }
    }

    @Command(name = "generate", mixinStandardHelpOptions = true,
            description = "Check capability on the incident code and generate a draft package.")
    static final class Generate extends Sub implements Callable<Integer> {
        @Option(names = "--case", required = true, description = "Incident case YAML/JSON.")
        Path caseFile;

        @Option(names = "--template", description = "Template id (see 'bug2rule templates'), "
                + "or 'auto' (the default without --ai): try every template on the incident's "
                + "code and take the best one that flags the faulty code and neither the "
                + "corrected code nor the counter-examples.")
        String template;

        @Option(names = "--ai", description = "Let a local model propose template and "
                + "parameters (verified before use).")
        boolean useAi;

        @ArgGroup(exclusive = false)
        AiOptions ai = new AiOptions();

        @Option(names = "--rule-id", required = true, description = "New rule id, e.g. SR-TEAM-ARRAY-002.")
        String ruleId;

        @Option(names = "--param", description = "Parameter override name=value (repeatable; "
                + "lists comma separated).")
        List<String> params = new java.util.ArrayList<>();

        @Option(names = "--encoding", description = "Encoding of SVN contents (default UTF-8).")
        String encoding = "UTF-8";

        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                var loaded = IncidentCase.load(caseFile);
                if (loaded.value() == null) {
                    System.out.println(Output.validation(loaded.report()));
                    return Main.REJECTED;
                }
                Bug2RuleService svc = service(s);
                IncidentCase c = resolveSource(svc, loaded.value(), encoding);
                // The map keeps insertion order for printing. AI values go in first, so --param
                // entries added later replace them.
                Map<String, Object> parameters = new java.util.LinkedHashMap<>();
                String chosen = template;
                // An explicit --template always wins, and the model is consulted only when --ai is
                // set and no template was given. For example, --ai together with --template X
                // never calls the model.
                if (useAi && chosen == null) {
                    // ai.provider() throws IllegalArgumentException here if --ai is set without
                    // --ai-model.
                    var r = new AiDraftAssistant(s.registry)
                            .propose(c, ai.provider(), CancelToken.none());
                    r.problems().forEach(p -> System.out.println("note: " + p));
                    if (r.usable()) {
                        chosen = r.proposal().templateId();
                        parameters.putAll(r.proposal().parameters());
                        System.out.println("AI proposal (to be verified): " + chosen + " " + parameters);
                    } else {
                        // An unusable proposal leaves chosen null, so the auto search below takes
                        // over.
                        System.out.println("no usable AI proposal; "
                                + "trying every template on the incident's code instead");
                    }
                }
                // 'auto' (try every template) is used both without --ai and when the model gave
                // nothing usable.
                if (chosen == null) {
                    chosen = "auto";
                }
                // Applied after the AI parameters, so a name given both ways takes the --param
                // value. For example, AI x=3 plus --param x=5 leaves x as the Long 5.
                parameters.putAll(parse(params));
                var g = svc.generate(c, chosen, ruleId, parameters, actor);
                System.out.println("state: " + g.state());
                // The decision and development requests are printed only when the result includes
                // an assessment.
                if (g.assessment() != null) {
                    System.out.println("capability decision: " + g.assessment().decision());
                    g.assessment().developmentRequests()
                            .forEach(d -> System.out.println("development request: " + d));
                }
                g.messages().forEach(m -> System.out.println("  - " + m));
                if (g.templateId() != null) {
                    System.out.println("template: " + g.templateId());
                }
                // The next-step hint with the case id appears only when a draft package was
                // produced.
                if (g.draft() != null) {
                    System.out.println("draft package: " + g.draft());
                    System.out.println("next: review the files and REVIEW-CHECKLIST.md, then "
                            + "'lorlato bug2rule validate --case-id " + c.caseId() + "'");
                }
                // Any state other than GENERATED exits REJECTED, even if messages or a draft path
                // were printed.
                return g.state() == Bug2RuleWorkflow.State.GENERATED ? Main.OK : Main.REJECTED;
            }
        }

        /**
         * Turns name=value strings into typed values, tested in this order. An optional minus
         * followed by digits becomes a Long, and exact lowercase true or false becomes a Boolean.
         * A value containing a comma becomes a list of strings, and anything else stays a String.
         */
        static Map<String, Object> parse(List<String> params) {
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            for (String p : params) {
                // Only the first '=' splits name from value, so 'k=a=b' maps k to 'a=b'.
                int eq = p.indexOf('=');
                // Rejects a missing '=' (index -1) and an empty name such as '=5' (index 0). An
                // empty value, as in 'k=', is kept as the empty string.
                if (eq <= 0) {
                    throw new IllegalArgumentException("parameter must be name=value: " + p);
                }
                String v = p.substring(eq + 1);
                Object value;
                // Digit strings beyond the long range make Long.parseLong throw
                // NumberFormatException. Values like 'True' or '1.5' fall through and end up as
                // Strings.
                if (v.matches("-?\\d+")) {
                    value = Long.parseLong(v);
                } else if (v.equals("true") || v.equals("false")) {
                    value = Boolean.parseBoolean(v);
                } else if (v.contains(",")) {
                    // Whitespace around commas is dropped, so 'a , b,c' gives [a, b, c]. Trailing
                    // empty items vanish ('a,b,' gives [a, b]), but spaces before the first item
                    // stay. List items are never converted to numbers.
                    value = List.of(v.split("\\s*,\\s*"));
                } else {
                    value = v;
                }
                // A repeated name replaces the earlier value but keeps the first insertion
                // position.
                out.put(p.substring(0, eq), value);
            }
            return out;
        }
    }

    // Base for the steps that act on a case already in the workspace, named by --case-id instead
    // of a case file.
    abstract static class CaseStep extends Sub {
        @Option(names = "--case-id", required = true, description = "Case id.")
        String caseId;
    }

    @Command(name = "validate", mixinStandardHelpOptions = true,
            description = "Run full deterministic validation of the draft.")
    static final class Validate extends CaseStep implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                // The report is printed whether validation passed or not; only ok() decides the
                // exit code.
                var v = service(s).validate(caseId, actor);
                System.out.println(Output.validation(v.report()));
                return v.ok() ? Main.OK : Main.REJECTED;
            }
        }
    }

    @Command(name = "submit", mixinStandardHelpOptions = true,
            description = "Submit a validated draft for human review.")
    static final class Submit extends CaseStep implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                // The state line prints only if the service call returns; an exception from it
                // propagates out of call().
                service(s).submitForReview(caseId, actor);
                System.out.println("REVIEW_PENDING");
                return Main.OK;
            }
        }
    }

    @Command(name = "approve", mixinStandardHelpOptions = true,
            description = "Approve (bound to the exact draft and test digests).")
    static final class Approve extends CaseStep implements Callable<Integer> {
        @Option(names = "--approver", required = true, description = "Approver (must differ from the author).")
        String approver;

        @Option(names = "--notes", description = "Notes.")
        String notes;

        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                // This step records the --approver value; the inherited --actor is not passed.
                service(s).approve(caseId, approver, notes);
                System.out.println("APPROVED");
                return Main.OK;
            }
        }
    }

    @Command(name = "release", mixinStandardHelpOptions = true,
            description = "Import the approved package into the local store.")
    static final class Release extends CaseStep implements Callable<Integer> {
        @Option(names = "--draft", description = "Allow installing without a trusted signature (LOCAL_DRAFT).")
        boolean draft;

        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                // --draft is handed to the release. The trust level and verification report are
                // printed for both outcomes, and r.ok() picks the exit code.
                var r = service(s).release(caseId, actor, draft);
                System.out.println("trust: " + r.verification().trust()
                        + "\n" + Output.validation(r.verification().report()));
                return r.ok() ? Main.OK : Main.REJECTED;
            }
        }
    }

    @Command(name = "reject", mixinStandardHelpOptions = true, description = "Reject the case.")
    static final class Reject extends CaseStep implements Callable<Integer> {
        @Option(names = "--reason", required = true, description = "Why.")
        String reason;

        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                // As with submit and approve, the state is printed only after the service returns,
                // and the exit is OK.
                service(s).reject(caseId, actor, reason);
                System.out.println("REJECTED");
                return Main.OK;
            }
        }
    }

    @Command(name = "status", mixinStandardHelpOptions = true,
            description = "Show the case state and history.")
    static final class Status extends CaseStep implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            try (Services s = parent.main.services(List.of())) {
                // Reads the workflow straight from the service's workspace instead of through a
                // service step. refresh() runs before document() is serialized to JSON.
                var wf = new Bug2RuleWorkflow(service(s).workspace(), caseId);
                wf.refresh();
                System.out.println(Output.json(wf.document()));
                return Main.OK;
            }
        }
    }
}
