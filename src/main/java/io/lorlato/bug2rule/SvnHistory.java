/*
 * Reads Subversion history for a project file and turns two versions of its text into line
 * changes. log parses the XML output of svn log into entries. revision fetches the file at a
 * revision and at the one before it through svn cat, then hands both texts to compare. compare
 * runs diff and builds a localized summary from the counts of added and removed lines.
 */
package io.lorlato.bug2rule;

import io.lorlato.api.CancelToken;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.scm.svn.*;
import org.w3c.dom.*;

import java.nio.charset.Charset;
import java.util.*;

public final class SvnHistory {
    public record Entry(String revision, String author, String date, String message) {}

    /** kind "-" (old text) or "+" (new text, inserted before old line oldLine). */
    public record Change(String kind, int oldLine, int newLine, String text) {}

    public record Revision(String summary, List<Change> changes) {}

    /** The newest entries touching the path ("" = the working copy root). */
    public static List<Entry> log(SvnClient svn, ResolvedProject project, String path, int limit, CancelToken token) throws ScmException {
        // svn.xml returns the "logentry" elements; a missing author, date or msg element leaves
        // that field null.
        return svn.xml(token, "logentry", "log", "--xml", "-l", "" + limit, "" + project.root().resolve(path)).stream()
                .map(e -> new Entry(e.getAttribute("revision"), text(e, "author"), text(e, "date"), text(e, "msg"))).toList();
    }

    /** The file at the revision against the one before (empty when it did not exist then). */
    public static Revision revision(SvnClient svn, ResolvedProject project, String path, String revision, String locale, CancelToken token)
            throws ScmException {
        // A non-numeric revision throws NumberFormatException here, before svn is called.
        long r = Long.parseLong(revision);
        // The "@" peg suffix pins the revision, so r - 1 names the previous revision of the same
        // path.
        String file = project.root().resolve(path) + "@", before;
        try {
            before = cat(svn, file + (r - 1), project.encodingOf(path), token);
        } catch (ScmException e) {
            before = "";
        }
        return compare(project, path, r, before, cat(svn, file + r, project.encodingOf(path), token), locale, token);
    }

    /** Texts supplied by the IDE; a null text gives no changes. */
    public static Revision compare(ResolvedProject project, String path, long revision, String before, String after, String locale, CancelToken token) {
        List<Change> changes = before == null || after == null ? List.of() : diff(before, after);
        // Every change is "+" or "-", so the size minus added is the number of removed lines.
        long added = changes.stream().filter(c -> c.kind.equals("+")).count();
        return new Revision(Bug2RuleTexts.forLocale(locale).get("revision.summary", revision, path, added, changes.size() - added), changes);
    }

    /** Longest common subsequence between the common head and tail. */
    public static List<Change> diff(String before, String after) {
        // The limit -1 keeps trailing empty strings, so a final newline yields an empty last line
        // that is compared like any other.
        String[] a = before.split("\n", -1), b = after.split("\n", -1);
        int s = 0, ea = a.length, eb = b.length;
        while (s < ea && s < eb && a[s].equals(b[s]))
            s++;
        for (; ea > s && eb > s && a[ea - 1].equals(b[eb - 1]); eb--)
            ea--;
        // l[i - s][j - s] holds the longest common subsequence length of a[i..ea) and b[j..eb);
        // the extra last row and column stay zero, and the table grows with the size of the
        // differing middle only.
        int[][] l = new int[ea - s + 1][eb - s + 1];
        for (int i = ea - 1; i >= s; i--)
            for (int j = eb - 1; j >= s; j--)
                l[i - s][j - s] = a[i].equals(b[j]) ? l[i - s + 1][j - s + 1] + 1 : Math.max(l[i - s + 1][j - s], l[i - s][j - s + 1]);
        List<Change> out = new ArrayList<>();
        // Equal lines advance both sides; otherwise a deletion is taken when dropping a[i] keeps
        // at least as long a subsequence, so at a tie deletions come first. Example: "x\ny\nz" to
        // "x\nw\nz" gives s = 1, ea = eb = 2, then "-" (2, 2, "y") and "+" (3, 2, "w").
        for (int i = s, j = s; i < ea || j < eb; )
            if (i < ea && j < eb && a[i].equals(b[j]) && ++j > 0)
                i++;
            else if (i < ea && (j == eb || l[i - s + 1][j - s] >= l[i - s][j - s + 1]))
                out.add(new Change("-", i + 1, j + 1, a[i++]));
            else
                out.add(new Change("+", i + 1, j + 1, b[j++]));
        return out;
    }

    static String cat(SvnClient svn, String fileAtRevision, Charset cs, CancelToken token) throws ScmException {
        // The raw bytes from svn cat are decoded with the charset the project assigns to the path.
        return new String(svn.run(token, "cat", fileAtRevision), cs);
    }

    private static String text(Element e, String tag) {
        // Takes the first descendant with that tag, not only a direct child.
        var n = e.getElementsByTagName(tag).item(0);
        return n == null ? null : n.getTextContent();
    }
}
