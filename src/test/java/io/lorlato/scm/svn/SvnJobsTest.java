/*
 * Runs reviews against Subversion working copies and rule syncs from a Subversion repository end
 * to end, calling the real svnadmin and svn tools and the CLI in-process. wc() creates a
 * repository whose first revision holds A.java and then edits method f locally; lines() reviews to
 * a JSON file and returns the sorted finding lines; pkg() and sync() publish approved one-rule
 * packages with channel files and pull them back. svn and svnadmin must be on the PATH.
 */
package io.lorlato.scm.svn;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.cli.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class SvnJobsTest {
    static final String JAVA = "class A {\n  void f(int a, int b) {\n    int x = 0;\n    int[] v = {a, b, a};\n  }\n\n"
            + "  void g(int a, int b) {\n    int[] v = {a, b, a};\n  }\n}\n";
    @TempDir
    Path tmp;

    void exec(String... cmd) throws Exception {
        // Tool output goes to the test's console, and any nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** Working copy of a new repository: r1 holds A.java; method f is edited locally. */
    Path wc() throws Exception {
        exec("svnadmin", "create", tmp + "/repo");
        exec("svn", "co", "-q", "file://" + tmp + "/repo", tmp + "/wc");
        Files.createDirectories(tmp.resolve("wc/src"));
        Files.writeString(tmp.resolve("wc/src/A.java"), JAVA);
        exec("svn", "add", "-q", tmp + "/wc/src");
        exec("svn", "ci", "-q", "-m", "r1", tmp + "/wc");
        // The edit comes after the commit, so it stays a local modification against revision 1.
        Files.writeString(tmp.resolve("wc/src/A.java"), JAVA.replace("x = 0", "x = 1"));
        return tmp.resolve("wc");
    }

    String cli(int exit, String... args) {
        PrintStream old = System.out;
        var buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            assertEquals(exit, Main.run(Stream.concat(Stream.of("--user-home", tmp + "/home"), Stream.of(args)).toArray(String[]::new)));
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    List<Integer> lines(Path wc, String... args) throws Exception {
        Path out = tmp.resolve("r.json");
        cli(0, Stream.concat(Stream.of("review", "-f", "json", "-o", out.toString(), "-p", wc.toString()), Stream.of(args))
                .toArray(String[]::new));
        List<Integer> l = new ArrayList<>();
        new ObjectMapper().readTree(out.toFile()).path("findings").forEach(f -> l.add(f.path("line").asInt()));
        // Sorting makes the comparison independent of the order findings appear in the report.
        return l.stream().sorted().toList();
    }

    @Test
    void svnBaseReportsTheChangedMethodAndUsesLocalSvnOnlyWhenTrusted() throws Exception {
        Path wc = wc(), used = tmp.resolve("used"), script = tmp.resolve("svn.sh");
        assertEquals(List.of(4), lines(wc, "--mode", "svn-base"));
        assertEquals(List.of(4, 8), lines(wc, "--mode", "svn-base", "--all"));
        // The wrapper marks each use by creating the file at used, then runs the real svn with the
        // same arguments.
        Files.writeString(script, "#!/bin/sh\ntouch " + used + "\nexec svn \"$@\"\n");
        assertTrue(script.toFile().setExecutable(true));
        Files.createDirectories(wc.resolve(".lorlato"));
        // Set through the project's local.yaml, the script runs only with --trust-project: the
        // marker is absent after a plain review and present after a trusted one.
        Files.writeString(wc.resolve(".lorlato/local.yaml"), "svnExecutable: " + script + "\n");
        assertEquals(List.of(4), lines(wc, "--mode", "svn-base"));
        assertFalse(Files.exists(used));
        assertEquals(List.of(4), lines(wc, "--mode", "svn-base", "--trust-project"));
        assertTrue(Files.exists(used));
        // The temp directory itself is not a working copy, so the review exits 2 and reports
        // status FAILED.
        assertTrue(cli(2, "review", "--mode", "svn-base", "-p", tmp.toString()).contains("status FAILED"));
    }

    @Test
    void svnRevisionsReadsTheNewRevision() throws Exception {
        Path wc = wc();
        exec("svn", "ci", "-q", "-m", "r2", wc.toString());
        // Deleting the local file after committing revision 2 shows that svn-revisions reads both
        // revisions from the repository, with or without an explicit target URL.
        Files.delete(wc.resolve("src/A.java"));
        assertEquals(List.of(4), lines(wc, "--mode", "svn-revisions", "--old", "1", "--new", "2"));
        assertEquals(List.of(4), lines(wc, "--mode", "svn-revisions", "--old", "1", "--new", "2",
                "--svn-target", "file://" + tmp + "/repo/src"));
    }

    /** A package of one built-in rule under a new id, approved, with a channel naming it. */
    void pkg(Path d, String id) throws Exception {
        for (String f : List.of("rules/SR-SEC-JSF-001.json", "tests/SR-SEC-JSF-001.yaml")) {
            Files.createDirectories(d.resolve(f).getParent());
            Files.copy(Path.of("rules/builtin", f), d.resolve(f));
        }
        // Single quotes are swapped for double quotes so the JSON can be written without escapes.
        Files.writeString(d.resolve("manifest.json"), "{'packageId':'%s','packageVersion':'1.0.0','rules':[{'id':'SR-SEC-JSF-001'}]}"
                .formatted(id).replace('\'', '"'));
        cli(0, "rules", "package", d.toString());
        cli(0, "rules", "approve", d.toString(), "--approver", "me");
        Files.createDirectories(d.resolveSibling("channels"));
        // Both placeholders take the id, so the channel's path equals the package directory's
        // name, and the channel file sits in a channels directory next to the packages.
        Files.writeString(d.resolveSibling("channels/" + id + ".json"),
                "{'packages':[{'packageId':'%s','packageVersion':'1.0.0','path':'%1$s'}]}".formatted(id).replace('\'', '"'));
    }

    String sync(int code, String channel) {
        return cli(code, "rules", "sync", "--repo", "file://" + tmp + "/rules", "--channel", channel, "-p", tmp.toString());
    }

    @Test
    void rulesSyncInstallsSignedOnceAndRejectsUnsigned() throws Exception {
        Path pub = tmp.resolve("pub");
        pkg(pub.resolve("signed"), "signed");
        pkg(pub.resolve("unsigned"), "unsigned");
        cli(0, "keys", "generate", "--out", tmp + "/k", "--key-id", "k1");
        cli(0, "keys", "trust", tmp + "/k/k1.pub", "--key-id", "k1", "--owner", "me");
        cli(0, "rules", "sign", pub + "/signed", "--key", tmp + "/k/k1.key", "--key-id", "k1");
        exec("svnadmin", "create", tmp + "/rules");
        // Importing the publish tree puts signed, unsigned and channels at the repository root.
        exec("svn", "import", "-q", "-m", "publish", pub.toString(), "file://" + tmp + "/rules");
        // Only the signed package carries a signature from the trusted key k1; a second sync
        // reports it PRESENT, and the unsigned one is rejected with exit 4.
        assertTrue(sync(0, "signed").contains("signed@1.0.0  INSTALLED"));
        assertTrue(sync(0, "signed").contains("signed@1.0.0  PRESENT"));
        assertTrue(sync(4, "unsigned").contains("unsigned@1.0.0  REJECTED"));
    }
}
