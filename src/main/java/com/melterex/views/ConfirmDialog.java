/*
 * Builds and shows AlertDialogs whose buttons are chosen by a bit mask, and can block the caller
 * until the dialog closes. In blocking mode the dismiss listener posts a message to a Handler on
 * the calling thread. Meanwhile a nested Looper.loop keeps events flowing, and the handler's
 * exception ends that loop so the static method can return the button stored by the click
 * listener. Non-blocking calls return 0 at once. A separate helper shows a waiting dialog that
 * ignores back presses and outside touches, so the caller must dismiss it.
 */
package com.melterex.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public class ConfirmDialog {
  /**
   * Flags are distinct bits and may be ORed; BUTTON_YES | BUTTON_NO is 0x03 for a yes/no dialog.
   */
  public static final int BUTTON_YES = 0x01;
  public static final int BUTTON_NO = 0x02;
  public static final int BUTTON_OK = 0x04;
  public static final int BUTTON_CANCEL = 0x08;

  private AlertDialog dialog;
  /**
   * Set by the clicked button's listener; stays 0 when the dialog closes without a button click,
   * for example by back press.
   */
  private int dialogResult;
  /**
   * The no-argument Handler constructor binds to the Looper of the thread that builds the dialog,
   * so that thread must have one.
   */
  private Handler mHandler = new MyHandler();
  // Throws to break out of the nested Looper.loop() once the dialog is dismissed
  private static class MyHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      throw new RuntimeException(); 
    }
  }
  
  public static interface DialogCoustomView {
    View getView();
    void onShow(Dialog dialog);
  }
  private Context context;

  private ConfirmDialog(Context context, int titleId, int buttons, boolean blockCurrent) {
    this.context = context;
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Only blocking dialogs signal dismissal; without this message the nested loop would never
    // end.
    if (blockCurrent) {
      builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          mHandler.sendEmptyMessage(0);
        }
      });
    }

    if ((buttons & BUTTON_OK) != 0) {
      builder.setPositiveButton(R.string.OK, new DialogButtonOnClick(BUTTON_OK));
    }
    if ((buttons & BUTTON_CANCEL) != 0) {
      builder.setNegativeButton(R.string.Cancel, new DialogButtonOnClick(BUTTON_CANCEL));
    }
    // Yes and OK share the positive slot; when both bits are set, Yes is registered later and
    // replaces OK.
    if ((buttons & BUTTON_YES) != 0) {
      builder.setPositiveButton(R.string.Yes, new DialogButtonOnClick(BUTTON_YES));
    }
    if ((buttons & BUTTON_NO) != 0) {
      // No uses the neutral slot, leaving the negative slot to Cancel.
      builder.setNeutralButton(R.string.No, new DialogButtonOnClick(BUTTON_NO));
    }

    // A title id of 0 means no title.
    if (titleId != 0)
      builder.setTitle(titleId);

    dialog = builder.create();
  }

  /**
   * Show a confirm dialog. When waitForResult is set, a nested message loop runs until
   * the dialog is dismissed.
   *
   * @param context       Current context
   * @param titleId       Title string id
   * @param msg           Message to show
   * @param buttons       Button set
   * @param waitForResult Wait for result
   * @return the clicked button, or 0 when not waiting for a result
   */
  public static int showComfirmDialog(Context context, int titleId, String msg, int buttons, boolean waitForResult) {

    ConfirmDialog confirmDialog = new ConfirmDialog(context, titleId, buttons, waitForResult);

    confirmDialog.dialog.setMessage(msg);
    confirmDialog.dialog.show();

    if (waitForResult) {
      try {
        // Runs the thread's message loop here so the dialog stays responsive; it returns only when
        // the dismiss message's handler throws, and the catch swallows that exception.
        Looper.loop();
      }
      catch (Exception e) {
      }
      // The click listener stores its id before dismissing, so this holds the clicked button, or 0
      // when none was clicked.
      return confirmDialog.dialogResult;
    }

    return 0;
  }

  public static int showComfirmDialog(Context context, int titleId, String msg, int buttons) {
    return showComfirmDialog(context, titleId, msg, buttons, true);
  }

  /**
   * Unlike the message overload, this one always blocks.
   */
  public static int showComfirmDialog(Context context, int titleId, View v, int buttons) {
    ConfirmDialog confirmDialog = new ConfirmDialog(context, titleId, buttons, true);

    confirmDialog.dialog.setView(v);
    confirmDialog.dialog.show();

    try {
      Looper.loop();
    }
    catch (Exception e) {
    }
    return confirmDialog.dialogResult;
  }

  public static void showComfirmDialog(Context context, DialogCoustomView cv, boolean threadSync) {
    // Builds a dialog with no title and no buttons, so closing it is left to the custom view,
    // through the dialog passed to onShow, or the back key.
    ConfirmDialog confirmDialog = new ConfirmDialog(context, 0, 0, threadSync);

    confirmDialog.dialog.setView(cv.getView());
    confirmDialog.dialog.show();
    // Called after show so the callback receives a dialog that is already displayed.
    cv.onShow(confirmDialog.dialog);

    if (threadSync) {
      try {
        Looper.loop();
      }
      catch (Exception e) {
      }
    }
  }

  private class DialogButtonOnClick implements DialogInterface.OnClickListener {
    private int id;

    public DialogButtonOnClick(int id) {
      this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Stores the result before dismissing, since dismissal is what ends a blocking wait.
      dialogResult = this.id;
      dialog.dismiss();
    }
  }

  private static class WaitingDialog extends Dialog {
    private View view;
    public WaitingDialog(Context context, View v) {
      super(context); 
      view = v;
    }
    
    private WaitingDialog(Context context, int theme) {
      super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(view);
    }
    
    /**
     * The empty body swallows back presses so the waiting dialog cannot be closed that way.
     */
    @Override
    public void onBackPressed() {
    }
  }

  /**
   * The returned dialog must be dismissed by the caller; neither back nor outside touches close
   * it.
   */
  public static Dialog showWaitingDialog(Context context, View view) {
    Dialog dlg = new WaitingDialog(context, view);
    dlg.setCanceledOnTouchOutside(false);
    dlg.show();
    return dlg;
  }
}
