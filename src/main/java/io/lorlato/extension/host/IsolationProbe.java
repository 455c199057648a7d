/*
 * Measures worker isolation from the host side. A loopback server socket and a temporary file are
 * handed to the worker, and the outcome is judged by whether the socket accepts a connection and
 * whether the file gains content. current starts a throwaway worker with no JARs for this, and a
 * failed probe yields an unverified Isolation.
 */
package io.lorlato.extension.host;

import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import static io.lorlato.extension.host.ExtensionVerifier.M;

/** Has a worker try what isolation should block: a connection to a port of this process and a write to a file of it. */
public final class IsolationProbe {
    public static Isolation current(WorkerLauncher launcher) {
        try (WorkerLauncher.Worker w = launcher.start(List.of())) {
            return probe(w);
        } catch (Exception e) {
            return new Isolation(WorkerLauncher.MECHANISM, false, "the behaviour probe failed: " + e.getMessage(), List.of("unknown: not probed"));
        }
    }

    /** What this process observes, not what the worker says. */
    static Isolation probe(WorkerLauncher.Worker w) throws IOException {
        Path file = Files.createTempFile("lorlato-probe", ".txt");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Waits up to one second for the worker's connection, and a timeout counts as blocked.
            server.setSoTimeout(1000);
            w.call(M.createObjectNode().put("port", server.getLocalPort()).put("file", file.toString()));
            // Checked after the call returns, since the worker answers only after attempting the
            // write. The temp file starts empty, so any size above zero means the write succeeded.
            boolean net = true, write = Files.size(file) > 0;
            try {
                server.accept().close();
            } catch (SocketTimeoutException e) {
                net = false;
            }
            // The read risk is listed unconditionally, and verified needs both the connection and
            // the write to be blocked.
            List<String> risks = new ArrayList<>(List.of("no OS sandbox: the worker can read what this user can read"));
            if (net) risks.add("the worker can open network connections");
            if (write) risks.add("the worker can write this user's files");
            return new Isolation(WorkerLauncher.MECHANISM, !net && !write, "behaviour probe: network connection "
                    + (net ? "succeeded" : "blocked") + ", file write " + (write ? "succeeded" : "blocked"), risks);
        } finally {
            // The temp file is removed even when the probe throws.
            Files.deleteIfExists(file);
        }
    }
}
