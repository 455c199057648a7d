package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ValidationReport;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;
import org.w3c.dom.Element;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.*;

/**
 * Installs the packages of a channel of an SVN rules repository (never activates them).
 * Layout: {@code <repo>/channels/<channel>.json} holds
 * {@code {"packages": [{"packageId": "team-rules", "packageVersion": "1.2.0", "path": "packages/team-rules/1.2.0"}]}},
 * each path relative to the repository root and naming a rule package folder (signed for a trusted key).
 * The channel file and all its packages are read at one revision: --revision, else HEAD at the time of the sync.
 */
public final class SvnRuleSync {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final SvnClient svn;
    private final RuleRepository repository;

    public record SyncResult(String channel, String channelRevision, List<Entry> packages, List<String> warnings) {}

    /** state: INSTALLED, PRESENT (same id and version already installed) or REJECTED. */
    public record Entry(String packageId, String packageVersion, String state, String message) {}

    public SvnRuleSync(SvnClient svn, RuleRepository repository) {
        this.svn = svn;
        this.repository = repository;
    }

    public SyncResult sync(String repoUrl, String channel, String revision, CancelToken token)
            throws ScmException, IOException {
        if (!channel.matches("[A-Za-z0-9._-]+") || channel.startsWith(".")) {
            throw new IllegalArgumentException("invalid channel name: " + channel);
        }
        String base = repoUrl.replaceAll("/+$", ""), file = base + "/channels/" + channel + ".json";
        Element info = svn.xml(token, "entry", "info", "--xml",
                file + "@" + (revision == null || revision.isBlank() ? "HEAD" : revision)).get(0);
        String at = info.getAttribute("revision");
        String changed = SvnClient.attr(info, "commit", "revision");
        JsonNode doc = JSON.readTree(svn.run(token, "cat", file + "@" + at));
        Set<String> installed = repository.store().list().stream()
                .map(i -> i.packageId() + "@" + i.packageVersion()).collect(Collectors.toSet());
        List<Entry> entries = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        if (!doc.path("packages").isArray()) {
            warnings.add("channel " + channel + " has no packages list");
        }
        for (JsonNode n : doc.path("packages")) {
            String id = n.path("packageId").asText(""), version = n.path("packageVersion").asText("");
            String path = n.path("path").asText("").replaceAll("^/+|/+$", "");
            if (id.isBlank() || version.isBlank() || path.isBlank() || path.matches("(.*/)?\\.\\.?(/.*)?")) {
                warnings.add("malformed channel entry skipped: " + n);
            } else if (installed.contains(id + "@" + version)) {
                entries.add(new Entry(id, version, "PRESENT", "already installed"));
            } else {
                entries.add(install(id, version, base + "/" + path + "@" + at, token));
            }
        }
        return new SyncResult(channel, changed.isEmpty() ? at : changed, entries, warnings);
    }

    private Entry install(String id, String version, String url, CancelToken token) throws ScmException, IOException {
        Path tmp = Files.createTempDirectory("lorlato-sync");
        try {
            Path dir = tmp.resolve("package");
            try {
                svn.run(token, "export", "--quiet", url, dir.toString());
            } catch (ScmException e) {
                if (token.isCancelled()) {
                    throw e;
                }
                return new Entry(id, version, "REJECTED", "export failed: " + e.getMessage());
            }
            var r = repository.importPackage(dir, false, url);
            List<ValidationReport.Issue> issues = r.verification().report().issues;
            return r.ok() ? new Entry(id, version, "INSTALLED", "installed, trust " + r.verification().trust())
                    : new Entry(id, version, "REJECTED", issues.isEmpty() ? "verification failed" : issues.get(0).toString());
        } finally {
            try (Stream<Path> s = Files.walk(tmp)) {
                s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
