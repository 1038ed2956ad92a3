/*
 * Record of the installed major version and build number, with getter-style accessors beside the
 * record ones.
 */
package talvatra;

/**
 * The installed program: its major version and build.
 */
public record Installation(String majorVersion, int buildNumber) {
    public String getMajorVersion() {
        return majorVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }
}
