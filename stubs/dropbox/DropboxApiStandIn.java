/*
 * Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com), which can't be
 * reached here. Installed as the JVM's https handler, it answers the Dropbox SDK in process: it
 * serves one local folder as the Dropbox root to one access token, and refuses any other token the
 * way Dropbox refuses an invalid one. Every other https URL goes to the JDK's own handler.
 */
package dropbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public final class DropboxApiStandIn extends URLStreamHandler {

    /** The account that users/get_current_account reports. */
    public static String email = "user@localhost";
    public static String displayName = "Local User";

    private static File root;
    private static String token;
    private static URL jdkHttps;

    /** Serves rootFolder as the Dropbox root to accessToken alone. */
    public static synchronized void serve(File rootFolder, String accessToken) throws IOException {
        root = rootFolder;
        token = accessToken;
        if (jdkHttps == null) {
            jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new DropboxApiStandIn() : null);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return openConnection(url, Proxy.NO_PROXY);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (url.getHost().endsWith("dropboxapi.com")) {
            return new Call(url);
        }
        return new URL(jdkHttps, url.toString()).openConnection(proxy);
    }

    /** Dropbox paths are case-insensitive: each part is matched to the folder's real entry. */
    private static File resolve(String path) {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File match = new File(file, part);
            String[] names = file.list();
            for (String name : names == null ? new String[0] : names) {
                if (name.equalsIgnoreCase(part)) match = new File(file, name);
            }
            file = match;
        }
        return file;
    }

    private static JSONObject metadata(File file) throws JSONException {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        JSONObject entry = new JSONObject()
                .put(".tag", file.isDirectory() ? "folder" : "file")
                .put("name", file.getName())
                .put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()))
                .put("path_lower", path.toLowerCase(Locale.ROOT))
                .put("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = utc.format(new Date(file.lastModified()));
            entry.put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format("%016x", file.lastModified())).put("size", file.length());
        }
        return entry;
    }

    private static final class Call extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private byte[] reply;

        Call(URL url) {
            super(url);
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() throws IOException {
            answer();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            answer();
            return new ByteArrayInputStream(reply);
        }

        @Override
        public InputStream getErrorStream() {
            return new ByteArrayInputStream(reply);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return headers;
        }

        private void reply(int code, String contentType, byte[] data) {
            responseCode = code;
            headers.put("Content-Type", Collections.singletonList(contentType));
            headers.put("X-Dropbox-Request-Id", Collections.singletonList(Integer.toHexString(System.identityHashCode(this))));
            reply = data;
        }

        private void error(int code, String tag, String detail) throws JSONException {
            JSONObject error = new JSONObject().put(".tag", tag);
            if (detail != null) error.put(tag, new JSONObject().put(".tag", detail));
            String summary = tag + "/" + (detail == null ? "" : detail + "/");
            reply(code, "application/json", new JSONObject().put("error_summary", summary).put("error", error)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }

        private synchronized void answer() throws IOException {
            if (reply != null) return;
            try {
                if (!("Bearer " + token).equals(getRequestProperty("Authorization"))) {
                    error(401, "invalid_access_token", null);
                    return;
                }
                String endpoint = url.getPath();
                if (endpoint.equals("/2/users/get_current_account")) {
                    JSONObject name = new JSONObject().put("given_name", displayName).put("surname", "")
                            .put("familiar_name", displayName).put("display_name", displayName)
                            .put("abbreviated_name", displayName.substring(0, 1));
                    String accountId = String.format("dbid:%035x", token.hashCode() & 0xffffffffL);
                    JSONObject account = new JSONObject().put("account_id", accountId).put("name", name)
                            .put("email", email).put("email_verified", true).put("disabled", false)
                            .put("locale", "en").put("referral_link", "https://localhost/referrals")
                            .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                            .put("root_info", new JSONObject().put(".tag", "user")
                                    .put("root_namespace_id", "1").put("home_namespace_id", "1"));
                    reply(200, "application/json", account.toString().getBytes(StandardCharsets.UTF_8));
                } else if (endpoint.equals("/2/files/list_folder")) {
                    // Only "path" is read from the argument. Options such as "recursive" are
                    // ignored, so only the folder's direct entries are listed, unlike Dropbox,
                    // which honours them.
                    File folder = resolve(new JSONObject(body.toString("UTF-8")).getString("path"));
                    if (!folder.isDirectory()) {
                        // A path that names a file also gets path/not_found here. Dropbox answers
                        // that case with path/not_folder.
                        error(409, "path", "not_found");
                        return;
                    }
                    JSONArray entries = new JSONArray();
                    for (File file : folder.listFiles()) entries.put(metadata(file));
                    // The cursor is always "0" and has_more always false, so every entry comes in
                    // one reply. Real Dropbox pages large folders behind an opaque cursor for
                    // list_folder/continue. This stub has no such endpoint and would answer it
                    // with 400.
                    JSONObject result = new JSONObject().put("entries", entries).put("cursor", "0").put("has_more", false);
                    reply(200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
                } else if (endpoint.equals("/2/files/get_thumbnail")) {
                    // Only "path" is read from Dropbox-API-Arg. The format and size arguments are
                    // ignored, so the reply is always a JPEG that fits in 64 by 64 pixels,
                    // whatever the caller asked for.
                    File file = resolve(new JSONObject(getRequestProperty("Dropbox-API-Arg")).getString("path"));
                    BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
                    if (image == null) {
                        // A file that ImageIO cannot read as an image is reported as
                        // path/not_found. Dropbox would answer with unsupported_extension or
                        // unsupported_image instead.
                        error(409, "path", "not_found");
                        return;
                    }
                    // The default size, w64h64: the image is scaled to fit in 64 by 64 pixels.
                    double scale = Math.min(1.0, 64.0 / Math.max(image.getWidth(), image.getHeight()));
                    int width = Math.max(1, (int) (image.getWidth() * scale));
                    int height = Math.max(1, (int) (image.getHeight() * scale));
                    BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    thumbnail.createGraphics().drawImage(image, 0, 0, width, height, null);
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    ImageIO.write(thumbnail, "jpeg", jpeg);
                    reply(200, "application/octet-stream", jpeg.toByteArray());
                    headers.put("Dropbox-API-Result", Collections.singletonList(metadata(file).toString()));
                } else {
                    reply(400, "text/plain", ("Unknown API function: " + endpoint).getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
