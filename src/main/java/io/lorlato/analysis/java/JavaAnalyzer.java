/*
 * Parses one source text into a JDT CompilationUnit, resolving bindings only when a configuration
 * is given and bindings are asked for. The compliance level follows the configuration's source
 * level, and only classpath entries, the JDK's jrt-fs.jar and source roots that exist on disk
 * reach the parser. If the first parse throws IllegalStateException, the text is parsed once more
 * without bindings.
 */
package io.lorlato.analysis.java;

import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.*;

import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public final class JavaAnalyzer {
    public static CompilationUnit parse(SourceText source, JavaConfig config, boolean bindings) {
        try {
            return create(source, config, bindings && config != null);
        } catch (IllegalStateException e) {
            // JDT rejects an unusable environment (e.g. no system library): the unit is still parsed, without bindings.
            return create(source, config, false);
        }
    }

    private static CompilationUnit create(SourceText source, JavaConfig config, boolean bindings) {
        // "8" is JDT's "1.8"; a level the compiler does not support is read as 17.
        String level = config == null ? "17" : config.sourceLevel().replaceAll("^[5-8]$", "1.$0");
        ASTParser p = ASTParser.newParser(AST.getJLSLatest());
        Map<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions(JavaCore.getAllJavaSourceVersionsSupportedByCompiler().contains(level) ? level : "17", options);
        p.setCompilerOptions(options);
        p.setSource(source.text().toCharArray());
        if (bindings) {
            p.setResolveBindings(true);
            p.setBindingsRecovery(true);
            p.setUnitName("/" + source.path());
            Path jdk = config.jdkHome();
            // JDT rejects an environment with a missing entry.
            p.setEnvironment(existing(Stream.concat(config.classpath().stream(), Stream.ofNullable(jdk == null ? null : jdk.resolve("lib/jrt-fs.jar")))),
                    existing(config.sourceRoots().stream()), null, jdk == null);
        }
        return (CompilationUnit) p.createAST(null);
    }

    private static String[] existing(Stream<Path> paths) {
        return paths.filter(Files::exists).map(Path::toString).toArray(String[]::new);
    }

    /**
     * Counts only errors whose ID carries the Syntax category bit, so an unresolved type alone
     * does not make a unit erroneous.
     */
    public static boolean hasErrors(CompilationUnit unit) {
        return Arrays.stream(unit.getProblems()).anyMatch(p -> p.isError() && (p.getID() & IProblem.Syntax) != 0);
    }
}
