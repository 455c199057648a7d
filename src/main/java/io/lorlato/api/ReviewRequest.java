package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** One review: what to review, how, and in which language. Public fields, read and written by Jackson. */
public class ReviewRequest {
    public String protocolVersion;
    public String requestId;
    public String projectId;
    /** Project-relative files or directories; empty stands for all source roots. */
    public List<String> paths = new ArrayList<>();
    public String locale;
    public Long budgetMs;
    /** Null places no restriction on the rules that run. */
    public List<String> onlyRules;
    public boolean changedFilesOnly = true;
    public boolean includeImpact;
    public boolean traceRules;
    public ReviewMode mode = ReviewMode.SINGLE;
    public SvnSelection svn;
    public ProjectDescriptor project;
    public boolean includeUnsavedBuffers;
    /** Unsaved editor contents; each replaces the disk text of its path. */
    public List<Buffer> buffers = new ArrayList<>();

    public static class ProjectDescriptor {
        public String profile;
        public String sourceLevel;
        public String encoding;
        public String jdkHome;
        public List<String> classpath;
        public Boolean resolveBindings;
        public String origin;
    }

    public static class SvnSelection {
        public String target;
        public String oldRevision;
        public String newRevision;
        public String pegRevision;
    }

    public static class Buffer {
        public String path;
        public String text;
    }
}
