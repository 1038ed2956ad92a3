/*
 * Builds the paths of the update folders and files from a settings folder, a settings name and a
 * major. It also reads and writes the small files kept there: the build number, the installation's
 * properties and file checksums. Any read that finds a malformed number throws IOException.
 */
package talvatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * Where updates are kept: SETTINGS/NAME/updates holds one folder per major (its schedule, fetch
 * state, "control-BUILD" files and "build" file) and the "update-repo" folder of downloaded files.
 * The installation folder is the preference installation.directory; its installation.properties
 * names its major and build.
 */
public final class UpdatePaths {
    private UpdatePaths() {
    }

    public static Path getUpdatesDirectory(Path settingsDirectory, String settingsName) {
        // With settings folder S and name N, this is S/N/updates.
        return settingsDirectory.resolve(settingsName).resolve("updates");
    }

    public static Path getMajorDirectory(Path settingsDirectory, String settingsName, String major) {
        return getUpdatesDirectory(settingsDirectory, settingsName).resolve(major);
    }

    public static Path getRepositoryDirectory(Path settingsDirectory, String settingsName) {
        return getUpdatesDirectory(settingsDirectory, settingsName).resolve("update-repo");
    }

    public static Path getControlFile(Path majorDirectory, int buildNumber) {
        // Build 42 gives control-42 in the major's folder.
        return majorDirectory.resolve("control-" + buildNumber);
    }

    public static Path getBuildFile(Path majorDirectory) {
        return majorDirectory.resolve("build");
    }

    public static Path getBuildFileBackup(Path majorDirectory) {
        return majorDirectory.resolve("build.bak");
    }

    /**
     * The build recorded in the major's build file, or null when there is none.
     */
    @Nullable
    public static Integer readBuildNumber(Path majorDirectory) throws IOException {
        Path buildFile = getBuildFile(majorDirectory);
        // A missing or non-regular build file gives null; text that is not a number throws
        // IOException.
        return Files.isRegularFile(buildFile) ? parseNumber(Files.readString(buildFile)) : null;
    }

    public static void writeBuildNumber(Path buildFile, int buildNumber) throws IOException {
        // The trim in parseNumber removes the line separator written after the number.
        Files.writeString(buildFile, buildNumber + System.lineSeparator());
    }

    public static Installation readInstallationInfo(Path installationDirectory) throws IOException {
        Properties properties = new Properties();
        // A missing properties file makes newInputStream throw.
        try (InputStream inputStream = Files.newInputStream(installationDirectory.resolve("installation.properties"))) {
            properties.load(inputStream);
        }
        String major = properties.getProperty("major");
        if (major == null) {
            throw new IOException("Installation has no major.");
        }
        // A missing build property reads as an empty string, which parseNumber rejects with
        // IOException.
        return new Installation(major.trim(), parseNumber(properties.getProperty("build", "")));
    }

    public static Path getInstallationDirectory() {
        // Without the preference, the JVM's working folder, user.dir, is used.
        return Path.of(Preferences.get("installation.directory", System.getProperty("user.dir")));
    }

    /**
     * True when the installation folder can be written to.
     */
    public static boolean canUpgradeInstallation() {
        // Checks only the folder itself, and gives false when the folder does not exist.
        return Files.isWritable(getInstallationDirectory());
    }

    /**
     * The SHA-256 checksum of the file's content, in lower-case hex.
     */
    public static String computeChecksum(Path file) throws IOException {
        try (DigestInputStream inputStream = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
            // Reading the stream into a discarding sink feeds every byte into the digest.
            inputStream.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(inputStream.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IOException(e);
        }
    }

    private static int parseNumber(String text) throws IOException {
        try {
            // Surrounding whitespace is trimmed first, so 12 followed by a newline gives 12.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }
}
