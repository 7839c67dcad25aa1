/*
 * Holds workflow definitions in memory keyed by ID, filling them first from locally stored JSON
 * and then refreshing them from the server against an MD5, and it also sends approval actions and
 * workflow creation requests. initWorkflowData guards with the initializing and loadSuccess flags
 * and calls loadWorkflowData. The reply then goes through onWorkflowDataLoaded, which replaces the
 * map and saves the new JSON when the data changed. The lookup methods read the same map, so they
 * return null until a load has filled it.
 */
package ak.im.sdk.manager

import ak.im.AppDrawableRes
import ak.im.R
import ak.im.module.AKExternalApp
import ak.im.module.AKWorkspaceApplicationCategory
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.WorkflowCreateResult
import ak.im.module.WorkflowData
import ak.im.ui.activity.BaseActivityView
import ak.im.uitls.GsonUtil
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBus
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Context
import g.WorkflowOperatedEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import q0.AKApiClient
import q0.BaseResponse

class WorkflowManager private constructor() {
	private var workflowMap = mutableMapOf<String, BaseWorkflow>()
	private var firstLoad = true
	var loadSuccess = false
	var initializing = false
	var localMd5 = ""

	private object InstanceHolder {
		val INSTANCE = WorkflowManager()
	}

	companion object {
		private val instanceLazy:  Lazy<WorkflowManager> = lazy { InstanceHolder.INSTANCE }
		val instance: WorkflowManager
			get() = instanceLazy.value
	}

	/**
	 * Returns early once loaded or while a load runs; a synchronous exception resets initializing
	 * so a later call can try again.
	 */
	fun initWorkflowData(context: Context) {
		if (loadSuccess || initializing) {
			Log.w(
				"WorkflowManager", "init success,or initializing do not init it $initializing"
			)
			return
		}
		initializing = true
		try {
			loadWorkflowData(context, true)
		} catch (e: Exception) {
			Log.e("WorkflowManager", "loadWorkflowData exception")
			AkeyChatUtils.logException(e)
			initializing = false
		}
	}

	@SuppressLint("CheckResult")
	fun loadWorkflowData(context: Context, isInit: Boolean) {
		val baseURL = AppConfigManager.getInstance().getBaseURL()
		val isNeedVerifyCertificate = AkeyChatUtils.isNeedVerifyCertificate(baseURL)
		// The stored copy is read only on the first call; firstLoad stays true if parsing throws,
		// so the next call reads it again.
		if (firstLoad) {
			val simpleDataList = AppConfigManager.getInstance()
				.getSimpleData(arrayListOf("355c8e76849fcbd9"))
			val gson = GsonUtil.akGson()
			workflowMap.clear()
			if (simpleDataList != null && simpleDataList.size > 0) {
				val workflowData = gson.fromJson(
					simpleDataList[0] as String,
					WorkflowData::class.java
				)
				localMd5 = workflowData.resultMd5 ?: ""
				workflowData.workflowList?.let {
					// A workflow with a null id throws here, and initWorkflowData catches that
					// exception.
					it.forEach { baseWorkflow ->
						workflowMap[baseWorkflow.id!!] = baseWorkflow
					}
				}
			}
			firstLoad = false
		}
		// With isInit false only the in-memory data counts, and loadSuccess is set even if the
		// stored copy was empty.
		if (!isInit) {
			Log.w("WorkflowManager", "just load it from ram")
			initializing = false
			loadSuccess = true
		} else {
			val apiClient =
				AKApiClient(baseURL, true, isNeedVerifyCertificate)
			// The local MD5 is sent with the request; onWorkflowDataLoaded keeps the map as it is
			// when the reply has isSame set.
			apiClient.getAKAPI().getNewWorkflowData(localMd5)
				.map {
					onWorkflowDataLoaded(it)
				}
				.subscribe({
					onWorkflowDataReceived(it)
				}, {
					onWorkflowLoadError(it)
				})
		}
	}

	private fun onWorkflowDataLoaded(workflowData: WorkflowData): WorkflowData {
		// A same-data reply with returnCode 0 marks success and keeps the map; any non-zero code
		// clears initializing so init can be retried, leaving the map and MD5 untouched.
		if (workflowData.isSame || workflowData.returnCode != 0) {
			if (workflowData.returnCode == 0) {
				loadSuccess = true
			} else {
				initializing = false
			}
		} else {
			// Changed data replaces the whole map, the MD5 and the stored JSON, so definitions
			// missing from the reply disappear.
			workflowMap.clear()
			workflowData.resultMd5?.also {
				localMd5 = it
			}
			AppConfigManager.getInstance()
				.updateSimpleData(
					"355c8e76849fcbd9",
					workflowData.jsonData
				)
			workflowData.workflowList?.let {
				it.forEach { baseWorkflow ->
					workflowMap[baseWorkflow.id!!] = baseWorkflow
				}
			}
			loadSuccess = true
		}
		return workflowData
	}

	private fun onWorkflowDataReceived(workflowData: WorkflowData) {

	}

	private fun onWorkflowLoadError(throwable: Throwable) {
		throwable.printStackTrace()
		// Lets initWorkflowData run again after a network or mapping failure, since loadSuccess
		// stays false.
		initializing = false
	}

	/**
	 * Builds one category holding three local entries, approved by me, launched by me and copied
	 * to me, in that order.
	 */
	fun approvalManageList(context: Context): ArrayList<AKWorkspaceApplicationCategory> {
		val categoryList = arrayListOf<AKWorkspaceApplicationCategory>()
		val category = AKWorkspaceApplicationCategory(
			1, ResourceUtils.getString(context, R.string.approval_manage), 0
		)
		AKExternalApp(
			"ID_APPROVED_BY_ME",
			1,
			ResourceUtils.getString(context, R.string.approved_by_me),
			"",
			"",
			"",
			"",
			1
		).apply {
			isLocalApp = true
			iconRes = AppDrawableRes.ic_approval
			category.apps.add(this)
		}
		AKExternalApp(
			"ID_LAUNCHED_BY_ME",
			1,
			ResourceUtils.getString(context, R.string.launched_by_me),
			"",
			"",
			"",
			"",
			2
		).apply {
			isLocalApp = true
			iconRes = AppDrawableRes.ic_lauched_approval
			category.apps.add(this)
		}
		AKExternalApp(
			"ID_CC_TO_ME",
			1,
			ResourceUtils.getString(context, R.string.cc_me),
			"",
			"",
			"",
			"",
			3
		).apply {
			isLocalApp = true
			iconRes = AppDrawableRes.ic_cc_to_me
			category.apps.add(this)
		}
		category.defaultColumn = 3
		categoryList.add(category)
		return categoryList
	}

	@SuppressLint("CheckResult")
	fun doOperateForApproval(
		id: String, operate: String, iBaseActivity: BaseActivityView, isFinish: Boolean
	) {
		iBaseActivity.showPGDialog(R.string.waiting)
		val baseURL = AppConfigManager.getInstance()
			.getBaseURL()
		val apiClient =
			AKApiClient(baseURL, true, AkeyChatUtils.isNeedVerifyCertificate(baseURL))
		val data = hashMapOf(
			"workflowid" to id,
			"operate" to operate
		)
		// Callbacks run on the main thread because they close the dialog, show toasts and may
		// finish the activity.
		apiClient.getAKAPI().operateForStepByStep(data)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				onOperateResponse(iBaseActivity, id, isFinish, it)
			}, {
				onOperateError(iBaseActivity, it)
			})
	}

	private fun onOperateResponse(
		iBaseActivity: BaseActivityView, id: String, isFinish: Boolean, result: BaseResponse
	) {
		// The dialog is closed on every reply; only returnCode 0 posts WorkflowOperatedEvent and,
		// if isFinish is set, closes the screen; otherwise the server description is shown as a
		// toast.
		iBaseActivity.dismissPGDialog()
		if (result.returnCode == 0) {
			EventBus.sendEvent(WorkflowOperatedEvent(id))
			if (isFinish) {
				iBaseActivity.activity.finish()
			}
		} else {
			iBaseActivity.showToast(result.description)
		}
	}

	private fun onOperateError(iBaseActivity: BaseActivityView, throwable: Throwable) {
		iBaseActivity.dismissPGDialog()
		iBaseActivity.showToast(throwable.message)
	}

	/**
	 * Applies no schedulers and does not subscribe; the caller chooses the threads and handles the
	 * result.
	 */
	fun createWorkflow(workflowId: String, data: String, approvalType: String):
			Observable<WorkflowCreateResult> {
		val baseURL = AppConfigManager.getInstance()
			.getBaseURL()
		val isNeedVerifyCertificate = AkeyChatUtils.isNeedVerifyCertificate(baseURL)
		val apiClient = AKApiClient(baseURL, true, isNeedVerifyCertificate)
		val req = HashMap<String, String>()
		req["workflowdefineid"] = workflowId
		req["data"] = data
		req["approvetype"] = approvalType
		return apiClient.getAKAPI().createWorkflowData(req)
	}

	fun getBaseWorkflowById(tid: String): BaseWorkflow? {
		return workflowMap[tid]
	}

	fun getBaseFieldByWorkflowIdAndFieldId(
		workflowId: String, fieldId: String
	): BaseField? {
		val workflow = getBaseWorkflowById(workflowId)
		// Returns null when the workflow is unknown, has no fields or lacks that field ID.
		return workflow?.fields?.get(fieldId)
	}
}
