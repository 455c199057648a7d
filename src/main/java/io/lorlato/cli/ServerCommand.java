/*
 * Runs the engine as a JSON-RPC server over stdio. The real stdout descriptor is kept for protocol
 * frames, while `System.out` is redirected to stderr so stray prints cannot corrupt the stream.
 * The command then waits on the started server and closes the server and services on the way out.
 */
package io.lorlato.cli;

import io.lorlato.server.EngineServer;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/** Run the engine as a stdio JSON-RPC server. */
@CommandLine.Command(name = "server", mixinStandardHelpOptions = true,
        description = "Run the engine as a JSON-RPC server on stdin/stdout (logs on stderr).")
final class ServerCommand implements Callable<Integer> {
    @CommandLine.ParentCommand Main main;
    @CommandLine.Option(names = "--stdio", required = true,
            description = "Use stdin/stdout framing (the only supported transport).") boolean stdio;
    @CommandLine.Option(names = "--watch-interval-ms", description = "Rule file polling interval (default 1000).")
    long watchInterval = 1000L;

    @Override public Integer call() throws Exception {
        // Captured before redirection: this stream writes to descriptor 1 directly, regardless of
        // what `System.out` becomes.
        var protocolOut = new java.io.FileOutputStream(java.io.FileDescriptor.out);
        // After this, any `System.out` output anywhere in the process lands on stderr as UTF-8
        // logs.
        System.setOut(new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.err), true, "UTF-8"));
        try (Services s = main.services(List.of());
                var server = new EngineServer(s, watchInterval)) {
            server.start(new java.io.FileInputStream(java.io.FileDescriptor.in), protocolOut).join();
        }
        return Main.OK;
    }
}
