/*
 * Reviews a project in two stages. collect gathers the sources, either single files or the SVN
 * changes with their changed lines. run applies a snapshot's enabled rules to each file through
 * reviewFile, reusing cached per-file results when a cache directory is set. It then narrows the
 * findings to changed code when asked, applies inline suppressions, merges findings that stand for
 * one fault, marks baseline states and can fill caller impact. preview runs the current and a
 * candidate snapshot over one collected input and compares their findings by fingerprint. After
 * close, run throws.
 */
package io.lorlato.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.engine.baseline.Baseline;
import io.lorlato.engine.project.JavaConfig;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.snapshot.SourceCollector;
import io.lorlato.engine.snapshot.SvnChanges;
import io.lorlato.engine.suppress.InlineSuppressions;
import io.lorlato.repository.RepositoryRuleSource;
import io.lorlato.rules.catalog.*;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleDefinition;
import io.lorlato.rules.runtime.RuleSnapshot;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;
import org.eclipse.jdt.core.dom.CompilationUnit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reviews a project's sources with its rule snapshot. A detector failure never crashes a review:
 * that rule's coverage is FAILED, the checks are incomplete and the message goes to errors.
 */
public final class ReviewEngine implements AutoCloseable {
    /**
     * Reads and writes the per-file cache entries as JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Matches placeholders such as {method} or {rule.id} in rule titles and messages.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.-]+)}");
    private final DetectorRegistry registry;
    private final RepositoryRuleSource source;
    /**
     * Null disables the cache; volatile so a directory set on one thread is seen by reviews
     * running on another.
     */
    private volatile Path cacheDir;
    /**
     * Once close sets it, every later review or preview throws IllegalStateException.
     */
    private volatile boolean closed;

    /** A finding with its hit key and the lines of its container (the line itself outside Java types). */
    record Raw(Finding finding, String key, int from, int to) {}

    /** One file's review, as kept in the cache (never with errors). */
    record FileRun(Coverage.FileCoverage coverage, List<Raw> raws, List<String> notes, List<String> errors,
                   boolean incomplete) {}

    /**
     * sources is null when collection failed and changed is null in SINGLE mode; ms is the
     * collection time in milliseconds.
     */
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
        ReviewResult r = run(project, request, token, listener, source.snapshot(project), collect(project, request, token));
        // A package that did not load (a draft given with --rules, a local package) is named in the notes.
        RuleStatus.LastUpdate u = source.status(project).lastUpdate;
        // A rule package that failed to load marks the checks incomplete even when every file ran.
        if (u != null && "FAILED".equals(u.state)) {
            r.coverage.notes.add("rule packages not loaded: " + u.message);
            r.coverage.allApplicableChecksCompleted = false;
        }
        return r;
    }

    /** Nothing is activated: the candidate snapshot is only run. */
    public Preview preview(ResolvedProject project, ReviewRequest request, RuleSnapshot candidate, CancelToken token) {
        // Sources are collected once, so both runs see the same texts and any difference comes
        // from the rules alone.
        Input in = collect(project, request, token);
        ReviewResult cur = run(project, request, token, null, source.snapshot(project), in),
                cand = run(project, request, token, null, candidate, in);
        Map<String, Finding> a = byFingerprint(cur), b = byFingerprint(cand);
        // The snapshot id hashes sorted "path=sha256" lines, so it depends on the file set and
        // contents, not on their order. added holds fingerprints found only in the candidate,
        // removed those found only in the current run, and changed those found in both with a
        // different severity, effective flag or message.
        return new Preview(SourceText.sha256(in.sources().stream().map(s -> s.path() + "=" + s.sha256() + "\n").sorted()
                .collect(Collectors.joining())), complete(cur) && complete(cand),
                b.values().stream().filter(f -> !a.containsKey(f.fingerprint)).toList(),
                a.values().stream().filter(f -> !b.containsKey(f.fingerprint)).toList(),
                b.values().stream().filter(f -> a.containsKey(f.fingerprint)
                        && !state(a.get(f.fingerprint)).equals(state(f))).toList(), cur, cand);
    }

    /** Title and message of a finding in another locale, from its rule in the project's current snapshot. */
    public BiFunction<Finding, String, FindingMessage> localizer(ResolvedProject project) {
        // Rules are read once, from the snapshot current when this is called; with duplicate ids
        // the first definition wins.
        Map<String, RuleDefinition> defs = source.snapshot(project).rules().stream()
                .collect(Collectors.toMap(CompiledRule::id, CompiledRule::definition, (x, y) -> x));
        return (f, locale) -> {
            RuleDefinition d = defs.get(f.ruleId);
            String l = lang(locale);
            // A finding whose rule is not in that snapshot keeps its stored title and message,
            // labelled with the requested language.
            return d == null ? new FindingMessage(l, f.title, f.message)
                    : new FindingMessage(l, text(d.title(), l, f.arguments), text(d.message(), l, f.arguments));
        };
    }

    public EngineCapabilities capabilities() {
        EngineCapabilities c = new EngineCapabilities();
        c.engineVersion = EngineInfo.version();
        c.protocolVersion = EngineInfo.protocolVersion();
        c.ruleFormatVersions.add("1");
        // The LinkedHashSet keeps first-seen order and drops capabilities that several detectors
        // repeat.
        Set<String> caps = new LinkedHashSet<>(List.of("JAVA_AST", "JAVA_BINDINGS", "XML_TEXT"));
        for (Detector d : registry.all()) {
            EngineCapabilities.DetectorInfo i = new EngineCapabilities.DetectorInfo();
            i.id = d.id();
            i.version = d.version();
            i.source = d.source();
            i.description = d.description();
            i.capabilities.addAll(d.capabilities());
            i.produces.addAll(d.produces());
            for (ParameterSpec s : d.parameters()) {
                EngineCapabilities.ParameterInfo p = new EngineCapabilities.ParameterInfo();
                p.name = s.name();
                p.type = s.type();
                // A null list of allowed values is reported as empty.
                p.allowedValues.addAll(s.allowedValues() == null ? List.of() : s.allowedValues());
                p.min = s.min();
                p.max = s.max();
                p.defaultValue = s.defaultValue();
                i.parameters.add(p);
            }
            caps.addAll(d.capabilities());
            c.detectors.add(i);
        }
        // SVN is listed only when SvnClient.detect finds a client.
        if (SvnClient.detect(null).isPresent()) caps.add("SVN");
        caps.addAll(List.of("INLINE_SUPPRESSIONS", "BASELINE", "SARIF", "HTML_REPORT", "IMPACT", "RULE_PREVIEW"));
        c.capabilities.addAll(caps);
        return c;
    }

    @Override
    public void close() {
        closed = true;
    }

    private static Input collect(ResolvedProject p, ReviewRequest req, CancelToken token) {
        long t = System.nanoTime();
        // SINGLE mode, also used when the request names no mode, reads the files directly and has
        // no changed lines.
        if (mode(req) == ReviewMode.SINGLE) {
            SourceCollector.Collected c = new SourceCollector().collect(p, req, token);
            return new Input(c.sources(), null, c.errors(), List.of(), ms(t));
        }
        try {
            SvnChanges.Changed c = SvnChanges.collect(p, req, token);
            return new Input(c.sources(), c.changedLines(), List.of(), c.warnings(), ms(t));
        } catch (ScmException e) {
            // An SVN failure yields null sources, which run turns into a FAILED result carrying
            // this error.
            return new Input(null, null, List.of(e.code() + ": " + e.getMessage()), List.of(), ms(t));
        }
    }

    private ReviewResult run(ResolvedProject p, ReviewRequest req, CancelToken token, ProgressListener l,
                             RuleSnapshot snap, Input in) {
        if (closed) throw new IllegalStateException("review engine is closed");
        // t0 is moved back by the collection time, so the budget and the "total" timing both
        // include collection.
        long t0 = System.nanoTime() - in.ms() * 1_000_000;
        ReviewResult res = new ReviewResult();
        Coverage cov = res.coverage;
        res.requestId = req.requestId;
        res.projectId = p.projectId();
        res.mode = mode(req);
        res.engineVersion = EngineInfo.version();
        res.ruleSnapshotDigest = snap.digest();
        res.errors.addAll(in.errors());
        cov.notes.addAll(in.notes());
        // Starts true only when collection reported no errors; every later incompleteness clears
        // it.
        cov.allApplicableChecksCompleted = in.errors().isEmpty();
        res.timingsMs.put("collect", in.ms());
        // With no sources the result is FAILED, with no rules listed and no findings.
        if (in.sources() == null) {
            res.status = ReviewStatus.FAILED;
            return res;
        }
        String lang = lang(req.locale);
        boolean bindings = p.java() != null && p.java().resolveBindings();
        // Null selects all rules; otherwise only the listed ids run, and a rule is listed with its
        // version and severity only when it is also enabled.
        Set<String> only = req.onlyRules == null ? null : new HashSet<>(req.onlyRules);
        snap.rules().stream().filter(r -> r.enabled() && (only == null || only.contains(r.id())))
                .forEach(r -> res.rules.add(r.id() + " v" + r.definition().ruleVersion() + " " + r.severity()));
        List<SourceText> files = in.sources();
        int n = files.size();
        // A cancellation seen before an empty file list still marks the result partial.
        if (n == 0 && token.isCancelled()) partial(res, "cancelled");
        List<Raw> raws = new ArrayList<>();
        // The environment is built only when caching, since it walks the source roots and the
        // classpath.
        String env = cacheDir == null ? "" : environment(p.java(), bindings, snap);
        for (int i = 0; i < n; i++) {
            // The stop check comes before each file; e.g. cancelled with 10 files after 3 were
            // scanned, the note reads "cancelled: 7 of 10 files not scanned" and those files get
            // no coverage.
            String stop = stop(token, req.budgetMs, t0);
            if (stop != null) {
                partial(res, stop + ": " + (n - i) + " of " + n + " files not scanned");
                break;
            }
            SourceText s = files.get(i);
            // The key joins everything the file's result depends on: content hash, path, revision,
            // snapshot digest, engine version, language, rule selection, Java settings and
            // environment. A difference in any of them selects another entry.
            Path entry = cacheDir == null ? null : cacheDir.resolve(SourceText.sha256(String.join("|", s.sha256(), s.path(),
                    s.revision(), snap.digest(), EngineInfo.version(), lang, "" + req.onlyRules + p.java(), env)).substring(7) + ".json");
            FileRun fr = entry == null ? null : read(entry);
            if (fr == null) {
                fr = reviewFile(s, snap.rules(), only, bindings, lang, p.java());
                // Results with detector errors are never cached, so a failing rule runs again on
                // the next review.
                if (entry != null && fr.errors().isEmpty()) write(entry, fr);
            }
            cov.files.add(fr.coverage());
            cov.filesScanned++;
            // A note is added once even when many files report it.
            fr.notes().stream().filter(x -> !cov.notes.contains(x)).forEach(cov.notes::add);
            res.errors.addAll(fr.errors());
            raws.addAll(fr.raws());
            cov.allApplicableChecksCompleted &= !fr.incomplete();
            if (l != null) l.progress("review", i + 1, n);
        }
        if (in.changed() != null && req.changedFilesOnly) {
            raws.removeIf(r -> in.changed().getOrDefault(r.finding().path, Set.of()).stream()
                    .noneMatch(x -> x >= r.from() && x <= r.to()));
        }
        // One date is used for every suppression in this review.
        LocalDate today = LocalDate.now();
        Map<String, List<String>> lines = new HashMap<>();
        for (Raw r : raws) {
            Finding f = r.finding();
            // Each file's lines are split once and reused; every finding's path comes from one of
            // the reviewed files, so orElseThrow finds it.
            InlineSuppressions.apply(f, lines.computeIfAbsent(f.path, k -> files.stream()
                    .filter(s -> s.path().equals(k)).findFirst().orElseThrow().text().lines().toList()), today);
            // A suppressed finding is recorded in the detail of its rule's coverage for that file.
            if (f.suppression != null) {
                cov.files.stream().filter(fc -> fc.path.equals(f.path)).flatMap(fc -> fc.rules.stream())
                        .filter(rc -> rc.ruleId.equals(f.ruleId)).forEach(rc -> rc.detail += "; line " + f.line + " " + f.suppression);
            }
        }
        merge(raws);
        // Sorting by path, line and rule id gives a stable order for output and for the duplicate
        // handling in byFingerprint.
        List<Finding> found = raws.stream().map(Raw::finding).sorted(Comparator.comparing((Finding f) -> f.path)
                .thenComparingInt(f -> f.line).thenComparing(f -> f.ruleId)).toList();
        try {
            Set<String> base = Baseline.fingerprints(p.baselineFile());
            // A null set means no baseline file, and every baseline state stays unset.
            if (base != null) found.forEach(f -> f.baselineState = base.contains(f.fingerprint) ? BaselineState.EXISTING : BaselineState.NEW);
        } catch (IOException e) {
            cov.notes.add("baseline not read: " + e.getMessage());
        }
        // Impact is searched only when nothing so far made the result partial or failed.
        if (req.includeImpact && res.status == ReviewStatus.COMPLETED) {
            // A request that carries only this request's buffers collects the project's files; the
            // reviewed files are added after them, so for a shared path the reviewed text replaces
            // the collected one.
            ReviewRequest all = new ReviewRequest();
            all.buffers = req.buffers;
            Map<String, SourceText> java = new TreeMap<>();
            Stream.concat(new SourceCollector().collect(p, all, token).sources().stream(), files.stream())
                    .forEach(s -> java.put(s.path(), s));
            // The impact search stops on the same cancellation and budget as the review.
            if (!Containers.impact(found, java.values(), p.java(), () -> stop(token, req.budgetMs, t0) != null)) {
                partial(res, "impact search stopped");
            }
        }
        res.findings = found;
        // Findings merged into another, and findings that are not effective, are not counted.
        res.effectiveFindingCount = (int) found.stream().filter(f -> f.effective && f.mergedInto == null).count();
        // Rule traces are dropped only after the suppression details were written into them.
        if (!req.traceRules) cov.files.forEach(f -> f.rules = null);
        res.timingsMs.put("total", ms(t0));
        return res;
    }

    private static FileRun reviewFile(SourceText s, List<CompiledRule> rules, Set<String> only, boolean bindings,
                                      String lang, JavaConfig java) {
        Coverage.FileCoverage fc = new Coverage.FileCoverage();
        fc.path = s.path();
        fc.sha256 = s.sha256();
        fc.revision = s.revision();
        fc.rules = new ArrayList<>();
        List<String> notes = new ArrayList<>(), errors = new ArrayList<>();
        List<Raw> raws = new ArrayList<>();
        CompilationUnit unit = null;
        if (ReviewableFiles.isJava(s.path())) {
            // Bindings are resolved only when the project's Java settings ask for them.
            unit = JavaAnalyzer.parse(s, java, bindings);
            fc.parsed = !JavaAnalyzer.hasErrors(unit);
            if (!fc.parsed) notes.add(s.path() + ": syntax errors; rules ran on the recovered syntax tree");
        }
        // A Java file with syntax errors makes this file's checks incomplete, although the rules
        // still run.
        boolean incomplete = !fc.parsed;
        // Without the system library (a jdkHome that holds none) bindings count as missing.
        DetectionInput input = new DetectionInput(s.path(), s.text(), unit,
                bindings && unit != null && unit.getAST().resolveWellKnownType("java.lang.String") != null);
        for (CompiledRule r : rules) {
            Coverage.RuleCoverage rc = new Coverage.RuleCoverage();
            rc.ruleId = r.id();
            fc.rules.add(rc);
            Detector d = r.detectorImpl();
            // Skip reasons are tested in this order, so a disabled rule reports "disabled" even
            // when its detector would not apply either.
            String skip = !r.enabled() ? "disabled" : only != null && !only.contains(r.id()) ? "not selected"
                    : !d.appliesTo(s.path()) ? "detector does not apply"
                    : d.capabilities().contains("JAVA_BINDINGS") && !input.bindings() ? "bindings missing" : null;
            // Every rule starts as skipped; a rule that runs overwrites both status and detail.
            rc.status = Coverage.RuleCoverage.Status.SKIPPED;
            rc.detail = "skipped: " + skip;
            if (skip == null) {
                try {
                    List<Hit> hits = d.detect(input, r.parameters());
                    for (Hit h : hits) raws.add(finding(r, s, h, unit, lang));
                    rc.status = Coverage.RuleCoverage.Status.RAN;
                    rc.detail = "ran: " + hits.size() + " findings";
                } catch (Exception | LinkageError | StackOverflowError e) {
                    rc.status = Coverage.RuleCoverage.Status.FAILED;
                    rc.detail = "failed: " + e;
                    errors.add(r.id() + " failed on " + s.path() + ": " + e);
                    incomplete = true;
                }
            } else if (skip.equals("bindings missing")) {
                incomplete = true;
                notes.add(r.id() + " not run: bindings missing");
            }
        }
        return new FileRun(fc, raws, notes, errors, incomplete);
    }

    /** What a file's result depends on beyond its own text: the detector implementations and, with bindings, the files they resolve against. */
    private static String environment(JavaConfig java, boolean bindings, RuleSnapshot snap) {
        StringBuilder b = new StringBuilder();
        // Each rule's detector source enters the key, so a different detector implementation gives
        // new cache entries.
        snap.rules().forEach(r -> b.append(r.detectorImpl().source()).append('|'));
        // bindings is true only when the project has Java settings, so java is not null inside
        // this loop.
        for (Path root : bindings ? Stream.concat(java.sourceRoots().stream(), java.classpath().stream()).toList() : List.<Path>of()) {
            try (Stream<Path> w = Files.walk(root)) {
                // Path, size and modification time stand for each file's contents, so editing a
                // source or classpath file changes the key; sorting makes the text independent of
                // walk order.
                w.filter(Files::isRegularFile).sorted().forEach(f -> b.append(f).append(f.toFile().length()).append('@').append(f.toFile().lastModified()));
            } catch (IOException | UncheckedIOException e) {
                // A root that cannot be walked adds its error text, so the key is still built.
                b.append(root).append(e);
            }
        }
        return b.toString();
    }

    private static Raw finding(CompiledRule r, SourceText s, Hit h, CompilationUnit unit, String lang) {
        RuleDefinition def = r.definition();
        Finding f = new Finding();
        f.ruleId = r.id();
        f.ruleVersion = def.ruleVersion();
        f.packageId = r.packageId();
        f.path = s.path();
        f.line = h.line();
        if (h.arguments() != null) f.arguments.putAll(h.arguments());
        f.title = text(def.title(), lang, f.arguments);
        f.message = text(def.message(), lang, f.arguments);
        f.severity = r.severity();
        // The hit's own confidence takes precedence over the rule's default.
        f.confidenceBand = h.confidence() != null ? h.confidence() : def.confidence();
        f.evidence = h.evidence();
        Containers.Container c = unit == null ? null : Containers.of(unit, h.line());
        f.container = c == null ? null : c.name();
        // The key is the hit key, else the stripped evidence, else the line. With a key or
        // evidence the fingerprint leaves out the line number, so it survives lines moving above
        // the finding.
        String key = h.key() != null ? h.key() : h.evidence() != null ? h.evidence().strip() : "line " + h.line();
        f.fingerprint = SourceText.sha256(f.ruleId + "|" + f.path + "|" + f.container + "|" + key);
        // The raw record keeps the hit key as given, possibly null, for merging; outside any
        // container the range is just the hit line.
        return new Raw(f, h.key(), c == null ? h.line() : c.from(), c == null ? h.line() : c.to());
    }

    /**
     * Effective findings of different rules on one line with the same hit key or evidence stand for
     * one fault: each is merged into the highest-ranked one (severity, then confidence, then rule id).
     */
    static void merge(List<Raw> raws) {
        Map<String, List<Raw>> at = new LinkedHashMap<>();
        // Only effective findings are grouped, by path and line, in first-seen order.
        raws.stream().filter(r -> r.finding().effective)
                .forEach(r -> at.computeIfAbsent(r.finding().path + ":" + r.finding().line, k -> new ArrayList<>()).add(r));
        // Reversing puts the highest severity and confidence first, with a null confidence last;
        // the rule-id tie-break is added after reversing, so ids stay ascending.
        Comparator<Raw> rank = Comparator.comparing((Raw r) -> r.finding().severity).thenComparing(r -> r.finding().confidenceBand,
                Comparator.nullsFirst(Comparator.<ConfidenceBand>naturalOrder())).reversed().thenComparing(r -> r.finding().ruleId);
        for (List<Raw> group : at.values()) {
            group.sort(rank);
            // Each later finding scans the higher-ranked ones in order and joins the first that is
            // itself unmerged, comes from another rule and shares a non-null hit key or evidence.
            // E.g. with A above B above C and B matching A, B joins A; C may join A but never B.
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

    private static String stop(CancelToken token, Long budgetMs, long t0) {
        // Cancellation is reported before a spent budget; a null budget never stops the review.
        return token.isCancelled() ? "cancelled"
                : budgetMs != null && ms(t0) >= budgetMs ? "budget of " + budgetMs + " ms spent" : null;
    }

    private static void partial(ReviewResult res, String note) {
        res.status = ReviewStatus.PARTIAL;
        res.coverage.allApplicableChecksCompleted = false;
        res.coverage.notes.add(note);
    }

    /** The cache is only an optimisation: an unreadable entry is a miss, an unwritable one is skipped. */
    private static FileRun read(Path entry) {
        try {
            // Jackson's parse errors are IOExceptions, so a corrupt entry is also treated as a
            // miss.
            return JSON.readValue(entry.toFile(), FileRun.class);
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(Path entry, FileRun fr) {
        try {
            // Creates the cache directory on the first write.
            Files.createDirectories(entry.getParent());
            JSON.writeValue(entry.toFile(), fr);
        } catch (IOException e) {
            System.err.println("[lorlato] review cache not written: " + e.getMessage());
        }
    }

    private static boolean complete(ReviewResult r) {
        // A preview is complete only when both of its runs pass all three conditions.
        return r.status == ReviewStatus.COMPLETED && r.coverage.allApplicableChecksCompleted && r.errors.isEmpty();
    }

    private static Map<String, Finding> byFingerprint(ReviewResult r) {
        // When two findings share a fingerprint, the first in sorted order is kept.
        return r.findings.stream().collect(Collectors.toMap(f -> f.fingerprint, f -> f, (x, y) -> x, LinkedHashMap::new));
    }

    private static String state(Finding f) {
        // A difference in severity, effective flag or message marks a finding as changed in a
        // preview.
        return f.severity + " " + f.effective + " " + f.message;
    }

    private static boolean same(String a, String b) {
        // Two nulls never count as the same, so findings without keys or evidence are not merged
        // on that ground.
        return a != null && a.equals(b);
    }

    private static ReviewMode mode(ReviewRequest req) {
        return req.mode == null ? ReviewMode.SINGLE : req.mode;
    }

    private static long ms(long start) {
        // The difference in nanoseconds is truncated to whole milliseconds.
        return (System.nanoTime() - start) / 1_000_000;
    }


    /** The language part of a locale tag: zh, ja, else en. */
    public static String lang(String locale) {
        // E.g. "zh-CN" gives "zh", "ja_JP" gives "ja", and "fr-FR" or null gives "en".
        String l = locale == null ? "" : locale.split("[-_]")[0].toLowerCase(Locale.ROOT);
        return l.equals("zh") || l.equals("ja") ? l : "en";
    }

    static String text(Map<String, String> texts, String lang, Map<String, String> args) {
        if (texts == null || texts.isEmpty()) return "";
        // Falls back from the language to "en", then to the first text in the map's order. A
        // placeholder with no argument stays as written, and quoteReplacement keeps "$" and "\" in
        // arguments literal; e.g. "Call {m}" with m = foo gives "Call foo".
        return PLACEHOLDER.matcher(texts.getOrDefault(lang, texts.getOrDefault("en", texts.values().iterator().next())))
                .replaceAll(m -> Matcher.quoteReplacement(args.getOrDefault(m.group(1), m.group())));
    }
}
