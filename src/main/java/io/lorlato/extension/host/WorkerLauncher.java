/*
 * Launches an extension worker as a child java process and exchanges one JSON line per request
 * over its stdin and stdout. start appends the extension JARs to the launcher's class path. The
 * returned Worker serialises calls, so request and answer lines from different threads never
 * interleave, and the child's stderr goes straight to this process.
 */
package io.lorlato.extension.host;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.*;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static io.lorlato.extension.host.ExtensionVerifier.M;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Starts {@code java -cp <classpath>:<extension JARs> ExtensionWorker}: a separate JVM process, no OS sandbox. */
public record WorkerLauncher(String classpath) {
    static final String MECHANISM = "separate JVM process";

    public static WorkerLauncher defaults() {
        return new WorkerLauncher(System.getProperty("java.class.path"));
    }

    Worker start(List<Path> jars) throws IOException {
        // Each JAR is prefixed with the platform separator, so classpath "a.jar" with jars [x.jar,
        // y.jar] gives "a.jar:x.jar:y.jar" on Unix; an empty list leaves the class path unchanged.
        String cp = classpath + jars.stream().map(j -> File.pathSeparator + j).collect(Collectors.joining());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                ExtensionWorker.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        return new Worker(p, p.outputWriter(UTF_8), p.inputReader(UTF_8));
    }

    /** A running worker: an {error} answer is an IllegalStateException, a dead worker an IOException. */
    record Worker(Process process, Writer in, BufferedReader out) implements AutoCloseable {
        synchronized JsonNode call(JsonNode request) throws IOException {
            String line = null;
            try {
                in.write(request + "\n");
                in.flush();
                line = out.readLine();
            } catch (IOException e) {
                process.destroyForcibly(); // reported below with the exit code
            }
            // A null line means end of stream, from an exit or from the forced kill above;
            // onExit().join() waits for the process so its exit code can be read.
            if (line == null) throw new IOException("the extension worker exited (exit code " + process.onExit().join().exitValue() + ")");
            JsonNode a = M.readTree(line);
            if (a.has("error")) throw new IllegalStateException(a.get("error").asText());
            return a;
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
