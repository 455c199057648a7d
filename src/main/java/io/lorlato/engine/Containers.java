/*
 * Maps a source line to its enclosing method or type, and collects the call sites of methods
 * across parsed Java sources by binding key. ReviewEngine uses of to name a finding's container
 * and get its line range. impact parses every given Java source with bindings and indexes every
 * call. It then looks up each finding's enclosing method in that index.
 */
package io.lorlato.engine;

import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.dom.*;

import java.util.*;
import java.util.function.BooleanSupplier;

/** The method or type holding a line, and the direct callers of such methods. */
final class Containers {
    /**
     * method is null when the innermost container is a type rather than a method.
     */
    record Container(String name, int from, int to, MethodDeclaration method) {}

    private Containers() {
    }

    /** The innermost method, or else type, whose lines hold the line; null outside any type. */
    static Container of(CompilationUnit u, int line) {
        ASTNode[] found = new ASTNode[1];
        u.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode n) {
                // Returning false prunes every node whose lines miss the line, so only nodes
                // spanning it are visited and the last declaration recorded is the innermost one.
                if (n != u && (first(u, n) > line || last(u, n) < line)) return false;
                if (n instanceof MethodDeclaration || n instanceof AbstractTypeDeclaration) found[0] = n;
                return true;
            }
        });
        if (found[0] == null) return null;
        String name = "";
        // Names of enclosing methods and named types are joined from the outside in, e.g. method
        // run in class Inner nested in Outer gives "Outer.Inner.run"; anonymous classes add no
        // name.
        for (ASTNode p = found[0]; p != null; p = p.getParent()) {
            String id = p instanceof MethodDeclaration m ? m.getName().getIdentifier()
                    : p instanceof AbstractTypeDeclaration t ? t.getName().getIdentifier() : null;
            if (id != null) name = name.isEmpty() ? id : id + "." + name;
        }
        return new Container(name, first(u, found[0]), last(u, found[0]), found[0] instanceof MethodDeclaration m ? m : null);
    }

    private static int first(CompilationUnit u, ASTNode n) {
        return u.getLineNumber(n.getStartPosition());
    }

    private static int last(CompilationUnit u, ASTNode n) {
        // Math.max keeps a zero-length node on its own start line instead of the character before
        // it.
        return u.getLineNumber(n.getStartPosition() + Math.max(0, n.getLength() - 1));
    }

    /**
     * Fills {@code impact} of each finding held by a method with the "path:line" of every call of
     * that method (resolved by binding) in the given Java sources. False when stopped early.
     */
    static boolean impact(List<Finding> findings, Collection<SourceText> sources, JavaConfig java, BooleanSupplier stop) {
        Map<String, CompilationUnit> units = new HashMap<>();
        for (SourceText s : sources) {
            // Stopping is only checked between parses; indexing and the lookup below run to the
            // end.
            if (stop.getAsBoolean()) return false;
            // Bindings are always requested here, because callers are matched by binding key.
            if (ReviewableFiles.isJava(s.path())) units.put(s.path(), JavaAnalyzer.parse(s, java, true));
        }
        Map<String, List<String>> callers = new HashMap<>();
        units.forEach((path, u) -> u.accept(new ASTVisitor() {
            @Override
            public void preVisit(ASTNode n) {
                // Method calls, super method calls and constructor calls through new are indexed.
                IMethodBinding b = n instanceof MethodInvocation m ? m.resolveMethodBinding()
                        : n instanceof SuperMethodInvocation m ? m.resolveMethodBinding()
                        : n instanceof ClassInstanceCreation m ? m.resolveConstructorBinding() : null;
                // getMethodDeclaration maps a call on a generic instantiation to the declared
                // method, so the key matches the one resolved from the declaration itself below.
                if (b != null) callers.computeIfAbsent(b.getMethodDeclaration().getKey(), k -> new ArrayList<>()).add(path + ":" + first(u, n));
            }
        }));
        for (Finding f : findings) {
            // Findings in non-Java files, outside any method, or whose method binding does not
            // resolve keep their impact as it was.
            CompilationUnit u = units.get(f.path);
            Container c = u == null ? null : of(u, f.line);
            IMethodBinding b = c == null || c.method() == null ? null : c.method().resolveBinding();
            // Entries sort as strings, so "A.java:10" comes before "A.java:9"; a method that is
            // never called gets an empty list.
            if (b != null) f.impact = callers.getOrDefault(b.getKey(), List.of()).stream().sorted().toList();
        }
        return true;
    }
}
