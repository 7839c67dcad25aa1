/*
 * Shows a centered, dimmed payment popup for a red packet and passes the entered password back to
 * the caller. Calling newInstance builds the window and shows it from init. The check result's
 * return code then picks the pay or the fail layout, and both balance texts get the same formatted
 * balance. When the password view reports a complete password, the keyboard is hidden and doPay
 * receives the password. The caller later reports the outcome through handleResult, and only a
 * successful status closes the popup.
 */
package ak.im.modules.redpacket

import ak.im.ColorRes
import ak.im.R
import ak.im.ui.view.PasswordView.PasswordCompleteListener
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.akpopup.AKPopup
import databinding.PopSendRedPacketBinding
import extensions.dp2px
import extensions.visible
import pay.PayDialog
import pay.RedPacketCheckResult

class RedPacketPayPopup private constructor(
        private val activity: Activity,
        private val amount: String,
        private val checkResult: RedPacketCheckResult,
        // 密码输入完成的时候的回调
        private val doPay: (String) -> Unit
) : PayDialog {

    /**
     * Null until showPopup assigns it; setupViews and updateResultViews dereference it with !!, so
     * they must run only after that assignment.
     */
    private var popup: AKPopup? = null

    companion object Factory {
        /**
         * 创建新的支付弹出窗口
         */
        @JvmStatic
        fun newInstance(activity: Activity,
                        sum: String,
                        checkRedPocket: RedPacketCheckResult,
                        doPay: (String) -> Unit): RedPacketPayPopup =
                RedPacketPayPopup(
                        activity,
                        sum,
                        checkRedPocket,
                        doPay)
    }

    /**
     * Showing is a side effect of construction, so every instance is already on screen when
     * newInstance returns; there is no separate show call.
     */
    init {
        showPopup()
    }

    private fun setupViews() =
            PopSendRedPacketBinding.bind(popup?.contentView!!).run {
                updateResultViews()
                confirmButton.setOnClickListener(::onConfirmClick)
                cancelButton.setOnClickListener(::onCancelClick)
                // 输入密码
                passwordView.setPasswordListener(object : PasswordCompleteListener {
                    override fun keyEnterPress(key: String?, enter: Boolean) {
                    }

                    override fun passwordChange(password: String?) {
                    }

                    // Hides the soft keyboard before handing the complete password to doPay, so
                    // the payment work starts with the input already closed.
                    override fun passwordComplete() {
                        hideKeyboard(passwordView.windowToken)
                        doPay.invoke(passwordView.password)
                    }
                })

                // amount must parse as a float or toFloat throws; for example "8.8" becomes 8.8f,
                // which is formatted through the x_yuan string.
                amountText.text = ResourceUtils.getString(activity, R.string.x_yuan, amount.toFloat())
                // If data or dcnAmount is missing, the balance is null, and that null is still
                // passed to the format string.
                val balance: Float? = checkResult.data?.dcnAmount?.toFloat()
                val string = ResourceUtils.getString(activity, R.string.ylt_account_balance, balance)
                payBalanceText.text = string
                failBalanceText.text = string
            }

    private fun updateResultViews() =
            PopSendRedPacketBinding.bind(popup?.contentView!!).run {
                // Return code 0 shows the pay layout; any other code shows the fail layout
                // instead.
                if (checkResult.returnCode == 0) {
                    payLayout.visible()
                    payBalanceText.text
                } else {
                    failLayout.visible()
                }
            }

    /**
     * A null window token means there is nothing to hide, so the system service is never looked
     * up.
     */
    private fun hideKeyboard(binder: IBinder?) {
        binder?.let {
            val manager =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun onConfirmClick(view: android.view.View) {
        // 关闭弹出窗口
        popup?.dismiss()
    }

    private fun onCancelClick(view: android.view.View) {
        // 关闭弹出窗口
        popup?.dismiss()
    }

    private fun showPopup() {
        val width = dp2px(288F, activity)
        val height = dp2px(500F, activity)
        val dimColor = ContextCompat.getColor(activity, ColorRes.black_33)
        // The window is 288 by 500 dp and ignores outside touches, and the background is dimmed at
        // 0.5 with the black_33 color.
        popup = AKPopup.create(activity)
                .setContentView(R.layout.pop_send_red_package)
                .setSize(width, height)
                .setOutsideTouchable(false)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimColor(dimColor)
                .setDimValue(0.5f)
                .setOnRealWHAlreadyListener { _, _, _, _, _ -> }
                .setOnDismissListener(this::onPopupDismissed)
                .apply()

        // Views are bound only after apply() has created the popup, because setupViews reads the
        // popup's content view.
        setupViews()
        // 显示窗口
        val rootView = activity.window.decorView.rootView
        popup?.showAtLocation(rootView, Gravity.CENTER, 0, 0)
    }

    private fun onPopupDismissed() {
    }

    override fun dismiss() {
        popup?.dismiss()
    }

    /**
     * A false status leaves the popup open; only true dismisses it.
     */
    override fun handleResult(status: Boolean) {
        if (status) {
            popup?.dismiss()
        }
    }

}
