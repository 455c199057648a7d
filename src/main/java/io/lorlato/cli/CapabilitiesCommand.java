/*
 * Prints the engine's capability catalog, either as JSON or as a readable listing. The listing
 * covers versions, capabilities, extension isolation, and each detector with its needs, outputs
 * and parameters. The services opened for the call supply both the engine catalog and the
 * extension details, and are closed when it returns.
 */
package io.lorlato.cli;

import io.lorlato.api.EngineCapabilities;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "capabilities", mixinStandardHelpOptions = true,
        description = "Print the engine's capability and detector catalog.")
final class CapabilitiesCommand implements Callable<Integer> {

    @CommandLine.ParentCommand
    Main main;

    @Option(names = "--json", description = "JSON output.")
    boolean json;

    @Override
    public Integer call() {
        try (Services s = main.services(List.of())) {
            EngineCapabilities c = s.engine.capabilities();
            // JSON mode prints only the engine catalog. Isolation details and extension warnings
            // appear in text mode alone.
            if (json) {
                System.out.println(Output.json(c));
            } else {
                System.out.println("engine " + c.engineVersion + ", protocol " + c.protocolVersion
                        + ", rule formats " + c.ruleFormatVersions);
                System.out.println("capabilities:");
                c.capabilities.forEach(x -> System.out.println("  " + x));
                // Isolation is printed only when the extensions report one. It states whether the
                // mechanism was verified, followed by its detail.
                if (s.extensions.isolation() != null) {
                    System.out.println("extension isolation: " + s.extensions.isolation().mechanism()
                            + (s.extensions.isolation().verified() ? " (verified)" : " (not verified)")
                            + " - " + s.extensions.isolation().detail());
                }
                // Extension issues go to stderr as warnings, leaving stdout for the listing.
                s.extensions.issues().forEach(i -> System.err.println("warning: " + i));
                System.out.println("detectors:");
                for (EngineCapabilities.DetectorInfo d : c.detectors) {
                    System.out.println("  " + d.id + "@" + d.version
                            + ("BUILTIN".equals(d.source) || d.source == null ? "" : "  [" + d.source + "]")
                            + "  - " + d.description);
                    System.out.println("    needs:    " + d.capabilities);
                    System.out.println("    produces: " + d.produces);
                    for (EngineCapabilities.ParameterInfo p : d.parameters) {
                        // Allowed values appear only when the list is non-empty, and a range only
                        // when min is set, e.g. [1..10].
                        System.out.println("    param " + p.name + " : " + p.type
                                + (p.allowedValues.isEmpty() ? "" : " " + p.allowedValues)
                                + (p.min == null ? "" : " [" + p.min + ".." + p.max + "]")
                                + " default=" + p.defaultValue);
                    }
                }
            }
            return Main.OK;
        }
    }
}
