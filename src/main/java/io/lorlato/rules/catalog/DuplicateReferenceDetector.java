/*
 * Flags a variable read that repeats an earlier element of an array initializer, method call
 * arguments or constructor arguments. A visitor over the parsed unit sends all three kinds of list
 * to one check method. check compares elements by resolved variable binding key when bindings
 * resolve, and by identifier otherwise. It emits one Hit per repeat, with the variable, its
 * 1-based position and a guess at the missing member of a numbered series. Lists shorter than
 * minElements are skipped, and the visitor always keeps descending, so nested lists are checked
 * too.
 */
package io.lorlato.rules.catalog;

import io.lorlato.api.ConfidenceBand;
import org.eclipse.jdt.core.dom.*;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An array initializer element or call argument that reads the same variable as an earlier one. */
public final class DuplicateReferenceDetector implements Detector {
    /**
     * matches() must cover the whole name, so the lazy prefix leaves the trailing digits to the
     * second group: x12 splits into x and 12.
     */
    private static final Pattern SERIES = Pattern.compile("(.*?)(\\d{1,9})");

    public String id() { return "java.duplicate-reference"; }
    public String version() { return "1.0.0"; }
    public String description() { return "Array initializer or call arguments reading the same variable twice"; }
    public List<String> capabilities() { return List.of("JAVA_AST"); }
    public List<String> produces() { return List.of("FINDING_LINE"); }
    public List<ParameterSpec> parameters() {
        return List.of(new ParameterSpec("minElements", "int", 3, List.of(), 2, 100));
    }
    public boolean appliesTo(String path) { return path.endsWith(".java"); }

    @SuppressWarnings("unchecked")
    public List<Hit> detect(DetectionInput in, Map<String, Object> params) {
        List<Hit> hits = new ArrayList<>();
        int min = ((Number) params.get("minElements")).intValue();
        in.unit().accept(new ASTVisitor() {
            public boolean visit(ArrayInitializer n) { return check(n.expressions()); }
            public boolean visit(MethodInvocation n) { return check(n.arguments()); }
            public boolean visit(ClassInstanceCreation n) { return check(n.arguments()); }

            boolean check(List<Expression> list) {
                if (list.size() < min) return true;
                // Elements that are not plain variable reads become "", so indexes in names line
                // up with list and missing can look at element i-1.
                List<String> names = list.stream().map(e -> variable(e) == null ? "" : variable(e).getIdentifier()).toList();
                Expression last = list.get(list.size() - 1);
                // The evidence is the source text from the start of the first element to the end
                // of the last one.
                String evidence = in.text().substring(list.get(0).getStartPosition(), last.getStartPosition() + last.getLength());
                Set<String> seen = new HashSet<>();
                for (int i = 0; i < list.size(); i++) {
                    SimpleName n = variable(list.get(i));
                    // The same binding when the unit resolves; by name only otherwise, at lower confidence.
                    IBinding b = n == null || !in.bindings() ? null : n.resolveBinding();
                    // seen.add returns false on a repeat, so the first occurrence is never flagged
                    // and each later one is. Names that resolve to something other than a
                    // variable, such as a type, are skipped.
                    if (n != null && (b == null || b instanceof IVariableBinding) && !seen.add(b != null ? b.getKey() : n.getIdentifier())) {
                        // A resolved binding leaves the confidence null, which keeps the rule's
                        // own. A match by name only is MEDIUM. The key joins name, index and
                        // evidence, not the line.
                        hits.add(new Hit(in.unit().getLineNumber(n.getStartPosition()), Map.of("variable", names.get(i),
                                "missing", missing(names, i), "position", String.valueOf(i + 1)), evidence,
                                b != null ? null : ConfidenceBand.MEDIUM, names.get(i) + "#" + i + " in " + evidence));
                    }
                }
                return true;
            }
        });
        return hits;
    }

    /** A plain variable read: a name or this.name. */
    private static SimpleName variable(Expression e) {
        return e instanceof SimpleName s ? s : e instanceof FieldAccess f && f.getExpression() instanceof ThisExpression ? f.getName() : null;
    }

    /** The series member (prefix+N) that follows the previous element when it is absent from the list, else "-". */
    private static String missing(List<String> names, int i) {
        // Example: for names [a1, a2, a1] and the repeat at i=2, the previous element a2 splits
        // into a and 2 and the current a1 has the same prefix a. That gives a3, which is absent,
        // so the result is a3. i is at least 1 because the first element is never a repeat.
        Matcher d = SERIES.matcher(names.get(i)), p = SERIES.matcher(names.get(i - 1));
        String next = d.matches() && p.matches() && p.group(1).equals(d.group(1)) ? d.group(1) + (Long.parseLong(p.group(2)) + 1) : "-";
        return names.contains(next) ? "-" : next;
    }
}
