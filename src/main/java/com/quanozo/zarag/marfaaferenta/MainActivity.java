/*
 * Runs a scanner-driven screen that links related goods to one main product. Scans arrive as
 * broadcasts from a bound barcode service, are decoded in BarcodeReceiver, and are passed through
 * mHandler to getBarcodeData, which looks the barcode up on the server. The first scan after a
 * reset becomes currentProduct and loads its existing links into productsTable; later scans become
 * currentNewProduct and are added to the table with the Enter key. Saving with the button or F1
 * posts only the newly added links and then calls resetForm, which clears the shared state so the
 * next scan again picks a main product.
 */
package com.quanozo.zarag.marfaaferenta;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.falconroid.core.service.barcode.IBarcodeService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network callbacks run off the main thread, so each one posts back with runOnUiThread before it
 * touches views or the product fields; all state below is read and written only on the UI thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Used twice: as the byte-array extra name in the scanner broadcast and as the String key in
     * the Bundle that updateBarcode sends to mHandler.
     */
    public static final String KEY_BARCODE = "key_barcode";
    public static final String ACTION_BARCODE_SERVICE_BROADCAST = "action_barcode_broadcast";
    /**
     * Message codes for mHandler; only MSG_UPDATE_BARCODE leads to a lookup in handleMessage.
     */
    private static int MSG_UPDATE_BARCODE = 1;
    private static int MSG_UPDATE_STATUS = 2;
    private static int MSG_ENABLE_TRIG = 3;


    private TableLayout productsTable;
    TextView denProdus, marfaAferentaScanata, marfaAferentaScanataText;
    Button btnSave;
    RelativeLayout mainLayout;
    /**
     * currentProduct is the main product from the first lookup after a reset; currentNewProduct is
     * the latest scanned candidate, shown in marfaAferentaScanata until Enter adds it.
     */
    public JSONObject currentProduct, currentNewProduct;
    /**
     * Holds the tag string of every row in productsTable, so it must stay in step with the table:
     * addTableRow adds, the row's delete button removes, resetForm clears.
     */
    List<String> marfaAferenta = new ArrayList<>();

    OkHttpClient client;
    GlobalState gs;
    private IBarcodeService mBarcodeService;
    ImageView helpImage;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        gs = (GlobalState) getApplication();

        // The scanner service is addressed by action and explicit package; BIND_AUTO_CREATE starts
        // it if needed, and mConnection powers it on once bound.
        Intent bc = new Intent("com.falconroid.core.service.barcode.BarcodeService2D");
        bc.setPackage("com.falconroid.core.service.barcode");
        bindService(bc, mConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.ACTION_BARCODE_SERVICE_BROADCAST);
        registerReceiver(mReceiver, filter);

        // Not cancelable, so the dialog blocks the screen until a first scan succeeds;
        // getBarcodeData cancels it and resetForm shows it again.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Scanati un barcod pentru a incepe adaugarea marfii aferente...");
        progressDialog.show();

        mainLayout = (RelativeLayout) findViewById(R.id.layoutMain);
        productsTable = (TableLayout) findViewById(R.id.products_table);
        client = LoginActivity.getInstance().getClient();
        denProdus = (TextView) findViewById(R.id.denProdus);
        marfaAferentaScanata = (TextView) findViewById(R.id.marfaAferentaScanata);
        marfaAferentaScanataText = (TextView) findViewById(R.id.marfaAferentaScanataText);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty table means nothing to send; sendMarfaAferenta also requires both
                // currentProduct and currentNewProduct.
                if (productsTable.getChildCount() > 0){
                    sendMarfaAferenta();
                }else{
                    Toast.makeText(MainActivity.this, "Adaugati marfa aferenta mai intii", Toast.LENGTH_SHORT).show();
                }
            }
        });

        helpImage = (ImageView) findViewById(R.id.helpImage);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppTheme_Dark_Dialog);
                builder.setTitle("Ajutor");
                // Index 1 of the seller data is shown as the seller's name line.
                builder.setMessage("Vinzator: " + gs.getSellerData()[1] +
                        "\n\nButoane:\n" +
                        "F1 - Salvează marfa aferentă\n" +
                        "F2 - Resetează forma\n" +
                        "Esc - Ieșire din aplicație")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void sendMarfaAferenta() {

        // If PRICE_ID is missing the exception is only printed and TOV_ID is posted as an empty
        // string.
        String tov_id = "";
        int newProductsToPost = 0;
        if (currentProduct != null && currentNewProduct != null){
            try {
                tov_id = currentProduct.getString("PRICE_ID");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("TOV_ID", tov_id)
                    .add("CONTACTID", gs.getSellerId() + "");

            // Only positive row tags are posted, since rows loaded from the server carry negated
            // ids. Example: tags "-42" and "17" post one marfa_conexa[] value, 17, and
            // newProductsToPost becomes 1.
            for (int i = 0; i < productsTable.getChildCount(); i++) {
                View v = productsTable.getChildAt(i);
                if (v instanceof TableRow) {
                    TableRow tr = (TableRow) v;
                    int tovID = Integer.parseInt(tr.getTag().toString());
                    if (tovID > 0){
                        formBuilder.add("marfa_conexa[]", tovID + "");
                        newProductsToPost++;
                    }
                }
            }
            if (newProductsToPost > 0) {
                String url = getString(R.string.api_url) + "marfa-conexa";
                NetworkPostRequest networkPost = new NetworkPostRequest();
                networkPost.run(url, formBuilder.build(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        MainActivity.this.runOnUiThread(new Runnable() { @Override public void run() {
                            Toast.makeText(MainActivity.this, "Marfa aferenta nu a fost salvata!", Toast.LENGTH_LONG).show();
                        }});
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The status line stays readable after close, so closing first still lets
                        // a non-success code be reported through onFailure; a success needs no
                        // further handling.
                        response.close();
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException("Unexpected code " + response));
                        } else {
                            return;
                        }
                    }
                });
            }
            // The form is reset as soon as the POST is queued. It does not wait for the reply; a
            // failed save is reported with a toast. It is also reset when no rows are new.
            resetForm();
        }else{
            Toast.makeText(this, "Adaugati marfa aferenta mai intii", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears both product fields, so the next successful lookup is treated as a new main product;
     * showing the progress dialog again blocks input until then.
     */
    private void resetForm() {
        currentNewProduct = null;
        currentProduct = null;
        btnSave.setVisibility(View.INVISIBLE);
        mainLayout.setVisibility(View.INVISIBLE);
        denProdus.setText("");
        marfaAferentaScanata.setText("");
        marfaAferentaScanata.setVisibility(View.INVISIBLE);
        marfaAferentaScanataText.setVisibility(View.INVISIBLE);
        productsTable.removeAllViews();
        marfaAferenta.clear();
        progressDialog.show();
    }


    public void getBarcodeData(String barcod) {
        // COMP and SEDIU are fixed query values; the barcode is URL-encoded so any characters in
        // it cannot break the query string.
        String url = getString(R.string.api_url) + "vinzare?COMP=1&SEDIU=1&barcode=" + Uri.encode(barcod);

        NetworkGetRequest nr = new NetworkGetRequest();

        nr.run(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(new Runnable() { @Override public void run() {
                    Toast.makeText(MainActivity.this, "Eroare de conexiune!", Toast.LENGTH_SHORT).show();
                }});
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // A non-success status is reported like a failed request.
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                } else {
                    // The body is read here on the network thread, and only the string is handed
                    // to the UI thread for parsing.
                    final String responseData = response.body().string();

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray resp = new JSONArray(responseData);
                                // An empty array means the barcode is unknown; only the first
                                // element is used when several match.
                                if (resp.length() == 0){
                                    Toast.makeText(MainActivity.this, "Barcod eronat!", Toast.LENGTH_SHORT).show();
                                }else{
                                    JSONObject jb = resp.getJSONObject(0);

                                    // The branch depends on whether a main product is already set:
                                    // the first hit fills the header and loads its links, later
                                    // hits only become the candidate shown in
                                    // marfaAferentaScanata.
                                    if (currentProduct == null){
                                        progressDialog.cancel();
                                        mainLayout.setVisibility(View.VISIBLE);
                                        denProdus.setText(jb.getString("COD_MARFA") + " | " + jb.getString("DEN_MARFA"));
                                        // The table fill runs asynchronously and its rows are
                                        // added in a later UI-thread task, so currentProduct is
                                        // already set when addTableRow checks it.
                                        fillAferentTable(jb.getString("PRICE_ID"));
                                        currentProduct = jb;
                                    }else{
                                        marfaAferentaScanata.setVisibility(View.VISIBLE);
                                        marfaAferentaScanataText.setVisibility(View.VISIBLE);
                                        marfaAferentaScanata.setText(jb.getString("COD_MARFA") + " | " + jb.getString("DEN_MARFA"));
                                        currentNewProduct = jb;
                                    }
                                }
                                // The dialog is cancelled after any parsed reply, including an
                                // empty one, while mainLayout becomes visible only for a found
                                // main product.
                                progressDialog.cancel();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressDialog.cancel();
                            }

                        }
                    });
                }
            }
        });
    }



    private void fillAferentTable(String price_id) {
        // Cleared first so a repeated load for a new main product does not keep rows from the
        // previous one.
        productsTable.removeAllViews();
        String url = getString(R.string.api_url) + "marfa-conexa?productid=" + Uri.encode(price_id);

        NetworkGetRequest nr = new NetworkGetRequest();

        nr.run(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                MainActivity.this.runOnUiThread(new Runnable() { @Override public void run() {
                    Toast.makeText(MainActivity.this, "Eroare de conexiune!", Toast.LENGTH_SHORT).show();
                }});
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("Unexpected code " + response));
                } else {
                    final String responseData = response.body().string();

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray resp = new JSONArray(responseData);
                                for (int i = 0; i < resp.length(); i++) {
                                    JSONObject row = resp.getJSONObject(i);
                                    String codMarfa = row.getString("COD_MARFA");
                                    String denMarfa = row.getString("DEN_MARFA");
                                    // Existing links are stored negated, e.g. 42 becomes -42,
                                    // which marks them as already saved so sendMarfaAferenta skips
                                    // them.
                                    int tovID = row.getInt("TOV_ID_CONEX") * -1;

                                    addTableRow(codMarfa, denMarfa, tovID);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // On bad JSON the rows parsed before the error stay in the table.
                                progressDialog.cancel();
                            }

                        }
                    });
                }
            }
        });
    }

    private void addTableRow(String codMarfa, final String denMarfa, final int tov_id) {
        try {
            // Duplicates are matched on the id kept in marfaAferenta under either sign, as rows loaded
            // from the server keep the negated id. A product is also rejected when its id equals the
            // main product's PRICE_ID, so the main product cannot be linked to itself.
            if (marfaAferenta.contains(tov_id + "") || marfaAferenta.contains(-tov_id + "") || tov_id == currentProduct.getInt("PRICE_ID")) {
                Toast.makeText(this, "Marfa deja este adaugata", Toast.LENGTH_SHORT).show();
                marfaAferentaScanata.setText("");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The tag keeps the signed id, which sendMarfaAferenta reads back to decide whether the
        // row is new.
        final TableRow tr = new TableRow(getApplicationContext());
        tr.setLayoutParams(new TableRow.LayoutParams
                (TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
        tr.setTag(tov_id + "");

        // The header cells' layout params are reused, so new columns line up with the header; the
        // same params objects are shared by every row.
        TableRow.LayoutParams lpDen = (TableRow.LayoutParams) findViewById(R.id.columnName).getLayoutParams();
        TableRow.LayoutParams lpCant = (TableRow.LayoutParams) findViewById(R.id.columnCant).getLayoutParams();

        TextView tvDen = new TextView(getApplicationContext());
        tvDen.setText(denMarfa);
        tvDen.setLayoutParams(lpDen);
        tvDen.setTextColor(Color.parseColor("#000000"));
        tvDen.setMaxLines(1);
        tvDen.setEllipsize(TextUtils.TruncateAt.END);

        TextView tvCant = new TextView(getApplicationContext());
        // The product code goes in the first column (the header's column named for quantity) and
        // the name in the second, following the addView order below.
        tvCant.setText(codMarfa);
        tvCant.setLayoutParams(lpCant);
        tvCant.setTextColor(Color.parseColor("#000000"));
        tvCant.setMaxLines(1);
        tvCant.setEllipsize(TextUtils.TruncateAt.END);

        tr.setClickable(true);

        tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The delete button removes the row and its id string together; the captured
                // tov_id keeps its sign, so it matches the string stored in marfaAferenta for
                // server rows too.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Atentie");
                alertDialog.setMessage("Selectați acțiunea dorită pentru " + denMarfa);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Șterge",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                productsTable.removeView(tr);
                                marfaAferenta.remove(tov_id + "");
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Renunță",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        });

        tr.addView(tvCant);
        tr.addView(tvDen);
        // Index 0 puts the newest row at the top of the table.
        productsTable.addView(tr, 0);

        // currentNewProduct is not cleared here, so pressing Enter again for the same scan hits
        // the duplicate check above.
        marfaAferentaScanata.setText("");
        btnSave.setVisibility(View.VISIBLE);
        marfaAferenta.add(tov_id + "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter commits the scanned candidate, using its PRICE_ID as the positive id that marks
        // the row as new.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            try {
                if (currentNewProduct != null) {
                    addTableRow(currentNewProduct.getString("COD_MARFA"), currentNewProduct.getString("DEN_MARFA"), Integer.parseInt(currentNewProduct.getString("PRICE_ID")));
                } else {
                    Toast.makeText(this, "Scanati un produs mai intii", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_F1) {
            sendMarfaAferenta();
            return true;
        }else if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_F2)) {
            resetForm();
            return true;
        }else{
            // Keys other than Enter, F1 and F2 keep their default handling.
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The scanner is powered off before unbinding; if the service never connected,
            // mBarcodeService is null and the exception is only printed.
            mBarcodeService.powerOff();
        } catch (RemoteException ignore) {
            //ignore it
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Undoes the receiver registration and service binding made in onCreate.
        unregisterReceiver(mReceiver);
        unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBarcodeService = IBarcodeService.Stub.asInterface(service);
            try {
                mBarcodeService.powerOn();
            } catch (RemoteException ex) {
                //ignore it
            }
            // Runs only after powerOn is attempted, whether or not that call threw.
            enableTrig();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBarcodeService = null;
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // The barcode string is read from the Bundle before the message code is checked.
            String barcode = data.getString(KEY_BARCODE);
            if (msg.what == MSG_UPDATE_BARCODE) {
                getBarcodeData(barcode);
            }
        }
    };

    public class BarcodeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(ACTION_BARCODE_SERVICE_BROADCAST)) {
                // The scan arrives as raw bytes, so it is decoded to text here before the lookup.
                byte[] bData = intent.getExtras().getByteArray(KEY_BARCODE);
                String strBarcode = "";
                try {
                    // decode returns null only when the charset is unsupported, so GBK is tried
                    // only if UTF-8 is not available; a read error drops the scan entirely.
                    strBarcode = decode(bData, "UTF-8");
                    if (strBarcode == null) {
                        strBarcode = decode(bData, "GBK");
                    }
                } catch (IOException e) {
                    return;
                }

                if (strBarcode != null) {
                    updateBarcode(strBarcode);
                }
                try {
                    // The trigger is switched off after each handled scan; a null service, when
                    // the binding is gone, is caught and printed.
                    mBarcodeService.trigOff();
                } catch (RemoteException ignore) {
                    //ignore it
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Reads the bytes in one call into a char buffer sized by the byte count, which is enough
     * because neither UTF-8 nor GBK yields more chars than bytes. Example: a 13-byte ASCII barcode
     * yields a 13-char string.
     */
    private String decode(byte[] bData, String charsetName) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bData);
        InputStreamReader isr;
        try {
            isr = new InputStreamReader(bis, charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        char[] chArray = new char[bData.length];
        int iReaded = isr.read(chArray, 0, chArray.length);
        bis.close();
        isr.close();
        return new String(chArray, 0, iReaded);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver is active only while
     * the activity exists.
     */
    private BroadcastReceiver mReceiver = new BarcodeReceiver();

    /**
     * Hands the decoded barcode to mHandler, so the lookup runs on the thread that owns the
     * handler rather than inside onReceive.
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
     * Queues an MSG_ENABLE_TRIG message with an empty barcode; handleMessage acts only on
     * MSG_UPDATE_BARCODE, so this message leads to no lookup.
     */
    private void enableTrig() {
        Message msg = new Message();
        msg.what = MSG_ENABLE_TRIG;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BARCODE, "");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
