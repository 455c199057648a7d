package io.lorlato.rules.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The detectors rules can name: the built-in ones plus those of active extensions. */
public final class DetectorRegistry {
    private final List<Detector> detectors;

    private DetectorRegistry(List<Detector> detectors) {
        this.detectors = List.copyOf(detectors);
    }

    public static DetectorRegistry loadBuiltin() {
        return new DetectorRegistry(List.of(new DuplicateReferenceDetector(), new UntrustedUrlDetector(),
                new XmlPatternDetector()));
    }

    /** A new registry with more detectors; an id already present keeps its first detector. */
    public DetectorRegistry with(List<? extends Detector> more) {
        List<Detector> all = new ArrayList<>(detectors);
        for (Detector d : more) {
            if (all.stream().noneMatch(x -> x.id().equals(d.id()))) all.add(d);
        }
        return new DetectorRegistry(all);
    }

    public Optional<Detector> find(String id) {
        return detectors.stream().filter(d -> d.id().equals(id)).findFirst();
    }

    public List<Detector> all() {
        return detectors;
    }
}
