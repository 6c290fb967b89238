/*
 * Checks that TreeViewAdapter flattens a tree into list rows. Roots a, b and c come from the
 * listener, children are looked up in the children map, and clicking a row's first child view
 * expands or collapses that node. The test fills the map, toggles rows by position and compares
 * the row items in order after each step.
 */
package com.melterex.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TreeViewAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> roots = Arrays.asList("a", "b", "c");
    private final Map<String, List<String>> children = new HashMap<>();

    private class Tree implements TreeViewAdapter.TreeViewAdapterListener<String> {
        private List<String> of(String node) {
            // A node with no map entry gets an empty list, so it counts as a leaf with no
            // children.
            return children.getOrDefault(node, Collections.<String>emptyList());
        }

        public int getTreeNodeChildCount(String parent) { return of(parent).size(); }
        public String getChildItem(String parent, int index) { return of(parent).get(index); }
        public boolean TreeNodeHasChild(String item) { return !of(item).isEmpty(); }
        /**
         * Returning true lets every expansion go ahead.
         */
        public boolean onItemExpend(String item) { return true; }
        public Context getContext() { return context; }
        public int GetItemCount() { return roots.size(); }
        public String GetItem(int position) { return roots.get(position); }
        public void onListItemClick(View view, int position, PointF pt) { }
        public boolean onListContextMenum(View view, int position, PointF pt) { return false; }
        public void onListMoreData(View view) { }

        public View onListGetItemView(int position, String data, View userView, ViewGroup parent) {
            // A recycled TextView is reused; otherwise a new one is made, and either way it shows
            // the node's text.
            TextView text = userView == null ? new TextView(context) : (TextView) userView;
            text.setText(data);
            return text;
        }
    }

    /**
     * Builds the row for a position and clicks its first child, which the test treats as the row's
     * expand toggle.
     */
    private void toggle(TreeViewAdapter<String> adapter, ListView list, int position) {
        ((ViewGroup) adapter.getView(position, null, list)).getChildAt(0).performClick();
    }

    @Test
    public void expandingShowsChildrenUnderTheNodeAndCollapsingHidesThem() {
        children.put("b", Arrays.asList("b1", "b2"));
        children.put("b2", Arrays.asList("b2x"));
        TreeViewAdapter<String> adapter = new TreeViewAdapter<>(new Tree());
        adapter.setCollapseDrawable(new ColorDrawable());
        adapter.setExpendDrawable(new ColorDrawable());
        ListView list = new ListView(context);
        adapter.setListView(list);
        // Before any toggle only the three roots are rows.
        assertEquals(3, adapter.getCount());

        toggle(adapter, list, 1);
        assertEquals(Arrays.asList("a", "b", "b1", "b2", "c"), rows(adapter));
        // After b opens, b2 sits at position 3 (a, b, b1, b2), so toggling 3 adds b2x right below
        // it and before c.
        toggle(adapter, list, 3);
        assertEquals(Arrays.asList("a", "b", "b1", "b2", "b2x", "c"), rows(adapter));

        // Collapsing b hides b1 and b2 and also b2x, which was open under b2, leaving just the
        // roots.
        toggle(adapter, list, 1);
        assertEquals(roots, rows(adapter));
    }

    private static List<Object> rows(TreeViewAdapter<String> adapter) {
        Object[] rows = new Object[adapter.getCount()];
        // Reads getItem at each position into a list, so it compares element by element with the
        // expected strings.
        for (int i = 0; i < rows.length; i++) rows[i] = adapter.getItem(i);
        return Arrays.asList(rows);
    }
}
