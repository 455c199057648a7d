package io.lorlato.cli;

import picocli.CommandLine;

/**
 * Shared {@code --trust-project} flag. Repository code cannot be trusted by default: a trusted
 * local config may point {@code svnExecutable} and {@code jdkHome}, so they are only used with
 * this explicit opt-in.
 */
final class TrustOption {

    /**
     * Defaults to false, so svnExecutable and jdkHome from a project's local config stay ignored
     * unless the flag is passed.
     */
    @CommandLine.Option(names = "--trust-project",
            description = "Trust the project: the svnExecutable and jdkHome of its "
                    + ".lorlato/local.yaml are used (without this option they are ignored; "
                    + "do not use it for a checkout you do not trust).")
    boolean trusted;
}
