/*
 * Shows a complaint's history in a RecyclerView, binding each ComplaintBean into one shared row
 * layout whose sections are switched on or off by the bean's type. Type 0 is a status and result
 * header, type 1 is the main complaint with the avatar and name of the reported user or group, and
 * any other type is an added-information entry. Because rows are reused, every bind first resets
 * visibility to a default and then adjusts it. Up to nine attachment images per entry go through
 * dealImg, which shows a cached decrypted file or downloads, AES-ECB decrypts and caches it on a
 * background thread before showing it on the UI thread.
 */
package ak.im.ui.adapter

import ak.im.R
import ak.im.module.ComplaintBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ComplaintDetailsActivity
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import e.HashUtil
import h.ViewUtil.gone
import h.ViewUtil.visible
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import x.AesEcbUtil

/**
 * content is the hosting activity and serves as the Context for inflation and string lookup; list
 * is read by position and never modified here.
 */
class ComplaintListAdapter(private val content: ComplaintDetailsActivity, private val list: ArrayList<ComplaintBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG: String = "ComplaintListAdapter"

    /**
     * Only the username and the MD5 of the URL form the cache file name, so the same URL seen
     * under two accounts is cached twice.
     */
    fun dealImg(url:String,view: ImageView){
        val destFileName = AppConfigManager.getInstance().username+"_"+HashUtil.MD5Encode(url)+".jpg"
        val globalFileName = "${FileUtil.getGlobalCachePath()}$destFileName"
        var destFile = File(globalFileName)
        view.tag = globalFileName
        // A file of 10 bytes or fewer counts as not cached and is downloaded again.
        if (destFile.exists() && destFile.length() > 10L) {
            GlideImageManager.getInstance().displayImageForComplaint(globalFileName,view)
        } else {
            // Download the encrypted image, store the decrypted bytes in the cache file, then display it
            doAsync {
                // The response arrives as one byte array, so the whole encrypted image is
                // decrypted in memory before anything is written.
                val input = HttpURLTools.getBytesFromOkHttpsUrl(url,600000, null, "", "")
                var fos: FileOutputStream? = null
                try {
                    fos = FileOutputStream(File(globalFileName))
                    // The Base64 complaint key is read and decoded on every download, so a changed
                    // key applies to the next image that is not yet cached.
                    val decodeStr = AppConfigManager.getInstance().complaintKey
                    val temp = AesEcbUtil.ecbModeDecryption(input, Base64.decode(decodeStr, Base64.DEFAULT))
                    fos.write(temp, 0, temp.size)
                } catch (e: Throwable) {
                    try {
                        fos?.close()
                    } catch (ex: IOException) {
                    }
                    Log.e(TAG, "ecbModeDecryption failed ${e.message} ,url is $url")
                    e.printStackTrace()
                }

                // This close covers the success path; after a failure the stream is already
                // closed, and closing a FileOutputStream again has no effect.
                try {
                    fos?.close()
                } catch (e: IOException) {
                }

                // Logs the resulting file length, or 0 when no file exists.
                Log.i(TAG, "ecbModeDecryption finish ," + globalFileName + " length is " + if (File(globalFileName).exists()) File(globalFileName).length() else 0L)

                // Glide is called back on the main thread only after the file has been written and
                // closed.
                uiThread {
                    GlideImageManager.getInstance().displayImageForComplaint(globalFileName,view)
                }

            }
        }
    }
     override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val complaintBean = list[position]

        // The cast holds because onCreateViewHolder only ever creates ComplaintViewHolder.
        val holder = viewHolder as ComplaintViewHolder
        // Defaults for the content rows; the branches below change only what differs, so a
        // recycled holder carries nothing over from its previous bean.
        gone(holder.topLayout)
        visible(holder.contentLayout)
        visible(holder.divider)
        gone(holder.one)
        if(complaintBean.type == 0){
            gone(holder.divider)
            visible(holder.topLayout)
            gone(holder.contentLayout)

            val status = complaintBean.status
            // Status is compared by enum name string, e.g. "handled" shows the icon and a label, a
            // full-width colon and the result.
            if(status == Akeychat.ComplainStatus.handled.name){
                visible(holder.icon)
                holder.resultView.text = ResourceUtils.getString(content, R.string.comlaint_list_12)+ "\uff1a"+complaintBean.result
            }else if(status == Akeychat.ComplainStatus.canceled.name){
                gone(holder.icon)
                holder.resultView.text = ResourceUtils.getString(content, R.string.lng_complain_item_already_withdraw)
            }

            // The header row stops here, so description and images are never bound for type 0.
            return
        }else if(complaintBean.type == 1){
            holder.one.text = ResourceUtils.getString(content, R.string.lng_complain_info_main)
            visible(holder.two)
            gone(holder.three)
            visible(holder.four)
            visible(holder.five)

            val name: CharSequence?
            if (complaintBean.isUser) {
                GlideImageManager.getInstance().displayUserAvatar(complaintBean.userName, holder.head)
                val user = UserManager.getInstance().getUserByNameFromLoacl(complaintBean.userName)
                name = user.nickName
            }else{
                val group = GroupManager.getInstance().getGroupBySimpleName(complaintBean.userName)
                GlideImageManager.getInstance().displayGroupAvatar(if (group != null) group.avatarUrl else "", holder.head)
                name = group?.nickName
            }
            // Falls back to the raw userName when the nickname is null or empty, including when
            // the group lookup returned null.
            holder.name.text = if(name == null || name.isEmpty())complaintBean.userName else name

            holder.timeView.text = complaintBean.time
        }else{
            holder.one.text = ResourceUtils.getString(content, R.string.lng_complain_info_add)+":"
            gone(holder.two)
            visible(holder.three)
            visible(holder.four)
            gone(holder.five)
            visible(holder.six)

            holder.addTimeView.text = complaintBean.time
        }

        Log.debug(TAG,"complaintBean.type is ${complaintBean.type}")

        // Only type 2 shows holder.one; type 1 sets its text but keeps the hidden state from the
        // reset.
        if(complaintBean.type == 2){
            visible(holder.one)
        }

        holder.typeView.text = complaintBean.action
        holder.reasonView.text = complaintBean.description
        // This overrides the visible(six) set in the added-information branch whenever the
        // description is empty.
        if(complaintBean.description.isEmpty()){
            gone(holder.six)
        }else{
            visible(holder.six)
        }

        val imgViewArr = arrayOf(holder.image1,holder.image2,holder.image3,holder.image4,holder.image5,holder.image6,holder.image7,holder.image8,holder.image9)
        Log.i(TAG,"complaintBean.imgList.size is ${complaintBean.imgList.size},type is ${complaintBean.type}");
        // Shows one image view per URL in order, so three URLs show image1 to image3 and hide
        // image4 to image9; URLs past the ninth are ignored.
        for(i in 0 until 9){
            val img = imgViewArr[i]
            Log.debug(TAG,"index is $i,img is ${img.id}")
            if(complaintBean.imgList.size > i){
                visible(img)
                Log.debug(TAG,complaintBean.imgList[i])
                val url = complaintBean.imgList[i]
                dealImg(url!!,img)
            }else{
                gone(img)
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(content).inflate(R.layout.complaint_adapter_layout, parent, false)
        return ComplaintViewHolder(view)
    }

    /**
     * A single view type means every row uses the same layout and holder.
     */
    override fun getItemViewType(position: Int): Int {
         return 0
    }

    /**
     * All views are looked up once when the holder is created, so binding only changes their text,
     * images and visibility.
     */
    inner class ComplaintViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val one = itemView.findViewById<TextView>(R.id.one)
        val two = itemView.findViewById<LinearLayout>(R.id.two)
        val three = itemView.findViewById<LinearLayout>(R.id.three)
        val four = itemView.findViewById<LinearLayout>(R.id.four)
        val five = itemView.findViewById<LinearLayout>(R.id.five)
        val six = itemView.findViewById<LinearLayout>(R.id.six)
        val seven = itemView.findViewById<LinearLayout>(R.id.seven)

        val head = itemView.findViewById<ImageView>(R.id.head_img)

        val name = itemView.findViewById<TextView>(R.id.name)
        val addTimeView = itemView.findViewById<TextView>(R.id.add_time)
        val typeView = itemView.findViewById<TextView>(R.id.type)
        val timeView = itemView.findViewById<TextView>(R.id.time)
        val reasonView = itemView.findViewById<TextView>(R.id.reason)
        val image1 = itemView.findViewById<ImageView>(R.id.img1)
        val image2 = itemView.findViewById<ImageView>(R.id.img2)
        val image3 = itemView.findViewById<ImageView>(R.id.img3)
        val image4 = itemView.findViewById<ImageView>(R.id.img4)
        val image5 = itemView.findViewById<ImageView>(R.id.img5)
        val image6 = itemView.findViewById<ImageView>(R.id.img6)
        val image7 = itemView.findViewById<ImageView>(R.id.img7)
        val image8 = itemView.findViewById<ImageView>(R.id.img8)
        val image9 = itemView.findViewById<ImageView>(R.id.img9)
        val icon = itemView.findViewById<ImageView>(R.id.icon)
        val resultView = itemView.findViewById<TextView>(R.id.result)
        val topLayout = itemView.findViewById<LinearLayout>(R.id.top_layout)
        val contentLayout = itemView.findViewById<LinearLayout>(R.id.content_layout)
        val divider = itemView.findViewById<View>(R.id.divider)
    }

}
