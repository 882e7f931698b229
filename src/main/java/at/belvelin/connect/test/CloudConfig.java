/*
 * Decides which URLs belong to the single HTTPS host `HOST` and what kind of page each one is.
 * `sameOrigin` is the gate that the three other checks run first, and each check then re-parses
 * the URL with `java.net.URI`. An application route, a control-centre path and an account callback
 * are each matched by their own path, fragment and query rules. Any parse failure or null input
 * gives false rather than an exception.
 */
package at.belvelin.connect.test;

import java.net.URI;
import java.util.Locale;

public final class CloudConfig {
    public static final String HOST = "app-cloud.example";
    public static final String ORIGIN = "https://" + HOST;
    public static final String START_URL = ORIGIN + "/#app/discover";

    private CloudConfig() {}

    public static boolean appRoute(String url) {
        if (!sameOrigin(url)) return false;
        try {
            URI parsed = new URI(url);
            String path = parsed.getPath();
            String fragment = parsed.getFragment();
            // Only exact application routes are accepted; any other fragment,
            // even one starting with "app", is rejected.
            return (path == null || path.isEmpty() || path.equals("/"))
                && parsed.getQuery() == null
                && fragment != null
                && fragment.matches("app(?:/(?:discover|swipe|likes|messages|profile|gold|travel|activities(?:/(?:incoming|sent|favorites|visitors|nearby))?|admin(?:/(?:overview|members|reports|media|settings|audit))?|member/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}))?");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean controlCenter(String url) {
        if (!sameOrigin(url)) return false;
        try {
            String path = new URI(url).getPath();
            // The path is lower-cased with the root locale before the prefix test, so
            // "/ADMIN/users" is accepted just like "/admin/users".
            return path != null && path.toLowerCase(Locale.ROOT).startsWith("/admin");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean sameOrigin(String url) {
        try {
            URI parsed = new URI(url);
            String host = parsed.getHost();
            return "https".equals(parsed.getScheme())
                && HOST.equalsIgnoreCase(host)
                && parsed.getRawUserInfo() == null
                && (parsed.getPort() == -1 || parsed.getPort() == 443);
        } catch (Exception ignored) {
            // Covers the URISyntaxException for malformed text and the NullPointerException `new
            // URI(null)` throws.
            return false;
        }
    }

    /**
     * Accept only the two account callback fragments on the site root whose
     * query carries a "code" parameter of the expected form.
     */
    public static boolean authCallback(String url) {
        if (!sameOrigin(url)) return false;
        try {
            URI parsed = new URI(url);
            String path = parsed.getPath();
            String fragment = parsed.getFragment();
            String query = parsed.getQuery();
            return (path == null || path.isEmpty() || path.equals("/"))
                && ("account/callback".equals(fragment)
                    || "account/reset".equals(fragment))
                && query != null
                && query.matches("(?:[^&]*&)*code=[A-Za-z0-9_-]{8,256}(?:&[^&]*)?");
        } catch (Exception ignored) {
            return false;
        }
    }
}
