/*
 * Home page with two inputs: a keyword search and a share link, whose results go to the
 * HomeListener given to newInstance. A shared touch listener clears either field when its
 * right-hand compound drawable is tapped. The keyboard's search and go actions reuse onClick with
 * the matching button, so typing and tapping follow the same checks. A menu view opens
 * SettingActivity.
 */
package com.melterex.melterex;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class HomeFragment extends WFragment implements View.OnClickListener {
    private EditText edtSearch;
    private EditText edtLink;
    private Button btnLink;
    private Button btnSearch;

    private HomeListener mListener;

    /**
     * The listener is stored on the instance; onClick calls it without a null check.
     */
    public static HomeFragment newInstance(HomeListener lisener){
        HomeFragment result = new HomeFragment();
        result.mListener = lisener;
        return result;
    }



    public interface HomeListener {
        void OnDownload(String link, String pwd);

        void OnSearch(String keyword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_home_page, container, false);
        // 点击右侧图标时清空输入框
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                // right-hand clear icon. The hit box spans the icon's width just inside the right
                // padding and the height between the top and bottom padding. Example: width 600,
                // right padding 20 and an icon 48 wide give x from 532 to 580.
                final EditText editText = (EditText) v;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    Drawable[] drawables = editText.getCompoundDrawables();
                    if (drawables != null && drawables.length == 4) {
                        Drawable drawable = drawables[2];
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        Rect bounds = drawable.getBounds();
                        if (x >= (v.getWidth() - bounds.width() - editText.getPaddingRight())
                                && x <= (v.getWidth() - editText.getPaddingRight())
                                && y >= editText.getPaddingTop()
                                && y <= (v.getHeight() - editText.getPaddingBottom())) {
                            editText.setText("");
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch, so it keeps focus and
                // cursor behaviour.
                return false;
            }
        };
        edtSearch = (EditText) result.findViewById(R.id.edt_home_search);
        edtSearch.setOnTouchListener(touchListener);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Routes the keyboard search key through the same validation as the search
                    // button; returning false keeps the default editor action handling.
                    onClick(btnSearch);
                }
                return false;
            }
        });

        edtLink = (EditText) result.findViewById(R.id.edt_home_link);
        edtLink.setOnTouchListener(touchListener);
        edtLink.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onClick(btnLink);
                }
                return false;
            }
        });
        result.findViewById(R.id.home_menu).setOnClickListener(this);

        btnLink = (Button) result.findViewById(R.id.btn_home_link);
        btnLink.setOnClickListener(this);
        btnSearch = (Button)result.findViewById(R.id.btn_home_search);
        btnSearch.setOnClickListener(this);
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_home_link:
                if (edtLink.getText() != null) {
                    String linkurl = edtLink.getText().toString();
                    // The helper's null result marks input it cannot use and ends with a toast;
                    // otherwise the extracted code and the password taken from the same text go to
                    // the listener.
                    String code = MelterexUtils.GetBaiduShareUrl(linkurl);
                    if(code ==null){
                        Toast.makeText(getContext(), "请输入正确的百度分享地址", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String pwd = MelterexUtils.GetBaiduSharePwd(linkurl);
                    mListener.OnDownload(code, pwd);
                } else{
                    Toast.makeText(getContext(), "请输入百度分享地址", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_home_search:
                // Only empty text is rejected; text made of spaces is passed on as is.
                if (edtSearch.getText() != null && edtSearch.getText().toString().isEmpty()==false) {
                    mListener.OnSearch(edtSearch.getText().toString());
                }else{
                    Toast.makeText(getContext(), "请输入搜索关键字", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.home_menu:
                Intent i = new Intent(getContext(), SettingActivity.class);
                startActivity(i);
                break;
        }
    }
}
