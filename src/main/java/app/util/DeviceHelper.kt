/*
 * Sorts the device into a vendor label, using manufacturer, brand, a build display id property and
 * the board name. That label picks which system property describes the ROM and which
 * vendor-specific permission check runs. getButtonValue turns a rule number into a status code,
 * and toSet and goToOpen open the matching settings screens. goToOpen builds its Intent from a
 * JSON description and falls back to the app-details screen on any failure. Nothing is cached
 * between calls, so getPhoneType, and any property reads it triggers, run again each time it is
 * called.
 */
package app.util

import ak.im.R
import ak.im.utils.ResourceUtils
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import com.alibaba.fastjson.JSON
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.util.Locale
import java.util.Properties

class DeviceHelper {
    companion object {

        /**
         * Reads the build display id and returns true only when its lowercased value contains
         * "flyme". Below API 26 it reads the id from build.prop. If that gives nothing, it calls
         * SystemProperties.get through reflection. A failed reflective lookup returns false.
         */
        private fun isFlymeRom(): Boolean {
            //获取魅族系统操作版本标识符
            val sversion = "ro.build.display.id"
            // Stays null when neither source gives a value, which leads to the final false.
            var line: String? = null
            //获取手机的properties
            val prop = Properties()
            // build.prop is only read below API 26
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                try {
                    val input = FileInputStream(File(Environment.getRootDirectory(), "build.prop"))
                    // A failed load is only printed and leaves prop empty, so the reflective
                    // lookup below takes over.
                    prop.load(input)
                    input.close()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            try {
                var clazz: Class<*>
                // Hidden platform class; if it or its get method cannot be found, the outer catch
                // returns false.
                clazz = Class.forName("android.os.SystemProperties")
                val get = clazz.getDeclaredMethod("get", String::class.java)
                // The build.prop value wins; reflection is tried only when it is null.
                line = prop.getProperty(sversion)
                if (line == null) {
                    try {
                        // Invoked with a null receiver because SystemProperties.get is static.
                        line = get.invoke(null, sversion) as String
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                if (line != null && line.isNotEmpty()) {
                    // ROOT locale keeps the lowercasing independent of the user's language, so
                    // "FLYME" and "Flyme" both match.
                    line = line.lowercase(Locale.ROOT)
                }
                //line contains flyme
                if (line != null && line.isNotEmpty() && line.contains("flyme")) {
                    return true
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                return false
            }
            return false
        }

        /**
         * Exact, case-sensitive match of Build.BOARD against four names, which is why lower and
         * upper case forms are both listed; "mx2" or "Mx" do not match.
         */
        private fun isMeizuBoard(): Boolean {
            //通过板型判断魅族手机
            val device = Build.BOARD
            if (device == null) {
                return false
            } else {
                val meizuBoards = arrayOf("m9", "M9", "mx", "MX")
                // The range 0..3 must cover every index of meizuBoards; adding a name needs the
                // bound raised.
                for (i in 0..3) {
                    if (device == meizuBoards[i]) {
                        return true
                    }
                }
                return false
            }
        }
        /**
         * Checks run in order and the first match wins. "xiaomi" needs an exact manufacturer
         * match, while the other labels match substrings of the brand. For example, brand "honor"
         * gives "huawei" and brand "realme" gives "oppo". The property and board checks run only
         * when nothing earlier matched. Any other device returns its lowercased manufacturer
         * unchanged, for example "samsung".
         */
        fun getPhoneType():String{
            var manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
            val brand = Build.BRAND.lowercase(Locale.getDefault())
            var acceptName=manufacturer
            if(manufacturer.lowercase(Locale.getDefault())=="xiaomi") {
                acceptName = "xiaomi";
            } else if (brand.contains("huawei") || brand.contains("honor")) {
                acceptName = "huawei";
            } else if (brand.contains("vivo") || brand.contains("bbk")) {
                acceptName = "vivo";
            } else if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
                acceptName = "oppo";
            } else if (isFlymeRom() || isMeizuBoard()) {
                acceptName = "meizu";
            }
            return acceptName;
        }

        /**
         * Returns "propName***value" so callers can tell which property answered as well as its
         * value. If hw_sc.build.platform.version is empty on a "huawei" device, the result is
         * "ro.build.version.emui***" plus the EMUI value. getButtonValue tests only that prefix.
         */
        fun getRom():String {
            var result:String
            var propName: String
            var value: String
            when (getPhoneType()) {
                "huawei" -> {
                    propName = "hw_sc.build.platform.version"
                    value = getPropValue(propName)
                    // Second property is tried only when the first is empty, and propName changes
                    // with it, so the returned prefix names the property actually used.
                    if (TextUtils.isEmpty(value)) {
                        propName = "ro.build.version.emui"
                        value = getPropValue(propName)
                    }
                    result = "" + propName + "***" + value
                }
                "xiaomi" -> {
                    propName = "ro.miui.ui.version.name"
                    value = getPropValue(propName)
                    result = "" + propName + "***" + value
                }
                "vivo" -> {
                    propName = "ro.vivo.os.version"
                    value = getPropValue(propName)
                    result = "" + propName + "***" + value
                }
                "oppo" -> {
                    propName = "ro.build.version.opporom"
                    value = getPropValue(propName)
                    // Same fallback pattern: the second property name replaces the first when the
                    // first yields an empty value.
                    if (TextUtils.isEmpty(value)) {
                        propName = "ro.build.version.oplusrom"
                        value = getPropValue(propName)
                    }
                    result = "" + propName + "***" + value
                }
                "meizu" -> {
                    propName = "ro.build.display.id"
                    value = getPropValue(propName)
                    result = "" + propName + "***" + value
                }
                else -> {
                    // Labels with no vendor property of their own report the Android release
                    // property.
                    propName = "ro.build.version.release"
                    value = getPropValue(propName)
                    result = "" + propName + "***" + value
                }
            }

            return result
        }

        /**
         * Runs the getprop command and returns the first line of its output. An empty string is
         * returned when starting the process or reading its output throws. Every caller in this
         * class treats empty as "not set".
         */
        fun getPropValue(key: String): String {
            var process: Process? = null
            var bufferedReader: BufferedReader? = null
            var value = ""
            try {
                process = Runtime.getRuntime().exec("getprop $key")
                bufferedReader = BufferedReader(InputStreamReader(process!!.inputStream), 1024)
                value = bufferedReader.readLine()
                bufferedReader.close()
            } catch (ignored: Throwable) {
            } finally {
                try {
                    // Closes the reader again when an exception skipped the close in the try
                    // block; errors from closing are ignored.
                    bufferedReader?.close();
                } catch (e: Throwable) {
                }
            }
            return value
        }
        fun getOem(context: Context):String {
            return context.packageName
        }
        /**
         * Only the language code is checked, so every Chinese locale, whatever its region, becomes
         * "zh-CN". Other codes such as "en" pass through unchanged.
         */
        fun getLanguage():String {
            var language = Locale.getDefault().language
            when (language) {
                "zh" -> {
                    language = "zh-CN"
                }

            }
            return language
        }
        fun getAndroidVersion():String {
            return android.os.Build.VERSION.RELEASE
        }
        /**
         * Each rule branch is independent. Rule 6 opens notification settings, rule 5 opens the
         * overlay permission screen, rule 3 opens battery optimization, and rule 8 passes value to
         * deal. It returns "" on success or when the rule matches nothing. It returns a localized
         * message when the device or API level cannot serve the request.
         */
        fun toSet ( rule :Int,value:Int,context :Context ,deal: (Int) -> Unit):String
        {
            if(rule==6)
            {
                val intent = Intent().apply {
                    // Package and uid are put under both extra key styles, so settings screens
                    // reading either form get them.
                    action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    putExtra("app_package", context.packageName)
                    putExtra("app_uid", context.applicationInfo.uid)
                    putExtra("android.provider.extra.APP_PACKAGE",                            context.packageName );
                }
                // Not wrapped in a try, so a failure to start propagates; from goToOpen that
                // reaches its app-details fallback.
                context.startActivity(intent)
            }
            if(rule==5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                            // Overlay settings exist from API 23; a device without the screen gets
                            // the "cannot support" message instead.
                            context.startActivity( Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + context.packageName)));
                        } catch ( e : Exception) {
                            e.printStackTrace();
                            return ResourceUtils.getString(context, R.string.sorry_device_cannot_support)
                        }
                    }
                }
            if(rule==3){
                // Below API 23 nothing is opened and the caller only receives the explanatory
                // message.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return ResourceUtils.getString(context, R.string.android_m_can_use_only)
                }else{
                    try {
                        checkBatteryOptimizations(context)
                    } catch (e:Exception){
                            e.printStackTrace();
                            return ResourceUtils.getString(context, R.string.sorry_device_cannot_support)
                        }
                    }
                }
            if(rule==8){
                deal.invoke(value)
            }
            return "";
        }
        /**
         * Returns -1 when no check applies. Vendor app-op checks return the raw mode from checkOp,
         * or -1 if reflection fails. The vendor provider check returns its currentstate, or 1 on
         * failure. Rules 3, 5 and 6 overwrite any earlier value with 0 when granted and 1
         * otherwise. For rule 8 no branch assigns dispatchCode, so f receives -1.
         */
        fun getButtonValue(rule:Int,context: Context,f: (Int) -> Unit):Int {
            var dispatchCode = -1
            val phoneType = getPhoneType()
            //xiaomi
            if ("xiaomi" == phoneType) {
                when (rule) {
                    1 -> {	//自启动
                        dispatchCode = checkOp(context, 10008)
                    }

                    2 -> {	//后台弹出界面
                        dispatchCode = checkOp(context, 10021)
                    }

                    7 -> {	//锁屏页面显示
                        dispatchCode = checkOp(context, 10020)
                    }

                    else -> {
                    }
                }
            } else if ("vivo" == phoneType) {    //vivo
                when (rule) {
                    1 -> {	//自启动  确保应用开机后能随系统自动启动或被其他应用唤醒
                        dispatchCode =
                            getVivoBgStartPermissionStatus(context, "bg_start_up_apps")
                    }

                    7 -> {	//锁屏显示
                        dispatchCode = getVivoBgStartPermissionStatus(
                            context,
                            "control_locked_screen_action"
                        )
                    }

                    2 -> {	//允许后台弹出界面
                        dispatchCode =
                            getVivoBgStartPermissionStatus(context, "start_bg_activity")
                    }

                    else -> {
                    }
                }
            } else {
                // getRom runs getprop for every rule on these devices before rule is compared. A
                // "huawei" device whose hw_sc property is empty reports the emui prefix, so this
                // check is skipped and -1 remains.
                if (getRom().startsWith("hw_sc.build.platform.version") && rule == 2) {	//根据rom类型决定是否检查
                    dispatchCode = checkOpForHm(context)

                }
            }
            if (3 == rule) {//检查电池优化白名单
                //0 to open
                dispatchCode = if (isIgnoringBatteryOptimizations(context)) 0 else 1
            }
            if (5 == rule) {//检测浮窗
                dispatchCode = if (ownFloatWindowPermission(context)) 0 else 1
            }
            if (6 == rule) {//检查通知
                dispatchCode = if (isAllowSendNotification(context)) 0 else 1
            }
            if(8==rule)
            {
                f.invoke(dispatchCode)
            }
            return dispatchCode
        }

        /**
         * Recognized JSON keys are "ComponentName" (an object with "ComponentName_pkg" and
         * "ComponentName_cls"), "action", "extra_pkg" (the extra name that receives the package
         * name), "extra_list", "rule" and "value". When "rule" is present, the built Intent is
         * never started, toSet handles the request, and its message is dropped.
         */
        fun goToOpen ( json :String,context :Context, f: (Int) -> Unit ) {
            try
            {
                val jsonObject= JSON.parseObject(json);
                var  intent= Intent();
                if ( jsonObject.containsKey( "ComponentName") ) {
                        intent.component =  ComponentName(jsonObject.getJSONObject("ComponentName").get( "ComponentName_pkg" ) as String, jsonObject.getJSONObject("ComponentName").get("ComponentName_cls") as String)
                }

                if ( jsonObject.containsKey("action")) {
                    intent.action = jsonObject.getString("action") as String;
                }

                if ( jsonObject.containsKey("extra_pkg") ) {
                    intent.putExtra(jsonObject.getString("extra_pkg") as String, context.packageName);
                }

                // Errors while reading extra_list are caught here, so extras added before the
                // failure stay and the Intent is still used.
                try {
                    if ( jsonObject.containsKey("extra_list")) {
                        var extraJo = jsonObject.getJSONObject("extra_list");

                        for (key in extraJo.keys) {
                            var value = extraJo.get(key) as String?;
                            // This key is not added as an extra; its value must be a decimal
                            // string and is added as Intent flags.
                            if ("key_need_flags" == key) {
                                intent.addFlags( Integer.parseInt( value!!));
                                continue;
                            }
                            // Placeholder values are substituted: "value_need_id" becomes the app
                            // uid as text, "value_need_pg" the package name, "value_need_name" the
                            // app name; other strings pass through unchanged.
                            when (value) {
                                "value_need_id" -> {
                                    value = "" + context.applicationInfo.uid;
                                }
                                "value_need_pg" -> {
                                    value = context.packageName;
                                }
                                "value_need_name" -> {
                                    value = ResourceUtils.getString(context, R.string.app_name);
                                }
                            }
                            intent.putExtra(key, value);
                        }

                    }
                } catch (e:Throwable) {
                    e.printStackTrace();
                }
                if (jsonObject.containsKey("rule")) {
                    var value = -1;
                    if (jsonObject.containsKey("value")) {
                        // A non-integer "value" or "rule" fails the cast and lands in the outer
                        // catch, which opens app details instead.
                        value = jsonObject.get("value") as Int
                    }
                    toSet(jsonObject.get("rule") as Int, value, context, f);
                } else {
                    context.startActivity(intent);
                }
            } catch (e:Throwable ) {
                // NEW_TASK lets this fallback start even when context is not an Activity.
                val intent =  Intent().apply{
                    addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK);
                    action = "android.settings.APPLICATION_DETAILS_SETTINGS";
                    data = Uri.fromParts("package", context.packageName, null);
                }
                context.startActivity(intent);
            }
        }

        /**
         * Queries the vendor content provider whose path is the action name, filtered by this
         * package, and reads "currentstate" from the first row. A null cursor fails the !! check,
         * and an empty result fails getInt. These and any other Exception give 1.
         */
        fun getVivoBgStartPermissionStatus( context: Context, action:String ):Int {
            val uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/${action}")
            var status: Int

            try {
                val cr: Cursor = context.getContentResolver().query(uri, null, "pkgname = ?", arrayOf( context.packageName), null)!!;
                // use closes the cursor even when reading the column throws.
                status = cr.use {
                    cr.moveToFirst();
                    cr.getInt(cr.getColumnIndex("currentstate"));
                }
            } catch ( e: Exception ) {
                e.printStackTrace();
                status = 1;
            }
            return status;
        }
        /**
         * Calls the vendor AppOpsManagerEx.checkHwOpNoThrow through reflection. A mode of 0 or
         * below is returned as is, any positive mode becomes 1, and reflection failure gives -1.
         * For example, mode 0 returns 0 and mode 3 returns 1.
         */
        fun checkOpForHm( context:Context):Int {
            var result = 1;

            try  {
                val mAppOpsManagerExClass = Class.forName("com.huawei.android.app.AppOpsManagerEx");
                val method = mAppOpsManagerExClass.getDeclaredMethod("checkHwOpNoThrow", AppOpsManager::class.java, Int::class.java, Int::class.java, String::class.java);
                val mAppOpsManagerEx = mAppOpsManagerExClass.newInstance();
                val  systemService =   (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager);
                // Outside a binder transaction getCallingUid returns this process's own uid, so
                // the check is for this app.
                val mode = method.invoke(mAppOpsManagerEx, systemService, 100000, Binder.getCallingUid(), context.packageName) as Int;
                if (mode <= 0) {
                    result = mode;
                }
            } catch ( e: Exception) {
                result = -1;
            }
            return result;
        }

        /**
         * When the app is already exempt, only the general optimization list can be shown.
         * Otherwise the per-package request screen opens with a package URI. Exceptions from
         * startActivity reach toSet, which turns them into the "cannot support" message.
         */
        fun checkBatteryOptimizations( context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val intent =  Intent();
                val packageName = context.packageName;
                if (isIgnoringBatteryOptimizations( context)) {
                    intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
                } else {
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
                    intent.data = Uri.parse("package:$packageName");
                }
                context.startActivity(intent);
            }
        }
        fun isIgnoringBatteryOptimizations( context:Context ):Boolean {
            var isIgnoring = false
            // Below API 23 this stays false, so getButtonValue rule 3 reports 1 there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val packageName = context.packageName;
                 val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager;
                isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
            }
            return isIgnoring;
        }

        fun ownFloatWindowPermission( context : Context ) :Boolean
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.canDrawOverlays(context )
            }
            // Below API 23 the overlay permission is treated as granted, giving 0 for rule 5.
            return true;
        }
        /**
         * Calls the hidden int-op overload of checkOpNoThrow through reflection and returns its
         * mode. -1 means the method could not be found or invoked.
         */
        fun checkOp( context:Context, op:Int) :Int {
            val manager =  context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager;
            return try  {
                val appOpsClass = AppOpsManager::class.java
                var method: Method =  appOpsClass.getDeclaredMethod( "checkOpNoThrow", Int::class.java, Int::class.java, String::class.java);
                method.isAccessible = true
                return method.invoke(manager, op, Binder.getCallingUid(), context.packageName) as Int
            } catch ( e : Throwable) {
                return -1;
            }
        }

        fun isAllowSendNotification (context : Context ):Boolean
        {
            // Reports the app-level notification switch; getButtonValue maps true to 0.
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }


    }
}
