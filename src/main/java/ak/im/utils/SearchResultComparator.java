/*
 * Orders search results by a rule chosen from the type given at construction. Types 1, 3, 10, 19
 * and 23 sort by display name ignoring case, and type 5 sorts by timestamp string with the largest
 * first. Any other type compares every pair as equal, so a stable sort keeps the input order.
 */
package ak.im.utils;

import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;

import java.util.Comparator;

public class SearchResultComparator implements Comparator<SearchResultModel> {
    private int mType;

    public SearchResultComparator(int type) {
        mType = type;
    }

    @Override
    public int compare(SearchResultModel searchResultModel1, SearchResultModel searchResultModel2) {
        int result = 0;

        switch (mType) {
            case 1:
            case 3:
            case 10:
            case 19:
            case 23:
                result = searchResultModel1.getDisplayName().compareToIgnoreCase(searchResultModel2.getDisplayName());
                break;
            case 5:
                // Type 5 assumes both models are MSearchResultModel; any other subclass throws
                // ClassCastException here.
                MSearchResultModel mSearchResultModel1 = (MSearchResultModel) searchResultModel1;
                MSearchResultModel mSearchResultModel2 = (MSearchResultModel) searchResultModel2;

                // Negating the string comparison reverses it, so a larger timestamp string sorts
                // earlier.
                result = -mSearchResultModel1.getmTimeStamp().compareToIgnoreCase(mSearchResultModel2.getmTimeStamp());
                break;
            default:
                break;
        }

        return result;
    }
}
