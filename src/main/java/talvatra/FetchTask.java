/*
 * Runs one update fetch. For each entry whose repo file is missing, it downloads into a .part
 * file, checks the content against the checksum that names the file and moves it into place; then
 * it asks UpdateManager to install the build. A checksum mismatch or IOException goes to
 * recordFailure instead, cancellation is only logged, and in every case the manager's current
 * fetch is cleared.
 */
package talvatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.q.io.PathUtils;

/**
 * Downloads the repo files of a fetched control file that the update-repo folder lacks, checks
 * their checksums and installs the build; a failure is recorded instead.
 */
public final class FetchTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger("q.application.update");

    private final Path fetchingFile;
    private final Path repositoryDirectory;
    private final ControlFile controlFile;
    private final UpdateManager updateManager;
    private final UpdateListener listener;
    private final ProxySettings proxySettings;
    private final UpdateContext context;
    /**
     * Set by cancel from another thread; volatile so the download loop sees it at its next buffer.
     */
    private volatile boolean cancelled;

    FetchTask(@NotNull Path fetchingFile, @NotNull Path repositoryDirectory, @NotNull ControlFile controlFile, @NotNull UpdateManager updateManager,
              @NotNull UpdateListener listener, @NotNull ProxySettings proxySettings, @NotNull UpdateContext context) {
        this.fetchingFile = fetchingFile;
        this.repositoryDirectory = repositoryDirectory;
        this.controlFile = controlFile;
        this.updateManager = updateManager;
        this.listener = listener;
        this.proxySettings = proxySettings;
        // Wraps the caller's context, so cancelling either this task or the outer context stops
        // the download.
        this.context = () -> cancelled || context.isCancelled();
    }

    /**
     * The fetching file this task downloads for.
     */
    public Path getControlFile() {
        return fetchingFile;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        try {
            PathUtils.createDirectories(repositoryDirectory);
            for (ControlFileEntry entry : controlFile.getEntries()) {
                String repoFileName = entry.getRepoFileName();
                Path repoFile = repoFileName == null ? null : repositoryDirectory.resolve(repoFileName);
                // Entries without checksum have nothing to fetch, and existing repo files are
                // reused, so a rerun only downloads what is still missing.
                if (repoFile == null || Files.isRegularFile(repoFile)) {
                    continue;
                }
                // Writing to a .part sibling keeps a partial or corrupt download from ever sitting
                // under a repo file name, which the check above would accept.
                Path partFile = PathUtils.appendToFileName(repoFile, ".part");
                try (OutputStream outputStream = Files.newOutputStream(partFile)) {
                    // The name is resolved against the repository URL as java.net.URL does, so
                    // that URL must end in / for the name to be appended rather than replace its
                    // last segment; no progress listener is passed.
                    download(new URL(controlFile.getRepositoryUrl(), repoFileName), outputStream, proxySettings, context, -1L, RetryPolicy.DEFAULT, TimeoutPolicy.DEFAULT, null);
                }
                // The repo file name is the expected checksum, so this comparison checks the
                // downloaded content.
                if (!repoFileName.equals(UpdatePaths.computeChecksum(partFile))) {
                    Files.deleteIfExists(partFile);
                    updateManager.recordFailure(fetchingFile, controlFile, "Checksum mismatch of " + entry.getPath() + ".", listener);
                    // Install is skipped; the finally block still clears the current fetch.
                    return;
                }
                Files.move(partFile, repoFile, StandardCopyOption.REPLACE_EXISTING);
            }
            updateManager.install(fetchingFile, controlFile, listener);
        } catch (CancelledException e) {
            logger.info("Fetch for '" + fetchingFile + "' cancelled.");
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            updateManager.recordFailure(fetchingFile, controlFile, String.valueOf(e.getMessage()), listener);
        } finally {
            // Runs on every exit path, so the manager is told that this task ended.
            updateManager.clearCurrentFetch(this);
        }
    }

    /**
     * Writes what the URL serves to the output stream. A try that fails before anything was
     * written is repeated as the retry policy says.
     *
     * @param expectedLength the length reported to the progress listener, or -1 for the one the
     *                       server tells
     */
    public static void download(@NotNull URL url, @NotNull OutputStream outputStream, @NotNull ProxySettings proxySettings, @NotNull UpdateContext context,
                                long expectedLength, @NotNull RetryPolicy retryPolicy, @NotNull TimeoutPolicy timeoutPolicy,
                                @Nullable ProgressListener progressListener) throws IOException, CancelledException {
        for (int attempt = 1; ; attempt++) {
            // Reset for each try: once any byte reaches the output stream, a failure is not
            // retried, because those bytes cannot be taken back.
            long written = 0;
            try {
                URLConnection connection = url.openConnection(proxySettings.toProxy());
                connection.setConnectTimeout(timeoutPolicy.connectMillis());
                connection.setReadTimeout(timeoutPolicy.readMillis());
                try (InputStream inputStream = connection.getInputStream()) {
                    long total = expectedLength >= 0 ? expectedLength : connection.getContentLengthLong();
                    byte[] buffer = new byte[8192];
                    for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                        // Checked after each read and before writing, so a cancel takes effect
                        // within one buffer; CancelledException is no IOException, so it is never
                        // retried.
                        if (context.isCancelled()) {
                            throw new CancelledException();
                        }
                        outputStream.write(buffer, 0, read);
                        written += read;
                        if (progressListener != null) {
                            progressListener.onProgress(written, total);
                        }
                    }
                }
                return;
            } catch (IOException e) {
                // Rethrows if bytes were written, on the last allowed attempt, or if cancelled
                // meanwhile. With attempts 3, tries 1 and 2 that fail before any byte sleep and
                // retry, and a third failure is thrown.
                if (written > 0 || attempt >= retryPolicy.attempts() || context.isCancelled()) {
                    throw e;
                }
                logger.info("Download of " + url + " failed (" + e.getMessage() + "), trying again.");
            }
            try {
                Thread.sleep(retryPolicy.delayMillis());
            } catch (InterruptedException e) {
                // An interrupt during the wait restores the flag and ends the download as a
                // cancel.
                Thread.currentThread().interrupt();
                throw new CancelledException();
            }
        }
    }
}
