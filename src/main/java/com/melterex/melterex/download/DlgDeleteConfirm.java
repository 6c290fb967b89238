/*
 * Shows a delete confirmation dialog built from the dlg_delete_confirm layout through
 * ConfirmDialog. The dialog reports 0 for cancel, 1 for confirm with the checkbox clear, and 2 for
 * confirm with it ticked. onShow must hand over the Dialog before either button is pressed,
 * because both buttons dismiss it. The checkbox state is static, so every later dialog opens with
 * the last confirmed choice.
 */
package com.melterex.melterex.download;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.melterex.melterex.R;
import com.melterex.views.ConfirmDialog;

//删除确认框
public class DlgDeleteConfirm implements ConfirmDialog.DialogCoustomView {

    private final LayoutInflater inflater;
    private View view = null;
    private Dialog dialog = null;
    private CheckBox checkBox=null;

    public DlgDeleteConfirm(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Shared by all instances and written only on confirm, so cancelling keeps the previous tick
     * state.
     */
    private static boolean checked = false;

    @Override
    public View getView() {
        view = inflater.inflate(R.layout.dlg_delete_confirm, null);
        checkBox = (CheckBox) view.findViewById(R.id.dlg_delete_confirm_check);
        checkBox.setChecked(checked);

        view.findViewById(R.id.dlg_delete_confirm_btnbok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = checkBox.isChecked();
                // The tick only changes the code, 2 instead of 1; callers decide what that means.
                if (checked)
                    result = 2;
                else
                    result = 1;
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dlg_delete_confirm_btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 0;
                dialog.dismiss();
            }
        });
        return view;
    }

    @Override
    public void onShow(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Read by ShowConfirm right after showComfirmDialog returns; until a button sets it, it stays
     * 0.
     */
    public int result = 0;

    public int ShowConfirm(Context context) {
        ConfirmDialog.showComfirmDialog(context, this, true);
        return result;
    }

}
