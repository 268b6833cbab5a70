/*
 * Implements the build step from start to end. perform first decides the scope: analysisScope
 * "changes" becomes a changed-file set only when a change base and its diff can be found, and
 * otherwise all files matching sourceGlob are analyzed. It then lists the analyzers, each with its
 * own inputs, and runs them one after another through a single LlmClient. The results are recorded
 * as a build action and as a SARIF file in the workspace. perform reads the settings as they are
 * when it runs.
 */
package io.priratia.jenkins.steps;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;

import io.priratia.jenkins.actions.PriraTiaBuildAction;
import io.priratia.jenkins.reports.AnalysisResult;
import io.priratia.jenkins.reports.PriraTiaSarifGenerator;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jenkins.tasks.SimpleBuildStep;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * The build step: gathers the workspace's inputs, asks each LLM analyzer for its verdict, and
 * records the result on the build as a {@link PriraTiaBuildAction}, a SARIF file and, when the
 * gate is on, the build's result. In a Pipeline: {@code step([$class: 'PriraTiaStep', ...])}.
 */
public class PriraTiaStep extends Builder implements SimpleBuildStep {

    /** Characters of source per request, so that a request stays within a model's context. */
    static final int SOURCE_BUDGET = 40_000;

    /** One analyzer: what it is asked to look for, and its inputs, one request each. */
    private record Analyzer(String id, String name, String focus, List<String> inputs) {}

    private final String endpoint;
    private final String model;
    /**
     * Comma-separated; each part is passed to the source collection on its own.
     */
    private String sourceGlob = "**/*.java";
    /**
     * Only "changes" makes a difference; any other value analyzes all matching files.
     */
    private String analysisScope = "all";
    private String baseRef;
    /**
     * Passed with baseRef to choose the change base candidates.
     */
    private boolean includePreviousBuild = true;
    /**
     * With SOURCE_BUDGET, this caps the code review at 3 requests of SOURCE_BUDGET characters of
     * source each.
     */
    private int maxSourceChunks = 3;
    private boolean gateEnabled;
    /**
     * The gate's pass mark on the 0 to 10 composite score; a composite equal to it passes.
     */
    private int threshold = 7;

    /**
     * @param endpoint base URL of an OpenAI-compatible API; requests go to endpoint + "/chat/completions"
     */
    @DataBoundConstructor
    public PriraTiaStep(String endpoint, String model) {
        // No checks are made here; endpoint and model reach LlmClient as given.
        this.endpoint = endpoint;
        this.model = model;
    }

    @Override
    public void perform(@NonNull Run<?, ?> run, @NonNull FilePath workspace, @NonNull EnvVars env,
                        @NonNull Launcher launcher, @NonNull TaskListener listener)
            throws InterruptedException, IOException {
        PrintStream log = listener.getLogger();
        WorkspaceInputs inputs = new WorkspaceInputs(workspace, launcher, env, log);
        // Stays "all" unless a change set is obtained, so the build action reports what was
        // actually analyzed.
        String scope = "all";
        String base = null;
        Set<String> changed = null;
        if ("changes".equals(analysisScope)) {
            base = inputs.resolveChangeBase(inputs.changeBaseCandidates(baseRef, includePreviousBuild));
            // A base that resolves can still yield null when git cannot list the changes; in both
            // cases the step falls back to all files.
            changed = base == null ? null : inputs.changedFiles(base);
            if (changed == null) {
                log.println("[PriraTia] No change base could be resolved, or git could not list the "
                        + "changes: analyzing all matching files.");
            } else {
                scope = "changes";
                log.println("[PriraTia] Analyzing the " + changed.size() + " file(s) changed since " + base + ".");
            }
        }
        WorkspaceInputs.Sources sources =
                inputs.collect(sourceGlob.split(","), changed, SOURCE_BUDGET, maxSourceChunks, "source");

        List<Analyzer> analyzers = new ArrayList<>();
        if (!sources.chunks().isEmpty()) {
            // The layout heads every chunk, so each request stands on its own; with no source
            // chunks, the code review is left out.
            String tree = "=== REPOSITORY LAYOUT ===\n" + inputs.directoryTree() + "\n=== SOURCES ===";
            analyzers.add(new Analyzer("code-review", "Code Review",
                    "bugs, security flaws and maintainability problems in the source files",
                    sources.chunks().stream().map(chunk -> tree + chunk).toList()));
        }
        // Dependency audit and pipeline advisor always run, each in a single request.
        analyzers.add(new Analyzer("dependency-audit", "Dependency Audit",
                "vulnerable, outdated or unpinned dependencies in the dependency manifests",
                List.of(inputs.manifests())));
        analyzers.add(new Analyzer("pipeline-advisor", "Pipeline Advisor",
                "security, reliability and speed problems in the Jenkinsfile", List.of(inputs.jenkinsfile())));
        // base is null unless the changes scope resolved one.
        String history = inputs.commitHistory(base);
        if (history != null) {
            analyzers.add(new Analyzer("change-risk", "Change Risk",
                    "how risky the recent commits and their diff are to ship", List.of(history)));
        }

        LlmClient llm = new LlmClient(endpoint, model);
        List<AnalysisResult> results = new ArrayList<>();
        List<String> failedAnalyzers = new ArrayList<>();
        // Analyzers run one at a time; an IOException, such as a non-200 reply, marks only that
        // analyzer as failed and the rest still run, while an InterruptedException ends the step.
        for (Analyzer a : analyzers) {
            try {
                AnalysisResult r = llm.analyze(a.id(), a.name(), a.focus(), a.inputs());
                results.add(r);
                log.println(String.format(Locale.ROOT, "[PriraTia] %s: score %d/10, %d finding(s)%s in %d ms.",
                        a.name(), r.getScore(), r.getFindings().size(),
                        r.isParseFailed() ? ", reply not readable as JSON," : "", r.getDurationMs()));
            } catch (IOException e) {
                failedAnalyzers.add(a.name());
                log.println("[PriraTia] " + a.name() + " failed: " + e.getMessage());
            }
        }

        PriraTiaBuildAction action = new PriraTiaBuildAction(results, failedAnalyzers, scope,
                sources.filesIncluded(), sources.filesSkipped(), gateEnabled, threshold);
        // The action is added before the SARIF write, so it stays on the build even if that write
        // throws.
        run.addAction(action);
        // Written at the workspace root as priratia.sarif, in UTF-8.
        new FilePath(workspace, "priratia.sarif").write(PriraTiaSarifGenerator.generate(results), "UTF-8");
        log.println("[PriraTia] Wrote priratia.sarif with "
                + PriraTiaSarifGenerator.locatedFindings(results) + " located finding(s).");
        log.println("[PriraTia] Composite score " + action.getCompositeScoreText() + "/10: "
                + action.getVerdict() + ". " + action.getGateText() + ".");
        // Only a failed gate changes the build's result, and only to FAILURE; with the gate on and
        // Code Review failing, the gate is FAILED even if the other scores are 10.
        if ("FAILED".equals(action.getGateStatus())) {
            run.setResult(Result.FAILURE);
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getModel() {
        return model;
    }

    public String getSourceGlob() {
        return sourceGlob;
    }

    @DataBoundSetter
    public void setSourceGlob(String sourceGlob) {
        this.sourceGlob = sourceGlob;
    }

    public String getAnalysisScope() {
        return analysisScope;
    }

    @DataBoundSetter
    public void setAnalysisScope(String analysisScope) {
        this.analysisScope = analysisScope;
    }

    public String getBaseRef() {
        return baseRef;
    }

    @DataBoundSetter
    public void setBaseRef(String baseRef) {
        this.baseRef = baseRef;
    }

    public boolean isIncludePreviousBuild() {
        return includePreviousBuild;
    }

    @DataBoundSetter
    public void setIncludePreviousBuild(boolean includePreviousBuild) {
        this.includePreviousBuild = includePreviousBuild;
    }

    public int getMaxSourceChunks() {
        return maxSourceChunks;
    }

    @DataBoundSetter
    public void setMaxSourceChunks(int maxSourceChunks) {
        this.maxSourceChunks = maxSourceChunks;
    }

    public boolean isGateEnabled() {
        return gateEnabled;
    }

    @DataBoundSetter
    public void setGateEnabled(boolean gateEnabled) {
        this.gateEnabled = gateEnabled;
    }

    public int getThreshold() {
        return threshold;
    }

    @DataBoundSetter
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /** Offers the step in every job type's configuration. */
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        @Override
        @SuppressWarnings("rawtypes")
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            return true;
        }

        @NonNull
        @Override
        public String getDisplayName() {
            // The name the step is listed under when a job adds a build step.
            return "PriraTia Analysis";
        }
    }
}
