/*
 * Tests the lifecycle of a detector extension: it is compiled and packed into a JAR, prepared,
 * approved, signed, imported and activated in a temporary user home, then loaded through the
 * extension policy, run in a separate worker, and finally deactivated and revoked. activeExtension
 * leaves the extension active; the chain test then changes the policy file and the JAR to see each
 * gate refuse it.
 */
package io.lorlato.extension.host;

import io.lorlato.analysis.java.*;
import io.lorlato.repository.*;
import io.lorlato.rules.catalog.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.*;
import java.security.KeyPair;
import java.util.*;
import java.util.jar.*;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.*;

class ExtensionHostTest {
    /**
     * The detector reports the line of the first System.exit and halts its own process with status
     * 3 when the text contains halt, which lets the test kill the worker mid-detection.
     */
    static final String SRC = """
            package t;
            import io.lorlato.rules.catalog.*;
            import java.util.*;
            public class Exit implements Detector {
                public String id() { return "acme.exit"; }
                public String version() { return "1.0.0"; }
                public String description() { return "System.exit call"; }
                public List<String> capabilities() { return List.of("JAVA_AST"); }
                public List<String> produces() { return List.of("FINDING_LINE"); }
                public List<ParameterSpec> parameters() { return List.of(); }
                public boolean appliesTo(String path) { return path.endsWith(".java"); }
                public List<Hit> detect(DetectionInput in, Map<String, Object> p) {
                    if (in.text().contains("halt")) Runtime.getRuntime().halt(3);
                    int at = in.text().indexOf("System.exit");
                    return at < 0 ? List.of() : List.of(new Hit(in.unit().getLineNumber(at), Map.of(), "exit", null, "exit"));
                }
            }
            """;
    @TempDir
    Path tmp;

    /** Builds, approves, signs, imports and activates the extension. */
    Path activeExtension(UserHome home) throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/t")), dir = Files.createDirectories(tmp.resolve("ext"));
        Files.writeString(src.resolve("Exit.java"), SRC);
        // Compiles against the test classpath so the detector interfaces resolve, writing classes
        // under c.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.resolve("c").toString(),
                "-cp", System.getProperty("java.class.path"), src.resolve("Exit.java").toString()));
        try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(dir.resolve("exit.jar")))) {
            j.putNextEntry(new JarEntry("t/Exit.class"));
            j.write(Files.readAllBytes(tmp.resolve("c/t/Exit.class")));
        }
        // The descriptor names t.Exit with TEAM trust; the prepare step below runs in a separate
        // JVM so that "." resolves against the extension folder as its working directory.
        Files.writeString(dir.resolve("extension.json"), """
                {"id":"acme","version":"1.0.0","jar":"exit.jar","author":"alice","trust":"TEAM",
                 "detectors":[{"id":"acme.exit","version":"1.0.0","description":"exit","className":"t.Exit"}]}
                """);
        // 'extensions prepare .' run from the extension folder records the JAR digest
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "io.lorlato.cli.Main", "--user-home",
                home.root().toString(), "extensions", "prepare", ".").directory(dir.toFile()).inheritIO().start().waitFor());
        KeyPair kp = Signatures.generate();
        TrustStore.trust(home.trust(), "sec", Signatures.encodePublic(kp.getPublic()), "Sec", List.of("SECURITY_APPROVER"));
        Map<String, String> review = new HashMap<>();
        // Every evidence key the verifier asks for gets a reference.
        ExtensionVerifier.EVIDENCE.forEach(k -> review.put(k, "ref " + k));
        var pre = ExtensionVerifier.verify(dir, TrustStore.load(home.trust()), false);
        // An approver equal to the descriptor's author apart from case throws; a different name is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> SecurityApproval.write(dir, pre.descriptor(), "Alice", review, "low"));
        SecurityApproval.write(dir, pre.descriptor(), "bob", review, "low");
        // Until the approval is signed, verification that requires approval fails.
        assertFalse(ExtensionVerifier.verify(dir, TrustStore.load(home.trust()), true).ok());
        SecurityApproval.sign(dir, "sec", kp.getPrivate());
        TrustStore trust = TrustStore.load(home.trust());
        var r = ExtensionVerifier.verify(dir, trust, true);
        assertEquals("bob", r.approvedBy(), r.problems()::toString);
        ExtensionStore store = new ExtensionStore(home);
        assertEquals("acme@1.0.0", store.importExtension(dir, trust).descriptor().key());
        // Importing the same id and version a second time throws.
        assertThrows(ExtensionException.class, () -> store.importExtension(dir, trust));
        // Activation reports the same JAR digest the verifier computed.
        assertEquals(r.jarDigest(), store.activate("acme", "1.0.0", trust).jarSha256());
        return dir;
    }

    @Test
    void chainFromApprovalThroughWorkerDeathToRevocation() throws Exception {
        UserHome home = new UserHome(tmp.resolve("home"));
        Path dir = activeExtension(home), policy = home.policy("extension-policy.yaml");
        try (ExtensionCatalog c = ExtensionCatalog.load(home)) {
            // With no policy enabling extensions nothing is loaded, and the reason is the first
            // issue.
            assertTrue(c.detectors().isEmpty() && c.issues().get(0).contains("does not enable"), c.issues()::toString);
        }
        Files.writeString(policy, "enabled: true\n");
        String code = "class A {\n  void f() {\n    System.exit(1);\n  }\n}\n";
        var unit = JavaAnalyzer.parse(new SourceText("A.java", code, SourceText.Origin.BUFFER, null, null), null, false);
        try (ExtensionCatalog c = ExtensionCatalog.load(home)) {
            Detector d = c.detectors().get(0);
            assertEquals("acme@1.0.0", d.source());
            assertEquals(3, d.detect(new DetectionInput("A.java", code, unit, false), Map.of()).get(0).line());
            DetectionInput halt = new DetectionInput("A.java", "class A { void halt() {} }", null, false);
            // The halt makes the worker exit, the call throws, and the catalog records an issue
            // mentioning that it exited.
            assertThrows(RuntimeException.class, () -> d.detect(halt, Map.of())); // the worker dies mid-review
            assertTrue(c.issues().toString().contains("exited"), c.issues()::toString);
        }
        Files.writeString(policy, "enabled: true\nrequireOsSandbox: true\n");
        try (ExtensionCatalog c = ExtensionCatalog.load(home)) {
            // Requiring an OS sandbox loads no detectors here, and the first issue names the
            // sandbox.
            assertTrue(c.detectors().isEmpty() && c.issues().get(0).contains("OS sandbox"));
        }
        ExtensionStore store = new ExtensionStore(home);
        assertTrue(store.deactivate("acme"));
        Files.write(dir.resolve("exit.jar"), new byte[] {0}, StandardOpenOption.APPEND);
        // A changed source JAR no longer verifies.
        assertFalse(ExtensionVerifier.verify(dir, TrustStore.load(home.trust()), true).ok());
        Path installed = store.installed().get(0);
        TrustStore.revoke(home.trust(), ExtensionVerifier.jarDigest(installed.resolve("exit.jar")), "test");
        // The installed copy is untouched by that change, so it is revoked by digest instead, and
        // verification then reports the revocation first.
        assertTrue(ExtensionVerifier.verify(installed, TrustStore.load(home.trust()), true).problems().get(0).startsWith("revoked"));
    }

    @Test
    void isolationProbeReportsWhatItObserved() {
        Isolation i = IsolationProbe.current(WorkerLauncher.defaults());
        assertTrue(i.detail().startsWith("behaviour probe:"), i.detail());
        // An unverified isolation lists more than one residual risk, a verified one at most one.
        assertEquals(!i.verified(), i.residualRisks().size() > 1);
    }
}
