/*
 * Provides a chat panel of extra send actions: a camera button, an image picker, a vibration ping,
 * a switch to text input, a red-packet dialog and a hold-to-talk mic. Picked or recorded media
 * comes back through onActivityResult, which finds a local file path and calls sendFile; sendFile
 * compresses large images, opens a stream and hands it to uploadStream, which dispatches an
 * "upload" task. onMessage gets the server key, renames the local file into a cache under a name
 * derived from that key, and passes a tagged message string to the MessageSender. pendingType is a
 * single-slot busy flag: while it is not Other_type, button clicks are refused until the upload
 * succeeds or fails. Hosts must call bindChat and setSendExtraListener before use and forward
 * their activity results to onActivityResult.
 */
package com.meta.chat.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.meta.chat.BaseActivity;
import com.meta.chat.CameraActivity;
import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;

import app.model.MessageType;
import app.model.RedPacket;
import app.model.UserInfo;
import app.account.FileLoader;
import app.account.FileCache;
import app.account.ImageCache;
import app.account.ImageLoader;
import api.NetworkMonitor;
import api.ApiTaskManager;
import api.ResponseHandler;
import util.BitmapUtils;
import util.FileUtils;
import util.Logger;

public class SendExtraView extends LinearLayout implements View.OnClickListener, ResponseHandler.MessageSink {

    /**
     * Request codes passed to chatHost.startActivityForResult; results reach this view only when
     * the host forwards them to onActivityResult, which switches on these values.
     */
    static final int REQUEST_PICK_IMAGE = 0;
    public static final int REQUEST_TAKE_PHOTO = 1;
    public static final int REQUEST_RECORD_VIDEO = 2;
    static final int REQUEST_PICK_FILE = 3;
    static final int REQUEST_PICK_AUDIO = 4;

    /**
     * 1 << 20 is 1,048,576 bytes and 5 << 20 is 5,242,880 bytes; sendFile compares the size only
     * for Picture and VideoCover uploads, so the limit passed with other types has no effect
     * there.
     */
    static final long MAX_IMAGE_SIZE = (1 << 20);
    static final long MAX_VIDEO_SIZE = (5 << 20);

    ImageCache imageStorage;
    BaseActivity chatHost;
    MessageSender listener;

    ListView messageList;
    String targetId;

    protected LayoutInflater inflater;

    /**
     * Other_type means idle; sendFile sets the real type once a stream is open, and onMessage or a
     * failure path sets it back.
     */
    MessageType pendingType = MessageType.Other_type;
    /**
     * Local file of the upload in flight; onMessage renames it into the cache once the server
     * returns a key.
     */
    String pendingPath = null;
    Context context = null;

    /**
     * Video sending spans two uploads, and these fields carry state between them: an empty key
     * means that part has not been returned yet.
     */
    String firstFramePath = "";
    String videoKeyId = "";
    String coverKeyId = "";
    String videoDuration = "";

    /**
     * Only stores the context; the layout, button listeners and voice popup are set up by
     * setupContentView, which the attribute constructor calls.
     */
    public SendExtraView(Context context) {
        super(context);
        this.context = context;
    }

    public SendExtraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setupContentView(context);
    }

    /**
     * host starts child activities and shows the loading indicator, view anchors the voice popup,
     * and targetId goes out as the "ta" upload parameter and to the red-packet dialog.
     */
    public void bindChat(BaseActivity host, ListView view, String targetId) {
        chatHost = host;
        messageList = view;
        this.targetId = targetId;
    }

    private void setupContentView(Context context) {
        imageStorage = ImageCache.getInstance(context);

        LayoutInflater.from(context).inflate(R.layout.view_send_extra, this);

        // All five buttons share onClick, which branches on the view id.
        this.findViewById(R.id.btn_edit).setOnClickListener(this);
        this.findViewById(R.id.btn_camera).setOnClickListener(this);
        this.findViewById(R.id.btn_append_atta).setOnClickListener(this);
        this.findViewById(R.id.vibration).setOnClickListener(this);
        this.findViewById(R.id.redpack).setOnClickListener(this);

// The mic works by holding a finger on it: press starts recording, lifting ends it, and sliding up
// or a cancelled gesture drops it.
findViewById(R.id.text_mic).setOnTouchListener(new View.OnTouchListener() {

    @SuppressLint({"ShowToast", "ClickableViewAccessibility"})
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Without the record permission this starts an asynchronous request and returns
                // false, so the press is consumed but nothing records; the user has to press again
                // after granting.
                if (checkRecordPermission()) {
                    v.setBackgroundResource(R.drawable.mic_bottom_p);
                    voicePopup.showAtLocation(messageList, Gravity.CENTER, 0, 0);
                    voicePopup.startRecord();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Dismissing runs the dismiss listener below, which stops the recording and resets
                // the mic background.
                voicePopup.dismiss();
                return true;
            case MotionEvent.ACTION_MOVE:
                // sliding up above the button cancels the recording
                if (event.getY( )< -50) {
                    voicePopup.cancel();
                }
                // A move that does not cancel falls through to return false.
                break;

            case MotionEvent.ACTION_CANCEL:
                // the system or a parent took the gesture: the recording is dropped
                voicePopup.cancel();
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                return true;
        }
        return false;
    }
});

    inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The popup has its own inflated mic layout and is shown centred over messageList when a press
    // starts.
    voicePopup = new VoiceRecordPopup(context, inflater.inflate(R.layout.mic_layout, null),
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    voicePopup.setListener(new VoiceRecordPopup.OnRecordFinishedListener(){
        @SuppressLint("ShowToast")
        public void onRecordFinished(String file_path, long duration) {
            // A duration of 1000 or less gives only a toast; a longer recording is uploaded as
            // Audio, and sendFile applies no size check to that type.
            if(duration > 1000) {
                pendingPath = file_path;
                sendFile(pendingPath, MessageType.Audio, MAX_IMAGE_SIZE);
            }else{
                Toast.makeText(context, "时间太短！", Toast.LENGTH_SHORT).show();
            }
        }
    });

    voicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        public void onDismiss() {
            voicePopup.stopRecord();
            SendExtraView.this.findViewById(R.id.text_mic).setBackgroundResource(R.drawable.blank);
        }
    });
}

    @Override
    public void onClick(View v) {

        // While an upload is pending every button only shows a toast; the mic is not guarded by
        // this check, since it uses the touch listener rather than onClick.
        if (pendingType != MessageType.Other_type) {
            Toast.makeText(context, "正在上传，稍后再试", Toast.LENGTH_LONG).show();
            return;
        }
        if (v.getId() == R.id.btn_camera) {
            // As with the mic, a missing permission triggers an asynchronous request and the tap
            // must be repeated.
            if (checkCameraPermission()) {
                Intent intent = new Intent(context, CameraActivity.class);
                chatHost.startActivityForResult(intent, REQUEST_RECORD_VIDEO);
            }
        } else if (v.getId() == R.id.btn_append_atta) {
            this.openImagePicker();
        } else if (v.getId() == R.id.vibration) {
            // The ping is sent only when the network monitor reports a connection; otherwise the
            // tap does nothing.
            if (NetworkMonitor.getInstance(context).isNetworkAvailable()) {
                vibrated = true;
                listener.sendMessage(MessageType.Text, "振动了一下！");
            }
        } else if (v.getId() == R.id.btn_edit) {
            if (listener != null) {
                // An empty payload is passed with ToText; what that type means is up to the
                // listener.
                listener.sendMessage(MessageType.ToText, "");
            }
        } else if (v.getId() == R.id.redpack) {
            this.showRedpackDialog();
        }
    }

    /**
     * Receives the type and a payload; every call in this view passes a String.
     */
    public interface MessageSender {
        public void sendMessage(MessageType type, Object data);
    }

    public void setSendExtraListener(MessageSender listener) {
        this.listener = listener;
    }

    /**
     * ACTION_PICK on external images, wrapped in a chooser; the result comes back with
     * REQUEST_PICK_IMAGE.
     */
    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        chatHost.startActivityForResult(Intent.createChooser(intent, "图片浏览"), REQUEST_PICK_IMAGE);
    }

    /**
     * Loads the bitmap bounded by width and height (sendFile passes 600 and 800), writes it as a
     * timestamped PNG under the app cache's images folder, and returns that path, or null after a
     * toast when loading or saving fails.
     */
    private String compressImage(String path, int width, int height) {
        Bitmap bmp = BitmapUtils.loadBitmap(path, width, height);
        String pathName = MsApplication.getCachePath() + "/images/" + getPhotoFileName();
        if (bmp != null && BitmapUtils.saveBitmap(bmp, pathName)) {
            bmp.recycle();
            return pathName;
        } else {
            Toast.makeText(context, "获取图片失败!", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Names are the current time in milliseconds, so two calls within the same millisecond return
     * the same name.
     */
    private String getPhotoFileName() {
        return System.currentTimeMillis() + ".png";
    }

    private String resolveUriPath(Uri collection, Uri uri) {
        String path = null;
        String uri_str = uri.toString();
        if (uri_str.lastIndexOf(".") > uri_str.lastIndexOf("/")) {
            path = URLDecoder.decode(uri_str.replace("file://", ""));
        } else {
            String file_id = uri_str.substring(uri_str.lastIndexOf("/") + 1, uri_str.length());
            Cursor cursor = MsApplication.getInstance().getContentResolver().query(collection, new String[]{"_data"}, "_id=?", new String[] {file_id}, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        return path;
    }

    /**
     * Returns null when the query gives no cursor, no rows or no data column.
     */
    private String getDataColumn(Uri uri, String selection) {
        String path = null;
        // Queries all columns with the given selection and reads the DATA column of the first row
        // only.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                path = index < 0 ? null : cursor.getString(index);
            }

            cursor.close();
        }
        return path;
    }

    /**
     * Resolves a picked URI to a filesystem path by one of three routes, returning null when none
     * applies.
     */
    @SuppressLint("NewApi")
    private String getPathFromIntent(Intent data) {
        Uri uri = data.getData();

        // The test is strictly greater than KITKAT, so on KITKAT itself document URIs fall through
        // to the scheme checks below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            final String id = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids look like "image:42", so the split gives "_id=42", looked up
                // among external images.
                final String selection = MediaStore.Images.Media._ID + "=" + id.split(":")[1];
                return getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return getDataColumn(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * resultCode is not consulted; a null intent is the only case that ends a branch without
     * sending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
            case REQUEST_PICK_IMAGE:
                if (data != null) {

                    String path = getPathFromIntent(data);

                    // The picked image is copied under a new timestamp name in the picture
                    // directory. The later rename after upload then acts on the copy, not on the
                    // user's original. A pick with no file path leaves no copy, and sendFile
                    // reports the missing file.
                    pendingPath = ImageCache.getInstance(context).getImagePath() + "/" + getPhotoFileName();
                    if (path != null) {
                        FileUtils.copyFile(new File(path), new File(pendingPath), true);
                    }

                    if (pendingPath != null) {
                        sendFile(pendingPath, MessageType.Picture, MAX_IMAGE_SIZE);
                    }
                } else {
                    Logger.debug("--------", "data == null");
                }
                break;
            case REQUEST_RECORD_VIDEO:
                if(data != null) {
                    // The camera screen returns picturePath for a photo, or videoUrl, duration and
                    // firstFrame for a video.
                    pendingPath = data.getStringExtra("picturePath");

                    if (TextUtils.isEmpty(pendingPath)) {
                        pendingPath = data.getStringExtra("videoUrl");
                        videoDuration = data.getStringExtra("duration");
                        firstFramePath = data.getStringExtra("firstFrame");

                        sendFile(pendingPath, MessageType.Video, MAX_VIDEO_SIZE);
                    }else {
                        sendFile(pendingPath, MessageType.Picture, MAX_IMAGE_SIZE);
                    }
                }
                break;
        }
    }

    /**
     * Checks the file exists, picks the upload code, compresses oversized images, opens a stream
     * and starts the upload.
     */
    private void sendFile(String path, MessageType type, long maxSize) {
        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(context, "文件出错，请重试。", Toast.LENGTH_LONG).show();
            pendingType = MessageType.Other_type;
            return;
        }

        // upload type codes: 21 picture, 22 audio, 23 video
        int task_type = 0;
        // Example: a 3,000,000-byte picture exceeds 1,048,576, so it is redrawn within 600 by 800
        // and the PNG copy is uploaded instead.
        if (type == MessageType.Picture || type == MessageType.VideoCover) {
            if (file.length() > maxSize) {
                path = compressImage(path, 600, 800);
                if (path == null) {
                    Toast.makeText(context, "图片选择失败，可能手机运行内存不足，试试清除内存，或者选择小一点的图片吧！", Toast.LENGTH_LONG).show();
                    pendingType = MessageType.Other_type;
                    return;
                }else {
                    pendingPath = path;
                    file = new File(path);
                }
            }

            task_type = 21;
        } else if (type == MessageType.Audio) {
            task_type = 22;
        } else if (type == MessageType.Video) {
            task_type = 23;
        }

        // Stores the path that is actually uploaded, which is the compressed copy if one was made.
        // onMessage then moves that file.
        pendingPath = path;
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // pendingType is set only once the stream is open, so a failed open leaves the panel idle
        // and shows no message.
        if (stream != null) {
            pendingType = type;
            uploadStream(task_type, stream);
        }
    }

    /**
     * Without a network the panel silently returns to idle; otherwise the loading indicator stays
     * up until onMessage hides it.
     */
    private void uploadStream(int task_type, InputStream stream) {
        if (!NetworkMonitor.getInstance(context).isNetworkAvailable()){
            pendingType = MessageType.Other_type;
            return;
        }

        chatHost.showLoading();

        // The tag "upload" is what onMessage matches on.
        ResponseHandler task = new ResponseHandler(context, this, "upload");
        task.setStream(stream);
        task.putParam("type", task_type);
        task.putParam("ta", targetId);

        ApiTaskManager.getInstance().dispatch(task);
    }

    @Override
    public void onMessage(int status_code, Object object, String tag) {
        chatHost.hideProgress();

        if (tag.equals("upload")) {
            if (status_code == 1) {
                if (pendingType == MessageType.Picture) {
                    try {
                        // The picture is renamed into the image cache under the name ImageLoader
                        // derives from the key's image URL; any exception is only printed, and the
                        // message is sent anyway.
                        String fileName = ImageLoader.toFileName(UserInfo.buildImageUrl(object.toString()));
                        moveFile(pendingPath, ImageCache.getInstance(context).getImagePath(), fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String msg = "<u opt=utype::picture;keyid::" + object.toString() + "></u>";
                    Logger.debug("---------", "picMsg = " + msg);

                    listener.sendMessage(MessageType.Picture, msg);
                    pendingType = MessageType.Other_type;
                    pendingPath = null;
                } else if (pendingType == MessageType.Audio) {
                    String fileKeyId = object.toString();
                    // The audio file name comes from FileLoader applied to UserInfo.buildAvatarUrl
                    // of the key, and the file goes to the file cache.
                    String fileName = FileLoader.toFileName(UserInfo.buildAvatarUrl(fileKeyId));

                    moveFile(pendingPath, FileCache.getInstance(context).getCachePath(), fileName);

                    String audMsg = "<u opt=utype::audio;keyid::" + fileKeyId + "></u>";
                    Logger.debug("---------", "audMsg = " + audMsg);
                    listener.sendMessage(MessageType.Audio, audMsg);
                    pendingType = MessageType.Other_type;
                    pendingPath = null;
                } else if (pendingType == MessageType.Video || pendingType == MessageType.VideoCover) {
                    // Trace: the video upload stores videoKeyId and starts the cover upload; the
                    // cover upload stores coverKeyId; only then are both keys present.
                    if (pendingType == MessageType.Video){
                        String fileKeyId = object.toString();
                        String fileName = FileLoader.toFileName(UserInfo.buildThumbUrl(fileKeyId));

                        moveFile(pendingPath, FileCache.getInstance(context).getCachePath(), fileName);
                        videoKeyId = object.toString();
                        Logger.debug("---------", "videoKeyId = " + videoKeyId);

                        // Reset before calling sendFile, so that sendFile can set pendingType to
                        // VideoCover for the second upload.
                        pendingType = MessageType.Other_type;
                        pendingPath = null;
                        // the video is sent once its cover frame is uploaded too
                        sendFile(firstFramePath, MessageType.VideoCover, MAX_IMAGE_SIZE);
                    }else if (pendingType == MessageType.VideoCover) {
                        try {
                            String fileKeyId = object.toString();
                            String fileName = ImageLoader.toFileName(UserInfo.buildImageUrl(fileKeyId));
                            // The cover is renamed from firstFramePath into the image cache under
                            // the ImageLoader name for its key.
                            moveFile(firstFramePath, ImageCache.getInstance(context).getImagePath(), fileName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        coverKeyId = object.toString();
                        Logger.debug("---------", "coverkeyid = " + coverKeyId);

                        pendingType = MessageType.Other_type;
                        pendingPath = null;
                    }
                    // The message is built only when both keys are set, e.g. "<u
                    // opt=utype::video;videokeyid::A;coverkeyid::B;duration::12></u>"; clearing
                    // both keys makes the next video start fresh.
                    if (!TextUtils.isEmpty(videoKeyId) && !TextUtils.isEmpty(coverKeyId)){
                        String vidMsg = "<u opt=utype::video;videokeyid::" + videoKeyId + ";coverkeyid::" + coverKeyId + ";duration::" + videoDuration + "></u>";
                        Logger.debug("---------", "videoMsg = " + vidMsg);
                        listener.sendMessage(MessageType.Video, vidMsg);
                        videoKeyId = "";
                        coverKeyId = "";
                    }
                }
            }else {
                // Any non-1 status frees the panel and asks the user to resubmit.
                pendingType = MessageType.Other_type;
                Toast.makeText(context, "上传失败，请重新提交！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing when the source is missing; otherwise a rename into newPath under fileName,
     * with renameTo's result not checked.
     */
    private void moveFile(String path, String newPath, String fileName) {
        File oldFile = new File(path);
        File newFile = new File(newPath, fileName);
        if (oldFile.exists()) {
            oldFile.renameTo(newFile);
        }
    }

    public void showRedpackDialog() {
        // An anonymous subclass: choosing a packet sends its toString form inside a redpack tag,
        // and cancelling sends nothing.
        RedpackDialog dlg = new RedpackDialog(context, targetId) {
            @Override
            public void onSelected(RedPacket info) {
                String msg = "<u opt=utype::redpack;redpackobj::" + info.toString() + "></u>";
                Logger.debug("---------", "msg = " + msg);
                listener.sendMessage(MessageType.Redpack, msg);
            }

            @Override
            public void onCancel() {

            }
        };
        dlg.show();
    }

    /**
     * voice recording popup
     */
    private VoiceRecordPopup voicePopup;

    /**
     * Returns true only when RECORD_AUDIO is already granted; otherwise starts a request with a
     * rationale dialog and returns false, and the callbacks only show a toast.
     */
    private boolean checkRecordPermission() {
        if (PermissionsUtil.hasPermission(context, new String[]{Manifest.permission.RECORD_AUDIO})) {
            return true;
        } else {
            final PermissionsUtil.TipInfo rationale = new PermissionsUtil.TipInfo("注意:", "发语音需要录音权限", "不发了", "打开权限");

            PermissionListener callback = new PermissionListener() {
                @Override
                public void permissionGranted(@NonNull String[] permissions) {
                    Toast.makeText(context, "您可以开始发语音了", Toast.LENGTH_LONG).show();
                }

                @Override
                public void permissionDenied(@NonNull String[] permissions) {
                    Toast.makeText(context, "您拒绝了录音权限", Toast.LENGTH_LONG).show();
                }
            };
            PermissionsUtil.requestPermission(context, callback, new String[]{Manifest.permission.RECORD_AUDIO}, true, rationale);

            return false;
        }
    }

    private boolean vibrated = false;

    /**
     * The camera screen records video, so both CAMERA and RECORD_AUDIO must be granted before it
     * opens.
     */
    private boolean checkCameraPermission() {
        if (PermissionsUtil.hasPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            return true;
        } else {
            final PermissionsUtil.TipInfo rationale = new PermissionsUtil.TipInfo("注意:", "录制视频或拍照需要拍摄录音权限", "不发了", "打开权限");

            PermissionListener callback = new PermissionListener() {
                @Override
                public void permissionGranted(@NonNull String[] permissions) {
                    Toast.makeText(context, "您可以开始拍摄了", Toast.LENGTH_LONG).show();
                }

                @Override
                public void permissionDenied(@NonNull String[] permissions) {
                    Toast.makeText(context, "您拒绝了相机权限", Toast.LENGTH_LONG).show();
                }
            };
            PermissionsUtil.requestPermission(context, callback, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, true, rationale);

            return false;
        }
    }
}
