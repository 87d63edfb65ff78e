// Stand-in for the app's server, for tests and the start command: profile, avatar, promotion SMS, offline logs, app version and invitations.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Settings-area endpoints: shapes in the comment block of StubServer. */
final class SettingsApi {
    private SettingsApi() {
    }

    static void register(StubServer srv) {
        srv.route("POST", "/api/account/user/update", req -> {
            State.Session s = srv.session(req);
            JsonObject b = req.jsonObject();
            String name = AccountApi.str(b, "user_name");
            String email = AccountApi.str(b, "email");
            if (name == null || name.trim().isEmpty()) throw new Http.Fail("invalid_param", "姓名不能为空");
            if (email != null && !email.trim().isEmpty() && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Http.Fail("invalid_param", "邮箱格式不正确");
            }
            State.User u = srv.st.users.get(s.userId);
            u.name = name.trim();
            u.email = email == null || email.trim().isEmpty() ? null : email.trim();
            return Http.Reply.ok();
        });

        srv.route("POST", "/api/drawing/upload/UploadUserImage", req -> {
            State.Session s = srv.session(req);
            if (req.qLong("userID") != s.userId) throw new Http.Fail("no_permission", "只能修改自己的头像");
            byte[] image = req.multipartPart("file");
            if (image == null || image.length == 0) throw new Http.Fail("invalid_param", "没有收到图片");
            State.User u = srv.st.users.get(s.userId);
            u.avatar = image;
            u.avatarType = isPng(image) ? "image/png" : "image/jpeg";
            return Http.Reply.ok();
        });

        srv.route("GET", "/api/drawing/upload/DownloadUserImage", req -> {
            long id;
            try {
                id = Long.parseLong(req.q("userID"));
            } catch (RuntimeException e) {
                return Http.Reply.status(400, "Bad Request: userID");
            }
            State.User u = srv.st.users.get(id);
            if (u == null || u.avatar == null) return Http.Reply.status(404, "Not Found");
            return Http.Reply.bytes(req, u.avatar, u.avatarType);
        });

        srv.route("POST", "/api/drawing/Promotion/SendPromotionMessage", req -> {
            State.Session s = srv.session(req);
            List<String> mobiles = mobiles(req.jsonObject().get("mobilePhones"));
            for (String m : mobiles) {
                State.Promotion p = new State.Promotion();
                p.fromUserId = s.userId;
                p.mobile = m;
                srv.st.promotions.add(p);
                System.out.println("[StubServer] promotion SMS from user " + s.userId + " to " + m);
            }
            return Http.Reply.ok();
        });

        srv.route("POST", "/api/drawing/PhoneLog/UploadLogInfos", req -> {
            JsonElement body = req.json();
            if (body == null || !body.isJsonArray()) throw new Http.Fail("invalid_param", "请求数据格式错误");
            for (JsonElement e : body.getAsJsonArray()) srv.st.logs.add(Http.GSON.toJson(e));
            return Http.Reply.ok();
        });

        srv.route("GET", "/api/drawing/AppVersion/GetLatestVersion", req -> {
            State.AppVersion v = srv.st.appVersion;
            JsonObject o = new JsonObject();
            o.addProperty("versionCode", v.versionCode);
            o.addProperty("versionName", v.versionName);
            o.addProperty("description", v.description);
            o.addProperty("downloadUrl", "http://app-server.example/api/drawing/AppVersion/Download?versionCode=" + v.versionCode);
            o.addProperty("fileSize", v.pkg.length);
            return Http.Reply.ok("data", o);
        });

        srv.route("GET", "/api/drawing/AppVersion/Download", req -> {
            State.AppVersion v = srv.st.appVersion;
            if (!String.valueOf(v.versionCode).equals(req.q("versionCode"))) return Http.Reply.status(404, "Not Found");
            return Http.Reply.bytes(req, v.pkg, "application/vnd.android.package-archive");
        });

        srv.route("POST", "/api/invite/sender/request", req -> {
            State st = srv.st;
            State.Session s = srv.session(req);
            JsonObject b = req.jsonObject();
            long projectId;
            try {
                projectId = b.has("projectId") && !b.get("projectId").isJsonNull() ? b.get("projectId").getAsLong() : 0;
            } catch (RuntimeException e) {
                throw new Http.Fail("invalid_param", "参数错误: projectId");
            }
            if (projectId <= 0) projectId = s.currentProject;
            State.Project p = ProjectApi.memberProject(st, s, projectId);
            List<String> mobiles = mobiles(b.get("mobilePhones"));
            JsonElement mgr = b.get("managers");
            JsonArray managers = mgr != null && mgr.isJsonArray() ? mgr.getAsJsonArray() : null;
            if (managers != null && managers.size() != mobiles.size()) {
                throw new Http.Fail("invalid_param", "参数错误: managers");
            }
            for (String m : mobiles) {
                State.User u = st.userByMobile(m);
                if (u != null && p.members.containsKey(u.id)) throw new Http.Fail("already_member", m + " 已是项目成员");
            }
            for (int i = 0; i < mobiles.size(); i++) {
                State.Invitation inv = new State.Invitation();
                inv.projectId = p.id;
                inv.inviterId = s.userId;
                inv.mobile = mobiles.get(i);
                inv.manager = managers != null && managers.get(i).isJsonPrimitive() && managers.get(i).getAsBoolean();
                st.invitations.add(inv);
                System.out.println("[StubServer] invitation SMS to " + inv.mobile + " for project " + p.id
                        + (inv.manager ? " as manager" : ""));
            }
            return Http.Reply.ok();
        });
    }

    /** The normalised numbers of a non-empty array; a business error for a missing, null or malformed one. */
    private static List<String> mobiles(JsonElement e) {
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) {
            throw new Http.Fail("invalid_param", "请填写手机号");
        }
        List<String> list = new ArrayList<>();
        for (JsonElement m : e.getAsJsonArray()) {
            String n = m.isJsonPrimitive() ? State.normalizeMobile(m.getAsString()) : null;
            if (n == null) throw new Http.Fail("invalid_mobile", "请填写正确的手机号");
            list.add(n);
        }
        return list;
    }

    private static boolean isPng(byte[] b) {
        return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }
}
