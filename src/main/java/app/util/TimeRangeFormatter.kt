/*
 * Converts a daily time range such as "09:00-18:00", given in a fixed zone offset in milliseconds,
 * to the same instants shown in the device's default time zone. convertTimeRange builds a GMT zone
 * from the offset, places both times on today's date, moves them to the default zone and formats
 * them as HH:mm-HH:mm. Example: offset "28800000" with "09:00-18:00" on a UTC device gives
 * "01:00-10:00". Empty or malformed input returns an empty string.
 */
package app.util

import ak.im.utils.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.math.abs

object TimeRangeFormatter {
    // 时区转换扩展函数
    private fun Calendar.toZone(zone: TimeZone): Calendar {
        // Keeps the same instant; only the zone its fields are read in changes.
        val calendar = Calendar.getInstance(zone)
        calendar.timeInMillis = this.timeInMillis
        return calendar
    }

    // 创建GMT时区
    private fun createGmtZone(offsetMs: Int): TimeZone {
        val absOffsetMs = abs(offsetMs)
        // Example: -19800000 ms is 330 minutes, so hours 5 and minutes 30, giving "GMT-5:30"; zero
        // gives "GMT0:00".
        val minutes = absOffsetMs / 60000
        val hours = minutes / 60
        val remainingMinutes = minutes % 60

        val sb = StringBuilder()
        sb.append("GMT")

        if (offsetMs > 0) {
            sb.append("+")
        } else if (offsetMs < 0) {
            sb.append("-")
        }

        sb.append(String.format("%d:%02d", hours, remainingMinutes))
        val TZ_ID = sb.toString()
        val timeZone = SimpleTimeZone(offsetMs, TZ_ID)
        timeZone.id = TZ_ID
        return timeZone
    }

    // 格式化时间范围（含跨天逻辑）
    private fun formatRange(start: Calendar, end: Calendar): String {
        // 在方法内部创建SimpleDateFormat实例
        val timeFormat = SimpleDateFormat("HH:mm", Locale.US)
        // Formats in the default zone, the same zone convertTimeRange converts to.
        timeFormat.timeZone = TimeZone.getDefault()

        val startStr = timeFormat.format(start.time)
        // An end earlier than the start, or in hour 0, is moved 24 hours later before formatting.
        val endStr = if (end.before(start) || end.get(Calendar.HOUR_OF_DAY) == 0) {
            val nextDayEnd = Calendar.getInstance(end.timeZone).apply {
                timeInMillis = end.timeInMillis + 86400000
            }
            timeFormat.format(nextDayEnd.time)
        } else {
            timeFormat.format(end.time)
        }

        return "$startStr-$endStr"
    }

    // 解析时间字符串（如：09:42）
    private fun parseTimeOfDay(baseDate: Calendar, timeStr: String, zone: TimeZone): Calendar {
        // Expects "H:mm"; a missing minute or non-numeric part throws, which convertTimeRange
        // catches.
        val parts = timeStr.split(":").map { it.toInt() }
        val hour = parts[0]
        val minute = parts[1]

        // Hour and minute are set in zone on baseDate's instant, so the day is baseDate as seen in
        // zone: 00:00 UTC is 08:00 the same date in GMT+8.
        return Calendar.getInstance(zone).apply {
            timeInMillis = baseDate.timeInMillis
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
    }

    // 核心转换函数
    fun convertTimeRange(baseOffset: String, baseTimeRange: String): String {
        Log.i("convertTimeRange","baseOffset:$baseOffset,baseTimeRange:$baseTimeRange")
        if(baseOffset.isEmpty() || baseTimeRange.isEmpty()){
            return ""
        }
        try {
            // 解析输入
            val (startStr, endStr) = baseTimeRange.split("-")
            // Milliseconds east of UTC, the form getTimeZoneOffset produces.
            val offsetMs = baseOffset.toInt()

            // 创建基准时区
            val baseZone = createGmtZone(offsetMs)

            // 创建基准日期（当天 00:00:00 UTC）
            val baseDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // 解析基准时段
            val baseStart = parseTimeOfDay(baseDate, startStr, baseZone)
            val baseEnd = parseTimeOfDay(baseDate, endStr, baseZone)

            // 转换到系统时区
            val systemZone = TimeZone.getDefault()
            val localStart = baseStart.toZone(systemZone)
            val localEnd = baseEnd.toZone(systemZone)

            return formatRange(localStart, localEnd)
        }catch (t:Throwable){
            Log.e("convertTimeRange","error is ${t.message}")
            return ""
        }
    }

    fun getTimeZoneOffset():String{
        // Raw offset in milliseconds, without daylight saving, as a decimal string suited to
        // convertTimeRange's baseOffset.
        return TimeZone.getDefault().rawOffset.toString()
    }
}
