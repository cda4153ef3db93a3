package pro;

/**
 * Stand-in for the maker's billing check, which no registry serves: it always answers unpaid.
 */
public class ProVersion {
    public static boolean isPro() {
        return false;
    }
}
