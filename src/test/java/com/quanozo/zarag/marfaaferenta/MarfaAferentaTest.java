/*
 * Tests both screens end to end under Robolectric, against a local HTTP server and a scanner
 * binder that the app binds as it would on the device. Before each test, setUp starts the server
 * on the port taken from the api_url resource and registers the binder for the scanner intent.
 * After each test, tearDown stops the server. Scans arrive as broadcasts, keys as direct onKeyDown
 * calls, and clicks as performClick. OkHttp answers on its own thread, so results are waited for
 * with await, which keeps idling the main looper. The helpers build on each other: launch, then
 * openMain, then openMainWithProduct, then openMainWithRelated.
 */
package com.quanozo.zarag.marfaaferenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.falconroid.core.service.barcode.BarcodeService2D;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopapi.ShopApiServer;

/**
 * The app's jobs, run the way its host runs it: LoginActivity launched from the manifest, the
 * scanner stand-in bound for the scanner's intent, the API stand-in serving where api_url points.
 */
@RunWith(RobolectricTestRunner.class)
public class MarfaAferentaTest {

    /**
     * The assertions below expect MAIN_BARCODE to resolve to A101 with one link already on the
     * server, RELATED_BARCODE to resolve to A102, and LINKED_BARCODE to resolve to A103, the
     * product already linked to A101.
     */
    private static final String MAIN_BARCODE = "4840000000011";
    private static final String RELATED_BARCODE = "4840000000028";
    private static final String LINKED_BARCODE = "4840000000035";

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server and binder, and
     * links posted in one test never reach another.
     */
    private final ShopApiServer api = new ShopApiServer();
    private final BarcodeService2D scanner = new BarcodeService2D();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Taking the port from api_url makes the app's requests reach this server. The seed file
        // path is relative to the working directory.
        api.start(Uri.parse(app.getString(R.string.api_url)).getPort(), "stubs/shopapi/data.txt");
        Intent scannerIntent = new Intent("com.falconroid.core.service.barcode.BarcodeService2D")
                .setPackage("com.falconroid.core.service.barcode");
        // When the app calls bindService with an intent whose action and package match,
        // Robolectric hands it this binder. The binder's powered and triggered flags then record
        // the calls the activities make.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(scannerIntent,
                new ComponentName("com.falconroid.core.service.barcode", "BarcodeService2D"), scanner);
    }

    @After
    public void tearDown() {
        // Releases the port so the next test's server can listen on it again.
        api.stop();
    }

    @Test
    public void typedCodeLogsTheSellerIn() {
        ActivityController<LoginActivity> login = launch();
        type(login.get(), "1001");
        login.get().findViewById(R.id.cardView).performClick();

        awaitToast("Logat cu succes ca Ana Popescu");
        // GlobalState keeps the seller as an array: index 0 holds the typed code and index 1 holds
        // the name the server returned.
        assertEquals("1001", ((GlobalState) app).getSellerData()[0]);
        assertEquals("Ana Popescu", ((GlobalState) app).getSellerData()[1]);
        // A successful login finishes LoginActivity after starting MainActivity.
        assertTrue(login.get().isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAnUnknownCode() throws Exception {
        ActivityController<LoginActivity> login = launch();
        login.get().findViewById(R.id.cardView).performClick();
        // The empty field is refused before any request is made, so the toast is already there and
        // no await is needed.
        assertEquals("Introduceti sau scanati codul personal", ShadowToast.getTextOfLatestToast());

        type(login.get(), "999");
        // Pressing Enter in the code field starts the same login as clicking the card.
        login.get().findViewById(R.id.contact_id)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitToast("Logarea a eșuat!");
        assertFalse(login.get().isFinishing());

        // With nothing listening, OkHttp fails to connect, which must show the connection error
        // toast and dismiss the progress dialog.
        api.stop();
        login.get().findViewById(R.id.cardView).performClick();
        awaitToast("Eroare de conexiune!");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second server on the same port answers 500 with no body (length -1). This checks that
        // an error status gives the connection toast and not the failed-login one.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(app.getString(R.string.api_url)).getPort()), 0);
        failing.createContext("/", exchange -> exchange.sendResponseHeaders(500, -1));
        failing.start();
        try {
            // The latest toast already has the expected text, so without this reset awaitToast
            // would pass at once.
            ShadowToast.reset();
            login.get().findViewById(R.id.cardView).performClick();
            awaitToast("Eroare de conexiune!");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void scannedCodeLogsTheSellerInAndSwitchesTheTriggerOff() {
        ActivityController<LoginActivity> login = launch();
        // powerOn on this binder also sets triggered, so the login screen arms the trigger as soon
        // as it opens.
        assertTrue(scanner.triggered);
        scan("1002");

        awaitToast("Logat cu succes ca Ion Rusu");
        assertFalse(scanner.triggered);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachScreenPowersTheScannerOnlyWhileItIsOpen() {
        ActivityController<MainActivity> main = openMain();
        assertTrue(scanner.powered);
        // This count is 1 because openMain destroyed the login screen, which unbound its
        // connection. Destroying the main screen should add the second.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        main.pause().stop().destroy();
        assertFalse(scanner.powered);
        // An empty list shows that both screens unregistered their scan receivers.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void scanningTheMainProductShowsItAndItsLinkedGoods() {
        MainActivity main = openMain().get();
        // The progress dialog stays up until a main product is scanned.
        assertTrue(main.progressDialog.isShowing());

        scan(MAIN_BARCODE);
        await(() -> table(main).getChildCount() == 1);
        assertFalse(main.progressDialog.isShowing());
        assertFalse(scanner.triggered);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
        assertEquals("A101 | Lapte 2.5% 1L", text(main, R.id.denProdus));
        // The existing link comes back as a row tagged with the negated id. Newly added rows carry
        // a positive id instead, as seen at 205 and 235.
        assertEquals("-103", table(main).getChildAt(0).getTag());
    }

    @Test
    public void enterAddsTheScannedRelatedProductOnTop() {
        MainActivity main = openMainWithProduct();
        scan(RELATED_BARCODE);
        // The scan only fills the scanned-product field; the row is added later, by Enter.
        await(() -> text(main, R.id.marfaAferentaScanata).equals("A102 | Cereale cu miere 500g"));

        press(main, KeyEvent.KEYCODE_ENTER);
        assertEquals(2, table(main).getChildCount());
        // New rows are inserted at index 0, above those loaded from the server.
        assertEquals("102", table(main).getChildAt(0).getTag());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSave).getVisibility());
    }

    @Test
    public void deletingARowLetsTheProductBeAddedAgain() {
        MainActivity main = openMainWithRelated();
        table(main).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Atentie", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's handler runs through the main looper, so the row is gone only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, table(main).getChildCount());
        // The deleted product is still the scanned candidate, so Enter adds it again without a new
        // scan.
        press(main, KeyEvent.KEYCODE_ENTER);
        assertEquals("102", table(main).getChildAt(0).getTag());
    }

    @Test
    public void savingPostsTheNewLinksAndResetsTheForm() {
        MainActivity main = openMainWithRelated();
        main.findViewById(R.id.btnSave).performClick();

        // The form is cleared as soon as Save is clicked, before the POST has been answered.
        assertEquals(0, table(main).getChildCount());
        assertTrue(main.progressDialog.isShowing());
        await(() -> api.links.get("101").containsKey("102"));
        // The link is stored under the logged-in seller's code, 1001.
        assertEquals("1001", api.links.get("101").get("102"));

        scan(MAIN_BARCODE);
        await(() -> table(main).getChildCount() == 2);
        // After saving, rescanning the main product loads both links from the server, so 102 now
        // comes back negated.
        assertEquals("-102", table(main).getChildAt(0).getTag());
    }

    @Test
    public void f2ResetsTheFormAndF1ThenHasNothingToSave() {
        MainActivity main = openMainWithRelated();
        press(main, KeyEvent.KEYCODE_F2);
        assertEquals(0, table(main).getChildCount());
        assertTrue(main.progressDialog.isShowing());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutMain).getVisibility());

        press(main, KeyEvent.KEYCODE_F1);
        // F2 emptied the table, so F1 finds nothing to save.
        assertEquals("Adaugati marfa aferenta mai intii", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreenRefusesWrongScansAndEmptyActions() {
        MainActivity main = openMain().get();
        // An unknown barcode gets an empty array from the server, which shows the wrong-barcode
        // toast.
        scan("000");
        awaitToast("Barcod eronat!");

        scan(MAIN_BARCODE);
        await(() -> table(main).getChildCount() == 1);
        // Only the main product has been scanned, so Enter has no candidate to add.
        press(main, KeyEvent.KEYCODE_ENTER);
        assertEquals("Scanati un produs mai intii", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btnSave).performClick();
        assertEquals("Adaugati marfa aferenta mai intii", ShadowToast.getTextOfLatestToast());

        scan(MAIN_BARCODE);
        // Scanning the main product again while the form is open makes it the candidate, and Enter
        // refuses it as a duplicate.
        await(() -> main.currentNewProduct != null);
        press(main, KeyEvent.KEYCODE_ENTER);
        assertEquals("Marfa deja este adaugata", ShadowToast.getTextOfLatestToast());

        scan(RELATED_BARCODE);
        await(() -> text(main, R.id.marfaAferentaScanata).startsWith("A102"));
        press(main, KeyEvent.KEYCODE_ENTER);
        // Clearing the toast makes the asserted toast come from the second Enter, the one that
        // hits the duplicate.
        ShadowToast.reset();
        press(main, KeyEvent.KEYCODE_ENTER);
        assertEquals("Marfa deja este adaugata", ShadowToast.getTextOfLatestToast());
        assertEquals(2, table(main).getChildCount());

        // A103 is refused because it is already linked on the server, even though no new row for
        // it exists.
        scan(LINKED_BARCODE);
        await(() -> text(main, R.id.marfaAferentaScanata).startsWith("A103"));
        ShadowToast.reset();
        press(main, KeyEvent.KEYCODE_ENTER);
        assertEquals("Marfa deja este adaugata", ShadowToast.getTextOfLatestToast());
        assertEquals(2, table(main).getChildCount());

        api.stop();
        // The scan's lookup fails to connect. The A102 row added earlier is still unsaved, so F1
        // tries to post it and fails.
        scan(RELATED_BARCODE);
        awaitToast("Eroare de conexiune!");
        press(main, KeyEvent.KEYCODE_F1);
        awaitToast("Marfa aferenta nu a fost salvata!");
    }

    @Test
    public void helpShowsTheSellerAndTheKeys() {
        MainActivity main = openMain().get();
        main.findViewById(R.id.helpImage).performClick();

        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        String message = ((TextView) help.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("Ana Popescu"));
        assertTrue(message.contains("F1 - Salvează marfa aferentă"));
    }

    private ActivityController<LoginActivity> launch() {
        // The launch intent is resolved from the manifest, so the test also checks that
        // LoginActivity is the launcher.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, start).setup();
        // Delivers what setup posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Logs in with a typed code and opens the screen that the login starts, as the host does. */
    private ActivityController<MainActivity> openMain() {
        ActivityController<LoginActivity> login = launch();
        type(login.get(), "1001");
        login.get().findViewById(R.id.cardView).performClick();
        // The login answer comes from OkHttp's thread, so finishing is awaited rather than
        // asserted.
        await(() -> login.get().isFinishing());
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        // The login screen is destroyed before the main screen is built, so only one screen holds
        // the scanner at a time.
        login.pause().stop().destroy();
        // The intent the login started is reused, so any extras it passed reach MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private MainActivity openMainWithProduct() {
        MainActivity main = openMain().get();
        scan(MAIN_BARCODE);
        await(() -> table(main).getChildCount() == 1);
        return main;
    }

    private MainActivity openMainWithRelated() {
        MainActivity main = openMainWithProduct();
        scan(RELATED_BARCODE);
        // The related product's lookup answers asynchronously, and Enter needs the candidate to be
        // set.
        await(() -> main.currentNewProduct != null);
        press(main, KeyEvent.KEYCODE_ENTER);
        return main;
    }

    private void type(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.contact_id)).setText(code);
    }

    /** Sends a scan as the device does: a broadcast with the code's bytes. */
    private void scan(String code) {
        // The code is sent as UTF-8 bytes under KEY_BARCODE. Idling then delivers the broadcast to
        // the registered receivers.
        app.sendBroadcast(new Intent(LoginActivity.ACTION_BARCODE_SERVICE_BROADCAST)
                .putExtra(LoginActivity.KEY_BARCODE, code.getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(Activity activity, int keyCode) {
        // onKeyDown is called directly, bypassing focus and view dispatch.
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TableLayout table(Activity activity) {
        return activity.findViewById(R.id.products_table);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** OkHttp answers on its own thread: idles the main looper until done, for five seconds at most. */
    private void await(BooleanSupplier done) {
        // The condition is checked before each 10 ms sleep, and there are at most 500 rounds, so
        // the wait lasts about five seconds at most.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            // Idling after each sleep runs the callbacks that OkHttp's thread posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition never held, this assertion fails the test.
        assertTrue(done.getAsBoolean());
    }
}
