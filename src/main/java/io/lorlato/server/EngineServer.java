/*
 * Serves an IDE client over JSON-RPC on stdin and stdout. start binds each method name to a
 * handler, and most of those handlers pass their params through read, which refuses work before a
 * compatible initialize and after shutdown. Open projects are kept by id with their root,
 * descriptor and trust flag, and project-scoped requests re-resolve the project from that record
 * on every call. Reviews that carry a request id are remembered in a four-entry map, which
 * report/render draws on. Rule-source changes are pushed to the client as rules/changed
 * notifications, and all logging goes to stderr.
 */
package io.lorlato.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.RpcException;
import io.lorlato.cli.Services;
import io.lorlato.engine.EngineInfo;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.report.ProjectFiles;
import io.lorlato.engine.report.ReviewReport;
import io.lorlato.engine.suppress.InlineSuppressions;
import io.lorlato.repository.RepositoryRuleSource;
import io.lorlato.repository.RulePackageWatcher;
import io.lorlato.repository.RuleRepository;
import io.lorlato.validation.RuleTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * The JSON-RPC server over stdio: the IDE client's view of the engine.
 * Project-scoped requests name an open project id.
 */
public final class EngineServer implements AutoCloseable {

  /** A project opened by the client. */
  private record OpenProject(String projectId, Path root,
                             ReviewRequest.ProjectDescriptor descriptor,
                             boolean trusted) {}

  /** A scope, not the request batch: {@code buffers} is dropped — the client's unsaved source stays client-side. */
  private record Reviewed(String projectId, ReviewRequest scope, ReviewResult result) {}

  private final ObjectMapper mapper = ProtocolJson.mapper();
  private final Services services;
  private final RulePackageWatcher watcher;
  /**
   * Keyed by the id that resolveProject returns, which may differ from the id the client sent;
   * opening the same id again replaces the earlier record.
   */
  private final Map<String, OpenProject> projects = new ConcurrentHashMap<>();
  /**
   * Null until start runs, and rulesChanged and close both check for that.
   */
  private JsonRpcConnection connection;
  /** Set by {@code initialize}; checked by {@link #read}. */
  private volatile boolean initialized;
  /**
   * Set by the shutdown request; from then on read rejects every request, including initialize.
   */
  private volatile boolean shuttingDown;
  /**
   * Label for the connected client, passed into each rendered report; initialize overwrites it.
   */
  private volatile String client = "unknown client";
  /** The last few reviews, newest last: what {@code report/render} reports on. */
  private final Map<String, Reviewed> reviewed = Collections.synchronizedMap(
      new LinkedHashMap<String, Reviewed>() {
        // The map keeps insertion order, so a fifth review evicts the oldest one; putting an
        // existing request id again keeps its old position.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Reviewed> eldest) {
          return size() > 4;
        }
      });

  /**
   * The rule-source listener is registered before any connection exists; changes that arrive
   * before start are dropped by rulesChanged's null check.
   */
  public EngineServer(Services services, long watchIntervalMillis) {
    this.services = services;
    this.watcher = new RulePackageWatcher(watchIntervalMillis);
    services.repository.ruleSource().addListener(this::rulesChanged);
  }

  /** Binds the methods, starts answering, and returns the connection's end future. */
  public CompletableFuture<Void> start(InputStream stdin, OutputStream stdout) {
    this.connection = new JsonRpcConnection(stdin, stdout);
    // Connection errors are only logged; the connection itself decides whether it keeps running.
    connection.onError(t -> log("rpc error: " + t.getClass().getSimpleName() + ": " + t.getMessage()));
    connection.onRequest("initialize", (p, c) -> initialize(read(p, Messages.InitializeParams.class)));
    // shutdown only raises the flag and answers null; the stream is closed later by the exit
    // notification.
    connection.onRequest("shutdown", (p, c) -> { shuttingDown = true; return null; });
    connection.onNotification("exit", p -> connection.close());
    connection.onRequest("project/open", (p, c) -> open(read(p, Messages.ProjectOpenParams.class)));
    connection.onRequest("project/close", (p, c) -> close(read(p, Messages.ProjectRef.class)));
    connection.onRequest("review/run", (p, c) -> review(read(p, ReviewRequest.class), c));
    // Throws NOT_FOUND through project when the id is not open.
    connection.onRequest("rules/status", (p, c) -> services.repository.ruleSource()
        .status(project(read(p, Messages.ProjectRef.class).projectId)));
    connection.onRequest("rules/validate", (p, c) -> validate(read(p, Messages.RulePackageParams.class)));
    connection.onRequest("rules/test", (p, c) -> test(read(p, Messages.RulePackageParams.class)));
    connection.onRequest("rules/import", (p, c) -> importPackage(read(p, Messages.RulePackageParams.class)));
    connection.onRequest("rules/activate", (p, c) -> activate(read(p, Messages.ActivateParams.class)));
    connection.onRequest("rules/rollback", (p, c) -> rollback(read(p, Messages.ActivateParams.class)));
    connection.onRequest("suppression/inlineText",
        (p, c) -> inlineSuppression(read(p, Messages.InlineSuppressionParams.class)));
    connection.onRequest("feedback/record", (p, c) -> feedback(read(p, Messages.FeedbackParams.class)));
    connection.onRequest("report/render", (p, c) -> report(read(p, Messages.ReportRenderParams.class)));
    // Bug2Rule handlers share the same connection.
    Bug2RuleHandlers.register(connection, this);
    // Started only after every handler, including the Bug2Rule ones, is bound.
    connection.start();
    log("engine " + EngineInfo.version() + " ready (protocol " + EngineInfo.protocolVersion()
        + ", JDK " + Runtime.version().feature() + ")");
    return connection.terminated();
  }

  Services services() { return services; }

  /** Deserializes params, enforcing the initialize → running lifecycle. */
  <T> T read(JsonNode params, Class<T> type) {
    // The initialize check runs before the shutdown check, so an uninitialized client always gets
    // the initialize-first error.
    if (!initialized && type != Messages.InitializeParams.class) {
      throw new RpcException(-32002, ErrorCode.INVALID_REQUEST, "initialize first", null);
    }
    if (shuttingDown) {
      throw new RpcException(ErrorCode.INVALID_REQUEST, "server is shutting down");
    }
    try {
      // Missing or JSON-null params become a no-arg instance of the type, so every params class
      // needs a declared no-arg constructor; any failure here, including a missing constructor or
      // bad JSON, is reported as invalid params.
      return params == null || params.isNull()
          ? type.getDeclaredConstructor().newInstance()
          : mapper.treeToValue(params, type);
    } catch (Exception e) {
      throw new RpcException(-32602, ErrorCode.INVALID_REQUEST, "invalid params: " + e.getMessage(), null);
    }
  }

  private Messages.InitializeResult initialize(Messages.InitializeParams p) {
    // An incompatible version throws before initialized is set, so the client can retry initialize
    // with another version.
    if (!ProtocolJson.isCompatible(p.protocolVersion)) {
      throw new RpcException(ErrorCode.PROTOCOL_VERSION_MISMATCH,
          "client protocol " + p.protocolVersion
              + " is not compatible with engine protocol " + EngineInfo.protocolVersion());
    }
    initialized = true;
    var r = new Messages.InitializeResult();
    r.protocolVersion = EngineInfo.protocolVersion();
    r.engineVersion = EngineInfo.version();
    r.capabilities = services.engine.capabilities();
    // Produces "name" or "name version"; the log line below prints the raw fields, so a missing
    // version shows as "null" there.
    client = p.clientName + (p.clientVersion == null ? "" : " " + p.clientVersion);
    log("client " + p.clientName + " " + p.clientVersion + " initialized");
    return r;
  }

  private Messages.ProjectOpenResult open(Messages.ProjectOpenParams p)
      throws ProjectConfigLoader.ConfigException {
    // Relative, missing or non-directory roots are rejected before any project resolution;
    // configuration errors from resolveProject then propagate as ConfigException.
    if (p.root == null || !Path.of(p.root).isAbsolute() || !Files.isDirectory(Path.of(p.root))) {
      throw new RpcException(ErrorCode.INVALID_REQUEST,
          "project root must be an existing absolute directory");
    }
    // The stored root is absolute and normalized, so later relative package paths resolve against
    // a stable directory.
    Path root = Path.of(p.root).toAbsolutePath().normalize();
    ResolvedProject resolved = services.engine.resolveProject(root, p.projectId, p.project, p.trusted);
    projects.put(resolved.projectId(),
        new OpenProject(resolved.projectId(), root, p.project, p.trusted));
    // The project's .lorlato directory, its local packages, and the home projects and trust stores
    // are watched together, and a change under any of them refreshes this project's rules.
    if (p.watchRules) {
      List<Path> watched = new ArrayList<>();
      watched.add(root.resolve(".lorlato"));
      watched.addAll(resolved.rules().localPackages());
      watched.add(services.home.projects());
      watched.add(services.home.trust());
      watcher.watch(resolved.projectId(), watched, () -> {
        // A failed reload is logged instead of being thrown into the watcher's callback.
        try {
          services.repository.ruleSource().refresh(project(resolved.projectId()), "file change");
        } catch (RuntimeException e) {
          log("rule reload failed for " + resolved.projectId() + ": " + e.getMessage());
        }
      });
    }
    var r = new Messages.ProjectOpenResult();
    r.projectId = resolved.projectId();
    r.rules = services.repository.ruleSource().status(resolved);
    r.warnings.addAll(resolved.warnings());
    log("project opened: " + resolved.projectId()
        + (p.trusted ? " (trusted)" : " (not trusted)"));
    return r;
  }

  /**
   * Closing an unknown id still answers ok, and the watch is removed even if none was registered.
   */
  private Messages.GenericResult close(Messages.ProjectRef p) {
    projects.remove(p.projectId);
    watcher.unwatch(p.projectId);
    return new Messages.GenericResult(true, "closed");
  }

  /**
   * Resolves the project again from the stored record each time, so activations made since open
   * are seen; configuration errors become RpcExceptions that keep their error code.
   */
  ResolvedProject project(String projectId) {
    OpenProject o = projects.get(projectId);
    if (o == null) {
      throw new RpcException(ErrorCode.NOT_FOUND, "project not open: " + projectId);
    }
    try {
      return services.engine.resolveProject(o.root(), o.projectId(), o.descriptor(), o.trusted());
    } catch (ProjectConfigLoader.ConfigException e) {
      throw new RpcException(e.code(), e.getMessage());
    }
  }

  private ReviewResult review(ReviewRequest req, CancelToken cancel) {
    OpenProject o = projects.get(req.projectId);
    if (o == null) {
      throw new RpcException(ErrorCode.NOT_FOUND, "project not open: " + req.projectId);
    }
    // Re-resolve against the CURRENT snapshot: rules may have been activated
    // since open.
    ResolvedProject p;
    try {
      // A descriptor in the request overrides the stored one for this review only; the stored
      // record is not updated.
      p = services.engine.resolveProject(o.root(), o.projectId(),
          req.project != null ? req.project : o.descriptor(), o.trusted());
    } catch (ProjectConfigLoader.ConfigException e) {
      throw new RpcException(e.code(), e.getMessage());
    }
    long t = System.nanoTime();
    // Each progress callback becomes a $/progress notification tagged with the request id, so the
    // client can match it to the pending review.
    ReviewResult r = services.engine.review(p, req, cancel, (phase, done, total) -> {
      var pr = new Messages.Progress();
      pr.requestId = req.requestId;
      pr.phase = phase;
      pr.done = done;
      pr.total = total;
      connection.notify("$/progress", pr);
    });
    // Elapsed nanoseconds are divided down to milliseconds, so 2_500_000_000 ns is logged as
    // 2500ms.
    log("review " + req.requestId + " " + r.status + " files=" + r.coverage.filesScanned
        + " findings=" + r.effectiveFindingCount + " " + (System.nanoTime() - t) / 1_000_000 + "ms");
    // Reviews without a request id are not remembered and cannot be rendered later.
    if (req.requestId != null) {
      reviewed.put(req.requestId, new Reviewed(req.projectId, scope(req), r));
    }
    return r;
  }

  /**
   * The review scope minus the unsaved-buffer payloads, kept for
   * {@code report/render}.
   */
  private static ReviewRequest scope(ReviewRequest req) {
    var s = new ReviewRequest();
    s.mode = req.mode;
    // The path list is copied, so later changes to the request do not alter the stored scope.
    s.paths = new ArrayList<>(req.paths);
    // Records that unsaved buffers were part of the review.
    s.includeUnsavedBuffers = req.includeUnsavedBuffers || !req.buffers.isEmpty();
    s.changedFilesOnly = req.changedFilesOnly;
    s.svn = req.svn;
    s.onlyRules = req.onlyRules;
    s.locale = req.locale;
    return s;
  }

  // ---------------------------------------------------------------- report

  private Messages.ReportRenderResult report(Messages.ReportRenderParams p) {
    // A null request id or an evicted review both end in NOT_FOUND, and a review is rendered only
    // for the project id that ran it.
    Reviewed rv = p.requestId == null ? null : reviewed.get(p.requestId);
    if (rv == null || !Objects.equals(rv.projectId(), p.projectId)) {
      throw new RpcException(ErrorCode.NOT_FOUND,
          "no recent review " + p.requestId + " of project " + p.projectId
              + "; reports are rendered from the engine's last reviews, review again");
    }
    // The project may have been closed since the review; the report is then still rendered, but
    // without a root, localizer or project files.
    OpenProject o = projects.get(p.projectId);
    // Without a localizer, messages stay in the review's language.
    BiFunction<Finding, String, FindingMessage> localizer = null;
    try {
      // A localizer failure is logged and does not stop the report.
      localizer = o == null ? null : services.engine.localizer(project(p.projectId));
    } catch (RuntimeException e) {
      log("report " + p.requestId + ": messages only in the review's language (" + e.getMessage() + ")");
    }
    // A blank or missing project name falls back to the project id, and a locale given here
    // overrides the one the review used.
    ReviewReport.Rendered rendered = ReviewReport.render(rv.result(),
        new ReviewReport.Context(
            p.projectName == null || p.projectName.isBlank() ? p.projectId : p.projectName,
            o == null ? null : o.root().toAbsolutePath().normalize().toString(),
            System.getProperty("user.name"),
            client,
            Instant.now(),
            ZoneId.systemDefault(),
            p.locale != null ? p.locale : rv.scope().locale,
            rv.scope(),
            localizer,
            o == null ? null : ProjectFiles.of(o.root())));
    var r = new Messages.ReportRenderResult();
    r.html = rendered.html();
    r.digest = rendered.digest();
    r.verdict = rendered.verdict().name();
    r.fileName = rendered.fileName();
    log("report " + p.requestId + " " + r.verdict + " " + r.digest);
    return r;
  }

  // ----------------------------------------------------------------- rules

  /** Resolves a package directory argument: absolute paths as-is, relative ones against the project root. */
  private Path packagePath(String path, String projectId) {
    // Checked before building the Path, so a missing path gets an explicit error instead of an
    // exception from Path.of.
    if (path == null) {
      throw new RpcException(ErrorCode.INVALID_REQUEST, "path is required");
    }
    Path p = Path.of(path);
    // A relative path with no open project id is left relative, so Java resolves it against the
    // process's working directory.
    if (!p.isAbsolute() && projectId != null && projects.containsKey(projectId)) {
      p = projects.get(projectId).root().resolve(path);
    }
    if (!Files.isDirectory(p)) {
      throw new RpcException(ErrorCode.NOT_FOUND, "rule package directory not found");
    }
    // Validate, test and import all receive this absolute, normalized directory.
    return p.toAbsolutePath().normalize();
  }

  private ValidationReport validate(Messages.RulePackageParams p) throws IOException {
    return services.repository
        .verify(packagePath(p.path, p.projectId), p.localDraft).report();
  }

  private ValidationReport test(Messages.RulePackageParams p) {
    return new RuleTestRunner(services.registry)
        .runPackage(packagePath(p.path, p.projectId));
  }

  private Messages.GenericResult importPackage(Messages.RulePackageParams p)
      throws IOException {
    RuleRepository.ImportResult r = services.repository
        .importPackage(packagePath(p.path, p.projectId), p.localDraft, "ide");
    // The trust level and the verification report are attached whether the import was installed or
    // rejected.
    var g = new Messages.GenericResult(r.ok(), r.ok() ? "installed" : "rejected");
    g.data.put("trust", r.verification().trust().name());
    g.data.put("report", r.verification().report());
    // Activation is attempted only when the import succeeded, activation was requested and a
    // project id was given; its result then replaces ok, so an installed package that fails
    // activation reports false.
    if (r.ok() && p.activate && p.projectId != null) {
      ValidationReport a = services.repository.activate(project(p.projectId),
          r.installed().packageId(), r.installed().packageVersion(), "ide import");
      g.data.put("activation", a);
      g.ok = a.ok;
    }
    return g;
  }

  private ValidationReport activate(Messages.ActivateParams p) throws IOException {
    // Missing reasons default to "ide" here and to "ide rollback" for rollback.
    return services.repository.activate(project(p.projectId),
        p.packageId, p.packageVersion, p.reason == null ? "ide" : p.reason);
  }

  private ValidationReport rollback(Messages.ActivateParams p) throws IOException {
    return services.repository.rollback(project(p.projectId),
        p.reason == null ? "ide rollback" : p.reason);
  }

  private Messages.GenericResult inlineSuppression(Messages.InlineSuppressionParams p) {
    // A whitespace-only reason counts as missing.
    if (p.ruleId == null || p.reason == null || p.reason.isBlank()) {
      throw new RpcException(ErrorCode.INVALID_REQUEST, "ruleId and a non-empty reason are required");
    }
    var g = new Messages.GenericResult(true, null);
    // until must be an ISO date for LocalDate.parse, and a malformed date throws from there
    // instead of the required-field error above.
    g.data.put("text", InlineSuppressions
        .format(p.ruleId, p.reason, p.until == null ? null : LocalDate.parse(p.until)));
    return g;
  }

  // -------------------------------------------------------------- feedback

  private Messages.GenericResult feedback(Messages.FeedbackParams p) throws IOException {
    // Feedback is accepted only for open projects whose configuration still resolves.
    ResolvedProject project = project(p.projectId);
    // One JSONL log per project under the home store.
    Path file = services.home.projects().resolve("feedback")
        .resolve(project.projectId() + ".jsonl");
    Files.createDirectories(file.getParent());
    // A LinkedHashMap keeps the field order fixed in each JSON line.
    Map<String, Object> rec = new LinkedHashMap<>();
    rec.put("at", Instant.now().toString());
    rec.put("fingerprint", p.fingerprint);
    rec.put("ruleId", p.ruleId);
    rec.put("ruleVersion", p.ruleVersion);
    rec.put("path", p.path);
    rec.put("classification", p.classification);
    rec.put("comment", p.comment);
    rec.put("author", p.author);
    // CREATE with APPEND writes one JSON object per line, creating the file on first use.
    Files.writeString(file, mapper.writeValueAsString(rec) + "\n",
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    return new Messages.GenericResult(true, "recorded");
  }

  // --------------------------------------------------------- notifications

  private void rulesChanged(RepositoryRuleSource.Change change) {
    // Changes are dropped before start and for projects the client has not opened, so only open
    // projects are notified.
    if (connection == null || !projects.containsKey(change.projectId())) {
      return;
    }
    var msg = new Messages.RulesChanged();
    msg.projectId = change.projectId();
    msg.previousSnapshotDigest = change.previousDigest();
    msg.snapshotDigest = change.newDigest();
    msg.affectedRuleIds.addAll(change.affectedRuleIds());
    msg.reason = change.reason();
    connection.notify("rules/changed", msg);
    log("rules changed for " + change.projectId() + ": " + change.affectedRuleIds());
  }

  /** Stderr only: stdout IS the transport. */
  static void log(String message) {
    // Every log line carries the same prefix, which lets the client tell engine output apart on
    // stderr.
    System.err.println("[lorlato] " + message);
  }

  @Override
  public void close() {
    // The watcher stops first so no reload fires into a closing connection; if start never ran,
    // the connection is null and is skipped.
    watcher.close();
    if (connection != null) {
      connection.close();
    }
  }
}
