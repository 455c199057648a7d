/*
 * Gathers the source texts to review. It turns the request's paths, or the project's source roots
 * when none are given, into project-relative directories, walks the files on disk, overlays editor
 * buffers, and then reads or wraps each file in sorted path order. A failing directory or file
 * becomes an error string instead of aborting, and cancellation stops reading with a single
 * "cancelled" error.
 */
package io.lorlato.engine.snapshot;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.engine.project.ResolvedProject;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Without request paths the Java files of the source roots and the XML files under the root, else the Java and XML files under the paths. */
public final class SourceCollector {
    public record Collected(List<SourceText> sources, List<String> errors) {}

    public Collected collect(ResolvedProject project, ReviewRequest request, CancelToken token) {
        Path root = project.root();
        List<String> errors = new ArrayList<>();
        boolean all = request.paths == null || request.paths.isEmpty();
        // Entries that relativize to ".." or below it are recorded as errors and dropped; the
        // filter yields false for them because errors.add returns true.
        List<String> dirs = (all ? project.sourceRoots() : request.paths).stream().map(s -> rel(root, root.resolve(s).normalize()))
                .filter(d -> !outside(d) || !errors.add(d + ": path is outside the project")).toList();
        // Matches by whole path segment: directory "src" matches "src/A.java" but not
        // "srcx/A.java", and an empty directory (the root itself) matches everything.
        Predicate<String> under = f -> dirs.stream().anyMatch(d -> d.isEmpty() || (f + "/").startsWith(d + "/"));
        // Java files must lie under a chosen directory. XML files must too when paths were given,
        // and they are excluded inside .lorlato, target, .svn or .git folders at any depth.
        Predicate<String> in = f -> ReviewableFiles.isJava(f) ? under.test(f)
                : ReviewableFiles.isXml(f) && (all || under.test(f)) && !("/" + f).matches(".*/(\\.lorlato|target|\\.svn|\\.git)/.*");
        Map<String, String> files = new TreeMap<>();
        // With no request paths the whole root is walked once so XML outside the source roots is
        // found, while the Java predicate still limits Java files to the source roots.
        for (String d : all ? List.of("") : dirs) {
            try (Stream<Path> walk = Files.walk(root.resolve(d))) {
                // A null text marks a file to be read from disk later. The TreeMap keeps paths
                // sorted and collapses duplicates that come from overlapping directories.
                walk.filter(Files::isRegularFile).map(f -> rel(root, f)).filter(in).forEach(f -> files.put(f, null));
            } catch (IOException | UncheckedIOException e) {
                errors.add(d + ": " + e);
            }
        }
        for (ReviewRequest.Buffer b : request.buffers) {
            String f = rel(root, root.resolve(b.path).normalize());
            // A buffer replaces the disk entry for the same path, or adds a file that passes the
            // same filter but is not on disk.
            if (!outside(f) && in.test(f)) files.put(f, b.text);
        }
        List<SourceText> sources = new ArrayList<>();
        for (var e : files.entrySet()) {
            // Returns the sources read so far, and the error list then holds only "cancelled".
            if (token.isCancelled()) return new Collected(sources, List.of("cancelled"));
            String f = e.getKey(), text = e.getValue();
            try {
                sources.add(text != null ? new SourceText(f, text, SourceText.Origin.BUFFER, SourceText.sha256(text), null)
                        : SourceText.decode(f, Files.readAllBytes(root.resolve(f)), project.encodingOf(f), SourceText.Origin.DISK, null));
            } catch (IOException ex) {
                errors.add(f + ": " + ex.getMessage());
            }
        }
        return new Collected(sources, errors);
    }

    private static boolean outside(String rel) {
        return rel.equals("..") || rel.startsWith("../");
    }

    public static String rel(Path root, Path p) {
        // Backslashes become "/" so the prefix and pattern checks above work the same on every
        // platform.
        return root.relativize(p).toString().replace('\\', '/');
    }
}
