/*
 * Keeps the on-disk state for in-client updates in small marker files under a per-major directory
 * of the settings folder, and drives scheduling, fetching, installing and resuming of builds from
 * them. schedule writes a "schedule" file with a platform-suffixed URL and a time. fetch waits for
 * that time through DelayedTasks, downloads and checks the control file, then writes a
 * "fetching-<build>" copy plus "fetch" records and, when an installation upgrade is needed,
 * "fetch-upgrade" and "upgrade" records. startFetch turns those records into a FetchTask run on
 * the executor; the task receives this manager, and install, recordFailure, abortUpgrade and
 * clearCurrentFetch update the same files and state. currentFetch is the one piece of shared
 * in-memory state and is guarded by this object's monitor.
 */
package talvatra;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.q.io.IoContext;
import com.miratra.q.io.IoUtils;
import com.miratra.q.io.PathUtils;

/**
 * Manages the data used for in-client updates.
 */
public class UpdateManager {
  private static final Logger logger = LoggerFactory.getLogger("q.application.update");

  /**
   * When true, fetchFromUrl goes on with a control file whose build equals the installed build
   * instead of reporting LOCAL_BUILD_IDENTICAL; the preference is read once, when the class loads.
   */
  private static final boolean forceFetchSameBuild = Preferences.getBoolean("updateCheck.forceFetchSameBuild", false);
  /**
   * When true, isUpdateApplicable also counts an installed build equal to the upgrade build as
   * needing an installation upgrade.
   */
  public static final boolean forceUpgradeToSameBuild = Preferences.getBoolean("updateCheck.forceUpgradeToSameBuild", false);
  /**
   * Defaults to true; in cleanUp it lets repo files of the control file whose build matches the
   * installation build be dropped when the installation already holds an identical file.
   */
  private static final boolean cleanUpInstallationBuildSources = Preferences.getBoolean("updateCheck.cleanUpInstallationBuildSources", true);

  private final Installation installation;
  private final ProxySettings proxySettings;
  private final Executor executor;
  private final IoContext ioContext;
  /**
   * The task handed to the executor, or null. It is read and written under this object's monitor:
   * startFetch runs inside the synchronized fetch, and clearCurrentFetch locks explicitly.
   */
  private FetchTask currentFetch;

  public UpdateManager(@NotNull Installation installation, @NotNull ProxySettings proxySettings, @NotNull Executor executor, @NotNull IoContext ioContext) {
    this.installation = installation;
    this.proxySettings = proxySettings;
    this.executor = executor;
    this.ioContext = ioContext;
  }

  /**
   * Records which control-file URL to fetch for the installation's major version, and when. Both
   * directories are created first because writeLines opens the schedule file without creating
   * parents. IOExceptions are logged and swallowed, so callers get no signal that scheduling
   * failed.
   */
  public synchronized void schedule(@NotNull UpdateRequest request) {
    try {
      String major = installation.getMajorVersion();
      Files.createDirectories(UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major));
      Files.createDirectories(UpdatePaths.getRepositoryDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName()));

      Path scheduleFile = getScheduleFile(major);

      String updateCheckUrl = request.getUrl().toExternalForm();
      // The suffixed form is the one stored, so pickFetchTime compares a new request against an
      // earlier one in that same form.
      String updateCheckUrlIncludingPlatform = withPlatformSuffix(updateCheckUrl);

      // The number stored on the second line is later compared with System.currentTimeMillis() in
      // fetch.
      long scheduleTimestamp = computeFetchTime(request, updateCheckUrlIncludingPlatform, scheduleFile);
      // The file holds exactly two lines, the URL and a decimal number; writeLines replaces any
      // earlier content.
      writeLines(scheduleFile, updateCheckUrlIncludingPlatform, String.valueOf(scheduleTimestamp));
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Returns true when there is nothing to do, when a fetch was deferred, resumed or started, and
   * false after the listener was told of a rejection or failure. When forced, the resume step and
   * the time check are both skipped, so the scheduled URL is downloaded right away.
   */
  public synchronized boolean fetch(final boolean forced, final boolean includeCommercialRegistrations, @NotNull final UpdateContext context, @NotNull final UpdateListener listener, @Nullable final ProgressListener progressListener) {
    Callbacks.checkThread();

    // startFetch returns true when it started a task, found the same task already running, or
    // resumeUpgrade succeeded; only otherwise is the schedule consulted.
    if (!forced && startFetch(listener, context)) {
      logger.info("Fetch resumed.");
      return true;
    }

    // The schedule is looked up under the installation's major, the same directory schedule wrote
    // it to.
    Path scheduleFile = getScheduleFile(installation.getMajorVersion());
    if (!Files.isRegularFile(scheduleFile)) {
      logger.info("No version configured for fetching.");
      return true;
    }

    try {
      // Fewer than two lines, or a malformed URL (MalformedURLException is an IOException), both
      // end in the catch below, which deletes the schedule and reports
      // FETCH_INITIALIZATION_FAILED.
      List<String> lines = readLines(scheduleFile, 2);
      URL url = new URL(lines.get(0));

      // unless forced, wait until the scheduled fetch time
      if (!forced) {
        long requestedFetchTime = parseTimestamp(lines.get(1));
        final long now = System.currentTimeMillis();
        // Example: a stored time of now + 60000 schedules a task 60000 ms later that posts
        // fetch(false, ...) to the executor; the schedule file stays in place, so that later call
        // finds it again and also retries startFetch first.
        if (requestedFetchTime > now) {
          DelayedTasks.schedule(requestedFetchTime - now, () -> executor.execute(() -> fetch(false, includeCommercialRegistrations, context, listener, progressListener)));
          return true;
        }
      }

      // fetchFromUrl has already told the listener why it declined (older or identical build,
      // license, upgrade not possible); dropping the schedule keeps the same check from repeating.
      if (!fetchFromUrl(url, includeCommercialRegistrations, context, listener, progressListener)) {
        deleteSilently(scheduleFile);
        return false;
      }
    } catch (IOException e) {
      logger.error(e.getMessage(), e);

      deleteSilently(scheduleFile);

      String detailMessage;
      // A host that cannot be resolved gets a reachability message; any other I/O error gets its
      // raw message as details.
      if (e instanceof UnknownHostException) {
        detailMessage = "Could not reach server " + e.getMessage() + ".";
      } else {
        detailMessage = "Details: " + e.getMessage();
      }
      listener.onFailure(UpdateFailure.FETCH_INITIALIZATION_FAILED, "Initializing upgrade failed.", detailMessage);
      return false;
    }

    // The schedule has been consumed; startFetch now picks up the records fetchFromUrl just wrote,
    // and its result is ignored.
    deleteSilently(scheduleFile);

    startFetch(listener, context);
    return true;
  }

  @Nullable
  public PendingUpgrade getPendingUpgrade() {
    // Reads the "upgrade" record and the stored control file for its build, and returns a
    // PendingUpgrade only while isUpdateApplicable still says the installation needs upgrading. A
    // missing control file, an unreadable record or a non-numeric build removes the record, so
    // later calls return null at the first check.
    Path upgradeFile = getUpgradeFile();
    if (!Files.isRegularFile(upgradeFile)) {
      return null;
    }

    try {
      Quadruple<String, String, Integer, Boolean> upgradeRecord = readUpgradeRecord();

      String major = upgradeRecord.first;
      String version = upgradeRecord.second;
      // The control file is looked up under the record's major, which can differ from the
      // installation's major although the record itself sits under the installation's major
      // directory.
      Path updateBase = UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major);
      int buildNumber = upgradeRecord.third;
      boolean fetchedFutureUpgrade = upgradeRecord.fourth;

      Path controlFile = UpdatePaths.getControlFile(updateBase, buildNumber);
      if (!Files.isRegularFile(controlFile)) {
        logger.error("Control file '" + controlFile + "' does not exist.");
        deleteSilently(upgradeFile);
        return null;
      }

      ControlFile installedControlFile = readControlFile(controlFile, ioContext);
      // The fourth record field is the allowInstallationUpgrades value fetchFromUrl got: when true
      // the build number itself is compared with the installed build, otherwise the control file's
      // required installation build is.
      if (isUpdateApplicable(fetchedFutureUpgrade, buildNumber, installedControlFile.getRequiredInstallationBuild(), major)) {
        return new PendingUpgrade(version, buildNumber, installedControlFile.getReleaseDate());
      } else {
        // remove the upgrade file only, the fetched repo files are kept
        deleteSilently(upgradeFile);
        return null;
      }
    } catch (IOException e) {
      logger.warn(e.getMessage());
      deleteSilently(upgradeFile);
      return null;
    }
  }

  /**
   * Installs a fetched upgrade.
   *
   * @param upgradeFile    the fetched control file
   * @param controlFile    the control file, containing the upgrade information
   * @param updateListener the upgrade listener
   */
  void install(@NotNull Path upgradeFile, @NotNull ControlFile controlFile, @NotNull UpdateListener updateListener) {
    // The fetched control file is copied into the major's control-file slot for its build before
    // the source is deleted, so if the copy fails the source is still on disk and the listener
    // gets INSTALLATION_COULD_NOT_BE_UPDATED.
    int buildNumber = controlFile.getBuildNumber();
    String versionName = controlFile.getVersion();
    String major = controlFile.getMajorVersion();
    Path updateBase = UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major);

    String updateErrorTitle = "Your " + AppInfo.getName() + " installation could not be updated.";
    String updateErrorDescription = "If this problem persists after restarting, please completely uninstall " + AppInfo.getName() + " and download and install the latest version from the website.";

    // move the control-file to the installation updates
    try {
      IoUtils.copy(upgradeFile, UpdatePaths.getControlFile(updateBase, buildNumber));
      Files.deleteIfExists(upgradeFile);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      updateListener.onFailure(UpdateFailure.INSTALLATION_COULD_NOT_BE_UPDATED, updateErrorTitle, updateErrorDescription);
      return;
    }

    // the build does not require an installation update
    if (!isUpdateApplicable(controlFile, false) && getPendingUpgrade() == null) {
      Path buildFile = UpdatePaths.getBuildFile(updateBase);
      Path buildFileBackup = UpdatePaths.getBuildFileBackup(updateBase);
      try {
        // The build file is backed up before it is overwritten; the backup is deleted only after
        // the new number was written.
        if (Files.isRegularFile(buildFile)) {
          IoUtils.copy(buildFile, buildFileBackup);
        }
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        updateListener.onFailure(UpdateFailure.INSTALLATION_COULD_NOT_BE_UPDATED, updateErrorTitle, updateErrorDescription);
        return;
      }

      try {
        UpdatePaths.writeBuildNumber(buildFile, buildNumber);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        // On a write failure the build file is deleted, not restored; the backup stays on disk.
        deleteSilently(buildFile);
        updateListener.onFailure(UpdateFailure.INSTALLATION_COULD_NOT_BE_UPDATED, updateErrorTitle, updateErrorDescription);
        return;
      }

      // Clears the fetch record, failure log, fetch-upgrade marker and backup, so the next
      // startFetch finds no fetch to resume.
      deleteSilently(getFetchFile(major));
      deleteSilently(getFetchFailuresFile(major));
      deleteSilently(getFetchUpgradeFile());
      deleteSilently(buildFileBackup);

      logger.info("Upgrade to version " + versionName + " (build " + buildNumber + ") successful.");
      updateListener.onUpgradeInstalled(versionName, major, buildNumber, false);
    } else {
      // Only the fetch markers are removed; the "upgrade" record fetchFromUrl wrote stays, so
      // getPendingUpgrade and resumeUpgrade can still find it.
      deleteSilently(getFetchFile(major));
      deleteSilently(getFetchFailuresFile(major));
      deleteSilently(getFetchUpgradeFile());

      logger.info("Upgrade to version " + versionName + " (build " + buildNumber + ") requires installation update.");
      updateListener.onUpgradeInstalled(versionName, major, buildNumber, true);
    }
  }

  /**
   * Records a failure of an upgrade.
   * <p/>
   * If more than 3 failures are recorded, the upgrade will be aborted.
   *
   * @param message           the error message, used for logging
   * @param upgradeFile       the upgrade file
   * @param controlFile       the control file
   *
   * @param updateListener    the upgrade listener
   */
  void recordFailure(@NotNull Path upgradeFile, @NotNull ControlFile controlFile, @NotNull String message, @NotNull UpdateListener updateListener) {
    try {
      // Each call appends one line, "build (file): message", then re-reads the whole file to count
      // failures. With three or fewer lines FETCH_DELAYED is reported and all fetch state is kept
      // for a retry. Example: a file holding 3 lines gets a fourth, 4 > 3, so the lines are logged
      // and abortUpgrade runs. An IOException while writing or reading also ends in abortUpgrade.
      Path failuresFile = getFetchFailuresFile(installation.getMajorVersion());

      PathUtils.createDirectories(failuresFile.getParent());
      // CREATE with APPEND keeps earlier failures across calls, so the count covers every failure
      // since the file was last deleted.
      try (PrintWriter printWriter = new PrintWriter(Files.newBufferedWriter(failuresFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
        printWriter.println(controlFile.getBuildNumber() + " (" + upgradeFile + "): " + message);
      }

      List<String> failures = new ArrayList<>();
      try (BufferedReader bufferedReader = Files.newBufferedReader(failuresFile)) {
        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
          failures.add(line);
        }
      }
      if (failures.size() > 3) {
        logger.error("Aborting due to too many failures:");
        for (String failure : failures) {
          logger.error("  " + failure);
        }
      } else {
        updateListener.onFailure(UpdateFailure.FETCH_DELAYED, "Update has been postponed due to problems.", "The Update will be resumed later.");
        return;
      }
    } catch (IOException e) {
      logger.error(e);
    }

    abortUpgrade(upgradeFile, updateListener);
  }

  /**
   * Aborts an upgrade (e.g. because of too many failures),
   * and {@link UpdateListener#onFailure(UpdateFailure, String, String) reports} the abort to the listener.
   *
   * @param upgradeFile    the upgrade file
   * @param updateListener the upgrade listener
   */
  void abortUpgrade(@NotNull Path upgradeFile, @NotNull UpdateListener updateListener) {
    // Deletes the given file and the installation major's fetch, fetch-failures, fetch-upgrade and
    // upgrade records, so neither startFetch nor resumeUpgrade picks this upgrade up again; stored
    // control files and repo files are not touched here.
    deleteSilently(upgradeFile);
    deleteSilently(getFetchFile(installation.getMajorVersion()));
    deleteSilently(getFetchFailuresFile(installation.getMajorVersion()));
    deleteSilently(getFetchUpgradeFile());
    deleteSilently(getUpgradeFile());

    updateListener.onFailure(UpdateFailure.FETCH_ABORTED, "Update has been aborted.", "Try to restart " + AppInfo.getName() + " and invoke Check for New Version again.");
  }

  void clearCurrentFetch(FetchTask fetchTask) {
    synchronized (this) {
      // Clears only when the finishing task is still the current one, so a task replaced in
      // startFetch cannot wipe out its replacement.
      if (currentFetch == fetchTask) {
        currentFetch = null;
      }
    }
  }

  /**
   * Resumes an upgrade, if the {@link #getUpgradeFile() upgrade file} and the control file it refers to
   * are present and valid.
   *
   * @return true, if an upgrade will be re-applied
   */
  public boolean resumeUpgrade(@NotNull ResumeCallback callback) {
    // Called by startFetch, with the listener as callback, when no fetch record exists. Every
    // false result except the last one below also deletes the upgrade record.
    Path upgradeFile = getUpgradeFile();
    if (!Files.isRegularFile(upgradeFile)) {
      return false;
    }

    logger.info("Resuming upgrade for upgrade-file '" + upgradeFile + "'.");

    String major;
    int buildNumber;
    boolean fetchedFutureUpgrade;

    try {
      Quadruple<String, String, Integer, Boolean> upgradeRecord = readUpgradeRecord();

      major = upgradeRecord.first;
      buildNumber = upgradeRecord.third;
      fetchedFutureUpgrade = upgradeRecord.fourth;
    } catch (IOException | NumberFormatException e) {
      logger.error(e.getMessage(), e);
      deleteSilently(upgradeFile);
      return false;
    }

    // The control file is looked up under the major read from the record.
    Path controlFile = UpdatePaths.getControlFile(UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major), buildNumber);
    if (!Files.isRegularFile(controlFile)) {
      logger.error("Control file '" + controlFile + "' does not exist.");
      deleteSilently(upgradeFile);
      return false;
    }

    ControlFile installedControlFile;
    try {
      installedControlFile = readControlFile(controlFile, ioContext);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      deleteSilently(upgradeFile);
      return false;
    }

    if (!isUpdateApplicable(installedControlFile, fetchedFutureUpgrade)) {
      // remove the upgrade file only, the fetched repo files are kept
      deleteSilently(upgradeFile);
      return false;
    }

    // Here the upgrade record is kept, so a later call can try again.
    if (!UpdatePaths.canUpgradeInstallation()) {
      logger.error("An upgrade has been scheduled, but the installation can't be upgraded.");
      return false;
    }

    callback.onUpgradeResumed(installedControlFile.getVersion(), major, installedControlFile.getBuildNumber());
    return true;
  }

  private long computeFetchTime(@NotNull final UpdateRequest request, String url, Path scheduleFile) throws IOException {
    // A fresh time comes from the request; an existing schedule file can then override it through
    // pickFetchTime.
    long fetchTime = randomizedDelay(request);
    if (Files.isRegularFile(scheduleFile)) {
      fetchTime = pickFetchTime(url, fetchTime, scheduleFile);
    }

    return fetchTime;
  }

  private long randomizedDelay(@NotNull final UpdateRequest request) {
    final long fetchDelay = request.getDelay();
    final int maxDelaySeconds = request.getMaxDelaySeconds();

    // Add a random delay of up to maxDelaySeconds. The random part must be within the range of int.
    return fetchDelay + (int) (Math.random() * maxDelaySeconds * 1000);
  }

  private long pickFetchTime(String url, long newFetchTime, Path scheduleFile) throws IOException {
    // An existing schedule with fewer than two lines, or a non-numeric second line, throws here,
    // so schedule logs the error and does not rewrite the file.
    List<String> lines = readLines(scheduleFile, 2);

    // Keep the existing fetch time for the same URL, otherwise use the earlier one.
    long existingFetchTime = parseTimestamp(lines.get(1));
    // Example: existing 1000, new 5000 with a different URL gives 1000; with the same URL the
    // existing time is kept whatever the new one is, so rescheduling the same URL neither
    // postpones nor advances it.
    if (!Objects.equals(lines.get(0), url)) {
      newFetchTime = Math.min(existingFetchTime, newFetchTime);
    } else {
      newFetchTime = existingFetchTime;
    }
    return newFetchTime;
  }

  private boolean fetchFromUrl(@NotNull URL controlFileUrl, boolean allowInstallationUpgrades, @NotNull UpdateContext context, @NotNull UpdateListener updateListener, @Nullable ProgressListener progressListener) throws IOException {
    final byte[] controlFileBytes;
    try {
      // A cancellation is turned into an IOException, so fetch handles it like any other I/O
      // error: it deletes the schedule and reports FETCH_INITIALIZATION_FAILED.
      controlFileBytes = downloadControlFile(context, proxySettings, controlFileUrl, progressListener);
    } catch (CancelledException e) {
      logger.warn(e.getMessage(), e);
      throw new IOException("Update cancelled.");
    }

    // Parsed from the in-memory bytes; the same bytes are written to the fetching file below, so
    // the stored copy is exactly what was checked.
    ControlFile controlFile = ControlFile.read(new ByteArrayInputStream(controlFileBytes), ioContext);

    int buildNumber = controlFile.getBuildNumber();
    int installedBuild = installation.getBuildNumber();
    // Example: installed 120 with control build 118 gives LOCAL_BUILD_MORE_RECENT; 120 gives
    // LOCAL_BUILD_IDENTICAL unless forceFetchSameBuild is set; 121 goes on.
    if (controlFile.getBuildNumber() <= installedBuild) {
      if (controlFile.getBuildNumber() < installedBuild) {
        logger.warn("Won't fetch obsolete build " + buildNumber + ".");

        updateListener.onFailure(UpdateFailure.LOCAL_BUILD_MORE_RECENT, "The latest update won't be fetched.",
            "The local build (" + installedBuild + ") is more recent than the latest update (" + controlFile.getBuildNumber() + ")."
        );
        return false;
      } else if (!forceFetchSameBuild) {
        logger.warn("Won't fetch identical build.");

        updateListener.onFailure(UpdateFailure.LOCAL_BUILD_IDENTICAL, "The latest update won't be fetched.",
            "The local build (" + installedBuild + ") is identical to the latest update (" + controlFile.getBuildNumber() + ")."
        );
        return false;
      }
    }

    // check whether the build requires an installation upgrade
    final boolean upgradeRequired = isUpdateApplicable(controlFile, allowInstallationUpgrades && UpdatePaths.canUpgradeInstallation());

    String major = controlFile.getMajorVersion();
    String newVersion = controlFile.getVersion();

    // The license check runs before the upgrade check, so an uncovered release gets the license
    // message even if it would also need an upgrade.
    if (!updateListener.isCoveredByLicense(major, controlFile.getReleaseDate())) {
      logger.warn("Won't fetch " + buildNumber + " because the upgrade is not covered by the license.");

      updateListener.onFailure(UpdateFailure.UPDATE_NOT_COVERED_BY_LICENSE, "The upgrade to version " + major + " is not covered by your license.",
          "Please renew your license to upgrade to version " + major + "."
      );
      return false;
    }

    // canUpgradeInstallation is checked again because upgradeRequired can be true with upgrades
    // disallowed, for example for another major or a required installation build above the
    // installed one.
    if (upgradeRequired && (!UpdatePaths.canUpgradeInstallation() || !updateListener.isInstallationUpgradeAllowed())) {
      logger.warn("Can't fetch " + buildNumber + " because it requires an installation upgrade.");

      updateListener.onFailure(UpdateFailure.UPGRADE_REQUIRED, "The upgrade to version " + newVersion + " is not possible.",
          "Build " + buildNumber + " requires an upgrade of your installation at " + UpdatePaths.getInstallationDirectory() + ".\n" +
              "\n" +
              "Please download and install the new version manually."
      );
      return false;
    }

    // pre-fetch is valid, remove the upgrade files
    deleteSilently(getUpgradeFile());
    deleteSilently(getFetchUpgradeFile());

    Path updateBase = UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major);
    Path controlFilePath = UpdatePaths.getControlFile(updateBase, buildNumber);
    if (Files.isRegularFile(controlFilePath)) {
      // Existing files are only logged; the writes below replace them.
      logger.warn("Control file '" + controlFilePath.toAbsolutePath() + "' already exists.");
    }

    Path fetchingFilePath = getFetchingFile(major, buildNumber);
    if (Files.isRegularFile(fetchingFilePath)) {
      logger.warn("Fetching file '" + fetchingFilePath.toAbsolutePath() + "' already exists.");
    }

    Files.createDirectories(updateBase);
    Files.createDirectories(UpdatePaths.getRepositoryDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName()));

    // The raw control-file bytes go to fetching-<build>, which startFetch reads back.
    try (OutputStream outputStream = Files.newOutputStream(fetchingFilePath)) {
      outputStream.write(controlFileBytes);
    }

    // These records sit under the installation's major, while the fetch record below goes under
    // the control file's major; startFetch reads fetch-upgrade to know which major's fetch record
    // to use. The fourth field stores allowInstallationUpgrades as given.
    if (upgradeRequired) {
      // remember we need to install the major
      writeLines(getFetchUpgradeFile(), major);
      // remember the major and build that is fetched
      writeLines(getUpgradeFile(), major, newVersion, String.valueOf(buildNumber), String.valueOf(allowInstallationUpgrades));
    }

    // replace the fetch information with the new build number
    writeLines(getFetchFile(major), String.valueOf(buildNumber));

    return true;
  }

  private boolean isUpdateApplicable(ControlFile controlFile, boolean controlFileRequiresInstallationUpgrade) {
    return isUpdateApplicable(controlFileRequiresInstallationUpgrade, controlFile.getBuildNumber(), controlFile.getRequiredInstallationBuild(), controlFile.getMajorVersion());
  }

  private boolean isUpdateApplicable(boolean controlFileRequiresInstallationUpgrade, int buildNumber, int installationUpgradeBuild, String controlFileMajor) {
    // Any control file of another major counts as applicable. Otherwise the forceNormalUpdate
    // preference, read on every call, forces false. Example: installed 100, flag false, required
    // installation build 105 gives 100 < 105, true; required 100 gives false unless
    // forceUpgradeToSameBuild is set.
    int installedBuild = this.installation.getBuildNumber();
    if (!Objects.equals(controlFileMajor, this.installation.getMajorVersion())) {
      return true;
    }

    if (Preferences.getBoolean("updateCheck.forceNormalUpdate", false)) {
      return false;
    }

    int upgradeBuild = controlFileRequiresInstallationUpgrade ? buildNumber : installationUpgradeBuild;
    return installedBuild < upgradeBuild || (forceUpgradeToSameBuild && installedBuild == upgradeBuild);
  }

  private boolean startFetch(@NotNull UpdateListener listener, @NotNull UpdateContext context) {
    int buildNumber;
    // Old builds are cleaned first, then the major to resume is chosen: the one named in
    // fetch-upgrade if readable, otherwise the installation's. If that read fails the marker is
    // deleted and the installation's major is used.
    cleanUp(false);

    String major = installation.getMajorVersion();

    Path upgradeFile = getFetchUpgradeFile();
    if (Files.isRegularFile(upgradeFile)) {
      try {
        major = readLines(upgradeFile, 1).get(0);
      } catch (IOException e) {
        deleteSilently(upgradeFile);
      }
    }

    Path repositoryDirectory = UpdatePaths.getRepositoryDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName());
    Path fetchFile = getFetchFile(major);
    if (!Files.isRegularFile(fetchFile)) {
      deleteSilently(upgradeFile);

      // Without a fetch record there is no download to resume, so a pending installation upgrade
      // is tried instead.
      return resumeUpgrade(listener);
    } else {
      try {
        List<String> lines = readLines(fetchFile, 1);
        // The build number is parsed with parseTimestamp; a value outside int range is narrowed by
        // the cast.
        buildNumber = (int) parseTimestamp(lines.get(0));
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        deleteSilently(fetchFile);
        deleteSilently(upgradeFile);
        return false;
      }
    }

    Path fetchingFile = getFetchingFile(major, buildNumber);
    // A fetch record whose fetching file is gone is dropped together with the fetch-upgrade
    // marker.
    if (!Files.isRegularFile(fetchingFile)) {
      logger.warn("Control file '" + fetchingFile + " does not exist.");

      deleteSilently(fetchFile);
      deleteSilently(upgradeFile);
      return false;
    }

    ControlFile controlFile;
    try {
      controlFile = readControlFile(fetchingFile, ioContext);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      // An unreadable fetching file is renamed with a "~" suffix rather than deleted, and the
      // fetch record is kept.
      IoUtils.moveWithRetries(fetchingFile, PathUtils.appendToFileName(fetchingFile, "~"), 100);
      return false;
    }

    // A control file for a different major than the chosen one invalidates both records.
    if (!Objects.equals(major, controlFile.getMajorVersion())) {
      deleteSilently(fetchFile);
      deleteSilently(upgradeFile);
      return false;
    }

    FetchTask toStop = null;
    // ignore double calls for the same control file
    synchronized (this) {
      // Matching by fetching-file path makes a second call for the same file a no-op returning
      // true; a task for another file is replaced, and is cancelled only after the lock is left.
      if (currentFetch != null) {
        if (currentFetch.getControlFile().equals(fetchingFile)) {
          logger.info("Fetch for '" + fetchingFile + "' is already in progress.");
          return true;
        } else {
          toStop = currentFetch;
        }
      }
      currentFetch = new FetchTask(fetchingFile, repositoryDirectory, controlFile, this, listener, proxySettings, context);
    }
    if (toStop != null) {
      toStop.cancel();
    }

    String newVersion = controlFile.getVersion();
    logger.info("Fetch of version " + newVersion + "(build " + buildNumber + ",major=" + major + ") controlled by " + fetchingFile + " started.");
    listener.onFetchStarted(newVersion, buildNumber);

    // currentFetch is read here while the caller, the synchronized fetch, still holds the monitor.
    executor.execute(currentFetch);
    return true;
  }

  private Path getFetchFile(String major) {
    // One line holding the build number being fetched for that major.
    return UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major).resolve("fetch");
  }

  private Path getFetchingFile(String major, int buildNumber) {
    // The fetched control-file bytes for one build of that major.
    return UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major).resolve("fetching-" + buildNumber);
  }

  private Path getFetchFailuresFile(String major) {
    // One line per failure recorded by recordFailure.
    return UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major).resolve("fetch-failures");
  }

  private Path getScheduleFile(String major) {
    // Two lines: the platform-suffixed URL and the fetch time.
    return UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), major).resolve("schedule");
  }

  private Path getFetchUpgradeFile() {
    // Under the installation's major; one line naming the major whose fetch needs an installation
    // upgrade.
    return UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), installation.getMajorVersion()).resolve("fetch-upgrade");
  }

  /**
   * Returns the file that holds information about the currently pending update, as
   * returned by {@link #getPendingUpgrade()}.
   *
   * @return update file path
   */
  private Path getUpgradeFile() {
    // Four lines (major, version, build, flag); readUpgradeRecord also accepts an older three-line
    // form.
    return UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), installation.getMajorVersion()).resolve("upgrade");
  }

  private void cleanUp(boolean migrationFailed) {
    // startFetch passes false; with false, repo files are scanned only when at least one control
    // file was removed.
    logger.debug("Cleaning up old builds.");

    // 1. get current build number
    Path instanceBase = UpdatePaths.getMajorDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName(), installation.getMajorVersion());
    Integer currentBuildNumber;
    try {
      // With a null build number the method returns unless DebugFlags.DEBUG is set; even then no
      // control file is deleted because of the null check below, so with migrationFailed false it
      // stops at the next early return.
      currentBuildNumber = UpdatePaths.readBuildNumber(instanceBase);
    } catch (IOException e) {
      logger.warn(e.getMessage(), e);
      return;
    }

    logger.debug("Current build number is " + currentBuildNumber);
    if (currentBuildNumber == null && !DebugFlags.DEBUG) {
      return;
    }

    // 2. get installation's build number
    int installationBuildNumber;
    try {
      installationBuildNumber = UpdatePaths.readInstallationInfo(UpdatePaths.getInstallationDirectory()).getBuildNumber();
    } catch (IOException e) {
      logger.warn("Could not read installation build number", e);
      return;
    }

    logger.debug("Installation build number is " + installationBuildNumber);

    // 3. delete unused control-files
    boolean controlFilesRemoved = false;
    try {
      for (Path path : IoUtils.listFiles(instanceBase)) {
        // Any control file that fails to parse aborts the whole cleanup through the catch, before
        // any repo file is touched.
        if (PathUtils.getFileName(path).startsWith("control")) {
          int buildNumber;
          try (InputStream inputStream = Files.newInputStream(path)) {
            buildNumber = ControlFile.parse(inputStream).getBuildNumber();
          }

          // Example: with current build 130, control files for 120 and 125 are deleted, while 130
          // and 140 are kept.
          if (currentBuildNumber != null && buildNumber < currentBuildNumber) {
            Files.deleteIfExists(path);
            controlFilesRemoved = true;
          }
        }
      }
    } catch (IOException e) {
      logger.warn(e.getMessage());
      return;
    }

    if (!controlFilesRemoved && !migrationFailed) {
      logger.debug("No control files removed, nothing to clean up.");
      return;
    }

    // 4. build up list of referenced update-repo files
    logger.info("Cleaning up unused update-repo files.");
    Path updateBase = UpdatePaths.getRepositoryDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName());

    Set<Path> usedRepoPaths = new HashSet<>();
    try {
      // Iterate over all version directories.
      for (Path majorPath : IoUtils.listFiles(UpdatePaths.getUpdatesDirectory(AppInfo.getSettingsDirectory(), AppInfo.getSettingsName()))) {
        // Skip the update-repo directory and inspect only the other directories.
        if (majorPath.equals(updateBase) || !Files.isDirectory(majorPath)) {
          continue;
        }

        // Iterate over all control files in the directory and collect the update-repo files which are in use.
        for (Path path : FileListUtils.sorted(IoUtils.listFiles(majorPath))) {
          if (!PathUtils.getFileName(path).startsWith("control")) {
            continue;
          }
          logger.debug("Processing control file " + PathUtils.getFileName(path));
          try (InputStream inputStream = Files.newInputStream(path)) {
            ControlFile controlFile = ControlFile.parse(inputStream);
            // For the control file matching the installation build, a repo file whose entry
            // checksum equals the installed file's is left out of the set, and step 5 deletes it.
            boolean upgradingToInstallationBuild = controlFile.getBuildNumber() == installationBuildNumber;
            for (ControlFileEntry controlFileEntry : controlFile.getEntries()) {
              String checksum = controlFileEntry.getRepoFileName();
              // Entries without a repo file name reference nothing in the repository.
              if (checksum == null) {
                continue;
              }

              Path filePath = updateBase.resolve(checksum);
              if (upgradingToInstallationBuild && Files.isRegularFile(filePath) && cleanUpInstallationBuildSources) {
                // files that are present unchanged in the installation are not needed
                Path installationPath = InstallationFiles.resolve(UpdatePaths.getInstallationDirectory(), controlFileEntry.getPath());
                if (Files.isRegularFile(installationPath) && Objects.equals(UpdatePaths.computeChecksum(installationPath), controlFileEntry.getChecksum())) {
                  logger.debug("  " + filePath + " is present in installation and hence will be removed.");
                  continue;
                }
              }

              // add returns false for repeats, so each path is logged only on its first reference.
              if (usedRepoPaths.add(filePath)) {
                logger.debug("  " + filePath + " is still referenced from " + path);
              }
            }
          }
        }
      }
    } catch (IOException e) {
      logger.warn(e.getMessage(), e);
      // Returning here matters: with a partial set, step 5 would delete repo files that are still
      // referenced.
      return;
    }

    // 5. delete the unreferenced update-repo files
    for (Path path : IoUtils.listFiles(updateBase)) {
      // Anything in the repo directory not in the set is deleted; a failed delete is logged and
      // the loop goes on.
      if (!usedRepoPaths.contains(path)) {
        try {
          logger.info("Removing unused update-repo file '" + path + "'.");
          Files.deleteIfExists(path);
        } catch (IOException e) {
          logger.warn(e.getMessage());
        }
      }
    }
  }

  private Quadruple<String, String, Integer, Boolean> readUpgradeRecord() throws IOException {
    // Tries the four-line form first, then the three-line form, where the version is taken to
    // equal the major. Example: a file "X", "123", "true" fails the four-line read with "No line
    // found.", then gives major X, version X, build 123. If both forms fail, the first exception
    // is thrown.
    Path upgradeFile = getUpgradeFile();

    try {
      List<String> lines = readLines(upgradeFile, 4);

      String major = lines.get(0);
      String version = lines.get(1);
      int buildNumber = parseBuildNumber(lines.get(2));
      boolean fetchedFutureUpgrade = Boolean.parseBoolean(lines.get(3));
      return new Quadruple<>(major, version, buildNumber, fetchedFutureUpgrade);
    } catch (IOException e) {
      try {
        List<String> lines = readLines(upgradeFile, 3);
        String major = lines.get(0);
        int buildNumber = parseBuildNumber(lines.get(1));
        boolean fetchedFutureUpgrade = Boolean.parseBoolean(lines.get(2));
        return new Quadruple<>(major, major, buildNumber, fetchedFutureUpgrade);
      } catch (IOException e2) {
        // Just throw the original exception.
        throw e;
      }
    }
  }

  private int parseBuildNumber(String text) throws IOException {
    try {
      // Wrapping NumberFormatException in IOException lets callers' IOException handling cover a
      // bad build number.
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      throw new IOException(e);
    }
  }

  private static String withPlatformSuffix(@NotNull String url) {
    // append platform suffix
    String platform;
    // Example: a URL u becomes u-win on Windows, u-macos- followed by Preferences.architecture on
    // macOS, and u-gen elsewhere.
    if (OperatingSystem.isWindows()) {
      platform = "win";
    } else if (OperatingSystem.isMacOS()) {
      platform = "macos-" + Preferences.architecture;
    } else {
      platform = "gen";
    }

    url += "-" + platform;
    return url;
  }

  private static void deleteSilently(Path path) {
    try {
      // A missing file is not an error; failures are logged rather than thrown, so a chain of
      // deletions always runs to the end.
      Files.deleteIfExists(path);
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
  }

  private static long parseTimestamp(String timestampString) throws IOException {
    try {
      // Same wrapping as parseBuildNumber; startFetch also uses it for the build number.
      return Long.parseLong(timestampString);
    } catch (NumberFormatException e) {
      throw new IOException(e);
    }
  }

  private static ControlFile readControlFile(Path controlFile, IoContext ioContext) throws IOException {
    try (InputStream inputStream = Files.newInputStream(controlFile)) {
      return ControlFile.read(inputStream, ioContext);
    }
  }

  private static byte[] downloadControlFile(UpdateContext context, final ProxySettings proxySettings, @NotNull URL controlFileUrl, @Nullable final ProgressListener progressListener) throws IOException, CancelledException {
    // The whole control file is buffered in memory and returned as bytes for fetchFromUrl to parse
    // and store.
    logger.info("Fetching control-file from " + controlFileUrl);

    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    FetchTask.download(controlFileUrl, byteArrayOutputStream, proxySettings, context, -1L, RetryPolicy.DEFAULT, TimeoutPolicy.DEFAULT, progressListener);
    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Reads exactly the first linesToRead lines and ignores the rest; a shorter file throws "No line
   * found.", which callers rely on to reject truncated records and which lets readUpgradeRecord
   * tell its two formats apart.
   */
  @NotNull
  private static List<String> readLines(Path inputFile, int linesToRead) throws IOException {
    List<String> lines;
    try (BufferedReader reader = Files.newBufferedReader(inputFile)) {
      lines = new ArrayList<>();
      for (int i = 0; i < linesToRead; i++) {
        String line = reader.readLine();
        if (line == null) {
          throw new IOException("No line found.");
        }

        lines.add(line);
      }
    }
    return lines;
  }

  private static void writeLines(@NotNull Path path, String... lines) throws IOException {
    // Files.newBufferedWriter with no options creates or truncates the file, which must sit in an
    // existing directory; one line is written per argument.
    try (PrintWriter printWriter = new PrintWriter(Files.newBufferedWriter(path))) {
      for (String line : lines) {
        printWriter.println(line);
      }
    }
  }
}
