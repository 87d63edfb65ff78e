// Stand-in for the app's server, for tests and the start command: account endpoints (token, login, ticket, SMS code, register, reset).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;

/** /api/account/...: shapes in the comment block of StubServer. */
final class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountApi() {
    }

    static void register(StubServer srv) {
        srv.route("GET", "/api/account/identify/bindToken", req -> {
            String token = State.newId();
            srv.st.bindTokens.add(token);
            return Http.Reply.ok("bind_token", new JsonPrimitive(token));
        });

        srv.route("POST", "/api/account/identify/validate", req -> validate(srv.st, req));

        srv.route("GET", "/api/account/authenticate/appAuth", req -> {
            String ticket = req.q("ticket");
            State.Ticket t = ticket == null ? null : srv.st.tickets.remove(ticket);
            if (t == null || !srv.st.binds.containsKey(t.bindId)) throw new Http.Fail("invalid_ticket", "登录票据无效");
            State.Session s = srv.st.newSession(t.userId);
            Http.Reply r = Http.Reply.ok();
            r.headers.put("Set-Cookie", StubServer.COOKIE + "=" + s.id + "; Path=/");
            return r;
        });

        srv.route("GET", "/api/account/user/smscode", req -> {
            State st = srv.st;
            String mobile = State.normalizeMobile(req.q("mobile"));
            if (mobile == null) throw new Http.Fail("invalid_mobile", "请输入正确格式的手机号");
            String type = req.q("type");
            if (!"signup".equals(type) && !"reset".equals(type)) throw new Http.Fail("invalid_param", "参数错误: type");
            boolean taken = st.userByMobile(mobile) != null;
            if ("signup".equals(type) && taken) throw new Http.Fail("mobile_taken", "该手机号已注册");
            if ("reset".equals(type) && !taken) throw new Http.Fail("mobile_unknown", "该手机号未注册");
            State.Sms sms = new State.Sms();
            sms.code = String.format("%06d", RANDOM.nextInt(1_000_000));
            sms.index = String.valueOf(st.smsCounters.merge(mobile, 1, Integer::sum));
            sms.type = type;
            st.sms.put(mobile, sms);
            System.out.println("[StubServer] SMS to " + mobile + " (" + type + "): code " + sms.code + ", code_index " + sms.index);
            return Http.Reply.ok("code_index", new JsonPrimitive(sms.index));
        });

        srv.route("POST", "/api/account/user/register", req -> {
            State st = srv.st;
            JsonObject b = req.jsonObject();
            String mobile = State.normalizeMobile(str(b, "mobile"));
            if (mobile == null) throw new Http.Fail("invalid_mobile", "请输入正确格式的手机号");
            State.Sms sms = st.sms.get(mobile);
            if (sms == null || !"signup".equals(sms.type) || !sms.code.equals(str(b, "code"))
                    || !sms.index.equals(str(b, "code_index"))) {
                throw new Http.Fail("invalid_code", "验证码错误");
            }
            String name = str(b, "user_name");
            String password = str(b, "password");
            if (name == null || name.trim().isEmpty()) throw new Http.Fail("invalid_param", "请输入姓名");
            if (password == null || password.isEmpty()) throw new Http.Fail("invalid_param", "请输入密码");
            if (b.has("confirm_pwd") && !password.equals(str(b, "confirm_pwd"))) {
                throw new Http.Fail("invalid_param", "两次输入的密码不一致");
            }
            if (st.userByMobile(mobile) != null) throw new Http.Fail("mobile_taken", "该手机号已注册");
            State.User u = new State.User();
            u.id = st.nextUserId++;
            u.mobile = mobile;
            u.password = password;
            u.name = name.trim();
            u.email = str(b, "email");
            st.users.put(u.id, u);
            st.sms.remove(mobile);
            return Http.Reply.ok();
        });

        srv.route("POST", "/api/account/user/resetpassword", req -> {
            State st = srv.st;
            JsonObject b = req.jsonObject();
            String mobile = State.normalizeMobile(str(b, "mobile"));
            State.User u = mobile == null ? null : st.userByMobile(mobile);
            if (u == null) throw new Http.Fail("mobile_unknown", "该手机号未注册");
            State.Sms sms = st.sms.get(mobile);
            if (sms == null || !"reset".equals(sms.type) || !sms.code.equals(str(b, "verifyCode"))) {
                throw new Http.Fail("invalid_code", "验证码错误");
            }
            String password = str(b, "password");
            if (password == null || password.isEmpty()) throw new Http.Fail("invalid_param", "密码不能为空");
            u.password = password;
            st.sms.remove(mobile);
            // A new password ends the old sign-ins: stored bind ids and sessions stop working.
            st.binds.values().removeIf(x -> x.userId == u.id);
            st.sessions.values().removeIf(x -> x.userId == u.id);
            return Http.Reply.ok();
        });
    }

    private static Http.Reply validate(State st, Http.Req req) {
        JsonObject cmd = req.jsonObject();
        JsonElement dataEl = cmd.get("data");
        JsonObject data;
        try {
            data = dataEl != null && dataEl.isJsonPrimitive() ? JsonParser.parseString(dataEl.getAsString()).getAsJsonObject() : dataEl.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Http.Fail("invalid_param", "请求数据格式错误");
        }
        int type;
        try {
            type = cmd.get("validate_type").getAsInt();
        } catch (RuntimeException e) {
            type = 0;
        }
        State.User user;
        String bindId;
        if (type == 60) {
            String token = str(data, "bind_token");
            if (token == null || !st.bindTokens.contains(token)) throw new Http.Fail("invalid_token", "登录令牌无效，请重试");
            String account = str(data, "account");
            user = account == null ? null : st.userByMobile(account);
            if (user == null && account != null) {
                for (State.User u : st.users.values()) {
                    if (account.trim().equalsIgnoreCase(u.email)) user = u;
                }
            }
            if (user == null || !user.password.equals(str(data, "password"))) {
                throw new Http.Fail("invalid_password", "用户名或密码错误");
            }
            State.Bind bind = new State.Bind();
            bind.userId = user.id;
            bind.lastSequence = 1;
            bindId = State.newId();
            st.binds.put(bindId, bind);
        } else if (type == 61) {
            bindId = str(data, "bind_id");
            State.Bind bind = bindId == null ? null : st.binds.get(bindId);
            if (bind == null || !st.users.containsKey(bind.userId)) throw new Http.Fail("invalid_bind", "登录信息已失效，请重新登录");
            long seq;
            try {
                seq = data.get("sequence").getAsLong();
            } catch (RuntimeException e) {
                throw new Http.Fail("invalid_sequence", "登录信息已失效，请重新登录");
            }
            if (seq < bind.lastSequence) throw new Http.Fail("invalid_sequence", "登录信息已失效，请重新登录");
            bind.lastSequence = seq;
            user = st.users.get(bind.userId);
        } else {
            throw new Http.Fail("invalid_param", "不支持的登录方式");
        }

        State.Ticket t = new State.Ticket();
        t.userId = user.id;
        t.bindId = bindId;
        String ticket = State.newId();
        st.tickets.put(ticket, t);

        JsonObject extra = new JsonObject();
        extra.addProperty("email", user.email);
        extra.addProperty("mobile_number", user.mobile);
        extra.addProperty("user_id", user.id);
        extra.addProperty("user_name", user.name);
        JsonObject inner = new JsonObject();
        inner.addProperty("bind_id", bindId);
        inner.addProperty("ticket", ticket);
        inner.addProperty("token_id", State.newId());
        inner.add("extra_data", extra);
        return Http.Reply.ok("data", new JsonPrimitive(Http.GSON.toJson(inner)));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw new Http.Fail("invalid_param", "参数错误: " + key);
        return e.getAsString();
    }
}
