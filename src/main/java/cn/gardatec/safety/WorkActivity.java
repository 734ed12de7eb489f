/*
 * Screen that sends offline data back to the server in two chained background steps. The upload
 * button runs a thread that posts the local database file, and on a success reply stores the
 * returned file URL in XRNetwork.uploadDBFileName. The handler then calls updateOfflineTask, whose
 * thread asks XRNetwork.updateTask to apply that file. Worker threads report only through mHandler
 * messages, passing failure text in the shared errormsg field. A successful update marks the saved
 * preferences as offline user and returns UPLOAD_DATA_RESULT_CODE to the caller; the exit dialog
 * returns that same code without uploading.
 */
package cn.gardatec.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.gardatec.safety.util.HttpUtil;

import com.zjeasy.nbpa.R;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WorkActivity extends Activity {
    /**
     * Message codes that the worker threads send to mHandler.
     */
    private static final int Upload_Finished = 3;
    private static final int Upload_Progress = 4;
    private static final int Upload_Failed = 5;
    private static final int OPERATION_FAILURE = 12;
    private static final int NETWORK_ERROR = 11;
    private static final int OPERATION_SUCCESS = 10;
    private ProgressDialog progressDialog;
    private Button btnUpload;
    private Button btnExit;

    private JSONObject dataParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);

        progressDialog = new ProgressDialog(this);

        btnUpload = findViewById(R.id.btnUpload);

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local dialog, not the progressDialog field, is the one the worker
                // dismisses.
                final ProgressDialog progressDialog = ProgressDialog.show(WorkActivity.this, "", "正在上传数据...", true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The network check runs on the worker; an offline device gets
                        // NETWORK_ERROR and no upload is tried.
                        if (!XRNetwork.isNetworkConnected(WorkActivity.this)) {
                            Message msginit = mHandler.obtainMessage();
                            msginit.what = NETWORK_ERROR;
                            msginit.sendToTarget();
                        } else {
                                // With curUserId 42, this appends "&curUserId=42" to
                                // SqliteUploadUrl.
                                String uploadUrl = XRNetwork.SqliteUploadUrl + "&curUserId=" + XRNetwork.curUserId;
                            String upload_result = "";
                            try {
                                upload_result = HttpUtil.uploadFileToServer(XRNetwork.DBSourceFile, uploadUrl);
                                if(upload_result!=null) {
                                        // The reply is read as a JSON object with a boolean state:
                                        // true carries the stored file's url, false carries a msg.
                                        // A reply of any other shape throws and lands in the catch
                                        // below.
                                        JSONTokener jsonParser = new JSONTokener(upload_result);
                                        JSONObject result = (JSONObject) jsonParser.nextValue();
                                        if(result.getBoolean("state")) {

                                            // Saved before Upload_Finished is sent, because
                                            // updateOfflineTask reads it on the main thread.
                                            XRNetwork.uploadDBFileName=result.getString("url");
                                            Message msginit = mHandler.obtainMessage();
                                            msginit.what = Upload_Finished;
                                            msginit.sendToTarget();

                                    }else{
                                        Message msginit = mHandler.obtainMessage();
                                            // errormsg is written before sendToTarget, so the
                                            // handler's toast shows this text.
                                            errormsg  = result.getString("msg");
                                            msginit.what = Upload_Failed;
                                            msginit.sendToTarget();
                                    }
                                    }else{
                                        // A null reply gets a fixed failure text.
                                        errormsg  = "上传文件失败";
                                        Message msginit = mHandler.obtainMessage();
                                        msginit.what = Upload_Failed;
                                        msginit.sendToTarget();

                                    }
                            } catch(Exception e) {
                                // Upload exceptions, parse errors and missing keys all end here,
                                // with the exception message as the text.
                                errormsg  = e.getMessage();
                                Message msginit = mHandler.obtainMessage();
                                msginit.what = Upload_Failed;
                                msginit.sendToTarget();
                            }

                        }

                        // Runs after whichever branch above was taken, so the dialog closes on
                        // success and on failure alike.
                        progressDialog.dismiss();
                    }
                }).start();


            }
        });


        btnExit = findViewById(R.id.btnExit);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });

        // llBack is one way out, since dispatchKeyEvent swallows the Back key; it finishes without
        // setting a result.
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }



    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and can
     * show toasts and finish the activity on behalf of the worker threads.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // An exception while handling one message is printed and does not stop later messages
            // from being handled.
            try {
                switch (msg.what) {

                    case NETWORK_ERROR:
                        XRNetwork.showNetworkError(WorkActivity.this);
                        break;
                    case OPERATION_SUCCESS:
                        // Both flags go into the same AppPreferences store. IsOfflineUser is the
                        // one AppHomeActivity reads at startup, and its static copy is set too so
                        // the running process sees it at once.
                        SharedPreferences settings = getSharedPreferences("AppPreferences", MODE_PRIVATE);
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putBoolean("IsOfflineVersion", false);
                        edit.commit();

                        settings = getSharedPreferences("AppPreferences", MODE_PRIVATE);
                        edit = settings.edit();
                        edit.putBoolean("IsOfflineUser", true);
                        edit.commit();

                        XRNetwork.isOfflineUser=true;
                        Toast.makeText(getApplicationContext(), "数据更新成功!", Toast.LENGTH_LONG).show();
                        Intent data=new Intent();
                        // The same result code as the exit dialog, so the caller gets
                        // UPLOAD_DATA_RESULT_CODE both after an update and after giving up.
                        setResult(XRNetwork.UPLOAD_DATA_RESULT_CODE,data);
                        finish();
                        break;
                    case OPERATION_FAILURE:
                        Toast.makeText(WorkActivity.this, "更新数据失败!", Toast.LENGTH_SHORT).show();
                        break;
                    // A finished upload chains straight into the update step.
                    case Upload_Finished:
                        updateOfflineTask();
                        break;
                    case Upload_Progress: //该处可用于更新上传进度
                        break;
                    case Upload_Failed:
                        Toast.makeText(getApplicationContext(),"数据上传失败!"+errormsg,Toast.LENGTH_LONG).show();
                        break;
                    case 123456:
                        Toast.makeText(getApplicationContext(),"数据上传结果："+errormsg,Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }

    };

    String errormsg="";

    private void updateOfflineTask() {
        // An empty stored file name stops the update before any dialog or thread starts.
        if("".equals(XRNetwork.uploadDBFileName)){
            Toast.makeText(getApplicationContext(),"请先上传数据",Toast.LENGTH_LONG).show();
            return;
        }
        final ProgressDialog progressDialog = ProgressDialog.show(WorkActivity.this, "", "正在更新数据...", true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // One message is obtained up front and sent exactly once by whichever branch runs.
                Message msginit = mHandler.obtainMessage();
                if (!XRNetwork.isNetworkConnected(WorkActivity.this)) {
                    msginit.what = NETWORK_ERROR;
                    msginit.sendToTarget();
                } else {

                    // updateTask gets "0", "0" and the uploaded file name, and its true or false
                    // picks OPERATION_SUCCESS or OPERATION_FAILURE.
                    if (!XRNetwork.updateTask("0", "0", XRNetwork.uploadDBFileName)) {
                        msginit.what = OPERATION_FAILURE;
                        msginit.sendToTarget();
                    } else {
                        msginit.what = OPERATION_SUCCESS;
                        msginit.sendToTarget();
                    }
                }

                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Confirming leaves with the upload result code without uploading, dropping the offline
     * changes as the message warns; cancelling only closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setMessage("强制切换到在线模式将会放弃当前的离线数据更改，继续？");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent data=new Intent();
                        setResult(XRNetwork.UPLOAD_DATA_RESULT_CODE,data);
                        finish();
                    }
                });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back is consumed here, so the activity finishes itself only through llBack, the exit
        // dialog or a successful update.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Results from other activities are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
