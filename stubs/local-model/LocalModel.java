// STAND-IN for a local OpenAI-compatible model server (DESIGN.md, "The one stand-in"); no model runs here.
// Serves POST /v1/chat/completions on 127.0.0.1 and answers Bug2Rule's prompt with a template proposal computed from the
// template list and the case in that prompt. Run: java stubs/local-model/LocalModel.java PORT (0: a free port).
import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.util.*;
import java.util.regex.*;

public class LocalModel {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v1/chat/completions", x -> {
            byte[] out = ("{\"choices\":[{\"message\":{\"content\":" + q(answer(new String(x.getRequestBody().readAllBytes(), "UTF-8"))) + "}}]}")
                    .getBytes("UTF-8");
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        System.out.println("stand-in model on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** From the prompt as escaped in the request: the template the faulty code hints at (URL/URI, XML, a repeated item), else the first. */
    static String answer(String p) {
        String bad = part(p, "--- faulty code ---\\n", "\\n--- corrected code");
        Matcher lists = Pattern.compile("[{(]([^{}()]*)[})]").matcher(bad);
        boolean repeated = false;
        while (lists.find()) {
            String[] items = lists.group(1).replace("\\n", " ").strip().split("\\s*,\\s*");
            repeated |= items.length > 2 && Arrays.stream(items).distinct().count() < items.length;
        }
        String want = bad.matches("(?s).*(new\\s+(java\\.net\\.)?UR[LI]\\s*\\(|URI\\.create).*") ? "untrusted-url"
                : bad.startsWith("<") ? "input=XML" : repeated ? "duplicate-reference" : "template: ";
        String line = Arrays.stream(p.split("\\\\n")).filter(l -> l.startsWith("template: ") && l.contains(want)).findFirst().orElse("- none");
        return "{\"templateId\":\"" + line.split(" ")[1] + "\",\"parameters\":{},\"modelCapabilityClaim\":\"" + (want.startsWith("t") ? "UNSURE"
                : "CATCHES_INCIDENT") + "\",\"ruleTitle\":\"" + part(p, "\\ntitle: ", "\\n") + "\",\"rationale\":\"faulty code: " + want
                + "\",\"assumptions\":[\"the corrected code is right\"]}";
    }

    static String part(String text, String from, String to) {
        int a = text.indexOf(from) + from.length(), b = text.indexOf(to, a);
        return a < from.length() ? "" : text.substring(a, b < 0 ? text.length() : b);
    }

    static String q(String s) {
        return '"' + s.replaceAll("[\"\\\\]", "\\\\$0") + '"';
    }
}
