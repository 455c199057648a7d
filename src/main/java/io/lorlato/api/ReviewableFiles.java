package io.lorlato.api;

import java.util.Locale;

/** Which files a review reads: Java sources and the XML files the XML rules look at. */
public final class ReviewableFiles {
    private ReviewableFiles() {
    }

    public static boolean isJava(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(".java");
    }

    public static boolean isXml(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".xml") || p.endsWith(".xhtml");
    }
}
