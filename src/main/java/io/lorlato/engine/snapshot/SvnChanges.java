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
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/** The changed Java/XML files of an SVN review and their changed lines (1-based, in the new text). */
public final class SvnChanges {
    private static final Pattern HUNK = Pattern.compile("(?m)^@@ -\\S+ \\+(\\d+)(?:,(\\d+))? @@");

    public record Changed(List<SourceText> sources, Map<String, Set<Integer>> changedLines, List<String> warnings) {}

    private interface Read {
        byte[] get() throws IOException, ScmException;
    }

    public static Changed collect(ResolvedProject p, ReviewRequest req, CancelToken t) throws ScmException {
        SvnClient svn = SvnClient.require(p.svn());
        Changed c = new Changed(new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        Path root = p.root();
        if (req.mode != ReviewMode.SVN_REVISIONS) {
            // Locally modified or added files as they are on disk, against BASE; svn status only warns outside a working copy.
            url(svn, t, root.toString());
            for (Element e : svn.xml(t, "entry", "status", "--xml", root.toString())) {
                String item = SvnClient.attr(e, "wc-status", "item"), file = e.getAttribute("path");
                add(c, p, req, SourceCollector.rel(root, Path.of(file)), item, null, () -> Files.readAllBytes(Path.of(file)),
                        () -> svn.run(t, "diff", "--internal-diff", "-x", "-U0", file));
            }
            return c;
        }
        ReviewRequest.SvnSelection s = req.svn;
        String range = s.oldRevision + ":" + s.newRevision, peg = s.pegRevision == null ? s.newRevision : s.pegRevision;
        String wc = null, target = s.target == null ? root.toString() : s.target;
        try {
            wc = url(svn, t, root.toString());
        } catch (ScmException e) {
            // Only svn-revisions of a URL can do without a working copy.
        }
        if (!target.contains("://")) target = url(svn, t, root.resolve(target).toString());
        for (Element e : svn.xml(t, "path", "diff", "--summarize", "--xml", "-r", range, target + "@" + peg)) {
            String url = e.getTextContent().strip(), at = url + "@" + peg;
            // Project-relative: under the working copy's URL when it is there, else relative to the target.
            String rel = wc != null && url.startsWith(wc + "/") ? url.substring(wc.length() + 1)
                    : url.startsWith(target + "/") ? url.substring(target.length() + 1) : url.substring(url.lastIndexOf('/') + 1);
            if (e.getAttribute("kind").equals("file")) {
                add(c, p, req, URLDecoder.decode(rel.replace("+", "%2B"), StandardCharsets.UTF_8), e.getAttribute("item"), s.newRevision,
                        () -> svn.run(t, "cat", "-r", s.newRevision, at), () -> svn.run(t, "diff", "--internal-diff", "-x", "-U0", "-r", range, at));
            }
        }
        return c;
    }

    /**
     * A modified or added Java/XML file inside one of the request's paths (none: all), with the new lines of its
     * zero-context diff hunks; an added file has all lines changed.
     */
    private static void add(Changed c, ResolvedProject p, ReviewRequest req, String rel, String item, String rev, Read text, Read diff)
            throws ScmException {
        Path file = p.root().resolve(rel);
        if (!List.of("modified", "added", "replaced").contains(item) || !ReviewableFiles.isJava(rel) && !ReviewableFiles.isXml(rel)
                || !req.paths.isEmpty() && req.paths.stream().noneMatch(q -> file.startsWith(p.root().resolve(q).normalize()))) {
            return;
        }
        try {
            SourceText src = SourceText.decode(rel, text.get(), p.encodingOf(rel), rev == null ? SourceText.Origin.DISK : SourceText.Origin.SVN, rev);
            Set<Integer> lines = new TreeSet<>();
            Matcher m = HUNK.matcher(item.equals("modified") ? new String(diff.get(), StandardCharsets.ISO_8859_1)
                    : "@@ -0 +1," + src.text().lines().count() + " @@");
            while (m.find()) {
                int from = Integer.parseInt(m.group(1)), n = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
                for (int i = 0; i < n; i++) lines.add(from + i);
            }
            c.sources().add(src);
            c.changedLines().put(rel, lines);
        } catch (IOException x) {
            c.warnings().add(rel + ": " + x.getMessage());
        }
    }

    private static String url(SvnClient svn, CancelToken t, String target) throws ScmException {
        return svn.xml(t, "url", "info", "--xml", target).get(0).getTextContent().strip();
    }
}
