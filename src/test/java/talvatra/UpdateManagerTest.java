/*
 * Tests UpdateManager's scheduling, fetching, installing, resuming and cleanup. It uses a local
 * HTTP server over the site folder and the state files the manager keeps under the settings
 * updates folder. Some tests fetch through a scheduled URL; others write fetch or upgrade state
 * files by hand, so that fetch resumes or cleans up from them. The listener records every event as
 * a string in heard, which lets the assertions check both the events and their order.
 */
package talvatra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.q.io.IoContext;
import com.sun.net.httpserver.HttpServer;

/**
 * Installed build 100 of major "1"; the update server is a static HTTP server on localhost over
 * the folder "site".
 */
class UpdateManagerTest {
    @TempDir
    Path dir;
    Path site;
    Path updates;
    HttpServer server;
    /**
     * Runnable::run runs each task at once on the calling thread, so listener events are recorded
     * before fetch returns.
     */
    UpdateManager manager = new UpdateManager(new Installation("1", 100), ProxySettings.NONE, Runnable::run, new IoContext(StandardCharsets.UTF_8));
    List<String> heard = new ArrayList<>();
    /**
     * The license check always answers false and installation upgrades are never allowed, which
     * the refusal and upgrade tests depend on.
     */
    UpdateListener listener = new UpdateListener() {
        public void onFailure(UpdateFailure failure, String title, String details) {
            heard.add(failure.name());
        }

        public void onFetchStarted(String version, int buildNumber) {
            heard.add("started " + buildNumber);
        }

        public void onUpgradeInstalled(String version, String major, int buildNumber, boolean installationUpgradeRequired) {
            heard.add("installed " + buildNumber + " " + installationUpgradeRequired);
        }

        public void onUpgradeResumed(String version, String major, int buildNumber) {
            heard.add("resumed " + buildNumber);
        }

        public boolean isCoveredByLicense(String major, LocalDate releaseDate) {
            return false;
        }

        public boolean isInstallationUpgradeAllowed() {
            return false;
        }
    };

    @BeforeEach
    void setUp() throws Exception {
        // Points settings and installation into the temp folder; updates is where the assertions
        // expect the manager's state.
        System.setProperty("settings.directory", dir.resolve("settings").toString());
        System.setProperty("installation.directory", dir.resolve("installation").toString());
        Files.createDirectories(dir.resolve("installation"));
        Files.writeString(dir.resolve("installation/installation.properties"), "major=1\nbuild=100\n");
        updates = dir.resolve("settings/.talvatra/updates");
        // Creates site/repo and keeps site itself as the served root.
        site = Files.createDirectories(dir.resolve("site/repo")).getParent();
        // Port 0 takes a free port; control files read the real one back from the server address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The request path maps to a file under site; a missing or empty file answers 404 with
            // no body, since length -1 means none.
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Builds a control file in key=value lines whose repository points at /repo/ on this server,
     * followed by the given entry lines.
     */
    String controlFile(int build, int requiredInstallationBuild, String... entries) {
        return "major=1\nversion=1." + build + "\nbuild=" + build + "\nrequiredInstallationBuild=" + requiredInstallationBuild
                + "\nreleaseDate=2026-12-01\nrepository=http://localhost:" + server.getAddress().getPort() + "/repo/\n"
                + String.join("", entries);
    }

    /**
     * Serves the content as a repo file and gives its control file entry.
     */
    String repoFile(String path, String content, boolean rightChecksum) throws Exception {
        // The file is stored under its own checksum; with rightChecksum false its content is then
        // altered, so a download no longer matches its name.
        Path file = Files.writeString(site.resolve("repo/tmp"), content);
        String checksum = UpdatePaths.computeChecksum(file);
        Files.move(file, site.resolve("repo/" + checksum));
        if (!rightChecksum) {
            Files.writeString(site.resolve("repo/" + checksum), content + " changed");
        }
        return "entry=" + checksum + " " + path + "\n";
    }

    /**
     * Leaves state as if a fetch of build 110 were underway: fetch names the build and
     * fetching-110 holds its control file, so fetch resumes without asking the server.
     */
    void writeFetchState(String controlFile) throws Exception {
        Files.createDirectories(updates.resolve("1"));
        Files.writeString(updates.resolve("1/fetch"), "110\n");
        Files.writeString(updates.resolve("1/fetching-110"), controlFile);
    }

    /**
     * Schedules the URL with zero times, then fetches.
     */
    boolean fetch(String path) throws Exception {
        manager.schedule(new UpdateRequest(new URL("http://localhost:" + server.getAddress().getPort() + path), 0, 0));
        return manager.fetch(false, false, () -> false, listener, null);
    }

    @Test
    void schedulesTheUrlWithItsPlatformAndKeepsTheTimeOfTheSameUrl() throws Exception {
        URL url = new URL("http://localhost/check");
        // The second schedule of the same URL keeps the first time, 1000, and the stored URL gains
        // a platform suffix; the file holds URL and time on two lines.
        manager.schedule(new UpdateRequest(url, 1000, 0));
        manager.schedule(new UpdateRequest(url, 5000, 0));
        String suffix = OperatingSystem.isWindows() ? "win" : OperatingSystem.isMacOS() ? "macos-" + Preferences.architecture : "gen";
        assertEquals(List.of(url + "-" + suffix, "1000"), Files.readAllLines(updates.resolve("1/schedule")));
    }

    @Test
    void refusesOlderAndUnlicensedBuildsAndFailsOnAnUnreachableServer() throws Exception {
        // Files carry the "-gen" suffix that a scheduled URL gets on a generic platform. Build 90
        // is below installed build 100, giving LOCAL_BUILD_MORE_RECENT; build 110 is newer but the
        // license check refuses it; once the server stops, fetching fails at initialization.
        Files.writeString(site.resolve("old-gen"), controlFile(90, 100));
        Files.writeString(site.resolve("new-gen"), controlFile(110, 100));
        assertFalse(fetch("/old"));
        assertFalse(fetch("/new"));
        assertFalse(Files.exists(updates.resolve("1/fetch")) || Files.exists(updates.resolve("1/fetching-110")));
        server.stop(0);
        assertFalse(fetch("/new"));
        assertEquals(List.of("LOCAL_BUILD_MORE_RECENT", "UPDATE_NOT_COVERED_BY_LICENSE", "FETCH_INITIALIZATION_FAILED"), heard);
    }

    @Test
    void downloadsAndInstallsAFetchedBuild() throws Exception {
        String entry = repoFile("lib/app.jar", "build 110", true);
        writeFetchState(controlFile(110, 100, entry, "entry=- removed.txt\n"));

        // No URL is scheduled; fetch picks up the hand-written fetch state.
        assertTrue(manager.fetch(false, false, () -> false, listener, null));

        assertEquals(List.of("started 110", "installed 110 false"), heard);
        assertEquals(List.of("110"), Files.readAllLines(updates.resolve("1/build")));
        // Characters 6 to 70 of the entry are the 64 after "entry=", the checksum under which the
        // downloaded file is stored.
        assertEquals("build 110", Files.readString(updates.resolve("update-repo/" + entry.substring(6, 70))));
        assertTrue(Files.exists(updates.resolve("1/control-110")));
        assertFalse(Files.exists(updates.resolve("1/fetch")) || Files.exists(updates.resolve("1/fetching-110")));
    }

    @Test
    void postponesAFetchWithAWrongChecksumAndAbortsAtTheFourthFailure() throws Exception {
        // Each fetch downloads a file whose content does not match its checksum: the first three
        // are delayed, the fourth aborts, dropping fetch state and the downloaded files.
        writeFetchState(controlFile(110, 100, repoFile("lib/app.jar", "build 110", false)));
        for (int i = 0; i < 4; i++) {
            manager.fetch(false, false, () -> false, listener, null);
        }
        assertEquals(List.of("started 110", "FETCH_DELAYED", "started 110", "FETCH_DELAYED", "started 110", "FETCH_DELAYED", "started 110", "FETCH_ABORTED"), heard);
        assertFalse(Files.exists(updates.resolve("1/fetch")));
        assertEquals(List.of(), List.of(updates.resolve("update-repo").toFile().list()));
    }

    @Test
    void reportsAndResumesAnUpgradeThatNeedsAnInstallationUpdate() throws Exception {
        Files.createDirectories(updates.resolve("1"));
        // This control file requires installation build 105, above the installed 100.
        Files.writeString(updates.resolve("1/control-110"), controlFile(110, 105));
        Files.writeString(updates.resolve("1/upgrade"), "1\n1.110\n110\nfalse\n");

        // The pending upgrade takes its version and build from the upgrade file and its release
        // date from the control file.
        assertEquals(new PendingUpgrade("1.110", 110, LocalDate.of(2026, 12, 1)), manager.getPendingUpgrade());
        assertTrue(manager.resumeUpgrade(listener));
        assertEquals(List.of("resumed 110"), heard);
    }

    @Test
    void cleansUpOlderControlFilesAndTheRepoFilesNoneNames() throws Exception {
        // The build file records 110 as current, making control-90 the older control file.
        Files.createDirectories(updates.resolve("1"));
        Files.createDirectories(updates.resolve("update-repo"));
        Files.writeString(updates.resolve("1/build"), "110\n");
        Files.writeString(updates.resolve("1/control-90"), controlFile(90, 90, "entry=old a\n", "entry=kept b\n"));
        Files.writeString(updates.resolve("1/control-110"), controlFile(110, 100, "entry=kept b\n"));
        for (String name : List.of("old", "kept", "stray")) {
            Files.writeString(updates.resolve("update-repo/" + name), name);
        }

        assertTrue(manager.fetch(false, false, () -> false, listener, null));

        assertFalse(Files.exists(updates.resolve("1/control-90")));
        assertTrue(Files.exists(updates.resolve("1/control-110")));
        // Only files named by a remaining control file survive: old was named only by control-90,
        // and stray by none.
        assertEquals(List.of("kept"), List.of(updates.resolve("update-repo").toFile().list()));
    }
}
