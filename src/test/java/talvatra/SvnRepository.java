/*
 * Creates an fsfs repository under a test folder, reached through a file URL, and checks out its
 * root as a working copy. mkdir, copy and delete act directly on repository URLs, while commit
 * writes a file through the working copy. Each call makes exactly one revision, which is what lets
 * tests name revisions by number.
 */
package talvatra;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.SVNClient;
import org.apache.subversion.javahl.SVNRepos;
import org.apache.subversion.javahl.types.CopySource;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;

/**
 * A repository in a test's folder, with a working copy of its root to commit through.
 */
final class SvnRepository {
    /**
     * Exposed so tests can check out, merge and commit with the same client.
     */
    final ISVNClient client = new SVNClient();
    final String url;
    final Path wc;

    SvnRepository(Path dir) throws Exception {
        new SVNRepos().create(dir.resolve("repo").toFile(), false, false, null, "fsfs");
        // Paths are appended to this URL, so callers pass them with a leading slash.
        url = "file://" + dir.resolve("repo").toAbsolutePath();
        wc = dir.resolve("wc");
        client.checkout(url, wc.toString(), Revision.HEAD, Revision.HEAD, Depth.infinity, false, false);
    }

    void mkdir(String... paths) throws Exception {
        // All paths go into one commit, so several folders cost one revision; parents are not
        // created, so they must already exist.
        client.mkdir(Arrays.stream(paths).map(path -> url + path).collect(Collectors.toSet()), false, Map.of(), items -> "mkdir", null);
    }

    void copy(String from, String to) throws Exception {
        // A repository-side copy from HEAD, committed as one revision.
        client.copy(List.of(new CopySource(url + from, Revision.HEAD, Revision.HEAD)), url + to, false, false, false, Map.of(), items -> "copy", null);
    }

    void delete(String path) throws Exception {
        client.remove(Set.of(url + path), false, false, Map.of(), items -> "delete", null);
    }

    /**
     * Writes the file into the root working copy, brought up to date first, and commits it.
     */
    void commit(String path, String content) throws Exception {
        // The other methods commit straight to the repository, so without this update the working
        // copy would lack folders they made and could be out of date at commit.
        client.update(Set.of(wc.toString()), Revision.HEAD, Depth.infinity, false, false, false, false);
        // Drops the leading slash so the repository path resolves inside the working copy.
        Path file = wc.resolve(path.substring(1));
        boolean added = !Files.exists(file);
        Files.writeString(file, content);
        if (added) {
            // Only new files need adding; Depth.empty adds just the file itself.
            client.add(file.toString(), Depth.empty, false, false, false);
        }
        client.commit(Set.of(wc.toString()), Depth.infinity, false, false, null, Map.of(), items -> "commit", null);
    }
}
