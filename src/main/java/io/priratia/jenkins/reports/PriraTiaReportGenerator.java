/*
 * Turns a composite score into its verdict word by reusing the build action's bands.
 */
package io.priratia.jenkins.reports;

import io.priratia.jenkins.actions.PriraTiaBuildAction;

import java.util.Locale;

/**
 * Words for a composite score, shared by the build page and the build log.
 */
public final class PriraTiaReportGenerator {

    private PriraTiaReportGenerator() {}

    /**
     * SHIP, CAUTION, HOLD or BLOCK, on the bands of {@link PriraTiaBuildAction#band(double)} so
     * that the word and the page's colour never disagree.
     */
    public static String verdict(double score) {
        // Locale.ROOT keeps the uppercasing the same whatever the machine's default locale is.
        return PriraTiaBuildAction.band(score).toUpperCase(Locale.ROOT);
    }
}
