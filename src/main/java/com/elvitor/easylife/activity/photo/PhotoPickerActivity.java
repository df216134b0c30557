/*
 * Lets the user pick images from the device photo library, or take a new photo, and returns the
 * chosen file paths to the caller. onCreate reads the options and starts a background MediaStore
 * query; the resulting path list comes back through the handler on the main thread and replaces
 * the grid data. Single mode returns on the first tap, while multi mode toggles paths in
 * selectedPaths and returns them from the title bar button. When the camera cell is enabled it
 * takes grid position 0, so grid positions are one ahead of photoPaths indexes.
 */
package com.elvitor.easylife.activity.photo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.model.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择：列出手机相册（MediaStore）里的图片，单选时点一张即返回，多选时勾选后点“完成”返回。
 * 传入 is_show_camera（是否在第一格显示拍照）、select_mode（0单选，1多选），
 * 结果放在 picker_result（图片文件路径的ArrayList）。
 */
public class PhotoPickerActivity extends BaseActivity {

    private static final String EXTRA_SHOW_CAMERA = "is_show_camera";
    private static final String EXTRA_SELECT_MODE = "select_mode";
    private static final String KEY_RESULT = "picker_result";
    private static final int MODE_SINGLE = 0;
    private static final int MODE_MULTI = 1;

    /**
     * REQUEST_CAMERA tags the camera result and MSG_IMAGES_LOADED tags the loader message; they
     * share a value but travel through different channels.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int MSG_IMAGES_LOADED = 1;

    private GridView photoGrid;
    private TextView emptyText;
    private PhotoAdapter adapter;

    private boolean showCamera;
    private int selectMode;
    private String cameraPath;

    // 相册中的图片路径，按时间倒序
    private final List<String> photoPaths = new ArrayList<String>();
    // 多选模式下已勾选的图片
    private final ArrayList<String> selectedPaths = new ArrayList<String>();

    /**
     * Runs on the main thread, so photoPaths is changed only here and never by the loader thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_IMAGES_LOADED) {
                dismissLoadingDialog();
                @SuppressWarnings("unchecked")
                List<String> paths = (List<String>) msg.obj;
                // Clearing first makes a repeated load replace the list rather than append to it.
                photoPaths.clear();
                photoPaths.addAll(paths);
                adapter.notifyDataSetChanged();
                // The empty hint shows only when there are no photos and no camera cell, because
                // the camera cell alone keeps the grid from being empty.
                emptyText.setVisibility(photoPaths.isEmpty() && !showCamera ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);

        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        // Any value other than MODE_MULTI behaves as single selection below.
        selectMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
        // 身份证正反面拍照存到各自的文件
        String from = getIntent().getStringExtra("from");
        if ("Certification_Front".equals(from)) {
            cameraPath = ImageCache.getInstance(this).getFrontPhotoPath();
        } else if ("Certification_Verso".equals(from)) {
            cameraPath = ImageCache.getInstance(this).getVersoPhotoPath();
        } else {
            cameraPath = ImageCache.getInstance(this).getCameraImagePath();
        }

        setTitleText("选择图片");
        showBackButton();
        // Only multi mode gets the done button; single mode returns straight from the item click.
        if (selectMode == MODE_MULTI) {
            setRightText("完成");
            setMoreClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty selection keeps the picker open instead of returning an empty list.
                    if (selectedPaths.isEmpty()) {
                        showToast("请选择图片");
                        return;
                    }
                    returnResult(selectedPaths);
                }
            });
        }

        photoGrid = (GridView) findViewById(R.id.gv_photo_picker);
        emptyText = (TextView) findViewById(R.id.tv_photo_picker_empty);
        adapter = new PhotoAdapter();
        photoGrid.setAdapter(adapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the camera cell only when showCamera is set; otherwise it is the
                // newest photo.
                if (showCamera && position == 0) {
                    takePhoto();
                    return;
                }
                String path = (String) adapter.getItem(position);
                if (selectMode == MODE_MULTI) {
                    // Tapping a selected photo unselects it, so each path appears at most once, in
                    // tap order; tapping A, B, then A again leaves just B.
                    if (selectedPaths.contains(path)) {
                        selectedPaths.remove(path);
                    } else {
                        selectedPaths.add(path);
                    }
                    // The button text follows the selection size: two picks show "完成(2)", and none
                    // goes back to plain "完成".
                    setRightText(selectedPaths.isEmpty() ? "完成" : "完成(" + selectedPaths.size() + ")");
                    adapter.notifyDataSetChanged();
                } else {
                    ArrayList<String> result = new ArrayList<String>();
                    result.add(path);
                    returnResult(result);
                }
            }
        });

        loadImages();
    }

    /**
     * 在后台线程查询相册图片
     */
    private void loadImages() {
        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> paths = new ArrayList<String>();
                Cursor cursor = null;
                try {
                    // Asks only for the file path column of JPEG and PNG images, newest
                    // modification first, which is the order the grid shows.
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA},
                            MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                            new String[]{"image/jpeg", "image/png"},
                            MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    if (cursor != null) {
                        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(dataIndex);
                            // 跳过已删除的文件
                            if (path != null && new File(path).exists()) {
                                paths.add(path);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Sent even after a failed query, with whatever paths were collected, so the
                // loading dialog is still dismissed.
                handler.sendMessage(handler.obtainMessage(MSG_IMAGES_LOADED, paths));
            }
        }).start();
    }

    private void takePhoto() {
        // The camera is told to write into cameraPath, and onActivityResult reads the photo from
        // that file rather than from the returned intent.
        File file = new File(cameraPath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT > 23) {
            // 7.0以上通过FileProvider授权相机写文件
            Uri fileUri = FileProvider.getUriForFile(this, "com.elvitor.easylife.easylifefileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        // Starting the camera fails when no app handles the capture intent; a toast reports it and
        // the picker stays open.
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("无法打开相机");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture does nothing and leaves the picker open.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            File file = new File(cameraPath);
            // The file must exist and be non-empty, since cameraPath may name a file the camera
            // never wrote.
            if (file.exists() && file.length() > 0) {
                ArrayList<String> result = new ArrayList<String>();
                result.add(cameraPath);
                returnResult(result);
            } else {
                showToast("拍照失败，请重试");
            }
        }
    }

    /**
     * Every outcome, even a single pick or a photo, goes back as an ArrayList under KEY_RESULT
     * with RESULT_OK.
     */
    private void returnResult(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(KEY_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads photoPaths, selectedPaths, showCamera and selectMode straight from the activity, so it
     * must be notified after any of them change.
     */
    class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The camera adds one cell: 10 photos with the camera shown give 11 cells, and
            // getItem(3) then maps to photoPaths index 2.
            return photoPaths.size() + (showCamera ? 1 : 0);
        }

        /**
         * The camera cell, when shown, is position 0 and has no path.
         */
        @Override
        public Object getItem(int position) {
            if (showCamera) {
                return position == 0 ? null : photoPaths.get(position - 1);
            }
            return photoPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_photo_picker, parent, false);
            }
            // Views are looked up on each bind, and every visibility is reset below because a
            // recycled cell may have been the camera cell or a photo cell.
            ImageView photoImage = (ImageView) convertView.findViewById(R.id.iv_photo_picker_item);
            TextView cameraText = (TextView) convertView.findViewById(R.id.tv_photo_picker_camera);
            ImageView checkImage = (ImageView) convertView.findViewById(R.id.iv_photo_picker_check);

            String path = (String) getItem(position);
            // A null path marks the camera cell: only its text is shown, and the method returns
            // early.
            if (path == null) {
                photoImage.setVisibility(View.GONE);
                checkImage.setVisibility(View.GONE);
                cameraText.setVisibility(View.VISIBLE);
                return convertView;
            }
            cameraText.setVisibility(View.GONE);
            photoImage.setVisibility(View.VISIBLE);
            bitmapUtils.display(photoImage, path);
            // The check mark appears only in multi mode and reflects whether this path is
            // currently in selectedPaths.
            if (selectMode == MODE_MULTI) {
                checkImage.setVisibility(View.VISIBLE);
                checkImage.setImageResource(selectedPaths.contains(path)
                        ? android.R.drawable.checkbox_on_background
                        : android.R.drawable.checkbox_off_background);
            } else {
                checkImage.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
