/*
 * Builds one analyzer's AnalysisResult from a chat-completions service. analyze sends each input
 * with the same system prompt through complete, which posts the model and both messages and
 * returns the first choice's text. parse reads that text as the Reply the prompt asks for, and
 * analyze folds each Reply into the result, so a single failed parse marks the whole result and
 * sets its score to 0.
 */
package io.priratia.jenkins.steps;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.priratia.jenkins.actions.PriraTiaBuildAction;
import io.priratia.jenkins.reports.AnalysisResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks an OpenAI-compatible chat-completions API for one analyzer's verdict. Each input is sent as
 * its own request, so that a workspace too large for one request is still read, and the replies
 * are merged into one result.
 */
final class LlmClient {

    private static final Gson GSON = new Gson();

    /**
     * Filled in with the analyzer's name and focus; the reply shape it spells out is the one Reply
     * maps.
     */
    private static final String SYSTEM = "You are the %s analyzer of a Jenkins build. Look for %s. "
            + "Answer with one JSON object only: {\"score\": 0-10 (10: nothing to fix), \"severity\": "
            + "\"CRITICAL|HIGH|MEDIUM|LOW|INFO\", \"summary\": \"...\", \"findings\": [{\"severity\", "
            + "\"title\", \"description\", \"suggestion\", \"file\" (relative to the workspace), \"line\"}]}.";

    /** The JSON the system message asks for; a reply without a score is not one. */
    private record Reply(Integer score, String severity, String summary, List<AnalysisResult.Finding> findings) {}

    /**
     * One client per LlmClient; connecting may take 30 seconds, and each request may take five
     * minutes.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    private final URI uri;
    private final String model;

    LlmClient(String endpoint, String model) {
        this.uri = URI.create(endpoint + "/chat/completions");
        this.model = model;
    }

    /**
     * Merges one request per input: the lowest score, the worst severity, all summaries and
     * findings, the summed time. A reply that is not the JSON asked for is parseFailed and scores
     * 0; an unreachable service or a status other than 200 throws, as there is no verdict at all.
     */
    AnalysisResult analyze(String id, String name, String focus, List<String> inputs)
            throws IOException, InterruptedException {
        // With no inputs, the result keeps score 0, a null severity and an empty summary.
        AnalysisResult result = new AnalysisResult(id, name);
        List<String> summaries = new ArrayList<>();
        List<String> raw = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++) {
            long start = System.nanoTime();
            String content = complete(String.format(Locale.ROOT, SYSTEM, name, focus), inputs.get(i));
            // The time of each request, added up in whole milliseconds.
            result.setDurationMs(result.getDurationMs() + (System.nanoTime() - start) / 1_000_000);
            raw.add(content);
            Reply reply = parse(content);
            int score = reply == null ? 0 : reply.score();
            // The first reply sets the score and later ones can only lower it: 8, 6 and 9 give 6,
            // and one unreadable reply anywhere gives 0.
            result.setScore(i == 0 ? score : Math.min(result.getScore(), score));
            if (reply == null) {
                result.setParseFailed(true);
                summaries.add("The reply was not the JSON asked for.");
                // An unreadable reply adds no severity or findings, only its note in the summary.
                continue;
            }
            // Takes the reply's severity when rank places it before the one held; the first reply
            // is compared with rank of null.
            if (PriraTiaBuildAction.rank(reply.severity()) < PriraTiaBuildAction.rank(result.getSeverity())) {
                result.setSeverity(reply.severity());
            }
            if (reply.summary() != null) {
                summaries.add(reply.summary());
            }
            if (reply.findings() != null) {
                reply.findings().forEach(result::addFinding);
            }
        }
        result.setSummary(String.join(" ", summaries));
        // Kept for the build log, with the replies joined by newlines.
        result.setRawResponse(String.join("\n", raw));
        return result;
    }

    /** The reply's JSON, also when a ```json fence surrounds it; null when it is not such JSON. */
    private static Reply parse(String content) {
        String json = content.strip();
        if (json.startsWith("```")) {
            // For "```json\n{...}\n```", both fences are removed and the object is left with its
            // newlines around it, which the JSON reader skips.
            json = json.replaceFirst("^```\\w*", "").replaceFirst("```$", "");
        }
        try {
            Reply reply = GSON.fromJson(json, Reply.class);
            // Gson gives null for empty text, and "{}" parses but has no score, so neither counts
            // as a reply.
            return reply != null && reply.score() != null ? reply : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** choices[0].message.content of one chat completion. */
    private String complete(String system, String user) throws IOException, InterruptedException {
        JsonArray messages = new JsonArray();
        messages.add(message("system", system));
        messages.add(message("user", user));
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any other status, even another 2xx, is an error, since the caller has no verdict to use.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " from " + uri);
        }
        try {
            // A missing or mistyped field throws a RuntimeException, which becomes the IOException
            // the caller treats as the analyzer failing.
            return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("choices")
                    .get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
        } catch (RuntimeException e) {
            throw new IOException("No chat completion in the reply from " + uri, e);
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }
}
