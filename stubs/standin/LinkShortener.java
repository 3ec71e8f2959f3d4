package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the link-shortening service the video share calls (https://tinyurl.com's
 * api-create.php, an outside server not to be had here): the JVM's https addresses are handed to
 * it; its API answers the long link given as "url" with a short link on its host (the same long
 * link always gets the same short one), and any other https address fails as it does with no
 * network. install() sets it up once per JVM; the runs' host calls it.
 */
public final class LinkShortener extends URLStreamHandler {
    private static final String HOST = "tinyurl.com";
    private static final Map<String, String> shortLinks = new HashMap<>();
    private static boolean installed;

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LinkShortener() : null);
        } catch (Error alreadySet) {
            // Another sandbox of this JVM installed it first.
        }
    }

    private static String shorten(String longLink) {
        synchronized (shortLinks) {
            return shortLinks.computeIfAbsent(longLink,
                    link -> "https://" + HOST + "/" + Integer.toString(shortLinks.size() + 1, 36));
        }
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
            @Override
            public void connect() throws IOException {
                if (!HOST.equals(url.getHost()) || !url.getPath().equals("/api-create.php")) {
                    throw new IOException("no network: " + url.getHost());
                }
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                String query = url.getQuery() == null ? "" : url.getQuery();
                for (String parameter : query.split("&")) {
                    if (parameter.startsWith("url=")) {
                        String longLink = URLDecoder.decode(parameter.substring(4), "UTF-8");
                        return new ByteArrayInputStream(shorten(longLink).getBytes(StandardCharsets.UTF_8));
                    }
                }
                responseCode = 400;
                throw new IOException("no url to shorten");
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
