/*
 * Renders a ReviewResult into one self-contained HTML page and later verifies such a page. render
 * builds a JSON data object, escapes it, hashes it, and page() produces all visible HTML from that
 * data alone, so verify can re-run page() on the embedded data and compare the text. verify also
 * checks the digest meta, re-hashes the listed files under the project folder, and replays the
 * acceptance log that the page's script appends and saves into an exported copy.
 */
package io.lorlato.engine.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.*;

import java.io.IOException;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.BiFunction;
import java.util.regex.*;

/** The review report: one HTML page rendered from its embedded data alone (same data, same bytes). */
public final class ReviewReport {
    /**
     * Stored in the data; verify compares pages only when the data's renderer equals this, so any
     * change to page() output needs a new value or older reports stop matching.
     */
    public static final String RENDERER = "lorlato-report/2";
    private static final ObjectMapper M = new ObjectMapper();
    /**
     * DATA and ACC capture the first script block with that id across lines; ESC matches one
     * backslash escape, a u with four characters or any single character.
     */
    private static final Pattern DATA = block("lorlato-data"), ACC = block("lorlato-acceptance"),
            DIGEST = Pattern.compile("<meta name=\"lorlato-digest\" content=\"([^\"]*)\">"),
            HTML = Pattern.compile("<html\\b[^>]*"), ESC = Pattern.compile("\\\\(u....|.)");
    /** An acceptance entry's hash is the SHA-256 of the JSON of these keys (those present, in this order),
     *  escaped as JSON.stringify does (lowercase hex). */
    private static final List<String> KEYS =
            List.of("seq", "at", "reviewer", "keyId", "kind", "findingIndex", "status", "text", "decision", "prev");

    public enum Verdict { NO_FINDINGS, FINDINGS_TO_REVIEW, INCOMPLETE }

    public record Context(String projectName, String projectRoot, String user, String generator, Instant now,
            ZoneId zone, String locale, ReviewRequest scope, BiFunction<Finding, String, FindingMessage> localizer,
            ProjectFiles files) {}

    public record Rendered(String html, String digest, Verdict verdict, String fileName) {}

    /**
     * brokenAt is the first entry failing the chain check, -1 when all pass; judged counts
     * distinct finding indexes.
     */
    public record Acceptance(boolean intact, int brokenAt, int entries, List<String> reviewers, int judged,
            int findings, Map<String, Integer> byStatus, String signoff, String signoffBy, String signoffAt,
            int memos, List<String> sharedNames) {}

    public record Verification(String project, String startedAt, String verdict, int effectiveFindings,
            boolean dataIntact, String digest, boolean exported, Boolean pageMatches, String renderer,
            Acceptance acceptance, int filesUnchanged, List<String> changed, List<String> missing, int notCompared) {
        /**
         * Files with an SVN revision are never compared, so they cannot fail ok; an uncompared
         * page (null) passes too.
         */
        @JsonProperty("ok")
        public boolean ok() {
            return dataIntact && !Boolean.FALSE.equals(pageMatches) && (acceptance == null || acceptance.intact())
                    && changed.isEmpty() && missing.isEmpty();
        }
    }

    private ReviewReport() {
    }

    public static Rendered render(ReviewResult r, Context c) {
        // INCOMPLETE wins over any finding count, so a failed or partial run never reads as
        // NO_FINDINGS.
        Verdict v = r.status != ReviewStatus.COMPLETED || !r.coverage.allApplicableChecksCompleted ? Verdict.INCOMPLETE
                : r.effectiveFindingCount > 0 ? Verdict.FINDINGS_TO_REVIEW : Verdict.NO_FINDINGS;
        ZonedDateTime at = c.now().atZone(c.zone());
        ReviewRequest q = c.scope() == null ? new ReviewRequest() : c.scope();
        ObjectNode d = M.createObjectNode().put("renderer", RENDERER).put("verdict", v.name())
                .put("project", c.projectName()).put("projectRoot", c.projectRoot()).put("user", c.user())
                .put("generator", c.generator() + ", engine " + r.engineVersion)
                .put("startedAt", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")))
                .put("locale", c.locale()).put("status", String.valueOf(r.status)).put("ruleSnapshot", r.ruleSnapshotDigest)
                .put("scope", q.mode + "; paths: " + join(q.paths, "all source roots") + "; rules: " + join(q.onlyRules, "all")
                        + (q.svn == null ? "" : "; svn " + q.svn.target + " " + q.svn.oldRevision + ".." + q.svn.newRevision))
                .put("effectiveFindings", r.effectiveFindingCount);
        ArrayNode files = d.putArray("files"), fa = d.putArray("findings");
        // A recorded hash or an SVN revision is kept as is; only a working file with neither is
        // hashed from disk, and it stays null when files is absent or the read fails.
        for (Coverage.FileCoverage f : r.coverage.files) {
            // A working file whose hash the coverage lacks is hashed as it is now.
            files.addObject().put("path", f.path).put("revision", f.revision).put("sha256",
                    f.sha256 != null || f.revision != null || c.files() == null ? f.sha256 : c.files().sha256(f.path));
        }
        for (Finding f : r.findings) {
            FindingMessage m = c.localizer() == null ? new FindingMessage(null, f.title, f.message)
                    : c.localizer().apply(f, c.locale());
            fa.add(M.<ObjectNode>valueToTree(f).put("title", m.title()).put("message", m.message()));
        }
        // Sorting keeps the data, and so the digest, the same for the same rules in any order.
        d.set("rules", M.valueToTree(r.rules.stream().sorted().toList()));
        d.set("notes", M.valueToTree(r.coverage.notes));
        d.set("errors", M.valueToTree(r.errors));
        String json = d.toString().replace("<", "\\u003c"), digest = SourceText.sha256(json);
        return new Rendered(page(tree(json), json, digest), digest, v, "lorlato-review-"
                + c.projectName().replaceAll("[^A-Za-z0-9._-]+", "_") + "-"
                + at.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".html");
    }

    /** The project root recorded in the report's data; null when none or not a report. */
    public static String recordedProjectRoot(String html) {
        Matcher m = DATA.matcher(html);
        return m.find() ? t(tree(m.group(1)), "projectRoot") : null;
    }

    public static Verification verify(String html, Path projectRoot) throws IOException {
        // An absent digest meta leaves an empty string to compare with the re-hashed data.
        Matcher m = DATA.matcher(html), dm = DIGEST.matcher(html), am = ACC.matcher(html);
        if (!m.find()) {
            throw new IOException("not a LorlaTo review report");
        }
        String json = m.group(1), digest = dm.find() ? dm.group(1) : "";
        JsonNode d = tree(json);
        Matcher hm = HTML.matcher(html);
        // Exported needs both an acceptance block and the data-lorlato-exported attribute that
        // Save copy puts on <html>. The page check drops a final line break only when it follows
        // another, so the page's own closing newline stays.
        boolean acc = am.find(), exported = acc && hm.find() && hm.group().contains(" data-lorlato-exported=");
        // A copy saved from a browser (attribute on <html>, with a record), or a page of another renderer version, is
        // not compared; one trailing line break (as printed to standard output) is no change.
        Boolean page = exported || !RENDERER.equals(t(d, "renderer")) ? null
                : html.replaceFirst("(?<=\n)\r?\n\\z", "").equals(page(d, json, digest));
        List<String> same = new ArrayList<>(), changed = new ArrayList<>(), missing = new ArrayList<>(),
                svn = new ArrayList<>();
        ProjectFiles project = ProjectFiles.of(projectRoot);
        // With no project root the loop runs over a missing node, so no file is compared and every
        // count is zero.
        for (JsonNode f : projectRoot == null ? M.missingNode() : d.path("files")) {
            // An SVN revision makes the file uncompared, an unreadable file is missing, equal
            // hashes count as unchanged, and anything else, a null recorded hash included, as
            // changed.
            String path = x(f, "path"), now = project.sha256(path);
            (t(f, "revision") != null ? svn : now == null ? missing : now.equals(t(f, "sha256")) ? same : changed).add(path);
        }
        return new Verification(t(d, "project"), t(d, "startedAt"), t(d, "verdict"), d.path("effectiveFindings").asInt(),
                SourceText.sha256(json).equals(digest), digest, exported, page, t(d, "renderer"),
                acc ? acceptance(tree(am.group(1)), d.path("findings").size()) : null, same.size(), changed,
                missing, svn.size());
    }

    /**
     * Replays the log the page's script writes: each entry's hash must equal the SHA-256 of its
     * canonical JSON, and its prev the previous entry's hash, the first one's being empty. A log
     * that is not an array counts as broken at entry 0.
     */
    private static Acceptance acceptance(JsonNode log, int findings) {
        int broken = log.isArray() ? -1 : 0, memos = 0, i = 0;
        String prev = "";
        Map<String, Set<String>> keys = new LinkedHashMap<>();
        Map<String, String> status = new HashMap<>();
        Map<String, Integer> by = new TreeMap<>();
        JsonNode sign = M.missingNode();
        for (JsonNode e : log) {
            ObjectNode canon = M.createObjectNode();
            // Only KEYS present are copied, in KEYS order, the order in which the script builds
            // each entry, so the hash field never enters the canonical text.
            KEYS.stream().filter(e::has).forEach(k -> canon.set(k, e.get(k)));
            // Escapes are lowercased to match JSON.stringify's hex; after the first failure later
            // entries are not rechecked, so brokenAt keeps that first index.
            if (broken < 0 && !(prev.equals(x(e, "prev")) && SourceText.sha256(ESC.matcher(canon.toString())
                    .replaceAll(r -> Matcher.quoteReplacement(r.group().toLowerCase()))).equals(t(e, "hash")))) {
                broken = i;
            }
            i++;
            prev = x(e, "hash");
            // A reviewer name seen with more than one key id (the script keeps one random id per
            // browser storage) ends up in sharedNames.
            keys.computeIfAbsent(x(e, "reviewer"), k -> new TreeSet<>()).add(x(e, "keyId"));
            switch (x(e, "kind")) {
                // A later judgment of the same index replaces the earlier one: confirmed then
                // fixed for index 0 plus confirmed for index 2 gives judged 2 and byStatus
                // {confirmed=1, fixed=1}.
                case "judge" -> status.put(x(e, "findingIndex"), x(e, "status"));
                case "memo" -> memos++;
                // The last signoff wins; with none, the signoff fields read null.
                case "signoff" -> sign = e;
            }
        }
        status.values().forEach(s -> by.merge(s, 1, Integer::sum));
        return new Acceptance(broken < 0, broken, i, List.copyOf(keys.keySet()), status.size(), findings, by,
                t(sign, "decision"), t(sign, "reviewer"), t(sign, "at"), memos,
                keys.keySet().stream().filter(k -> keys.get(k).size() > 1).toList());
    }

    /**
     * Every visible part comes from the data tree and passes through e, so the same data and
     * digest give the same bytes; only the JSON goes in raw, already free of <.
     */
    private static String page(JsonNode d, String json, String digest) {
        String v = x(d, "verdict");
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html lang=\"").append(e(x(d, "locale")))
                .append("\"><head><meta charset=\"utf-8\"><meta name=\"lorlato-digest\" content=\"").append(e(digest))
                .append("\"><title>LorlaTo review: ").append(e(x(d, "project"))).append("</title><style>").append(CSS)
                .append("</style></head>\n<body>\n<h1>LorlaTo review: ").append(e(x(d, "project")))
                .append("</h1>\n<p class=\"").append(e(v)).append("\">").append(v.equals("NO_FINDINGS") ? "No findings"
                        : v.equals("FINDINGS_TO_REVIEW") ? "Findings to review: " + x(d, "effectiveFindings")
                        : "Incomplete: not all checks completed").append("</p>\n<table>\n");
        String[] meta = {"Project folder", x(d, "projectRoot"), "Reviewed by", x(d, "user"), "Generator",
                x(d, "generator"), "Started", x(d, "startedAt"), "Status", x(d, "status"), "Scope", x(d, "scope"),
                "Rule snapshot", x(d, "ruleSnapshot"), "Data SHA-256", digest};
        for (int i = 0; i < meta.length; i += 2) {
            cells(b.append("<tr><th>").append(meta[i]), meta[i + 1]).append("</tr>\n");
        }
        b.append("</table>\n<h2>Findings</h2>\n<table><tr><th>#<th>Severity<th>Rule<th>Location<th>Finding<th>State"
                + "<th>Review</tr>\n");
        int i = 0;
        // Rows are numbered from 1, but data-i keeps the zero-based index that the script records
        // as findingIndex; a leading "suppressed: " is dropped from the suppression text.
        for (JsonNode f : d.path("findings")) {
            String sup = x(f, "suppression").replaceFirst("^suppressed: ", "");
            cells(b.append("<tr>"), String.valueOf(i + 1), x(f, "severity"), x(f, "ruleId"),
                    x(f, "path") + ":" + x(f, "line"), x(f, "title") + ": " + x(f, "message"),
                    (f.path("effective").asBoolean() ? "to review" : "suppressed") + (sup.isEmpty() ? "" : ": " + sup))
                    .append("<td><select data-i=\"").append(i++).append("\"><option value=\"\">-<option>confirmed"
                            + "<option>false-positive<option>accepted-risk<option>fixed</select></tr>\n");
        }
        b.append("</table>\n<h2>Reviewed files</h2>\n<table><tr><th>File<th>SHA-256<th>SVN revision</tr>\n");
        d.path("files").forEach(f -> cells(b.append("<tr>"), x(f, "path"), x(f, "sha256"), x(f, "revision"))
                .append("</tr>\n"));
        b.append("</table>\n<h2>Rules, notes and errors</h2>\n<ul>\n");
        for (String k : new String[] {"rules", "notes", "errors"}) {
            d.path(k).forEach(n -> b.append("<li>").append(e(n.asText())).append("\n"));
        }
        // The data block precedes the script, which reads it and the acceptance block and clones
        // the page as loaded.
        return b.append("</ul>\n").append(FORM).append("<script type=\"application/json\" id=\"lorlato-data\">")
                .append(json).append("</script>\n<script>").append(JS).append("</script>\n</body></html>\n").toString();
    }

    private static StringBuilder cells(StringBuilder b, String... cells) {
        for (String c : cells) {
            b.append("<td>").append(e(c));
        }
        return b;
    }

    private static String join(List<String> list, String none) {
        return list == null || list.isEmpty() ? none : String.join(", ", list);
    }

    /**
     * Non-greedy, it stops at the first </script> after the block starts, which the < escaping in
     * render keeps inside the data.
     */
    private static Pattern block(String id) {
        return Pattern.compile("<script type=\"application/json\" id=\"" + id + "\">(.*?)</script>", Pattern.DOTALL);
    }

    /**
     * Unparseable text gives a missing node, so the field readers below return null or empty text
     * instead of failing.
     */
    private static JsonNode tree(String json) {
        try {
            return M.readTree(json);
        } catch (IOException e) {
            return M.missingNode();
        }
    }


    /**
     * t gives null for an absent or JSON-null field, x an empty string, for text that is appended
     * directly.
     */
    private static String t(JsonNode n, String field) {
        return n.hasNonNull(field) ? n.get(field).asText() : null;
    }

    private static String x(JsonNode n, String field) {
        return n.path(field).asText("");
    }

    /**
     * & goes first, so the entities added after it are not escaped twice.
     */
    private static String e(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final String CSS = "body{font:14px sans-serif}table{border-collapse:collapse}td,th{border:1px solid #ccc;"
            + "padding:3px;text-align:left}.NO_FINDINGS{background:#dfd}.FINDINGS_TO_REVIEW{background:#ffd}"
            + ".INCOMPLETE{background:#fdd}";

    /**
     * The ids are the hooks of the script below: it queues entries on one promise chain so each
     * hash sees the previous one, and Save copy clones the page as loaded, writes the whole log
     * into a lorlato-acceptance block before the data block, marks <html> as exported, and
     * downloads the result as a name ending in -accepted.html.
     */
    private static final String FORM = """
<h2>Acceptance</h2>
<p>Your name <input id="lz-name"> Memo <input id="lz-memo" size="40"> <button id="lz-memo-add">Add memo</button>
 Decision <select id="lz-dec"><option>approve<option>reject</select> <button id="lz-sign">Sign off</button>
 <button id="lz-save">Save copy</button> <span id="lz-msg"></span></p>
""";

    /** Entries are chained: prev = the previous entry's hash; each entry's keys are created in KEYS order. */
    private static final String JS = """
(()=>{const D=document,$=i=>D.getElementById(i),base=D.documentElement.cloneNode(true),msg=s=>{$('lz-msg').textContent=s},
hex=a=>[...new Uint8Array(a)].map(x=>(x+256).toString(16).slice(1)).join('');
let log=[],q=Promise.resolve(),key=hex(crypto.getRandomValues(new Uint8Array(16)));
try{log=JSON.parse($('lorlato-acceptance').textContent)}catch(x){}
try{key=localStorage.lorlatoKey=localStorage.lorlatoKey||key}catch(x){}
const add=f=>{const n=$('lz-name').value.trim();if(!n)return msg('Enter your name.');
q=q.then(()=>{const e={seq:log.length,at:new Date().toISOString(),reviewer:n,keyId:key,...f,
prev:log.length?log[log.length-1].hash:''};return crypto.subtle.digest('SHA-256',new TextEncoder().encode(JSON.stringify(e)))
.then(h=>{e.hash='sha256:'+hex(h);log.push(e);msg(log.length+' entries, unsaved')})}).catch(msg);return 1};
D.addEventListener('change',v=>{const t=v.target;if(t.dataset.i&&t.value)add({kind:'judge',findingIndex:+t.dataset.i,status:t.value})});
$('lz-memo-add').onclick=()=>{const m=$('lz-memo'),t=m.value.trim();if(t&&add({kind:'memo',text:t}))m.value=''};
$('lz-sign').onclick=()=>add({kind:'signoff',decision:$('lz-dec').value});
$('lz-save').onclick=()=>q=q.then(()=>{const c=base.cloneNode(true),d=c.querySelector('#lorlato-data'),a=D.createElement('a'),
s=c.querySelector('#lorlato-acceptance')||d.before(D.createElement('script'))||d.previousSibling;
s.type='application/json';s.id='lorlato-acceptance';s.textContent=JSON.stringify(log).split('<').join('\\\\u003c');
c.setAttribute('data-lorlato-exported',new Date().toISOString());
a.href=URL.createObjectURL(new Blob(['<!DOCTYPE html>\\n'+c.outerHTML],{type:'text/html'}));
a.download=location.pathname.split('/').pop().replace(/(-accepted)?[.]html?$/i,'')+'-accepted.html';
D.body.append(a);a.click();a.remove();msg('Saved')})})();
""";
}
