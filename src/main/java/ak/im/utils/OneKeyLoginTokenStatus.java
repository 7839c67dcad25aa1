/*
 * Lists four status constants and exposes them as a Kotlin EnumEntries list built once from
 * values(), so Kotlin callers can use entries as with a Kotlin enum.
 */
package ak.im.utils;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OneKeyLoginTokenStatus {
    START_AUTH_PAGE_SUCCESS, ENV_CHECK_SUCCESS, SUCCESS, OTHER;

    @NotNull
    public static EnumEntries<OneKeyLoginTokenStatus> getEntries() {
        return entries;
    }

    private static final EnumEntries<OneKeyLoginTokenStatus> entries = EnumEntriesKt.enumEntries(values());
}
