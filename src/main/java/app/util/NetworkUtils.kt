/*
 * Provides static network helpers: one trims a URL to its scheme and host, one asks the XMPP
 * connection manager whether its link is usable, and one asks Android's connectivity service
 * whether any physical network is available, rejecting a missing active network before scanning
 * every known one.
 */
package app.util

import ak.im.AkeyChatService
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.Log

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build

object NetworkUtils {
    private val TAG = "NetWorkUtils"

    @JvmStatic
    fun getHttpBasUrl(url: String): String {
        var tempUrl = url
        var protocol = ""
        var i: Int
        if (tempUrl.indexOf("://").also { i = it } != -1) {
            protocol = tempUrl.substring(0, (i + 3))
            tempUrl = tempUrl.substring((i + 3))
        }
        if (protocol.isEmpty())
            protocol = "http://"
        var j: Int
        if (tempUrl.indexOf("/").also { j = it } != -1)
            tempUrl = tempUrl.substring(0, (j + 1))
        Log.d(TAG, protocol + tempUrl)
        return protocol + tempUrl
    }

    @JvmStatic
    fun isNetWorkAvailable(): Boolean {
        return XMPPConnectionManager.getInstance().isEffective
    }

    @JvmStatic
    fun isNetWorkAvailableInPhysical(): Boolean {
        val ctx = AkeyChatService.get()
        // Without the connectivity service no check can run, so the link is reported as down.
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager == null) {
            Log.w(TAG, "connectivity mgr is null some error")
            return false
        }
        val wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i(TAG, "check restrict 1 is not restrict 2 restrict other app except white list 3 is restrict all app")
            Log.i(
                TAG, "check restrict :" +
                        when (connectivityManager.restrictBackgroundStatus) {
                            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> " not restrict"
                            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> " restrict all app"
                            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "restrict other app except apps in white list"
                            else -> " other"
                        } + "(" + connectivityManager.restrictBackgroundStatus + ")"
            )
        }
        val wifiinfo = wifiManager?.connectionInfo
        // Five buckets give a level in 0..4, or -1 when there is no Wi-Fi connection info.
        val l = if (wifiinfo == null) {
            -1
        } else {
            WifiManager.calculateSignalLevel(wifiinfo.rssi, 5)
        }
        val networks = connectivityManager.allNetworks

        // A missing or unavailable active network ends the check with false; an exception here is
        // only printed, and the scan below still runs.
        try {
            val networkInfo = connectivityManager.activeNetworkInfo
            //有可能是null
            if (networkInfo == null || !networkInfo.isAvailable) {
                Log.i(TAG, "networkInfo is null or $networkInfo")
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val nt = ArrayList<Network>()

        for (network in networks) {
            if (network == null)
                continue
            nt.add(network)

        }

        for (nit in nt) {
            val networkInfo1 = connectivityManager.getNetworkInfo(nit)
            val ntn = connectivityManager.getNetworkCapabilities(nit)

        }

        // Returns true for the first network whose info reports available; networks without info
        // are skipped.
        for (network in networks) {
            val networkInfo = connectivityManager.getNetworkInfo(network) ?: continue

            if (networkInfo.isAvailable) {
                Log.i(TAG, "network is ok,level-L")
                return true
            }
        }
        return false
    }
}
