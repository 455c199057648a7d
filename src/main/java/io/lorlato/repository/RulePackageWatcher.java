package io.lorlato.repository;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

/**
 * One daemon thread polls the watched paths (files, or directories recursively; they may not exist) and runs a
 * project's callback when the (path, size, mtime) signature of its files changed.
 */
public final class RulePackageWatcher implements AutoCloseable {
    private final Map<String, Runnable> watches = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lorlato-rule-watcher");
        t.setDaemon(true);
        return t;
    });

    public RulePackageWatcher(long intervalMillis) {
        timer.scheduleWithFixedDelay(() -> watches.values().forEach(Runnable::run), intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    public void watch(String projectId, List<Path> paths, Runnable onChange) {
        String[] last = {signature(paths)};
        watches.put(projectId, () -> {
            String now = signature(paths);
            if (!now.equals(last[0])) {
                last[0] = now;
                onChange.run();
            }
        });
    }

    public void unwatch(String projectId) {
        watches.remove(projectId);
    }

    /** Stops the thread and waits for it, so no callback runs afterwards. */
    @Override
    public void close() {
        timer.shutdownNow();
        try {
            timer.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String signature(List<Path> paths) {
        StringBuilder b = new StringBuilder();
        for (Path p : paths) {
            try (Stream<Path> files = Files.walk(p)) {
                files.sorted().forEach(f -> b.append(f).append(' ').append(f.toFile().length()).append(' ').append(f.toFile().lastModified()).append('\n'));
            } catch (Exception e) {
                b.append(p).append('-');
            }
        }
        return b.toString();
    }
}
