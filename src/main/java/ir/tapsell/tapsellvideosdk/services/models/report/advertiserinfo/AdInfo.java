package ir.tapsell.tapsellvideosdk.services.models.report.advertiserinfo;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * The advertiser's info, kept by PreferencesStore as JSON.
 */
public class AdInfo implements NoProguard {
}
