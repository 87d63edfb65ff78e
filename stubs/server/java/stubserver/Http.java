// Stand-in for the app's server, for tests and the start command: request, reply and envelope helpers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Request and reply helpers shared by the handlers. */
final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {
    }

    /** A business error: HTTP 200 with success false and this error_code / error_msg. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request, read completely before the state lock is taken. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        private final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        /** A required long query parameter; a business error when missing or not a number. */
        long qLong(String name) {
            String v = query.get(name);
            try {
                return Long.parseLong(v.trim());
            } catch (RuntimeException e) {
                throw new Fail("invalid_param", "参数错误: " + name);
            }
        }

        String cookie(String name) {
            List<String> all = ex.getRequestHeaders().get("Cookie");
            if (all == null) return null;
            for (String line : all) {
                for (String c : line.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                        return c.substring(eq + 1).trim();
                    }
                }
            }
            return null;
        }

        /** The body as text: UTF-8 when it is valid UTF-8, else ISO-8859-1 (platform-default senders). */
        String text() {
            try {
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(body)).toString();
            } catch (CharacterCodingException e) {
                return new String(body, StandardCharsets.ISO_8859_1);
            }
        }

        /** The body as a JSON object; a business error when it is not one. */
        JsonObject jsonObject() {
            JsonElement e = json();
            if (e == null || !e.isJsonObject()) throw new Fail("invalid_param", "请求数据格式错误");
            return e.getAsJsonObject();
        }

        JsonElement json() {
            try {
                return JsonParser.parseString(text());
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The bytes of the multipart/form-data part with this name, or null. */
        byte[] multipartPart(String name) {
            String type = header("Content-Type");
            if (type == null) return null;
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!type.toLowerCase().startsWith("multipart/form-data") || !m.find()) return null;
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') return null;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0) return null;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
                if (next < 0) return null;
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (n.find() && n.group(1).equals(name)) {
                    return Arrays.copyOfRange(body, headEnd + 4, next);
                }
                pos = next + 2;
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    /** One reply, built under the state lock and written after it. */
    static final class Reply {
        int status = 200;
        String type;
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        /** Envelope {"success":true,"error_code":"","error_msg":"", ...payload}. */
        static Reply ok(JsonObject payload) {
            JsonObject env = new JsonObject();
            env.addProperty("success", true);
            env.addProperty("error_code", "");
            env.addProperty("error_msg", "");
            if (payload != null) {
                for (Map.Entry<String, JsonElement> e : payload.entrySet()) env.add(e.getKey(), e.getValue());
            }
            return json(env);
        }

        static Reply ok() {
            return ok(null);
        }

        /** Envelope with one payload key. */
        static Reply ok(String key, JsonElement value) {
            JsonObject p = new JsonObject();
            p.add(key, value);
            return ok(p);
        }

        static Reply fail(String code, String msg) {
            JsonObject env = new JsonObject();
            env.addProperty("success", false);
            env.addProperty("error_code", code);
            env.addProperty("error_msg", msg);
            return json(env);
        }

        /** The body is exactly the JSON text: it starts with '{' and nothing follows the last '}'. */
        static Reply json(JsonObject o) {
            Reply r = new Reply();
            r.type = "application/json; charset=utf-8";
            r.body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply status(int status, String text) {
            Reply r = new Reply();
            r.status = status;
            r.type = "text/plain; charset=utf-8";
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        /** File bytes, plain (never gzipped), honouring "Range: bytes=a-b" with 206 / 416. */
        static Reply bytes(Req req, byte[] data, String type) {
            Reply r = new Reply();
            r.type = type;
            r.headers.put("Accept-Ranges", "bytes");
            String range = req.header("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                r.body = data;
                return r;
            }
            long len = data.length;
            long from;
            long to;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
                to = len - 1;
            } else {
                from = Long.parseLong(m.group(1));
                to = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
            }
            if (from >= len || from > to) {
                Reply bad = status(416, "Range Not Satisfiable");
                bad.headers.put("Content-Range", "bytes */" + len);
                return bad;
            }
            r.status = 206;
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
            r.body = Arrays.copyOfRange(data, (int) from, (int) to + 1);
            return r;
        }

        void write(HttpExchange ex) throws IOException {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
            if (body.length > 0 && !head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        }
    }
}
