/*
 * Reports URL and URI construction whose argument traces back to a method parameter or to a
 * getParameter or getHeader call on a servlet request. The visitor recognises new java.net.URL,
 * new java.net.URI and URI.create through resolved bindings, so nothing matches when bindings do
 * not resolve. check then runs untrusted on each non-constant argument and adds one Hit for the
 * first source it finds. untrusted follows local variables into their initializers, up to three
 * levels deep.
 */
package io.lorlato.rules.catalog;

import org.eclipse.jdt.core.dom.*;

import java.util.*;

/** new URL(x), new URI(x), URI.create(x) where x reads a method parameter or a servlet request parameter/header. */
public final class UntrustedUrlDetector implements Detector {
    public String id() { return "java.untrusted-url"; }
    public String version() { return "1.0.0"; }
    public String description() { return "URL/URI built from a method parameter or a servlet request parameter or header (SSRF)"; }
    public List<String> capabilities() { return List.of("JAVA_AST", "JAVA_BINDINGS"); }
    public List<String> produces() { return List.of("FINDING_LINE"); }
    public List<ParameterSpec> parameters() { return List.of(); }
    public boolean appliesTo(String path) { return path.endsWith(".java"); }

    @SuppressWarnings("unchecked")
    public List<Hit> detect(DetectionInput in, Map<String, Object> params) {
        List<Hit> hits = new ArrayList<>();
        in.unit().accept(new ASTVisitor() {
            public boolean visit(ClassInstanceCreation n) {
                ITypeBinding t = n.resolveTypeBinding();
                // The expression accepts exactly java.net.URL and java.net.URI as the qualified
                // name.
                if (t != null && t.getQualifiedName().matches("java\\.net\\.UR[LI]")) check(n, "new " + t.getName(), n.arguments());
                return true;
            }

            public boolean visit(MethodInvocation n) {
                IMethodBinding m = n.resolveMethodBinding();
                if (m != null && m.getName().equals("create") && m.getDeclaringClass().getQualifiedName().equals("java.net.URI")) {
                    check(n, "URI.create", n.arguments());
                }
                return true;
            }

            void check(Expression call, String what, List<Expression> args) {
                // Arguments with a constant value, such as string literals, are skipped, and a
                // call yields at most one hit. The evidence is the call's source form, and
                // confidence and key are left null.
                args.stream().filter(a -> a.resolveConstantExpressionValue() == null).map(a -> untrusted(a, 0))
                        .filter(Objects::nonNull).findFirst().ifPresent(s -> hits.add(new Hit(in.unit().getLineNumber(
                                call.getStartPosition()), Map.of("call", what, "source", s), call.toString(), null, null)));
            }
        });
        return hits;
    }

    /** The untrusted value read (a parameter, or a request call, also through local initializers), or null. */
    private static String untrusted(Expression e, int depth) {
        // A one-element array lets the anonymous visitor hand its result back.
        String[] found = new String[1];
        e.accept(new ASTVisitor() {
            public boolean visit(SimpleName n) {
                // Fields never count and parameters are reported by name. Other locals are
                // followed to their initializer in the same unit: for String u = s; URI.create(u)
                // with parameter s, u leads at depth 1 to s.
                if (found[0] == null && n.resolveBinding() instanceof IVariableBinding v && !v.isField()) {
                    if (v.isParameter()) found[0] = n.getIdentifier();
                    else if (depth < 3 && n.getRoot() instanceof CompilationUnit u
                            && u.findDeclaringNode(v) instanceof VariableDeclaration d && d.getInitializer() != null) {
                        found[0] = untrusted(d.getInitializer(), depth + 1);
                    }
                }
                // Returning false stops descent under a name, and the found[0] == null test keeps
                // the first source found.
                return false;
            }

            public boolean visit(MethodInvocation n) {
                // The servlet API need not be on the class path: a recovered binding still has the type's name.
                ITypeBinding t = n.getExpression() == null ? null : n.getExpression().resolveTypeBinding();
                if (n.getName().getIdentifier().matches("getParameter|getHeader") && t != null && t.getName().endsWith("ServletRequest")) {
                    found[0] = n.toString();
                }
                // The visitor descends into the call's receiver and arguments only while no source
                // has been found.
                return found[0] == null;
            }
        });
        return found[0];
    }
}
