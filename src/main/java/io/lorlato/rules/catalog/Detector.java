package io.lorlato.rules.catalog;

import java.util.List;
import java.util.Map;

/**
 * A detector: the code that finds one kind of fault. Built-in detectors and the detectors of
 * extension JARs implement this interface; rules name a detector by id and version.
 */
public interface Detector {
    String id();

    String version();

    String description();

    /** What the detector needs: JAVA_AST, JAVA_BINDINGS, XML_TEXT. */
    List<String> capabilities();

    /** What it produces, e.g. FINDING_LINE. */
    List<String> produces();

    List<ParameterSpec> parameters();

    /** Whether the detector looks at this project-relative path at all. */
    boolean appliesTo(String path);

    /** Parameters are complete: defaults are filled in by the rule compiler. */
    List<Hit> detect(DetectionInput input, Map<String, Object> parameters);

    /** BUILTIN, or the key of the extension that supplies it. */
    default String source() {
        return "BUILTIN";
    }
}
