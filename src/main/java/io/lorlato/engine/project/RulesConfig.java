package io.lorlato.engine.project;

import java.nio.file.Path;
import java.util.List;

/** {@code rules:} of project.yaml: built-in package on/off and the project's local package folders. */
public record RulesConfig(boolean builtin, List<Path> localPackages) {}
