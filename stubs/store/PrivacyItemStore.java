package store;

/**
 * Stand-in for the maker's store of privacy items, which no registry serves. This app lists no
 * privacy items, so the store never holds any and reset has nothing to clear.
 */
public class PrivacyItemStore {
    public static void reset() {
    }
}
