/*
 * Builds hint texts for workflow approval notices and reads them from history through a lazily
 * created singleton. The notice conversation id is derived from the XMPP domain once and then
 * cached in with. Building a hint also asks the server about an author or operator who is not a
 * friend and stores them as strangers, without waiting for the reply. The notice list is read from
 * local message history one page at a time, newest first, and handed out through an Observable.
 */
package ak.im.sdk.manager

import ak.im.R
import ak.im.module.ChatMessage
import ak.im.module.IMMessage
import ak.im.module.User
import ak.im.utils.Log
import ak.im.utils.StringResUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class ApprovalNotificationManger private constructor() {
    companion object {
        private val instance : ApprovalNotificationManger by lazy {SingletonHolder.INSTANCE}
        fun getInstance() : ApprovalNotificationManger = instance

        private fun addStrangers(list: List<User>) {
            list.forEach {
                UserManager.getInstance().addOrUpdateStrangerInRamAndDB(it)
            }
        }
        private fun emitApprovalNotifications(manager: ApprovalNotificationManger,leftLimit:Int,count:Int,observableEmitter: ObservableEmitter<List<ChatMessage>>) {
            observableEmitter.onNext(manager.queryApprovalNotifications(leftLimit,count) )
        }

    }
    private object SingletonHolder {
        val INSTANCE = ApprovalNotificationManger()
    }

    var with: String = ""

    fun getApprovalNotificationWith(): String {
        if (with.isEmpty()) {
            // Runs only while with is empty, so after the first call a changed server domain is
            // not picked up unless with is cleared.
            with = "notification_workflow@notification.${AppConfigManager.getInstance().getServer().getXmppDomain()}"
        }
        return with
    }

    /**
     * The server query is subscribed to and stored later, so the caller continues at once without
     * the stranger's data.
     */
    private fun fetchUnknownSenders(from: String?) {
        if (from == null) {
            return
        }
        val instance = UserManager.getInstance()
        val fetchList = ArrayList<String>()
        if (!instance.isMyFriend(from)) {
            fetchList.add(from)
        }
        if (fetchList.size > 0) {
            UserManager.getInstance().queryStrangerUser(fetchList).subscribe {
                addStrangers(it)
            }
        }
    }


    /**
     * Maps the status to a string resource. rejected and processing use the workflow name,
     * accepted depends on whether the current user is the author, and someone_accepted names the
     * operator. A null notice, a null status or an unknown status gives an empty string.
     */
    fun parseApprovalNotificationBean2Hint(approvalNoticeBean: IMMessage.ApprovalNoticeInfo<*>?): String {

        //检索陌生人
        fetchUnknownSenders(approvalNoticeBean?.author)
        var detailMessage = ""
        val workflow = WorkflowManager.getInstance().getBaseWorkflowById(approvalNoticeBean?.workflowdefineid ?: "")
        val workflowName = workflow?.name
        val author = UserManager.getInstance().getUserInfoByName(approvalNoticeBean?.author, false, false)
        val authorName = author?.nickName
        val me = UserManager.getInstance().userMe.name
        if (approvalNoticeBean != null) {
            approvalNoticeBean.status?.let {
                when (it) {
                    "rejected"-> {
                        detailMessage = StringResUtils.getStrByResId(R.string.session_approval_rejected,
                            workflowName
                        )
                    }
                    "accepted"-> {
                        // The author sees the short agreed text, and anyone else sees who agreed
                        // to which workflow.
                        detailMessage= if (me == approvalNoticeBean.author){
                            StringResUtils.getStrByResId(R.string.session_approval_agree,
                                workflowName
                            )
                        }else{
                            StringResUtils.getStrByResId(R.string.approval_notification_hint_agreed,
                                authorName,
                                workflowName)
                        }

                    }
                    "processing"-> {
                        detailMessage= StringResUtils.getStrByResId(R.string.approval_notification_hint,
                            authorName, workflowName)
                    }
                    "someone_accepted"-> {
                        //检索陌生人
                        fetchUnknownSenders(approvalNoticeBean.operator)
                        val operator = UserManager.getInstance().getUserInfoByName(approvalNoticeBean.operator, false, false)
                        detailMessage= StringResUtils.getStrByResId(R.string.approval_notification_hint_so_agreed, operator?.nickName
                            ?: "")
                    }
                }
            }
        }
        return detailMessage
    }


    private fun queryApprovalNotifications(leftLimit:Int,count:Int): List<ChatMessage> {
        var messageList :List<ChatMessage> = ArrayList()
        val chatTypeKey = "chatType"

        val sql = StringBuilder()
        try {
            // The inner query keeps approval_notice rows not marked hide, newest first, and LIMIT
            // offset, count pages them: leftLimit 20 with count 10 yields the 21st to 30th newest
            // rows.
            sql.append("SELECT * from(SELECT * FROM ")
                .append("im_msg_his")
                .append(" WHERE ")
                .append("$chatTypeKey = \"approval_notice\" ").append(" AND status!=\"hide\" ")
                .append(" ORDER BY timestamp DESC ")
                .append(" LIMIT ? , ? )")
            Log.i("ApprovalNotificationManger", "query approval notification sql:$sql")
            val currentTimeMillis = System.currentTimeMillis()
            // A negative count is clamped to 0, so the LIMIT asks for no rows.
            val mCount = if (count < 0) 0 else count
            val data = MessageManager.getInstance()
                .queryForList(MessageManager.getInstance().chatMessageRowMapper, sql.toString(), "" + leftLimit, "" + mCount)
            // A null or empty result, or any exception, leaves the initial empty list, so the
            // caller always gets a non-null list.
            if (data != null && data.isNotEmpty()) {
                messageList = data
            }
            Log.w(
                "ApprovalNotificationManger",
                "query time diff:" + (System.currentTimeMillis() - currentTimeMillis) + ",count:" + messageList.size + ",left limit:" + leftLimit + ",right limit:" + mCount
            )
        } catch (e: Exception) {
            Log.w("ApprovalNotificationManger", "query message list excp")
            e.printStackTrace()
        }
        return messageList
    }

    fun queryApprovalNotificationListWithRx(leftLimit:Int,count:Int): Observable<List<ChatMessage>> {
        // The query runs on the subscribing thread and emits one list through onNext; onComplete
        // is never called.
        return Observable.create(ObservableOnSubscribe<List<ChatMessage>> {
            emitApprovalNotifications(this,leftLimit,count,it)
        })
    }

}
