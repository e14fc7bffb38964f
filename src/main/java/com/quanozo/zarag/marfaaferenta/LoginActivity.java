/*
 * Logs a seller in by a personal code that is either typed into a field or read by a bound barcode
 * scanner service, then opens MainActivity. Scans arrive as broadcasts, are decoded to text and
 * are posted through a Handler that calls loginUser. loginUser sends a GET request to the
 * configured API, parses the JSON array on the UI thread, stores the id and name in GlobalState
 * and finishes this screen. The scanner service is bound and the receiver registered in onCreate,
 * and both are released in onDestroy.
 */
package com.quanozo.zarag.marfaaferenta;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.falconroid.core.service.barcode.IBarcodeService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    public static final String    ACTION_BARCODE_SERVICE_BROADCAST = "action_barcode_broadcast";
    public 	static final String    KEY_BARCODE ="key_barcode";
    /**
     * Set in onCreate to the most recently created instance; getInstance returns null until an
     * instance has been created.
     */
    public static LoginActivity mInstance;
    public OkHttpClient client;
    GlobalState gs;
    private CardView cv;
    private EditText contactId;
    /**
     * Codes compared against msg.what in mHandler.
     */
    private static int MSG_UPDATE_BARCODE = 1;
    private static int MSG_UPDATE_STATUS  = 2;
    private static int MSG_ENABLE_TRIG  = 3;
    private IBarcodeService mBarcodeService;
    private JSONObject preferences;

    /**
     * Once connected, the scanner is powered on and an enable message is posted; on an unexpected
     * disconnect the field becomes null, and the later calls on it catch the resulting
     * NullPointerException.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBarcodeService = IBarcodeService.Stub.asInterface(service);

            // A RemoteException from powerOn is ignored, so enableTrig still runs.
            try {
                mBarcodeService.powerOn();
            } catch (RemoteException e) {}

            enableTrig();

        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {

            mBarcodeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        gs = (GlobalState) getApplication();

        cv = (CardView) findViewById(R.id.cardView);
        contactId = (EditText) findViewById(R.id.contact_id);

        mInstance = this;

        // Tapping the card logs in with the typed code; an empty field only shows a toast.
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                String cont = contactId.getText().toString();

                if (cont.length() > 0) {
                    loginUser(cont);
                } else {
                    Toast.makeText(LoginActivity.this, "Introduceti sau scanati codul personal",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        contactId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down half of an Enter press starts a login, so one press logs in
                // once; every event is still passed on to the activity's onKeyDown.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(contactId.getText().length() > 0) {
                        loginUser(contactId.getText().toString());
                    }
                  }
                return LoginActivity.super.onKeyDown(keyCode, event);
            }
        });

        // The explicit package targets the scanner service, and BIND_AUTO_CREATE starts it if it
        // is not running.
        Intent bc = new Intent("com.falconroid.core.service.barcode.BarcodeService2D");
        bc.setPackage("com.falconroid.core.service.barcode");
        // Connect to remote services
        bindService(bc, mConnection, Context.BIND_AUTO_CREATE);


        //Setup broadcast receiver to wait for scans
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BARCODE_SERVICE_BROADCAST);
        // Paired with unregisterReceiver in onDestroy; both must stay in place together.
        registerReceiver(mReceiver, filter);

        // A 10-second connect and write limit and a 30-second read limit; getClient builds an
        // identical client if this field is null.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

    }

    /**
     * The request callback runs off the UI thread, so each dialog and toast change is posted back
     * with runOnUiThread, and the dialog is cancelled on every path.
     */
    public void loginUser(String id) {

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this,
                R.style.AppTheme_Dark_Dialog);

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Autentificare...");
        progressDialog.show();

        String api_url = getString(R.string.api_url);

        // Uri.encode escapes the code, so for example "12 3" is sent as "12%203".
        String url = api_url + "vinzator-return?contactid="+Uri.encode(id);

        NetworkGetRequest nr = new NetworkGetRequest();

        nr.run(url, new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                LoginActivity.this.runOnUiThread(new Runnable() { @Override public void run() {
                    progressDialog.cancel();
                    Toast.makeText(LoginActivity.this, "Eroare de conexiune!", Toast.LENGTH_SHORT).show();
                }});
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status closes the response and goes through onFailure, so the user
                // sees the same connection-error toast.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }

                // The body is read here on the background thread; only the resulting string is
                // handed to the UI thread.
                final String responseData = response.body().string();


                LoginActivity.this.runOnUiThread(new Runnable() { @Override public void run() {

                try {
                    JSONArray resp = new JSONArray(responseData);
                    // An empty array means no seller matched the code.
                    if(resp.length() == 0){
                        Toast.makeText(LoginActivity.this, "Logarea a eșuat!",
                            Toast.LENGTH_SHORT).show();
                    } else {
                        String numeVinzator = resp.getJSONObject(0).getString("NUME_VINZATOR");

                        Toast.makeText(LoginActivity.this, "Logat cu succes ca " + numeVinzator,
                            Toast.LENGTH_SHORT).show();

                        // The stored id is parsed from the entered code, not taken from the
                        // response, so login relies on the code being a decimal integer.
                        gs.setSellerData(Integer.parseInt(id), numeVinzator);

                        Intent salesIntent = new Intent(LoginActivity.this, MainActivity.class);
                        // These flags, together with finish(), keep the login screen out of the
                        // back stack.
                        salesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                             Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        LoginActivity.this.startActivity(salesIntent);
                        LoginActivity.this.finish();
                    }

                    progressDialog.cancel();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.cancel();
                }

                }});

            }
        });

    }

    public static synchronized LoginActivity getInstance() {
            return mInstance;
    }


    /**
     * Lazily builds a client with the same timeouts as onCreate; synchronized so that concurrent
     * callers share one instance.
     */
    public synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Receiver to receive broadcasted scan messages
     */
    public class BarcodeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if(intent.getAction().equals(ACTION_BARCODE_SERVICE_BROADCAST)) {
                // The raw scan bytes travel in the extras under KEY_BARCODE.
                byte[] bData =  intent.getExtras().getByteArray(KEY_BARCODE);

                String strBarcode;
                try {
                    // GBK is tried only when decode returns null, which happens only for an
                    // unsupported charset, not for bytes that are invalid in UTF-8; an IOException
                    // drops the scan.
                    strBarcode = decode(bData, "UTF-8");
                    if(strBarcode == null){
                        strBarcode = decode(bData, "GBK");
                    }
                } catch (IOException e) {
                    return;
                }

                if(strBarcode != null)
                    updateBarcode(strBarcode);

                try {
                    // Called after every scan; if the service is not connected, the
                    // NullPointerException is caught.
                    mBarcodeService.trigOff();
                } catch (RemoteException e) {}
                catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The scanner is powered off before the receiver and the service connection are
            // released.
            mBarcodeService.powerOff();
        } catch (RemoteException e) {}
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        unregisterReceiver(mReceiver);

        unbindService(mConnection);

    }

    /**
     * Decodes the bytes with one read into a char buffer as long as the byte array, which is
     * enough because each character takes at least one byte; for example, the bytes of "AB" give 2
     * chars.
     */
    private String decode(byte[] bData, String charsetName) throws IOException{

        ByteArrayInputStream bis = new ByteArrayInputStream(bData);

        InputStreamReader isr;

        try {
            isr = new InputStreamReader(bis, charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        char[] chArray = new char[bData.length];
        int iReaded = isr.read(chArray,0,chArray.length);

        bis.close();
        isr.close();

        return new String(chArray,0,iReaded);
    }

    /**
     * Passes the decoded text through mHandler instead of calling loginUser directly, so the login
     * starts on the handler's thread.
     */
    private void updateBarcode(String barcode) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_BARCODE;

        Bundle bundle = new Bundle();

        bundle.putString(KEY_BARCODE, barcode);

        msg.setData(bundle);

        mHandler.sendMessage(msg);
    }

    /**
     * Posts the MSG_ENABLE_TRIG code with an empty string under KEY_BARCODE.
     */
    private void enableTrig() {
        Message msg = new Message();
        msg.what = MSG_ENABLE_TRIG;

        Bundle bundle = new Bundle();

        bundle.putString(KEY_BARCODE, "");

        msg.setData(bundle);

        mHandler.sendMessage(msg);

    }

    /**
     * The single receiver instance that onCreate registers and onDestroy unregisters.
     */
    private BroadcastReceiver mReceiver = new BarcodeReceiver();

//Handler that logs in with scanned barcodes
    private Handler mHandler = new Handler()  {
        @Override
        public void handleMessage(Message msg) {

            String barcode = msg.getData().getString(KEY_BARCODE);


            // Only MSG_UPDATE_BARCODE starts a login; messages with the other codes arrive here
            // without any action.
            if(msg.what == MSG_UPDATE_BARCODE){
                loginUser(barcode);
            }


        }

    };


}
