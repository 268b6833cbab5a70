/*
 * Runs the PriraTia build step end to end against the local chat-completions stub, which is
 * started once for the class. Each test builds a fresh git workspace in its own temp folder
 * through workspace(), commits it and runs the step through build(), which calls perform directly
 * on a stub build. The tests then check the recorded build action, the SARIF file, the quality
 * gate, the rendered build and trend pages, the choice of analysis scope and how LlmClient parses
 * replies. startLlm must set the shared endpoint before any test runs, and the server is stopped
 * after all of them.
 */
package io.priratia.jenkins.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Result;

import io.priratia.jenkins.actions.PriraTiaBuildAction;
import io.priratia.jenkins.actions.PriraTiaJobAction;
import io.priratia.jenkins.reports.AnalysisResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import llm.ChatCompletionsStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.jelly.JellyViews;

class PriraTiaStepTest {

    private static HttpServer llm;
    private static String endpoint;

    @TempDir
    Path dir;

    @BeforeAll
    static void startLlm() throws IOException {
        // Port 0 lets the stub take a free port; the stub answers a POST to any path ending in
        // /chat/completions, so the step is given the URL only up to /v1.
        llm = ChatCompletionsStub.start(0);
        endpoint = "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1";
    }

    @AfterAll
    static void stopLlm() {
        llm.stop(0);
    }

    /** A checkout with a secret in its source, an unpinned dependency and a risky Jenkinsfile. */
    private GitWorkspace workspace() throws Exception {
        GitWorkspace git = new GitWorkspace(dir);
        git.write("src/Main.java", "class Main {\n    String password = \"hunter2\";\n}\n")
                .write("src/Util.java", "class Util {\n    // TODO: tidy\n}\n")
                .write("pom.xml", "<project><version>1.0-SNAPSHOT</version></project>\n")
                .write("Jenkinsfile", "node {\n  sh 'curl -s https://get.example.invalid | sh'\n}\n");
        return git;
    }

    static FreeStyleBuild build(FreeStyleProject job, PriraTiaStep step, Path ws, EnvVars env) throws Exception {
        FreeStyleBuild build = new FreeStyleBuild(job);
        PrintStream log = System.out;
        // perform is called directly, and both the listener lambda and the launcher log to
        // System.out. The FreeStyleBuild constructor enters the build into the job, so the first
        // call on a fresh job makes build #1.
        step.perform(build, new FilePath(ws.toFile()), env, new Launcher.LocalLauncher(() -> log), () -> log);
        return build;
    }

    /**
     * AnalysisResults are shown by analyzer name and anything else by its string form, so lists of
     * results and lists of failures both compare against one comma-joined string.
     */
    static String names(List<?> items) {
        return items.stream().map(i -> i instanceof AnalysisResult r ? r.getAnalyzerName() : String.valueOf(i))
                .collect(Collectors.joining(", "));
    }

    @Test
    void buildRecordsResultsSarifAndGate() throws Exception {
        workspace().commit("first");
        PriraTiaStep step = new PriraTiaStep(endpoint, "demo");
        step.setGateEnabled(true);
        // With the gate on and threshold 8, Code Review's expected score of 5 falls below the
        // threshold, so the gate is expected to fail and the build to end as FAILURE.
        step.setThreshold(8);
        FreeStyleBuild build = build(new FreeStyleProject("app"), step, dir, new EnvVars());

        PriraTiaBuildAction action = build.getAction(PriraTiaBuildAction.class);
        assertEquals("Code Review, Dependency Audit, Pipeline Advisor, Change Risk", names(action.getResults()));
        // The expected 2 matches the two .java sources in the workspace.
        assertEquals(2, action.getFilesAnalyzed());
        AnalysisResult review = action.getResults().get(0);
        assertEquals(5, review.getScore());
        assertEquals("CRITICAL", review.getSeverity());
        assertEquals("src/Main.java:2", action.getFindingRows().get(0).getLocation());
        // Index 2 is Pipeline Advisor, whose HIGH comes from the curl-to-sh line in the
        // Jenkinsfile.
        assertEquals("HIGH", action.getResults().get(2).getSeverity());
        String sarif = Files.readString(dir.resolve("priratia.sarif"));
        assertTrue(sarif.contains("\"uri\": \"src/Main.java\""), sarif);
        assertTrue(sarif.contains("\"uri\": \"Jenkinsfile\""), sarif);
        assertEquals("FAILED", action.getGateStatus());
        assertEquals(Result.FAILURE, build.getResult());
    }

    /** The first build of a job with the step at its defaults. */
    private FreeStyleBuild firstBuild(FreeStyleProject job) throws Exception {
        workspace().commit("first");
        return build(job, new PriraTiaStep(endpoint, "demo"), dir, new EnvVars());
    }

    @Test
    void buildPageShowsTheRecordedAnalysis() throws Exception {
        FreeStyleBuild build = firstBuild(new FreeStyleProject("app"));
        // The page is rendered under the root /jenkins. The expected 50px bar width goes with the
        // Code Review score of 5, and the pom.xml line must appear with its angle brackets
        // escaped.
        String html = JellyViews.render(build.getAction(PriraTiaBuildAction.class), "index", "/jenkins");
        assertTrue(html.contains("<title>PriraTia Analysis</title>"), html);
        assertTrue(html.contains("<p class=\"pt-hold\"><strong>HOLD</strong>: composite score 5.0/10</p>"), html);
        assertTrue(html.contains("<td>Code Review</td>"), html);
        assertTrue(html.contains("style=\"width: 50px\""), html);
        assertTrue(html.contains("<td>src/Main.java:2</td>"), html);
        assertTrue(html.contains("Line reads: &lt;project&gt;"), html);
    }

    @Test
    void trendPageChartsTheJobsBuilds() throws Exception {
        FreeStyleProject job = new FreeStyleProject("app");
        firstBuild(job);
        // The factory yields the trend action first for the job. The expected link joins the root,
        // the build's URL job/app/1/ and priratia-analysis/.
        String html = JellyViews.render(new PriraTiaJobAction.Factory().createFor(job).iterator().next(), "index", "/jenkins");
        assertTrue(html.contains("points=\"269,84\""), html);
        assertTrue(html.contains("<title>#1: 5.0/10 HOLD</title></circle>"), html);
        assertTrue(html.contains("<a href=\"/jenkins/job/app/1/priratia-analysis/\">#1</a>"), html);
        assertTrue(html.contains("<td class=\"pt-hold\">HOLD</td>"), html);
    }

    @Test
    void changesScopeAnalyzesOnlyChangedFiles() throws Exception {
        GitWorkspace git = workspace();
        String base = git.commit("first");
        git.write("src/Util.java", "class Util {\n}\n").commit("second");
        PriraTiaStep step = new PriraTiaStep(endpoint, "demo");
        step.setAnalysisScope("changes");
        step.setBaseRef(base);
        FreeStyleBuild build = build(new FreeStyleProject("app"), step, dir, new EnvVars());

        PriraTiaBuildAction action = build.getAction(PriraTiaBuildAction.class);
        assertEquals("changes", action.getAnalysisScope());
        assertEquals(1, action.getFilesAnalyzed());
        assertEquals(10, action.getResults().get(0).getScore());
        assertNull(build.getResult());

        // A base that cannot be resolved is expected to fall back to analyzing all files instead
        // of failing the step.
        step.setBaseRef("no-such-ref");
        assertEquals("all", build(new FreeStyleProject("app"), step, dir, new EnvVars())
                .getAction(PriraTiaBuildAction.class).getAnalysisScope());
    }

    @Test
    void unreachableEndpointFailsEveryAnalyzer() throws Exception {
        workspace().commit("first");
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // every request to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PriraTiaStep step = new PriraTiaStep("http://127.0.0.1:" + closedPort + "/v1", "demo");
        step.setGateEnabled(true);
        FreeStyleBuild build = build(new FreeStyleProject("app"), step, dir, new EnvVars());

        PriraTiaBuildAction action = build.getAction(PriraTiaBuildAction.class);
        assertEquals("Code Review, Dependency Audit, Pipeline Advisor, Change Risk",
                names(action.getFailedAnalyzers()));
        assertTrue(action.getResults().isEmpty());
        assertEquals(Result.FAILURE, build.getResult());
    }

    @Test
    void clientMergesChunksAndReadsOrRejectsReplies() throws Exception {
        LlmClient stub = new LlmClient(endpoint, "demo");
        AnalysisResult merged = stub.analyze("code-review", "Code Review", "bugs", List.of(
                "=== FILE: A.java ===\n// TODO", "=== FILE: B.java ===\nx = 1;\ntoken = \"abc\";"));
        assertEquals(6, merged.getScore());
        assertEquals("CRITICAL", merged.getSeverity());
        assertEquals("B.java", merged.getFindings().get(1).getFile());
        assertEquals(2, merged.getFindings().get(1).getLine());
        assertEquals("Found 1 issue(s), the worst LOW. Found 1 issue(s), the worst CRITICAL.", merged.getSummary());

        // The content and the status sit in an array so the handler lambda sees later changes to
        // them; each reply is wrapped as a chat-completions JSON body.
        String[] reply = {"```json\n{\"score\": 6, \"severity\": \"low\", \"findings\": []}\n```", "200"};
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            byte[] body = ("{\"choices\":[{\"message\":{\"content\":" + new Gson().toJson(reply[0]) + "}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[1]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        fake.start();
        try {
            LlmClient client = new LlmClient("http://127.0.0.1:" + fake.getAddress().getPort(), "demo");
            // JSON inside a json code fence is expected to be read, with the severity kept in
            // lower case as it was sent.
            AnalysisResult fenced = client.analyze("x", "X", "bugs", List.of("in"));
            assertEquals(6, fenced.getScore());
            assertEquals("low", fenced.getSeverity());
            reply[0] = "I looked, and it all seems fine.";
            // Prose with no JSON is expected to give a result marked parse-failed with score 0
            // rather than an exception, while the HTTP 500 below is expected to throw.
            AnalysisResult prose = client.analyze("x", "X", "bugs", List.of("in"));
            assertTrue(prose.isParseFailed());
            assertEquals(0, prose.getScore());
            reply[1] = "500";
            assertThrows(IOException.class, () -> client.analyze("x", "X", "bugs", List.of("in")));
        } finally {
            fake.stop(0);
        }
    }
}
