package ak.worker;

import ak.im.AppContext;
import ak.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.TokenException;
import ak.im.module.UploadFileResult;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UnstableMessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.BlurUtil;
import ak.im.utils.DateUtil;
import ak.im.utils.EventBusUtil;
import ak.im.utils.FileUtil;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.SessionIdUtil;
import ak.retrofit.UploadProgressCallback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import callback.UploadCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import common.Constants;
import common.Md5Util;

import event.ProgressEvent;
import event.ToastEvent;
import event.TokenErrorEvent;
import event.UploadNameEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.HashMap;

import observer.BaseObserver;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import progress.ProgressListener;

import retrofit2.Call;
import retrofit2.Response;

import task.ExecutableTask;

import upload.FileUploader;
import upload.PutExtra;

/**
 * Holds the upload state of one message send; uploadFinished is set to false only in the
 * constructor, so an instance serves a single send.
 */
public abstract class BaseSendMsgHandler implements ExecutableTask {
    protected final ChatMessage message;
    protected final SendMessageListener listener;
    private final ProgressListener progressReporter;
    AKeyManager.EncryptKeyInfo keyInfo;
    Message xmppMessage;
    protected String uniqueId;
    String fileName;
    String thumbFileName;
    protected String sessionId;
    /**
     * Sum of the sizes of non-thumbnail uploads; updateMsgStorage publishes it as the storage
     * record's size.
     */
    long uploadedLen = 0;
    /**
     * Filled by prepareUploadPath from the attachment's size text, or from the file length when
     * that gives no positive value; written into the attachment for video, file, audio and
     * anti-shot results.
     */
    private long size;    //文件总字节大小
    /**
     * Source length plus thumbnail length, set in handleAllAttachUpload; it is the progress
     * denominator and the upper clamp for qiniu progress.
     */
    private long totalLen = 0;
    private boolean waitForConnection;
    /**
     * Bytes counted as done before the current upload; once the source finishes it holds the
     * source's length, so thumbnail progress continues from there instead of restarting at zero.
     */
    private long uploadedTotal = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Gate for the thumbnail: both upload paths drop or skip the thumbnail while this is still
     * false.
     */
    private boolean originalUploaded = false;
    String qiNiuKey = null;
    /**
     * Maps a local upload file name to the name the store gave it: the seaweed fid, or the random
     * name itself for aliyun and aws; created lazily by the token callbacks.
     */
    HashMap uploadNameMap;
    Akeychat.GetSeaweedfsUploadTokenResponse tokenResponse = null;
    Attachment attachment;
    int retryCount;
    /**
     * volatile because a qiniu thumbnail thread polls it while upload callbacks write it; every
     * callback exit in putUploadFile and its token-error path set it to true.
     */
    private volatile boolean uploadFinished;
    // 上传类型：原图、防截屏原图、图片缩略图、视频、视频缩略图
    final int typeOriginal = 1;
    /**
     * These final fields have constant initializers, so they can serve as case labels; the codes 6
     * (file), 7 (file thumbnail) and 8 (audio) appear as bare literals in the switches instead.
     */
    final int typeOriginalWithKey = 2;
    final int typeImageThumb = 3;
    final int typeVideo = 4;
    final int typeVideoThumb = 5;
    /**
     * Shared by every Rx upload; turns byte counts into a whole percent over source and thumbnail
     * together and posts it only when the value changes.
     */
    private UploadProgressCallback progressCallback = new UploadProgressCallback() {
        int lastPercent = 0;

        @Override
        public void onLoading(long fileSize, long uploadedLen) {
            // The uploadedLen parameter shadows the field. Example: totalLen 1200, uploadedTotal
            // 1000 after the source, thumbnail at 100 bytes gives (1000 + 100) * 100 / 1200 = 91;
            // the max keeps the percent bounded when totalLen is smaller than the file, as it is
            // (0) before handleAllAttachUpload sets it.
            int percent = (int) ((BaseSendMsgHandler.this.uploadedTotal + uploadedLen) * 100 / Math.max(BaseSendMsgHandler.this.totalLen, fileSize));
            if (lastPercent == percent) {
                return;
            }
            lastPercent = percent;
            EventBusUtil.sendEvent(new ProgressEvent(ProgressEvent.UPLOAD_PROGRESS, percent, BaseSendMsgHandler.this.message));
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // Reset so that the next upload posts its first percent even if it equals the last one
            // posted here.
            lastPercent = 0;
        }

        @Override
        public void onSuccess(Call<String> call, Response<String> response) {
            lastPercent = 0;
        }
    };

    /**
     * For handlers that know only a unique id: message, listener and attachment stay null, so the
     * upload and storage methods, which dereference them, cannot be used from such an instance.
     */
    BaseSendMsgHandler(boolean waitForConnection, String uniqueID) {
        this(waitForConnection, null, null, uniqueID);
    }

    BaseSendMsgHandler(boolean waitForConnection, ChatMessage message, SendMessageListener listener) {
        // An empty unique id is used when message is null.
        this(waitForConnection, message, listener, message != null ? message.getUniqueId() : "");
    }

    BaseSendMsgHandler(boolean waitForConnection, ChatMessage message, SendMessageListener listener, String uniqueID) {
        uploadFinished = false;
        this.message = message;
        if (message != null)
            attachment = message.getAttachment();
        this.listener = listener;
        this.waitForConnection = waitForConnection;
        // Only file messages get an encryption progress reporter; for every other type null is
        // handed to the encryptor.
        if (message != null && "file".equals(message.getType())) {
            progressReporter = this::postProgressEvent;
        } else
            progressReporter = null;
        uniqueId = uniqueID;
    }


    /**
     * Matches ProgressListener's signature; only the percent is used, posted as ENCRYPT_PROGRESS
     * for this message.
     */
    private void postProgressEvent(long fileSize, long uploadedLen, int percent) {
        EventBusUtil.sendEvent(new ProgressEvent(ProgressEvent.ENCRYPT_PROGRESS, percent, message));
    }

    @Override
    public abstract void execute();

    /**
     * Runs once the aliyun token arrives: records the random name as mapping to itself and starts
     * the PUT to the returned upload url. A null token result makes this return null, which RxJava
     * 2's flatMap reports through onError.
     */
    private ObservableSource uploadAfterAliyunToken(String realName, String with, UploadInfo info, UploadProgressCallback callback, Akeychat.GetAliyunfsUploadTokenResponse result) {
        Log.i("BaseSendMsgHandler", "we get result:" + result + ",realName:" + realName + ",with:" + with);
        if (result == null) return null;
        if (uploadNameMap == null)
            uploadNameMap = new HashMap<>();
        uploadNameMap.put(realName, realName);
        return FileUtil.uploadFileToAliyunfs(result.getUploadUrl(), realName,
                info.uploadFile, callback);
    }

    /**
     * Seaweed path: the server-assigned fid becomes the stored name, keyed by the local file name
     * so subscribeUpload can look it up from the result's name; the app access token goes along
     * with the upload.
     */
    private ObservableSource uploadAfterSeaweedToken(UploadInfo info, UploadProgressCallback callback, Akeychat.GetSeaweedfsUploadTokenResponse result) {
        Log.i("BaseSendMsgHandler", "we get result:" + result + ",qiniu:" + info.qiNiuKey);
        if (result == null) return null;
        if (uploadNameMap == null)
            uploadNameMap = new HashMap<>();
        uploadNameMap.put(info.uploadFile.getName(), result.getFid());
        return FileUtil.uploadFileToSeaweedSF(result, info.uploadFile, callback,
                AppConfigManager.getInstance().getAccessToken());
    }

    /**
     * Same as the aliyun path, but the upload url comes from the S3 url response; the same
     * uploader helper sends the file.
     */
    private ObservableSource uploadAfterAwsUrl(String realName, UploadInfo info, UploadProgressCallback callback, Akeychat.GetAWSUploadUrlResponse result) {
        Log.i("BaseSendMsgHandler", "we get result:" + result);
        if (result == null) return null;
        if (uploadNameMap == null)
            uploadNameMap = new HashMap<>();
        uploadNameMap.put(realName, realName);
        return FileUtil.uploadFileToAliyunfs(result.getUploadUrl(), realName,
                info.uploadFile, callback);
    }

    /**
     * True only for image messages to the user named customerservice; those uploads get a .png
     * suffix on their stored name.
     */
    private boolean isCustomerServiceImage(ChatMessage message) {
        return "customerservice".equals(UserManager.getInstance().getUserNameByJid(message.getWith()))
                && "image".equals(message.getType());
    }

    /**
     * Returns true at once in an only-read session; otherwise only when all six checks pass: peer
     * not the assistant and not oneself, not an emoticon, the session's read status set, a
     * reviewable type or file name, readable by file name, and peer not a bot or channel.
     */
    protected boolean judgeIsSendWithOnlyReadStatus(Attachment attachment, ChatMessage message) {
        if (AppConfigManager.getInstance().isOnlyReadSession()) {
            Log.i("BaseSendMsgHandler", "force read send");
            return true;
        }
        boolean isNotSystem = !AkeyChatUtils.isAKeyAssistant(message.getWith()) && !UserManager.getInstance().isUserMebyJID(message.getWith());
        boolean isNotEmoticon = !attachment.isEmoticon();
        boolean isReadContent = SessionManager.getInstance().getReadStatusByWith(message.getWith());
        boolean isCanReview = "video".equals(message.getType()) || "image".equals(message.getType()) || FileUtil.judgeCanReviewByFileName(attachment.getFilename(), "directory".equals(attachment.getAkcType()));

        boolean isCanRead = AppConfigManager.getInstance().judgeOnlyReadByFileName(attachment.getFilename(), "directory".equals(attachment.getAkcType()), message);

        boolean isNotChannel = !UserManager.getInstance().isBotOrChannel(message.getWith());

        Log.i("BaseSendMsgHandler", "judgeIsSendWithOnlyReadStatus " + isNotSystem + "*" + isNotEmoticon + "*" + isReadContent + "*" + isCanReview + "*" + isCanRead + "*" + isNotChannel);
        // Equivalent to the conjunction of the six flags logged above.
        return !isNotSystem || !isNotEmoticon || !isReadContent || !isCanReview || !isCanRead || !isNotChannel ? false : true;
    }

    /**
     * Hook run just before each qiniu upload; an override may throw TokenException, which
     * putUploadFile turns into a token error for the message.
     */
    protected void onUploadStart(String sessionId, long uploadFileLen) {

    }

    /**
     * Hook for the moment the attachment holds its final keys; both upload paths call it after the
     * last needed upload succeeds.
     */
    protected void onAttachmentReady() {
    }

    /**
     * Subscribes to one token-then-upload chain and copies its result into the attachment
     * according to info.type. A null observable is only logged, which leaves originalUploaded
     * false, so handleAllAttachUpload then reports an error.
     */
    private void subscribeUpload(Observable observable, UploadInfo info) {
        if (observable == null) {
            Log.w("BaseSendMsgHandler", "observable is null");
            return;
        }
        observable.subscribe(new BaseObserver() {
            @Override
            public void onNext(Object o) {
                // BaseObserver delivers Object; the cast relies on each upload chain emitting
                // UploadFileResult.
                onNext((UploadFileResult) o);
            }

            public void onNext(UploadFileResult result) {
                Log.i("BaseSendMsgHandler", "upload file success");
                // Set as soon as any result arrives, before the validity check below;
                // handleAllAttachUpload reads it right after subscribe to decide whether to upload
                // the thumbnail.
                originalUploaded = true;
                String name = result.getmName();
                long size = result.getmSize();
                // A result is rejected only when the name is empty and the size is negative
                // together.
                if (TextUtils.isEmpty(name) && size < 0) {
                    Log.w("BaseSendMsgHandler", "upload file failed1:" + result);
                    return;
                }
                String realName;
                // For aliyun and aws the result name already is the stored name; seaweed results
                // are translated through uploadNameMap.
                if ("aliyun".equals(AppConfigManager.getInstance().getServer().getCloudFS())
                        || "aws".equals(AppConfigManager.getInstance().getServer().getCloudFS()))
                    realName = name;
                else
                    realName = (String) uploadNameMap.get(name);
                if (AKCAppConfiguration.Companion.canShowTest())
                    EventBusUtil.sendEvent(new UploadNameEvent(realName));
                String downUrl = result.getCompleteLink();
                try {
                    // The fields filled depend on the code set by getAttachType for the source or
                    // prepareThumbUploadInfo for the thumbnail.
                    switch (info.type) {
                        case typeOriginal:
                            // Plain image: key and both urls point at this upload; uploadedTotal
                            // becomes the source length so thumbnail progress resumes after it.
                            uploadedLen += size;
                            attachment.setKey(realName);
                            attachment.setSize(Long.toString(info.uploadFileLen));
                            uploadedTotal = info.uploadFileLen;
                            attachment.setOriginFileUrl(downUrl);
                            attachment.setFileUrl(downUrl);
                            break;
                        // Anti-shot image: the same upload is recorded as both key and origin key,
                        // and the origin size comes from the size field rather than the upload
                        // length.
                        case typeOriginalWithKey:
                            uploadedLen += size;
                            attachment.setOriginSize(Long.toString(BaseSendMsgHandler.this.size));
                            attachment.setOriginKey(realName);
                            attachment.setKey(realName);
                            attachment.setSize(Long.toString(info.uploadFileLen));
                            attachment.setOriginFileUrl(downUrl);
                            attachment.setFileUrl(downUrl);
                            break;
                        // Image (3), video (5) and file (7) thumbnails carry the dimensions
                        // measured in prepareThumbUploadInfo and complete the attachment.
                        case typeImageThumb:
                        case typeVideoThumb:
                        case 7:
                            attachment.setThumbKey(realName);
                            attachment.setWidth(Integer.toString(info.width));
                            attachment.setHeight(Integer.toString(info.height));
                            attachment.setThumbSize(Long.toString(info.uploadFileLen));
                            attachment.setThumbFileUrl(downUrl);
                            onAttachmentReady();
                            break;
                        case typeVideo:
                            uploadedLen += size;
                            attachment.setKey(realName);
                            attachment.setOriginFileUrl(downUrl);
                            attachment.setFileUrl(downUrl);
                            attachment.setSize(Long.toString(BaseSendMsgHandler.this.size));
                            break;
                        // File: completes the attachment here only when no thumbnail will follow,
                        // that is a non-image file with no thumb key.
                        case 6:
                            uploadedLen += size;
                            attachment.setKey(realName);
                            attachment.setSize(Long.toString(BaseSendMsgHandler.this.size));
                            attachment.setOriginFileUrl(downUrl);
                            attachment.setFileUrl(downUrl);
                            if (!message.isImageFile() && TextUtils.isEmpty(attachment.getThumbKey())) {
                                //解决完全没有缩略图的情况
                                onAttachmentReady();
                            }
                            break;
                        // Audio: completes the attachment here when no thumbnail file name was
                        // recorded.
                        case 8:
                            uploadedLen += size;
                            attachment.setKey(realName);
                            attachment.setOriginFileUrl(downUrl);
                            attachment.setFileUrl(downUrl);
                            attachment.setSize(Long.toString(BaseSendMsgHandler.this.size));
                            if (TextUtils.isEmpty(thumbFileName)) {
                                onAttachmentReady();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("BaseSendMsgHandler", "handleUploadResult error is " + e.getMessage());
                    // A failure while filling the attachment marks the message as error and
                    // reports it; the temporary file below is still deleted.
                    message.setStatus("error");
                    MessageManager.remindSendEventFinish(message, null);
                    listener.onSentResult(message, null);
                }

                // Encrypted uploads come from a .encr copy in the cache, which is removed once the
                // result is handled, whatever the type.
                String absolutePath = info.uploadFile.getAbsolutePath();
                if (!TextUtils.isEmpty(absolutePath) && absolutePath.endsWith(".encr")) {
                    Log.i("BaseSendMsgHandler", "delet uploadInfo is " + absolutePath);
                    FileUtil.deleteFile(absolutePath);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    AkeyChatUtils.logException(e);
                }
                // A token failure carries its result into a TokenErrorEvent for the listener; any
                // other error reports null. Both branches mark the message error first.
                boolean isTokenError = e instanceof TokenException;
                TokenException te = isTokenError ? (TokenException) e : null;

                message.setStatus("error");
                MessageManager.remindSendEventFinish(message, te);

                if (isTokenError) {
                    TokenErrorEvent result = new TokenErrorEvent(te.mResult);
                    Log.w("BaseSendMsgHandler", "upload file failed:" + te.mResult.toString());
                    listener.onSentResult(message, result);
                } else {
                    listener.onSentResult(message, null);
                    Log.w("BaseSendMsgHandler", "upload file failed");
                }
            }

            @Override
            public void onComplete() {
                Log.i("BaseSendMsgHandler", "upload file finish");
            }
        });
    }

    /**
     * 是否是远程销毁的消息，如果是的话，就更新数据库中的已读状态并回调发送结果
     */
    private boolean isRemotelyDestroyed(String uniqueID) {
        // Starts at true. Returns true and reports on_destroy when the stored record has this id
        // and status on_destroy; returns false when there is no record or the record has a unique
        // id. A stored record whose unique id is null leaves it true without any callback.
        boolean isCanceled = true;
        IMMessage imMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);
        if (imMessage != null && uniqueID.equals(imMessage.getUniqueId()) && "on_destroy".equals(imMessage.getStatus())) {
            Log.d("BaseSendMsgHandler", "we remote destroy this message,unique id is:" + imMessage.getUniqueId());
            // The database and the in-memory message both get the remote destroy read status
            // before the listener is told.
            MessageManager.getInstance().updateReadStatusByUniqueId(uniqueID, "remote_destory_status");
            message.setReadStatus("remote_destory_status");
            message.setStatus("on_destroy");
            listener.onSentResult(message, null);
        } else if (imMessage == null || imMessage.getUniqueId() != null) {
            isCanceled = false;
        }

        return isCanceled;
    }


    /**
     * Qiniu upload of one file. With checkOriginal it first polls every 200 ms until
     * uploadFinished is true, so the thumbnail waits for the source's success, failure or token
     * error, then drops a thumbnail whose source did not succeed.
     */
    private void putUploadFile(UploadInfo info, boolean checkOriginal) {
        if (checkOriginal && !uploadFinished) {
            //如果原图没有传输完成，就循环等待
            while (!uploadFinished) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (info.isThumb && !originalUploaded) {
            Log.i("BaseSendMsgHandler", "original failed ,drop thumb");
            return;
        }

        try {
            // A token error here also sets uploadFinished and clears originalUploaded, so a
            // thumbnail waiting in the loop above is released and then dropped.
            onUploadStart(sessionId, info.uploadFileLen);
        } catch (TokenException e) {
            uploadFinished = true;
            originalUploaded = false;
            message.setStatus("error");
            TokenErrorEvent result = new TokenErrorEvent(e.mResult);
            MessageManager.remindSendEventFinish(message, e);
            listener.onSentResult(message, result);
            return;
        }
        PutExtra putExtra = new PutExtra();
        putExtra.params = new HashMap<>();
        // The connection is read once; onProcess fails the upload if it is absent, disconnected or
        // unauthenticated at any progress step.
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        Log.i("BaseSendMsgHandler", "lwx upload file = " + info.uri.toString() + ",len:" + info.uploadFileLen + "," + info);
        final long startTime = System.currentTimeMillis();
        FileUploader.putFile(AppContext.get(), qiNiuKey, info.qiNiuKey, info.uri, putExtra, new UploadCallback() {
            @Override
            public void onProcess(long current, long total) {
                Log.i("BaseSendMsgHandler", "check current:" + current + ",total:" + total + ",all total:" + totalLen + ",all cur:" + uploadedTotal + "**" + message.getUniqueId());
                // An offline connection is reported through this callback's own onFailure with a
                // null error.
                if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                    onFailure(null);
                    return;
                }
                // Thumbnail bytes are offset by the source's size and clamped to totalLen.
                // Example: totalLen 1200, uploadedTotal 1000, thumbnail current 150 gives 1150; a
                // thumbnail current of 300 would be clamped to 1200.
                current = info.isThumb ? current + uploadedTotal : current;
                current = Math.min(current, totalLen);
                listener.onProgress(current, totalLen, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {

                    IMMessage imMessage;
                    // Unstable-chat messages are looked up in their own store.
                    if ("unstable".equals(message.getChatType())) {
                        imMessage = UnstableMessageManager.getIntance().getUnstableMessageByUniqueID(message.getUniqueId());
                    } else {
                        imMessage = MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId());
                    }
                    // Only inprogress, download or success records may continue; a missing record
                    // or any other status ends this upload as an error and releases a waiting
                    // thumbnail.
                    if (imMessage == null || (!"inprogress".equals(imMessage.getStatus())
                            && !"download".equals(imMessage.getStatus())
                            && !"success".equals(imMessage.getStatus()))) {
                        uploadFinished = true;
                        Log.d("BaseSendMsgHandler", "message is null or message status is not progress in success:" + (imMessage == null ? "null" : imMessage.getStatus()));
                        markSendError();
                        return;
                    }
                    Log.i("BaseSendMsgHandler", "check current thread:" + Thread.currentThread().getName() +
                            ",is ui-thread:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                    // A remotely destroyed message has already been reported by
                    // isRemotelyDestroyed, so this only releases the waiter.
                    if (isRemotelyDestroyed(message.getUniqueId())) {
                        uploadFinished = true;
                        return;
                    }

                    Log.i("lwxtest","resp is "+response.toString());
                    // The server response is parsed into an Attachment that supplies key, hash,
                    // mime type and size.
                    Attachment att = Attachment.loads(response);
                    if (att == null) {
                        uploadFinished = true;
                        Log.w("BaseSendMsgHandler", "attach is null");
                        markSendError();
                        return;
                    }
                    // The server-reported size must parse as a long. Otherwise the catch below
                    // sets uploadFinished and marks the send as failed.
                    long oldLen = Long.parseLong(att.getSize());
                    // A thumbnail adds its size to uploadedTotal; the source sets uploadedTotal to
                    // its own size and adds it to uploadedLen, which updateMsgStorage later
                    // reports.
                    if (info.isThumb)
                        uploadedTotal += oldLen;
                    else {
                        uploadedLen += oldLen;
                        uploadedTotal = oldLen;
                    }

                    Attachment attachment = message.getAttachment();
                    if (!info.isThumb) {
                        // Anti-shot sources go under the origin key and url, others under the main
                        // key and url. For encrypted uploads the sizes come from
                        // info.originFileLen, the length measured locally in buildUploadInfo,
                        // instead of the server's size.
                        if (attachment.getAntiShot() == 1) {
                            attachment.setOriginKey(att.getKey());
                            attachment.setOriginFileUrl(FileUtil.getDownloadUrlByKey(att.getKey()));
                            if(info.isEncrypted) {
                                attachment.setOriginSize(String.valueOf(info.originFileLen));
                            } else {
                                attachment.setOriginSize(att.getSize());
                            }
                        } else {
                            attachment.setKey(att.getKey());
                            attachment.setFileUrl(FileUtil.getDownloadUrlByKey(att.getKey()));
                        }
                        attachment.setHash(att.getHash());
                        attachment.setMimeType(att.getMimeType());
                        // Dimensions are written only when prepareThumbUploadInfo set them to
                        // positive values before the upload started.
                        if (width > 0)
                            attachment.setWidth(Integer.toString(width));
                        if (height > 0)
                            attachment.setHeight(Integer.toString(height));
                        if(info.isEncrypted){
                            attachment.setSize(String.valueOf(info.originFileLen));
                        }else{
                            attachment.setSize(att.getSize());
                        }
                    } else {
                        attachment.setThumbFileUrl(FileUtil.getDownloadUrlByKey(att.getKey()));
                        // For anti-shot images the blurred thumbnail also becomes the main key and
                        // file url, so the real original is reachable only through the origin key
                        // set by the source upload.
                        if (attachment.getAntiShot() == 1) {
                            attachment.setKey(att.getKey());
                            attachment.setThumbKey(att.getKey());
                            attachment.setFileUrl(FileUtil.getDownloadUrlByKey(att.getKey()));
                            if(info.isEncrypted) {
                                attachment.setThumbSize(String.valueOf(info.originFileLen));
                            } else {
                                attachment.setThumbSize(att.getSize());
                            }
                        } else {
                            attachment.setThumbHash(att.getHash());
                            attachment.setThumbKey(att.getKey());
                            if(info.isEncrypted){
                                attachment.setThumbSize(String.valueOf(info.originFileLen));
                            }else{
                                attachment.setThumbSize(att.getSize());
                            }
                        }

                        // The listener is notified after each successful thumbnail, with no event.
                        listener.onSentResult(message, null);
                    }

                    String type = message.getType();
                    // onAttachmentReady fires after the last needed piece: the thumbnail for
                    // video, image and image files, and the single upload for audio and non-image
                    // files.
                    if (("video".equals(type) && info.isThumb)
                            || ("image".equals(type) && info.isThumb)
                            || "audio".equals(type)
                            || ("file".equals(type) && !message.isImageFile())
                            || ("file".equals(type) && message.isImageFile() && info.isThumb)) {
                        onAttachmentReady();
                    }
                    // Only a successful source opens the gate for its thumbnail; uploadFinished is
                    // written last, so the waiting thread sees the attachment and counters updated
                    // before it.
                    if (!info.isThumb)
                        originalUploaded = true;
                    uploadFinished = true;
                    // The uri string equals the prepared upload path, so this removes the .encr
                    // temporary copy.
                    String uploadPath = info.uri.toString();
                    if (!TextUtils.isEmpty(uploadPath) && uploadPath.endsWith(".encr")) {
                        Log.i("BaseSendMsgHandler", "delet uploadInfo is " + uploadPath);
                        FileUtil.deleteFile(uploadPath);
                    }

                } catch (Exception e) {
                    // Any exception releases a waiting thumbnail and reports the send as failed.
                    uploadFinished = true;
                    markSendError();
                }
            }

            @Override
            public void onFailure(final Exception error) {
                // Set first so a thumbnail waiting in putUploadFile always leaves its loop.
                uploadFinished = true;
                if (!isRemotelyDestroyed(message.getUniqueId())) {
                    Log.d("BaseSendMsgHandler", "we send file message failure,unique id is:" + message.getUniqueId() + ",isthumb" + info.isThumb);
                    IMMessage imMessage = MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId());
                    // Only a record still in flight is switched to error, so a record already in
                    // error, send_message or success state is not reported again.
                    if (imMessage != null
                            && !"error".equals(imMessage.getStatus())
                            && !"send_message".equals(imMessage.getStatus())
                            && !"success".equals(imMessage.getStatus())) {
                        message.setStatus("error");
                        listener.onSentResult(message, null);
                    }
                }
                String errMsg;
                // errMsg falls back to a single space when the failure came from onProcess with a
                // null error.
                if (error != null) {
                    error.printStackTrace();
                    errMsg = error.getMessage();
                } else {
                    errMsg = " ";
                }
                // Logs the failed PUT with the upload size, the object key, the milliseconds
                // elapsed since the upload started and the error message.
                AKCCheckPoint.aliyunLogCloud(new HashMap<String, String>() {
                    {
                        put("s", "" + info.uploadFileLen);
                        put("k", "" + info.qiNiuKey);
                        put("m", "PUT");
                        put("e", "0");
                        put("tt", "" + (System.currentTimeMillis() - startTime));
                        put("res", "1");
                        put("msg", errMsg);
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_CLOUD_E.getValue());
            }
        });
    }

    /**
     * Resolves a path or uri to the file to upload and, for non-plain messages, encrypts it into
     * the global cache as its name plus .encr and returns that path. Plain vault files are copied
     * to a temporary file; any other plain path is returned unchanged. Also refreshes the size
     * field.
     */
    private String prepareUploadPath(String path, ProgressListener progressReporter, Object extra, String key) {
        File uploadFile;
        if (FileUtil.checkPathValid(path)) {
            uploadFile = new File(path);
        } else {
            // A string that is not a valid file path is treated as a uri and its encoded path is
            // used.
            Uri uri = Uri.parse(path);
            uploadFile = new File(uri.getEncodedPath());
        }
        String uploadPath = uploadFile.getAbsolutePath();
        // Vault paths are handed to the encryptor as given, not as the resolved absolute path.
        if (FileUtil.isVaultPath(path)) {
            uploadPath = path;
        }

        boolean encrypted = false;
        if (message != null) {
            encrypted = !message.getSecurity().equals("plain");
            if (message.getAttachment() != null) {
                String szText = message.getAttachment().getSize();
                if (!TextUtils.isEmpty(szText)) {
                    try {
                        size = Long.parseLong(szText);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Falls back to the file length when no positive size came from the attachment; a positive
        // value from an earlier call is kept when the attachment has no size text.
        if (size <= 0) { //未设置size
            size = uploadFile.length();
        }

        if (encrypted) {//应该加密
            AKeyManager.EncryptKeyInfo keyInfo = getEncryptKeyInfo();
            // Encryption needs a key from the subclass; without one this exception propagates out
            // of buildUploadInfo and nothing is uploaded.
            if (keyInfo == null) {
                throw new IllegalStateException("null info do not upload");
            }
            Log.i("BaseSendMsgHandler", "encryption the file " + uploadPath
                    + " start on " + DateUtil.getCurDateStr()
                    + ",file is exist:" + FileUtil.isFileExist(uploadPath));
            String encryptUploadPath = FileUtil.getGlobalCachePath() + uploadFile.getName() + ".encr";
            boolean result;
            // The new scheme derives key and iv from keyInfo.keyMaterial with HKDF; the other
            // scheme uses keyInfo.key and keyInfo.iv directly.
            if(AppConfigManager.getInstance().isUseNewEncryptFile()){
                int keyLen = AKCEncryptWrapper.getInstance().NativeEncryptKeyLen();
                int ivLen = AKCEncryptWrapper.getInstance().NativeEncryptIvLen();
                byte[] keyIv = AKCEncryptWrapper.getInstance().NativeHKDF(keyInfo.keyMaterial,keyLen+ivLen);
                byte[] keyBytes = new byte[keyLen];
                byte[] iv = new byte[ivLen];
                Log.d("lxw","new key1 is "+keyIv);
                // 派生结果的前 keyLen 字节为密钥，其余为 IV
                for(int i=0;i<keyIv.length;i++){
                    // Example: with keyLen 32 and ivLen 16, the 48 derived bytes split as indexes
                    // 0 to 31 into the key and 32 to 47 into the iv.
                    if(i < keyLen){
                        keyBytes[i] = keyIv[i];
                    }else{
                        iv[i-keyLen] = keyIv[i];
                    }
                }
               result = AKeyManager.getInstance().newEncryptFile(uploadPath,encryptUploadPath,keyBytes,iv,progressReporter);
            } else {
                 result = AKeyManager.getInstance().newEncryptFile(uploadPath, encryptUploadPath, keyInfo.key, keyInfo.iv, progressReporter);
            }
            // When buildUploadInfo passes a key name, the .encr suffix is added to it and stored
            // on the info.
            if (!TextUtils.isEmpty(key) && extra instanceof UploadInfo) {
                key = key + ".encr";
                UploadInfo info = (UploadInfo) extra;
                info.qiNiuKey = key;
            }
            Log.i("BaseSendMsgHandler", "encryption the file " + uploadPath
                    + " end on " + DateUtil.getCurDateStr() + ",newEncryptFile is success:" + result);
            // A failed encryption is only logged; the .encr path is returned anyway, and a missing
            // file then measures as length 0 in buildUploadInfo.
            if (!FileUtil.isFileExist(encryptUploadPath)) {
                Log.i("BaseSendMsgHandler", "encryption the file failed ,path is " + encryptUploadPath);
            }
            return encryptUploadPath;
        } else if (FileUtil.isVaultPath(path) && FileUtil.isFileExist(path)) {
            File destFile = FileUtil.copyVaultFileToTemp(path);
            if(destFile != null && destFile.exists()) {
                return destFile.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Builds one UploadInfo: derives a unique object name, prepares (and possibly encrypts) the
     * file, then measures it. The name is the identify prefix, an underscore and the MD5 of the
     * current nanoTime plus the file name, with .png added for customer-service images.
     */
    private UploadInfo buildUploadInfo(String path, ProgressListener progressReporter, String qiNiuKey, Akeychat.ChatType chatType, boolean thumb, boolean custServiceImage) {
        UploadInfo info = new UploadInfo();
        File filePath = new File(path);
        String fileName = filePath.getName();
        fileName = qiNiuKey + "_" + Md5Util.MD5Encode(System.nanoTime() + "_" + fileName) + (custServiceImage ? ".png" : "");
        String uploadPath = prepareUploadPath(path, progressReporter, info, fileName);
        File uploadFile = new File(uploadPath);
        // Both lengths come from the prepared file, so for encrypted uploads they are the length
        // of the .encr copy.
        info.originFileLen = uploadFile.length();
        info.uploadFile = uploadFile;
        info.uploadFileLen = uploadFile.length();
        info.chatType = chatType;
        info.absolutePath = path;
        info.isThumb = thumb;
        // Uses the same test as prepareUploadPath: any security other than plain counts as
        // encrypted.
        info.isEncrypted = !message.getSecurity().equals("plain");
        info.uri = Uri.parse(uploadPath);
        info.qiNiuKey = fileName;
        Log.i("BaseSendMsgHandler", "getAllUploadInfo path is " + info);
        return info;
    }

    /**
     * Maps the message type to the source code read by subscribeUpload: image 1, or 2 with
     * anti-shot, video 4, file 6, audio 8, anything else -1, which handleAllAttachUpload rejects.
     */
    private int getAttachType() {
        int type = 0;
        switch (message.getType()) {
            case "image":
                if (message.getAttachment().getAntiShot() == 1)
                    type = typeOriginalWithKey;
                else
                    type = typeOriginal;
                break;
            case "video":
                type = typeVideo;
                break;
            case "file":
                type = 6;
                break;
            case "audio":
                type = 8;
                break;
            default:
                type = -1;
                break;
        }
        return type;
    }

    /**
     * 防截屏功能：如果 antiShot == 1，则使用原图的 uri，否则使用 srcUri
     */
    private String getSourceUri() {
        if (message.getAttachment().getAntiShot() == 1) {
            return message.getAttachment().getOriginUri();
        } else {
            return message.getAttachment().getSrcUri();
        }
    }

    /**
     * Chooses the store from sfsID: aliyun and aws need the peer's user name for the token
     * request; any other value goes to seaweed.
     */
    Observable getUploadObservable(UploadInfo info, String sfsID) {
        if ("aliyun".equals(sfsID)) {
            return getAliyunFsUploadObservable(UserManager.getInstance().getUserNameByJid(message.getWith()), info, progressCallback);
        } else if ("aws".equals(sfsID)) {
            return getS3UploadObservable(UserManager.getInstance().getUserNameByJid(message.getWith()), info, progressCallback);
        }
        return getSeaweedUploadObservable(info, progressCallback);
    }

    /**
     * Requests a signed PUT for a random name derived from the upload file's name, passing 1000 *
     * 60 * 60 = 3,600,000 as the lifetime argument together with chat type, file size and
     * attachment type; the token result then starts the upload.
     */
    Observable getAliyunFsUploadObservable(String with, UploadInfo info, UploadProgressCallback callback) {
        String uploadName = info.uploadFile.getName();
        String postfix = isCustomerServiceImage(message) ? ".png" : "";
        String realName = FileUtil.getRandomFileNameForAliyun(uploadName) + postfix;
        Akeychat.RecordType type = Akeychat.RecordType.Chat;
        Akeychat.ChatType chatType = info.chatType;
        long size = info.uploadFile.length();
        // A missing attachment sends attType -1.
        int attType = message.getAttachment() != null ? message.getAttachment().getAttType() : -1;
        return FileUtil.getAliyunFsUploadResource(realName, 1000 * 60 * 60, "PUT", type, with, chatType, size, attType)
                .flatMap(result -> uploadAfterAliyunToken(realName, with, info, callback, result));
    }

    /**
     * Requests a seaweed upload token with sessionId, so handleAllAttachUpload must set sessionId
     * first; any error reading the attachment leaves attType at -1.
     */
    Observable getSeaweedUploadObservable(UploadInfo info, UploadProgressCallback callback) {
        int attType = -1;
        try {
            attType = message.getAttachment().getAttType();
        } catch (Exception ignored) {
        }
        return FileUtil.getUploadResource(sessionId, info.uploadFileLen, info.chatType, attType)
                .flatMap(result -> uploadAfterSeaweedToken(info, callback, result));
    }

    /**
     * S3 variant of the aliyun chain, with the same naming and request arguments.
     */
    Observable getS3UploadObservable(String with, UploadInfo info, UploadProgressCallback callback) {
        String uploadName = info.uploadFile.getName();
        String postfix = isCustomerServiceImage(message) ? ".png" : "";
        String realName = FileUtil.getRandomFileNameForAliyun(uploadName) + postfix;
        Akeychat.RecordType type = Akeychat.RecordType.Chat;
        Akeychat.ChatType chatType = info.chatType;
        long size = info.uploadFile.length();
        int attType = message.getAttachment() != null ? message.getAttachment().getAttType() : -1;
        return FileUtil.getS3UploadResource(realName, 1000 * 60 * 60, "PUT", type, with, chatType, size, attType)
                .flatMap(result -> uploadAfterAwsUrl(realName, info, callback, result));
    }

    /**
     * 附件的缩略图 key、原图 key 和文件密钥是否都已具备
     */
    protected boolean hasCompleteAttachmentKeys() {
        // Either the main key or the origin key suffices; a null attachment gives false.
        boolean result = false;
        Attachment attache = message.getAttachment();
        if (attache != null) {
            String thumbKey = attache.getThumbKey();
            String origKey = attache.getKey();
            String originKey = attache.getOriginKey();
            String keyBase64 = attache.getFileKeyBase64();
            if (!TextUtils.isEmpty(thumbKey) && (!TextUtils.isEmpty(origKey) || !TextUtils.isEmpty(originKey)) && !TextUtils.isEmpty(keyBase64)) {
                result = true;
            }
        }
        return result;
    }

    protected void removeFromTransformTable2() {
        // Uses the uniqueId field, so it also works for handlers built from a unique id alone.
        MessageManager.getInstance().removeFromTransformTable(uniqueId);
    }

    /**
     * Marks the in-memory message as error and reports it with no event; unlike the other error
     * paths it does not call remindSendEventFinish.
     */
    void markSendError() {
        message.setStatus("error");
        listener.onSentResult(message, null);
    }

    protected abstract AKeyManager.EncryptKeyInfo getEncryptKeyInfo();

    /**
     * Only when waitForConnection is set, sleeps in one-second steps until connected, giving up
     * after 10 completed sleeps; it returns whether or not the connection came back.
     */
    void waitForXmppConnection() {
        //等待xmpp reconnect
        if (waitForConnection) {
            int idx = 0;
            while (!XMPPConnectionManager.Companion.getInstance().getConnection().isConnected()) {
                Log.d("BaseSendMsgHandler", "xmpp disConnected ");
                try {
                    Thread.sleep(1000);
                    idx++;
                    if (idx == 10) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupted sleep does not count toward the 10.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prepares the thumbnail upload for video, file and image messages, creating, scaling or
     * blurring the thumbnail as needed and storing width and height in the fields. Returns null
     * when no thumbnail can be produced, and handleAllAttachUpload then uploads the source alone.
     * Other types keep the attachment's thumb uri with code -1, which subscribeUpload ignores.
     */
    UploadInfo prepareThumbUploadInfo(String type, String identify, Akeychat.ChatType chatType) {
        UploadInfo infoForThumb = null;
        String uploadThumbPath = null;
        boolean thumb = true;
        Attachment attachment = message.getAttachment();
        if (attachment == null) {
            Log.i("BaseSendMsgHandler", "getAllUploadInfoForThumb attachment is null");
            return null;
        }
        uploadThumbPath = attachment.getThumbUri();
        int thumbType = -1;
        if ("video".equals(type)) {//video thumb handle
            // Strips a trailing .decr (5 characters) so the path without it is uploaded.
            if (uploadThumbPath.endsWith(".decr")) {
                uploadThumbPath = uploadThumbPath.substring(0, uploadThumbPath.length() - 5);
            }
            thumbFileName = FileUtil.getFileNameByPath(uploadThumbPath);
            width = message.getAttachment().getWidth();
            height = message.getAttachment().getHeight();
            thumbType = typeVideoThumb;
            // Falls back to decoding the thumbnail when the attachment lacks positive dimensions.
            if (width <= 0 || height <= 0) {
                Bitmap thumbBitMap = FileUtil.readBitmapFromLocalFile(uploadThumbPath);
                if (thumbBitMap != null) {
                    width = thumbBitMap.getWidth();
                    height = thumbBitMap.getHeight();
                    thumbBitMap.recycle();
                }
            }
        } else if ("file".equals(type) &&
                (message.isImageFile() || !TextUtils.isEmpty(attachment.getThumbKey()))) {
            //是否为image文件，如果带有thumbKey也认为有缩略图,下载的情况
            thumbType = 7;
            thumbFileName = FileUtil.getFileNameByPath(uploadThumbPath);
            // An invalid thumb path means a thumbnail is generated from the source; its path is
            // built from the fileName field, which handleAllAttachUpload sets before calling this.
            if (!FileUtil.checkPathValid(uploadThumbPath)) {
                uploadThumbPath = message.getAttachment().getSrcUri();
                uploadThumbPath = AkeyChatUtils.generateThumbnailPath(FileUtil.getGlobalCachePath() + fileName);//generate thumbnail path
                Bitmap thumbBitMap = FileUtil.readBitmapFromLocalFile(message.getAttachment().getSrcUri());
                // A source that cannot be decoded turns the message into a non-image file with an
                // empty thumb uri, so no thumbnail upload follows.
                if (thumbBitMap == null) {
                    message.setImageFile(false);
                    message.getAttachment().setThumbUri(Constants.getEmptyString());
                    Log.i("BaseSendMsgHandler", "readBitmapFromLocalFile failed");
                    return null;
                }
                int[] reSizes = AkeyChatUtils.calculateScaledSize(thumbBitMap.getWidth(),
                        thumbBitMap.getHeight());
                Bitmap zoombmp = ImageUtil.zoomBitmap(thumbBitMap, reSizes[0], reSizes[1]);//resize bitmap
                thumbFileName = FileUtil.getFileNameByPath(uploadThumbPath);
                width = zoombmp.getWidth();
                height = zoombmp.getHeight();
                try {
                    ImageUtil.saveImage(zoombmp, uploadThumbPath);//save image
                } catch (Exception e) {
                    e.printStackTrace();
                    // The toast says the media is missing when the source file is gone, and that
                    // storage is full otherwise; it is posted only when
                    // FileUtil.checkSdcardCapability returns true.
                    if (FileUtil.checkSdcardCapability())
                        EventBusUtil.sendEvent(ToastEvent.newToastEvent(!new File(message.getAttachment().getSrcUri()).exists() ? R.string.media_file_does_not : R.string.sdcard_full_your_msg_can_not_display));
                    Log.i("BaseSendMsgHandler", "saveImage failed");
                    return null;
                }
                message.getAttachment().setThumbUri(uploadThumbPath);//set thumb uri
            } else {
                width = message.getAttachment().getWidth();
                height = message.getAttachment().getHeight();
            }
        } else if ("image".equals(type)) {
            thumbType = typeImageThumb;
            Bitmap thumbBitMap = null;
            if (message.getAttachment().getAntiShot() == 1) {//如果该图片要防截屏，就上传原图模糊后的缩略图
                // The blurred thumbnail is written beside the original as its uri plus .thumb;
                // width and height are the original's, not the scaled size.
                uploadThumbPath = message.getAttachment().getOriginUri() + ".thumb";
                Bitmap originalBitMap = FileUtil.readBitmapFromLocalFile(message.getAttachment().getOriginUri());
                if (originalBitMap == null) {
                    Log.w("BaseSendMsgHandler", "original bitmap is null");
                    return null;
                }
                width = originalBitMap.getWidth();
                height = originalBitMap.getHeight();
                int[] reSizes = AkeyChatUtils.calculateScaledSize(originalBitMap.getWidth(),
                        originalBitMap.getHeight());
                Bitmap resizeBitMap = ImageUtil.zoomBitmap(originalBitMap, reSizes[0], reSizes[1]);
                thumbBitMap = BlurUtil.doBlur(resizeBitMap, 40, false);
            } else {
                uploadThumbPath = AkeyChatUtils.generateThumbnailPath(message.getAttachment().getSrcUri());//generate thumbnail path
                // An existing generated thumbnail is reused; it is decoded only when stored
                // dimensions are missing, and that bitmap is then saved back to the same path
                // below while width and height keep the stored values.
                if (FileUtil.checkPathValid(uploadThumbPath)) {//if path is exist and valid
                    width = message.getAttachment().getWidth();
                    height = message.getAttachment().getHeight();
                    if (width <= 0 || height <= 0) {
                        thumbBitMap = FileUtil.readBitmapFromLocalFile(uploadThumbPath);//read bitmap from local file
                    }
                } else {
                    Bitmap originalBitMap = FileUtil.readBitmapFromLocalFile(message.getAttachment().getSrcUri());
                    if (originalBitMap == null) {
                        Log.w("BaseSendMsgHandler", "thumb nail is null");
                        return null;
                    }
                    int[] reSizes = AkeyChatUtils.calculateScaledSize(originalBitMap.getWidth(),
                            originalBitMap.getHeight());
                    thumbBitMap = ImageUtil.zoomBitmap(originalBitMap, reSizes[0], reSizes[1]);
                    width = thumbBitMap.getWidth();
                    height = thumbBitMap.getHeight();
                }
            }

            thumbFileName = FileUtil.getFileNameByPath(uploadThumbPath);
            // A failed save here only posts a toast; the existence check below decides whether the
            // thumbnail is uploaded.
            try {
                if (thumbBitMap != null) {
                    ImageUtil.saveImage(thumbBitMap, uploadThumbPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (FileUtil.checkSdcardCapability())
                    EventBusUtil.sendEvent(ToastEvent.newToastEvent(!new File(message.getAttachment().getSrcUri()).exists() ? R.string.media_file_does_not : R.string.sdcard_full_your_msg_can_not_display));
            }
            Log.i("BaseSendMsgHandler", "thumbUri is " + uploadThumbPath);
            message.getAttachment().setThumbUri(uploadThumbPath);
        }
        // Each branch ends here: no file at the thumb path means no thumbnail upload.
        if (!FileUtil.isFileExist(uploadThumbPath)) {
            Log.i("BaseSendMsgHandler", "thumbUri is not exist");
            return null;
        }
        infoForThumb = buildUploadInfo(uploadThumbPath, progressReporter, identify, chatType, thumb, isCustomerServiceImage(message));
        infoForThumb.type = thumbType;
        infoForThumb.width = width;
        infoForThumb.height = height;
        Log.i("BaseSendMsgHandler", "getAllUploadInfoForThumb finish");
        return infoForThumb;
    }

    /**
     * Entry point for subclasses. Order matters: sessionId before any token request, fileName
     * before prepareThumbUploadInfo, and totalLen before the uploads start. Example: a 1000 byte
     * source and a 200 byte thumbnail give totalLen 1200.
     */
    void handleAllAttachUpload(String identify, Akeychat.ChatType chatType, String uploadType) {
        Log.i("BaseSendMsgHandler", "handleAllAttachUpload type is " + uploadType);
        if (attachment == null) {
            attachment = message.getAttachment();
        }
        // Without a stored session, the id is derived from the peer's local part (before @) and
        // one's own user name.
        AKSessionBean akSessionBean = SessionManager.getInstance().getAKSession(message.getWith());
        if (akSessionBean != null)
            sessionId = akSessionBean.getSessionId();
        else {
            String myName = AppConfigManager.getInstance().getUsername();
            String with = message.getWith().split("@")[0];
            sessionId = SessionIdUtil.getSessionIdByName(with, myName);
        }

        String sourcePath = getSourceUri();
        // The source is prepared, and encrypted if needed, before the type check, so an
        // unsupported type still goes through encryption before being reported as an error.
        UploadInfo infoForSource = buildUploadInfo(sourcePath, progressReporter, identify, chatType, false, isCustomerServiceImage(message));
        int attType = getAttachType();
        if (attType == -1) {
            Log.i("BaseSendMsgHandler", "other message type");
            message.setStatus("error");
            listener.onSentResult(message, null);
            return;
        }
        infoForSource.type = attType;
        fileName = FileUtil.getFileNameByPath(sourcePath);
        UploadInfo infoForThumb = prepareThumbUploadInfo(message.getType(), identify, chatType);
        Log.i("BaseSendMsgHandler", "infoForThumb is " + infoForThumb);
        totalLen = infoForSource.uploadFileLen + (infoForThumb == null ? 0 : infoForThumb.uploadFileLen);
        // Rx stores: the thumbnail is uploaded only if originalUploaded is already true when the
        // first subscribe returns; otherwise the message is reported as an error. uploadedTotal is
        // set to the source length so thumbnail progress starts after it.
        if ("seaweedfs".equals(uploadType) || "aliyun".equals(uploadType) || "aws".equals(uploadType)) {
            subscribeUpload(getUploadObservable(infoForSource, uploadType), infoForSource);
            uploadedTotal = infoForSource.uploadFileLen;
            if (!originalUploaded) {
                Log.w("BaseSendMsgHandler", "upload original failed");
                message.setStatus("error");
                listener.onSentResult(message, null);
            } else if (infoForThumb != null) {
                subscribeUpload(getUploadObservable(infoForThumb, uploadType), infoForThumb);
            }
        } else if ("qiniu".equals(uploadType)) {
            // Qiniu: the thumbnail call passes checkOriginal, so it waits on uploadFinished from
            // the source upload.
            putUploadFile(infoForSource, false);
            if (infoForThumb != null)
                putUploadFile(infoForThumb, true);
        }
    }

    /**
     * Sets akcType to image/gif for image messages whose source is a GIF; a null attachment is
     * only logged.
     */
    void fixGifType() {
        if (attachment == null) {
            Log.w("BaseSendMsgHandler", "attachment is null");
            return;
        }
        if ("image".equals(message.getType()) && ImageUtil.isGifImage(attachment.getSrcUri())) {
            attachment.setAkcType("image/gif");
        }
    }

    /**
     * Stores the storage JSON on the message and as a property of the outgoing XMPP message. For
     * content, the existing storage JSON is kept and orig_msg_id is filled with this message's id
     * only when empty, so an existing origin id survives. Otherwise a new record lists the
     * uploaded keys and their local file names in matching order, plus uploadedLen, chat type,
     * peer, own JID, ids and the server's file encryption version.
     */
    void updateMsgStorage(Message sendMessage, String type, boolean isContent) {
        com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject();
        if (isContent) {
            com.alibaba.fastjson.JSONObject storageJson = JSON.parseObject(message.getMsgStorage());
            String origMsgId = storageJson.getString("orig_msg_id");
            storageJson.put("orig_msg_id", TextUtils.isEmpty(origMsgId) ? message.getUniqueId() : origMsgId);
            String msgStorageStrNew = storageJson.toJSONString();
            message.setMsgStorage(msgStorageStrNew);
            MessageManager.addProperty(sendMessage, "message.prop.storage", msgStorageStrNew);
        } else {
            JSONArray keys = new JSONArray();
            JSONArray files = new JSONArray();
            // File and audio list the main key first; a file with a thumb key adds the thumbnail
            // pair in second position.
            if ("file".equals(type) || "audio".equals(type)) {
                keys.add(attachment.getKey());
                files.add(fileName);
                if ("file".equals(type)) {
                    if (!TextUtils.isEmpty(attachment.getThumbKey())) {
                        keys.add(attachment.getThumbKey());
                        files.add(thumbFileName);
                    }
                }
                // Only for security encryption, the cached copy at srcUri plus .encr is deleted
                // here.
                if ("encryption".equals(message.getSecurity())) {
                    String oldPath = attachment.getSrcUri();
                    FileUtil.deleteFile(oldPath + ".encr");
                }
            } else if ("image".equals(type) || "video".equals(type)) {
                // Image and video always list two pairs, source then thumbnail, even when a thumb
                // key or name is empty.
                keys.add(attachment.getKey());
                keys.add(attachment.getThumbKey());
                files.add(fileName);
                files.add(thumbFileName);
            }
            data.put("keys", keys);
            data.put("files", files);
            data.put("size", uploadedLen);
            data.put("chattype", message.getChatType());
            data.put("with", message.getWith());
            String myName = UserManager.getInstance().getUserMe().getJID();
            data.put("src", myName);
            data.put("orig_msg_id", message.getUniqueId());
            data.put("pre_msg_id", "");
            data.put("file_encrypt_ver", AppConfigManager.getInstance().getServer().getFile_encrypt_ver());
            String msgStorageStr = data.toJSONString();

            message.setMsgStorage(msgStorageStr);
            MessageManager.addProperty(sendMessage, "message.prop.storage", msgStorageStr);
        }
    }

    /**
     * Describes one prepared upload; buildUploadInfo fills it, then the caller sets type, width
     * and height. type holds the codes 1 to 8 or -1 that subscribeUpload switches on.
     */
    public static class UploadInfo {
        long originFileLen;
        long uploadFileLen;
        File uploadFile;
        int type;
        int height;
        int width;
        Akeychat.ChatType chatType;
        Uri uri;

        String absolutePath;
        /**
         * Object name used as the upload key: identify prefix, underscore, MD5 hash and an
         * optional .png suffix.
         */
        String qiNiuKey;
        boolean isEncrypted;
        boolean isThumb;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AllUploadInfo{");
            sb.append("originFileLen=").append(originFileLen);
            sb.append(", uploadFileLen=").append(uploadFileLen);
            sb.append(", uploadFile=").append(uploadFile);
            sb.append(", type=").append(type);
            sb.append(", width=").append(width);
            sb.append(", height=").append(height);
            sb.append(", chatType=").append(chatType);
            sb.append(", uri=").append(uri);
            sb.append(", absolutePath='").append(absolutePath).append('\'');
            sb.append(", qiNiuKey='").append(qiNiuKey).append('\'');
            sb.append(", isEncrypted=").append(isEncrypted);
            sb.append(", isThumb=").append(isThumb);
            sb.append('}');
            return sb.toString();
        }
    }
}
