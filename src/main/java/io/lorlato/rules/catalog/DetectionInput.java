package io.lorlato.rules.catalog;

import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * What a detector reads: the project-relative path, the text, and for Java the parsed unit
 * (null for XML or when parsing failed). {@code bindings} tells whether the unit's bindings resolve.
 */
public record DetectionInput(String path, String text, CompilationUnit unit, boolean bindings) {}
