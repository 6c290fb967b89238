/*
 * Bridges a ListView to a listener interface. The adapter answers count, item and row-view queries
 * by delegating to the listener, and setListView wires touch, click, long-click and scroll events
 * to that same listener. The last touch point is recorded on every touch and handed to click
 * callbacks. The scroll listener asks for more data when scrolling stops near the end of the list.
 * A listener must be set before setListView, since that call attaches the adapter and routes
 * events straight to the listener.
 */
package com.melterex.views;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class ListViewAdapter<T> extends BaseAdapter {
  public interface ListViewAdapterListener<T> {
    int GetItemCount();

    T GetItem(int position);

    View onListGetItemView(int position, T data, View userView, ViewGroup parent);

    void onListItemClick(View view, int position, PointF pt);

    boolean onListContextMenum(View view, int position, PointF pt);

    void onListMoreData(View view);
  }

  private Context mContext;
  private ListViewAdapterListener<T> mListener;
  private ListView mListView;
  /**
   * One mutable point updated on every touch; callbacks receive this same object, so its values
   * change with the next touch.
   */
  private PointF touchPt = new PointF();

  public ListViewAdapter() {
  }

  public ListViewAdapter(ListViewAdapterListener<T> listener) {
    this.mListener = listener;
  }

  public void setListener(ListViewAdapterListener<T> listener) {
    this.mListener = listener;
  }


  public void setListView(ListView listView) {

    mListView = listView;
    mContext = listView.getContext();

    mListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        touchPt.x = event.getX();
        touchPt.y = event.getY();
        // Returning false leaves the event unconsumed so the list still scrolls and fires its
        // click callbacks.
        return false;
      }
    });

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view == null)
          return;
        mListener.onListItemClick(view, position, touchPt);
      }
    });

    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return mListener.onListContextMenum(view, position, touchPt);
      }
    });

    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      private boolean last = false;

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More data is requested only once scrolling has stopped while near the end.
        if (last && scrollState == SCROLL_STATE_IDLE) {
          mListener.onListMoreData(view);
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Near the end means fewer than a screenful of items remain below the visible ones; with
        // 50 items, first visible 38 and 10 visible, 50 - 48 = 2 < 10, so last becomes true.
        last = (totalItemCount - (firstVisibleItem + visibleItemCount)) < visibleItemCount;
      }
    });

    mListView.setAdapter(this);
  }

  /**
   * Maps an adapter position to the on-screen child by subtracting the first visible position;
   * returns null for positions at or past the end of the visible children.
   */
  public View getItemViewFromPosition(int position) {
    if (position - mListView.getFirstVisiblePosition() >= mListView.getChildCount())
      return null;
    return mListView.getChildAt(position - mListView.getFirstVisiblePosition());
  }
  
  @Override
  public int getCount() {
    return mListener.GetItemCount();
  }

  @Override
  public T getItem(int position) {
    return mListener.GetItem(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so an item's id changes when items before it are added or removed.
    return position;
  }

  public boolean getSwipEnableByPosition(int position)
  {
    return true;
  }
  
  @Override
  public View getView(int position, View userView, ViewGroup parent) {
    return mListener.onListGetItemView(position, getItem(position), userView, parent);
  }

  public void dataSetChanged() {
    notifyDataSetChanged();
  }

  /**
   * No-op defaults for the event callbacks, leaving item count, item lookup and row views to
   * subclasses; the context-menu default returns false, reporting the long click as not handled.
   */
  public abstract static class BaseListViewListenerImpl<T> implements ListViewAdapterListener<T> {
    @Override
    public boolean onListContextMenum(View v, int position, PointF pt) {
      return false;
    }

    @Override
    public void onListItemClick(View v, int position, PointF pt) {
    }
    
    @Override
    public void onListMoreData(View view) {
    }
  }
}
