/*
 * Reports each line of an XML file that matches a regular expression, once the file's
 * project-relative path matches a glob parameter. The glob is turned into a Java regex by quoting
 * the literal text between \Q and \E and splicing in wildcard groups. The pattern parameter has no
 * default, so the rule compiler fails any rule that gives no value for it.
 */
package io.lorlato.rules.catalog;

import io.lorlato.api.ReviewableFiles;

import java.util.*;
import java.util.regex.*;

/** Lines of XML files whose path matches the glob files and whose text matches the regular expression pattern. */
public final class XmlPatternDetector implements Detector {
    public String id() { return "xml.pattern"; }
    public String version() { return "1.0.0"; }
    public String description() { return "Lines of matching XML files that match a regular expression"; }
    public List<String> capabilities() { return List.of("XML_TEXT"); }
    public List<String> produces() { return List.of("FINDING_LINE"); }
    public List<ParameterSpec> parameters() {
        return List.of(new ParameterSpec("files", "string", "**/*.xml", List.of(), null, null),
                new ParameterSpec("pattern", "string", null, List.of(), null, null));
    }
    public boolean appliesTo(String path) { return ReviewableFiles.isXml(path); }

    public List<Hit> detect(DetectionInput in, Map<String, Object> params) {
        List<Hit> hits = new ArrayList<>();
        // Glob: "**/" is any number of folders, "*" and "?" stay within one name.
        String glob = "\\Q" + ((String) params.get("files")).replace("?", "\\E[^/]\\Q").replace("**/", "\\E(.+/)?\\Q")
                .replace("*", "\\E[^/]*\\Q") + "\\E";
        if (!in.path().matches(glob)) return hits;
        Pattern pattern = Pattern.compile((String) params.get("pattern"));
        List<String> lines = in.text().lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = pattern.matcher(lines.get(i));
            // find reports only the first match on a line, so each line gives at most one hit,
            // with a 1-based line number.
            if (m.find()) hits.add(new Hit(i + 1, Map.of("match", m.group()), lines.get(i).strip(), null, null));
        }
        return hits;
    }
}
