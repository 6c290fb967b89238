/*
 * Supplies the view for a buy confirmation shown through ConfirmDialog and records whether the buy
 * button was pressed. ConfirmDialog hands over the dialog in onShow, and both buttons then dismiss
 * that dialog; only the buy button sets result to true first. ShowConfirm returns the value of
 * result as it stands when showComfirmDialog returns.
 */
package com.melterex.melterex;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.melterex.views.ConfirmDialog;

public class BuyDialog implements ConfirmDialog.DialogCoustomView {

    private View view;
    private boolean result;
    /**
     * Assigned in onShow; the button handlers dismiss through it, so they depend on onShow having
     * run.
     */
    private Dialog dlg;

    public boolean isResult() {
        return result;
    }

    public BuyDialog(LayoutInflater inflater){
        result = false;
        view = inflater.inflate(R.layout.dlg_buy_confirm, null);
        view.findViewById(R.id.dlg_buy_confirm_btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        view.findViewById(R.id.dlg_buy_confirm_btnbuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = true;
                dlg.dismiss();
            }
        });
    }


    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onShow(Dialog dlg) {
        this.dlg = dlg;
    }

    public boolean ShowConfirm(Context context){
        ConfirmDialog.showComfirmDialog(context, this, true);
        return result;
    }
}
