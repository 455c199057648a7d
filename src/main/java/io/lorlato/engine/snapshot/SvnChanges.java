package io.lorlato.engine.snapshot;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;
import org.w3c.dom.Element;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The changed Java/XML files of an SVN review and their changed lines (1-based, in the new text). */
public final class SvnChanges {
    private static final Pattern HUNK = Pattern.compile("(?m)^@@ -\\S+ \\+(\\d+)(?:,(\\d+))? @@");

    public record Changed(List<SourceText> sources, Map<String, Set<Integer>> changedLines, List<String> warnings) {}

    private interface Read {
        byte[] get() throws IOException, ScmException;
    }

    private SvnChanges() {
    }

    public static Changed collect(ResolvedProject p, ReviewRequest req, CancelToken t) throws ScmException {
        SvnClient svn = SvnClient.detect(p.svnExecutable())
                .orElseThrow(() -> new ScmException(ErrorCode.SVN_UNAVAILABLE, p.svn().notFound()));
        Changed c = new Changed(new ArrayList<>(), new LinkedHashMap<>(), new ArrayList<>());
        Path root = p.root().toAbsolutePath().normalize();
        boolean revisions = req.mode == ReviewMode.SVN_REVISIONS;
        String wc = null;
        try {
            wc = url(svn, t, root.toString());
        } catch (ScmException e) {
            // Only svn-revisions of a URL can do without a working copy.
            if (!revisions || t.isCancelled()) {
                throw e;
            }
        }
        if (!revisions) {
            // Locally modified or added files as they are on disk, against BASE.
            for (Element e : svn.xml(t, "entry", "status", "--xml", root.toString())) {
                String item = SvnClient.attr(e, "wc-status", "item");
                Path file = root.resolve(e.getAttribute("path")).normalize();
                String rel = root.relativize(file).toString().replace('\\', '/');
                if (file.startsWith(root) && Files.isRegularFile(file) && wanted(req, root, rel, item)) {
                    add(c, p, rel, null, () -> Files.readAllBytes(file), item.equals("modified")
                            ? () -> svn.run(t, "diff", "--internal-diff", "-x", "-U0", file.toString()) : null);
                }
            }
            return c;
        }
        ReviewRequest.SvnSelection s = req.svn;
        if (s == null || blank(s.oldRevision) || blank(s.newRevision)) {
            throw new ScmException(ErrorCode.INVALID_REQUEST, "svn-revisions needs the old and the new revision");
        }
        String range = s.oldRevision + ":" + s.newRevision, peg = blank(s.pegRevision) ? s.newRevision : s.pegRevision;
        String target = blank(s.target) ? root.toString() : s.target;
        if (!target.matches("[A-Za-z][A-Za-z0-9+.-]*://.*")) {
            target = url(svn, t, root.resolve(target).normalize().toString());
        }
        for (Element e : svn.xml(t, "path", "diff", "--summarize", "--xml", "-r", range, target + "@" + peg)) {
            String item = e.getAttribute("item"), url = e.getTextContent().strip(), at = url + "@" + peg;
            // Project-relative: under the working copy's URL when it is there, else relative to the target.
            String rel = wc != null && url.startsWith(wc + "/") ? url.substring(wc.length() + 1)
                    : url.startsWith(target + "/") ? url.substring(target.length() + 1) : url.substring(url.lastIndexOf('/') + 1);
            rel = URLDecoder.decode(rel.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (e.getAttribute("kind").equals("file") && wanted(req, root, rel, item)) {
                add(c, p, rel, s.newRevision, () -> svn.run(t, "cat", "-r", s.newRevision, at), item.equals("modified")
                        ? () -> svn.run(t, "diff", "--internal-diff", "-x", "-U0", "-r", range, at) : null);
            }
        }
        return c;
    }

    /** Adds the file with the new lines of its zero-context diff hunks; a new file (no diff) has all lines changed. */
    private static void add(Changed c, ResolvedProject p, String rel, String rev, Read text, Read diff)
            throws ScmException {
        try {
            SourceText src = SourceText.decode(rel, text.get(), p.encodingOf(rel),
                    rev == null ? SourceText.Origin.DISK : SourceText.Origin.SVN, rev);
            Set<Integer> lines = new TreeSet<>();
            Matcher m = HUNK.matcher(diff == null ? "" : new String(diff.get(), StandardCharsets.ISO_8859_1));
            while (m.find()) {
                for (int i = 0, n = m.group(2) == null ? 1 : Integer.parseInt(m.group(2)); i < n; i++) {
                    lines.add(Integer.parseInt(m.group(1)) + i);
                }
            }
            for (long i = diff == null ? src.text().lines().count() : 0; i > 0; i--) {
                lines.add((int) i);
            }
            c.sources().add(src);
            c.changedLines().put(rel, lines);
        } catch (IOException x) {
            c.warnings().add(rel + ": " + x.getMessage());
        }
    }

    /** A modified or added Java/XML file inside one of the request's paths (none: all). */
    private static boolean wanted(ReviewRequest req, Path root, String rel, String item) {
        Path file = root.resolve(rel).normalize();
        return (item.equals("modified") || item.equals("added") || item.equals("replaced"))
                && (ReviewableFiles.isJava(rel) || ReviewableFiles.isXml(rel)) && (req.paths == null || req.paths.isEmpty()
                || req.paths.stream().anyMatch(q -> file.startsWith(root.resolve(q).normalize())));
    }

    private static String url(SvnClient svn, CancelToken t, String target) throws ScmException {
        return svn.xml(t, "url", "info", "--xml", target).get(0).getTextContent().strip();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
