package io.lorlato.engine;

/** Review progress: phase "collect" (0 of the files found), then "review" per file done. */
@FunctionalInterface
public interface ProgressListener {
    void progress(String phase, int done, int total);
}
