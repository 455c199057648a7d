package io.lorlato.api;

/** A finding's title and message in one locale. */
public record FindingMessage(String locale, String title, String message) {}
