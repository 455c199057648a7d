/*
 * Three confidence levels a finding can carry, LOW to HIGH.
 */
package io.lorlato.api;

public enum ConfidenceBand { LOW, MEDIUM, HIGH }
