package ir.tapsell.tapsellvideosdk;

/**
 * Marks the classes whose names and members are kept whole when the SDK is shrunk.
 */
public interface NoProguard {
}
