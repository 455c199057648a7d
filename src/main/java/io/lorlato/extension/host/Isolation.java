package io.lorlato.extension.host;

import java.util.List;

/** How extension workers are isolated; verified only when the behaviour probe saw the blocked behaviours blocked. */
public record Isolation(String mechanism, boolean verified, String detail, List<String> residualRisks) {}
