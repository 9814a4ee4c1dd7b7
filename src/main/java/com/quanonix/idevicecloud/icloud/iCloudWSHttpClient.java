/*
 * Gives one account access to its iCloud web services over HTTP: contact lists and photos,
 * calendar lists and event details, and media lists. login posts the password to the login URL and
 * keeps the "dsid" and "token" from the JSON answer. Each list call first calls login and builds
 * its URL or JSON request from those two values through iCloudConfig. The photo download skips
 * login. All requests go through execute, which accepts only status 200, and the answer bytes are
 * parsed as UTF-8 JSON.
 */
package com.quanonix.idevicecloud.icloud;

import com.quanonix.idevicecloud.common.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;

/**
 * The iCloud web services of an account (contacts, calendars, photos and videos), for the iCloud
 * Sync Device and the iOS 9 devices. It signs in on its first call; failures give null.
 */
public class iCloudWSHttpClient {
    private static final String TAG = "iCloudWSHttpClient";

    /**
     * One client carries every request of this object, so the sign-in and the later calls share
     * it.
     */
    private final DefaultHttpClient mClient = MyHttpClient.newInstance();
    private final String mUsername;
    private final String mPassword;
    /**
     * Stays null until a sign-in succeeds; login uses it as the signed-in flag, so a failed
     * sign-in is tried again on the next call.
     */
    private String mDsid;
    private String mToken;

    public iCloudWSHttpClient(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    /** The body of an answer 200, else null. */
    private byte[] execute(HttpUriRequest request) {
        try {
            HttpResponse response = mClient.execute(request);
            // The body is read before the status is checked, so the entity is consumed even for a
            // non-200 answer, which in HttpClient 4 frees the connection for the next request. A
            // 2xx other than 200, such as 204, still gives null.
            byte[] body = EntityUtils.toByteArray(response.getEntity());
            return response.getStatusLine().getStatusCode() == 200 ? body : null;
        } catch (Exception e) {
            // Any exception, such as a missing entity or a network error, is logged with the
            // request URI.
            Logger.e(TAG, request.getURI() + ": " + e);
            return null;
        }
    }

    /**
     * The StringEntity constructor that takes a charset declares an encoding exception, hence the
     * throws.
     */
    private static HttpPost post(String url, String body) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, "UTF-8"));
        return post;
    }

    /**
     * Makes a request only while mDsid is null, so after one success every call returns true at
     * once. A null password is sent as an empty body. A non-200 answer, unparsable JSON or a
     * missing "dsid" key leaves mDsid null and returns false.
     */
    private boolean login() {
        if (mDsid == null) {
            try {
                byte[] body = execute(post(iCloudConfig.getiCloudWSLoginUrl(mUsername), mPassword == null ? "" : mPassword));
                if (body != null) {
                    JSONObject session = new JSONObject(new String(body, "UTF-8"));
                    mDsid = session.getString("dsid");
                    mToken = session.getString("token");
                }
            } catch (Exception e) {
                Logger.e(TAG, "login " + e);
            }
        }
        return mDsid != null;
    }

    private JSONObject getJson(String url) {
        try {
            byte[] body = execute(new HttpGet(url));
            // A body that is not a JSON object throws, is logged and gives null.
            return body == null ? null : new JSONObject(new String(body, "UTF-8"));
        } catch (Exception e) {
            Logger.e(TAG, url + ": " + e);
            return null;
        }
    }

    public JSONObject getStartupiCloudWSContactList() {
        return login() ? getJson(iCloudConfig.getiCloudWSStartupContactListUrl(mDsid, mToken)) : null;
    }

    public JSONObject getAlliCloudWSContactList(String prefToken, String syncToken) {
        return login() ? getJson(iCloudConfig.getiCloudWSAllContactListUrl(mDsid, mToken, prefToken, syncToken)) : null;
    }

    /** Saves a contact's photo; false when it cannot be had. */
    public boolean getiCloudWSContactPhoto(String url, String destFile) {
        // The URL is used as given. The result is true only when a 200 body was received and fully
        // written, because a write failure resets body to null.
        byte[] body = null;
        try {
            body = execute(new HttpGet(url));
            if (body != null) {
                try (FileOutputStream out = new FileOutputStream(destFile)) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "photo " + e);
            body = null;
        }
        return body != null;
    }

    public JSONObject getStartupiCloudWSCalendarList() {
        return login() ? getJson(iCloudConfig.getiCloudWSStartupCalendarListUrl(mDsid, mToken, "", "", "1970-01-01")) : null;
    }

    /** id is "pGuid/guid" of the event, put into the path of the detail URL. */
    public JSONObject getiCloudWSCalendarDetail(String id) {
        if (!login()) {
            return null;
        }
        // The id goes between the path and the first '?': "base?q=1" with id "p/g" becomes
        // "base/p/g?q=1". The id is not encoded, so its '/' adds a path segment. The detail URL
        // must contain a '?'.
        String url = iCloudConfig.getiCloudWSCalendarDetailUrl(mDsid, mToken, "", "");
        int query = url.indexOf('?');
        return getJson(url.substring(0, query) + "/" + id + url.substring(query));
    }

    public JSONObject getStartupiCloudWSMediaList() {
        try {
            if (login()) {
                // Unlike the contact and calendar calls, the session is sent in a JSON body posted
                // to a fixed URL.
                JSONObject request = new JSONObject().put("dsid", mDsid).put("token", mToken);
                byte[] body = execute(post(iCloudConfig.getiCloudWSStartupMediaListUrl(), request.toString()));
                return body == null ? null : new JSONObject(new String(body, "UTF-8"));
            }
        } catch (Exception e) {
            Logger.e(TAG, "media startup " + e);
        }
        return null;
    }

    public JSONArray getAlliCloudWSMediaList(String syncToken) {
        try {
            if (login()) {
                // The dsid goes in the URL and only the token and syncToken go in the body.
                // org.json's put drops a key whose value is null, so a null syncToken sends no
                // such key.
                JSONObject request = new JSONObject().put("token", mToken).put("syncToken", syncToken);
                byte[] body = execute(post(iCloudConfig.getiCloudWSAllMediaListUrl(mDsid), request.toString()));
                return body == null ? null : new JSONArray(new String(body, "UTF-8"));
            }
        } catch (Exception e) {
            Logger.e(TAG, "media list " + e);
        }
        return null;
    }
}
