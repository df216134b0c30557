/*
 * Shows an album's photos in a grid and lets the user mark up to selectLimit of them, storing each
 * choice as a select flag on the album's items. The Done button returns the whole album with its
 * flags to the caller with RESULT_OK, or shows a toast when nothing is marked.
 */
package com.elvitor.easylife.activity.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.bean.myaccount.PhotoAibum;

/**
 * 图片选择器
 *
 */
public class PhotoActivity extends BaseActivity {

    private GridView gridView;
    private PhotoGridAdapter adapter;
    private PhotoAibum album;
    private TextView chooseNumText;
    /**
     * Read from the "photoSelectNum" extra, default 1.
     */
    int selectLimit;
    String fromSource;
    /**
     * Set by the Done handler once it finds a selected item; it is never reset to false.
     */
    boolean hasSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoalbum_gridview);

        // Safe to run before album is assigned, because its listener reads album only when tapped.
        setupActionBar();
        readFromExtra();

        chooseNumText = (TextView) findViewById(R.id.photo_album_chooseNum);
        gridView = (GridView) findViewById(R.id.photo_gridview);


        album = (PhotoAibum) getIntent().getExtras().get("aibum");
        selectLimit = getIntent().getIntExtra("photoSelectNum", 1);
        // The adapter shares this album, so changing select flags and calling notifyDataSetChanged
        // redraws the grid.
        adapter = new PhotoGridAdapter(this, album);
        gridView.setAdapter(adapter);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Counts the currently selected items before applying the tap.
                int num = 0;
                for (int i = 0; i < album.getBitList().size(); i++) {
                    if (album.getBitList().get(i).isSelect()) {
                        num++;
                    }
                }

                // At the limit, tapping a selected item clears it. Tapping an unselected item
                // selects it and clears the lowest-index other selection, so the count stays at
                // the limit: with limit 1 and item 0 selected, tapping item 3 leaves only item 3
                // selected.
                if (num >= selectLimit) {
                    if (album.getBitList().get(arg2).isSelect()) {
                        album.getBitList().get(arg2).setSelect(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        album.getBitList().get(arg2).setSelect(true);
                        for (int i = 0; i < album.getBitList().size(); i++) {
                            if (album.getBitList().get(i).isSelect() && i != arg2) {
                                album.getBitList().get(i).setSelect(false);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                } else if (album.getBitList().get(arg2).isSelect()) {
                    // Below the limit, a tap simply toggles the item.
                    album.getBitList().get(arg2).setSelect(false);
                    adapter.notifyDataSetChanged();
                } else {
                    album.getBitList().get(arg2).setSelect(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });


    }

    public void readFromExtra() {
        try {
            // The empty catch leaves fromSource null if reading the extra fails.
            fromSource = getIntent().getStringExtra("from");
        } catch (Exception e) {
        }
    }

    private void setupActionBar() {
        // Done returns the album under "aibum" as soon as the loop finds the first selected item,
        // then finishes; if no item is selected, the toast is shown instead.
        setRightButton("完成", new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                for (int i = 0; i < album.getBitList().size(); i++) {
                    if (album.getBitList().get(i).isSelect()) {
                        hasSelection = true;
                        intent.putExtra("aibum", album);
                        setResult(RESULT_OK, intent);
                        PhotoActivity.this.finish();
                        break;
                    }

                }
                if (!hasSelection)
                    showToast("您还未选择照片");
            }
        });

        setTitleText("选择照片");
        showBackButton();
    }

}
