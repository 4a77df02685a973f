package ir.tapsell.tapsellvideosdk.services.models.report;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * The last packages report, kept by PreferencesStore as JSON.
 */
public class FullReportModel implements NoProguard {
}
