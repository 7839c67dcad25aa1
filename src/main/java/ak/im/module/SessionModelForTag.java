/*
 * One item of a selection list: a session id and name fixed at construction, plus a tick and a
 * title mark that the list changes as the user works. A new item starts unticked, with showTitle
 * 0.
 */
package ak.im.module;

/** A chat or a filter type offered to a session folder, with its tick and the title it heads. */
public class SessionModelForTag {
    private final String sessionId;
    private final String name;
    private boolean check;
    /** 0 heads nothing, 1 heads the filter types, 2 heads the chats. */
    private int showTitle;

    public SessionModelForTag(String sessionId, String name) {
        this.sessionId = sessionId;
        this.name = name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(int showTitle) {
        this.showTitle = showTitle;
    }
}
