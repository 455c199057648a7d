package io.lorlato.engine.snapshot;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.engine.project.ResolvedProject;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The files a review reads, sorted by path: without request paths the Java files of the source roots and the XML
 * files under the root, else the Java and XML files under the given paths. Unreadable files are error entries.
 */
public final class SourceCollector {
    private static final Set<String> SKIPPED = Set.of(".lorlato", "target", ".svn", ".git");

    public record Collected(List<SourceText> sources, List<String> errors) {}

    public Collected collect(ResolvedProject project, ReviewRequest request, CancelToken token) {
        Path root = project.root();
        List<String> errors = new ArrayList<>(), dirs = new ArrayList<>();
        boolean all = request.paths == null || request.paths.isEmpty();
        for (String s : all ? project.sourceRoots() : request.paths) {
            Path p = root.resolve(s).normalize();
            if (!p.startsWith(root) && !all) {
                errors.add(s + ": outside the project root " + root);
            } else if (all || Files.exists(p)) {
                dirs.add(rel(root, p));
            } else {
                errors.add(s + ": not found");
            }
        }
        Predicate<String> in = f -> all && ReviewableFiles.isXml(f) || (ReviewableFiles.isJava(f) || ReviewableFiles.isXml(f))
                && dirs.stream().anyMatch(d -> d.isEmpty() || f.equals(d) || f.startsWith(d + "/"));
        Map<String, String> files = new TreeMap<>();
        for (String d : all ? Stream.concat(dirs.stream(), Stream.of("")).toList() : dirs) {
            if (Files.isDirectory(root.resolve(d)) || !all) {
                try (Stream<Path> walk = Files.walk(root.resolve(d))) {
                    walk.filter(Files::isRegularFile).map(f -> rel(root, f)).filter(f -> in.test(f)
                            && (ReviewableFiles.isJava(f) || Stream.of(f.split("/")).noneMatch(SKIPPED::contains))).forEach(f -> files.put(f, null));
                } catch (IOException | RuntimeException e) {
                    errors.add(d + ": " + e.getMessage());
                }
            }
        }
        for (ReviewRequest.Buffer b : request.buffers == null ? List.<ReviewRequest.Buffer>of() : request.buffers) {
            String f = rel(root, root.resolve(b.path).normalize());
            if (in.test(f) && !f.startsWith("../")) {
                files.put(f, b.text);
            }
        }
        List<SourceText> sources = new ArrayList<>();
        for (var e : files.entrySet()) {
            if (token.isCancelled()) {
                errors.add("cancelled while reading sources");
                break;
            }
            String f = e.getKey(), text = e.getValue();
            try {
                sources.add(text != null
                        ? new SourceText(f, text, SourceText.Origin.BUFFER, SourceText.sha256(text.getBytes(project.encodingOf(f))), null)
                        : SourceText.decode(f, Files.readAllBytes(root.resolve(f)), project.encodingOf(f), SourceText.Origin.DISK, null));
            } catch (IOException ex) {
                errors.add(f + ": " + ex.getMessage());
            }
        }
        return new Collected(List.copyOf(sources), List.copyOf(errors));
    }

    private static String rel(Path root, Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }
}
