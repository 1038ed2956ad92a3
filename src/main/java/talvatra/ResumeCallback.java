/*
 * Callback told the version, major and build of a resumed upgrade.
 */
package talvatra;

public interface ResumeCallback {
    /**
     * An upgrade that needs an installation update is applied again.
     */
    void onUpgradeResumed(String version, String major, int buildNumber);
}
