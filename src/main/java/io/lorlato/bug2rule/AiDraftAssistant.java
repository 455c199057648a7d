/*
 * Asks a model to choose a rule template and parameters for a confirmed incident. propose lists
 * every catalog template with its detector's parameters, sends the case's title, cause, path and
 * faulty and corrected code, and maps the answer's outermost braces onto a Proposal stamped with
 * the provider's model name. The result is usable only when the proposal names a known template; a
 * failed call or unreadable answer becomes an unusable Result with a problem text.
 */
package io.lorlato.bug2rule;

import com.fasterxml.jackson.annotation.*;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.lorlato.ai.AiProvider;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.util.*;

public final class AiDraftAssistant {
    // Fields the model leaves out: empty, not null.
    private static final ObjectMapper JSON = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setDefaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.AS_EMPTY));

    public record Proposal(String model, String templateId, Map<String, Object> parameters, String modelCapabilityClaim, String ruleTitle,
                           String rationale, List<String> assumptions, List<String> counterExampleIdeas) {}

    public record Result(boolean usable, Proposal proposal, List<String> problems) {}

    private final DetectorRegistry registry;

    public AiDraftAssistant(DetectorRegistry registry) {
        this.registry = registry;
    }

    /** Only a case whose privacy.aiAllowed is LOCAL_ONLY is sent. */
    public Result propose(IncidentCase c, AiProvider provider, CancelToken token) {
        String allowed = c.privacy() == null ? null : c.privacy().aiAllowed();
        // Anything but exactly LOCAL_ONLY, including a missing privacy block, stops here before a
        // prompt is built.
        if (!"LOCAL_ONLY".equals(allowed))
            return new Result(false, null, List.of("not sent: privacy.aiAllowed is " + allowed + ", not LOCAL_ONLY"));
        StringBuilder u = new StringBuilder("TEMPLATES\n");
        // Every catalog template's detector must be in the registry: get() throws otherwise,
        // before the try, so the exception leaves propose.
        for (var t : RuleTemplates.catalog(registry))
            u.append("template: " + t.templateId() + " input=" + t.inputKind() + " parameters=" + registry.find(t.detectorId()).get().parameters() + " | "
                    + t.description() + "\n");
        try {
            String a = provider.complete("Choose a template and parameters for a rule that finds the incident. Answer with one JSON object: "
                    + "{templateId, parameters: {}, modelCapabilityClaim, ruleTitle, rationale, assumptions: [], counterExampleIdeas: []}", u + "CASE\ntitle: "
                    + c.title() + "\ncause: " + c.confirmedCause() + "\npath: " + c.path() + "\n--- faulty code ---\n" + c.source().badCode()
                    + "\n--- corrected code ---\n" + c.source().goodCode() + "\n--- end ---\n", token);
            // From the first '{' to the last '}', so text or fences around the JSON are cut;
            // without braces substring throws, giving "no proposal".
            var p = JSON.treeToValue(((ObjectNode) JSON.readTree(a.substring(a.indexOf('{'), a.lastIndexOf('}') + 1))).put("model", provider.model()),
                    Proposal.class);
            boolean known = RuleTemplates.byId(registry, p.templateId()) != null;
            return new Result(known, p, known ? List.of() : List.of("unknown template: " + p.templateId()));
        } catch (Exception e) {
            return new Result(false, null, List.of("no proposal: " + e.getMessage()));
        }
    }
}
