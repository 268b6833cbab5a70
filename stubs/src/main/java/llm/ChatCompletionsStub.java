// Stand-in for an LLM service, which cannot be had here: an OpenAI-compatible chat-completions
// server on 127.0.0.1. Every answer is worked out from the request's user message by a few line
// rules, so that the plugin's requests, parsing and scoring run for real against it.
package llm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatCompletionsStub {

    private static final List<String> SEVERITIES = List.of("CRITICAL", "HIGH", "MEDIUM", "LOW", "INFO");
    private static final Pattern FILE_HEADER = Pattern.compile("=== FILE: (.+) ===");

    private record Rule(String severity, String title, Pattern pattern, String suggestion) {}

    /** A line takes the first rule that matches it. */
    private static final List<Rule> RULES = List.of(
            new Rule("CRITICAL", "Hard-coded secret", Pattern.compile(
                    "(?i)(password|passwd|secret|token|api[_-]?key)\\w*\\s*[:=]\\s*[\"'][^\"']+[\"']"),
                    "Read it from a credential store or the environment."),
            new Rule("HIGH", "Downloaded script piped to a shell", Pattern.compile(
                    "\\b(curl|wget)\\b.*\\|\\s*(sudo\\s+)?(ba|z)?sh\\b"),
                    "Download the script, check it, then run it."),
            new Rule("MEDIUM", "Empty catch block", Pattern.compile("catch\\s*\\([^)]*\\)\\s*\\{\\s*}"),
                    "Handle or at least log the exception."),
            new Rule("MEDIUM", "Unpinned version", Pattern.compile("-SNAPSHOT\\b|[\"':@]latest\\b|[\"']\\*[\"']"),
                    "Pin an exact version."),
            new Rule("LOW", "TODO or FIXME left in", Pattern.compile("\\b(TODO|FIXME)\\b"),
                    "Finish the work or track it in an issue."));

    private ChatCompletionsStub() {
    }

    /** Serves on 127.0.0.1 at the port given as the first argument, 8765 by default. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[PriraTia] LLM stand-in serving http://127.0.0.1:"
                + server.getAddress().getPort() + "/v1");
    }

    /** Starts serving; port 0 takes a free one, which tests read from getAddress(). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // No API key or Authorization header is checked here, unlike OpenAI's service, which
        // rejects requests without a valid key.
        server.createContext("/", ChatCompletionsStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        JsonObject reply = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())
                && exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the last user message is read; the model name, system messages and other
            // settings are ignored, whereas the real service answers from the whole request.
            String user = "";
            for (JsonElement m : request.getAsJsonArray("messages")) {
                if ("user".equals(m.getAsJsonObject().get("role").getAsString())) {
                    user = m.getAsJsonObject().get("content").getAsString();
                }
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            // The reply holds only choices with one message, while OpenAI's replies also carry id,
            // model, usage and finish_reason.
            message.addProperty("content", analyze(user).toString());
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            reply.add("choices", choices);
            status = 200;
        } else {
            // Errors here are a plain string under error, while OpenAI returns an object with
            // message and type.
            reply.addProperty("error", "not found");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Flags the input's lines by RULES, numbering them within each "=== FILE: path ===" section. */
    static JsonObject analyze(String input) {
        JsonArray findings = new JsonArray();
        int score = 10;
        int worst = SEVERITIES.size() - 1;
        String file = null;
        int line = 0;
        for (String text : input.split("\n", -1)) {
            Matcher header = FILE_HEADER.matcher(text.strip());
            if (header.matches()) {
                file = header.group(1);
                line = 0;
                continue;
            }
            line++;
            for (Rule rule : RULES) {
                if (rule.pattern().matcher(text).find()) {
                    JsonObject f = new JsonObject();
                    f.addProperty("severity", rule.severity());
                    f.addProperty("title", rule.title());
                    f.addProperty("description", "Line reads: " + text.strip());
                    f.addProperty("suggestion", rule.suggestion());
                    f.addProperty("file", file);
                    f.addProperty("line", line);
                    findings.add(f);
                    // CRITICAL costs 4 points, HIGH 3, MEDIUM 2 and LOW 1.
                    int rank = SEVERITIES.indexOf(rule.severity());
                    score -= 4 - rank;
                    worst = Math.min(worst, rank);
                    break;
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("score", Math.max(0, score));
        result.addProperty("severity", SEVERITIES.get(worst));
        result.addProperty("summary", String.format(Locale.ROOT, "Found %d issue(s), the worst %s.",
                findings.size(), SEVERITIES.get(worst)));
        result.add("findings", findings);
        return result;
    }
}
