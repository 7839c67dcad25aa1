/*
 * Wraps a class that can't be instantiated and whose only member is an enum of folder filter
 * kinds. Declaration order fixes each constant's ordinal.
 */
package com.asim.protobuf;

/** The app's protocol model; here the kinds of chat a session folder can include or exclude. */
public final class Akeychat {
    private Akeychat() {
    }

    public enum FolderFilterType {
        FolderFilterTypeSingleChat,
        FolderFilterTypeGroupChat,
        FolderFilterTypeBotChat,
        FolderFilterTypeNoPush,
        FolderFilterTypeReaded
    }
}
