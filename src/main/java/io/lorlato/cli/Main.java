/*
 * Builds the top-level picocli command, registers the subcommands and turns every outcome into a
 * numeric exit code. run installs handlers so that bad arguments, and any IllegalArgumentException
 * a subcommand throws, give 64, while any other exception gives 2. Subcommands read the global
 * --user-home and --locale options through their parent field.
 */
package io.lorlato.cli;

import io.lorlato.engine.EngineInfo;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/**
 * LorlaTo command line interface. User-visible text is localized
 * (zh, ja, en).
 */
@Command(name = "lorlato",
        mixinStandardHelpOptions = true,
        versionProvider = Main.Version.class,
        description = "Explainable Java code review with versioned team rule packages.",
        subcommands = {
                ReviewCommand.class,
                RulesCommand.class,
                KeysCommand.class,
                CapabilitiesCommand.class,
                ProbeCommand.class,
                ProjectCommand.class,
                BaselineCommand.class,
                Bug2RuleCommand.class,
                FeedbackCommand.class,
                ExtensionsCommand.class,
                ServerCommand.class,
                ReportCommand.class,
                CommandLine.HelpCommand.class,
        })
public final class Main implements Callable<Integer> {

    public static final int OK = 0;
    public static final int FINDINGS = 1;
    public static final int REVIEW_FAILED = 2;
    public static final int INCOMPLETE = 3;
    public static final int REJECTED = 4;
    public static final int USAGE = 64;

    @Option(names = "--user-home", description = "Per-user state directory (default ~/.lorlato).")
    Path userHome;

    @Option(names = "--locale", description = "Message language: zh, ja or en (default: system).")
    String locale;

    @Spec
    CommandLine.Model.CommandSpec spec;

    public static void main(String[] args) {
        // main exits the JVM with the code from run; run itself only returns the code.
        System.exit(run(args));
    }

    public static int run(String... args) {
        CommandLine cl = new CommandLine(new Main());
        // Maps parameter errors to 64 and anything else to 2 whenever picocli consults this mapper
        // for an exit code.
        cl.setExitCodeExceptionMapper(e -> e instanceof CommandLine.ParameterException ? USAGE : REVIEW_FAILED);
        cl.setParameterExceptionHandler((ex, a) -> {
            CommandLine cmd = ex.getCommandLine();
            cmd.getErr().println("error: " + ex.getMessage());
            // qualifiedName names the failing subcommand, so the hint reads, for example, Try
            // 'lorlato keys generate --help'.
            cmd.getErr().println("Try '" + cmd.getCommandSpec().qualifiedName() + " --help' for usage.");
            return USAGE;
        });
        cl.setExecutionExceptionHandler((ex, cmd, parse) -> {
            // Exceptions without a message fall back to toString, so a bare NullPointerException
            // prints its class name.
            cmd.getErr().println("error: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            // IllegalArgumentException counts as a usage error, which is how the validation checks
            // in activate, revoke, keys generate and prepare end with exit code 64.
            return ex instanceof CommandLine.ParameterException || ex instanceof IllegalArgumentException
                    ? USAGE : REVIEW_FAILED;
        });
        return cl.execute(args);
    }

    @Override
    public Integer call() {
        // Bare lorlato prints usage to the configured output and exits 64.
        spec.commandLine().usage(spec.commandLine().getOut());
        return USAGE;
    }

    /** Services for the selected user home and the given draft files. */
    Services services(java.util.List<Path> drafts) {
        return new Services(userHome, drafts);
    }

    /** The active message language: --locale or the system default. */
    String locale() {
        // Without --locale the system default is returned as a BCP 47 tag such as en-US; a given
        // value is returned as it stands.
        return locale == null ? Locale.getDefault().toLanguageTag() : locale;
    }

    public static final class Version implements IVersionProvider {
        @Override
        public String[] getVersion() {
            // The JDK part shows only the feature release number from Runtime.version(), without
            // update or build parts.
            return new String[]{"LorlaTo " + EngineInfo.version()
                    + " (protocol " + EngineInfo.protocolVersion() + ", JDK "
                    + Runtime.version().feature() + ")"};
        }
    }
}
