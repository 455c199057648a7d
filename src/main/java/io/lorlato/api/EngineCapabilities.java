/*
 * The engine's self-description: its versions, supported rule formats and capabilities, and its
 * detectors with their sources, outputs and typed parameters, as public fields whose lists start
 * empty.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

public class EngineCapabilities {
    public String engineVersion;
    public String protocolVersion;
    public List<String> ruleFormatVersions = new ArrayList<>();
    public List<String> capabilities = new ArrayList<>();
    public List<DetectorInfo> detectors = new ArrayList<>();

    public static class DetectorInfo {
        public String id;
        public String version;
        /** BUILTIN or the key of the extension that supplies the detector. */
        public String source;
        public String description;
        public List<String> capabilities = new ArrayList<>();
        public List<String> produces = new ArrayList<>();
        public List<ParameterInfo> parameters = new ArrayList<>();
    }

    public static class ParameterInfo {
        public String name;
        public String type;
        public List<String> allowedValues = new ArrayList<>();
        /**
         * Number, so integer and decimal bounds both fit.
         */
        public Number min;
        public Number max;
        /**
         * Object, so the default can take the parameter's own type.
         */
        public Object defaultValue;
    }
}
