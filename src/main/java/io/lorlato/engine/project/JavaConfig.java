package io.lorlato.engine.project;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;

/**
 * How the project's Java is read: level, default encoding, absolute source roots and class path,
 * the JDK whose system library resolves bindings (null: the running JDK), and whether bindings are wanted.
 */
public record JavaConfig(String sourceLevel, Charset defaultEncoding, List<Path> sourceRoots, List<Path> classpath,
                         Path jdkHome, boolean resolveBindings) {}
