/*
 * Parses a build's control file from a stream. read collects key=value pairs into a map and entry
 * lines into ControlFileEntry records in file order, then the private constructor converts and
 * checks the required keys. A missing key, an unparsable number or date, a bad URL or a malformed
 * line ends parsing with an IOException, so every ControlFile built holds all six keys.
 */
package talvatra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.miratra.q.io.IoContext;

/**
 * Describes a build. Its text has one "key=value" line each for major, version, build,
 * requiredInstallationBuild, releaseDate (yyyy-mm-dd) and repository (the URL the repo files are
 * downloaded from, each by its name), then one "entry=CHECKSUM PATH" line per file, with "-" for
 * no checksum. Lines starting with "#" are comments.
 */
public final class ControlFile {
    private final Map<String, String> values;
    private final List<ControlFileEntry> entries;
    private final int buildNumber;
    private final int requiredInstallationBuild;
    private final LocalDate releaseDate;
    private final URL repositoryUrl;

    private ControlFile(Map<String, String> values, List<ControlFileEntry> entries) throws IOException {
        this.values = values;
        this.entries = entries;
        try {
            // parseInt and LocalDate.parse throw unchecked exceptions; they are rewrapped so
            // callers see one IOException type for any malformed file, while a missing key's
            // IOException from get passes through.
            this.buildNumber = Integer.parseInt(get("build"));
            this.requiredInstallationBuild = Integer.parseInt(get("requiredInstallationBuild"));
            this.releaseDate = LocalDate.parse(get("releaseDate"));
        } catch (RuntimeException e) {
            throw new IOException("Malformed control file: " + e.getMessage(), e);
        }
        // A bad URL throws MalformedURLException, itself an IOException. The two get calls after
        // it only prove that major and version exist; the getters read them from the map later.
        this.repositoryUrl = new URL(get("repository"));
        get("major");
        get("version");
    }

    public static ControlFile parse(InputStream inputStream) throws IOException {
        return read(inputStream, StandardCharsets.UTF_8);
    }

    public static ControlFile read(InputStream inputStream, IoContext ioContext) throws IOException {
        return read(inputStream, ioContext.getCharset());
    }

    private static ControlFile read(InputStream inputStream, Charset charset) throws IOException {
        Map<String, String> values = new HashMap<>();
        List<ControlFileEntry> entries = new ArrayList<>();
        // The reader is never closed here, so the stream stays owned and closed by the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // A # only marks a comment at the very start; later in a line it is part of the value.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first = only, so a value may contain =: "key=a=b" gives key "key" and
            // value "a=b".
            String[] keyValue = line.split("=", 2);
            if (keyValue.length < 2) {
                throw new IOException("Malformed control file line: " + line);
            }
            String key = keyValue[0].trim();
            String value = keyValue[1].trim();
            if (!key.equals("entry")) {
                values.put(key, value);
                continue;
            }
            // The checksum is everything before the first space and the path keeps its inner
            // spaces: "entry=abc my file" gives checksum abc and path "my file".
            String[] entry = value.split(" ", 2);
            if (entry.length < 2) {
                throw new IOException("Malformed control file entry: " + line);
            }
            // The record takes path first; a "-" checksum becomes null, so the entry has no repo
            // file.
            entries.add(new ControlFileEntry(entry[1], entry[0].equals("-") ? null : entry[0]));
        }
        return new ControlFile(values, entries);
    }

    private String get(String key) throws IOException {
        String value = values.get(key);
        if (value == null) {
            throw new IOException("Control file has no " + key + ".");
        }
        return value;
    }

    public String getMajorVersion() {
        return values.get("major");
    }

    public String getVersion() {
        return values.get("version");
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public int getRequiredInstallationBuild() {
        return requiredInstallationBuild;
    }

    public LocalDate getReleaseDate() {
        return releaseDate;
    }

    public URL getRepositoryUrl() {
        return repositoryUrl;
    }

    public List<ControlFileEntry> getEntries() {
        return entries;
    }
}
