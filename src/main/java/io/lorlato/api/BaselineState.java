package io.lorlato.api;

/** NEW: not in the baseline; EXISTING: recorded there; NONE: no baseline file. */
public enum BaselineState { NONE, NEW, EXISTING }
