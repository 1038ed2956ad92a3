/*
 * Callbacks for an update's progress, failures and installs, plus the licence and
 * installation-permission questions the update asks; resumed upgrades arrive through
 * ResumeCallback.
 */
package talvatra;

import java.time.LocalDate;

/**
 * Hears how an update goes, and answers the licence and installation questions it asks.
 */
public interface UpdateListener extends ResumeCallback {
    void onFailure(UpdateFailure failure, String title, String details);

    void onFetchStarted(String version, int buildNumber);

    void onUpgradeInstalled(String version, String major, int buildNumber, boolean installationUpgradeRequired);

    boolean isCoveredByLicense(String major, LocalDate releaseDate);

    boolean isInstallationUpgradeAllowed();
}
