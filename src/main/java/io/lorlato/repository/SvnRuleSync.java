package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;
import io.lorlato.api.CancelToken;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

/**
 * Installs the packages of a channel of an SVN rules repository (never activates them).
 * Layout: {@code <repo>/channels/<channel>.json} holds
 * {@code {"packages": [{"packageId": "team-rules", "packageVersion": "1.2.0", "path": "packages/team-rules/1.2.0"}]}},
 * each path relative to the repository root and naming a rule package folder (signed for a trusted key).
 * The channel file and all its packages are read at one revision: --revision, else HEAD at the time of the sync.
 */
public final class SvnRuleSync {
    private final SvnClient svn;
    private final RuleRepository repository;

    public record SyncResult(String channel, String channelRevision, List<Entry> packages, List<String> warnings) {}

    /** state: INSTALLED, PRESENT (same id and version already installed) or REJECTED. */
    public record Entry(String packageId, String packageVersion, String state, String message) {}

    public SvnRuleSync(SvnClient svn, RuleRepository repository) {
        this.svn = svn;
        this.repository = repository;
    }

    public SyncResult sync(String repoUrl, String channel, String revision, CancelToken token) throws ScmException, IOException {
        String base = repoUrl.replaceAll("/+$", ""), file = base + "/channels/" + channel + ".json";
        String at = svn.xml(token, "entry", "info", "--xml", file + "@" + (revision == null ? "HEAD" : revision)).get(0).getAttribute("revision");
        JsonNode doc = PackageDigests.JSON.readTree(svn.run(token, "cat", file + "@" + at));
        List<Entry> entries = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (JsonNode n : doc.path("packages")) {
            String id = n.path("packageId").asText(), version = n.path("packageVersion").asText(), path = n.path("path").asText();
            if (id.isEmpty() || version.isEmpty() || path.isEmpty()) {
                warnings.add("malformed channel entry skipped: " + n);
            } else if (repository.store().find(id, version) != null) {
                entries.add(new Entry(id, version, "PRESENT", "already installed"));
            } else {
                entries.add(install(id, version, base + "/" + path + "@" + at, token));
            }
        }
        return new SyncResult(channel, at, entries, warnings);
    }

    private Entry install(String id, String version, String url, CancelToken token) throws IOException {
        Path tmp = Files.createTempDirectory("lorlato-sync"), dir = tmp.resolve("package");
        try {
            svn.run(token, "export", "--quiet", url, dir.toString());
            var r = repository.importPackage(dir, false, url);
            return new Entry(id, version, r.ok() ? "INSTALLED" : "REJECTED", r.ok() ? "installed, trust " + r.verification().trust()
                    : r.verification().report().issues.stream().findFirst().map(Object::toString).orElse("verification failed"));
        } catch (ScmException e) {
            return new Entry(id, version, "REJECTED", "export failed: " + e.getMessage());
        } finally {
            try (Stream<Path> s = Files.walk(tmp)) {
                s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
