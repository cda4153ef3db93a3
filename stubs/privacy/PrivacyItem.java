package privacy;

/**
 * Stand-in for the maker's privacy item (one kind of data a privacy policy names), which no
 * registry serves. This app lists none, so it holds nothing.
 */
public class PrivacyItem {
}
