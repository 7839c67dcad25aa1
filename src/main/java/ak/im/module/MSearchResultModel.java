/*
 * Adds a time stamp to the display name of SearchResultModel; the stamp is kept as the string
 * given and never changed.
 */
package ak.im.module;

/** A message search result, sorted by its time stamp. */
public class MSearchResultModel extends SearchResultModel {
    private final String mTimeStamp;

    public MSearchResultModel(String displayName, String timeStamp) {
        super(displayName);
        mTimeStamp = timeStamp;
    }

    public String getmTimeStamp() {
        return mTimeStamp;
    }
}
