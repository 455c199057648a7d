/*
 * Provides the project command group, whose subcommand init writes a project configuration file
 * under .lorlato in the project root; the group alone prints usage and returns USAGE. init starts
 * from defaults, overrides them from Eclipse settings or a Maven-style src/main/java layout,
 * renders the YAML by hand with quote and list, writes it, and adds a .gitignore for local files
 * when none exists.
 */
package io.lorlato.cli;

import io.lorlato.engine.project.EclipseProjectImporter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "project", mixinStandardHelpOptions = true,
        description = "Project configuration.",
        subcommands = ProjectCommand.Init.class)
final class ProjectCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        new CommandLine(this).usage(System.out);
        return Main.USAGE;
    }

    @CommandLine.Command(name = "init", mixinStandardHelpOptions = true,
            description = "Write .lorlato/project.yaml and a .gitignore/svn:ignore hint for local.yaml.")
    static final class Init implements Callable<Integer> {

        @CommandLine.Option(names = {"-p", "--project"}, description = "Project root.")
        Path project = Path.of(".");
        @CommandLine.Option(names = "--from-eclipse", description = "Import source roots, class path, level and encoding from .classpath/.settings.")
        boolean fromEclipse;
        @CommandLine.Option(names = "--force", description = "Overwrite an existing project.yaml.")
        boolean force;

        @Override
        public Integer call() throws Exception {
            // Making the path absolute and normalized lets getFileName below return the folder
            // name even for the default "." option.
            Path root = project.toAbsolutePath().normalize();
            Path file = root.resolve(".lorlato/project.yaml");
            // Without --force an existing file stops the command with USAGE before anything is
            // written, the .gitignore included.
            if (Files.exists(file) && !force) {
                System.err.println(file + " exists; use --force to overwrite");
                return Main.USAGE;
            }
            // Defaults when nothing is imported: sources in src, level 17, UTF-8, and no test
            // roots, classpath, per-file encodings or gaps.
            List<String> src = List.of("src");
            List<String> test = List.of();
            List<String> cp = List.of();
            String level = "17";
            String encoding = "UTF-8";
            Map<String, String> encodings = Map.of();
            List<String> gaps = List.of();
            if (fromEclipse) {
                EclipseProjectImporter.Imported imp = EclipseProjectImporter.read(root);
                // Imported values replace defaults only when present: an empty source root list
                // keeps src, and a null level or encoding keeps 17 or UTF-8, while test roots,
                // classpath, encodings and gaps are taken as returned.
                src = imp.sourceRoots().isEmpty() ? src : imp.sourceRoots();
                test = imp.testSourceRoots();
                cp = imp.classpath();
                level = imp.sourceLevel() == null ? level : imp.sourceLevel();
                encoding = imp.encoding() == null ? encoding : imp.encoding();
                encodings = imp.encodings();
                gaps = imp.gaps();
            } else if (Files.isDirectory(root.resolve("src/main/java"))) {
                src = List.of("src/main/java");
                test = Files.isDirectory(root.resolve("src/test/java")) ? List.of("src/test/java") : List.of();
            }

            StringBuilder y = new StringBuilder();
            y.append("# LorlaTo project configuration (shared; commit it).\n");
            y.append("# Machine-specific values (jdkHome, external roots) belong in .lorlato/local.yaml (do not commit).\n");
            y.append("projectFormatVersion: \"1.0\"\n");
            // projectId is the last segment of the root path, e.g. a root ending in /demo gives
            // "demo".
            y.append("projectId: ").append(quote(root.getFileName().toString())).append('\n');
            y.append("sourceRoots: ").append(list(src)).append('\n');
            // Empty optional lists are left out instead of being written as empty sequences.
            if (!test.isEmpty()) {
                y.append("testSourceRoots: ").append(list(test)).append('\n');
            }
            if (!cp.isEmpty()) {
                y.append("classpath: ").append(list(cp)).append('\n');
            }
            y.append("javaSourceLevel: ").append(quote(level)).append('\n');
            y.append("encoding: ").append(quote(encoding)).append('\n');
            if (!encodings.isEmpty()) {
                y.append("encodings:\n");
                encodings.forEach((k, v) -> y.append("  ").append(quote(k)).append(": ").append(quote(v)).append('\n'));
            }
            y.append("rules:\n  builtin: true\n");
            for (String g : gaps) {
                y.append("# TODO: ").append(g).append('\n');
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, y.toString(), StandardCharsets.UTF_8);

            Path ignore = root.resolve(".lorlato/.gitignore");
            // An existing .gitignore is kept even when --force rewrites project.yaml; the .lorlato
            // directory exists by now because of the createDirectories call above.
            if (!Files.exists(ignore)) {
                Files.writeString(ignore, "local.yaml\ncache/\n");
            }
            System.out.println("wrote " + root.relativize(file));
            gaps.forEach(gap -> System.out.println("todo: " + gap));
            return Main.OK;
        }

        /**
         * Backslashes are escaped before quotes so the backslashes added for quotes are not
         * doubled again; e.g. a"b becomes "a\"b" and C:\x becomes "C:\\x".
         */
        private static String quote(String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        /**
         * Renders a YAML flow sequence of quoted items, e.g. src and lib give ["src", "lib"] and
         * an empty list gives [].
         */
        private static String list(List<String> l) {
            return "[" + String.join(", ", l.stream().map(Init::quote).toList()) + "]";
        }
    }
}
