/*
 * Sends HTTPS requests with 15-second connect and read timeouts and returns the body of any 2xx
 * answer. Any other status becomes a Failure carrying the status, an error code from the JSON body
 * and the Retry-After seconds. fetch accepts only https links with a host and rejects blank
 * bodies, and read caps every body at LIMIT bytes.
 */
package com.soltatro.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * HTTPS calls for subscription links and the service's API.
 */
final class SubscriptionFetch {
    /**
     * 2 MiB, that is 2,097,152 bytes, the largest body read accepts.
     */
    static final int LIMIT = 2 * 1024 * 1024;

    /** A non-2xx answer. code is the body's "code", or the code of its known "message" text. */
    static class Failure extends IOException {
        final int status;
        final String code;
        final int retrySeconds;

        Failure(int status, String code, int retrySeconds) {
            super("HTTP " + status + " " + code);
            this.status = status;
            this.code = code;
            this.retrySeconds = retrySeconds;
        }
    }

    /** The server kept answering SUBSCRIPTION_NODES_PREPARING. */
    static final class PreparingTimeout extends Failure {
        PreparingTimeout() {
            super(503, "SUBSCRIPTION_NODES_PREPARING", 0);
        }
    }

    /** A subscription link: https with a host only. An empty answer is no subscription. */
    static String fetch(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
        }
        // An http link, a link with no scheme or a relative link is rejected before any connection
        // is opened.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null)
            throw new UserErrors.Failure(UserErrors.Kind.INVALID_LINK);
        String text = http(uri.toString(), "GET", null, null);
        if (text.trim().isEmpty()) throw new UserErrors.Failure(UserErrors.Kind.INVALID_RESPONSE);
        return text;
    }

    static String http(String url, String method, String body, String bearer) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null && !bearer.isEmpty())
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 200 && status < 300) return text;
            JSONObject error;
            try {
                error = new JSONObject(text);
            } catch (Exception notJson) {
                // A body that is not JSON gives an empty object, so code then comes from
                // legacyCode applied to an empty message.
                error = new JSONObject();
            }
            String code = error.optString("code");
            if (code.isEmpty()) code = UserErrors.legacyCode(error.optString("message"));
            throw new Failure(status, code, retryAfter(connection.getHeaderField("Retry-After")));
        } finally {
            // The disconnect in finally runs after a successful return and after every thrown
            // Failure.
            connection.disconnect();
        }
    }

    /** Reads at most LIMIT bytes; one more byte is a too large answer. */
    private static String read(InputStream in) throws IOException {
        // getErrorStream returns null when there is no body, which reads as empty text.
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                // The size is checked after each chunk, so reading stops once the total passes
                // LIMIT; a body of exactly 2,097,152 bytes passes, while 2,097,153 throws.
                if (out.size() > LIMIT) throw new UserErrors.Failure(UserErrors.Kind.RESPONSE_TOO_LARGE);
            }
            // Decoded as UTF-8, whatever charset the server declared.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Retry-After in seconds; missing, a date or garbage gives 0. */
    private static int retryAfter(String value) {
        try {
            // A null header throws in trim and is caught, giving 0; negative numbers clamp to 0,
            // so "-5" gives 0 and "120" gives 120.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (Exception e) {
            return 0;
        }
    }
}
