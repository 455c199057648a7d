package io.lorlato.rules.catalog;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** The detectors rules can name: the built-in ones plus those of active extensions. */
public record DetectorRegistry(List<Detector> all) {
    public static DetectorRegistry loadBuiltin() {
        return new DetectorRegistry(List.of(new DuplicateReferenceDetector(), new UntrustedUrlDetector(), new XmlPatternDetector()));
    }

    public DetectorRegistry with(List<? extends Detector> more) {
        return new DetectorRegistry(Stream.concat(all.stream(), more.stream()).toList());
    }

    /** The first detector with this id: a built-in one wins over an extension's. */
    public Optional<Detector> find(String id) {
        return all.stream().filter(d -> d.id().equals(id)).findFirst();
    }
}
