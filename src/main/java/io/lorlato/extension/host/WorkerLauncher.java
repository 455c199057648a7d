package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Starts {@code java -cp <lorlato jar or classes> ExtensionWorker} in a new temporary work folder, inside bwrap
 * (read-only file system but the work folder, no network) when a working bwrap is on PATH.
 */
public final class WorkerLauncher {
    static final long TIMEOUT_SECONDS = 120;
    private static final ObjectMapper M = new ObjectMapper();
    private final String classpath;
    private final String bwrap;

    private WorkerLauncher(String classpath, String bwrap) {
        this.classpath = classpath;
        this.bwrap = bwrap;
    }

    public static WorkerLauncher defaults() {
        String cp = System.getProperty("java.class.path"), bwrap = null;
        try {
            Path self = Path.of(WorkerLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A classes folder (tests, IDE) finds its dependencies on this JVM's class path.
            cp = Files.isRegularFile(self) ? self.toString() : String.join(File.pathSeparator,
                    Arrays.stream(cp.split(File.pathSeparator)).map(p -> Path.of(p).toAbsolutePath().toString()).toList());
        } catch (Exception ignored) {
            // keep this JVM's class path
        }
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            Path b = Path.of(d, "bwrap");
            try { // bwrap may be installed but unusable (no user namespaces, e.g. in containers)
                if (bwrap == null && !d.isEmpty() && Files.isExecutable(b) && new ProcessBuilder(b.toString(), "--ro-bind", "/", "/",
                        "--unshare-net", "true").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0) {
                    bwrap = b.toString();
                }
            } catch (IOException | InterruptedException ignored) {
                // not usable
            }
        }
        return new WorkerLauncher(cp, bwrap);
    }

    public String mechanism() {
        return bwrap == null ? "separate JVM process" : "separate JVM process in a bwrap sandbox";
    }

    public Worker start() throws IOException {
        String w = Files.createTempDirectory("lorlato-worker-").toRealPath().toString();
        List<String> cmd = new ArrayList<>(bwrap == null ? List.of() : List.of(bwrap, "--ro-bind", "/", "/", "--dev", "/dev",
                "--bind", w, w, "--unshare-net", "--die-with-parent", "--chdir", w));
        cmd.addAll(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-XX:+UseSerialGC",
                "-Djava.io.tmpdir=" + w, "-cp", classpath, ExtensionWorker.class.getName()));
        return new Worker(new ProcessBuilder(cmd).directory(new File(w)).redirectError(new File(w, "worker.log")).start(), Path.of(w));
    }

    /** A running worker; after its first failure (exit, timeout, bad answer) every call fails with that reason. */
    public static final class Worker implements AutoCloseable {
        private final Process process;
        private final Path work;
        private final Writer in;
        private final BufferedReader out;
        private String failure;

        Worker(Process process, Path work) {
            this.process = process;
            this.work = work;
            this.in = process.outputWriter(UTF_8);
            this.out = process.inputReader(UTF_8);
        }

        public Path work() {
            return work;
        }

        /** The answer; an {error} answer is an IllegalStateException, a broken worker an IOException. */
        public synchronized JsonNode call(ObjectNode request) throws IOException {
            if (failure != null) throw new IOException(failure);
            JsonNode a;
            var watchdog = CompletableFuture.runAsync(process::destroyForcibly,
                    CompletableFuture.delayedExecutor(TIMEOUT_SECONDS, TimeUnit.SECONDS));
            try {
                in.write(M.writeValueAsString(request) + "\n");
                in.flush();
                String line = out.readLine();
                if (line == null) {
                    String log = Files.readString(work.resolve("worker.log")).replaceAll("\\s+", " ").strip();
                    throw new IOException((watchdog.isDone() ? "no answer within " + TIMEOUT_SECONDS + " s" : "it exited")
                            + (process.waitFor(5, TimeUnit.SECONDS) ? " (exit code " + process.exitValue() + ")" : "")
                            + (log.isEmpty() ? "" : ": " + log.substring(Math.max(0, log.length() - 300))));
                }
                a = M.readTree(line);
            } catch (IOException | InterruptedException | RuntimeException e) {
                failure = "the extension worker failed: " + e.getMessage();
                process.destroyForcibly();
                throw new IOException(failure, e);
            } finally {
                watchdog.cancel(false);
            }
            if (a.has("error")) throw new IllegalStateException(a.path("error").asText());
            return a;
        }

        @Override
        public void close() {
            failure = "the extension worker was stopped";
            process.destroyForcibly();
            ExtensionStore.delete(work);
        }
    }
}
