/*
 * Plain holders with public fields and no-argument constructors, so the protocol mapper can read
 * and write them without annotations; their lists and map start empty rather than null. They group
 * by call: initialize, project open, rule packages and activation, inline suppression, feedback,
 * report rendering, progress, rule changes and bug2rule steps.
 */
package io.lorlato.api.protocol;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.RuleStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Params, results and notifications of the JSON-RPC methods. */
public final class Messages {
    /**
     * No instances; the class only groups the nested types.
     */
    private Messages() {
    }

    public static class InitializeParams {
        public String protocolVersion;
        public String clientName;
        public String clientVersion;
    }

    public static class InitializeResult {
        public String protocolVersion;
        public String engineVersion;
        public EngineCapabilities capabilities;
    }

    /**
     * project has the same shape as a review request's project descriptor.
     */
    public static class ProjectOpenParams {
        public String root;
        public String projectId;
        public ReviewRequest.ProjectDescriptor project;
        public boolean trusted;
        public boolean watchRules;
    }

    public static class ProjectOpenResult {
        public String projectId;
        public RuleStatus rules;
        public List<String> warnings = new ArrayList<>();
    }

    public static class ProjectRef {
        public String projectId;
    }

    /**
     * A general answer: a success flag, a message and any further values in data, kept in
     * insertion order.
     */
    public static class GenericResult {
        public boolean ok;
        public String message;
        public Map<String, Object> data = new LinkedHashMap<>();

        /**
         * Kept for deserialization, since the other constructor takes arguments.
         */
        public GenericResult() {
        }

        public GenericResult(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    public static class RulePackageParams {
        public String path;
        public String projectId;
        public boolean localDraft;
        public boolean activate;
    }

    public static class ActivateParams {
        public String projectId;
        public String packageId;
        public String packageVersion;
        public String reason;
    }

    public static class InlineSuppressionParams {
        public String ruleId;
        public String reason;
        public String until;
    }

    public static class FeedbackParams {
        public String projectId;
        public String fingerprint;
        public String ruleId;
        /**
         * Integer rather than int, so a version left out stays null instead of 0.
         */
        public Integer ruleVersion;
        public String path;
        public String classification;
        public String comment;
        public String author;
    }

    public static class ReportRenderParams {
        public String requestId;
        public String projectId;
        public String projectName;
        public String locale;
    }

    public static class ReportRenderResult {
        public String html;
        public String digest;
        public String verdict;
        public String fileName;
    }

    public static class Progress {
        public String requestId;
        public String phase;
        public int done;
        public int total;
    }

    /**
     * Carries the snapshot digest before and after the change, with the affected rule ids and a
     * reason.
     */
    public static class RulesChanged {
        public String projectId;
        public String previousSnapshotDigest;
        public String snapshotDigest;
        public List<String> affectedRuleIds = new ArrayList<>();
        public String reason;
    }

    public static class Bug2RuleStepParams {
        public String projectId;
        public String caseId;
        public String actor;
        public boolean activate;
    }
}
