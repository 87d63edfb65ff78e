// Stand-in for xUtils 2 (not served by any registry): a CookieStore kept in SharedPreferences so the session survives a restart, written from this app's calls.
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookies are keyed by name alone: adding a cookie replaces the one with the same name, and an
 * expired cookie removes it. Every change rewrites the whole set, stored as one JSON array.
 */
public class PreferencesCookieStore implements CookieStore {

    private static final String PREFS_NAME = "CookiePrefsFile";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();
    private final Gson gson = new Gson();

    public PreferencesCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_COOKIES, null);
        if (json != null) {
            try {
                List<StoredCookie> stored = gson.fromJson(json, new TypeToken<List<StoredCookie>>() {
                }.getType());
                if (stored != null) {
                    for (StoredCookie s : stored) {
                        Cookie cookie = s.toCookie();
                        if (cookie.getName() != null && !cookie.isExpired(new Date())) {
                            cookies.put(cookie.getName(), cookie);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // an unreadable entry is dropped with the rest
                cookies.clear();
            }
        }
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie == null || cookie.getName() == null) return;
        if (cookie.isExpired(new Date())) {
            cookies.remove(cookie.getName());
        } else {
            cookies.put(cookie.getName(), StoredCookie.from(cookie).toCookie());
        }
        save();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = false;
        Iterator<Cookie> it = cookies.values().iterator();
        while (it.hasNext()) {
            if (it.next().isExpired(date)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) save();
        return removed;
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
        save();
    }

    private void save() {
        List<StoredCookie> stored = new ArrayList<>();
        for (Cookie cookie : cookies.values()) {
            stored.add(StoredCookie.from(cookie));
        }
        prefs.edit().putString(KEY_COOKIES, gson.toJson(stored)).commit();
    }

    /** The plain fields of one cookie, as written to the preferences file. */
    private static final class StoredCookie {
        String name;
        String value;
        String domain;
        String path;
        Long expiry;
        int version;
        boolean secure;

        /**
         * Unlike the xUtils store, whose saved form also keeps the cookie's comment, this copy
         * leaves the comment out. addCookie passes every cookie through from and then toCookie, so
         * the comment is lost at once, not only after a restart.
         */
        static StoredCookie from(Cookie cookie) {
            StoredCookie s = new StoredCookie();
            s.name = cookie.getName();
            s.value = cookie.getValue();
            s.domain = cookie.getDomain();
            s.path = cookie.getPath();
            s.expiry = cookie.getExpiryDate() == null ? null : cookie.getExpiryDate().getTime();
            s.version = cookie.getVersion();
            s.secure = cookie.isSecure();
            return s;
        }

        Cookie toCookie() {
            BasicClientCookie cookie = new BasicClientCookie(name, value);
            cookie.setDomain(domain);
            cookie.setPath(path);
            cookie.setExpiryDate(expiry == null ? null : new Date(expiry));
            cookie.setVersion(version);
            cookie.setSecure(secure);
            return cookie;
        }
    }
}
