// STAND-IN for a local OpenAI-compatible model server (DESIGN.md, "The one stand-in"); no model runs here.
// Serves POST /v1/chat/completions on 127.0.0.1 and answers Bug2Rule's prompt with a template proposal picked from the
// template list and the case in that prompt. Run: java stubs/local-model/LocalModel.java PORT (0: a free port).
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalModel {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v1/chat/completions", x -> {
            List<String> s = strings(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            String prompt = s.stream().filter(t -> t.startsWith("TEMPLATES\n")).findFirst().orElse("");
            byte[] out = ("{\"object\":\"chat.completion\",\"model\":" + q(s.get(s.indexOf("model") + 1)) + ",\"choices\":[{\"index\":0,"
                    + "\"message\":{\"role\":\"assistant\",\"content\":" + q(answer(prompt)) + "},\"finish_reason\":\"stop\"}]}").getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(x.getRequestMethod().equals("POST") ? 200 : 405, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        System.out.println("local model stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Picks the template whose detector the faulty code hints at: URL/URI construction, XML, or a list repeating an element. */
    static String answer(String prompt) {
        String bad = part(prompt, "--- faulty code ---\n", "\n--- corrected code ---"), path = part(prompt, "\npath: ", "\n");
        String want = bad.matches("(?s).*(new\\s+(java\\.net\\.)?UR[LI]\\s*\\(|URI\\.create\\s*\\().*") ? "untrusted-url"
                : path.matches(".*\\.x(ht)?ml") ? "input=XML" : repeated(bad) ? "duplicate-reference" : "?";
        List<String> tpl = prompt.lines().filter(l -> l.startsWith("template: ")).toList();
        String line = tpl.stream().filter(l -> l.contains(want)).findFirst().orElse(tpl.isEmpty() ? "template: none" : tpl.get(0));
        String params = part(line, " parameters=", " | ");
        if (want.equals("input=XML")) {
            String p = "\"pattern\":" + q(removed(bad, part(prompt, "--- corrected code ---\n", "\n--- end ---")));
            params = "{" + p + (params.length() > 2 ? "," + params.substring(1) : "}");
        }
        return "{\"templateId\":" + q(line.split(" ")[1]) + ",\"parameters\":" + (params.isEmpty() ? "{}" : params)
                + ",\"modelCapabilityClaim\":" + q(want.equals("?") ? "UNSURE" : "CATCHES_INCIDENT") + ",\"ruleTitle\":"
                + q(part(prompt, "\ntitle: ", "\n")) + ",\"rationale\":" + q("the faulty code matches " + want)
                + ",\"assumptions\":[" + q("the corrected code shows the intended form") + "],\"counterExampleIdeas\":["
                + q("code shaped like the corrected code") + "]}";
    }

    static boolean repeated(String code) {
        Matcher m = Pattern.compile("\\{([^{}]*)\\}|\\(([^()]*)\\)").matcher(code);
        while (m.find()) {
            List<String> items = List.of((m.group(1) != null ? m.group(1) : m.group(2)).strip().split("\\s*,\\s*"));
            if (items.size() >= 3 && items.stream().distinct().count() < items.size()) {
                return true;
            }
        }
        return false;
    }

    /** The text of the first changed line that the corrected line lacks, plus one character, as a regular expression. */
    static String removed(String bad, String good) {
        String[] a = bad.split("\n"), b = good.split("\n");
        for (int i = 0; i < a.length; i++) {
            String x = a[i], y = i < b.length ? b[i] : "";
            int p = 0, s = 0;
            while (p < Math.min(x.length(), y.length()) && x.charAt(p) == y.charAt(p)) p++;
            while (s < Math.min(x.length(), y.length()) - p && x.charAt(x.length() - 1 - s) == y.charAt(y.length() - 1 - s)) s++;
            if (!x.equals(y)) {
                return x.substring(p, Math.min(x.length(), x.length() - s + 1)).strip().replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
            }
        }
        return "$^";
    }

    static String part(String text, String from, String to) {
        int a = text.indexOf(from), b = a < 0 ? -1 : text.indexOf(to, a + from.length());
        return a < 0 ? "" : text.substring(a + from.length(), b < 0 ? text.length() : b);
    }

    /** Every JSON string of the request, unescaped, in order. */
    static List<String> strings(String json) {
        List<String> out = new ArrayList<>();
        for (int i = json.indexOf('"'); i >= 0; i = json.indexOf('"', i + 1)) {
            StringBuilder b = new StringBuilder();
            for (char c; (c = json.charAt(++i)) != '"'; b.append(c)) {
                if (c == '\\') {
                    c = json.charAt(++i);
                    c = c == 'u' ? (char) Integer.parseInt(json.substring(i + 1, (i += 4) + 1), 16)
                            : c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            out.add(b.toString());
        }
        return out;
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        s.chars().forEach(c -> b.append(c == '"' || c == '\\' ? "\\" + (char) c : c < 32 ? String.format("\\u%04x", c) : "" + (char) c));
        return b.append('"').toString();
    }
}
