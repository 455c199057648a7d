package io.lorlato.engine.project;

import static org.junit.jupiter.api.Assertions.*;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.cli.Main;
import io.lorlato.engine.snapshot.SourceCollector;

import java.io.*;
import java.nio.file.*;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectConfigTest {
    @TempDir
    Path dir;

    Path file(String rel, String text) throws IOException {
        Path f = dir.resolve(rel);
        Files.createDirectories(f.getParent());
        return Files.writeString(f, text);
    }

    String run(int exit, String... args) {
        PrintStream old = System.out;
        var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals(exit, Main.run(args));
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    ResolvedProject load(ReviewRequest.ProjectDescriptor d, boolean trusted) throws Exception {
        return ProjectConfigLoader.load(dir, null, d, trusted);
    }

    @Test
    void initPlainThenRefuse() throws Exception {
        file("src/A.java", "class A {}");
        run(0, "project", "init", "-p", dir.toString());
        file(".lorlato/.gitignore", "mine\n");
        run(64, "project", "init", "-p", dir.toString());
        run(0, "project", "init", "--force", "-p", dir.toString());
        ResolvedProject p = load(null, false);
        assertEquals(List.of("src"), p.sourceRoots());
        assertEquals("project.yaml", p.origin());
        assertEquals("mine\n", Files.readString(dir.resolve(".lorlato/.gitignore")));
    }

    @Test
    void initMavenLayout() throws Exception {
        file("src/main/java/A.java", "class A {}");
        file("src/test/java/T.java", "class T {}");
        run(0, "project", "init", "-p", dir.toString());
        ResolvedProject p = load(null, false);
        assertEquals(List.of("src/main/java"), p.sourceRoots());
        assertEquals(List.of("src/test/java"), p.testSourceRoots());
        assertEquals(dir.getFileName().toString(), p.projectId());
    }

    @Test
    void initFromEclipse() throws Exception {
        file(".classpath", "<classpath><classpathentry kind=\"src\" path=\"java\"/><classpathentry kind=\"src\" path=\"tst\">"
                + "<attributes><attribute name=\"test\" value=\"true\"/></attributes></classpathentry>"
                + "<classpathentry kind=\"lib\" path=\"lib/gone.jar\"/><classpathentry kind=\"var\" path=\"M2/x.jar\"/></classpath>");
        file(".settings/org.eclipse.jdt.core.prefs", "org.eclipse.jdt.core.compiler.source=1.8\n");
        file(".settings/org.eclipse.core.resources.prefs", "encoding/<project>=ISO-8859-1\nencoding//java/jp=Shift_JIS\n");
        String out = run(0, "project", "init", "--from-eclipse", "-p", dir.toString());
        assertTrue(out.contains("todo: .classpath lib entry lib/gone.jar"), out);
        ResolvedProject p = load(null, false);
        assertEquals(List.of("java"), p.sourceRoots());
        assertEquals(List.of("tst"), p.testSourceRoots());
        assertEquals("1.8", p.java().sourceLevel());
        assertEquals("Shift_JIS", p.encodingOf("java/jp/X.java").name());
        assertEquals("ISO-8859-1", p.encodingOf("java/X.java").name());
    }

    @Test
    void probeAndLocalYamlTrust() throws Exception {
        file("src/A.java", "class A { int[] m(int v1, int v2) { return new int[]{v1, v2, v1}; } }");
        file(".lorlato/local.yaml", "jdkHome: " + System.getProperty("java.home") + "\n");
        String home = dir.resolve("home").toString();
        String out = run(0, "--user-home", home, "probe", "-p", dir.toString());
        assertTrue(out.contains("array initializers: 1") && out.contains("jdkHome ignored: the project is not trusted"), out);
        assertFalse(run(0, "--user-home", home, "probe", "--trust-project", "-p", dir.toString()).contains("ignored"));
        assertNull(load(null, false).java().jdkHome());
        assertEquals(Path.of(System.getProperty("java.home")), load(null, true).java().jdkHome());
        file(".lorlato/project.yaml", "resolveBindings: false\n");
        run(3, "--user-home", home, "probe", "-p", dir.toString());
    }

    @Test
    void descriptorOverridesProject() throws Exception {
        file(".lorlato/project.yaml", "javaSourceLevel: 21\nprofile: security\noverrides:\n  SR-X: {enabled: false, reason: noise}\n");
        String digest = load(null, false).configDigest();
        var d = new ReviewRequest.ProjectDescriptor();
        d.profile = "strict-ci";
        d.sourceLevel = "8";
        d.resolveBindings = false;
        ResolvedProject p = load(d, false);
        assertEquals("strict-ci", p.overrides().get("profile:").get(0).reason());
        assertEquals(Severity.WARNING, p.overrides().get("profile:").get(1).severity());
        assertEquals(false, p.overrides().get("SR-X").get(0).enabled());
        assertEquals("1.8", p.java().sourceLevel());
        assertFalse(p.java().resolveBindings());
        assertNotEquals(digest, p.configDigest());
        file(".lorlato/project.yaml", "sourceRoots: src\n");
        var e = assertThrows(ProjectConfigLoader.ConfigException.class, () -> load(null, false));
        assertEquals(ErrorCode.CONFIG_INVALID, e.code());
        assertTrue(e.getMessage().contains("project.yaml: sourceRoots"), e.getMessage());
    }

    @Test
    void collectsSourcesBuffersAndErrors() throws Exception {
        file("src/A.java", "class A {}");
        file("web/UserMapper.xml", "<m/>");
        file("target/x.xml", "<m/>");
        Files.write(dir.resolve("src/B.java"), new byte[]{(byte) 0xff});
        var req = new ReviewRequest();
        var b = new ReviewRequest.Buffer();
        b.path = "src/A.java";
        b.text = "class A { int x; }";
        req.buffers.add(b);
        var c = new SourceCollector().collect(load(null, false), req, CancelToken.none());
        assertEquals(List.of("src/A.java", "web/UserMapper.xml"), c.sources().stream().map(s -> s.path()).toList());
        assertEquals(SourceText.Origin.BUFFER, c.sources().get(0).origin());
        assertTrue(c.errors().get(0).startsWith("src/B.java"), c.errors().toString());
        req.paths = List.of("../elsewhere");
        assertTrue(new SourceCollector().collect(load(null, false), req, CancelToken.none()).errors().get(0).contains("outside"));
    }
}
