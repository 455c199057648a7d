/*
 * Builds, once per command, the objects every command shares over one home directory. Extensions
 * load before the registry because the registry merges in their detectors. One
 * `RepositoryRuleSource` is given to both the repository and the engine, so both see the same
 * policy and draft packages.
 */
package io.lorlato.cli;

import io.lorlato.engine.ReviewEngine;
import io.lorlato.extension.host.ExtensionCatalog;
import io.lorlato.repository.RepositoryPolicy;
import io.lorlato.repository.RepositoryRuleSource;
import io.lorlato.repository.RuleRepository;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.nio.file.Path;
import java.util.List;

/**
 * One-per-invocation composition root: detectors (built-in plus extensions), the
 * repository store, rule source and engine, wired over one LorlaTo home.
 */
public final class Services implements AutoCloseable {
    public final DetectorRegistry registry;
    public final ExtensionCatalog extensions;
    public final UserHome home;
    public final RepositoryPolicy policy;
    public final RuleRepository repository;
    public final ReviewEngine engine;

    public Services(Path userHome, List<Path> draftPackages) {
        // A null path selects the default home.
        this.home = userHome == null ? UserHome.defaultHome() : new UserHome(userHome);
        this.extensions = ExtensionCatalog.load(home);
        this.registry = DetectorRegistry.loadBuiltin().with(extensions.detectors());
        this.policy = RepositoryPolicy.load(home);
        var source = new RepositoryRuleSource(registry, home, policy);
        // A null draft list is treated as empty.
        source.addDraftPackages(draftPackages == null ? List.of() : draftPackages);
        this.repository = new RuleRepository(home, registry, policy, source);
        this.engine = new ReviewEngine(registry, source);
        // Review caches live under `cache` in the chosen home, so separate homes never share
        // cached results.
        this.engine.useCacheDirectory(home.root().resolve("cache"));
    }

    /**
     * Closes the engine first, then the extension catalog; the repository and policy are not
     * closed here.
     */
    @Override
    public void close() {
        engine.close();
        extensions.close();
    }
}
