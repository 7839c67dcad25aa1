/*
 * Holds the app's settings in one instance: the version from the package manager, the language
 * pack lists and session folders loaded from KeyValueDb, and the fixed XMPP server settings.
 * Setters change memory only; the save methods write the current lists as JSON back to KeyValueDb,
 * and load reads them again on the next start. XMPPConnectionManager.login reads the host, port
 * and domain here, and UserManager uses getServerIdByJid to tell other servers' jids apart.
 */
package ak.im.sdk.manager;

import ak.db.KeyValueDb;
import ak.im.AkeyChatService;
import ak.im.module.LanResourceData;
import ak.im.module.LanResourceDiffData;
import ak.im.module.UpdateBean;
import ak.im.module.UserFolderItem;
import android.content.Context;
import android.content.pm.PackageManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The app's settings: its version, its server, language packs, countries and login state. */
public class AppConfigManager {
    private static final String COUNT_SERVER_URL = "https://count.example/";
    /**
     * The KeyValueDb keys under which these values are kept as JSON text.
     */
    private static final String LAN_RESOURCE_KEY = "lan_resource_datas";
    private static final String LAN_RESOURCE_DIFF_KEY = "lan_resource_diff_datas";
    private static final String UPDATE_STRATEGY_KEY = "update_strategy";
    /** The one instance; made when the class is first used, after the app has its context. */
    public static final AppConfigManager instance = new AppConfigManager();

    public static class Server {
        public String enterpriseId = "";
        public String app_secret = "";
        /** The cloud file store the server uses: aliyun, qiniu, seaweedfs or aws. */
        public String cloudFS = "";
    }

    public static class LoginConfig {
        public String uuid = "";
        public String username = "";
    }

    public static class EnterpriseInfo {
        public String enterpriseID = "";
    }

    public static class EnterpriseConfig {
        public EnterpriseInfo currentEnterpriseInfo;
    }

    public LoginConfig mLoginCfg = new LoginConfig();
    /**
     * currentEnterpriseInfo starts null until a caller sets it.
     */
    public EnterpriseConfig mEnterpriseCfg = new EnterpriseConfig();
    private final Server server = new Server();
    private final String version;
    private List<LanResourceData> lanResourceDatas;
    private List<LanResourceDiffData> lanResourceDiffDatas;
    private JSONObject countryBean;
    private String netCheckHtml;

    private AppConfigManager() {
        // This throws IllegalStateException if AkeyChatService.init has not run, which is why
        // AKApplication.onCreate calls init before its first getInstance.
        Context context = AkeyChatService.get();
        String name;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            name = null;
        }
        // The version is never null: a missing package or versionName gives "".
        version = name == null ? "" : name;
        lanResourceDatas = load(LAN_RESOURCE_KEY, LanResourceData.class);
        lanResourceDiffDatas = load(LAN_RESOURCE_DIFF_KEY, LanResourceDiffData.class);
    }

    public static AppConfigManager getInstance() {
        return instance;
    }

    /** Where the update API and the counters are. */
    public static String getCountServerURL() {
        return COUNT_SERVER_URL;
    }

    public String getVersion() {
        return version;
    }

    /** The first three parts of the version, e.g. 1.2.3 of 1.2.3.4. */
    public String getBigVersion() {
        return UpdateManager.Companion.getInstance().getBigVersion(version);
    }

    public Server getServer() {
        return server;
    }

    public LoginConfig getmLoginCfg() {
        return mLoginCfg;
    }

    public EnterpriseConfig getmEnterpriseCfg() {
        return mEnterpriseCfg;
    }

    /** A system property, or "" when it has no value. */
    public String getPropValue(String key) {
        try {
            // SystemProperties is reached by reflection, and get is static, hence the null
            // receiver. Any reflective failure gives "", as does a null result.
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : (String) value;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public List<LanResourceData> getLanResourceDatas() {
        return lanResourceDatas;
    }

    public void setLanResourceDatas(List<LanResourceData> datas) {
        // This stores the list itself, not a copy, and in memory only; it survives a restart only
        // after saveLanResourceData.
        lanResourceDatas = datas;
    }

    public void saveLanResourceData() {
        // The write uses apply, so the new text can be read back at once but reaches disk later.
        KeyValueDb.KV().putString(LAN_RESOURCE_KEY, JSON.toJSONString(lanResourceDatas));
    }

    public List<LanResourceDiffData> getLanResourceDiffDatas() {
        return lanResourceDiffDatas;
    }

    public void setLanResourceDiffDatas(List<LanResourceDiffData> datas) {
        lanResourceDiffDatas = datas;
    }

    public void saveLanResourceDiffData() {
        KeyValueDb.KV().putString(LAN_RESOURCE_DIFF_KEY, JSON.toJSONString(lanResourceDiffDatas));
    }

    /** The country list: each value a list of entries, an entry's second element the calling code. */
    public JSONObject getCountryBean() {
        return countryBean;
    }

    public void setCountryBean(JSONObject countryBean) {
        this.countryBean = countryBean;
    }

    public String getNetCheckHtml() {
        return netCheckHtml;
    }

    public void setNetCheckHtml(String netCheckHtml) {
        this.netCheckHtml = netCheckHtml;
    }

    /** Keeps the update offer that the installer was started for. */
    public void cacheUpdateStrategy(UpdateBean bean) {
        // A null bean stores null, which SharedPreferences treats as removing the key, so the
        // cached offer is cleared.
        KeyValueDb.KV().putString(UPDATE_STRATEGY_KEY, bean == null ? null : JSON.toJSONString(bean));
    }

    /** A download URL's file key (its last path segment) and its host; either may be null. */
    public kotlin.Pair<String, String> getKeyByUrl(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        // A URL whose path ends in /d/abc on host h gives (abc, h). A URL with no path gives a
        // null key, and one with no host gives a null host.
        return new kotlin.Pair<>(uri.getLastPathSegment(), uri.getHost());
    }

    /** The signed-in user's name, or "". */
    public String getUsername() {
        return mLoginCfg.username;
    }

    /** The XMPP resource this device signs in with. */
    public String getResource() {
        return "android";
    }

    /**
     * A key never written ("") gives an empty list, and text that does not parse makes parseArray
     * throw out of the caller. The result is always a new ArrayList, so callers may change it.
     */
    private static <T> List<T> load(String key, Class<T> type) {
        String text = KeyValueDb.KV().getString(key, "");
        List<T> list = text.isEmpty() ? null : JSON.parseArray(text, type);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private final String xmppHost = "localhost";
    /**
     * Host and domain are fixed, while the port can be changed before login reads it.
     */
    private int xmppPort = 5222;
    private final String xmppDomain = "localhost";
    private boolean offServerModel;
    /**
     * The live map is returned, so callers fill it in place.
     */
    private final Map<String, Server> friendServers = new HashMap<>();

    /** The XMPP server: host name, port and domain. */
    public String getXmppHost() {
        return xmppHost;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public void setXmppPort(int xmppPort) {
        this.xmppPort = xmppPort;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    /** In off-server mode the server is out of service, and nothing on it can change. */
    public boolean isOffServerModel() {
        return offServerModel;
    }

    public void setOffServerModel(boolean offServerModel) {
        this.offServerModel = offServerModel;
    }

    /** The servers that this one is connected with, by server id. */
    public Map<String, Server> getFriendServers() {
        return friendServers;
    }

    /** The server id of a jid on another server (its domain); "" for a jid on this one. */
    public String getServerIdByJid(String jid) {
        // Takes what follows the first @, up to any /. u@s2/android gives s2, which differs from
        // the domain and is returned, while u@localhost gives "". A jid without @ is read whole,
        // since indexOf gives -1 and the substring starts at 0.
        String domain = jid.substring(jid.indexOf('@') + 1).split("/")[0];
        return domain.equals(xmppDomain) ? "" : domain;
    }

    private static final String USER_FOLDER_KEY = "user_folders";
    private LinkedHashMap<String, UserFolderItem> userFolderMap;

    /** The session folders by id, in the user's order: the default one (id "") and the user's. */
    public synchronized LinkedHashMap<String, UserFolderItem> getUserFolderMap() {
        // The map is built once, on the first call, from the saved list in its saved order. A
        // repeated folder id keeps its first place but holds the later item. The default folder is
        // added at the end only when the saved list lacks it, so "" is always a key afterwards.
        if (userFolderMap == null) {
            userFolderMap = new LinkedHashMap<>();
            for (UserFolderItem item : load(USER_FOLDER_KEY, UserFolderItem.class)) {
                userFolderMap.put(item.getFolderID(), item);
            }
            if (!userFolderMap.containsKey("")) {
                userFolderMap.put("", new UserFolderItem());
            }
        }
        // This is the live map: callers change it, then call saveUserFolderMap to keep the change.
        return userFolderMap;
    }

    public synchronized void saveUserFolderMap() {
        // Saves the folders as a list in map order. Being synchronized with the getter, a save
        // never sees the map half-built.
        KeyValueDb.KV().putString(USER_FOLDER_KEY, JSON.toJSONString(new ArrayList<>(getUserFolderMap().values())));
    }

    /** Whether the server has bots, so that a folder can take bot chats: a setting in the key-value store. */
    public static boolean isSupportBot() {
        // Gives false when the setting was never stored.
        return KeyValueDb.KV().getBoolean("support_bot", false);
    }
}
