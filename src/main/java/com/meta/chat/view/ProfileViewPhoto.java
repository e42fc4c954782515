/*
 * Shows a four-slot photo grid for the signed-in user's profile, with slot 0 for the avatar and
 * slots 1 to 3 for album photos, and lets the user add, view, replace or delete them. A tap or
 * long press opens a choice dialog; gallery and camera picks start activities through
 * PhotoChangedListener. onActivityResult decodes the image, for slot 0 first routing it through a
 * crop activity, and then uploads it. Uploads and deletes go out as ResponseHandler tasks and come
 * back through onMessage, which updates photoKeys, the local image store and the saved UserInfo
 * before refreshing the adapter. setUserPhoto and setPhotoChangedListener must run before any slot
 * is used, since the pick, crop and upload paths use photoManager and the listener directly.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.meta.chat.ViewPagerActivity;
import com.meta.chat.adapter.ImageGridAdapter;
import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import app.account.ImageLoader;
import app.account.UserAccount;
import api.ApiTaskManager;
import api.ResponseHandler;
import app.model.JsonItem;
import app.model.UserInfo;
import util.BitmapUtils;
import util.Logger;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileViewPhoto extends LinearLayout implements AdapterView.OnItemClickListener,
        ResponseHandler.MessageSink, AdapterView.OnItemLongClickListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * plain pick and capture codes upload the image at once; the two Crop variants first go
     * through startCrop, whose result comes back as requestCrop.
     */
    public static final int requestPickPhoto = 100;
    public static final int requestCapturePhoto = 101;
    public static final int requestPickPhotoCrop = 102;
    public static final int requestCapturePhotoCrop = 103;
    public static final int requestOther = 104;
    public static final int requestCrop = 105;
    /**
     * Shared folder for camera captures and for the fallback file that pickFromAlbum prepares.
     */
    private static final File cameraDir = new File(Environment
            .getExternalStorageDirectory() + "/DCIM/Camera");
    private ModifyGridView photoGrid;
    Context context;
    ImageGridAdapter gridAdapter;
    /**
     * Grid contents in slot order: index 0 holds the avatar key or "addimg", and indexes 1 to 3
     * hold album keys or "addimg".
     */
    List<String> photoKeys = new ArrayList<String>();
    UserInfo user;

    PhotoChangedListener photoChangedListener;
    File photoFile;
    /**
     * Non-null while an upload is in flight. onItemClick refuses new picks until onMessage clears
     * it, and a successful upload saves these bitmap bytes locally.
     */
    Bitmap uploadBitmap;
    UserAccount photoManager;
    /**
     * File most recently set up as camera output, crop output or pick fallback; onActivityResult
     * turns it into a URI when the result carries none.
     */
    File currentFile;
    List<JsonItem> items;
    boolean flag;
    /**
     * Key sent with the last delete request, matched against photoKeys when the delFile answer
     * arrives. Only one is tracked, so a second delete before the first answer replaces it.
     */
    String pendingDeleteKey;

    public ProfileViewPhoto(Context context) {
        super(context);
        this.context = context;
        setupContentView(context);
    }

    public ProfileViewPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupContentView(context);
    }

    private void initView() {
        photoKeys = new ArrayList<String>();
        photoGrid = (ModifyGridView) this.findViewById(R.id.gv_alum);
        // The adapter keeps a reference to this list, so later code clears and edits photoKeys in
        // place instead of assigning a new list.
        gridAdapter = new ImageGridAdapter(context, photoKeys);
        photoGrid.setAdapter(gridAdapter);
        photoGrid.setOnItemClickListener(this);
        photoGrid.setOnItemLongClickListener(this);
    }

    private void setupContentView(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_profile_photo, this);
        initView();
    }

    /**
     * Rebuilds the grid as exactly four keys. Slot 0 follows the avatar flag of the UserInfo
     * stored by UserAccount, not of the passed user, while the key itself uses the passed user's
     * name. Album entries past the third are not shown, and an entry with an empty "item" leaves
     * an "addimg" slot. Example: a stored avatar and an album of one item "k1" give ["U"+name,
     * "k1", "addimg", "addimg"].
     */
    public void setUserPhoto(UserInfo user) {
        // startCrop and onMessage use this instance, so this method has to run before any crop or
        // upload.
        this.photoManager = new UserAccount(context);
        this.user = user;
        photoKeys.clear();
        if (photoManager.loadUserInfo().hasAvatar()) {
            photoKeys.add("U" + user.getUsername());
        } else {
            photoKeys.add("addimg");
        }

        items = user.getAlbum();
        for (int i = 0; i < 3; i++) {
            if (i < items.size()
                    && !TextUtils.isEmpty(items.get(i).getString("item"))) {
                photoKeys.add(items.get(i).getString("item"));
            } else {
                photoKeys.add("addimg");
            }
        }
        gridAdapter.notifyDataSetChanged();
    }

    // Listener implemented by the host activity
    public void setPhotoChangedListener(PhotoChangedListener listener) {
        this.photoChangedListener = listener;
    }

    /**
     * Host callback: onPhotoChanged reports each uploaded key, and startActivityForResult lets
     * this view launch gallery, camera and crop activities, because a View cannot receive activity
     * results itself.
     */
    public interface PhotoChangedListener {
        public void onPhotoChanged(String key);

        public void startActivityForResult(Intent mIntent, int requestCode);
    }

    @Override
    @SuppressLint("ShowToast")
    public void onMessage(int what, Object name, String type) {
        // A failed delete goes on to its toast below; a failed upload only clears uploadBitmap.
        if (what == 1 || type.equals("delFile")) {
            if (type.equals("upload")) {
                if (what == 1 || what > 10) {
                    // Loaded before the grid changes so that the album and avatar updates below
                    // are written back in one saveUserInfo call.
                    UserInfo info = photoManager.loadUserInfo();
                    try {
                        // Stores the uploaded bitmap's bytes locally under the key given in the
                        // response.
                        this.photoManager.saveImage(BitmapUtils.toBytes(uploadBitmap),
                                name.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Keys starting with "U" always replace slot 0. Any other key fills the first
                    // "addimg" album slot (1 to 3; slot 0 stays the avatar's). When none is left,
                    // the key still goes into the album but not into the grid.
                    if (name.toString().startsWith("U")) {
                        photoKeys.remove(0);
                        photoKeys.add(0, name.toString());
                        Logger.debug("uploadImg", "imgid=" + name.toString());
                        //用户头像修改后 清空用户Profile缓存数据
                        MsApplication.getInstance().clearCachedFiles("images", info.getUsername());
                        ImageLoader.getInstance(context).removeMemory("px=3&" + UserInfo.buildUserUrl(photoManager.getUsername()));
                    } else {
                        for (int i = 1; i < photoKeys.size(); i++) {
                            if (photoKeys.get(i).equals("addimg")) {
                                photoKeys.remove(i);
                                photoKeys.add(i,
                                        name.toString());
                                break;
                            }
                        }
                        info.addAlbum(name.toString());
                    }
                    // Runs for avatar and album uploads alike, after photoKeys is updated but
                    // before the adapter refresh.
                    if (null != photoChangedListener) {
                        photoChangedListener.onPhotoChanged(name.toString());
                    }
                    gridAdapter.notifyDataSetChanged();
                    // An avatar ("U" key) adds 8 to prostate, only while hasAvatar is false, so
                    // repeated uploads do not add it twice. Album photos leave it.
                    if (name.toString().startsWith("U") && !info.hasAvatar()) {
                        info.put("prostate", info.getProstate() + 8);
                    }
                    photoManager.saveUserInfo(info);
                }
            } else if (type.equals("delFile")) {
                if (what == 1) {
                    UserInfo info = photoManager.loadUserInfo();
                    // On success the matching key is removed and an "addimg" is appended, so the
                    // grid stays at four entries and later photos shift left. Example: [U, a, b,
                    // c] with a deleted gives [U, b, c, addimg]. Nothing changes if the key is no
                    // longer in the grid.
                    for (int i = 0; i < photoKeys.size(); i++) {
                        if (photoKeys.get(i).equals(pendingDeleteKey)) {
                            photoKeys.remove(i);
                            photoKeys.add("addimg");
                            gridAdapter.notifyDataSetChanged();
                            photoManager.deleteFile(pendingDeleteKey);
                            info.removeAlbum(pendingDeleteKey);
                            photoManager.saveUserInfo(info);
                            break;
                        }
                    }
                    pendingDeleteKey = null;
                } else {
                    Toast.makeText(context, "删除失败!", Toast.LENGTH_SHORT).show();
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
        // Cleared after every upload response, failed ones too, so onItemClick accepts the next pick.
        if (type.equals("upload")) {
            uploadBitmap = null;
        }
    }

    /**
     * Sends the encoded image as an upload task. index travels as the "type" parameter (11 for
     * cropped results, 13 for direct ones, as chosen in onActivityResult), and the answer returns
     * to onMessage with type "upload".
     */
    private void uploadStream(int index, InputStream stream) {
        ResponseHandler itemHandler = new ResponseHandler(context, this,
                "upload");
        itemHandler.setStream(stream);
        itemHandler.putParam("type", index);
        ApiTaskManager.getInstance().dispatch(itemHandler);
    }

    /**
     * Records the key first so that onMessage knows which slot to clear when the "delFile" answer
     * comes back.
     */
    private void deletePhoto(String key) {
        pendingDeleteKey = key;
        ResponseHandler itemHandler = new ResponseHandler(context, this,
                "delFile");
        itemHandler.putParam("key", key);
        ApiTaskManager.getInstance().dispatch(itemHandler);
    }

    /**
     * The only caller passes requestCrop. The output is a 500x500 square JPEG written to a new
     * file in the user dir. onActivityResult falls back to that file when the crop result carries
     * no data URI.
     */
    private void startCrop(Uri contentUri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
                .toString());
        intent.putExtra("noFaceDetection", true);
        currentFile = new File(photoManager.getUserDir(),
                getPhotoFileName());
        // Lets the crop activity read a content URI, such as the FileProvider one that captures
        // get on Android 7.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(currentFile)
        );
        intent.putExtra("return-data", false);
        photoChangedListener.startActivityForResult(intent,
                requestCode);
    }

    /**
     * Gallery picks return their image as a data URI; currentFile is still prepared so that
     * onActivityResult has a fallback path.
     */
    private void pickFromAlbum(int requestCode) {
        cameraDir.mkdirs();
        currentFile = new File(cameraDir, getPhotoFileName());
        Intent photopickerIntent = new Intent(Intent.ACTION_PICK, null);
        photopickerIntent.setDataAndType(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        photoChangedListener.startActivityForResult(photopickerIntent, requestCode);
    }

    /**
     * When the camera permission is missing, this only starts the permission request, so the user
     * has to tap again once it is granted.
     */
    private void captureCamera(int requestCode) {
        if (checkCameraPermission()) {
            cameraDir.mkdirs();
            currentFile = new File(cameraDir, getPhotoFileName());
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE",
                    null);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //7.0以上版本通过 FileProvider 为当前 File 生成 Uri
                uri = FileProvider.getUriForFile(context, "com.qianshoulian.app.fileprovider", currentFile);
            } else {
                uri = Uri.fromFile(currentFile);
            }
            // With EXTRA_OUTPUT the camera writes to currentFile and its result usually carries no
            // data URI, which is the case onActivityResult covers with currentFile.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            photoChangedListener.startActivityForResult(intent, requestCode);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".png";
    }

    /**
     * Any result other than Activity.RESULT_OK is ignored. Every exception here is
     * caught and printed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == Activity.RESULT_OK) {
                Uri contentUri = null;
                if (null != data) {
                    contentUri = data.getData();
                    Logger.debug("onActivityResult", "null != data uri =" + contentUri);
                }
                // No URI in the result, as after a camera capture to EXTRA_OUTPUT or a crop with
                // return-data false: the code falls back to currentFile, wrapped by SDK level in
                // the same way as in captureCamera.
                if (contentUri == null) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        contentUri = FileProvider.getUriForFile(context, "com.qianshoulian.app.fileprovider", currentFile);//通过FileProvider创建一个content类型的Uri
                    } else {
                        contentUri = Uri.fromFile(currentFile);
                    }
                    Logger.debug("onActivityResult", "data uri == null currentFile uri=" + contentUri);
                }
                switch (requestCode) {
                    case requestPickPhoto:
                    case requestCapturePhoto:
                    case requestCrop:
                        // The decoded bitmap stays in uploadBitmap, which both blocks new picks
                        // and supplies the bytes that onMessage saves after a successful upload.
                        uploadBitmap = BitmapUtils.decodeUri(contentUri, context);
                        if (null != uploadBitmap) {
                            uploadStream((requestCode == ProfileViewPhoto.requestCrop) ? 11 : 13,
                                    BitmapUtils.toStream(uploadBitmap));
                        } else {
                            Logger.debug("onActivityResult", "currentUpload == null");
                        }
                        break;

                    // Requests for slot 0 go through the cropper first; its result comes back here
                    // as requestCrop and then follows the upload branch above.
                    case requestPickPhotoCrop:
                    case requestCapturePhotoCrop:
                        startCrop(contentUri, requestCrop);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty slot starts the add flow, with the crop request codes for slot 0 and the plain
        // ones for slots 1 to 3. A filled slot opens ViewPagerActivity instead.
        if (photoKeys.get(position).equals("addimg")) {
            if (uploadBitmap != null) {
                Toast.makeText(this.context, "正在上传图，稍后再试", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            new ChoiceDialog(this.context).setItems(
                    new String[]{"相册", "相机"},
                    new ChoiceDialog.ChoiceListener() {
                        @Override
                        public void onChoice(int index, Object object) {
                            if (index == 0) {
                                pickFromAlbum(position == 0 ?
                                        requestPickPhotoCrop :
                                        requestPickPhoto);
                            } else if (index == 1) {
                                captureCamera(position == 0 ?
                                        requestCapturePhotoCrop :
                                        requestCapturePhoto);
                            }
                        }
                    }).show();
        } else {
            Intent intent = new Intent(this.context, ViewPagerActivity.class);
            String alum = "";
            // Builds the album extra from every non-empty key, avatar included, as comma-separated
            // single-quoted objects. Example: [Ubob, k1, addimg, addimg] gives
            // {'item':'Ubob'},{'item':'k1'}, and index is the tapped grid position.
            for (String key : photoKeys) {
                if (!key.equals("addimg")) {
                    if (alum.length() > 0) {
                        alum += ",";
                    }
                    alum += "{'item':'" + key + "'}";
                }
            }
            intent.putExtra("alum", alum);
            intent.putExtra("user", "U" + user.getUsername());
            intent.putExtra("index", position);
            this.context.startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (position == 0) {
            new ChoiceDialog(this.context).setItems(
                    new String[]{"相册", "相机"},
                    new ChoiceDialog.ChoiceListener() {
                        @Override
                        public void onChoice(int index, Object object) {
                            if (index == 0) {
                                pickFromAlbum(requestPickPhotoCrop);
                            } else if (index == 1) {
                                captureCamera(requestCapturePhotoCrop);
                            }
                        }
                    }).show();
        } else if (!photoKeys.get(position).equals("addimg")) {
            new ChoiceDialog(this.context).setItems(
                    new String[]{"删除照片"},
                    new ChoiceDialog.ChoiceListener() {
                        @Override
                        public void onChoice(int index, Object object) {
                            if (index == 0) {
                                deletePhoto(photoKeys.get(position));
                            }
                        }
                    }).show();
        }
        return true;
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it starts the request, whose
     * callbacks only show a toast, and returns false at once, so no capture starts from this tap.
     */
    private boolean checkCameraPermission() {
        if (PermissionsUtil.hasPermission(context, new String[]{"android.permission.CAMERA"})) {
            return true;
        }
        PermissionsUtil.TipInfo rationale = new PermissionsUtil.TipInfo("注意:", "拍照需要拍摄权限", "不拍了", "打开权限");
        PermissionsUtil.requestPermission(context, new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                Toast.makeText(context, "您可以开始拍摄了", Toast.LENGTH_LONG).show();
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {
                Toast.makeText(context, "您拒绝了相机权限", Toast.LENGTH_LONG).show();
            }
        }, new String[]{"android.permission.CAMERA"}, true, rationale);
        return false;
    }
}
