package est.connection;

/**
 * The one server setting: the system property {@code est.server} ("http://127.0.0.1:8080", say).
 * Where the code picks a server's address it passes it through {@link #url}: unset, the code's own
 * address stays; set, the scheme, host and port are replaced by the setting's, the path stays.
 */
public final class ServerSetting {
    public static final String PROPERTY = "est.server";

    private ServerSetting() {
    }

    public static String url(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return server.replaceAll("/+$", "") + rest;
    }
}
