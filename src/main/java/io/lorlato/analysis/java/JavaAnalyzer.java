package io.lorlato.analysis.java;

import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.*;

import java.nio.file.*;
import java.util.*;

/** The one place that builds JDT parsers. */
public final class JavaAnalyzer {
    private JavaAnalyzer() {
    }

    /** The JDT name of a source level ("8" is "1.8"), or null when the compiler does not support it. */
    public static String level(String level) {
        String l = level != null && level.matches("[5-8]") ? "1." + level : level;
        return l != null && JavaCore.getAllJavaSourceVersionsSupportedByCompiler().contains(l) ? l : null;
    }

    public static CompilationUnit parse(SourceText source, JavaConfig config, boolean bindings) {
        String level = config == null ? "17" : Objects.requireNonNullElse(level(config.sourceLevel()), "17");
        if (bindings && config != null) {
            try {
                return create(source, level, config);
            } catch (IllegalStateException e) {
                // JDT rejects an unusable environment (e.g. no system library): the unit is still parsed, without bindings.
            }
        }
        return create(source, level, null);
    }

    private static CompilationUnit create(SourceText source, String level, JavaConfig env) {
        ASTParser p = ASTParser.newParser(AST.getJLSLatest());
        p.setKind(ASTParser.K_COMPILATION_UNIT);
        Map<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions(level, options);
        p.setCompilerOptions(options);
        p.setSource(source.text().toCharArray());
        if (env != null) {
            p.setResolveBindings(true);
            p.setBindingsRecovery(true);
            p.setUnitName("/" + source.path());
            List<Path> cp = new ArrayList<>(env.classpath());
            if (env.jdkHome() != null) {
                cp.add(env.jdkHome().resolve("lib/jrt-fs.jar"));
            }
            String[] roots = existing(env.sourceRoots());
            String[] encodings = new String[roots.length];
            Arrays.fill(encodings, env.defaultEncoding().name());
            p.setEnvironment(existing(cp), roots, encodings, env.jdkHome() == null);
        }
        return (CompilationUnit) p.createAST(null);
    }

    /** JDT rejects an environment with a missing entry. */
    private static String[] existing(List<Path> paths) {
        return paths.stream().filter(Files::exists).map(Path::toString).toArray(String[]::new);
    }

    public static boolean hasErrors(CompilationUnit unit) {
        return Arrays.stream(unit.getProblems()).anyMatch(p -> p.isError() && (p.getID() & IProblem.Syntax) != 0);
    }

    /** 1-based line of an offset; offsets past the end count as the last line. */
    public static int line(CompilationUnit unit, int offset) {
        return Math.max(1, unit.getLineNumber(Math.max(0, Math.min(offset, unit.getLength() - 1))));
    }
}
