package io.lorlato.engine.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.*;

/** The review report: one HTML page rendered from its embedded data alone (same data, same bytes). */
public final class ReviewReport {
    public static final String RENDERER = "lorlato-report/1";
    private static final ObjectMapper M = new ObjectMapper();
    private static final Pattern DATA = block("lorlato-data"), ACC = block("lorlato-acceptance");
    private static final Pattern DIGEST = Pattern.compile("<meta name=\"lorlato-digest\" content=\"([^\"]*)\">");
    private static final Pattern EXPORTED = Pattern.compile("(<html[^>]*) data-lorlato-exported=\"[^\"]*\"");
    /** Key order of an acceptance entry's canonical form: JSON.stringify of these keys, those present, then hash. */
    private static final List<String> KEYS =
            List.of("seq", "at", "reviewer", "keyId", "kind", "findingIndex", "status", "text", "decision", "prev");

    public enum Verdict { NO_FINDINGS, FINDINGS_TO_REVIEW, INCOMPLETE }

    public record Context(String projectName, String projectRoot, String user, String generator, Instant now,
            ZoneId zone, String locale, ReviewRequest scope, BiFunction<Finding, String, FindingMessage> localizer,
            ProjectFiles files) {}

    public record Rendered(String html, String digest, Verdict verdict, String fileName) {}

    public record Acceptance(boolean intact, int brokenAt, int entries, List<String> reviewers, int judged,
            int findings, Map<String, Integer> byStatus, String signoff, String signoffBy, String signoffAt,
            int memos, List<String> sharedNames) {}

    public record Verification(String project, String startedAt, String verdict, int effectiveFindings,
            boolean dataIntact, String digest, boolean exported, Boolean pageMatches, String renderer,
            Acceptance acceptance, int filesUnchanged, List<String> changed, List<String> missing, int notCompared) {
        @JsonProperty("ok")
        public boolean ok() {
            return dataIntact && !Boolean.FALSE.equals(pageMatches) && (acceptance == null || acceptance.intact())
                    && changed.isEmpty() && missing.isEmpty();
        }
    }

    private ReviewReport() {
    }

    public static Rendered render(ReviewResult r, Context c) {
        Coverage cov = r.coverage;
        Verdict v = r.status != ReviewStatus.COMPLETED || !cov.allApplicableChecksCompleted ? Verdict.INCOMPLETE
                : r.effectiveFindingCount > 0 ? Verdict.FINDINGS_TO_REVIEW : Verdict.NO_FINDINGS;
        ZonedDateTime at = c.now().atZone(c.zone());
        ReviewRequest q = c.scope() == null ? new ReviewRequest() : c.scope();
        ObjectNode d = M.createObjectNode().put("renderer", RENDERER).put("verdict", v.name())
                .put("project", c.projectName()).put("projectRoot", c.projectRoot()).put("user", c.user())
                .put("generator", c.generator()).put("engineVersion", r.engineVersion)
                .put("startedAt", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")))
                .put("locale", c.locale()).put("status", String.valueOf(r.status)).put("ruleSnapshot", r.ruleSnapshotDigest)
                .put("coverageComplete", cov.allApplicableChecksCompleted).put("effectiveFindings", r.effectiveFindingCount);
        ObjectNode sc = d.putObject("scope").put("mode", String.valueOf(c.scope() == null ? r.mode : q.mode));
        sc.set("paths", M.valueToTree(q.paths));
        sc.set("onlyRules", M.valueToTree(q.onlyRules));
        sc.set("svn", M.valueToTree(q.svn));
        ArrayNode files = d.putArray("files"), fa = d.putArray("findings");
        Map<String, ObjectNode> rules = new TreeMap<>();
        for (Coverage.FileCoverage f : cov.files) {
            // A working file whose hash the coverage lacks is hashed as it is now.
            files.add(M.<ObjectNode>valueToTree(f).put("sha256",
                    f.sha256 != null || f.revision != null || c.files() == null ? f.sha256 : c.files().sha256(f.path)));
            (f.rules == null ? List.<Coverage.RuleCoverage>of() : f.rules).forEach(rc -> rule(rules, rc.ruleId));
        }
        for (Finding f : r.findings) {
            FindingMessage m = c.localizer() == null ? null : c.localizer().apply(f, c.locale());
            fa.add(M.<ObjectNode>valueToTree(f).put("title", m != null && m.title() != null ? m.title() : f.title)
                    .put("message", m != null && m.message() != null ? m.message() : f.message));
            ObjectNode n = rule(rules, f.ruleId);
            n.put("version", f.ruleVersion).put("severity", String.valueOf(f.severity)).put("packageId", f.packageId)
                    .put("findings", n.path("findings").asInt() + 1);
        }
        d.putArray("rules").addAll(rules.values());
        d.set("notes", M.valueToTree(cov.notes));
        d.set("errors", M.valueToTree(r.errors));
        String json = d.toString().replace("<", "\\u003c"), digest = sha(json);
        return new Rendered(page(tree(json), json, digest), digest, v, "lorlato-review-"
                + String.valueOf(c.projectName()).replaceAll("[^A-Za-z0-9._-]+", "_") + "-"
                + at.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".html");
    }

    /** The project root recorded in the report's data; null when none or not a report. */
    public static String recordedProjectRoot(String html) {
        Matcher m = DATA.matcher(html);
        return m.find() ? t(tree(m.group(1)), "projectRoot") : null;
    }

    public static Verification verify(String html, Path projectRoot) throws IOException {
        Matcher m = DATA.matcher(html), dm = DIGEST.matcher(html), am = ACC.matcher(html);
        if (!m.find()) {
            throw new IOException("not a LorlaTo review report (no embedded report data)");
        }
        String json = m.group(1), digest = dm.find() ? dm.group(1) : null;
        JsonNode d = tree(json), none = M.createObjectNode();
        boolean exported = EXPORTED.matcher(html).find();
        String renderer = t(d, "renderer");
        // A page of another renderer version is not compared; data without a renderer cannot give the page.
        Boolean page = exported || renderer != null && !RENDERER.equals(renderer) ? null
                : d != null && ACC.matcher(EXPORTED.matcher(html).replaceAll("$1")).replaceAll("")
                        .equals(page(d, json, digest));
        d = d == null ? none : d;
        List<String> same = new ArrayList<>(), changed = new ArrayList<>(), missing = new ArrayList<>(),
                svn = new ArrayList<>();
        for (JsonNode f : projectRoot == null ? none : d.path("files")) {
            String path = x(f, "path"), now = ProjectFiles.of(projectRoot).sha256(path);
            (t(f, "revision") != null ? svn : now == null ? missing : now.equals(t(f, "sha256")) ? same : changed).add(path);
        }
        return new Verification(t(d, "project"), t(d, "startedAt"), t(d, "verdict"), d.path("effectiveFindings").asInt(),
                sha(json).equals(digest), digest, exported, page, renderer,
                am.find() ? acceptance(tree(am.group(1)), d.path("findings").size()) : null, same.size(), changed, missing,
                svn.size());
    }

    private static Acceptance acceptance(JsonNode log, int findings) {
        boolean array = log != null && log.isArray();
        int broken = array ? -1 : 0, memos = 0, i = 0;
        String prev = "";
        Set<String> reviewers = new LinkedHashSet<>();
        Map<String, Set<String>> keys = new TreeMap<>();
        Map<Integer, String> status = new TreeMap<>();
        JsonNode sign = null;
        for (JsonNode e : array ? log : M.createArrayNode()) {
            List<String> present = KEYS.stream().filter(e::has).toList();
            StringJoiner canon = new StringJoiner(",", "{", "}");
            present.forEach(k -> canon.add(q(k) + ":" + (e.get(k).isTextual() ? q(e.get(k).asText()) : e.get(k))));
            String kind = x(e, "kind"), who = x(e, "reviewer");
            int fi = e.path("findingIndex").asInt(-1);
            boolean in = fi >= 0 && fi < findings, valid = kind.equals("judge") ? in && e.has("status")
                    : kind.equals("memo") ? e.has("text") && (in || !e.has("findingIndex"))
                    : kind.equals("signoff") && x(e, "decision").matches("approve|reject");
            if (broken < 0 && !(valid && e.size() == present.size() + 1 && e.path("seq").asInt(-1) == i
                    && Objects.equals(prev, t(e, "prev")) && sha(canon.toString()).equals(t(e, "hash")))) {
                broken = i;
            }
            i++;
            prev = t(e, "hash");
            reviewers.add(who);
            keys.computeIfAbsent(who, k -> new TreeSet<>()).add(x(e, "keyId"));
            if (kind.equals("judge") && valid) {
                status.put(fi, t(e, "status"));
            }
            memos += kind.equals("memo") ? 1 : 0;
            sign = kind.equals("signoff") ? e : sign;
        }
        Map<String, Integer> by = new TreeMap<>();
        status.values().forEach(s -> by.merge(s, 1, Integer::sum));
        return new Acceptance(broken < 0, broken, i, List.copyOf(reviewers), status.size(), findings, by,
                t(sign, "decision"), t(sign, "reviewer"), t(sign, "at"), memos,
                keys.entrySet().stream().filter(k -> k.getValue().size() > 1).map(Map.Entry::getKey).toList());
    }

    private static String page(JsonNode d, String json, String digest) {
        String v = x(d, "verdict");
        JsonNode s = d.path("scope"), svn = s.path("svn");
        StringBuilder b = new StringBuilder(16384).append("<!DOCTYPE html>\n<html lang=\"").append(e(x(d, "locale")))
                .append("\"><head><meta charset=\"utf-8\"><meta name=\"lorlato-digest\" content=\"").append(e(digest))
                .append("\"><title>LorlaTo review: ").append(e(x(d, "project"))).append("</title><style>").append(CSS)
                .append("</style></head>\n<body>\n<h1>LorlaTo review: ").append(e(x(d, "project")))
                .append("</h1>\n<p class=\"").append(e(v)).append("\">").append(v.equals("NO_FINDINGS") ? "No findings"
                        : v.equals("FINDINGS_TO_REVIEW") ? "Findings to review: " + x(d, "effectiveFindings")
                        : "Incomplete: not every applicable check completed").append("</p>\n<table>\n");
        String[] meta = {"Project folder", x(d, "projectRoot"), "Reviewed by", x(d, "user"), "Generator",
                x(d, "generator") + ", engine " + x(d, "engineVersion"), "Started", x(d, "startedAt"), "Locale",
                x(d, "locale"), "Status", x(d, "status") + (d.path("coverageComplete").asBoolean() ? ", all" : ", NOT all")
                + " applicable checks completed", "Scope", x(s, "mode") + "; paths: " + join(s.path("paths"),
                "all source roots") + "; rules: " + join(s.path("onlyRules"), "all"), "SVN", svn.isObject()
                ? x(svn, "target") + " " + x(svn, "oldRevision") + ".." + x(svn, "newRevision") + " " + x(svn, "pegRevision")
                : "-", "Rule snapshot", x(d, "ruleSnapshot"), "Data SHA-256", digest, "Renderer", x(d, "renderer")};
        for (int i = 0; i < meta.length; i += 2) {
            cells(b.append("<tr><th>").append(meta[i]), meta[i + 1]).append("</tr>\n");
        }
        b.append("</table>\n<h2>Findings</h2>\n<table class=\"f\"><tr><th>#<th>Severity<th>Rule<th>Location<th>Title"
                + "<th>Message<th>In<th>Evidence<th>State<th>Review</tr>\n");
        int i = 0;
        for (JsonNode f : d.path("findings")) {
            boolean eff = f.path("effective").asBoolean();
            String sup = x(f, "suppression");
            cells(b.append(eff ? "<tr>" : "<tr class=\"sup\">"), String.valueOf(i + 1),
                    x(f, "severity") + " " + x(f, "confidenceBand"), x(f, "ruleId") + " v" + x(f, "ruleVersion"),
                    x(f, "path") + ":" + x(f, "line"), x(f, "title"), x(f, "message"), x(f, "container"),
                    x(f, "evidence"), (eff ? "to review" : "suppressed") + (sup.isEmpty() ? "" : ": " + sup)
                    + (x(f, "baselineState").equals("EXISTING") ? "; in baseline" : ""))
                    .append("<td><select data-i=\"").append(i).append("\"><option value=\"\">-<option>confirmed"
                            + "<option>false-positive<option>accepted-risk<option>fixed</select> <input data-i=\"")
                    .append(i).append("\" placeholder=\"memo\"><button data-a=\"memo\" data-i=\"").append(i++)
                    .append("\">Add</button></tr>\n");
        }
        table(b, "Rules", "Rule<th>Version<th>Severity<th>Package<th>Findings", d.path("rules"), r -> new String[] {
                x(r, "id"), x(r, "version"), x(r, "severity"), x(r, "packageId"), String.valueOf(r.path("findings").asInt())});
        table(b, "Reviewed files", "File<th>SHA-256<th>Revision", d.path("files"), f -> new String[] {x(f, "path"),
                x(f, "sha256"), x(f, "revision").isEmpty() ? "working file" : x(f, "revision")});
        b.append("</table>\n<h2>Coverage notes and errors</h2>\n<ul>\n");
        d.path("notes").forEach(n -> b.append("<li>").append(e(n.asText())).append("\n"));
        d.path("errors").forEach(n -> b.append("<li>error: ").append(e(n.asText())).append("\n"));
        return b.append("</ul>\n").append(FORM).append("<script type=\"application/json\" id=\"lorlato-data\">")
                .append(json).append("</script>\n<script>").append(JS).append("</script>\n</body></html>\n").toString();
    }

    private static StringBuilder cells(StringBuilder b, String... cells) {
        for (String c : cells) {
            b.append("<td>").append(e(c));
        }
        return b;
    }

    private static void table(StringBuilder b, String title, String heads, JsonNode rows,
            Function<JsonNode, String[]> row) {
        b.append("</table>\n<h2>").append(title).append("</h2>\n<table><tr><th>").append(heads).append("</tr>\n");
        rows.forEach(n -> cells(b.append("<tr>"), row.apply(n)).append("</tr>\n"));
    }

    private static ObjectNode rule(Map<String, ObjectNode> rules, String id) {
        return rules.computeIfAbsent(String.valueOf(id), k -> M.createObjectNode().put("id", k));
    }

    private static String join(JsonNode list, String none) {
        StringJoiner j = new StringJoiner(", ").setEmptyValue(none);
        list.forEach(n -> j.add(n.asText()));
        return j.toString();
    }

    private static Pattern block(String id) {
        return Pattern.compile("<script type=\"application/json\" id=\"" + id + "\">(.*?)</script>", Pattern.DOTALL);
    }

    private static JsonNode tree(String json) {
        try {
            JsonNode n = M.readTree(json);
            return n != null && n.isContainerNode() ? n : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String sha(String s) {
        return SourceText.sha256(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String t(JsonNode n, String field) {
        JsonNode v = n == null ? null : n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static String x(JsonNode n, String field) {
        return n.path(field).asText("");
    }

    private static String e(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** A string as JavaScript's JSON.stringify writes it. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        s.codePoints().forEach(c -> {
            int k = "\"\\\b\f\n\r\t".indexOf(c);
            b.append(k >= 0 ? "\\" + "\"\\bfnrt".charAt(k) : c < 0x20 || c >= 0xD800 && c < 0xE000
                    ? String.format("\\u%04x", c) : Character.toString(c));
        });
        return b.append('"').toString();
    }

    private static final String CSS = "body{font:14px sans-serif;margin:1.5em}table{border-collapse:collapse}td,th{border:"
            + "1px solid #ccc;padding:3px;text-align:left;vertical-align:top}.f td:nth-child(4),.f td:nth-child(8){font-family:"
            + "monospace}.f td:nth-child(5){font-weight:bold}.sup{color:#888}p[class]{font-size:1.4em;padding:6px}"
            + ".NO_FINDINGS{background:#dfd}.FINDINGS_TO_REVIEW{background:#ffd}.INCOMPLETE{background:#fdd}";

    private static final String FORM = """
<h2>Acceptance</h2>
<p>Your name <input id="lz-name"> Memo <input id="lz-memo" size="40"> <button data-a="memo">Add memo</button>
 Decision <select id="lz-dec"><option>approve<option>reject</select> <button data-a="signoff">Sign off</button>
 <button data-a="save">Save copy</button> <span id="lz-msg"></span></p>
<ol id="lz-log"></ol>
""";

    /** Entries chained by SHA-256: hash = sha256 of the canonical entry (KEYS order, no hash), prev = the previous hash. */
    private static final String JS = """
(function(){var D=document,$=function(i){return D.getElementById(i)},Q=function(s){return D.querySelector(s)},
base=D.documentElement.cloneNode(true),log=[],key,q=Promise.resolve(),
K='seq at reviewer keyId kind findingIndex status text decision prev'.split(' ');
function msg(s){$('lz-msg').textContent=s}
function hex(a){return Array.from(new Uint8Array(a),function(x){return(x+256).toString(16).slice(1)}).join('')}
function rnd(){return hex(crypto.getRandomValues(new Uint8Array(16)))}
try{log=JSON.parse($('lorlato-acceptance').textContent)}catch(x){}
try{key=localStorage.lorlatoKey=localStorage.lorlatoKey||rnd()}catch(x){key=key||rnd()}
function show(){var l=$('lz-log');l.textContent='';D.querySelectorAll('select[data-i]').forEach(function(s){s.value=''});
log.forEach(function(e){var s=Q('select[data-i="'+e.findingIndex+'"]');l.appendChild(D.createElement('li')).textContent=[e.at,
e.reviewer,String(e.keyId).slice(0,8),e.kind,e.findingIndex>=0?'#'+(e.findingIndex+1):'',e.status||e.decision||'',e.text||''].join(' ');
if(e.kind=='judge'&&s)s.value=e.status})}
function add(f){var n=$('lz-name').value.trim();
if(!n||!crypto.subtle){show();msg(n?'No SHA-256 here: open the file directly.':'Enter your name first.');return}
q=q.then(function(){var e={seq:log.length,at:new Date().toISOString(),reviewer:n,keyId:key},o={},k;for(k in f)e[k]=f[k];
e.prev=log.length?log[log.length-1].hash:'';K.forEach(function(k){if(e[k]!==undefined)o[k]=e[k]});
return crypto.subtle.digest('SHA-256',new TextEncoder().encode(JSON.stringify(o))).then(function(h){
e.hash='sha256:'+hex(h);log.push(e);show();msg(log.length+' entries, not saved yet')})}).catch(msg);return 1}
D.addEventListener('change',function(v){var t=v.target;
if(t.matches('select[data-i]')&&t.value)add({kind:'judge',findingIndex:+t.dataset.i,status:t.value})});
D.addEventListener('click',function(v){var t=v.target.dataset||{},i=t.i,b,f={kind:t.a};
if(t.a=='memo'){b=i?Q('input[data-i="'+i+'"]'):$('lz-memo');if(i)f.findingIndex=+i;f.text=b.value.trim();if(f.text&&add(f))b.value=''}
if(t.a=='signoff'){f.decision=$('lz-dec').value;add(f)}
if(t.a=='save')q=q.then(function(){var c=base.cloneNode(true),s=c.querySelector('#lorlato-acceptance'),
d=c.querySelector('#lorlato-data'),a=D.createElement('a');
if(!s){s=D.createElement('script');s.type='application/json';s.id='lorlato-acceptance';d.parentNode.insertBefore(s,d)}
c.setAttribute('data-lorlato-exported',new Date().toISOString());s.textContent=JSON.stringify(log).split('<').join('\\\\u003c');
a.href=URL.createObjectURL(new Blob(['<!DOCTYPE html>\\n'+c.outerHTML],{type:'text/html'}));
a.download=(location.pathname.split('/').pop()||'report').replace(/(-accepted)?[.]html?$/i,'')+'-accepted.html';
D.body.appendChild(a);a.click();a.remove();msg('Saved a copy with '+log.length+' entries.')})});show()})();
""";
}
