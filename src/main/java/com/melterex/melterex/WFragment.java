/*
 * Fragment base with empty onShow and onHide hooks for subclasses to override.
 */
package com.melterex.melterex;

import android.support.v4.app.Fragment;

/**
 * Fragment增加了显示及隐藏事件
 */

public class WFragment extends Fragment {
    public void onShow() {
    }
    public void onHide() {
    }
}
