/*
 * Shows a menu as a PopupWindow built from plain views. A menu, either inflated from a resource
 * into a MenuBuilder or passed in, becomes a vertical LinearLayout with one row per item holding
 * its icon and title. Each row carries its item id as its view id. Tapping a row reports that id
 * and this popup to the handler, if one is set, then dismisses the popup. The popup is focusable
 * and closes on touches outside it.
 */
package com.melterex.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melterex.utils.Utils;

public class MyPopupMenu extends PopupWindow
{
  private Context mContext;
  MyPopupMenuHandler handler;
  private Object tag;
  /**
   * Padding used around the menu, around each row and before each title; 10 dp converted to pixels
   * by Utils.dip2px in the constructor.
   */
  private int pading;

  public MyPopupMenuHandler getHandler()
  {
    return handler;
  }

  public void setHandler(MyPopupMenuHandler handler)
  {
    this.handler = handler;
  }

  public Object getTag()
  {
    return tag;
  }

  public void setTag(Object tag)
  {
    this.tag = tag;
  }

  public interface MyPopupMenuHandler
  {
    void onMenuItemClick(MyPopupMenu menu, int item);
  }

  public MyPopupMenu(Context context)
  {
    super(context);
    mContext = context;
    this.setFocusable(true);
    this.setOutsideTouchable(true);
    this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_background));
    pading = Utils.dip2px(context, 10);
  }

  public MyPopupMenu(Context context, int resId)
  {
    this(context);

    MenuBuilder menu = new MenuBuilder(getContext());
    // Inflates the menu resource into a MenuBuilder so its items can be read without an Activity
    // menu.
    getInflater().inflate(resId, menu);
    LinearLayout menuView = CreateMenuView(menu);

    this.setContentView(menuView);
    // Window size is the menu's measured size plus 70 pixels in each dimension; this relies on
    // CreateMenuView having measured the layout.
    this.setWidth(menuView.getMeasuredWidth() + 70);
    this.setHeight(menuView.getMeasuredHeight() + 70);
  }

  public MyPopupMenu(Context context, Menu menu)
  {
    this(context);
    // This path sets no width or height on the window.
    this.setContentView(CreateMenuView(menu));
  }

  public MyPopupMenu(View contentView)
  {
    this(contentView.getContext());
    this.setContentView(contentView);
  }

  /**
   * Prefers the content view's context once one is set; during construction there is none yet, so
   * the constructor's context is used.
   */
  private Context getContext()
  {
    if (this.getContentView() != null)
      return this.getContentView().getContext();
    return mContext;
  }

  private MenuInflater getInflater()
  {
    return new MenuInflater(getContext());
  }

  private LinearLayout CreateMenuView(Menu menu)
  {
    LinearLayout menuView = new LinearLayout(getContext());
    menuView.setOrientation(LinearLayout.VERTICAL);
    menuView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    menuView.setPadding(pading, pading, pading, pading);

    int maxWidth = 0;

    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem menuItem = menu.getItem(i);
      LinearLayout item = new LinearLayout(getContext());
      item.setOrientation(LinearLayout.HORIZONTAL);
      item.setPadding(pading, pading, pading, pading);
      item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      // The row id carries the menu item id, which the click listener reads back through
      // v.getId().
      item.setId(menuItem.getItemId());
      item.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (handler != null)
            handler.onMenuItemClick(MyPopupMenu.this, v.getId());
          // Dismisses after notifying the handler, whether or not one is set.
          MyPopupMenu.this.dismiss();
        }
      });

      LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      wrapContent.gravity = Gravity.CENTER_VERTICAL;

      ImageView imageView = new ImageView(getContext());
      if (menuItem.getIcon() != null)
      {
        Drawable drawable = menuItem.getIcon();
        imageView.setImageDrawable(drawable);
      }
      else
      {
        // Items without an icon keep an empty, invisible image view so every row has the same
        // child layout.
        imageView.setVisibility(View.INVISIBLE);
      }
      item.addView(imageView, wrapContent);

      TextView title = new TextView(getContext());
      title.setBackground(new ColorDrawable(Color.WHITE));
      title.setText(menuItem.getTitle());
      title.setPadding(pading, 0, 0, 0);
      item.addView(title, wrapContent);

      // Measuring with 0 for both specs means UNSPECIFIED, giving each row its natural size; the
      // widest row becomes the container's minimum width.
      item.measure(0, 0);
      if (maxWidth <= item.getMeasuredWidth())
        maxWidth = item.getMeasuredWidth();
      menuView.addView(item);
    }
    // Measured after all rows are added so getMeasuredWidth and getMeasuredHeight are valid for
    // the caller.
    menuView.measure(0, 0);
    menuView.setMinimumWidth(maxWidth);

    return menuView;
  }
}
