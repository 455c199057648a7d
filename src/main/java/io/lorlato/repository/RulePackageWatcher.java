package io.lorlato.repository;

import java.io.*;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * One daemon thread polls the watched paths (files, or directories recursively; they may not exist) and runs a
 * project's callback when the (path, size, mtime) signature of its files changed.
 */
public final class RulePackageWatcher implements AutoCloseable {
    private record Watch(List<Path> paths, Runnable onChange, String[] last) {}

    private final Map<String, Watch> watches = new ConcurrentHashMap<>();
    private final Thread thread;
    private volatile boolean running = true;

    public RulePackageWatcher(long intervalMillis) {
        thread = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(Math.max(10, intervalMillis));
                } catch (InterruptedException e) {
                    continue;
                }
                for (Watch w : watches.values()) {
                    String now = signature(w.paths());
                    if (!running || now.equals(w.last()[0])) continue;
                    w.last()[0] = now;
                    try {
                        w.onChange().run();
                    } catch (RuntimeException e) {
                        System.err.println("[lorlato] rule watcher callback failed: " + e);
                    }
                }
            }
        }, "lorlato-rule-watcher");
        thread.setDaemon(true);
        thread.start();
    }

    /** Replaces an earlier watch of the project. */
    public void watch(String projectId, List<Path> paths, Runnable onChange) {
        watches.put(projectId, new Watch(List.copyOf(paths), onChange, new String[] {signature(paths)}));
    }

    public void unwatch(String projectId) {
        watches.remove(projectId);
    }

    /** Stops the thread and waits for it, so no callback runs afterwards. */
    @Override
    public void close() {
        running = false;
        thread.interrupt();
        try {
            if (Thread.currentThread() != thread) thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String signature(List<Path> paths) {
        StringBuilder b = new StringBuilder();
        for (Path p : paths) {
            try (Stream<Path> files = Files.walk(p)) {
                files.sorted().forEach(f -> {
                    try {
                        var a = Files.readAttributes(f, BasicFileAttributes.class);
                        if (a.isRegularFile()) b.append(f).append('|').append(a.size()).append('|').append(a.lastModifiedTime()).append('\n');
                    } catch (IOException e) {
                        b.append(f).append("|gone\n");
                    }
                });
            } catch (IOException | UncheckedIOException e) {
                b.append(p).append("|missing\n");
            }
        }
        return b.toString();
    }
}
