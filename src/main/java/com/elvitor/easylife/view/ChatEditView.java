/*
 * A chat input bar that switches between typing, voice-record mode, a paged emoji panel and a
 * "more" panel of actions (red envelope, camera, photo picker). The edit text, the buttons and a
 * bottom area sized to the soft-keyboard height share the editType state, which onClick toggles
 * and the touch listener and resetEditState return to keyboard mode. Emoji grids are built once in
 * init from MyIMManager's face list and shown in one ViewPager whose adapter reads whichever list
 * currentPages points at. Emoji are stored as bracketed face names in the text, so the delete key
 * and the panel's delete cell remove a whole "[...]" code before the cursor at once.
 */
package com.elvitor.easylife.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.photo.PhotoPickerActivity;
import com.elvitor.easylife.activity.redenvelope.SendRedEnvelopeActivity;
import com.elvitor.easylife.model.FaceInfo;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyIMManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be inflated with an Activity context, because onClick casts context to Activity to start
 * the red-envelope, camera and picker screens.
 */
public class ChatEditView extends RelativeLayout implements View.OnClickListener {

    private ImageView sendRecordIcon, sendIcon,sendMoreIcon;
    private ImageView recentFaceIcon, classicsFaceIcon;
    private EditText chatEditText;
    private Button sendButton;
    private TextView recordText, recentFaceText, classicsFaceText;
    private Context context;
    private LinearLayout selectedDotLayout;

    public static final int EDIT_TYPE_RECORD = 0;//录音
    public static final int EDIT_TYPE_KEYBOARD = 1;//小键盘
    public static final int EDIT_TYPE_FACE = 2;//表情键盘
    /**
     * Takes the EDIT_TYPE_* values, and also MORE_KEYBOARD_SHOW (3) while the more panel is open;
     * onClick compares it against each of these to decide whether a button opens its mode or goes
     * back to the keyboard.
     */
    private int editType = EDIT_TYPE_KEYBOARD;//当前显示状态

    public static final int KEYBOARD_HIDE = 0;//键盘收起
    public static final int KEYBOARD_SHOW = 1;//键盘显示
    public static final int FACE_KEYBOARD_SHOW = 2;//表情功能键盘显示
    public static final int MORE_KEYBOARD_SHOW = 3;//更多功能键盘显示

    private LinearLayout iconKeyboardLayout;
    private LinearLayout editMoreLayout;//更多功能
    private ChatEditListener chatEditListener;
    private LinearLayout editBelowLayout;
    private BottomLayoutListener bottomLayoutListener;
    private boolean groupChat = false;//是否是群聊

    private List<FaceInfo> chatFaces = new ArrayList<>();
    private List<FaceInfo> recentChatFaces = new ArrayList<>();
    /**
     * Each classic page shows facesPerPage - 1 = 20 faces plus one delete cell in the last slot,
     * so the page maths below divides by 20, not 21.
     */
    private int facesPerPage = 21;//表情界面最多可以显示21个表情
    private int pageCount = 0;//表情界面页数
    /**
     * Whichever list the pager adapter currently reads; setViewPagerAdapter points it at iconPages
     * or recentPages.
     */
    private List<GridView> currentPages = new ArrayList<>();//当前的页面集合
    private List<GridView> iconPages = new ArrayList<>();//经典表情页的集合
    private List<GridView> recentPages = new ArrayList<>();//最近表情集合
    private List<ImageView> dotViews = new ArrayList<>();
    /**
     * View id given to the delete cell by FaceAdapter.getView; the classic grids' click listener
     * compares against it to tell the delete cell from a face.
     */
    private final int deleteButtonId = 1000;

    private final int classicsPageType = 0;
    private final int recentPageIndex = 1;
    private ViewPager iconViewPager;

    public final int defaultPageType = 0;
    public final int recentPageType = 1;

    /**
     * Called by every constructor; it inflates the layout into this view, wires the listeners,
     * builds all classic emoji pages with their dots, builds the recent grid, and starts the pager
     * on the classic pages.
     */
    private void init(Context context){
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_chat_edit, this);
        sendRecordIcon = rootView.findViewById(R.id.img_send_record);
        sendIcon = rootView.findViewById(R.id.img_send_icon);
        recentFaceIcon = rootView.findViewById(R.id.img_face_icon_recent);
        classicsFaceIcon = rootView.findViewById(R.id.img_face_icon_classics);
        chatEditText = rootView.findViewById(R.id.edit_chat_info);
        recordText = rootView.findViewById(R.id.tv_chat_record);
        recentFaceText = rootView.findViewById(R.id.tv_face_icon_recent);
        classicsFaceText = rootView.findViewById(R.id.tv_face_icon_classics);
        iconViewPager = rootView.findViewById(R.id.viewpager_icon);
        selectedDotLayout = rootView.findViewById(R.id.ll_selected_dot);
        iconKeyboardLayout = rootView.findViewById(R.id.ll_chat_icon_keyboard);
        editMoreLayout = rootView.findViewById(R.id.ll_chat_edit_more);
        sendButton = rootView.findViewById(R.id.btn_send);
        sendMoreIcon = rootView.findViewById(R.id.img_send_more);
        editBelowLayout = rootView.findViewById(R.id.ll_chat_edit_below);
        // Every listed id is sent to onClick; a view missing from the layout would make
        // findViewById return null and the loop throw.
        int[] clickIds = {R.id.img_send_record, R.id.img_send_icon, R.id.img_send_more, R.id.btn_send, R.id.tv_send,
                R.id.ll_face_icon_classics, R.id.ll_face_icon_recent, R.id.img_red_envelope, R.id.img_take_photo, R.id.img_find_photo};
        for (int id : clickIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        EditText editText = chatEditText;
        // Touching the edit text while it has no focus (for example after hideSoftInput cleared
        // it) puts the bar back into keyboard mode and closes the emoji and more panels. Returning
        // false lets the EditText still handle the touch, so it gains focus and brings up the
        // keyboard.
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!chatEditText.isFocused()){
                    editType = EDIT_TYPE_KEYBOARD;
                    sendRecordIcon.setBackgroundResource(R.drawable.friend_chat_record_selector);
                    sendIcon.setBackgroundResource(R.drawable.friend_chat_icon_selector);
                    sendMoreIcon.setBackgroundResource(R.drawable.friend_chat_more_selector);

                    chatEditText.setVisibility(View.VISIBLE);
                    recordText.setVisibility(View.GONE);

                    iconKeyboardLayout.setVisibility(View.GONE);
                    editMoreLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });

        /**
         * 键盘点击删除键文字需要整体删除
         */
        chatEditText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every KEYCODE_DEL event is consumed, down and up alike, even on empty text, so
                // the EditText never runs its own one-char delete. The edit happens only on
                // ACTION_UP, so one key press deletes once; a selected range is deleted whole.
                if (keyCode == KeyEvent.KEYCODE_DEL){
                    String currentStr =  chatEditText.getText().toString();

                    if(currentStr != null && currentStr.length() > 0){
                        if(event.getAction() == KeyEvent.ACTION_UP){
                            int currentIndex = chatEditText.getSelectionStart();
                            int selectionEnd = chatEditText.getSelectionEnd();
                            if (selectionEnd != currentIndex){
                                chatEditText.getText().delete(Math.min(currentIndex, selectionEnd), Math.max(currentIndex, selectionEnd));
                            } else if (currentIndex > 0){
                                // Face-code case: everything from the last "[" before the cursor
                                // up to the cursor is removed. For "ok[ab]x" with the cursor at 6,
                                // startStr is "ok[ab]", "[" is at 2, the text becomes "okx" and
                                // the cursor moves to 2.
                                if (checkFaceCode(currentStr)){//说明删除的是一个表情字符
                                    String startStr = currentStr.substring(0, currentIndex);
                                    chatEditText.setText(startStr.substring(0, startStr.lastIndexOf("[")) + currentStr.substring(currentIndex));
                                    chatEditText.setSelection(startStr.lastIndexOf("["));
                                }else{
                                    // Plain character case: for "abcd" with the cursor at 3 the
                                    // text becomes "abd" and the cursor moves to 2. Each setText
                                    // here also fires the TextWatcher below.
                                    chatEditText.setText(currentStr.substring(0, currentIndex -1) + currentStr.substring(currentIndex));
                                    chatEditText.setSelection(currentIndex -1);
                                }
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        /**
         * 在textview文字发生改变时触发
         */
        chatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including setText from the delete logic, emoji insertion
                // and the clear after sending, so the send button and the more icon always swap in
                // step with whether the text is empty.
                String changeStr = s.toString();
                //字符串发生改变时，判断字符串长度，显示右边按钮的状态
                if(changeStr.length()>0)
                {
                    sendButton.setVisibility(View.VISIBLE);
                    sendMoreIcon.setVisibility(View.GONE);
                }else{
                    sendMoreIcon.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The lists come from MyIMManager at construction time; recentChatFaces is reloaded later
        // only when the recent tab is clicked.
        chatFaces = MyIMManager.getInstance(context).getFaceIcons();
        recentChatFaces = MyIMManager.getInstance(context).getRecentFaceIcons();

        //经典表情页数
        pageCount = chatFaces.size() / (facesPerPage - 1);
        if(chatFaces.size() % (facesPerPage - 1) > 0){
            pageCount = pageCount +1;
        }
        for (int index = 0; index < pageCount; index++){
            GridView gridView = (GridView) LayoutInflater.from(this.context).inflate(R.layout.gridview_chat_edit_icon, null);
            // Page type 1 selects the classic layout in FaceAdapter: 20 faces from offset 20 *
            // index plus a trailing delete cell.
            gridView.setAdapter(new FaceAdapter(index, 1, chatFaces));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String currentStr = chatEditText.getText().toString();
                    int currentIndex = chatEditText.getSelectionStart();

                    // The delete cell is recognised by its view id, which is checked before the
                    // tag, so a tag left on a reused view does not insert a face. The removal
                    // follows the same whole-code rule as the hardware delete key.
                    if(view.getId() == deleteButtonId && currentStr.length() > 0){//删除光标前的表情或文字
                        if(currentStr != null && currentStr.length() > 0){
                            if (currentIndex > 0){
                                if (checkFaceCode(currentStr)){//说明删除的是一个表情字符
                                    String startStr = currentStr.substring(0, currentIndex);
                                    chatEditText.setText(startStr.substring(0,startStr.lastIndexOf("[")) + currentStr.substring(currentIndex));
                                    chatEditText.setSelection(startStr.lastIndexOf("["));
                                }else{
                                    chatEditText.setText(currentStr.substring(0, currentIndex -1) + currentStr.substring(currentIndex));
                                    chatEditText.setSelection(currentIndex -1);
                                }
                            }
                        }
                    }else if(view != null && view.getTag() != null){
                        // Inserts the tapped face name at the cursor and puts the cursor right
                        // after it: "ab" with the cursor at 1 and name "[x]" becomes "a[x]b" with
                        // the cursor at 4.
                        chatEditText.setText(currentStr.substring(0, currentIndex) + ((FaceInfo)view.getTag()).getFaceName() + currentStr.substring(currentIndex));
                        chatEditText.setSelection(((FaceInfo)view.getTag()).getFaceName().length() + currentIndex);
                    }
                }
            });
            iconPages.add(gridView);

            // One dot per page, with the first one selected; onPageSelected later moves the
            // highlight by matching the dot index to the page index.
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.chat_face_dot_width), (int)getResources().getDimension(R.dimen.chat_face_dot_width));
            params.leftMargin = (int)getResources().getDimension(R.dimen.chat_face_icon_dot_margin);
            params.rightMargin = (int)getResources().getDimension(R.dimen.chat_face_icon_dot_margin);
            imageView.setLayoutParams(params);
            if(index == 0){
                imageView.setBackgroundResource(R.drawable.bg_face_icon_dot_select);
            }else{
                imageView.setBackgroundResource(R.drawable.bg_face_icon_dot_normal);
            }
            dotViews.add(imageView);

            selectedDotLayout.addView(dotViews.get(index));
        }

        // Builds the recent grid now so recentPages is ready, but the pager first shows the
        // classic pages.
        refreshRecentFaces();
        setViewPagerAdapter(iconPages);
    }

    public void setIsGroupChat(boolean groupChat){
        this.groupChat = groupChat;
    }

    /**
     * Setting the adapter again makes the ViewPager rebuild its pages from the list currentPages
     * now points at. This is how the classic and recent tabs swap content in one pager.
     */
    private void setViewPagerAdapter(List<GridView> views){
        currentPages = views;
        iconViewPager.setAdapter(pagerAdapter);
        iconViewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * The page objects are the GridViews themselves, so isViewFromObject is an identity check.
     */
    private PagerAdapter pagerAdapter  = new PagerAdapter(){

        @Override
        public int getCount() {
            return currentPages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position,
                                Object object) {
            // The bounds check guards against a position from the previous list after currentPages
            // was swapped to a shorter one, such as the single recent page.
            if (position < currentPages.size()) {
                ((ViewPager) container).removeView(currentPages.get(position));
            }
        }
        @Override
        public Object instantiateItem(View container, int position) {
            if (position < currentPages.size()) {
                // The same GridView objects are reused across adapter swaps, and a View may have
                // only one parent, so it is detached from any old parent before being added here.
                if(currentPages.get(position).getParent() != null){
                    ViewParent vp = currentPages.get(position).getParent();
                    ((ViewGroup) vp).removeView(currentPages.get(position));
                }
                ((ViewPager) container).addView(currentPages.get(position), 0);
                return currentPages.get(position);
            }
            return null;
        }
    };

    public void setOnBottomLayoutStatusListener(BottomLayoutListener bottomLayoutListener){
        this.bottomLayoutListener = bottomLayoutListener;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // j % dotViews.size() equals j for every j in the loop, so exactly the dot whose index
            // matches the selected page is highlighted. The dots only exist for the classic pages;
            // the recent tab hides the dot row.
            for(int j = 0; j<dotViews.size(); j++){
                if(j%dotViews.size() == position){
                    dotViews.get(j).setBackgroundResource(R.drawable.bg_face_icon_dot_select);
                }else{
                    dotViews.get(j).setBackgroundResource(R.drawable.bg_face_icon_dot_normal);
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    public int getEditType(){
        return editType;
    }

    /**
     * 判断删除时删除的是否是表情符号:true 表情符号 false 文字
     */
    public boolean checkFaceCode(String currentStr){
        int currentIndex = chatEditText.getSelectionStart();
        String startStr = currentStr.substring(0, currentIndex);
        if(!startStr.endsWith("]"))
            return false;
        //找到符号"["开始的地方
        int startIndex = startStr.substring(0, currentIndex).lastIndexOf("[");
        if(startIndex >= 0){
            String faceCheckStr = startStr.substring(startIndex, currentIndex);
            if(chatFaces != null && chatFaces.size() > 0){
                for (FaceInfo chatFaceIcon : chatFaces){
                    if(chatFaceIcon.getFaceName().equals(faceCheckStr)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftInput(final EditText editText){
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    /**
     * 显示键盘
     */
    private void showSoftInput2(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public void hideChatInput(){
        hideSoftInput(chatEditText);
    }

    /**
     * Returns the bar to plain text mode: restores the icons, shows the edit text, closes both
     * panels, collapses the bottom area (notifying bottomLayoutListener.onHide) and hides the soft
     * keyboard.
     */
    public void resetEditState() {
        editType = EDIT_TYPE_KEYBOARD;
        sendRecordIcon.setBackgroundResource(R.drawable.friend_chat_record_selector);
        sendIcon.setBackgroundResource(R.drawable.friend_chat_icon_selector);
        sendMoreIcon.setBackgroundResource(R.drawable.friend_chat_more_selector);

        chatEditText.setVisibility(View.VISIBLE);
        recordText.setVisibility(View.GONE);

        iconKeyboardLayout.setVisibility(View.GONE);
        editMoreLayout.setVisibility(View.GONE);

        setBelowChildVisibility(false);
        hideChatInput();
    }

    /**
     * The bottom area holds the emoji or more panel. Its LayoutParams are cast to
     * LinearLayout.LayoutParams, so its parent in the layout must be a LinearLayout.
     */
    public void setBelowChildVisibility(boolean show){
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)editBelowLayout.getLayoutParams();

        if(show){
            editBelowLayout.setVisibility(View.VISIBLE);
            //键盘高度需要实时设置
            lp.height = MyIMManager.getInstance(context).getSoftKeyboardHeight();
            //当输入法键盘的高度比表情界面的默认高度大，需要重新设置表情gridview的垂直间距
            if(lp.height > (int)context.getResources().getDimension(R.dimen.chat_edit_view_keyboard_def_height)){
                // A quarter of the extra height goes to each grid's row spacing: a keyboard of 800
                // px against a 600 px default gives diff 200 and adds 50 px. For the recent grid
                // this replaces the spacing set in refreshRecentFaces.
                int diffHeight = lp.height - (int)context.getResources().getDimension(R.dimen.chat_edit_view_keyboard_def_height);
                for (int i = 0; i < iconPages.size(); i++)
                { // 和键盘高度相差的部分，取1/4加到行距上
                    GridView current = iconPages.get(i);
                    current.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.chat_face_keyboard_gridview_spacing) + diffHeight / 4);
                }
                for (int i = 0; i < recentPages.size(); i++)
                { // 和键盘高度相差的部分，取1/4加到行距上
                    GridView current = recentPages.get(i);
                    current.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.chat_face_keyboard_gridview_spacing) + diffHeight / 4);
                }
            }

            if(bottomLayoutListener != null){
                bottomLayoutListener.onShow();
            }
        }else{
            // Hiding sets the height to 0 as well as GONE, and the params are written back below
            // in both branches.
            editBelowLayout.setVisibility(View.GONE);
            lp.height = 0 ;
            if(bottomLayoutListener != null){
                bottomLayoutListener.onHide();
            }
        }
        editBelowLayout.setLayoutParams(lp);
    }

    public String getChatEdit(){
        return chatEditText.getText().toString();
    }

    public void setChatEditListener(ChatEditListener chatEditListener){
        this.chatEditListener = chatEditListener;
    }

    /**
     * 刷新最近表情
     */
    public void refreshRecentFaces(){
        // Rebuilds the single recent grid from the current recentChatFaces field; it does not
        // reload the list itself, so callers such as the recent-tab click reload the list first.
        recentPages.clear();
        GridView recentGridView = (GridView)LayoutInflater.from(context).inflate(R.layout.gridview_chat_edit_icon, null);
        // The recent grid uses 4 columns and page type 0, so FaceAdapter shows every recent face
        // with no delete cell. Its default spacing is twice the base spacing.
        recentGridView.setNumColumns(4);
        recentGridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.chat_face_keyboard_gridview_spacing)*2);

        recentGridView.setAdapter(new FaceAdapter(0, 0, recentChatFaces));//默认第0页
        recentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String currentStr = chatEditText.getText().toString();
                int currentIndex = chatEditText.getSelectionStart();

                if(view != null && view.getTag() != null){
                    chatEditText.setText(currentStr.substring(0, currentIndex) + ((FaceInfo)view.getTag()).getFaceName() + currentStr.substring(currentIndex));
                    chatEditText.setSelection(((FaceInfo)view.getTag()).getFaceName().length() + currentIndex);
                }
            }
        });

        //表情键盘的布局高度修改需要重新设置GridView的垂直行距
        if(MyIMManager.getInstance(context).getSoftKeyboardHeight() > (int)context.getResources().getDimension(R.dimen.chat_edit_view_keyboard_def_height)){
            int diffHeight = MyIMManager.getInstance(context).getSoftKeyboardHeight() - (int)context.getResources().getDimension(R.dimen.chat_edit_view_keyboard_def_height);
            // The recent grid gets half the extra keyboard height as added spacing (diff 200 px
            // adds 100 px), unlike the quarter used for the classic pages.
            recentGridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.chat_face_keyboard_gridview_spacing) + diffHeight / 2);
        }

        recentPages.add(recentGridView);
    }

    /**
     * Serves one grid page: with pageType 1 a classic page sliced out of the full face list with a
     * delete cell at the end, otherwise the whole given list.
     */
    private class FaceAdapter extends BaseAdapter {
        private int pageIndex = -1; //界面序号
        private int pageType = -1;//1为分页显示的经典表情（末尾带删除键），其它为最近表情
        private List<FaceInfo> faceList;

        public FaceAdapter(int pageIndex, int pageType, List<FaceInfo> faceList){
            this.pageIndex = pageIndex;
            this.pageType = pageType;
            this.faceList = faceList;
        }

        @Override
        public int getCount() {
            if(pageType != 1){
                return faceList.size();
            }
            // Full pages have 21 cells. For the last page, with 45 faces the remainder is 5,
            // giving 5 + 1 = 6 cells; an exact multiple of 20 gives a full 21.
            if(pageIndex < pageCount -1){
                return facesPerPage;
            }else{
                if(faceList.size() % (facesPerPage-1) > 0){
                    return faceList.size() % (facesPerPage-1) + 1;
                }
                return facesPerPage;
            }
        }

        @Override
        public Object getItem(int position) {
            if(pageType != 1){
                return faceList.get(position);
            }
            // The last position is the delete cell, so a fresh delete entry is built instead of
            // reading from the list. Other positions map to 20 * pageIndex + position; position 3
            // on page 1 reads face 23.
            if(position == getCount() - 1){
                FaceInfo chatFacedel = new FaceInfo();
                chatFacedel.setFaceId("143");
                chatFacedel.setFaceImageName("face_icon_delete");
                chatFacedel.setFaceName("[删除]");
                chatFacedel.setFaceRank("0");
                return chatFacedel;
            }
            return faceList.get((facesPerPage - 1) * pageIndex + position);
        }

        @Override
        public long getItemId(int position) {
            if(pageType != 1){
                return position;
            }
            // Ids are numbered with a stride of 21 per page.
            return facesPerPage * pageIndex + position;
        }

        @Override
        public View getView(int position, View covertView, ViewGroup parent) {
            if(covertView == null)
                covertView = LayoutInflater.from(context).inflate(R.layout.imgview_chat_face_icon, null);

            // Recycled cell views may carry deleteButtonId from earlier use, so the id is reset to
            // 0 before it is decided again below.
            covertView.setId(0);

            ImageView faceIcon = (ImageView)covertView.findViewById(R.id.img_face_icon);
            if(pageType != 1){
                if(faceList.size() > 0){
                    covertView.setTag(faceList.get(position));
                    // The drawable is looked up by the face's image name in the app package; each
                    // item's view tag holds its FaceInfo, which the click listeners read to get
                    // the text to insert.
                    faceIcon.setBackgroundResource(getResources().getIdentifier(faceList.get(position).getFaceImageName(),"drawable","com.elvitor.easylife"));
                }
                return covertView;
            }
            if(position == getCount() - 1){
                covertView.setId(deleteButtonId);
                faceIcon.setBackgroundResource(R.drawable.face_icon_delete);
            }else{
                covertView.setTag(faceList.get((facesPerPage-1)*pageIndex + position));
                faceIcon.setBackgroundResource(getResources().getIdentifier(faceList.get((facesPerPage-1)*pageIndex + position).getFaceImageName(),"drawable","com.elvitor.easylife"));
            }
            return covertView;
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.img_red_envelope:
                Intent redIntent = new Intent(context, SendRedEnvelopeActivity.class);
                if(groupChat){
                    redIntent.putExtra("from_module","group_chat_module");
                }else{
                    redIntent.putExtra("from_module","signle_chat_module");
                }
                ((Activity) context).startActivity(redIntent);
                break;
            case R.id.img_take_photo:
                // From API 24 the camera app is handed a FileProvider content URI with read
                // permission granted; earlier versions pass a plain file URI. Both write to
                // ImageCache's camera path, and the result returns to the host Activity with
                // request code 0.
                if(Build.VERSION.SDK_INT>23){
                    Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri= FileProvider.getUriForFile(context,"com.elvitor.easylife.easylifefileprovider",
                            new File(ImageCache.getInstance(context).getCameraImagePath()));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                    ((Activity) context).startActivityForResult(intent, 0);
                }else{
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(ImageCache.getInstance(context).getCameraImagePath()))
                    );
                    ((Activity) context).startActivityForResult(intent, 0);
                }
                break;
            case R.id.img_find_photo:
                // Opens the photo picker without its camera entry, in select mode 0; the result
                // comes back to the host Activity with request code 1.
                Intent intent = new Intent(context, PhotoPickerActivity.class);
                intent.putExtra("is_show_camera", false);
                intent.putExtra("select_mode", 0);
                ((Activity) context).startActivityForResult(intent, 1);
                break;
            case R.id.ll_face_icon_classics:
                selectedDotLayout.setVisibility(VISIBLE);
                // Switching to the classic tab shows the dot row again and resets the highlight to
                // the first dot to match starting from the first page.
                setViewPagerAdapter(iconPages);
                classicsFaceIcon.setBackgroundResource(R.drawable.bg_face_icon_classics_selected);
                classicsFaceText.setTextColor(getResources().getColor(R.color.friend_face_icon_recent_txtselected));
                recentFaceIcon.setBackgroundResource(R.drawable.bg_face_icon_recent_normal);
                recentFaceText.setTextColor(getResources().getColor(R.color.friend_face_icon_recent_txtnormal));

                //恢复经典表情初始位置
                for(int i=0; i<dotViews.size(); i++){
                    if(i == 0){
                        dotViews.get(i).setBackgroundResource(R.drawable.bg_face_icon_dot_select);
                    }else{
                        dotViews.get(i).setBackgroundResource(R.drawable.bg_face_icon_dot_normal);
                    }
                }
                break;
            case R.id.ll_face_icon_recent:
                // Reloads the recent faces from MyIMManager and rebuilds the grid before handing
                // it to the pager. The dot row is hidden because the recent faces are a single
                // page.
                recentChatFaces = MyIMManager.getInstance(context).getRecentFaceIcons();
                refreshRecentFaces();
                selectedDotLayout.setVisibility(GONE);
                setViewPagerAdapter(recentPages);
                recentFaceIcon.setBackgroundResource(R.drawable.bg_face_icon_recent_selected);
                recentFaceText.setTextColor(getResources().getColor(R.color.friend_face_icon_recent_txtselected));
                classicsFaceIcon.setBackgroundResource(R.drawable.bg_face_icon_classics_normal);
                classicsFaceText.setTextColor(getResources().getColor(R.color.friend_face_icon_recent_txtnormal));
                break;
            case R.id.img_send_more:
                // Second press while the more panel is open: it goes back to typing and raises the
                // keyboard. The bottom area is left at its height and not collapsed here.
                if(editType == MORE_KEYBOARD_SHOW){
                    editType = EDIT_TYPE_KEYBOARD;
                    sendMoreIcon.setBackgroundResource(R.drawable.friend_chat_more_selector);
                    //编辑框获取焦点，并显示小键盘
                    chatEditText.requestFocus();
                    showSoftInput2(chatEditText);
                    editMoreLayout.setVisibility(View.GONE);
                }else{
                    editType = MORE_KEYBOARD_SHOW;
                    sendMoreIcon.setBackgroundResource(R.drawable.icon_chat_edit);
                    chatEditText.setVisibility(View.VISIBLE);
                    recordText.setVisibility(View.GONE);
                    sendRecordIcon.setBackgroundResource(R.drawable.friend_chat_record_selector);
                    sendIcon.setBackgroundResource(R.drawable.friend_chat_icon_selector);
                    editMoreLayout.setVisibility(View.VISIBLE);
                    iconKeyboardLayout.setVisibility(View.GONE);
                    // The bottom area is only resized and shown when it is currently hidden, so
                    // switching directly between the emoji and more panels keeps it open and
                    // notifies onShow only once.
                    if(editBelowLayout.getVisibility() == View.GONE){
                        setBelowChildVisibility(true);
                    }
                    hideSoftInput(chatEditText);
                }
                break;
            case R.id.img_send_icon:
                // Mirrors the more-panel toggle: a second press returns to the keyboard, otherwise
                // the emoji panel opens in the shared bottom area and the soft keyboard is hidden.
                if(editType == EDIT_TYPE_FACE){
                    editType = EDIT_TYPE_KEYBOARD;
                    sendIcon.setBackgroundResource(R.drawable.friend_chat_icon_selector);
                    //编辑框获取焦点，并显示小键盘
                    chatEditText.requestFocus();
                    //设置表情视图不可见
                    iconKeyboardLayout.setVisibility(View.GONE);
                    showSoftInput2(chatEditText);
                }else{
                    editType = EDIT_TYPE_FACE;
                    sendIcon.setBackgroundResource(R.drawable.icon_chat_edit);
                    chatEditText.setVisibility(View.VISIBLE);
                    recordText.setVisibility(View.GONE);
                    sendRecordIcon.setBackgroundResource(R.drawable.friend_chat_record_selector);
                    sendMoreIcon.setBackgroundResource(R.drawable.friend_chat_more_selector);
                    editMoreLayout.setVisibility(View.GONE);
                    iconKeyboardLayout.setVisibility(View.VISIBLE);
                    if(editBelowLayout.getVisibility() == View.GONE){
                        setBelowChildVisibility(true);
                    }

                    hideSoftInput(chatEditText);
                }
                break;
            case R.id.img_send_record:
                if(editType == EDIT_TYPE_RECORD){
                    editType = EDIT_TYPE_KEYBOARD;
                    sendRecordIcon.setBackgroundResource(R.drawable.friend_chat_record_selector);
                    //设置文字编辑视图可见
                    chatEditText.setVisibility(View.VISIBLE);
                    recordText.setVisibility(View.GONE);

                    //编辑框获取焦点，并显示小键盘
                    chatEditText.requestFocus();
                    showSoftInput2(chatEditText);
                    // Record mode forced the more icon visible, so on returning to text the send
                    // button is restored if the text is not empty.
                    if(chatEditText.getText().toString().length() > 0){
                        sendButton.setVisibility(View.VISIBLE);
                        sendMoreIcon.setVisibility(View.GONE);
                    }
                }else{
                    editType = EDIT_TYPE_RECORD;
                    sendRecordIcon.setBackgroundResource(R.drawable.icon_chat_edit);
                    //隐藏小键盘
                    hideSoftInput(chatEditText);
                    //设置文字编辑视图不可见
                    chatEditText.setVisibility(View.GONE);
                    recordText.setVisibility(View.VISIBLE);

                    sendIcon.setBackgroundResource(R.drawable.friend_chat_icon_selector);
                    sendMoreIcon.setBackgroundResource(R.drawable.friend_chat_more_selector);

                    // While recording there is no text to send, so the send button is swapped back
                    // to the more icon, and an open bottom area is collapsed.
                    if(sendMoreIcon.getVisibility() == View.GONE){
                        sendButton.setVisibility(View.GONE);
                        sendMoreIcon.setVisibility(View.VISIBLE);
                    }
                    if(editBelowLayout.getVisibility() == View.VISIBLE){
                        setBelowChildVisibility(false);
                    }
                    iconKeyboardLayout.setVisibility(View.GONE);
                    editMoreLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_send:
            case R.id.tv_send:
                // onSend runs before the text is cleared, so the listener can still read the
                // message through getChatEdit. A listener must be set with setChatEditListener
                // before either send control is tapped.
                chatEditListener.onSend();
                chatEditText.setText("");
                break;
        }
    }

    /**
     * Called when the send button or send text is tapped; the host reads the message through
     * getChatEdit.
     */
    public interface ChatEditListener{
        void onSend();
    }

    /**
     * Notified when setBelowChildVisibility opens or collapses the bottom panel area.
     */
    public interface BottomLayoutListener{
        void onShow();
        void onHide();
    }

    /**
     * All three constructors run init.
     */
    public ChatEditView(Context context) {
        super(context);
        init(context);
    }

    public ChatEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
