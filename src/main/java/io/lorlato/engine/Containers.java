package io.lorlato.engine;

import io.lorlato.analysis.java.JavaAnalyzer;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.Finding;
import io.lorlato.engine.project.JavaConfig;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The method or type holding a line, and the direct callers of such methods. */
final class Containers {
    record Container(String name, int from, int to, MethodDeclaration method) {}

    private Containers() {
    }

    /** The innermost method, or else type, whose lines hold the line; null outside any type. */
    static Container of(CompilationUnit u, int line) {
        ASTNode[] found = new ASTNode[1];
        u.accept(new ASTVisitor() {
            @Override
            public boolean preVisit2(ASTNode n) {
                if (n != u && (first(u, n) > line || last(u, n) < line)) {
                    return false;
                }
                if (n instanceof MethodDeclaration || n instanceof AbstractTypeDeclaration) {
                    found[0] = n;
                }
                return true;
            }
        });
        ASTNode n = found[0];
        if (n == null) {
            return null;
        }
        MethodDeclaration m = n instanceof MethodDeclaration md ? md : null;
        StringBuilder name = new StringBuilder(m == null ? "" : m.getName().getIdentifier());
        for (ASTNode p = m == null ? n : m.getParent(); p != null; p = p.getParent()) {
            if (p instanceof AbstractTypeDeclaration t) {
                name.insert(0, t.getName().getIdentifier() + (name.length() == 0 ? "" : "."));
            }
        }
        return new Container(name.toString(), first(u, n), last(u, n), m);
    }

    private static int first(CompilationUnit u, ASTNode n) {
        return u.getLineNumber(n.getStartPosition());
    }

    private static int last(CompilationUnit u, ASTNode n) {
        return u.getLineNumber(n.getStartPosition() + Math.max(0, n.getLength() - 1));
    }

    /**
     * Fills {@code impact} of each finding held by a method with the "path:line" of every call of
     * that method (resolved by binding) in the given sources. False when stopped early.
     */
    static boolean impact(List<Finding> findings, Collection<SourceText> sources, JavaConfig java, BooleanSupplier stop) {
        Map<String, CompilationUnit> units = new HashMap<>();
        for (SourceText s : sources) {
            if (stop.getAsBoolean()) {
                return false;
            }
            units.put(s.path(), JavaAnalyzer.parse(s, java, true));
        }
        Map<Finding, String> keys = new IdentityHashMap<>();
        for (Finding f : findings) {
            CompilationUnit u = units.get(f.path);
            Container c = u == null ? null : of(u, f.line);
            IMethodBinding b = c == null || c.method() == null ? null : c.method().resolveBinding();
            if (b != null) {
                keys.put(f, b.getKey());
            }
        }
        Set<String> wanted = new HashSet<>(keys.values());
        Map<String, List<String>> callers = new HashMap<>();
        for (Map.Entry<String, CompilationUnit> e : units.entrySet()) {
            CompilationUnit u = e.getValue();
            u.accept(new ASTVisitor() {
                private void call(IMethodBinding b, ASTNode n) {
                    String key = b == null ? null : b.getMethodDeclaration().getKey();
                    if (key != null && wanted.contains(key)) {
                        callers.computeIfAbsent(key, k -> new ArrayList<>()).add(e.getKey() + ":" + first(u, n));
                    }
                }

                @Override
                public boolean visit(MethodInvocation n) {
                    call(n.resolveMethodBinding(), n);
                    return true;
                }

                @Override
                public boolean visit(SuperMethodInvocation n) {
                    call(n.resolveMethodBinding(), n);
                    return true;
                }

                @Override
                public boolean visit(ClassInstanceCreation n) {
                    call(n.resolveConstructorBinding(), n);
                    return true;
                }
            });
        }
        keys.forEach((f, k) -> f.impact = new ArrayList<>(callers.getOrDefault(k, List.of()).stream().sorted().toList()));
        return true;
    }
}
