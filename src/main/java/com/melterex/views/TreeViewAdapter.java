/*
 * Presents a tree as a flat ListView by walking it depth first and counting only the children of
 * nodes marked expanded. Tree structure comes from the listener: root items from GetItemCount and
 * GetItem, children from getTreeNodeChildCount and getChildItem. getCount and getItem recompute
 * the walk on every call. getView wraps the listener's row view in a row with an expand icon and a
 * left margin that grows with depth. Tapping the icon toggles the node through setExpanded, which
 * lets the listener veto expansion and refreshes the list.
 */
package com.melterex.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TreeViewAdapter<T> extends ListViewAdapter
{
  private Drawable mExpendDrawable;
  private Drawable mCollapseDrawable;

  /**
   * Expanded nodes, matched by equals through contains; collapsing a node removes only that node,
   * so expanded descendants reappear when it is expanded again.
   */
  private ArrayList<T> mExpendItem = new ArrayList<>();
  private TreeViewAdapterListener<T> mHandler;

  public interface TreeViewAdapterListener<T> extends ListViewAdapterListener<T>
  {
    int getTreeNodeChildCount(T parent);
    T getChildItem(T parent, int index);
    boolean TreeNodeHasChild(T item);
    boolean onItemExpend(T item);
    Context getContext();
  }

  public TreeViewAdapter(TreeViewAdapterListener<T> handler)
  {
    super(handler);
    mHandler = handler;
  }

  @Override
  public void dataSetChanged()
  {
    super.dataSetChanged();
  }

  @Override
  public int getCount()
  {
    return getVisibleCount(null);
  }

  /**
   * Returns the number of visible rows under parent, or under the roots when parent is null; each
   * child counts once and an expanded child adds its own visible rows. For 3 roots where only the
   * first is expanded and has 2 leaf children, the result is 2 + 3 = 5.
   */
  private int getVisibleCount(T parent)
  {
    int count;
    if (parent == null)
      count = mHandler.GetItemCount();
    else
      count = mHandler.getTreeNodeChildCount(parent);
    int sum = 0;
    for (int i = 0; i < count; i++) {
      T child;
      if (parent == null)
        child = mHandler.GetItem(i);
      else
        child = mHandler.getChildItem(parent, i);
      if (mHandler.TreeNodeHasChild(child)) {
        if (mExpendItem.contains(child)) {
          sum += getVisibleCount(child);
        }
      }
    }
    return sum + count;
  }

  @Override
  public T getItem(int position)
  {
    // position is the target row; the walk fills in data.
    DataPosition dataPosition = new DataPosition();
    dataPosition.position = position;
    if (getVisibleNode(dataPosition))
      return dataPosition.data;
    return null;
  }

  /**
   * Depth-first search for the row at dataPosition.position. cur counts the rows visited so far
   * across recursive calls, and data holds the current parent, null for roots. On success data is
   * the found node and level is its depth, since each returning recursive level adds 1.
   */
  private boolean getVisibleNode(DataPosition dataPosition)
  {
    int count;
    if (dataPosition.data == null)
      count = mHandler.GetItemCount();
    else
      count = mHandler.getTreeNodeChildCount(dataPosition.data);

    for (int i = 0; i < count; i++) {
      T child;
      if (dataPosition.data == null)
        child = mHandler.GetItem(i);
      else
        child = mHandler.getChildItem(dataPosition.data, i);
      // With root 0 expanded, position 1 skips root 0 (cur becomes 1), recurses into its children
      // and matches child 0, and level ends at 1.
      if (dataPosition.cur == dataPosition.position) {
        dataPosition.data = child;
        return true;
      }
      dataPosition.cur++;
      if (mHandler.TreeNodeHasChild(child)) {
        if (mExpendItem.contains(child)) {
          // Restores the parent before continuing, so that when the child's subtree lacks the
          // target, later siblings are read from the right node.
          T cur = dataPosition.data;
          dataPosition.data = child;
          if (getVisibleNode(dataPosition)) {
            dataPosition.level++;
            return true;
          }
          dataPosition.data = cur;
        }
      }
    }

    return false;
  }

  /**
   * Nodes without children are never recorded. Expansion asks onItemExpend first, and a false
   * return leaves the node collapsed. Each branch refreshes the list only when the set actually
   * changes.
   */
  public void setExpanded(T item, boolean bExpended)
  {
    if (!mHandler.TreeNodeHasChild(item))
      return;

    if (bExpended)
    {
      if (!mHandler.onItemExpend(item))
        return;
      if (!mExpendItem.contains(item)) {
        mExpendItem.add(item);
        dataSetChanged();
      }
    }

    if (!bExpended && mExpendItem.contains(item)) {
      mExpendItem.remove(item);
      dataSetChanged();
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    final DataPosition dataPosition = new DataPosition();
    dataPosition.position = position;
    
    if (!getVisibleNode(dataPosition))
      return null;

    ViewHolder holder;
    if (convertView != null) {
      LinearLayout line = (LinearLayout)convertView;
      holder = (ViewHolder)convertView.getTag();
       
      // Passes the recycled user view back to the listener with a null parent; if the listener
      // returns a different view, it replaces the old one inside the row.
      View userView = mHandler.onListGetItemView(position, dataPosition.data, holder.userView, null);
      if (userView != holder.userView) {
        line.removeView(holder.userView);
        line.addView(userView);
        holder.userView = userView;
      }
    }
    else {
      holder = new ViewHolder();
      holder.itemView = new LinearLayout(mHandler.getContext());
      holder.itemView.setBackgroundColor(Color.WHITE);
      holder.itemView.setOrientation(LinearLayout.HORIZONTAL);
      // Blocking descendant focus keeps the row itself clickable as a list item.
      holder.itemView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      
      holder.exView = new ImageView(mHandler.getContext());
      holder.exView.setOnClickListener(new OnExpendClick());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      
      holder.itemView.addView(holder.exView, params);
      
      holder.userView = mHandler.onListGetItemView(position, dataPosition.data, null, null);
      holder.itemView.addView(holder.userView);
      holder.itemView.setTag(holder);
    }
    holder.data = dataPosition.data;
    boolean bExpended =  mExpendItem.contains(dataPosition.data);
    if (!mHandler.TreeNodeHasChild(dataPosition.data))
      holder.exView.setVisibility(View.GONE);
    else
      holder.exView.setVisibility(View.VISIBLE);
    
    if (bExpended)
      holder.exView.setImageDrawable(getExpendDrawable());
    else
      holder.exView.setImageDrawable(getCollapseDrawable());

    // The icon's tag holds the node so OnExpendClick knows which node to toggle.
    holder.exView.setTag(dataPosition.data);
    holder.itemView.setPadding(15, 0, 0, 0);
 
    LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Indents the user view by one collapse-icon width per depth level, which relies on a collapse
    // drawable having been set.
    userParams.setMargins(dataPosition.level * getCollapseDrawable().getIntrinsicWidth(), 0, 0 ,0);
    holder.userView.setLayoutParams(userParams);
    
    return holder.itemView;
  }

  private Drawable getCollapseDrawable()
  {
    return mCollapseDrawable;
  }

  public void setCollapseDrawable(Drawable mCollapseDrawable)
  {
    this.mCollapseDrawable = mCollapseDrawable;
  }

  private Drawable getExpendDrawable()
  {
    return mExpendDrawable;
  }

  public void setExpendDrawable(Drawable mExpendDrawable)
  {
    this.mExpendDrawable = mExpendDrawable;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  private class DataPosition
  {
    T data = null;
    int level = 0;
    int position;
    int cur = 0;
  }
  
  private class ViewHolder
  {
    View userView;
    LinearLayout itemView;
    ImageView exView;
    T data;
  }

  private class OnExpendClick implements View.OnClickListener
  {
    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v)
    {
      // Reads the node that getView stored as the icon's tag and flips its expanded state.
      T data = (T)v.getTag();
      if (data != null) {
        boolean bExpended =  mExpendItem.contains(data);
        setExpanded(data, !bExpended);
      }
    }
  }
}
