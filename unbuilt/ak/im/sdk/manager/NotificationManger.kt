/*
 * Turns notification rows and NotificationBean objects into list pages, titles and notify
 * decisions for friend, group and complaint events. A single lazily built instance pages through
 * notification rows in the local im_msg_his table, and queryNotificationListWithRx wraps that
 * query in an RxJava Observable. For each bean, setNotificationMoreInfo and
 * parseNotificationBean2Hint first call handleStrangerUser to swap jids for user names and look
 * those users up. They then compare requester, receiver and operator with the current user's name
 * to decide whether to notify and which localized text to build. The cached notificationWith
 * string and notificationChatMsg live on the shared instance.
 */
package ak.im.sdk.manager

import ak.im.R
import ak.im.AppContext
import ak.im.module.ChatMessage
import ak.im.module.NotificationBean
import ak.im.module.User
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import p.UserUtils
import android.text.TextUtils
import io.reactivex.Observable

/**
 * The private constructor leaves InstanceHolder as the only creator, so the one object is built
 * when the lazy instance property first touches InstanceHolder.
 */
class NotificationManger private constructor() {
    private object InstanceHolder {
        internal val INSTANCE = NotificationManger()
    }

    companion object {
        private const val TAG = "NotificationManger"

        /**
         * All access goes through this single instance, so the cached notificationWith value and
         * notificationChatMsg are shared app-wide.
         */
        val instance : NotificationManger by lazy { InstanceHolder.INSTANCE }
    }


    /**
     * An empty string here means not yet built. The notificationWith getter fills it on the first
     * read.
     */
    private var notificationWithValue: String = ""
    /**
     * No method in this class reads or writes this. It sits on the singleton so other callers can
     * share one message through it.
     */
    var notificationChatMsg: ChatMessage? = null

    /**
     * Reads are not synchronized. Two threads that hit the first read together each build the
     * string from the same config and assign it.
     */
    val notificationWith: String
        get() {
            if (notificationWithValue.isEmpty())
                // This is built on first use from the server's XMPP domain and kept for the life
                // of the singleton. A later domain change is not picked up.
                notificationWithValue = "notification_friendsandmucrooms@notification." + AppConfigManager.getInstance().server.xmppDomain
            return notificationWithValue
        }

    /**
     * This maps the list type to a type prefix, adds that prefix as a filter on notification rows
     * that are not hidden, and returns one page sorted newest first. For example,
     * "type_notification_fragment_group" with 0 and 20 returns up to 20 of the newest rows whose
     * type starts with "friendsandmucrooms_notification.mucroom". A null result or any exception
     * yields an empty list, never null.
     */
    private fun queryNotificationList(leftLimit: Int, rightLimit: Int, notificationListType: String): List<ChatMessage> {
        var sqlFilterType = ""
        // Only these three keys narrow the query. Any other string, including an empty one, falls
        // to else and leaves sqlFilterType empty.
        when (notificationListType) {
            "type_notification_fragment_friend" -> {
                sqlFilterType = "friendsandmucrooms_notification.friend"
                Log.d(TAG, "sqlFilterType is $sqlFilterType")
            }
            "type_notification_fragment_group" -> {
                sqlFilterType = "friendsandmucrooms_notification.mucroom"
                Log.d(TAG, "sqlFilterType is $sqlFilterType")
            }
            "type_notification_fragment_complaint" -> {
                sqlFilterType = "friendsandmucrooms_notification.complain"
                Log.d(TAG, "sqlFilterType is $sqlFilterType")
            }
            else -> {
                Log.d(TAG, "sqlFilterType is All")
            }
        }
        // The trailing % makes this a prefix match. "friendsandmucrooms_notification.friend"
        // therefore also selects friend_request, friend_deleted and the other friend subtypes.
        val sqlFilter = " AND type LIKE \"$sqlFilterType%\" "
        // The list is replaced only after the query returns, so the catch path returns this empty
        // list.
        var list: List<ChatMessage> = ArrayList()
        val sb = StringBuilder()
        try {
            // The outer "SELECT * from(" is closed by the ")" appended together with the LIMIT
            // clause. The two appends must change together or the SQL will not parse.
            sb.append("SELECT * from(" + "SELECT * FROM ").append("im_msg_his")
                    .append(" WHERE ").append("chatType = \"session_type_notification\" ")
                .append(" AND status!=\"hide\" ")
            // An unknown list type leaves sqlFilterType empty, so notifications of every type are
            // listed.
            if (!sqlFilterType.isEmpty()) {
                sb.append(sqlFilter)
                Log.d(TAG, "sqlFilter is $sqlFilter")
            }
            // SQLite reads "LIMIT ?, ?" as offset then row count, so leftLimit is how many rows to
            // skip and rightLimit is how many to return. For example, 20 and 20 return rows 21 to
            // 40, newest first.
            sb.append(" ORDER BY timestamp DESC  LIMIT ? , ? )")
            Log.i(TAG, "query approval notification sql:$sb")
            val start = System.currentTimeMillis()
            // SQLite treats a negative row count as no limit, so clamping to 0 makes a negative
            // rightLimit return no rows instead of the whole table.
            val rightLimit = if (rightLimit < 0) 0 else rightLimit
            // The offset and count are passed as string bind arguments, filling the two "?" in the
            // LIMIT clause in that order.
            var msgListTmp: List<ChatMessage>? = MessageManager.getInstance().queryForList(
                    MessageManager.getInstance().chatMessageRowMapper, sb.toString(), arrayOf("" + leftLimit, "" + rightLimit))
            // A null from queryForList is replaced so callers can iterate without a null check.
            if (msgListTmp == null) msgListTmp = ArrayList()
            list = msgListTmp
            val end = System.currentTimeMillis()
            Log.d(TAG, "sql is $sb")
            Log.w(TAG, "query time diff:" + (end - start) + ",count:" + list.size + ",left limit:" + leftLimit + ",right limit:" + rightLimit)
        } catch (ep: Exception) {
            Log.e(TAG, "query message list excp")
            ep.printStackTrace()
        }

        return list
    }

    /**
     * This returns true for null, empty and any name containing "_".
     */
    fun checkName(name: String?): Boolean {
        return if (name == null || name.isEmpty()) {
            true
        } else name.contains("_")
    }

    /**
     * 根据通知类型获取系统通知标题
     *
     * @param notificationType
     * @return
     */
    fun getSystemNoticeTile(notificationType: String): String {
        // This is a prefix match, so every friend or mucroom subtype gets its group title.
        // Complain and anything else get the default hint.
        return when {
            // This is an ordered when, but the two prefixes cannot both match, so the order does
            // not change the result.
            notificationType.startsWith("friendsandmucrooms_notification.friend") -> {
                ResourceUtils.getString(AppContext.getResource(),R.string.friend_notify)
            }
            notificationType.startsWith("friendsandmucrooms_notification.mucroom") -> {
                ResourceUtils.getString(AppContext.getResource(),R.string.group_notify)
            }
            else -> {
                Log.e(TAG, "unKnow notification type : $notificationType")
                ResourceUtils.getString(AppContext.getResource(),R.string.notification_default_hint)
            }
        }
    }

    /**
     * 处理notificationBean中的陌生人
     */
    fun handleStrangerUser(notificationBean: NotificationBean) {
        // Both parseNotificationBean2Hint and setNotificationMoreInfo call this first, so every
        // later name comparison with the current user uses the names it sets. The method writes
        // receiver and requester back into the bean, which the caller sees.
        val receiverJid = notificationBean.receiverJid
        val requesterJid = notificationBean.requesterJid
        val config = AppConfigManager.getInstance()
        val manager = UserManager.getInstance()
        // The bean's receiver is replaced only when its jid resolves to a server id. Otherwise the
        // name already in the bean is kept.
        if (!TextUtils.isEmpty(receiverJid)) {
            if (!TextUtils.isEmpty(config.getServerIdByJid(receiverJid))) {
                val receiver = manager.getUserNameByJid(receiverJid)
                notificationBean.receiver = receiver
            }
        }
        if (!TextUtils.isEmpty(requesterJid)) {
            if (!TextUtils.isEmpty(config.getServerIdByJid(requesterJid))) {
                val requester = manager.getUserNameByJid(requesterJid)
                notificationBean.requester = requester
            }
        }
        // These are read after the replacement above, so the lookups below use the resolved names
        // rather than the names the bean arrived with.
        val requester = notificationBean.requester
        val receiver = notificationBean.receiver
        val operator = notificationBean.operator
        notificationBean.remoteUser
        // Names that are empty or contain "_" are never looked up here, because checkName returns
        // true for them.
        if (!checkName(requester)) {
            manager.getUserInfoByName(requester, true, false)
        }
        if (!checkName(operator)) {
            manager.getUserInfoByName(operator, true, false)
        }
        if (!checkName(receiver)) {
            manager.getUserInfoByName(receiver, true, false)
        }
    }

    /**
     * This returns true only for a non-empty operator that equals the current user's name exactly,
     * including case.
     */
    fun isOperator(operator: String): Boolean {
        if (TextUtils.isEmpty(operator)) {
            Log.d(TAG, "operator is empty")
            return false
        }
        // An empty name never counts as me, because the check above returns false first.
        return if (UserManager.getInstance().userMe.name == operator) {
            true
        } else false

    }

    /**
     * This works the same way as isOperator, applied to the receiver name.
     */
    fun isReceiver(receiver: String): Boolean {
        if (TextUtils.isEmpty(receiver)) {
            Log.d(TAG, "receiver is empty")
            return false
        }
        return if (UserManager.getInstance().userMe.name == receiver) {
            true
        } else false

    }

    /**
     * This works the same way as isOperator, applied to the requester name.
     */
    fun isRequester(requester: String): Boolean {
        if (TextUtils.isEmpty(requester)) {
            Log.d(TAG, "requester is empty")
            return false
        }
        return if (UserManager.getInstance().userMe.name == requester) {
            true
        } else false

    }

    /**
     * 解析NotificationBean到提示内容
     *
     * @param notificationBean
     * @param notificationType
     * @param isAddNoticePrefix 是否需要加上通知的前缀
     * @return
     */
    fun parseNotificationBean2Hint(notificationBean: NotificationBean, notificationType: String, isAddNoticePrefix: Boolean = false): String {
        //拿到请求者、操作者、接受者的user类
        handleStrangerUser(notificationBean)
        // Each of these is null when UserManager has no match for the name, for example when the
        // name is empty. The branches below fall back to the bean's raw name string in that case.
        var requester: User? = UserManager.getInstance().getUserInfoByName(notificationBean.requester, false, false)
        var operator: User? = UserManager.getInstance().getUserInfoByName(notificationBean.operator, false, false)
        var receiver: User? = UserManager.getInstance().getUserInfoByName(notificationBean.receiver, false, false)
        val groupNickName = notificationBean.groupNickName
        // This goes through the shared instance, which is this same object, and so uses the names
        // handleStrangerUser just wrote.
        val isReceiver = NotificationManger.instance.isReceiver(notificationBean.receiver)
        val isRequester = NotificationManger.instance.isRequester(notificationBean.requester)
        // Unlike isOperator, this direct comparison has no empty check before it, so it is true
        // whenever the two strings are equal.
        val isOperatorIsMe = notificationBean.operator == UserManager.getInstance().userMe.name
        if (isReceiver && requester == null && notificationBean.remoteUser != null) {
            requester = User()
            requester.nickName = notificationBean.remoteUser!!.nick
            requester.akeyId = notificationBean.remoteUser!!.akeyid
        }
        if (isRequester && receiver == null && notificationBean.remoteUser != null) {
            receiver = User()
            receiver.nickName = notificationBean.remoteUser!!.nick
            receiver.akeyId = notificationBean.remoteUser!!.akeyid
        }
        var title = ""
        when (notificationType) {
            "friendsandmucrooms_notification.friend_request" -> when {
                isRequester && receiver != null -> title = ResourceUtils.getString(AppContext.getResource(),R.string.notification_hint_friend_request_requester, UserUtils.getUserDisplayNameWithoutOrgGroup(receiver))
                isRequester && receiver == null -> title = ResourceUtils.getString(AppContext.getResource(),R.string.notification_hint_friend_request_requester, notificationBean.receiver)
                isReceiver && requester != null -> title = ResourceUtils.getString(AppContext.getResource(),R.string.notification_hint_friend_request_receiver, UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
                isReceiver && requester == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_hint_friend_request_receiver, notificationBean.requester)
            }
            "friendsandmucrooms_notification.friend_request_forbidden" -> title = ResourceUtils.getString(AppContext.getResource(),R.string.forbidden_add_friend)
            "friendsandmucrooms_notification.friend_request_accepted" -> when {
                isRequester && receiver != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_accepted_requester, UserUtils.getUserDisplayNameWithoutOrgGroup(receiver))
                isRequester && receiver == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_accepted_requester, notificationBean.receiver)
                isReceiver && requester != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_accepted_receiver, UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
                isReceiver && requester == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_accepted_receiver, notificationBean.requester)
            }
            "friendsandmucrooms_notification.friend_request_rejected" -> when {
                isRequester && receiver != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_rejected_requester, UserUtils.getUserDisplayNameWithoutOrgGroup(receiver))
                isRequester && receiver == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_rejected_requester, notificationBean.receiver)
                isReceiver && requester != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_rejected_receiver, UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
                isReceiver && requester == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_friend_request_rejected_receiver, notificationBean.requester)
            }
            "friendsandmucrooms_notification.friend_deleted" -> {
                if (isReceiver && requester != null) {
                    title = ResourceUtils.getString(AppContext.getResource(),
                            R.string.notification_friend_deleted_receiver, UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
                } else if (isReceiver && requester == null) {
                    title = ResourceUtils.getString(AppContext.getResource(),
                            R.string.notification_friend_deleted_receiver, notificationBean.requester)
                } else if (isRequester) {
                    Log.e(TAG, "please check data, notification_friend_deleted_requester should not have notification")
                }
            }
            "friendsandmucrooms_notification.mucroom_request" -> when {
                isRequester -> title = ResourceUtils.getString(AppContext.getResource(), R.string.notification_mucroom_request_requester, groupNickName)
                requester != null -> title = ResourceUtils.getString(AppContext.getResource(),
                            R.string.notification_mucroom_request_receiver, UserUtils.getUserDisplayNameWithoutOrgGroup(requester), groupNickName)
            }
            "friendsandmucrooms_notification.mucroom_request_rejected" -> when {
                isRequester && operator != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_rejected_requester, UserUtils.getUserDisplayNameWithoutOrgGroup(operator))
                isRequester && operator == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_rejected_requester, notificationBean.operator)
                isOperatorIsMe && requester != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_accepted_rejected_me, UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
                isOperatorIsMe && requester == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_accepted_rejected_me, notificationBean.requester)
                // When a third party acted, both users must be known locally. Otherwise the title
                // stays empty.
                requester != null && operator != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_accepted_rejected_other
                        , UserUtils.getUserDisplayNameWithoutOrgGroup(operator), UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
            }
            "friendsandmucrooms_notification.mucroom_request_accepted" -> when {
                // There is no branch for me as operator with an unknown requester, so that case
                // leaves the title empty, unlike the rejected case above.
                isRequester && operator != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_accepted_requester, UserUtils.getUserDisplayNameWithoutOrgGroup(operator))
                isRequester && operator == null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_accepted_requester, notificationBean.operator)
                isOperatorIsMe && requester != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_accepted_receiver_me, UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
                requester != null && operator != null -> title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_request_accepted_receiver_other
                        , UserUtils.getUserDisplayNameWithoutOrgGroup(operator), UserUtils.getUserDisplayNameWithoutOrgGroup(requester))
            }
            "friendsandmucrooms_notification.mucroom_quit" -> {
                // Only a "kick" exit produces text. Any other exitGroupType leaves the title
                // empty.
                if (notificationBean.exitGroupType == "kick") {
                    title = ResourceUtils.getString(AppContext.getResource(),
                            R.string.notification_mucroom_quit_receiver, groupNickName)
                } else {
                    Log.e(TAG, "please check data, type value " + notificationBean.exitGroupType + " should not be here")
                }
            }
            "friendsandmucrooms_notification.mucroom_destroyed" -> {
                // The group nickname comes straight from the bean, so this text does not depend on
                // any local user lookup.
                title = ResourceUtils.getString(AppContext.getResource(),
                        R.string.notification_mucroom_destroyed_receiver, groupNickName)
            }
            "friendsandmucrooms_notification.complain" -> {
                var value: String
                // Only target_type "user" takes the user path. Any other value, including null, is
                // treated as a group target.
                if ("user" == notificationBean.target_type) {
                    // A user target falls back in order: the local nickname, then the bean's
                    // receiver name, then target_username if the result is still empty.
                    value = if (receiver != null) receiver.nickName else notificationBean.receiver
                    if (value.isEmpty())
                        value = notificationBean.target_username
                } else {
                    // A group target uses the local group nickname. It falls back to
                    // target_mucroom when the group is unknown or its nickname is empty.
                    val group = GroupManager.getInstance().getGroupBySimpleName(notificationBean.target_mucroom)
                    // Example: with no local group, value is target_mucroom. With a known group
                    // whose nickName is "", the fallback on the next line also ends at
                    // target_mucroom.
                    value = if (group == null)
                        notificationBean.target_mucroom
                    else
                        group.nickName
                    if (value.isEmpty())
                        value = notificationBean.target_mucroom
                }
                // Only content_type "added" names the target. Every other content type appends the
                // generic "has result" text and ignores value.
                title = ResourceUtils.getString(AppContext.getResource(),R.string.lng_notification_complain) + (if ("added" != notificationBean.content_type) ResourceUtils.getString(AppContext.getResource(),R.string.lng_notification_complain_have_result) else ResourceUtils.getString(AppContext.getResource(),R.string.lng_report_added, value))
            }
            else -> {
                Log.e(TAG, "unKnow notification type : $notificationType")
                title = ResourceUtils.getString(AppContext.getResource(),R.string.notification_default_hint)
            }
        }
        //判断notificationType是通知id类型还是群组id类型
        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
            if (isAddNoticePrefix) {
                title = ResourceUtils.getString(AppContext.getResource(),R.string.friend_notify_prefix) + title
            }
        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            if (isAddNoticePrefix) {
                title = ResourceUtils.getString(AppContext.getResource(),R.string.group_notify_prefix) + title
            }
        } else {
            Log.e(TAG, "unKnow notification type : $notificationType")
        }

        return title
    }


    /**
     * Each subscription runs a new query, because the work sits inside the create block rather
     * than being run when this method is called.
     */
    fun queryNotificationListWithRx(leftLimit: Int, rightLimit: Int, notificationListType: String): Observable<List<ChatMessage>> {
        // The query runs on whichever thread subscribes. No onError is emitted because
        // queryNotificationList handles its own exceptions.
        return Observable.create { s ->
            val msgList = queryNotificationList(leftLimit, rightLimit, notificationListType)
            // The whole page is sent as one onNext item, followed by onComplete.
            s.onNext(msgList)
            s.onComplete()
        }
    }

    /**
     * This fills in user names, stores the type and decides whether the user is notified at all.
     */
    fun setNotificationMoreInfo(notificationBean: NotificationBean, notificationType: String) {
        // Running this first also normalizes the bean's names before the type and the decision are
        // stored on it.
        handleStrangerUser(notificationBean)
        notificationBean.notificationType = notificationType
        // Example: for a friend_request whose requester is my own name, isRequester is true and
        // needNoticeUser becomes false, so my own outgoing request does not notify me.
        val isReceiver = NotificationManger.instance.isReceiver(notificationBean.receiver)
        val isRequester = NotificationManger.instance.isRequester(notificationBean.requester)
        //过滤服务端给自己发送的推送
        val needNoticeUser = when (notificationType) {
            "friendsandmucrooms_notification.friend_request" -> {
                //自己发送好友请求不需要显示
                !isRequester
            }
            "friendsandmucrooms_notification.friend_request_accepted" -> {
                //同意好友请求，接受者是自己时不需要显示
                !isReceiver
            }
            "friendsandmucrooms_notification.friend_request_rejected" -> {
                //拒绝好友请求
                !isReceiver
            }
            "friendsandmucrooms_notification.mucroom_request" -> {
                //加入组群请求
                !isRequester
            }
            "friendsandmucrooms_notification.mucroom_request_accepted" -> {
                //同意加入组群，只有请求者是自己时需要显示
                isRequester
            }
            "friendsandmucrooms_notification.mucroom_request_rejected" -> {
                // As with an accepted request, only the requester is told of a rejection.
                isRequester
            }
            else -> true
        }
        // Types not listed above, such as friend_deleted, mucroom_quit, mucroom_destroyed and
        // complain, always leave this true.
        notificationBean.isNeedNoticeUser = needNoticeUser
    }

}
