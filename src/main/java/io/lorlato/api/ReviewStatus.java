package io.lorlato.api;

/** PARTIAL: the budget ran out or the review was cancelled. */
public enum ReviewStatus { COMPLETED, PARTIAL, FAILED }
