package org.zalnovel.chatLocker.common.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Simple Modrinth version checker.
 *
 * Uses the public Modrinth API v2:
 * GET https://api.modrinth.com/v2/project/{project}/version
 */
public final class ModrinthUpdateChecker {

    /** Modrinth project slug (e.g. ChatLocker -> chatlocker). */
    private static final String PROJECT = "chatlocker";

    private static final boolean ALLOW_PRERELEASES = false;

    /** How long to wait before giving up on HTTP requests. */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(6);

    /** User-Agent sent with update requests. */
    private static final String USER_AGENT = "ChatLocker-UpdateChecker";

    /** The API's address; the system property chatlocker.modrinth points the check at another server. */
    private static final String API_BASE = "https://api.modrinth.com";

    private ModrinthUpdateChecker() {}

    /**
     * On success, latestVersion is normalized and error is null. On failure, latestVersion is null
     * and error holds a readable reason.
     */
    public record Result(boolean success, String latestVersion, String error) {}

    /**
     * Fetches the newest version from Modrinth.
     *
     * - Prefers version_type="release"
     * - If none found: falls back to the first item in the returned list
     */
    public static Result check() {
        return check(DEFAULT_TIMEOUT);
    }

    /**
     * This never throws. Network, HTTP and JSON errors all become a failed Result named by the
     * exception class and message.
     */
    public static Result check(Duration timeout) {
        try {
            String json = httpGet(System.getProperty("chatlocker.modrinth", API_BASE) + "/v2/project/" + PROJECT + "/version", timeout);
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonArray()) {
                return new Result(false, null, "Unexpected Modrinth response (expected array)");
            }

            JsonArray versions = parsed.getAsJsonArray();
            if (versions.isEmpty()) {
                return new Result(false, null, "No versions found on Modrinth");
            }

            // The list order from the API is trusted. The first entry whose version_type is
            // "release" wins.
            JsonObject chosen = findFirstByChannel(versions, "release");

            // If there is no release, the first entry is used even if it is a beta or alpha. A
            // non-object first entry throws and becomes a failed Result.
            if (chosen == null) {
                // Fallback: newest item on the list
                chosen = versions.get(0).getAsJsonObject();
            }

            String versionNumber = getStringOrNull(chosen, "version_number");
            if (versionNumber == null || versionNumber.isBlank()) {
                return new Result(false, null, "Modrinth response missing version_number");
            }

            // Stored normalized so "v1.2.0" from Modrinth compares equal to "1.2.0" in plugin.yml.
            return new Result(true, normalizeVersion(versionNumber), null);
        } catch (Exception e) {
            return new Result(false, null, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Elements that are not objects are skipped, and the type match ignores case.
     */
    private static JsonObject findFirstByChannel(JsonArray versions, String channel) {
        for (JsonElement el : versions) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String ch = getStringOrNull(obj, "version_type");
            if (ch != null && ch.equalsIgnoreCase(channel)) return obj;
        }
        return null;
    }

    private static String httpGet(String url, Duration timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);

        // Timeouts below one second are raised to 1000 ms. The same value applies to connect and
        // read, so a request can take roughly twice that.
        int ms = (int) Math.max(1000, timeout.toMillis());
        conn.setConnectTimeout(ms);
        conn.setReadTimeout(ms);

        conn.setRequestProperty("User-Agent", USER_AGENT);
        conn.setRequestProperty("Accept", "application/json");

        int code = conn.getResponseCode();
        // Non-2xx responses are read from the error stream so their body can go into the exception
        // message.
        InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) throw new IOException("HTTP " + code);

        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');

            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + ": " + sb.toString().trim());
            }

            return sb.toString();
        }
    }

    private static String getStringOrNull(JsonObject obj, String key) {
        if (obj == null) return null;
        // A missing key, a JSON null, or a value getAsString rejects, such as an object, all give
        // null.
        if (!obj.has(key) || obj.get(key).isJsonNull()) return null;
        try {
            return obj.get(key).getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims a version string and strips a leading "version " or "v" prefix.
     */
    private static String normalizeVersion(String raw) {
        // "Version 2.1" becomes "2.1", and "v1.0" becomes "1.0". "version " is stripped before
        // "v", so "version v3" ends as "3".
        String s = raw == null ? "" : raw.trim();

        // Remove common prefixes
        s = s.replaceAll("(?i)^version\\s+", "");
        s = s.replaceAll("(?i)^v", "");
        return s.trim();
    }

    /**
     * Compare two semantic-ish versions.
     *
     * Examples:
     * - compareVersions("1.4.0", "1.4.2") < 0
     * - compareVersions("1.4.0-hotfix.1", "1.4.0") < 0
     *
     * Rules:
     * - Numeric segments are compared one by one (1.10.0 > 1.9.9).
     * - If numeric parts are equal, the version WITHOUT a suffix is considered newer.
     * - If both have suffixes, compare suffix strings alphabetically (best-effort).
     */
    public static int compareVersions(String current, String latest) {
        if (current == null) current = "";
        if (latest == null) latest = "";

        Version a = Version.parse(normalizeVersion(current));
        Version b = Version.parse(normalizeVersion(latest));

        // Missing trailing segments count as 0, so "1.4" equals "1.4.0".
        int max = Math.max(a.parts.length, b.parts.length);
        for (int i = 0; i < max; i++) {
            int ai = i < a.parts.length ? a.parts[i] : 0;
            int bi = i < b.parts.length ? b.parts[i] : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }

        // Numeric parts equal: release (no suffix) > prerelease/hotfix (suffix)
        boolean aHasSuffix = !a.suffix.isEmpty();
        boolean bHasSuffix = !b.suffix.isEmpty();

        if (aHasSuffix == bHasSuffix) {
            // Both suffixes empty gives 0. Two suffixes are compared as text ignoring case, so
            // "rc.10" sorts before "rc.9".
            return a.suffix.compareToIgnoreCase(b.suffix);
        }
        // Example: "1.4.0-hotfix.1" against "1.4.0" returns -1.
        return aHasSuffix ? -1 : 1;
    }

    /** Minimal parsing of "1.2.3-hotfix.1". */
    private static final class Version {
        final int[] parts;
        final String suffix; // e.g. "hotfix.1" (without leading '-')

        private Version(int[] parts, String suffix) {
            this.parts = parts;
            this.suffix = suffix == null ? "" : suffix;
        }

        static Version parse(String v) {
            String s = v == null ? "" : v.trim();

            // Split numeric-with-dots prefix and the rest as suffix
            // Example: "1.2.3-hotfix.1" => core "1.2.3", suffix "hotfix.1"
            int cut = -1;
            // The cut falls at the first character that is neither a digit nor a dot. Leading -,
            // +, _ and whitespace are then stripped from the suffix.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (!(Character.isDigit(c) || c == '.')) {
                    cut = i;
                    break;
                }
            }

            String core = cut == -1 ? s : s.substring(0, cut);
            String suf = cut == -1 ? "" : s.substring(cut).replaceAll("^[\\-+_\\s]+", "");

            // Input with no leading digits, such as "beta", parses as [0] with the whole string as
            // suffix.
            if (core.isBlank()) return new Version(new int[]{0}, suf);

            // String.split drops a trailing empty token, so "1.2." gives [1, 2], while "1..2"
            // gives [1, 0, 2].
            String[] toks = core.split("\\.");
            int[] parts = new int[toks.length];
            for (int i = 0; i < toks.length; i++) {
                try {
                    parts[i] = Integer.parseInt(toks[i]);
                } catch (NumberFormatException e) {
                    // Empty or out-of-range segment counts as 0
                    parts[i] = 0;
                }
            }
            return new Version(parts, suf);
        }
    }
}
