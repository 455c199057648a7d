package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;

/**
 * Has a worker try what isolation should block: a connection to a port this process listens on (127.0.0.1) and
 * overwriting a file beside its work folder (after reading it). The outcome is what this process observes.
 */
public final class IsolationProbe {
    private IsolationProbe() {
    }

    public static Isolation current(WorkerLauncher launcher) {
        try (WorkerLauncher.Worker w = launcher.start()) {
            return probe(launcher, w);
        } catch (IOException | RuntimeException e) {
            return new Isolation(launcher.mechanism(), false, "the behaviour probe failed: " + e.getMessage(), List.of("unknown: not probed"));
        }
    }

    static Isolation probe(WorkerLauncher launcher, WorkerLauncher.Worker w) throws IOException {
        Path file = w.work().resolveSibling("lorlato-probe-" + UUID.randomUUID());
        String token = UUID.randomUUID().toString();
        Files.writeString(file, token);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(1000);
            boolean read = token.equals(w.call(JsonNodeFactory.instance.objectNode().put("op", "probe")
                    .put("port", server.getLocalPort()).put("file", file.toString())).path("read").asText()), net = true;
            try {
                server.accept().close();
            } catch (SocketTimeoutException e) {
                net = false;
            }
            boolean write = !token.equals(Files.readString(file));
            List<String> risks = new ArrayList<>();
            if (net) risks.add("the worker can open network connections");
            if (write) risks.add("the worker can write files outside its work folder");
            if (read) risks.add("the worker can read files outside its work folder, such as this user's keys and sources");
            return new Isolation(launcher.mechanism(), !net && !write, "behaviour probe: network connection " + (net ? "succeeded" : "blocked")
                    + ", file write outside the work folder " + (write ? "succeeded" : "blocked") + ", file read outside it "
                    + (read ? "succeeded" : "blocked") + (launcher.mechanism().contains("bwrap") ? "" : "; no usable OS sandbox (bwrap) on PATH"), risks);
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
