package io.lorlato.engine;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.BaselineState;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Coverage;
import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.Severity;
import io.lorlato.engine.baseline.Baseline;
import io.lorlato.engine.project.JavaConfig;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.snapshot.SourceCollector;
import io.lorlato.engine.snapshot.SvnChanges;
import io.lorlato.engine.suppress.InlineSuppressions;
import io.lorlato.repository.RepositoryRuleSource;
import io.lorlato.rules.catalog.DetectionInput;
import io.lorlato.rules.catalog.Detector;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.Hit;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleDefinition;
import io.lorlato.rules.runtime.RuleSnapshot;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;
import org.eclipse.jdt.core.dom.CompilationUnit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Reviews a project's sources with its rule snapshot. A detector failure never crashes a review:
 * that rule's coverage is FAILED, the checks are incomplete and the message goes to errors.
 */
public final class ReviewEngine implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.-]+)}");
    private final DetectorRegistry registry;
    private final RepositoryRuleSource source;
    private volatile Path cacheDir;
    private volatile boolean closed;

    /** A finding with its hit key and the lines of its container (the line itself outside Java types). */
    record Raw(Finding finding, String key, int from, int to) {}

    /** One file's review, as kept in the cache (never with errors). */
    record FileRun(Coverage.FileCoverage coverage, List<Raw> raws, List<String> notes, List<String> errors,
                   boolean incomplete) {}

    private record Input(List<SourceText> sources, Map<String, Set<Integer>> changed, List<String> errors,
                         List<String> notes, long ms) {}

    /** Current and candidate rules run on one frozen copy of the sources; findings compared by fingerprint. */
    public record Preview(String snapshotId, boolean complete, List<Finding> added, List<Finding> removed,
                          List<Finding> changed, ReviewResult current, ReviewResult candidate) {}

    public ReviewEngine(DetectorRegistry registry, RepositoryRuleSource source) {
        this.registry = registry;
        this.source = source;
    }

    /** Per-file results are kept here, keyed by file content, rule snapshot, engine version and settings. */
    public void useCacheDirectory(Path dir) {
        cacheDir = dir;
    }

    public RepositoryRuleSource ruleSource() {
        return source;
    }

    public ResolvedProject resolveProject(Path root, String projectId, ReviewRequest.ProjectDescriptor descriptor,
                                          boolean trusted) throws ProjectConfigLoader.ConfigException {
        return ProjectConfigLoader.load(root, projectId, descriptor, trusted);
    }

    /** An untrusted project: the settings of its local.yaml are ignored. */
    public ResolvedProject resolveProject(Path root, String projectId, ReviewRequest.ProjectDescriptor descriptor)
            throws ProjectConfigLoader.ConfigException {
        return resolveProject(root, projectId, descriptor, false);
    }

    public ReviewResult review(ResolvedProject project, ReviewRequest request, CancelToken token) {
        return review(project, request, token, null);
    }

    public ReviewResult review(ResolvedProject project, ReviewRequest request, CancelToken token,
                               ProgressListener listener) {
        open();
        return run(project, request, token, listener, () -> source.snapshot(project), collect(project, request, token));
    }

    /** Nothing is activated: the candidate snapshot is only run. */
    public Preview preview(ResolvedProject project, ReviewRequest request, RuleSnapshot candidate, CancelToken token) {
        open();
        Input in = collect(project, request, token);
        ReviewResult cur = run(project, request, token, null, () -> source.snapshot(project), in);
        ReviewResult cand = run(project, request, token, null, () -> candidate, in);
        Map<String, Finding> a = byFingerprint(cur), b = byFingerprint(cand);
        List<Finding> changed = b.values().stream().filter(f -> a.containsKey(f.fingerprint)
                && (a.get(f.fingerprint).severity != f.severity || a.get(f.fingerprint).effective != f.effective
                || !Objects.equals(a.get(f.fingerprint).message, f.message))).toList();
        String ids = (in.sources() == null ? List.<SourceText>of() : in.sources()).stream()
                .map(s -> s.path() + "=" + s.sha256() + "\n").sorted().collect(Collectors.joining());
        return new Preview(sha256(ids), complete(cur) && complete(cand),
                b.values().stream().filter(f -> !a.containsKey(f.fingerprint)).toList(),
                a.values().stream().filter(f -> !b.containsKey(f.fingerprint)).toList(), changed, cur, cand);
    }

    /** Title and message of a finding in another locale, from its rule in the project's current snapshot. */
    public BiFunction<Finding, String, FindingMessage> localizer(ResolvedProject project) {
        Map<String, RuleDefinition> defs = source.snapshot(project).rules().stream()
                .collect(Collectors.toMap(CompiledRule::id, CompiledRule::definition, (x, y) -> x));
        return (f, locale) -> {
            RuleDefinition d = defs.get(f.ruleId);
            String l = lang(locale);
            return d == null ? new FindingMessage(l, f.title, f.message)
                    : new FindingMessage(l, text(d.title(), l, f.arguments), text(d.message(), l, f.arguments));
        };
    }

    public EngineCapabilities capabilities() {
        EngineCapabilities c = new EngineCapabilities();
        c.engineVersion = EngineInfo.version();
        c.protocolVersion = EngineInfo.protocolVersion();
        c.ruleFormatVersions.add("1");
        Set<String> caps = new LinkedHashSet<>(List.of("JAVA_AST", "JAVA_BINDINGS", "XML_TEXT"));
        for (Detector d : registry.all()) {
            EngineCapabilities.DetectorInfo i = new EngineCapabilities.DetectorInfo();
            i.id = d.id();
            i.version = d.version();
            i.source = d.source();
            i.description = d.description();
            i.capabilities.addAll(d.capabilities());
            i.produces.addAll(d.produces());
            for (var s : d.parameters()) {
                EngineCapabilities.ParameterInfo p = new EngineCapabilities.ParameterInfo();
                p.name = s.name();
                p.type = s.type();
                if (s.allowedValues() != null) {
                    p.allowedValues.addAll(s.allowedValues());
                }
                p.min = s.min();
                p.max = s.max();
                p.defaultValue = s.defaultValue();
                i.parameters.add(p);
            }
            caps.addAll(d.capabilities());
            c.detectors.add(i);
        }
        if (SvnClient.detect(null).isPresent()) {
            caps.add("SVN");
        }
        caps.addAll(List.of("INLINE_SUPPRESSIONS", "BASELINE", "SARIF", "HTML_REPORT", "IMPACT", "RULE_PREVIEW"));
        c.capabilities.addAll(caps);
        return c;
    }

    @Override
    public void close() {
        closed = true;
    }

    private void open() {
        if (closed) {
            throw new IllegalStateException("review engine is closed");
        }
    }

    private static Input collect(ResolvedProject p, ReviewRequest req, CancelToken token) {
        long t = System.nanoTime();
        List<String> errors = new ArrayList<>(), notes = new ArrayList<>();
        List<SourceText> sources = null;
        Map<String, Set<Integer>> changed = null;
        try {
            if (mode(req) == ReviewMode.SINGLE) {
                SourceCollector.Collected c = new SourceCollector().collect(p, req, token);
                sources = c.sources();
                errors.addAll(c.errors());
            } else {
                SvnChanges.Changed c = SvnChanges.collect(p, req, token);
                sources = c.sources();
                changed = c.changedLines();
                notes.addAll(c.warnings());
            }
        } catch (ScmException e) {
            errors.add(e.code() + ": " + e.getMessage());
        } catch (Exception e) {
            errors.add("sources not collected: " + e);
        }
        return new Input(sources, changed, errors, notes, ms(t));
    }

    private ReviewResult run(ResolvedProject p, ReviewRequest req, CancelToken token, ProgressListener l,
                             Supplier<RuleSnapshot> rules, Input in) {
        long t0 = System.nanoTime() - in.ms() * 1_000_000;
        ReviewResult res = new ReviewResult();
        res.requestId = req.requestId;
        res.projectId = p.projectId();
        res.mode = mode(req);
        res.engineVersion = EngineInfo.version();
        res.errors.addAll(in.errors());
        res.coverage.notes.addAll(in.notes());
        res.coverage.allApplicableChecksCompleted = in.errors().isEmpty();
        res.timingsMs.put("collect", in.ms());
        if (in.sources() == null) {
            res.status = ReviewStatus.FAILED;
        } else {
            try {
                scan(p, req, token, l, rules.get(), in, res, t0);
            } catch (RuntimeException e) {
                res.status = ReviewStatus.FAILED;
                res.coverage.allApplicableChecksCompleted = false;
                res.errors.add("review failed: " + e);
            }
        }
        res.timingsMs.put("total", ms(t0));
        return res;
    }

    private void scan(ResolvedProject p, ReviewRequest req, CancelToken token, ProgressListener l, RuleSnapshot snap,
                      Input in, ReviewResult res, long t0) {
        Coverage cov = res.coverage;
        String digest = snap.digest(), lang = lang(req.locale), detectors = snap.rules().stream().map(r -> r.detectorImpl() == null
                ? "-" : r.detectorImpl().id() + "@" + r.detectorImpl().version() + "@" + r.detectorImpl().source())
                .collect(Collectors.joining(","));
        res.ruleSnapshotDigest = digest;
        boolean bindings = p.java() != null && p.java().resolveBindings();
        if (snap.rules().stream().noneMatch(CompiledRule::enabled)) {
            cov.notes.add("no rules are active for this project");
        }
        Set<String> only = req.onlyRules == null ? null : new HashSet<>(req.onlyRules);
        if (only != null) {
            only.stream().filter(id -> snap.rules().stream().noneMatch(r -> r.id().equals(id))).sorted()
                    .forEach(id -> cov.notes.add("unknown rule " + id + " in onlyRules"));
        }
        Path cache = cacheDir != null && res.mode == ReviewMode.SINGLE && !req.includeImpact ? cacheDir : null;
        List<SourceText> files = in.sources();
        int n = files.size();
        progress(l, "collect", 0, n);
        if (n == 0 && token != null && token.isCancelled()) {
            partial(res, "cancelled");
        }
        long[] times = new long[2];
        List<Raw> raws = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String stop = stop(token, req.budgetMs, t0);
            if (stop != null) {
                partial(res, stop + ": " + (n - i) + " of " + n + " files not scanned");
                break;
            }
            SourceText s = files.get(i);
            Path entry = cache == null ? null : cache.resolve(sha256(String.join("|", s.sha256(), s.path(), digest,
                    EngineInfo.version(), String.valueOf(bindings), lang, String.valueOf(req.onlyRules),
                    String.valueOf(p.java()), detectors)).substring(7) + ".json");
            FileRun fr = load(entry);
            if (fr == null) {
                fr = reviewFile(s, snap.rules(), only, bindings, lang, p.java(), times);
                if (entry != null && fr.errors().isEmpty()) {
                    save(entry, fr);
                }
            }
            cov.files.add(fr.coverage());
            cov.filesScanned++;
            fr.notes().stream().filter(x -> !cov.notes.contains(x)).forEach(cov.notes::add);
            res.errors.addAll(fr.errors());
            raws.addAll(fr.raws());
            cov.allApplicableChecksCompleted &= !fr.incomplete();
            progress(l, "review", i + 1, n);
        }
        res.timingsMs.put("parse", times[0] / 1_000_000);
        res.timingsMs.put("rules", times[1] / 1_000_000);
        Map<String, SourceText> byPath = files.stream().collect(Collectors.toMap(SourceText::path, Function.identity(),
                (x, y) -> y, LinkedHashMap::new));
        if (in.changed() != null && req.changedFilesOnly) {
            int before = raws.size();
            raws.removeIf(r -> in.changed().getOrDefault(r.finding().path, Set.of()).stream()
                    .noneMatch(x -> x >= r.from() && x <= r.to()));
            if (before > raws.size()) {
                cov.notes.add((before - raws.size()) + " findings outside the changed methods and types left out");
            }
        }
        suppress(raws, byPath, req.traceRules ? cov : null);
        merge(raws);
        List<Finding> found = new ArrayList<>(raws.stream().map(Raw::finding).sorted(Comparator
                .comparing((Finding f) -> f.path).thenComparingInt(f -> f.line).thenComparing(f -> f.ruleId)
                .thenComparing(f -> f.fingerprint)).toList());
        try {
            Set<String> base = Baseline.fingerprints(p.baselineFile());
            if (base != null) {
                found.forEach(f -> f.baselineState = base.contains(f.fingerprint)
                        ? BaselineState.EXISTING : BaselineState.NEW);
            }
        } catch (IOException | RuntimeException e) {
            cov.notes.add("baseline not read, findings not compared with it: " + e.getMessage());
        }
        if (req.includeImpact && res.status == ReviewStatus.COMPLETED) {
            impact(p, req, token, found, byPath, res, t0);
        }
        res.findings = found;
        res.effectiveFindingCount = (int) found.stream().filter(f -> f.effective && f.mergedInto == null).count();
        if (!req.traceRules) {
            cov.files.forEach(f -> f.rules = null);
        }
    }

    private static FileRun reviewFile(SourceText s, List<CompiledRule> rules, Set<String> only, boolean bindings,
                                      String lang, JavaConfig java, long[] times) {
        Coverage.FileCoverage fc = new Coverage.FileCoverage();
        fc.path = s.path();
        fc.sha256 = s.sha256();
        fc.revision = s.revision();
        fc.rules = new ArrayList<>();
        List<String> notes = new ArrayList<>(), errors = new ArrayList<>();
        List<Raw> raws = new ArrayList<>();
        boolean incomplete = false;
        CompilationUnit unit = null;
        if (ReviewableFiles.isJava(s.path())) {
            long t = System.nanoTime();
            try {
                unit = JavaAnalyzer.parse(s, java, bindings);
                fc.parsed = !JavaAnalyzer.hasErrors(unit);
                if (!fc.parsed) {
                    notes.add(s.path() + ": syntax errors; rules ran on the recovered syntax tree");
                }
            } catch (RuntimeException e) {
                fc.parsed = false;
                notes.add(s.path() + ": not parsed: " + e.getMessage());
            }
            incomplete = !fc.parsed;
            times[0] += System.nanoTime() - t;
        }
        DetectionInput input = new DetectionInput(s.path(), s.text(), unit, bindings && unit != null);
        long t = System.nanoTime();
        for (CompiledRule r : rules) {
            Coverage.RuleCoverage rc = new Coverage.RuleCoverage();
            rc.ruleId = r.id();
            fc.rules.add(rc);
            Detector d = r.detectorImpl();
            String skip = !r.enabled() ? "disabled" : only != null && !only.contains(r.id()) ? "not selected"
                    : d == null ? "detector unavailable" : !d.appliesTo(s.path()) ? "detector does not apply"
                    : d.capabilities().contains("JAVA_BINDINGS") && !input.bindings() ? "bindings missing"
                    : d.capabilities().contains("JAVA_AST") && unit == null ? "no syntax tree" : null;
            if (skip != null) {
                rc.status = Coverage.RuleCoverage.Status.SKIPPED;
                rc.detail = "skipped: " + skip;
                if (d == null || skip.equals("bindings missing") || skip.equals("no syntax tree")) {
                    incomplete = true;
                    notes.add(r.id() + " not run: " + skip);
                }
                continue;
            }
            try {
                List<Hit> hits = d.detect(input, r.parameters());
                List<Raw> got = new ArrayList<>();
                for (Hit h : hits == null ? List.<Hit>of() : hits) {
                    got.add(finding(r, s, h, unit, lang));
                }
                raws.addAll(got);
                rc.status = Coverage.RuleCoverage.Status.RAN;
                rc.detail = "ran: " + got.size() + (got.size() == 1 ? " finding" : " findings");
            } catch (Exception | LinkageError | StackOverflowError e) {
                rc.status = Coverage.RuleCoverage.Status.FAILED;
                rc.detail = "failed: " + e;
                errors.add(r.id() + " failed on " + s.path() + ": " + e);
                incomplete = true;
            }
        }
        times[1] += System.nanoTime() - t;
        return new FileRun(fc, raws, notes, errors, incomplete);
    }

    private static Raw finding(CompiledRule r, SourceText s, Hit h, CompilationUnit unit, String lang) {
        RuleDefinition def = r.definition();
        Finding f = new Finding();
        f.ruleId = r.id();
        f.ruleVersion = def.ruleVersion();
        f.packageId = r.packageId();
        f.path = s.path();
        f.line = h.line();
        if (h.arguments() != null) {
            f.arguments.putAll(h.arguments());
        }
        f.title = text(def.title(), lang, f.arguments);
        f.message = text(def.message(), lang, f.arguments);
        f.severity = r.severity() != null ? r.severity() : def.severity();
        f.confidenceBand = h.confidence() != null ? h.confidence() : def.confidence();
        f.evidence = h.evidence();
        Containers.Container c = unit == null ? null : Containers.of(unit, h.line());
        f.container = c == null ? null : c.name();
        String key = h.key() != null ? h.key() : h.evidence() != null ? h.evidence().strip() : "line " + h.line();
        f.fingerprint = sha256(f.ruleId + "|" + f.path + "|" + (c == null ? "" : c.name()) + "|" + key);
        return new Raw(f, h.key(), c == null ? h.line() : c.from(), c == null ? h.line() : c.to());
    }

    private static void suppress(List<Raw> raws, Map<String, SourceText> byPath, Coverage trace) {
        LocalDate today = LocalDate.now();
        Map<String, List<String>> lines = new HashMap<>();
        Map<String, Coverage.RuleCoverage> rules = new HashMap<>();
        if (trace != null) {
            trace.files.stream().filter(fc -> fc.rules != null)
                    .forEach(fc -> fc.rules.forEach(rc -> rules.put(fc.path + "|" + rc.ruleId, rc)));
        }
        for (Raw r : raws) {
            Finding f = r.finding();
            SourceText s = byPath.get(f.path);
            InlineSuppressions.apply(f, lines.computeIfAbsent(f.path, k -> s.text().lines().toList()), today);
            Coverage.RuleCoverage rc = rules.get(f.path + "|" + f.ruleId);
            if (rc != null && f.suppression != null) {
                rc.detail += "; line " + f.line + " " + f.suppression;
            }
        }
    }

    /**
     * Effective findings of different rules on one line with the same hit key or evidence stand for
     * one fault: each is merged into the highest-ranked one (severity, then confidence, then rule id).
     */
    static void merge(List<Raw> raws) {
        Map<String, List<Raw>> at = new LinkedHashMap<>();
        raws.stream().filter(r -> r.finding().effective)
                .forEach(r -> at.computeIfAbsent(r.finding().path + ":" + r.finding().line, k -> new ArrayList<>()).add(r));
        Comparator<Raw> rank = Comparator.comparing((Raw r) -> r.finding().severity,
                        Comparator.nullsFirst(Comparator.<Severity>naturalOrder()))
                .thenComparing(r -> r.finding().confidenceBand, Comparator.nullsFirst(Comparator.<ConfidenceBand>naturalOrder()))
                .reversed().thenComparing(r -> r.finding().ruleId);
        for (List<Raw> group : at.values()) {
            group.sort(rank);
            for (int i = 1; i < group.size(); i++) {
                Raw x = group.get(i);
                for (Raw o : group.subList(0, i)) {
                    if (o.finding().mergedInto == null && !o.finding().ruleId.equals(x.finding().ruleId)
                            && (same(o.key(), x.key()) || same(o.finding().evidence, x.finding().evidence))) {
                        x.finding().mergedInto = o.finding().fingerprint;
                        break;
                    }
                }
            }
        }
    }

    private void impact(ResolvedProject p, ReviewRequest req, CancelToken token, List<Finding> found,
                        Map<String, SourceText> reviewed, ReviewResult res, long t0) {
        long t = System.nanoTime();
        ReviewRequest all = new ReviewRequest();
        all.buffers = req.buffers;
        all.locale = req.locale;
        Map<String, SourceText> java = new TreeMap<>();
        try {
            new SourceCollector().collect(p, all, token).sources().forEach(s -> java.put(s.path(), s));
        } catch (Exception e) {
            res.coverage.notes.add("impact: project sources not read: " + e);
        }
        java.putAll(reviewed);
        java.values().removeIf(s -> !ReviewableFiles.isJava(s.path()));
        if (!Containers.impact(found.stream().filter(f -> f.mergedInto == null).toList(), java.values(), p.java(),
                () -> stop(token, req.budgetMs, t0) != null)) {
            partial(res, "impact search stopped: " + stop(token, req.budgetMs, t0));
        }
        res.timingsMs.put("impact", ms(t));
    }

    private static String stop(CancelToken token, Long budgetMs, long t0) {
        return token != null && token.isCancelled() ? "cancelled"
                : budgetMs != null && ms(t0) >= budgetMs ? "budget of " + budgetMs + " ms spent" : null;
    }

    private static void partial(ReviewResult res, String note) {
        res.status = ReviewStatus.PARTIAL;
        res.coverage.allApplicableChecksCompleted = false;
        res.coverage.notes.add(note);
    }

    /** The cache is only an optimisation: an unreadable entry is a miss, an unwritable one is skipped. */
    private static FileRun load(Path entry) {
        try {
            return entry != null && Files.isRegularFile(entry) ? JSON.readValue(entry.toFile(), FileRun.class) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void save(Path entry, FileRun fr) {
        try {
            Files.createDirectories(entry.getParent());
            Files.write(entry, JSON.writeValueAsBytes(fr));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger(ReviewEngine.class.getName()).fine("review cache not written: " + e);
        }
    }

    private static void progress(ProgressListener l, String phase, int done, int total) {
        try {
            if (l != null) {
                l.progress(phase, done, total);
            }
        } catch (RuntimeException e) {
            Logger.getLogger(ReviewEngine.class.getName()).fine("progress listener failed: " + e);
        }
    }

    private static boolean complete(ReviewResult r) {
        return r.status == ReviewStatus.COMPLETED && r.coverage.allApplicableChecksCompleted && r.errors.isEmpty();
    }

    private static Map<String, Finding> byFingerprint(ReviewResult r) {
        return r.findings.stream().collect(Collectors.toMap(f -> f.fingerprint, f -> f, (x, y) -> x, LinkedHashMap::new));
    }

    private static boolean same(String a, String b) {
        return a != null && a.equals(b);
    }

    private static ReviewMode mode(ReviewRequest req) {
        return req.mode == null ? ReviewMode.SINGLE : req.mode;
    }

    private static long ms(long start) {
        return (System.nanoTime() - start) / 1_000_000;
    }

    private static String sha256(String s) {
        return SourceText.sha256(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The language part of a locale tag: zh, ja, else en. */
    static String lang(String locale) {
        String l = locale == null ? "" : locale.split("[-_]")[0].toLowerCase(Locale.ROOT);
        return l.equals("zh") || l.equals("ja") ? l : "en";
    }

    static String text(Map<String, String> texts, String lang, Map<String, String> args) {
        if (texts == null || texts.isEmpty()) {
            return "";
        }
        String t = texts.getOrDefault(lang, texts.getOrDefault("en", texts.values().iterator().next()));
        Matcher m = PLACEHOLDER.matcher(t == null ? "" : t);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement(args.getOrDefault(m.group(1), m.group())));
        }
        return m.appendTail(b).toString();
    }
}
