package io.lorlato.rules.catalog;

import io.lorlato.api.ConfidenceBand;

import java.util.Map;

/**
 * One place a detector flags. {@code arguments} fill the {name} placeholders of the rule's message;
 * {@code confidence} null keeps the rule's own confidence; {@code key} is the flagged code that the
 * fingerprint is built from (stable under line shifts).
 */
public record Hit(int line, Map<String, String> arguments, String evidence, ConfidenceBand confidence, String key) {}
