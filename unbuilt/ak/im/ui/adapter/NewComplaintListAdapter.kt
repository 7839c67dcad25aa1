/*
 * Binds complaint records from a shared list into RecyclerView rows that all use one layout. Each
 * bind fills in the title, content, time, an optional reply, an update marker and a checkbox
 * controlled by showCheck, and calls dealImg to show the row image. dealImg uses a per-user cache
 * file if one exists, and otherwise downloads, decrypts and stores the image first. A tap in
 * selection mode toggles the bean's isChoose and reports it to the activity through
 * changeChosenBeans. Otherwise the tap sends a ComplainReadIQ in the background, clears isUpdate
 * on success, and opens NewComplaintDetailsActivity.
 */
package ak.im.ui.adapter

import ak.im.Drawables
import ak.im.R
import ak.im.module.NewComplaintBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.NewComplaintDetailsActivity
import ak.im.ui.activity.NewComplaintListActivity
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.smack.ComplainReadIQ
import android.content.Intent
import android.graphics.Color
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import crypto.AesEcbUtil
import hash.HashUtil
import view.ViewUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The list is held by reference, so any change to it needs a matching notify call before rows
 * reflect it.
 */
class NewComplaintListAdapter(private val content: NewComplaintListActivity, private val list: ArrayList<NewComplaintBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * When true, every row shows its checkbox and taps toggle selection instead of opening
     * details; this class never sets it, so the owner must flip it and rebind.
     */
    var showCheck = false

    val TAG = "ComplaintListAdapter"

    /**
     * Only one view type exists, so onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(content).inflate(R.layout.new_complaint_adapter_layout,parent,false)
        return ComplaintViewHolder(view)
    }

    inner class ComplaintViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val checkView = itemView.findViewById<ImageView>(R.id.check_btn)
        val imgView = itemView.findViewById<ImageView>(R.id.img)
        val titleView = itemView.findViewById<TextView>(R.id.title)
        val contentView = itemView.findViewById<TextView>(R.id.content)
        val timeView = itemView.findViewById<TextView>(R.id.time)
        val replyLayout = itemView.findViewById<LinearLayout>(R.id.reply_layout)
        val replyContentView = itemView.findViewById<TextView>(R.id.reply_content)
        val recalledView = itemView.findViewById<TextView>(R.id.recalled_view)
        val updateView = itemView.findViewById<LinearLayout>(R.id.update_img)
        val rootView = itemView.findViewById<LinearLayout>(R.id.root)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bean = list[position]
        // The cast holds because onCreateViewHolder only returns ComplaintViewHolder.
        val listItemHolder = holder as ComplaintViewHolder
        val url = bean.url
        val imgView = listItemHolder.imgView
        dealImg(url,imgView,bean.key)
        listItemHolder.titleView.text = bean.title
        listItemHolder.contentView.text = bean.content
        listItemHolder.timeView.text = bean.time
        // Both branches set visibility because holders are reused, and a recycled row would
        // otherwise keep the previous bean's reply.
        if (bean.reply.isNotEmpty()){
            ViewUtil.visible(listItemHolder.replyLayout)
            listItemHolder.replyContentView.text = bean.reply
        } else {
            ViewUtil.gone(listItemHolder.replyLayout)
        }

        listItemHolder.updateView.visibility = if (bean.isUpdate) View.VISIBLE else View.GONE
        listItemHolder.checkView.visibility = if (showCheck) View.VISIBLE else View.GONE

        // status 3: the complaint has been recalled
        if (bean.status == 3) {
            listItemHolder.titleView.setTextColor(Color.parseColor("#8E9194"))
            ViewUtil.visible(listItemHolder.recalledView)
            // Recalled rows get a cleared, disabled checkbox with no image, and the click handler
            // also skips them, so they can never be chosen.
            listItemHolder.checkView.isSelected = false
            listItemHolder.checkView.isEnabled = false
            listItemHolder.checkView.setImageDrawable(null)
        } else {
            listItemHolder.titleView.setTextColor(Color.parseColor("#141517"))
            ViewUtil.gone(listItemHolder.recalledView)
            listItemHolder.checkView.isEnabled = true
            listItemHolder.checkView.isSelected = bean.isChoose
            listItemHolder.checkView.setImageResource(Drawables.check_complaint)
        }
        listItemHolder.rootView.setOnClickListener {
            if (showCheck) {
                if (bean.status != 3) {
                    // The bean is toggled and the checkbox updated in place, without a rebind of
                    // the row.
                    bean.isChoose = !bean.isChoose
                    content.changeChosenBeans(bean)
                    listItemHolder.checkView.isSelected = bean.isChoose
                }
            } else {
                // The read request runs off the main thread while the details screen opens at
                // once, without waiting for the result.
                doAsync {
                    var iq: ComplainReadIQ? = null
                    try {
                        iq = XMPPConnectionManager.instance.sendIQDirectly(ComplainReadIQ(listOf(bean.id))) as ComplainReadIQ
                        val response = iq.mResponse!!
                        // Only returnCode 0 clears isUpdate and rebinds the row on the UI thread,
                        // which hides the update marker. Any exception, including a null mResponse
                        // hitting !!, is only printed, and the marker stays.
                        if (response.result.returnCode == 0) {
                            uiThread {
                                bean.isUpdate = false
                                notifyItemChanged(position)
                            }
                        } else {
                            Log.e(TAG, "ComplaintSetReadIQ failed ,$response")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val intent = Intent(content, NewComplaintDetailsActivity::class.java)
                intent.putExtra("id", bean.id)
                // For example, username "user1" with akeyId "42" gives "user1(42)", and an empty
                // akeyId gives just "user1".
                intent.putExtra("name", bean.username + if (bean.akeyId.isEmpty()) "" else "(${bean.akeyId})")
                content.startActivity(intent)
            }
        }
    }

    fun dealImg(url: String, view: ImageView, key: String) {
        // The cache name is the current user name, an underscore, the MD5 of the url and ".jpg",
        // so each account keeps its own copy of the same image.
        val fileName = AppConfigManager.getInstance().username + "_" + HashUtil.MD5Encode(url) + ".jpg"
        val filePath = FileUtil.getGlobalCachePath() + fileName
        val file = File(filePath)
        view.tag = filePath
        // A file of 10 bytes or fewer counts as missing and is downloaded again, overwriting it.
        if (file.exists() && file.length() > 10) {
            GlideImageManager.getInstance().displayImageForComplaint(filePath, view)
        } else {
            doAsync {
                val data = HttpURLTools.getBytesFromOkHttpsUrl(url, 600000, null, "", "")
                try {
                    var fos: FileOutputStream? = null
                    try {
                        fos = FileOutputStream(File(filePath))
                        // The key arrives as Base64 text; its decoded bytes are the AES key
                        // applied to the downloaded data, and the whole decrypted result is
                        // written to the file.
                        val bs = AesEcbUtil.ecbModeDecryption(data, Base64.decode(key, Base64.DEFAULT))
                        fos.write(bs, 0, bs.size)
                    } finally {
                        try {
                            fos?.close()
                        } catch (e: IOException) {
                            // close failures are ignored
                        }
                    }
                } catch (e: Throwable) {
                    // Download, decryption and write failures are logged with the url and
                    // swallowed, and the display below still runs against whatever file exists.
                    Log.e(TAG,"ecbModeDecryption failed ${e.message} ,url is $url")
                    e.printStackTrace()
                }

                // The length is 0 when no file was created, which makes a failed fetch visible in
                // the log.
                val len = if(File(filePath).exists()) File(filePath).length() else 0L
                Log.i(TAG, "ecbModeDecryption finish ,$filePath length is $len")

                // Glide is called back on the UI thread with the same view that was passed in.
                uiThread { GlideImageManager.getInstance().displayImageForComplaint(filePath, view) }
            }
        }
    }

}
