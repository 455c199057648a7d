/*
 * Loads the detectors of active extensions into one out-of-process worker and exposes them as
 * Detector objects that forward each call to that worker. Loading reads the active list and the
 * policy, verifies each extension with approval required, and keeps only those whose descriptor
 * trust is TEAM. It then starts the worker with their JARs, probes its isolation, and asks it to
 * instantiate every declared detector class. Failures are collected as issue strings, and close
 * stops the worker.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.core.type.TypeReference;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.catalog.*;

import java.io.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static io.lorlato.extension.host.ExtensionVerifier.M;

/** Detectors of the active, verified TEAM extensions, run in one worker JVM when the policy enables them. */
public final class ExtensionCatalog implements AutoCloseable {
    private final List<Detector> detectors = new ArrayList<>();
    /**
     * Written both while loading and by Remote.detect, where addIfAbsent keeps a repeating
     * detector failure to one entry.
     */
    private final CopyOnWriteArrayList<String> issues = new CopyOnWriteArrayList<>();
    /**
     * Stays null when no extension qualified or when start failed before launching the worker.
     */
    private WorkerLauncher.Worker worker;
    private Isolation isolation;

    public static ExtensionCatalog load(UserHome home) {
        ExtensionCatalog c = new ExtensionCatalog();
        try {
            c.start(home);
        } catch (Exception e) {
            c.issues.add("extensions not loaded: " + e.getMessage());
            c.close();
        }
        return c;
    }

    private void start(UserHome home) throws Exception {
        var active = new ExtensionStore(home).active();
        var policy = ExtensionPolicy.load(home);
        if (active.isEmpty()) return;
        // There is no OS sandbox here, so a policy that requires one keeps extensions off.
        if (!policy.enabled() || policy.requireOsSandbox()) throw new IOException(policy.enabled()
                ? "the policy requires an OS sandbox and none is available" : "extension-policy.yaml does not enable them");
        List<Path> jars = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        var classes = M.createArrayNode();
        var trust = io.lorlato.repository.TrustStore.load(home.trust());
        for (var e : active) {
            var dir = home.extensions().resolve(e.id()).resolve(e.version());
            // Verification demands the signed security approval. A failed verification and a
            // non-TEAM trust level both record an issue and skip the extension.
            var r = ExtensionVerifier.verify(dir, trust, true);
            if (!r.ok() || !"TEAM".equals(r.descriptor().trust())) {
                issues.add(e.key() + " not loaded: " + (r.ok() ? "untrusted third-party extensions stay off" : r.problems()));
                continue;
            }
            jars.add(dir.resolve(r.descriptor().jar()));
            // Keys and classes grow together with one entry per detector, so index i of the
            // worker's answer lines up with both.
            for (var d : r.descriptor().detectors()) {
                keys.add(e.key());
                classes.add(d.className());
            }
        }
        if (jars.isEmpty()) return;
        worker = WorkerLauncher.defaults().start(jars);
        isolation = IsolationProbe.probe(worker);
        // The worker answers with an array in request order, each element either detector info or
        // an object with an error.
        var loaded = worker.call(M.createObjectNode().set("load", classes));
        for (int i = 0; i < keys.size(); i++) {
            var d = loaded.path(i);
            if (d.has("error")) issues.add(keys.get(i) + " " + classes.get(i).asText() + " not loaded: " + d.get("error").asText());
            else detectors.add(new Remote(this, keys.get(i), d.path("id").asText(), d.path("version").asText(),
                    d.path("description").asText(), M.convertValue(d.get("capabilities"), List.class),
                    M.convertValue(d.get("produces"), List.class), M.convertValue(d.get("parameters"), new TypeReference<>() {})));
        }
    }

    public List<Detector> detectors() {
        return detectors;
    }

    public List<String> issues() {
        return issues;
    }

    /** The behaviour probe of this catalog's worker; null when none was started. */
    public Isolation isolation() {
        return isolation;
    }

    @Override
    public void close() {
        if (worker != null) worker.close();
    }

    private record Remote(ExtensionCatalog catalog, String source, String id, String version, String description,
                          List<String> capabilities, List<String> produces, List<ParameterSpec> parameters) implements Detector {
        /** By file type: the worker asks the detector itself before detecting. */
        @Override
        public boolean appliesTo(String path) {
            // A detector declaring the XML_TEXT capability applies to .xml files only; all others
            // apply to .java files only.
            return path.endsWith(capabilities.contains("XML_TEXT") ? ".xml" : ".java");
        }

        /** A worker failure fails this call (the check is not completed) and is an issue, never a crash. */
        @Override
        public List<Hit> detect(DetectionInput in, Map<String, Object> params) {
            // Only the text is sent, and the "java" flag tells the worker whether to parse it into
            // a unit itself.
            var q = M.createObjectNode().put("detect", id).put("path", in.path()).put("text", in.text()).put("java", in.unit() != null);
            try {
                return M.convertValue(catalog.worker.call(q.set("parameters", M.valueToTree(params))), new TypeReference<>() {});
            } catch (IOException e) {
                String m = source + " detector " + id + ": " + e.getMessage();
                catalog.issues.addIfAbsent(m);
                // This override declares no checked exceptions, so the failure is rethrown
                // unchecked after being recorded.
                throw new UncheckedIOException(m, e);
            }
        }
    }
}
