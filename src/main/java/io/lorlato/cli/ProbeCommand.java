/*
 * Checks what the Java analysis can do on a project and prints the result. The project is resolved
 * through the engine from the parent command's services, sources are collected for the requested
 * paths, XML files are dropped, and the rest go to CapabilityProbe. The printed lines cover parse
 * counts, identity checks, project configuration warnings and probe notes. The exit code is OK
 * only when the probe reports that symbol identity works, otherwise INCOMPLETE.
 */
package io.lorlato.cli;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.snapshot.SourceCollector;
import io.lorlato.validation.CapabilityProbe;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "probe", mixinStandardHelpOptions = true,
        description = "Check JDT parsing, JDK library and symbol identity on a project.")
final class ProbeCommand implements Callable<Integer> {

    /**
     * Injected by picocli with the enclosing Main command, whose services method supplies the
     * engine.
     */
    @CommandLine.ParentCommand
    Main main;
    @CommandLine.Option(names = {"-p", "--project"}, description = "Project root.")
    Path project = Path.of(".");
    @CommandLine.Parameters(description = "Files or directories (default: all source roots).")
    List<String> paths = new ArrayList<>();
    @CommandLine.Mixin
    TrustOption trust;

    @Override
    public Integer call() throws Exception {
        // Services is closed by try-with-resources when call returns or throws, after all output
        // is printed.
        try (Services s = main.services(List.of())) {
            // The trust flag comes from the shared TrustOption mixin and is passed straight to
            // project resolution.
            ResolvedProject p = s.engine.resolveProject(project, null, null, trust.trusted);
            ReviewRequest req = new ReviewRequest();
            // An empty list is the default, which the parameter description documents as all
            // source roots.
            req.paths = paths;
            SourceCollector.Collected c = new SourceCollector().collect(p, req, CancelToken.none());
            // XML files are collected like other sources but excluded here, so only the remaining
            // files are probed and counted.
            List<SourceText> sources = c.sources().stream()
                    .filter(x -> !ReviewableFiles.isXml(x.path())).toList();
            CapabilityProbe.Report r = new CapabilityProbe().probe(p.java(), sources);

            System.out.println("project:         " + p.projectId() + " (" + p.origin() + ")");
            System.out.println("source level:    " + r.sourceLevel()
                    + ", system library: " + r.systemLibrary()
                    + ", bindings: " + r.bindingsRequested());
            System.out.println("files:           " + r.files()
                    + " (parsed " + r.parsed() + ", failed " + r.failed() + "), worst quality " + r.worstQuality());
            System.out.println("array initializers: " + r.arrayInitializers());
            System.out.println("read identities: " + r.readIdentities());
            System.out.println("verified:        " + r.verified());
            System.out.println("not verified:    " + r.notVerified());
            p.warnings().forEach(w -> System.out.println("config:          " + w));
            r.notes().forEach(n -> System.out.println("note:            " + n));
            // The exit code depends only on identityWorks; failed parses or unverified items alone
            // do not change it.
            return r.identityWorks() ? Main.OK : Main.INCOMPLETE;
        }
    }
}
