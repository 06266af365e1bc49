/*
 * Holds the result of an update check as a kotlinx.serialization type and sorts the download URL
 * into platform flags by its file ending. The companion packs dotted version strings into integers
 * so they can be compared, and unpacks them again, keeping two decimal digits each for the minor
 * and patch parts.
 */
package uk.co.norviria.updater

import kotlinx.serialization.Serializable

@Serializable
data class UpdateDetails(
    val userTrack: String,
    val latestVersion: String,
    val requiresUpdate: Boolean = false,
    val mandatory: Boolean = false,
    val downloadUrl: String = "",
    val checksum: String = "",
    val releaseNotes: String = ""
) {
    /**
     * Each flag is fixed at construction by a case-insensitive suffix match, so "Setup.EXE" sets
     * isWindows, and an empty URL leaves all three false.
     */
    val isWindows: Boolean = listOf(".exe", ".msi").any { downloadUrl.lowercase().endsWith(it) }
    val isMacOs: Boolean = listOf(".dmg", ".pkg").any { downloadUrl.lowercase().endsWith(it) }
    val isLinux: Boolean = listOf(".deb", ".rpm").any { downloadUrl.lowercase().endsWith(it) }

    companion object {

        // Packs a dotted version string into one integer; non-digit characters in each part are ignored.
        fun versionStringToInt(str: String): Int =
            str.split(".")
                .map { numStr -> numStr.filter { it.isDigit() }.toIntOrNull() ?: 0 }
                .let { parts ->
                    when (parts.size) {
                        // Each part is read as its digits alone, with 0 if it has none, so ""
                        // gives 0 and "1.2.3" gives 10000 + 200 + 3 = 10203. More than three
                        // parts throws.
                        1 -> parts[0] * 10000
                        // Minor and patch fit their slots only up to 99: "1.100" packs to 20000,
                        // the same as "2.0".
                        2 -> parts[0] * 10000 + parts[1] * 100
                        3 -> parts[0] * 10000 + parts[1] * 100 + parts[2]
                        else -> throw IllegalStateException("Invalid version string: $str")
                    }
                }

        /**
         * Always gives three parts, so "1.2" packs to 10200 and comes back as "1.2.0". 305 gives
         * "0.3.5".
         */
        fun versionIntToString(value: Int): String =
            when (value) {
                in (0 until 100) -> {
                    "0.0.$value"
                }

                in (100 until 10000) -> {
                    "0.${value / 100}.${value % 100}"
                }

                in (10000 until 1000000) -> {
                    "${value / 10000}.${(value / 100) % 100}.${value % 100}"
                }

                else -> {
                    // Negative values and values of 1000000 or more land here.
                    throw IllegalStateException("Invalid version value: $value")
                }
            }
    }
}
