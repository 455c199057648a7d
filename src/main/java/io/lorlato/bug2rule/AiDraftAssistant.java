package io.lorlato.bug2rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.lorlato.ai.AiException;
import io.lorlato.ai.AiProvider;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.util.*;

/** Asks a local model for a template proposal; only CapabilityAssessment decides whether it catches the incident. */
public final class AiDraftAssistant {
    private static final ObjectMapper JSON = new ObjectMapper();

    public record Proposal(String model, String templateId, Map<String, Object> parameters, String modelCapabilityClaim,
                           String ruleTitle, String rationale, List<String> assumptions, List<String> counterExampleIdeas) {}

    public record Result(boolean usable, Proposal proposal, List<String> problems) {}

    private final DetectorRegistry registry;

    public AiDraftAssistant(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** Only a case whose privacy.aiAllowed is LOCAL_ONLY is sent. */
    public Result propose(IncidentCase c, AiProvider provider, CancelToken token) {
        String allowed = c.privacy() == null ? null : c.privacy().aiAllowed();
        if (!"LOCAL_ONLY".equals(allowed)) {
            return new Result(false, null, List.of("privacy.aiAllowed is " + allowed + ", not LOCAL_ONLY: the case was not sent"));
        }
        StringBuilder u = new StringBuilder("TEMPLATES\n");
        for (RuleTemplates.Template t : RuleTemplates.catalog(registry)) {
            u.append("template: ").append(t.templateId()).append(" detector=").append(t.detectorId()).append(" input=")
                    .append(t.inputKind()).append(" required=").append(t.requiredParameters()).append(" parameters=")
                    .append((Object) JSON.valueToTree(t.defaultParameters())).append(" | ").append(t.description()).append('\n');
        }
        u.append("CASE\ntitle: ").append(c.title()).append("\ncause: ").append(c.confirmedCause()).append("\nrequestedPattern: ")
                .append(c.requestedPattern()).append("\npath: ").append(c.path()).append("\n--- faulty code ---\n")
                .append(c.source().badCode()).append("\n--- corrected code ---\n").append(c.source().goodCode()).append("\n--- end ---\n");
        try {
            String answer = provider.complete("You turn a software incident into a static-analysis rule. Choose one template "
                    + "of the catalog and its parameters. Answer with one JSON object only: {\"templateId\", \"parameters\": {}, "
                    + "\"modelCapabilityClaim\", \"ruleTitle\", \"rationale\", \"assumptions\": [], \"counterExampleIdeas\": []}",
                    u.toString(), token);
            JsonNode n = JSON.readTree(answer.substring(Math.max(0, answer.indexOf('{')), answer.lastIndexOf('}') + 1));
            Proposal p = new Proposal(provider.model(), n.path("templateId").asText(null),
                    JSON.convertValue(n.path("parameters").isObject() ? n.get("parameters") : JSON.createObjectNode(), LinkedHashMap.class),
                    n.path("modelCapabilityClaim").asText(null), n.path("ruleTitle").asText(null), n.path("rationale").asText(null),
                    list(n.path("assumptions")), list(n.path("counterExampleIdeas")));
            boolean known = RuleTemplates.byId(registry, p.templateId()) != null;
            return new Result(known, p, known ? List.of() : List.of("the model proposed an unknown template: " + p.templateId()));
        } catch (AiException e) {
            return new Result(false, null, List.of(e.getMessage()));
        } catch (Exception e) {
            return new Result(false, null, List.of("the model's answer is not the expected JSON: " + e.getMessage()));
        }
    }

    private static List<String> list(JsonNode n) {
        List<String> l = new ArrayList<>();
        n.forEach(x -> l.add(x.asText()));
        return l;
    }
}
