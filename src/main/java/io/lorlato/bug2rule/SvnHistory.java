package io.lorlato.bug2rule;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;
import org.w3c.dom.Element;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** A path's Subversion log, and the line changes of a file in one revision. */
public final class SvnHistory {
    private SvnHistory() {
    }

    public record Entry(String revision, String author, String date, String message) {}

    /** kind "-" (a line of the old text) or "+" (a line of the new text, inserted before old line oldLine). */
    public record Change(String kind, int oldLine, int newLine, String text) {}

    public record Revision(String path, long revision, String summary, List<Change> changes) {}

    /** The newest entries touching the path ("" = the working copy root). */
    public static List<Entry> log(SvnClient svn, ResolvedProject project, String path, int limit, CancelToken token)
            throws ScmException {
        List<Entry> out = new ArrayList<>();
        for (Element e : svn.xml(token, "logentry", "log", "--xml", "-l", String.valueOf(Math.max(1, limit)),
                project.root().resolve(path).toString())) {
            out.add(new Entry(e.getAttribute("revision"), text(e, "author"), text(e, "date"), text(e, "msg")));
        }
        return out;
    }

    /** The file at the revision against the revision before it (empty when the file did not exist then). */
    public static Revision revision(SvnClient svn, ResolvedProject project, String path, String revision, String locale,
                                    CancelToken token) throws ScmException {
        long r = Long.parseLong(revision);
        String file = project.root().resolve(path) + "@";
        Charset cs = project.encodingOf(path);
        if (svn.text(token, "diff", "-c", revision, file + r).isBlank()) {
            return compare(project, path, r, "", "", locale, token);
        }
        String before;
        try {
            before = cat(svn, file + (r - 1), path, cs, token);
        } catch (ScmException e) {
            before = "";
        }
        return compare(project, path, r, before, cat(svn, file + r, path, cs, token), locale, token);
    }

    /** Texts supplied by the IDE; a null text (not textual) gives no changes. */
    public static Revision compare(ResolvedProject project, String path, long revision, String before, String after,
                                   String locale, CancelToken token) {
        List<Change> changes = before == null || after == null ? List.of() : diff(before, after);
        long added = changes.stream().filter(c -> c.kind.equals("+")).count();
        return new Revision(path, revision, Bug2RuleTexts.forLocale(locale).get("revision.summary", revision, path, added,
                changes.size() - added), changes);
    }

    /** Line diff: longest common subsequence between the common head and tail. */
    public static List<Change> diff(String before, String after) {
        String[] a = before.split("\n", -1), b = after.split("\n", -1);
        int s = 0, ea = a.length, eb = b.length;
        while (s < ea && s < eb && a[s].equals(b[s])) {
            s++;
        }
        while (ea > s && eb > s && a[ea - 1].equals(b[eb - 1])) {
            ea--;
            eb--;
        }
        int[][] l = new int[ea - s + 1][eb - s + 1];
        for (int i = ea - 1; i >= s; i--) {
            for (int j = eb - 1; j >= s; j--) {
                l[i - s][j - s] = a[i].equals(b[j]) ? l[i - s + 1][j - s + 1] + 1 : Math.max(l[i - s + 1][j - s], l[i - s][j - s + 1]);
            }
        }
        List<Change> out = new ArrayList<>();
        for (int i = s, j = s; i < ea || j < eb; ) {
            if (i < ea && j < eb && a[i].equals(b[j])) {
                i++;
                j++;
            } else if (i < ea && (j == eb || l[i - s + 1][j - s] >= l[i - s][j - s + 1])) {
                out.add(new Change("-", i + 1, j + 1, a[i++]));
            } else {
                out.add(new Change("+", i + 1, j + 1, b[j++]));
            }
        }
        return out;
    }

    static String cat(SvnClient svn, String fileAtRevision, String path, Charset cs, CancelToken token) throws ScmException {
        try {
            return SourceText.decode(path, svn.run(token, "cat", fileAtRevision), cs, SourceText.Origin.SVN, null).text();
        } catch (java.io.IOException e) {
            throw new ScmException(ErrorCode.SVN_FAILED, e.getMessage());
        }
    }

    private static String text(Element e, String tag) {
        var n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : n.item(0).getTextContent();
    }
}
