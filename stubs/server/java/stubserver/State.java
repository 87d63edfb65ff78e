// Stand-in for the app's server, for tests and the start command: what the server holds, loaded from seed.json.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Everything the server holds. One instance per seed load; all access goes through the server's lock.
 * Read by tests through StubServer's accessors: treat the objects as read-only.
 */
public final class State {
    /** Format of every date in the JSON replies and in the change-record request. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final class User {
        public long id;
        public String mobile;
        public String password;
        public String name;
        public String email;
        public byte[] avatar;
        public String avatarType;
    }

    public static final class Project {
        public long id;
        public String name;
        public int curVersion;
        /** user id → manager flag, in seed order. */
        public final Map<Long, Boolean> members = new LinkedHashMap<>();
        public final List<Node> tree = new ArrayList<>();
        public final List<Alteration> alterations = new ArrayList<>();
    }

    /** A folder or a drawing of a project's tree. */
    public static final class Node {
        public long fileId;
        public String name;
        public boolean isFile;
        public int version;
        public String time;
        public final List<Node> children = new ArrayList<>();
        public final List<FileEntry> versions = new ArrayList<>();
        public final List<FileEntry> attachs = new ArrayList<>();
    }

    /** A version (versionName set) or an attachment (attachType set) of a drawing. */
    public static final class FileEntry {
        public long serverId;
        public String fileName;
        public String fileKey;
        public String versionName;
        public String attachType;
        public String time;
    }

    /** The bytes behind a version's or attachment's fileKey. */
    public static final class Blob {
        public byte[] data;
        public String type;
        public byte[] thumb;
        public long projectId;
    }

    /** A change record (BGItem on the client). */
    public static final class Alteration {
        public long id;
        public String strId;
        public long projectId;
        public String name;
        public String changeTime;
        public long uploadUser;
        public String uploadTime;
        public String description;
        public final List<Pic> pics = new ArrayList<>();
    }

    /** A picture of a change record (BGItemPic); its bytes are the OSS objects fileKey and fileKey-Reduced. */
    public static final class Pic {
        public long id;
        public String fileName;
        public String fileKey;
        public String fileType;
        public long fileSize;
    }

    public static final class Invitation {
        public long projectId;
        public long inviterId;
        public String mobile;
        public boolean manager;
    }

    public static final class Promotion {
        public long fromUserId;
        public String mobile;
    }

    static final class Sms {
        String code;
        String index;
        String type;
    }

    static final class Bind {
        long userId;
        long lastSequence;
    }

    static final class Ticket {
        long userId;
        String bindId;
    }

    static final class Session {
        String id;
        long userId;
        long currentProject = -1;
        long created;
    }

    public static final class AppVersion {
        public int versionCode;
        public String versionName;
        public String description;
        public byte[] pkg;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Project> projects = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, byte[]> oss = new HashMap<>();
    AppVersion appVersion;

    final List<String> bindTokens = new ArrayList<>();
    final Map<String, Bind> binds = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Long> ossTickets = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, Integer> smsCounters = new HashMap<>();

    final List<Invitation> invitations = new ArrayList<>();
    final List<Promotion> promotions = new ArrayList<>();
    final List<String> logs = new ArrayList<>();

    long nextUserId = 1;
    long nextAlterationId = 1;
    long nextPicId = 1;
    private long sessionClock;

    static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A mobile number as stored: digits only, without a +86/86 prefix; null when it is not 1xxxxxxxxxx. */
    static String normalizeMobile(String raw) {
        if (raw == null) return null;
        String d = raw.replaceAll("[^0-9]", "");
        if (d.length() == 13 && d.startsWith("86")) d = d.substring(2);
        return d.matches("1\\d{10}") ? d : null;
    }

    static String contentType(String fileName) {
        String n = fileName.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    User userByMobile(String mobile) {
        String m = normalizeMobile(mobile);
        for (User u : users.values()) {
            if (u.mobile.equals(m)) return u;
        }
        return null;
    }

    List<Project> projectsOf(long userId) {
        List<Project> list = new ArrayList<>();
        for (Project p : projects.values()) {
            if (p.members.containsKey(userId)) list.add(p);
        }
        return list;
    }

    Session newSession(long userId) {
        Session s = new Session();
        s.id = newId();
        s.userId = userId;
        s.created = ++sessionClock;
        sessions.put(s.id, s);
        return s;
    }

    // ------------------------------------------------------------------ seed

    static State load(Path dir) throws IOException {
        State st = new State();
        JsonObject seed = JsonParser.parseString(
                new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, byte[]> files = new HashMap<>();

        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsLong();
            u.mobile = o.get("mobile").getAsString();
            u.password = o.get("password").getAsString();
            u.name = o.get("name").getAsString();
            u.email = str(o, "email");
            if (o.has("avatar")) {
                u.avatar = read(dir, files, o.get("avatar").getAsString());
                u.avatarType = contentType(o.get("avatar").getAsString());
            }
            st.users.put(u.id, u);
            st.nextUserId = Math.max(st.nextUserId, u.id + 1);
        }

        for (JsonElement e : seed.getAsJsonArray("projects")) {
            JsonObject o = e.getAsJsonObject();
            Project p = new Project();
            p.id = o.get("id").getAsLong();
            p.name = o.get("name").getAsString();
            p.curVersion = o.get("curVersion").getAsInt();
            for (JsonElement m : o.getAsJsonArray("members")) {
                JsonObject mo = m.getAsJsonObject();
                p.members.put(mo.get("userId").getAsLong(), mo.has("manager") && mo.get("manager").getAsBoolean());
            }
            for (JsonElement n : o.getAsJsonArray("tree")) {
                p.tree.add(node(st, dir, files, p, n.getAsJsonObject()));
            }
            st.projects.put(p.id, p);
        }

        for (JsonElement e : seed.getAsJsonArray("alterations")) {
            JsonObject o = e.getAsJsonObject();
            Alteration a = new Alteration();
            a.id = o.get("id").getAsLong();
            a.strId = o.get("strId").getAsString();
            a.projectId = o.get("projectId").getAsLong();
            a.name = o.get("name").getAsString();
            a.changeTime = o.get("changeTime").getAsString();
            a.uploadUser = o.get("uploadUser").getAsLong();
            a.uploadTime = o.get("uploadTime").getAsString();
            a.description = str(o, "description");
            for (JsonElement pe : o.getAsJsonArray("pics")) {
                JsonObject po = pe.getAsJsonObject();
                Pic pic = new Pic();
                pic.id = po.get("id").getAsLong();
                pic.fileName = po.get("fileName").getAsString();
                pic.fileKey = po.get("fileKey").getAsString();
                pic.fileType = extension(pic.fileName);
                byte[] full = read(dir, files, po.get("file").getAsString());
                pic.fileSize = full.length;
                st.oss.put(pic.fileKey, full);
                st.oss.put(pic.fileKey + "-Reduced", read(dir, files, po.get("thumb").getAsString()));
                a.pics.add(pic);
                st.nextPicId = Math.max(st.nextPicId, pic.id + 1);
            }
            st.projects.get(a.projectId).alterations.add(a);
            st.nextAlterationId = Math.max(st.nextAlterationId, a.id + 1);
        }

        JsonObject v = seed.getAsJsonObject("appVersion");
        st.appVersion = new AppVersion();
        st.appVersion.versionCode = v.get("versionCode").getAsInt();
        st.appVersion.versionName = v.get("versionName").getAsString();
        st.appVersion.description = str(v, "description");
        st.appVersion.pkg = read(dir, files, v.get("file").getAsString());
        return st;
    }

    private static Node node(State st, Path dir, Map<String, byte[]> files, Project p, JsonObject o) throws IOException {
        Node n = new Node();
        n.fileId = o.get("fileId").getAsLong();
        n.name = o.get("name").getAsString();
        n.version = o.has("version") ? o.get("version").getAsInt() : 1;
        n.time = o.get("time").getAsString();
        if (o.has("children")) {
            for (JsonElement c : o.getAsJsonArray("children")) n.children.add(node(st, dir, files, p, c.getAsJsonObject()));
        }
        if (o.has("versions")) {
            n.isFile = true;
            for (JsonElement f : o.getAsJsonArray("versions")) n.versions.add(entry(st, dir, files, p, f.getAsJsonObject()));
            if (o.has("attachs")) {
                for (JsonElement f : o.getAsJsonArray("attachs")) n.attachs.add(entry(st, dir, files, p, f.getAsJsonObject()));
            }
        }
        return n;
    }

    private static FileEntry entry(State st, Path dir, Map<String, byte[]> files, Project p, JsonObject o) throws IOException {
        FileEntry f = new FileEntry();
        f.serverId = o.get("serverId").getAsLong();
        f.fileName = o.get("fileName").getAsString();
        f.fileKey = o.get("fileKey").getAsString();
        f.versionName = str(o, "versionName");
        f.attachType = str(o, "attachType");
        f.time = o.get("time").getAsString();
        Blob b = new Blob();
        b.data = read(dir, files, o.get("file").getAsString());
        b.type = contentType(o.get("file").getAsString());
        b.thumb = read(dir, files, o.has("thumb") ? o.get("thumb").getAsString() : "thumb.png");
        b.projectId = p.id;
        st.blobs.put(f.fileKey, b);
        return f;
    }

    private static byte[] read(Path dir, Map<String, byte[]> cache, String name) throws IOException {
        byte[] b = cache.get(name);
        if (b == null) {
            b = Files.readAllBytes(dir.resolve(name));
            cache.put(name, b);
        }
        return b;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
