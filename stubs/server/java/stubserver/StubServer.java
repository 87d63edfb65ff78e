// Stand-in for the app's server, for tests and the start command: the HTTP server, its routes and the test accessors.
package stubserver;

/*
 * ====================================================================================== REPLY SHAPES
 * Transport: http://app-server.example (and http://app.example, http://oss.example: same server, same
 * port 80; nothing is told apart by host). Every JSON reply is HTTP 200 with the envelope
 *     {"success":true|false,"error_code":"<code or empty>","error_msg":"<text or empty>", ...payload}
 * and nothing after the last '}'. A session endpoint without a valid session cookie answers
 *     {"success":false,"error_code":"unauthorized","error_msg":"登录已失效，请重新登录"}
 * Other error_codes: invalid_param, invalid_token, invalid_password, invalid_bind, invalid_sequence,
 * invalid_ticket, invalid_mobile, invalid_code, mobile_taken, mobile_unknown, no_permission, not_found,
 * already_member. Dates, in replies and in requests, are "yyyy-MM-dd HH:mm:ss" (State.DATE_FORMAT).
 * Session: one cookie "SESSIONID=<id>; Path=/" set by appAuth. No session needed for bindToken,
 * validate, appAuth, smscode, register, resetpassword, UploadLogInfos, DownloadUserImage and the two
 * AppVersion calls; every other endpoint needs it. Mobile numbers may carry +86/86, spaces or dashes.
 * Null values are left out of replies (e.g. "Description" of a record without one).
 * Files (drawing versions, attachments, thumbnails, avatar, app package) are raw bytes with
 * Content-Length, never gzipped, "Accept-Ranges: bytes", and "Range: bytes=a-" → 206 + Content-Range
 * (416 past the end). Their failures are plain HTTP statuses: 401 no session, 403 not a member, 404.
 *
 * Shapes fixed by the client code:
 *   GET  /api/account/identify/bindToken                 → {…,"bind_token":"<token>"}
 *   POST /api/account/identify/validate  {"ajax":1,"validate_type":60|61,"data":"<JSON text>","data1":"…"}
 *        60: data = {"account","password","bind_token",…}; 61: data = {"bind_id","sequence","tag"}
 *                                                        → {…,"data":"{\"bind_id\":…,\"ticket\":…,\"token_id\":…,
 *                                                           \"extra_data\":{\"email\",\"mobile_number\",\"user_id\",\"user_name\"}}"}
 *   GET  /api/account/authenticate/appAuth?ticket=       → envelope + Set-Cookie (ticket single use)
 *   GET  /api/account/user/smscode?mobile=&type=signup|reset → {…,"code_index":"<index>"}
 *   POST /api/account/user/register {"mobile","user_name","password","confirm_pwd","is_web","code_index","code"[,"email"]}
 *   POST /api/account/user/resetpassword {"mobile","password","verifyCode"}
 *   GET  /api/project/project/getprojectsbyuserid        → {…,"data":[{"projectID":101,"projectName":"…","curVersion":3}]}
 *   GET  /api/project/project/changeproject?id=          → envelope (id=-1 only when the user has no project)
 *   GET  /api/attachment/alteration/GetAlterationInfos?includeChild=true
 *                                                        → {…,"data":[<change record>]} of the session's current project
 *   POST /api/account/user/update {"email","user_name"}
 *   POST /api/drawing/upload/UploadUserImage?fileName=&userID=   multipart, part "file"; userID must be the session user
 *   GET  /api/drawing/upload/DownloadUserImage?userID=   → image bytes (no session needed: the cookie is not sent there)
 *   POST /api/drawing/Promotion/SendPromotionMessage {"mobilePhones":["…"]}
 *   POST /api/drawing/PhoneLog/UploadLogInfos [<OffLineLogInfo>,…]   (no session needed)
 *   <change record> = {"Id":3001,"StringId":"<uuid>","ProjectId":101,"Name":"…","ChangeTime":"<date>",
 *                      "UploadUser":1,"UplaodTime":"<date>","Description":"…",
 *                      "DetailInfos":[{"Id":4001,"StringId":"<record's StringId>","ProjectId":101,
 *                                      "FileName":"…","FileKey":"…","FileType":"jpg","FileSize":1658}]}
 *
 * Shapes chosen here (the client classes are written to match):
 *   TREE  GET /api/drawing/drawing/GetMobileTree?parentId=-1&versionNo=<int>   (session's current project)
 *     → {…,"data":<node>}, always the full tree. With parentId=-1, data is a synthetic root:
 *       {"fileId":-1,"parentId":0,"isRoot":true,"fileName":"<project name>","version":<project curVersion>,…};
 *       its children have parentId -1. With parentId=<folder id>, data is that folder (isRoot true).
 *       With no current project (changeproject id=-1): a root with fileName "", version 0, no children.
 *     <node> = {"fileId":1002,"parentId":1001,"prjId":101,"fileName":"一层平面图","isFile":true,
 *               "fileType":1 (0 folder, 1 drawing),"isRoot":false,"version":2,"lastUpdateTime":"<date>",
 *               "children":[<node>…],"fileVersions":[<version>…],"fileAttachs":[<attach>…]}
 *       every list is present (empty for folders' versions/attachs and for drawings' children);
 *       a drawing has at least one version. root.version is the data version to store.
 *     <version> = {"serverId":5001,"fileId":1002,"prjId":101,"fileName":"一层平面图.pdf","fileKey":"a1-v1",
 *                  "fileSize":1156,"fileType":"pdf","lastUpdateTime":"<date>","versionName":"V1"}
 *     <attach>  = same keys, "attachType":"变更" instead of "versionName".
 *   FILES GET /api/drawing/file/download?fileKey=<key>   → the version's / attachment's bytes
 *         GET /api/drawing/file/thumb?fileKey=<key>      → a PNG thumbnail
 *         (session cookie required; the key must belong to a project of the session user)
 *   CHANGE RECORD SAVE  POST /api/attachment/alteration/SaveAlteration  body <change record>
 *     → {…,"data":<change record as stored>}. "Id" 0 or absent creates (a record with the same StringId
 *       in the project is updated instead, so a retry is safe); "Id">0 updates that record. ProjectId
 *       (0: the current project) must be a project of the user; Name and StringId non-empty; each
 *       picture needs FileKey; a picture "Id" 0 gets a new Id (the Id of the record's picture with the
 *       same FileKey on a retry); on create the server sets UploadUser (the session user) and
 *       UplaodTime (now); FileSize is taken from the OSS object when it exists.
 *   CHANGE RECORD DELETE POST /api/attachment/alteration/DeleteAlterations {"Ids":[3001,…]} → envelope;
 *       every Id must be a record of a project of the user, else nothing is deleted.
 *   OSS TICKET GET /api/attachment/oss/GetTicket2        → {…,"data":"<ticket2>"} (session required);
 *       valid until reset().
 *   OSS OBJECTS http://oss.example/oss/<objectKey>, header "X-Oss-Ticket: <ticket2>":
 *       PUT (body = bytes) → 200, empty body;  GET → 200 + bytes (Range honoured);
 *       403 missing/unknown ticket (fetch a new one), 404 no such object, 400 empty key or body.
 *       A picture is <FileKey>, its thumbnail <FileKey>-Reduced.
 *   UPDATE CHECK GET /api/drawing/AppVersion/GetLatestVersion  (no session needed)
 *     → {…,"data":{"versionCode":202,"versionName":"2.0.2","description":"…",
 *                  "downloadUrl":"http://app-server.example/api/drawing/AppVersion/Download?versionCode=202",
 *                  "fileSize":196}}; the client compares versionCode with its own.
 *       GET /api/drawing/AppVersion/Download?versionCode=<code> → the package bytes (404 for another code).
 *   INVITE POST /api/invite/sender/request {"projectId":101,"mobilePhones":["139…"],"managers":[false]}
 *     → envelope. projectId absent or <=0: the session's current project. The sender must be a member;
 *       managers (optional, else all false) runs parallel to mobilePhones; each number must be valid;
 *       a number already in the project → already_member, nothing recorded.
 * ====================================================================================================
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server stand-in: {@link #start()} binds 127.0.0.1:80, {@link #reset()} reloads the seed, and the
 * accessors below let a test read what the server holds.
 */
public final class StubServer {
    static final String COOKIE = "SESSIONID";

    interface Route {
        Http.Reply handle(Http.Req req);
    }

    private static StubServer running;

    private final Object lock = new Object();
    private final Map<String, Route> routes = new HashMap<>();
    private final Path seedDir;
    private HttpServer http;
    private ExecutorService pool;
    State st;
    /** Handles every path under /oss/ (set by ProjectApi). */
    Route ossRoute;

    private StubServer(Path seedDir) throws IOException {
        this.seedDir = seedDir;
        st = State.load(seedDir);
        AccountApi.register(this);
        ProjectApi.register(this);
        SettingsApi.register(this);
    }

    /** Starts the server on 127.0.0.1:80 with the seed state; returns the running one if already started. */
    public static synchronized StubServer start() {
        if (running != null) return running;
        try {
            StubServer s = new StubServer(findSeedDir());
            s.http = bindPort80();
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::serve);
            s.http.start();
            running = s;
            System.out.println("[StubServer] listening on 127.0.0.1:80, seed " + s.seedDir);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("StubServer could not start: " + e, e);
        }
    }

    /**
     * Binds 127.0.0.1:80. Test runs of several checkouts on one machine take turns on the port: a
     * busy port is tried again for up to ten minutes.
     */
    private static HttpServer bindPort80() throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            } catch (java.net.BindException busy) {
                if (tries == 1200) throw busy;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /** The running server, or null. */
    public static synchronized StubServer get() {
        return running;
    }

    public void stop() {
        synchronized (StubServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    /** Reloads seed.json: users, projects, records and OSS objects as seeded; no tokens, tickets or sessions. */
    public void reset() {
        try {
            State fresh = State.load(seedDir);
            synchronized (lock) {
                st = fresh;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static Path findSeedDir() {
        List<Path> tries = new ArrayList<>();
        String prop = System.getProperty("stubserver.seed.dir");
        if (prop != null) tries.add(Paths.get(prop));
        tries.add(Paths.get(System.getProperty("user.dir"), "stubs", "server"));
        try {
            Path p = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; p != null; p = p.getParent()) tries.add(p.resolve("stubs").resolve("server"));
        } catch (Exception ignored) {
            // no code source: the other places are enough
        }
        for (Path p : tries) {
            if (Files.isRegularFile(p.resolve("seed.json"))) return p;
        }
        throw new IllegalStateException("seed.json not found in " + tries);
    }

    // ------------------------------------------------------------------ routing

    void route(String method, String path, Route r) {
        routes.put(method + " " + path.toLowerCase(), r);
    }

    private void serve(HttpExchange ex) throws IOException {
        Http.Reply reply;
        try {
            Http.Req req = new Http.Req(ex);
            Route r = req.path.startsWith("/oss/") ? ossRoute : routes.get(req.method + " " + req.path.toLowerCase());
            if (r == null) {
                boolean other = routes.containsKey("GET " + req.path.toLowerCase()) || routes.containsKey("POST " + req.path.toLowerCase());
                reply = other ? Http.Reply.status(405, "Method Not Allowed") : Http.Reply.status(404, "Not Found");
            } else {
                synchronized (lock) {
                    try {
                        reply = r.handle(req);
                    } catch (Http.Fail f) {
                        reply = Http.Reply.fail(f.code, f.getMessage());
                    }
                }
            }
            System.out.println("[StubServer] " + req.method + " " + ex.getRequestURI() + " -> " + reply.status
                    + (reply.type != null && reply.type.startsWith("application/json") ? " " + abbreviate(new String(reply.body, java.nio.charset.StandardCharsets.UTF_8)) : ""));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Http.Reply.status(500, "Internal Server Error: " + e);
        }
        reply.write(ex);
    }

    private static String abbreviate(String s) {
        return s.length() <= 160 ? s : s.substring(0, 160) + "…";
    }

    /** The session of the request's cookie; a business error "unauthorized" without one. */
    State.Session session(Http.Req req) {
        State.Session s = sessionOrNull(req);
        if (s == null) throw new Http.Fail("unauthorized", "登录已失效，请重新登录");
        return s;
    }

    State.Session sessionOrNull(Http.Req req) {
        String id = req.cookie(COOKIE);
        return id == null ? null : st.sessions.get(id);
    }

    // ------------------------------------------------------------------ test accessors

    /** The last SMS code sent to this mobile (any form: +86, spaces), or null. */
    public String lastSmsCode(String mobile) {
        synchronized (lock) {
            State.Sms s = st.sms.get(State.normalizeMobile(mobile));
            return s == null ? null : s.code;
        }
    }

    /** The code index of the last SMS code sent to this mobile, or null. */
    public String lastSmsCodeIndex(String mobile) {
        synchronized (lock) {
            State.Sms s = st.sms.get(State.normalizeMobile(mobile));
            return s == null ? null : s.index;
        }
    }

    /** Whether a user with this mobile exists and has this password. */
    public boolean passwordMatches(String mobile, String password) {
        synchronized (lock) {
            State.User u = st.userByMobile(mobile);
            return u != null && u.password.equals(password);
        }
    }

    /** The user with this mobile (id, name, email, avatar…), or null. */
    public State.User user(String mobile) {
        synchronized (lock) {
            return st.userByMobile(mobile);
        }
    }

    /** The uploaded (or seeded) avatar bytes of a user, or null. */
    public byte[] avatar(long userId) {
        synchronized (lock) {
            State.User u = st.users.get(userId);
            return u == null ? null : u.avatar;
        }
    }

    /** The projects of a user, in seed order. */
    public List<State.Project> projectsOf(long userId) {
        synchronized (lock) {
            return st.projectsOf(userId);
        }
    }

    /** The current project of the user's most recent session; -1 when none is chosen or no session exists. */
    public long currentProjectOf(long userId) {
        synchronized (lock) {
            State.Session last = null;
            for (State.Session s : st.sessions.values()) {
                if (s.userId == userId && (last == null || s.created > last.created)) last = s;
            }
            return last == null ? -1 : last.currentProject;
        }
    }

    /** The change records of a project. */
    public List<State.Alteration> alterations(long projectId) {
        synchronized (lock) {
            State.Project p = st.projects.get(projectId);
            return p == null ? List.of() : new ArrayList<>(p.alterations);
        }
    }

    /** The OSS object with this key, or null. */
    public byte[] ossObject(String key) {
        synchronized (lock) {
            return st.oss.get(key);
        }
    }

    /** The bytes served for a version's or attachment's fileKey, or null. */
    public byte[] fileBytes(String fileKey) {
        synchronized (lock) {
            State.Blob b = st.blobs.get(fileKey);
            return b == null ? null : b.data;
        }
    }

    /** Invitations recorded, in order. */
    public List<State.Invitation> invitations() {
        synchronized (lock) {
            return new ArrayList<>(st.invitations);
        }
    }

    /** Promotion SMS sent, one entry per number, in order. */
    public List<State.Promotion> promotionMessages() {
        synchronized (lock) {
            return new ArrayList<>(st.promotions);
        }
    }

    /** Offline log entries uploaded, each as its JSON text, in order. */
    public List<String> uploadedLogs() {
        synchronized (lock) {
            return new ArrayList<>(st.logs);
        }
    }

    /** The latest app version the update check answers (until reset()); its package bytes. */
    public State.AppVersion latestVersion() {
        synchronized (lock) {
            return st.appVersion;
        }
    }

    /** Drops every session, so the next session request answers "unauthorized" (the client logs in again). */
    public void expireSessions() {
        synchronized (lock) {
            st.sessions.clear();
        }
    }
}
