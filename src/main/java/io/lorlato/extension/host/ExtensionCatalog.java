package io.lorlato.extension.host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.catalog.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The detectors of the active, verified extensions, served by one worker JVM, loaded only when the extension policy
 * enables them. A failing worker fails the detection call (the check is not completed), never the host.
 */
public final class ExtensionCatalog implements AutoCloseable {
    private static final ObjectMapper M = new ObjectMapper();
    private final List<Detector> detectors = new ArrayList<>();
    private final List<String> issues = new CopyOnWriteArrayList<>();
    private WorkerLauncher.Worker worker;
    private Isolation isolation;

    private ExtensionCatalog() {
    }

    public static ExtensionCatalog load(UserHome home) {
        ExtensionCatalog c = new ExtensionCatalog();
        try {
            c.start(home);
        } catch (Exception e) {
            c.issues.add("extensions not loaded: " + e.getMessage());
            c.detectors.clear();
            c.close();
        }
        return c;
    }

    private void start(UserHome home) throws Exception {
        List<ExtensionStore.ActiveEntry> active = new ExtensionStore(home).active();
        ExtensionPolicy policy = active.isEmpty() ? null : ExtensionPolicy.load(home);
        if (policy != null && !policy.enabled()) {
            issues.add("extensions are disabled by policy (" + home.policy(ExtensionPolicy.FILE) + "): "
                    + active.stream().map(ExtensionStore.ActiveEntry::key).toList());
            return;
        }
        TrustStore trust = TrustStore.load(home.trust());
        ArrayNode load = M.createArrayNode();
        for (ExtensionStore.ActiveEntry e : active) {
            Path dir = home.extensions().resolve(e.id()).resolve(e.version());
            ExtensionVerifier.Result r = ExtensionVerifier.verify(dir, trust, true);
            String why = !r.ok() ? String.join("; ", r.problems()) : !r.jarDigest().equals(e.jarSha256()) ? "the JAR is not the one activated"
                    : r.descriptor().trust().equals("THIRD_PARTY") && !policy.allowThirdParty() ? "third-party extensions are not allowed by policy" : null;
            if (why != null) issues.add(e.key() + " not loaded: " + why);
            else load.addObject().put("key", e.key()).put("jar", dir.resolve(r.descriptor().jar()).toString())
                    .set("detectors", M.valueToTree(r.descriptor().detectors()));
        }
        if (load.isEmpty()) return;
        WorkerLauncher launcher = WorkerLauncher.defaults();
        worker = launcher.start();
        isolation = IsolationProbe.probe(launcher, worker);
        if (policy.requireOsSandbox() && !isolation.verified()) {
            throw new IOException("the policy requires an OS sandbox and the isolation probe did not verify one (" + isolation.detail() + ")");
        }
        for (JsonNode d : worker.call(M.createObjectNode().put("op", "load").set("extensions", load)).path("detectors")) {
            String key = d.path("key").asText(), id = d.path("id").asText();
            if (d.has("error") || DetectorRegistry.loadBuiltin().find(id).isPresent()) {
                issues.add(key + " detector " + id + " not loaded: " + d.path("error").asText("a built-in detector has this id"));
            } else {
                detectors.add(new Remote(worker, issues, key, id, d.path("version").asText(), d.path("description").asText(),
                        M.convertValue(d.path("capabilities"), new TypeReference<>() {}), M.convertValue(d.path("produces"), new TypeReference<>() {}),
                        M.convertValue(d.path("parameters"), new TypeReference<>() {})));
            }
        }
    }

    public List<Detector> detectors() {
        return List.copyOf(detectors);
    }

    /** Why extensions were not loaded, and worker failures since. */
    public List<String> issues() {
        return List.copyOf(issues);
    }

    /** The behaviour probe of this catalog's worker; null when none was started. */
    public Isolation isolation() {
        return isolation;
    }

    @Override
    public void close() {
        if (worker != null) worker.close();
    }

    private record Remote(WorkerLauncher.Worker worker, List<String> issues, String source, String id, String version, String description,
                          List<String> capabilities, List<String> produces, List<ParameterSpec> parameters) implements Detector {
        @Override
        public boolean appliesTo(String path) {
            try {
                return call(M.createObjectNode().put("op", "applies").put("path", path)).path("applies").asBoolean();
            } catch (RuntimeException e) {
                return true; // detect() then fails: the check shows as not completed
            }
        }

        @Override
        public List<Hit> detect(DetectionInput in, Map<String, Object> parameters) {
            ObjectNode q = M.createObjectNode().put("op", "detect").put("path", in.path()).put("text", in.text())
                    .put("sourceLevel", in.unit() == null ? null : String.valueOf(in.unit().getAST().apiLevel()));
            JsonNode hits = call(q.set("parameters", M.valueToTree(parameters))).path("hits");
            if (!hits.isArray()) throw new IllegalStateException(source + " detector " + id + ": no hits in the worker's answer");
            return M.convertValue(hits, new TypeReference<List<Hit>>() {});
        }

        private JsonNode call(ObjectNode q) {
            try {
                return worker.call(q.put("detectorId", id));
            } catch (IOException | IllegalStateException e) {
                String m = source + " detector " + id + " failed: " + e.getMessage();
                if (e instanceof IOException && !issues.contains(m)) issues.add(m);
                throw new IllegalStateException(m, e);
            }
        }
    }
}
