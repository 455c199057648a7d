/*
 * Kinds of review a request can ask for; requests default to SINGLE.
 */
package io.lorlato.api;

public enum ReviewMode { SINGLE, SVN_BASE_TO_SNAPSHOT, SVN_REVISIONS }
