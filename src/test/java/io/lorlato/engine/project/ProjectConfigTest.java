/*
 * Tests how project init writes configuration and how ProjectConfigLoader resolves it: plain and
 * Maven layouts, Eclipse metadata, trust of local settings, descriptor overrides, and which files
 * the source collector picks up. Each test writes files under the temp dir, runs Main commands
 * against it, then loads the result and checks the resolved project.
 */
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

    void file(String rel, String text) throws IOException {
        Files.createDirectories(dir.resolve(rel).getParent());
        Files.writeString(dir.resolve(rel), text);
    }

    /**
     * Captures standard output during Main.run and restores it in finally; no --user-home is
     * passed unless a test adds it.
     */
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

    /**
     * The trusted flag decides whether settings from local.yaml such as jdkHome are applied.
     */
    ResolvedProject load(ReviewRequest.ProjectDescriptor d, boolean trusted) throws Exception {
        return ProjectConfigLoader.load(dir, null, d, trusted);
    }

    @Test
    void initPlainRefuseThenMavenLayout() throws Exception {
        file("src/A.java", "class A {}");
        run(0, "project", "init", "-p", dir.toString());
        assertEquals(List.of("src"), load(null, false).sourceRoots());
        file(".lorlato/.gitignore", "mine\n");
        // An existing .lorlato folder makes a second init fail with 64 unless --force is given,
        // and even then the existing .gitignore content is kept.
        run(64, "project", "init", "-p", dir.toString());
        file("src/main/java/A.java", "class A {}");
        file("src/test/java/T.java", "class T {}");
        run(0, "project", "init", "--force", "-p", dir.toString());
        ResolvedProject p = load(null, false);
        assertEquals(List.of("src/main/java"), p.sourceRoots());
        // The reviewed roots hold only main code, while the Java source roots also include the
        // test root.
        assertEquals(List.of(dir.resolve("src/main/java"), dir.resolve("src/test/java")), p.java().sourceRoots());
        // Without a configured id the project is named after its folder.
        assertEquals(dir.getFileName().toString(), p.projectId());
        assertEquals("mine\n", Files.readString(dir.resolve(".lorlato/.gitignore")));
    }

    @Test
    void initFromEclipse() throws Exception {
        file(".classpath", "<classpath><classpathentry kind=\"src\" path=\"java\"/><classpathentry kind=\"src\" path=\"tst\">"
                + "<attributes><attribute name=\"test\" value=\"true\"/></attributes></classpathentry>"
                + "<classpathentry kind=\"lib\" path=\"lib/gone.jar\"/></classpath>");
        file(".settings/org.eclipse.jdt.core.prefs", "org.eclipse.jdt.core.compiler.source=1.8\n");
        // The project-wide encoding applies unless a folder entry is more specific: files under
        // java/jp resolve to Shift_JIS, others to ISO-8859-1.
        file(".settings/org.eclipse.core.resources.prefs", "encoding/<project>=ISO-8859-1\nencoding//java/jp=Shift_JIS\n");
        assertTrue(run(0, "project", "init", "--from-eclipse", "-p", dir.toString()).contains("todo: .classpath lib entry lib/gone.jar"));
        ResolvedProject p = load(null, false);
        assertEquals(List.of("java"), p.sourceRoots());
        assertEquals(List.of(dir.resolve("java"), dir.resolve("tst")), p.java().sourceRoots());
        assertEquals("1.8", p.java().sourceLevel());
        assertEquals("Shift_JIS", p.encodingOf("java/jp/X.java").name());
        assertEquals("ISO-8859-1", p.encodingOf("java/X.java").name());
    }

    @Test
    void probeAndLocalYamlTrust() throws Exception {
        file("src/A.java", "class A { int[] m(int v1, int v2) { return new int[]{v1, v2, v1}; } }");
        file(".lorlato/local.yaml", "jdkHome: " + System.getProperty("java.home") + "\nexternalRoots: [../lib]\n");
        String home = dir.resolve("home").toString();
        String out = run(0, "--user-home", home, "probe", "-p", dir.toString());
        // Probe counts the array initializer and, for an untrusted project, says the jdkHome
        // setting is ignored; with --trust-project that note is gone.
        assertTrue(out.contains("array initializers: 1") && out.contains("jdkHome ignored: the project is not trusted"), out);
        assertFalse(run(0, "--user-home", home, "probe", "--trust-project", "-p", dir.toString()).contains("ignored"));
        assertNull(load(null, false).java().jdkHome());
        assertEquals(Path.of(System.getProperty("java.home")), load(null, true).java().jdkHome());
        file(".lorlato/project.yaml", "resolveBindings: false\n");
        // Turning off binding resolution makes probe exit 3.
        run(3, "--user-home", home, "probe", "-p", dir.toString());
    }

    @Test
    void descriptorOverridesProject() throws Exception {
        file(".lorlato/project.yaml", "javaSourceLevel: 21\nprofile: security\noverrides:\n  SR-X: {enabled: false}\n");
        String digest = load(null, false).configDigest();
        var d = new ReviewRequest.ProjectDescriptor();
        d.profile = "strict-ci";
        d.sourceLevel = "11";
        d.resolveBindings = false;
        ResolvedProject p = load(d, false);
        // Profile overrides from the descriptor are stored under the key "profile:", the first
        // carrying the profile name as its reason, while the project's own SR-X override survives.
        assertEquals("strict-ci", p.overrides().get("profile:").get(0).reason());
        assertEquals(Severity.WARNING, p.overrides().get("profile:").get(1).severity());
        assertEquals(false, p.overrides().get("SR-X").get(0).enabled());
        assertEquals("11", p.java().sourceLevel());
        assertFalse(p.java().resolveBindings());
        // Changing the descriptor changes the config digest.
        assertNotEquals(digest, p.configDigest());
        file(".lorlato/project.yaml", "sourceRoots: src\n");
        // A plain string for sourceRoots is rejected with CONFIG_INVALID, and the message names
        // the field.
        var e = assertThrows(ProjectConfigLoader.ConfigException.class, () -> load(null, false));
        assertEquals(ErrorCode.CONFIG_INVALID, e.code());
        assertTrue(e.getMessage().contains("sourceRoots"), e.getMessage());
    }

    @Test
    void collectsJavaXmlAndBuffers() throws Exception {
        file("src/A.java", "class A {}");
        file("web/UserMapper.xml", "<m/>");
        file("target/x.xml", "<m/>");
        var req = new ReviewRequest();
        var b = new ReviewRequest.Buffer();
        b.path = "src/A.java";
        b.text = "class A { int x; }";
        req.buffers.add(b);
        var c = new SourceCollector().collect(load(null, false), req, CancelToken.none());
        assertEquals(List.of("src/A.java", "web/UserMapper.xml"), c.sources().stream().map(SourceText::path).toList());
        assertEquals(SourceText.Origin.BUFFER, c.sources().get(0).origin());
    }
}
