/*
 * Runs every session folder screen in one activity by swapping a fragment into the content view,
 * while the fragments read and change the state this activity keeps. show records the screen type
 * and picks the fragment. The list and tick screens fill tagList, the create and edit screens keep
 * a draft in currentInput, includeList and excludeList, and the chooser screens read and replace
 * one of those lists. Folders live in AppConfigManager's map, which each save changes in place and
 * then persists. Leaving the list for create or edit clears the draft, while going to a chooser
 * and back keeps it.
 */
package ak.im.ui.activity;

import ak.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatHisBean;
import ak.im.module.SessionModelForTag;
import ak.im.module.UserFolderItem;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.fragment.ChooseSessionForTagFragment;
import ak.im.ui.fragment.CreateUserFolderFragment;
import ak.im.ui.fragment.ManagerSessionTagFragment;
import ak.im.utils.StringResUtils;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import com.asim.protobuf.Akeychat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The session folder screens, switched by a type: 1 ticks the folders of one chat (extra
 * "sessionId"), 2 manages the folders (the default), 3 creates one, 4 edits one (extra "folderId"),
 * 5 and 6 choose the included and excluded chats of a new folder, 7 and 8 those of an edited one.
 */
public class UserFolderBaseActivity extends ActivitySupport {
    /**
     * Indexed by a FolderFilterType's ordinal in initSessionModelForTag, so these five names must
     * stay in the enum's order.
     */
    private static final int[] FILTER_NAMES = {R.string.lng_session_folder_filter_single,
            R.string.lng_session_folder_filter_group, R.string.lng_session_folder_filter_bot,
            R.string.lng_session_folder_filter_nopush, R.string.lng_session_folder_filter_readed};
    /**
     * The folders the list and tick screens show; getTagList hands out this same list, so it is
     * only ever refilled, never replaced.
     */
    private final List<UserFolderItem> tagList = new ArrayList<>();
    /**
     * The draft's included chats, shared by the create or edit screen and the choosers 5 and 7;
     * saveFolder turns them into ids.
     */
    private final List<SessionModelForTag> includeList = new ArrayList<>();
    /**
     * The draft's excluded chats, used by the choosers 6 and 8 and by every other type chosenList
     * is given.
     */
    private final List<SessionModelForTag> excludeList = new ArrayList<>();
    /**
     * The type the activity was opened with; after a save, saveFolder goes back to the list only
     * when this is 2.
     */
    private int startType;
    /**
     * The screen shown now; changeToCreateFragment, initManagerSessionData, initFolderData and
     * choseData all branch on it.
     */
    private int currentType;
    private String folderId;
    private String sessionId;
    /**
     * The draft folder name, empty for a new folder until the create screen sets it.
     */
    private String currentInput = "";
    /**
     * Set once the edited folder is loaded, so coming back from a chooser to the edit screen
     * doesn't reload over the chats just chosen.
     */
    private boolean folderDataLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens keep their state here, not in the saved state, so a re-created one starts over.
        super.onCreate(null);
        // Without a type extra the folder list (2) is shown.
        startType = getIntent().getIntExtra("type", 2);
        folderId = getIntent().getStringExtra("folderId");
        sessionId = getIntent().getStringExtra("sessionId");
        show(startType);
    }

    private void show(int type) {
        currentType = type;
        // Types 2 and below get the list fragment, 3 and 4 the create fragment, and 5 and above
        // the chooser.
        Fragment fragment = type <= 2 ? new ManagerSessionTagFragment()
                : type <= 4 ? new CreateUserFolderFragment() : new ChooseSessionForTagFragment();
        // Replacing keeps a single screen in the content view, and commitAllowingStateLoss lets
        // the swap go through even after the state was saved.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    /** Shows the create (3) or edit (4) screen; coming from the folder list, it starts empty. */
    public void changeToCreateFragment(int type) {
        // Only a move from the list screens (1 or 2) resets the draft; returning from a chooser (5
        // to 8) keeps the typed name and the chosen chats.
        if (currentType < 3) {
            // Clearing the flag lets initFolderData load the next edited folder afresh.
            folderDataLoaded = false;
            currentInput = "";
            includeList.clear();
            excludeList.clear();
        }
        show(type);
    }

    public void changeChoseFragment(int type) {
        show(type);
    }

    public int getCurrentType() {
        return currentType;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public List<UserFolderItem> getTagList() {
        return tagList;
    }

    public String getCurrentInput() {
        return currentInput;
    }

    public void setCurrentInput(String currentInput) {
        this.currentInput = currentInput;
    }

    public List<SessionModelForTag> getIncludeList() {
        return includeList;
    }

    public List<SessionModelForTag> getExcludeList() {
        return excludeList;
    }

    /** The folders to list; to tick a chat's folders, the user's only, each ticked if it holds the chat. */
    public void initManagerSessionData() {
        List<UserFolderItem> items = new ArrayList<>();
        for (UserFolderItem item : AppConfigManager.getInstance().getUserFolderMap().values()) {
            // On the tick screen (1) a folder whose id is empty is left out; on other screens
            // every folder is listed, in the map's order.
            if (currentType != 1 || !item.getFolderID().isEmpty()) {
                // Marks whether the folder's include list holds sessionId; this is the ticked
                // state the tick screen starts with and changeBelong later reads.
                item.setBelong(item.getInclude().contains(sessionId));
                items.add(item);
            }
        }
        tagList.clear();
        tagList.addAll(items);
    }

    /** Loads the edited folder's name and chats, once for each time the edit screen is opened. */
    public void initFolderData() {
        UserFolderItem item = AppConfigManager.getInstance().getUserFolderMap().get(folderId);
        // Does nothing on a second call for the same opening, on a screen other than edit (4), or
        // when folderId is no longer in the map.
        if (folderDataLoaded || currentType != 4 || item == null) {
            return;
        }
        folderDataLoaded = true;
        currentInput = item.getName();
        // Ids that resolve to no model are dropped, so the draft can hold fewer chats than the
        // saved folder.
        fillModels(includeList, item.getInclude());
        fillModels(excludeList, item.getExclude());
    }

    private void fillModels(List<SessionModelForTag> models, List<String> ids) {
        models.clear();
        for (String id : ids) {
            SessionModelForTag model = initSessionModelForTag(id);
            if (model != null) {
                models.add(model);
            }
        }
    }

    /** The chats chosen so far for the list the chooser shows. */
    public List<SessionModelForTag> choseData() {
        return chosenList(currentType);
    }

    /** Takes the chooser's chats as the included (type 5 or 7) or excluded chats. */
    public void freshData(List<SessionModelForTag> chosen, int type) {
        // The chooser's result replaces the chosen list as a whole, so an empty result clears it.
        List<SessionModelForTag> target = chosenList(type);
        target.clear();
        target.addAll(chosen);
    }

    /** The included chats for the chooser types 5 and 7, else the excluded ones. */
    private List<SessionModelForTag> chosenList(int type) {
        // For example, 7 gives includeList and 8 gives excludeList; every type other than 5 and 7
        // falls through to excludeList.
        return type == 5 || type == 7 ? includeList : excludeList;
    }

    /** The model of a filter type's name or of a session id; null for an unknown session. */
    public SessionModelForTag initSessionModelForTag(String id) {
        // An id equal to a FolderFilterType name is a filter, not a chat, and takes its display
        // name from FILTER_NAMES at the enum's ordinal.
        for (Akeychat.FolderFilterType filter : Akeychat.FolderFilterType.values()) {
            if (filter.name().equals(id)) {
                return new SessionModelForTag(id, StringResUtils.INSTANCE.getStrByResId(FILTER_NAMES[filter.ordinal()]));
            }
        }
        // Otherwise only chats in the recent-session list can be found: each is mapped to its
        // session and matched on the session id.
        for (ChatHisBean chat : SessionManager.getInstance().getRecentSession()) {
            AKSessionBean session = SessionManager.getInstance().getAKSession(chat.getWith());
            if (session != null && session.getSessionId().equals(id)) {
                return new SessionModelForTag(id, session.getName());
            }
        }
        return null;
    }

    /** Saves which folders hold the chat, as ticked, and closes. */
    public void changeBelong() {
        // Removing first means a ticked folder that already held the chat still ends with one
        // copy, and an unticked folder loses it.
        for (UserFolderItem item : tagList) {
            item.getInclude().remove(sessionId);
            if (item.isBelong()) {
                item.getInclude().add(sessionId);
            }
        }
        AppConfigManager.getInstance().saveUserFolderMap();
        finish();
    }

    /** Saves the folders in the order of the list, and closes. */
    public void orderUserFolder(List<UserFolderItem> list) {
        Map<String, UserFolderItem> map = AppConfigManager.getInstance().getUserFolderMap();
        // Listed ids come first, in list order; putAll then appends the folders the list lacks,
        // and re-putting a listed key keeps its place. For example, the list [B, A] and the map
        // {A, B, C} give {B, A, C}.
        Map<String, UserFolderItem> ordered = new LinkedHashMap<>();
        for (UserFolderItem item : list) {
            ordered.put(item.getFolderID(), item);
        }
        ordered.putAll(map);
        // The shared map is emptied and refilled in the new order rather than swapped for another
        // map.
        map.clear();
        map.putAll(ordered);
        AppConfigManager.getInstance().saveUserFolderMap();
        finish();
    }

    public void createUserFolder() {
        UserFolderItem item = new UserFolderItem();
        // A random UUID becomes the new folder's id, and the folder goes into the map before
        // saveFolder so the save includes it.
        item.setFolderID(UUID.randomUUID().toString());
        AppConfigManager.getInstance().getUserFolderMap().put(item.getFolderID(), item);
        saveFolder(item);
    }

    public void editeUserFolder() {
        // When folderId is no longer in the map, nothing is saved and the screen stays open.
        UserFolderItem item = AppConfigManager.getInstance().getUserFolderMap().get(folderId);
        if (item != null) {
            saveFolder(item);
        }
    }

    private void saveFolder(UserFolderItem item) {
        // The name and both id lists replace the folder's own, so a chat dropped in a chooser
        // leaves the folder.
        item.setName(currentInput);
        item.setInclude(ids(includeList));
        item.setExclude(ids(excludeList));
        AppConfigManager.getInstance().saveUserFolderMap();
        // Opened at the list, the user goes back to it; opened straight at create or edit, the
        // activity closes.
        if (startType == 2) {
            show(2);
        } else {
            finish();
        }
    }

    private static List<String> ids(List<SessionModelForTag> models) {
        List<String> ids = new ArrayList<>();
        for (SessionModelForTag model : models) {
            ids.add(model.getSessionId());
        }
        return ids;
    }

    /** Deletes the folder that AkeyChatUtils.showDeleteUserFolderDialog confirmed, and lists the rest. */
    public void deleteUserFolder(String id) {
        AppConfigManager.getInstance().getUserFolderMap().remove(id);
        AppConfigManager.getInstance().saveUserFolderMap();
        // The list is redrawn only when the list fragment is what the content view shows.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof ManagerSessionTagFragment) {
            ((ManagerSessionTagFragment) fragment).refreshData();
        }
    }
}
