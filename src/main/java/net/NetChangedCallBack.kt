/*
 * Single-method callback, called with no arguments when connectivity changes.
 */
package net

/** Told when the network changes; registered with CallBackManager or NetChangeNotifier. */
interface NetChangedCallBack {
    fun onChange()
}
