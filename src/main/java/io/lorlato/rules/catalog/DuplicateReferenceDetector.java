package io.lorlato.rules.catalog;

import io.lorlato.api.ConfidenceBand;
import org.eclipse.jdt.core.dom.*;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An array initializer element or call argument that reads the same variable as an earlier one. */
public final class DuplicateReferenceDetector implements Detector {
    private static final Pattern SERIES = Pattern.compile("(.*?)(\\d{1,9})");

    public String id() { return "java.duplicate-reference"; }
    public String version() { return "1.0.0"; }
    public String description() { return "Array initializer or call arguments reading the same variable twice"; }
    public List<String> capabilities() { return List.of("JAVA_AST"); }
    public List<String> produces() { return List.of("FINDING_LINE"); }
    public List<ParameterSpec> parameters() {
        return List.of(new ParameterSpec("minElements", "int", 3, List.of(), 2, 100, "Smallest list size checked"));
    }
    public boolean appliesTo(String path) { return path.endsWith(".java"); }

    @SuppressWarnings("unchecked")
    public List<Hit> detect(DetectionInput in, Map<String, Object> params) {
        List<Hit> hits = new ArrayList<>();
        int min = ((Number) params.get("minElements")).intValue();
        if (in.unit() != null) in.unit().accept(new ASTVisitor() {
            public boolean visit(ArrayInitializer n) { check(n.expressions()); return true; }
            public boolean visit(MethodInvocation n) { check(n.arguments()); return true; }
            public boolean visit(ClassInstanceCreation n) { check(n.arguments()); return true; }

            void check(List<Expression> list) {
                if (list.size() < min) return;
                List<SimpleName> vars = list.stream().map(DuplicateReferenceDetector::variable).toList();
                List<String> names = vars.stream().map(n -> n == null ? null : n.getIdentifier()).toList();
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < list.size(); i++) {
                    SimpleName n = vars.get(i);
                    // The same binding when the unit resolves; by name only otherwise, at lower confidence.
                    IBinding b = n == null || !in.bindings() ? null : n.resolveBinding();
                    if (n == null || b != null && !(b instanceof IVariableBinding)
                            || seen.add(b != null ? b.getKey() : "name " + n.getIdentifier())) continue;
                    Expression last = list.get(list.size() - 1);
                    String evidence = in.text().substring(list.get(0).getStartPosition(),
                            last.getStartPosition() + last.getLength());
                    hits.add(new Hit(in.unit().getLineNumber(n.getStartPosition()), Map.of("variable", n.getIdentifier(),
                            "missing", missing(names, i), "position", String.valueOf(i + 1)), evidence,
                            b != null ? null : ConfidenceBand.MEDIUM, n.getIdentifier() + "#" + i + " in " + evidence));
                }
            }
        });
        return hits;
    }

    /** A plain variable read: a name or this.name. */
    private static SimpleName variable(Expression e) {
        return e instanceof SimpleName s ? s : e instanceof FieldAccess f && f.getExpression() instanceof ThisExpression t
                && t.getQualifier() == null ? f.getName() : null;
    }

    /** The member of the numbered series (prefix+N) that belongs at position i when it is absent, else "-". */
    private static String missing(List<String> names, int i) {
        Matcher d = SERIES.matcher(names.get(i));
        for (int j = 0; j < i && d.matches(); j++) {
            Matcher m = SERIES.matcher(String.valueOf(names.get(j)));
            if (m.matches() && m.group(1).equals(d.group(1))) {
                String expected = d.group(1) + (Long.parseLong(m.group(2)) + i - j);
                return names.contains(expected) ? "-" : expected;
            }
        }
        return "-";
    }
}
