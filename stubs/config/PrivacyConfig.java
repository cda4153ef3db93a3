package config;

import java.util.List;

import privacy.PrivacyItem;

/**
 * Stand-in for the maker's privacy settings interface, which no registry serves: what the launch
 * flow and the privacy screen ask of the application.
 */
public interface PrivacyConfig {
    String getAppName();

    String getPrivacyPolicyUrl();

    boolean isAgreementRequired();

    int getPrivacyVersion();

    List<PrivacyItem> getPrivacyItems();

    boolean isCrashReportEnabled();
}
