/*
 * Drives a selection page where the user picks a DLP security level (single choice) or client
 * device types and server areas (multiple choice), with the view's page type string choosing the
 * branch in every method. prepareData turns DLPManger's shared lists into display names, finds the
 * positions of the values already stored in the manager's extra info, and passes both to the
 * view's list setup. saveSelectedResult maps the view's chosen positions back onto the same lists
 * and writes the names into the extra info's dlpInfo. Positions are the only link between the two
 * steps, so both must build each list in the same order.
 */
package ak.im.modules.dlp

import ak.im.R
import ak.im.module.CurrentDLPExtraInfo
import ak.im.module.DLPDevicesInfo
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import ak.im.utils.Log
import ak.im.utils.ResourceUtils

import android.content.Context

import com.asim.protobuf.Akeychat

class SelectablePresenterImpl(mView: SelectableView) : SelectablePresenter {

    /**
     * Display strings handed to the view; lateinit and assigned only in the three known branches
     * of prepareData, so reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var dataRadioList: List<String>
    private val view: SelectableView = mView
    private val dlpManager: DLPManger = DLPManger.getInstance()
    /**
     * Captured once at construction, so saveSelectedResult writes into this object while
     * prepareData rereads the manager's field on each call.
     */
    private val dlpConfigExtraInfo: CurrentDLPExtraInfo? = dlpManager.mDLPConfigExtraInfo
    /**
     * Resolved from the view on first use, which is the title lookup in prepareData.
     */
    private val context: Lazy<Context> = lazy { view.getContext() }


    init {
        canActivityFinish()
    }

    /**
     * 是否可以返回
     */
    override fun canActivityFinish(): Boolean {
        // Multi-select pages require at least one chosen position before leaving, e.g. an area
        // page with an empty result returns false; the level page and unknown types always allow
        // it.
        return when (view.getSelectablePageType()) {
            "dlp_device_type_set" -> {
                view.getMultiResult().isNotEmpty()
            }
            "dlp_area_set" -> {
                view.getMultiResult().isNotEmpty()
            }
            else -> {
                true
            }
        }
    }

    /**
     * 是否是浏览模式
     */
    override fun isShowMode(): Boolean {
        // Reads the manager's mode on every call instead of caching it, so a mode change takes
        // effect immediately.
        return DLPManger.getInstance().mCurrentMode == DLPModeEnum.VIEW_MODE
    }

    /**
     * 准备数据 - 初始化recyclerView
     */
    override fun prepareData() {
        when (view.getSelectablePageType()) {
            "dlp_level_set" -> {
                view.setTitleText(ResourceUtils.getString(context.value, R.string.security_level))
                val selectedLevelInfo = AppConfigManager.getInstance().userDLPLevel
                // Keeps only levels that compareDLPLevel accepts against the user's configured
                // level, so positions on this page index the filtered list, not dlpLevelList.
                val dlpInfoLevels = DLPManger.dlpLevelList.filter {
                    DLPManger.compareDLPLevel(selectedLevelInfo, it.levelName)
                }
                dataRadioList = dlpInfoLevels.map {
                    it.levelDisplayName
                }
                // Same filter again so originalLabelsList lines up by position with dataRadioList.
                val originalDataList = DLPManger.dlpLevelList.filter {
                    DLPManger.compareDLPLevel(selectedLevelInfo, it.levelName)
                }
                val originalLabelsList = originalDataList.map { it.levelName }
                val selectedLevelType = dlpManager.mDLPConfigExtraInfo?.dlpInfo?.levelName
                if (selectedLevelType != null) {
                    val selectedDataList = DLPManger.dlpLevelList.filter {
                        it.levelName == selectedLevelType
                    }
                    // Yields one entry per dlpLevelList item named like the stored level, each
                    // being that name's position in the filtered list; e.g. filtered names [A, B,
                    // C] with stored B gives [1], and indexOf gives -1 if the stored level was
                    // filtered out.
                    val defaultRadioStartPosition = selectedDataList.map { s ->
                        originalLabelsList.indexOf(selectedLevelType)
                    }
                    view.initRadioRV(
                        BaseSelectableAdapterAbs.SelectMode.SINGLE_SELECT,
                        dataRadioList,
                        defaultRadioStartPosition
                    )
                } else {
                    // With no stored level the view's list is never initialised; the case is only
                    // logged.
                    Log.e(
                        "DLPRadioPresenterImpl",
                        "selectedLevelType is null, mDLPConfigExtraInfo is null =  ${dlpManager.mDLPConfigExtraInfo == null}"
                    )
                }
            }
            "dlp_device_type_set" -> {
                view.setTitleText(ResourceUtils.getString(context.value, R.string.security_client))
                dataRadioList = DLPManger.dlpDevicesList.map {
                    it.deviceDisplayName
                }
                val originalDataList = DLPManger.dlpDevicesList
                val originalLabelsList = originalDataList.map { it.deviceName }
                val selectedDeviceTypeList = dlpManager.mDLPConfigExtraInfo?.dlpInfo?.devicesNameList
                if (selectedDeviceTypeList != null) {
                    val selectedDataList = DLPManger.dlpDevicesList.filter {
                        selectedDeviceTypeList.contains(it.deviceName)
                    }
                    // Positions follow dlpDevicesList order, not stored order: devices [pc,
                    // mobile, web] with stored [web, pc] gives [0, 2].
                    val defaultRadioStartPosition = selectedDataList.map { s ->
                        originalLabelsList.indexOf(s.deviceName)
                    }
                    view.initRadioRV(
                        BaseSelectableAdapterAbs.SelectMode.MULTI_SELECT,
                        dataRadioList,
                        defaultRadioStartPosition
                    )
                } else {
                    Log.e(
                        "DLPRadioPresenterImpl",
                        "selectedDeviceTypeList is null, mDLPConfigExtraInfo is null =  ${dlpManager.mDLPConfigExtraInfo == null}"
                    )
                }
            }
            "dlp_area_set" -> {
                view.setTitleText(ResourceUtils.getString(context.value, R.string.security_area))
                dataRadioList = DLPManger.serverAreaList.map {
                    it.displayName
                }
                val originalDataList = DLPManger.serverAreaList
                val originalLabelsList = originalDataList.map { it.areaName }
                val selectedAreaNameList = dlpManager.mDLPConfigExtraInfo?.dlpInfo?.areaNameList
                if (selectedAreaNameList != null) {
                    val selectedDataList = DLPManger.serverAreaList.filter {
                        selectedAreaNameList.contains(it.areaName)
                    }
                    // Same mapping as for devices; stored area names absent from serverAreaList
                    // are dropped.
                    val defaultRadioStartPosition = selectedDataList.map { s ->
                        originalLabelsList.indexOf(s.areaName)
                    }
                    view.initRadioRV(
                        BaseSelectableAdapterAbs.SelectMode.MULTI_SELECT,
                        dataRadioList,
                        defaultRadioStartPosition
                    )
                } else {
                    Log.e(
                        "DLPRadioPresenterImpl",
                        "selectedAreaNameList is null, mDLPConfigExtraInfo is null =  ${dlpManager.mDLPConfigExtraInfo == null}"
                    )
                }
            }
            else -> {
                Log.e("DLPRadioPresenterImpl", "radio page type not exits")
            }
        }
    }

    /**
     * 保存数据结果
     *
     * 如果是请求模式，则保存选择结果到dlpConfigExtraInfo中
     * 如果是浏览模式，则不支持修改
     */
    override fun saveSelectedResult() {
        view.getSelectablePageType()
        // Without stored extra info there is nothing to write into, so the selection is discarded.
        dlpConfigExtraInfo ?: return
        val dlpInfo = dlpConfigExtraInfo.dlpInfo

        // 如果是浏览模式，不可以修改
        if (isShowMode()) {
            // View mode leaves the stored values untouched.
            return
        }

        when (view.getSelectablePageType()) {
            "dlp_level_set" -> {
                val selectedLevelInfo = AppConfigManager.getInstance().userDLPLevel
                val dlpInfoLevels = DLPManger.dlpLevelList.filter {
                    DLPManger.compareDLPLevel(selectedLevelInfo, it.levelName)
                }
                // The single result indexes the list rebuilt with the same filter as in
                // prepareData; an index outside that list throws IndexOutOfBoundsException.
                val selectedLevel = dlpInfoLevels[view.getSingleResult()]
                dlpInfo.levelName = selectedLevel.levelName
            }
            "dlp_device_type_set" -> {
                val selectedDeviceTypeList = mutableListOf<DLPDevicesInfo>()
                // Walks the full list so saved names keep dlpDevicesList order rather than click
                // order; chosen indices beyond the list match nothing.
                DLPManger.dlpDevicesList.forEachIndexed { index, dlpDevicesInfo ->
                    if (view.getMultiResult().contains(index)) {
                        selectedDeviceTypeList.add(dlpDevicesInfo)
                    }
                }
                // Replaces the whole list; an empty selection stores an empty list.
                dlpInfo.devicesNameList = selectedDeviceTypeList.map { s -> s.deviceName }
            }
            "dlp_area_set" -> {
                val selectedAreaNameList = mutableListOf<Akeychat.ServerArea>()
                // Same index walk as for devices, over serverAreaList.
                DLPManger.serverAreaList.forEachIndexed { index, serverArea ->
                    if (view.getMultiResult().contains(index)) {
                        selectedAreaNameList.add(serverArea)
                    }
                }
                // Replaces the stored area names with the chosen ones in serverAreaList order.
                dlpInfo.areaNameList = selectedAreaNameList.map { s ->
                    s.areaName
                }
            }
            else -> {
                Log.e("DLPRadioPresenterImpl", "radio page type not exits")
            }
        }
    }

    companion object
}
