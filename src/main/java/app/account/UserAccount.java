/*
 * Keeps one account's login and profile data in a private SharedPreferences file and its files in
 * a per-user cache directory. Credentials sit under plain keys. Every other value goes through the
 * put and get helpers, which prefix the key with the current username and a colon, so changing the
 * username changes the whole visible data set. Profile fields, server config (under config:) and
 * DailyCounter's per-day counts are all stored this way. Each instance reads the credentials once,
 * when it is constructed.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import app.model.JsonItem;
import app.model.SearchFilter;
import app.model.UserInfo;

import util.DateFormatter;
import util.FileUtils;
import util.StringUtils;
import util.Logger;

import com.meta.chat.app.MsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class UserAccount {

    Context context;

    SharedPreferences prefs;

    File userDir;

    private String username;
    private String password;

    public UserAccount(Context context) {
        this.context = context;
        // The preference file is named after the package plus .Account and is shared by every
        // instance; missing credentials default to empty strings.
        prefs = context.getSharedPreferences(context.getPackageName()
                + ".Account", Context.MODE_PRIVATE);
        if (prefs != null) {
            username = prefs.getString("username", "");
            password = prefs.getString("password", "");
        }
    }

    public SearchFilter newSearchFilter() {
        return new SearchFilter(this);
    }

    /**
     * The directory is fixed from the username at the first call and created if absent; a later
     * setUsername does not move it.
     */
    public File getUserDir() {
        if (userDir == null) {
            userDir = new File(new File(MsApplication.getCachePath()),
                    username);
            if (!userDir.exists()) userDir.mkdirs();
        }
        return userDir;
    }

    public Boolean hasUsername() {
        return (!StringUtils.isEmpty(username));
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is the first five characters of the name, so a name shorter than five
     * characters throws. Both values are committed at once, and later helper reads and writes use
     * the new prefix.
     */
    public void setUsername(String username) {
        this.username = username;
        this.password = username.substring(0, 5);
        saveCredentials();
    }

    /**
     * The name comes from the IMSI, or else the device ID, with the same five-character password
     * rule; unlike setUsername, nothing is written to preferences.
     */
    public void restoreLogin() {
        DeviceInfo deviceInfo = new DeviceInfo(context);
        String name = deviceInfo.getImsi();

        if (StringUtils.isEmpty(name)) {
            name = deviceInfo.getDeviceId();
        }
        username = name;
        password = name.substring(0, 5);
    }

    // SharedPreferences functions

    public void saveCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        // commit writes to disk before returning.
        editor.commit();
    }

    public void clearCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("username");
        editor.remove("password");
        editor.commit();
    }

    /**
     * Stored under the current username's prefix. A non-empty counter object in the user data
     * replaces today's counts as a whole.
     */
    public void saveUserInfo(UserInfo user) {
        putString("name", user.getName());
        putInt("userid", user.getUserId());
        putInt("groupid", user.getGroupId());
        putInt("balance", user.getBalance());
        putInt("prostate", user.getProstate());

        putString("alum", user.getString("alum"));
        putInt("sex", user.getSex());
        putString("hascard", user.getString("hascard"));
        putString("isvip", user.getString("isvip"));

        JsonItem counter = user.getCounter();
        if (counter != null && counter.getValues().size() > 0) {
            // Set new counter
            new DailyCounter().setCounts(counter);
        }
    }

    public UserInfo loadUserInfo() {
        // Rebuilt from preferences on every call, with defaults for unset fields: sex 384, hascard
        // and isvip false, and ids and balance 0.
        UserInfo user = new UserInfo("");
        user.put("name", getString("name", ""));
        user.put("userid", getInt("userid", 0));
        user.put("groupid",
                getInt("groupid", 0));
        user.put("balance", getInt("balance", 0));
        user.put("username", username);
        user.put("prostate", getInt("prostate", 0));

        user.put("alum", getString("alum", ""));
        user.put("sex", getInt("sex", 384));
        user.put("hascard", getString("hascard", "false"));
        user.put("isvip", getString("isvip", "false"));

        return user;
    }

    /**
     * Each key is stored as config:key, so for username abc the key limit lands under
     * abc:config:limit. An exception stops the loop but keeps the keys already written.
     */
    public void saveConfig(JsonItem config) {
        try {
            for (String key : config.getValues().keySet()) {
                Logger.info("config", "key:" + key + " Value:"
                        + config.getString(key));
                putString("config:" + key, config.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getConfig(String key) {
        return getString("config:" + key, "");
    }

    public DailyCounter getCounter() {
        return new DailyCounter();
    }

    /**
     * Read from the file U plus username in the user directory; createFromPath yields null when
     * that file cannot be decoded.
     */
    public Drawable getAvatar() {
        return loadDrawable("U" + username);
    }

    public void saveFile(File srcFile, String fileName) {
        File targetFile = new File(getUserDir(), fileName);
        FileUtils.copyFile(srcFile, targetFile, true);
    }

    public void deleteFile(String name) {
        File file = new File(getUserDir(), name);
        if (file.exists() & file.isFile()) file.delete();
    }

    /**
     * Any existing file is deleted first and the stream creates it again; write errors are
     * ignored.
     */
    public void saveDrawable(Drawable drawable, String name) {
        File file = new File(getUserDir(), name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else file.delete();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(DateFormatter.toBytes(drawable));
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }
    }

    public Drawable loadDrawable(String name) {
        File file = new File(getUserDir(), name);
        return Drawable.createFromPath(file.getAbsolutePath());
    }

    public InputStream openFileStream(String name) {
        if (name != null)
            try {
                File file = new File(getUserDir(), name);
                return new FileInputStream(file);
            } catch (Exception e) {
            }
        return null;
    }

    /**
     * Writes to the shared images cache folder, not the user directory, under an encoded name
     * built from U plus username and the field name.
     */
    public void saveImage(byte[] data, String fieldName) {
        String filename = UserInfo.buildKeyUrl("U" + username, fieldName);
        filename = DateFormatter.encodeName(filename);

        File file = new File(MsApplication.getCachePath()
                + "/images/", filename);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.error("xx", e.toString());
            }
        } else
            file.delete();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
                fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public void putString(String key, String value) {
        this.prefs.edit().putString(this.username + ":" + key, value)
                .commit();
    }

    /**
     * A stored value of another type makes SharedPreferences throw, and these getters return the
     * default instead.
     */
    public String getString(String key, String defaultValue) {
        String str = "";
        try {
            str = this.prefs.getString(this.username + ":" + key,
                    defaultValue);
        } catch (Exception e) {
            str = defaultValue;
        }
        return str;
    }

    public void putInt(String key, int i) {
        this.prefs.edit().putInt(this.username + ":" + key, i)
                .commit();
    }

    public int getInt(String key, int defaultValue) {
        int i = 0;
        try {
            i = this.prefs.getInt(this.username + ":" + key, defaultValue);
        } catch (Exception e) {
            i = defaultValue;
        }
        return i;
    }

    public void putBoolean(String key, boolean b) {
        this.prefs.edit().putBoolean(this.username + ":" + key, b)
                .commit();
    }

    public void putLong(String key, long i) {
        this.prefs.edit().putLong(this.username + ":" + key, i)
                .commit();
    }

    public long getLong(String key, long defaultValue) {
        long i = 0L;
        try {
            i = this.prefs.getLong(this.username + ":" + key, defaultValue);
        } catch (Exception e) {
            i = defaultValue;
        }
        return i;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean bool = false;
        try {
            bool = this.prefs.getBoolean(this.username + ":" + key,
                    defaultValue);
        } catch (Exception e) {
            bool = defaultValue;
        }
        return bool;
    }

    public void removeKey(String key) {
        this.prefs.edit().remove(this.username + ":" + key).commit();
    }

    /**
     * Per-day usage counts for the current user, persisted as a JSON string together with the day
     * they belong to.
     */
    public class DailyCounter {

        JsonItem counts;
        /**
         * The day is fixed as yyyyMMdd when the counter is created; a counter kept past midnight
         * goes on writing under the old day.
         */
        String date = DateFormatter.format(
                System.currentTimeMillis(), "yyyyMMdd");

        public DailyCounter() {
            // Stored counts are used only when they carry today's date. Otherwise counting
            // restarts from an empty object, and the stale counts are overwritten on the next
            // persist.
            if (getString("count-key", "").equals(date)) {
                counts = new JsonItem(getString("count-value", "{}"));
            } else {
                // New day, re-count
                counts = new JsonItem("{}");
            }
        }

        private void persist() {
            Map<String, String> map = counts.getValues();

            // Writes every value as a JSON string, so chat 3 and meet 1 give an object like
            // {"chat":"3","meet":"1"}.
            String temp = "{";
            for (String key : map.keySet()) {
                if (temp.length() > 1) {
                    temp += ",";
                }
                temp += "\"" + key + "\":\"" + map.get(key) + "\"";
            }
            temp += "}";

            putString("count-value", temp);
            putString("count-key", date);
        }

        public int getCount(String key) {
            int r = counts.getInt(key);
            // A negative value counts as 0, so quota checks always compare a non-negative count.
            if (r < 0) {
                r = 0;
            }
            return r;
        }

        public void setCount(String key, int count) {

            counts.put(key, count);
            persist();
        }

        /**
         * Replaces every key, dropping counts missing from newCounts, and stamps the result with
         * this counter's day.
         */
        public void setCounts(JsonItem newCounts) {
            counts = newCounts;
            persist();
        }

    }

}
