package talvatra;

import java.time.LocalDate;

/**
 * A fetched build that waits for an installation update.
 */
public record PendingUpgrade(String version, int buildNumber, LocalDate releaseDate) {
}
