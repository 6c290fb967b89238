/*
 * Settings screen for the maximum task count, the Wi-Fi-only switch and the save path, with
 * entries to enter or look up an order key, open help and open the about screen. The task count
 * and the Wi-Fi flag are written to AppConfig and sent to the download service through
 * DownloadServiceConn only in onDestroy, and only when they differ from the stored values. A
 * picked folder is saved at once. An entered order key goes to the service, and the reply comes
 * back through the ChangeKeyCallback binder stub.
 */
package com.melterex.melterex;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.Service.ISpeedTimeCallback;
import com.melterex.views.ConfirmDialog;

public class SettingActivity extends AppCompatActivity  implements View.OnClickListener {
    private TextView savePath;
    private Button btndec;
    private Button btnadd;
    private EditText editText;
    private Switch aSwitch;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Every clickable row and both count buttons route to this activity's onClick.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        findViewById(R.id.activity_setting_btnback).setOnClickListener(this);

        findViewById(R.id.activity_setting_line4).setOnClickListener(this);
        findViewById(R.id.activity_setting_line5).setOnClickListener(this);
        findViewById(R.id.activity_setting_line6).setOnClickListener(this);
        findViewById(R.id.activity_setting_line7).setOnClickListener(this);
        findViewById(R.id.activity_setting_line2).setOnClickListener(this);
        btndec =  (Button) findViewById(R.id.activity_setting_btndec);
        btndec.setOnClickListener(this);
        btnadd = (Button) findViewById(R.id.activity_setting_btnadd);
        btnadd.setOnClickListener(this);
        editText = (EditText) findViewById(R.id.activity_setting_editMaxTask);
        // The field shows the stored count. It may hold any text typed into it; the +/- buttons
        // and onDestroy keep the count to 1..5.
        editText.setText(String.valueOf(AppConfig.Config.getMaxTaskCount()));
        aSwitch = (Switch) findViewById(R.id.activity_setting_switchWifi);
        aSwitch.setChecked(AppConfig.Config.IsWifiDownload());
        savePath = (TextView) findViewById(R.id.activity_setting_textPath);
        savePath.setText(AppConfig.Config.getSavePath());
    }

    @Override
    protected void onDestroy() {
        try {
            int maxTask = Integer.valueOf(editText.getText().toString());
            // A typed count is kept to the 1..5 range of the +/- buttons.
            maxTask = Math.max(1, Math.min(5, maxTask));
            // Writes and sends the count only when it changed, which avoids a service call when
            // nothing moved.
            if (maxTask != AppConfig.Config.getMaxTaskCount()) {
                AppConfig.Config.setMaxTaskCount(maxTask);
                DownloadServiceConn.GetInstence().setMaxTaskCount(maxTask);
            }
        }
        catch ( Exception e) {
        }
        if (AppConfig.Config.IsWifiDownload() != aSwitch.isChecked()) {
            AppConfig.Config.setWifiDownload(aSwitch.isChecked());
            DownloadServiceConn.GetInstence().setWifiDownload(aSwitch.isChecked());
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        int vid = view.getId();
        switch (vid) {
            case R.id.activity_setting_btnback:
                finish();
                break;
            case R.id.activity_setting_line4:
                InputOrderKey();
                break;
            case R.id.activity_setting_line5:
                QueryOrderkey();
                break;
            case R.id.activity_setting_line6:
                Help();
                break;
            case R.id.activity_setting_line7:
                About();
                break;
            case R.id.activity_setting_btndec:
            case R.id.activity_setting_btnadd:
                try {
                    // Starts from the text in the field, not the stored count, so a typed value is
                    // the base. Non-numeric text throws and the press does nothing.
                    int maxTask = Integer.valueOf(editText.getText().toString());
                    if (vid == R.id.activity_setting_btnadd)
                        ++maxTask;
                    else
                        --maxTask;
                    // Clamps the count to 1..5, and at a bound disables only the button that would
                    // go past it and enables the other. For example, 4 plus add gives 5 with add
                    // disabled; pressing minus then gives 4 and re-enables both buttons.
                    if (maxTask >= 5) {
                        maxTask = 5;
                        btnadd.setEnabled(false);
                        btndec.setEnabled(true);
                    }
                    else if (maxTask <= 1 ) {
                        maxTask = 1;
                        btndec.setEnabled(false);
                        btnadd.setEnabled(true);
                    }
                    else {
                        btnadd.setEnabled(true);
                        btndec.setEnabled(true);
                    }
                    editText.setText(String.valueOf(maxTask));
                }
                catch (Exception e) {
                }

                break;
            case R.id.activity_setting_line2:
                // The chosen folder comes back in onActivityResult under the SELECT_FOLDER_RESULT
                // request code.
                Intent intent = new Intent(this,ActivitySelecFolder.class);
                startActivityForResult(intent,ActivitySelecFolder.SELECT_FOLDER_RESULT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ActivitySelecFolder.SELECT_FOLDER_RESULT == requestCode) {
            // Applies only an OK result with a non-null path extra. The path is saved right away,
            // unlike the count and the Wi-Fi setting.
            if (resultCode == RESULT_OK && data != null) {
                String path = data.getStringExtra("path");
                if (path != null) {
                    savePath.setText(path);
                    AppConfig.Config.setSavePath(path);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void QueryOrderkey() {
        MelterexUtils.OpenUrl(this,"https://vip.panservice.example/help/query.php");
    }
    private void Help() {
        MelterexUtils.OpenUrl(this,"https://vip.panservice.example/help/support.html");
    }
    private void About() {
        Intent intent = new Intent(this,AboutActivity.class);
        startActivity(intent);
    }
    /**
     * Callback passed to ChangeOrderKey; only ChangeOrderKeyDown does anything. Binder calls can
     * arrive off the main thread, so it posts the dialog to the UI thread.
     */
    private ISpeedTimeCallback.Stub ChangeKeyCallback = new ISpeedTimeCallback.Stub() {
        @Override
        public void OpenPayUrl(String url) throws RemoteException {

        }

        @Override
        public void SpeedOrderDown(String err) throws RemoteException {

        }

        @Override
        public void ChangeOrderKeyDown(final String err) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog.showComfirmDialog(SettingActivity.this,R.string.Information,err,4);
                }
            });

        }

        @Override
        public boolean StopQuery() throws RemoteException {
            return false;
        }
    };
    /**
     * The local editText shadows the task-count field, so the key is read from the dialog's own
     * input. A non-empty key is sent only when the dialog returns 4.
     */
    private void InputOrderKey() {
        EditText editText = new EditText(this);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(editText);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        int result = ConfirmDialog.showComfirmDialog(this,R.string.inputorderkey, linearLayout, 12);
        if (result == 4) {
            String str = editText.getText().toString();
            if (!str.isEmpty()) {
                DownloadServiceConn.GetInstence().ChangeOrderKey(str,ChangeKeyCallback);
            }
        }
    }
}
