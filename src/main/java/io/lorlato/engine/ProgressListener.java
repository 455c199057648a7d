package io.lorlato.engine;

/** Review progress: phase "review", called after each file. */
@FunctionalInterface
public interface ProgressListener {
    void progress(String phase, int done, int total);
}
