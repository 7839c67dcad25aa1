/*
 * Fetches the fraud tip for the signed-in user, keeps the last good reply in MMKV under
 * "FRAUD:<username>", and posts it as a FraudTipEvent. querySystemFraudTip either reuses a preset
 * tipsData or sends a request built from the cached reply's update_time. The reply is first passed
 * to handleFraudTipResult on a computation thread, which caches it, and then to
 * handleFraudTipSaved, which posts the event. On failure, handleFraudTipError may switch the OSS
 * host and query again.
 */
package ak.im.sdk.manager

import ak.im.module.SystemFraudTipData
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.GsonUtil
import ak.im.utils.EventBus
import ak.im.utils.Log
import android.annotation.SuppressLint
import g.FraudTipEvent
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import l0.NetworkUtil
import q0.AKApiClient

class SystemTipManger private constructor() {
	private object InstanceHolder {
		val INSTANCE = SystemTipManger()
	}

	companion object {
		private val instanceLazy: Lazy<SystemTipManger> =
			lazy { InstanceHolder.INSTANCE }
		val instance: SystemTipManger
			get() = instanceLazy.value
	}

	var tipsData : SystemFraudTipData? = null

	private var cachedTipData: SystemFraudTipData? = null

	/**
	 * Stores the reply only when returnCode is 0, so a failing reply leaves the previous MMKV
	 * entry and cachedTipData unchanged.
	 */
	private fun handleFraudTipResult(key:String,result:SystemFraudTipData):SystemFraudTipData{
		Log.i("SystemTipManger","anti RETURN CODE:"+result.returnCode+ "thread:"+Thread.currentThread().name)
		if(result.returnCode == 0){
			cachedTipData = result
			val json = GsonUtil.akGson().toJson(cachedTipData)
			AppConfigManager.getInstance().mmkv.putString("FRAUD:$key",json)
		}
		return result
	}

	private fun handleFraudTipSaved(data:SystemFraudTipData){
		if(data.returnCode == 0){
			if(cachedTipData != null){
				EventBus.sendEvent(FraudTipEvent(cachedTipData!!))
			}
		}
		// Runs once any reply has arrived, whatever its return code.
		AppConfigManager.getInstance().saveNewOssCenterHost()
	}

	private fun handleFraudTipError(e:Throwable){
		Log.e("SystemTipManger","ERR:"+e.message)
		e.printStackTrace()
		// Retries only while the phone has a network and changeNewOssCenterHost returns true, so
		// the retries stop once it returns false.
		if(NetworkUtil.isNetWorkAvailableInPhysical() && AppConfigManager.getInstance().changeNewOssCenterHost()){
			querySystemFraudTip()
		}
	}

	fun clearData(){
		AppConfigManager.getInstance().mmkv.putString("FRAUD:"+AppConfigManager.getInstance().username,"")
	}

	@SuppressLint("CheckResult")
	fun querySystemFraudTip(){
		val key = AppConfigManager.getInstance().username
		// When tipsData is preset and useNewAnti() is true, no request is made, and a non-zero
		// returnCode in the preset data is dropped without an event.
		if(tipsData != null && AKCAppConfiguration.useNewAnti()){
			val result = tipsData
			if(result!!.returnCode == 0){
				cachedTipData = result
				val json = GsonUtil.akGson().toJson(cachedTipData)
				AppConfigManager.getInstance().mmkv.putString("FRAUD:$key",json)
				EventBus.sendEvent(FraudTipEvent(cachedTipData!!))
			}
			return
		}

		val cached = AppConfigManager.getInstance().mmkv.getString("FRAUD:"+key,"")
		val tipData = GsonUtil.akGson().fromJson(cached,SystemFraudTipData::class.java)

		val url = AppConfigManager.getInstance().getOSSBaseURL()
		val apiClient =  AKApiClient(url, false, false)
		val language = Locale.getDefault().language
		Log.i("SystemTipManger","the language:"+language)
		// Any locale starting with zh maps to zh-CN and every other to en-US: "zh" gives zh-CN,
		// "fr" gives en-US.
		val apiLanguage = if(language.startsWith("zh", ignoreCase = true)) "zh-CN" else "en-US"
		// Stays 0 when there is no cached reply or its update_time is empty or not a number, e.g.
		// "abc" sends 0.
		var updateTime = 0L
		if(tipData!=null && tipData.update_time.isNotEmpty()){
			try{
				updateTime = tipData.update_time.toLong()
			}catch (e:Exception){
			}
		}
		val data = hashMapOf<String, Any?>("product_type" to "zenchat",
			"server_id" to EnterpriseInfoManager.getInstance().currentEnterpriseInfo.enterpriseID,
			"language" to apiLanguage,
			"update_time" to updateTime
		)
		apiClient.getAKAPI(10).getSystemFraudTip(data)
			.subscribeOn(Schedulers.io())
			.observeOn(Schedulers.computation())
			.map { handleFraudTipResult(key,it) }
			.subscribe({
				handleFraudTipSaved(it)
			},{
				handleFraudTipError(it)
			})
	}
}
