// Stand-in for the app's server, for tests and the start command: projects, drawing tree, files, change records and OSS objects.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Project, tree, file, change-record and OSS endpoints: shapes in the comment block of StubServer. */
final class ProjectApi {
    private ProjectApi() {
    }

    static void register(StubServer srv) {
        srv.ossRoute = req -> oss(srv.st, req);

        srv.route("GET", "/api/project/project/getprojectsbyuserid", req -> {
            State.Session s = srv.session(req);
            JsonArray list = new JsonArray();
            for (State.Project p : srv.st.projectsOf(s.userId)) {
                JsonObject o = new JsonObject();
                o.addProperty("projectID", p.id);
                o.addProperty("projectName", p.name);
                o.addProperty("curVersion", p.curVersion);
                list.add(o);
            }
            return Http.Reply.ok("data", list);
        });

        srv.route("GET", "/api/project/project/changeproject", req -> {
            State.Session s = srv.session(req);
            long id = req.qLong("id");
            if (id == -1 && srv.st.projectsOf(s.userId).isEmpty()) {
                s.currentProject = -1;
                return Http.Reply.ok();
            }
            memberProject(srv.st, s, id);
            s.currentProject = id;
            return Http.Reply.ok();
        });

        srv.route("GET", "/api/drawing/drawing/GetMobileTree", req -> {
            State.Session s = srv.session(req);
            long parentId = req.qLong("parentId");
            req.qLong("versionNo");
            State.Project p = srv.st.projects.get(s.currentProject);
            if (p == null || !p.members.containsKey(s.userId)) {
                JsonObject root = folder(-1, 0, -1, "", 0, State.now(), true);
                return Http.Reply.ok("data", root);
            }
            if (parentId == -1) {
                JsonObject root = folder(-1, 0, p.id, p.name, p.curVersion, latest(p.tree, "1970-01-01 00:00:00"), true);
                for (State.Node n : p.tree) root.getAsJsonArray("children").add(node(srv.st, p, n, -1, false));
                return Http.Reply.ok("data", root);
            }
            Object[] found = find(p.tree, parentId, -1);
            if (found == null || ((State.Node) found[0]).isFile) throw new Http.Fail("not_found", "目录不存在");
            return Http.Reply.ok("data", node(srv.st, p, (State.Node) found[0], (Long) found[1], true));
        });

        srv.route("GET", "/api/drawing/file/download", req -> file(srv, req, false));
        srv.route("GET", "/api/drawing/file/thumb", req -> file(srv, req, true));

        srv.route("GET", "/api/attachment/alteration/GetAlterationInfos", req -> {
            State.Session s = srv.session(req);
            boolean withPics = !"false".equalsIgnoreCase(req.q("includeChild"));
            JsonArray list = new JsonArray();
            State.Project p = srv.st.projects.get(s.currentProject);
            if (p != null && p.members.containsKey(s.userId)) {
                for (State.Alteration a : p.alterations) list.add(alteration(a, withPics));
            }
            return Http.Reply.ok("data", list);
        });

        srv.route("POST", "/api/attachment/alteration/SaveAlteration", req -> saveAlteration(srv, req));

        srv.route("POST", "/api/attachment/alteration/DeleteAlterations", req -> {
            State.Session s = srv.session(req);
            JsonElement ids = req.jsonObject().get("Ids");
            if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
                throw new Http.Fail("invalid_param", "参数错误: Ids");
            }
            List<State.Alteration> doomed = new ArrayList<>();
            for (JsonElement e : ids.getAsJsonArray()) {
                long id;
                try {
                    id = e.getAsLong();
                } catch (RuntimeException ex) {
                    throw new Http.Fail("invalid_param", "参数错误: Ids");
                }
                State.Alteration a = alterationById(srv.st, id);
                if (a == null) throw new Http.Fail("not_found", "变更记录不存在: " + id);
                memberProject(srv.st, s, a.projectId);
                doomed.add(a);
            }
            for (State.Alteration a : doomed) srv.st.projects.get(a.projectId).alterations.remove(a);
            return Http.Reply.ok();
        });

        srv.route("GET", "/api/attachment/oss/GetTicket2", req -> {
            State.Session s = srv.session(req);
            String ticket = State.newId();
            srv.st.ossTickets.put(ticket, s.userId);
            return Http.Reply.ok("data", new JsonPrimitive(ticket));
        });
    }

    /** The project with this id when the session user is a member; a business error otherwise. */
    static State.Project memberProject(State st, State.Session s, long id) {
        State.Project p = st.projects.get(id);
        if (p == null || !p.members.containsKey(s.userId)) throw new Http.Fail("no_permission", "项目不存在或无权访问");
        return p;
    }

    // ------------------------------------------------------------------ tree

    private static JsonObject folder(long fileId, long parentId, long prjId, String name, int version, String time, boolean root) {
        JsonObject o = new JsonObject();
        o.addProperty("fileId", fileId);
        o.addProperty("parentId", parentId);
        o.addProperty("prjId", prjId);
        o.addProperty("fileName", name);
        o.addProperty("isFile", false);
        o.addProperty("fileType", 0);
        o.addProperty("isRoot", root);
        o.addProperty("version", version);
        o.addProperty("lastUpdateTime", time);
        o.add("children", new JsonArray());
        o.add("fileVersions", new JsonArray());
        o.add("fileAttachs", new JsonArray());
        return o;
    }

    private static JsonObject node(State st, State.Project p, State.Node n, long parentId, boolean root) {
        JsonObject o = folder(n.fileId, parentId, p.id, n.name, n.version, n.time, root);
        if (n.isFile) {
            o.addProperty("isFile", true);
            o.addProperty("fileType", 1);
        }
        for (State.Node c : n.children) o.getAsJsonArray("children").add(node(st, p, c, n.fileId, false));
        for (State.FileEntry f : n.versions) o.getAsJsonArray("fileVersions").add(entry(st, p, n, f));
        for (State.FileEntry f : n.attachs) o.getAsJsonArray("fileAttachs").add(entry(st, p, n, f));
        return o;
    }

    private static JsonObject entry(State st, State.Project p, State.Node n, State.FileEntry f) {
        JsonObject o = new JsonObject();
        o.addProperty("serverId", f.serverId);
        o.addProperty("fileId", n.fileId);
        o.addProperty("prjId", p.id);
        o.addProperty("fileName", f.fileName);
        o.addProperty("fileKey", f.fileKey);
        o.addProperty("fileSize", st.blobs.get(f.fileKey).data.length);
        o.addProperty("fileType", State.extension(f.fileName));
        o.addProperty("lastUpdateTime", f.time);
        if (f.versionName != null) o.addProperty("versionName", f.versionName);
        if (f.attachType != null) o.addProperty("attachType", f.attachType);
        return o;
    }

    /** The latest time in a subtree ("yyyy-MM-dd HH:mm:ss" compares as text). */
    private static String latest(List<State.Node> nodes, String max) {
        for (State.Node n : nodes) {
            if (n.time.compareTo(max) > 0) max = n.time;
            max = latest(n.children, max);
        }
        return max;
    }

    /** {node, parentId} of the node with this id, or null. */
    private static Object[] find(List<State.Node> nodes, long fileId, long parentId) {
        for (State.Node n : nodes) {
            if (n.fileId == fileId) return new Object[]{n, parentId};
            Object[] in = find(n.children, fileId, n.fileId);
            if (in != null) return in;
        }
        return null;
    }

    private static Http.Reply file(StubServer srv, Http.Req req, boolean thumb) {
        State.Session s = srv.sessionOrNull(req);
        if (s == null) return Http.Reply.status(401, "Unauthorized");
        String key = req.q("fileKey");
        State.Blob b = key == null ? null : srv.st.blobs.get(key);
        if (b == null) return Http.Reply.status(404, "Not Found");
        State.Project p = srv.st.projects.get(b.projectId);
        if (p == null || !p.members.containsKey(s.userId)) return Http.Reply.status(403, "Forbidden");
        return thumb ? Http.Reply.bytes(req, b.thumb, "image/png") : Http.Reply.bytes(req, b.data, b.type);
    }

    // ------------------------------------------------------------------ change records

    static JsonObject alteration(State.Alteration a, boolean withPics) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", a.id);
        o.addProperty("StringId", a.strId);
        o.addProperty("ProjectId", a.projectId);
        o.addProperty("Name", a.name);
        o.addProperty("ChangeTime", a.changeTime);
        o.addProperty("UploadUser", a.uploadUser);
        o.addProperty("UplaodTime", a.uploadTime);
        o.addProperty("Description", a.description);
        JsonArray pics = new JsonArray();
        if (withPics) {
            for (State.Pic p : a.pics) {
                JsonObject po = new JsonObject();
                po.addProperty("Id", p.id);
                po.addProperty("StringId", a.strId);
                po.addProperty("ProjectId", a.projectId);
                po.addProperty("FileName", p.fileName);
                po.addProperty("FileKey", p.fileKey);
                po.addProperty("FileType", p.fileType);
                po.addProperty("FileSize", p.fileSize);
                pics.add(po);
            }
        }
        o.add("DetailInfos", pics);
        return o;
    }

    private static State.Alteration alterationById(State st, long id) {
        for (State.Project p : st.projects.values()) {
            for (State.Alteration a : p.alterations) {
                if (a.id == id) return a;
            }
        }
        return null;
    }

    private static Http.Reply saveAlteration(StubServer srv, Http.Req req) {
        State st = srv.st;
        State.Session s = srv.session(req);
        JsonObject b = req.jsonObject();
        long id = num(b, "Id");
        long projectId = num(b, "ProjectId");
        if (projectId <= 0) projectId = s.currentProject;
        State.Project p = memberProject(st, s, projectId);
        String strId = AccountApi.str(b, "StringId");
        String name = AccountApi.str(b, "Name");
        if (strId == null || strId.trim().isEmpty()) throw new Http.Fail("invalid_param", "参数错误: StringId");
        if (name == null || name.trim().isEmpty()) throw new Http.Fail("invalid_param", "请填写变更名称");
        String changeTime = date(b, "ChangeTime");

        State.Alteration a = null;
        if (id > 0) {
            for (State.Alteration x : p.alterations) {
                if (x.id == id) a = x;
            }
            if (a == null) throw new Http.Fail("not_found", "变更记录不存在: " + id);
        } else {
            for (State.Alteration x : p.alterations) {
                if (x.strId.equals(strId)) a = x;
            }
        }

        List<State.Pic> pics = new ArrayList<>();
        Set<Long> keptIds = new HashSet<>();
        JsonElement detail = b.get("DetailInfos");
        if (detail != null && detail.isJsonArray()) {
            for (JsonElement e : detail.getAsJsonArray()) {
                JsonObject po = e.getAsJsonObject();
                String key = AccountApi.str(po, "FileKey");
                if (key == null || key.isEmpty()) throw new Http.Fail("invalid_param", "参数错误: FileKey");
                State.Pic pic = new State.Pic();
                long picId = num(po, "Id");
                if (picId > 0) {
                    boolean ours = false;
                    if (a != null) {
                        for (State.Pic old : a.pics) ours |= old.id == picId;
                    }
                    if (!ours || !keptIds.add(picId)) throw new Http.Fail("invalid_param", "图片不属于该变更记录: " + picId);
                    pic.id = picId;
                } else if (a != null) {
                    // A picture sent again without its Id (a retry) keeps the Id of the same FileKey.
                    for (State.Pic old : a.pics) {
                        if (old.fileKey.equals(key) && keptIds.add(old.id)) {
                            pic.id = old.id;
                            break;
                        }
                    }
                }
                pic.fileKey = key;
                String fileName = AccountApi.str(po, "FileName");
                pic.fileName = fileName == null || fileName.isEmpty() ? key : fileName;
                String type = AccountApi.str(po, "FileType");
                pic.fileType = type == null || type.isEmpty() ? State.extension(pic.fileName) : type;
                byte[] obj = st.oss.get(key);
                pic.fileSize = obj != null ? obj.length : num(po, "FileSize");
                pics.add(pic);
            }
        }

        if (a == null) {
            a = new State.Alteration();
            a.id = st.nextAlterationId++;
            a.strId = strId;
            a.projectId = p.id;
            a.uploadUser = s.userId;
            a.uploadTime = State.now();
            p.alterations.add(a);
        }
        a.name = name.trim();
        a.changeTime = changeTime != null ? changeTime : (a.changeTime != null ? a.changeTime : a.uploadTime);
        a.description = AccountApi.str(b, "Description");
        for (State.Pic pic : pics) {
            if (pic.id == 0) pic.id = st.nextPicId++;
        }
        a.pics.clear();
        a.pics.addAll(pics);
        return Http.Reply.ok("data", alteration(a, true));
    }

    private static long num(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsLong();
        } catch (RuntimeException ex) {
            throw new Http.Fail("invalid_param", "参数错误: " + key);
        }
    }

    /** A date in State.DATE_FORMAT, or null when absent; a business error when malformed. */
    private static String date(JsonObject o, String key) {
        String v = AccountApi.str(o, key);
        if (v == null || v.isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat(State.DATE_FORMAT);
        f.setLenient(false);
        try {
            return f.format(f.parse(v));
        } catch (ParseException e) {
            throw new Http.Fail("invalid_param", "日期格式应为 " + State.DATE_FORMAT + ": " + key);
        }
    }

    // ------------------------------------------------------------------ OSS objects

    /** http://oss.example/oss/<key>: PUT stores, GET returns; header X-Oss-Ticket must be a ticket this server issued. */
    private static Http.Reply oss(State st, Http.Req req) {
        String ticket = req.header("X-Oss-Ticket");
        if (ticket == null || !st.ossTickets.containsKey(ticket)) return Http.Reply.status(403, "Forbidden");
        String key = req.path.substring("/oss/".length());
        if (key.isEmpty()) return Http.Reply.status(400, "Bad Request: empty key");
        if ("PUT".equals(req.method)) {
            if (req.body.length == 0) return Http.Reply.status(400, "Bad Request: empty body");
            st.oss.put(key, req.body);
            Http.Reply r = new Http.Reply();
            r.status = 200;
            return r;
        }
        if ("GET".equals(req.method)) {
            byte[] data = st.oss.get(key);
            if (data == null) return Http.Reply.status(404, "Not Found");
            return Http.Reply.bytes(req, data, "application/octet-stream");
        }
        return Http.Reply.status(405, "Method Not Allowed");
    }
}
