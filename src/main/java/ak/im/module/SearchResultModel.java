/*
 * The display name is set once by the constructor and never changed; subclasses such as
 * MSearchResultModel add their own fields.
 */
package ak.im.module;

/** A search result, sorted by its display name. */
public class SearchResultModel {
    private final String displayName;

    public SearchResultModel(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
