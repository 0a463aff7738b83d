/*
 * Drives MainActivity under Robolectric through its launch flow: offline start, company info,
 * filling and checking the phone field, language choice, the closed-office and failed-call alerts,
 * and where each number is routed after Continue. A TaxiWebService is started before each test and
 * stopped after it, and the tests read and preset the app's own "MyPrefs" preferences to check
 * what the screen stored. Tests that need answers from the service wait on the main looper with
 * Host.waitFor; offline tests switch the network off first, so nothing is requested and no wait is
 * needed.
 */
package com.pritaria.hispanoamericantaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritaria.hispanoamericantaxi.model.CurrentJob;
import com.pritaria.hispanoamericantaxi.model.RecentJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.tempuri.TaxiWebService;

import java.util.List;

/** The launch screen, from company info to the next screen, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TaxiWebService service;
    /**
     * The same preferences file the screens write, so a test can seed a saved number or language
     * before launch and read the stored values afterwards.
     */
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        service = TaxiWebService.startAsProxy();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * With no active NetworkInfo, Utility.isNetworkAvailable returns false.
     */
    private static void networkOff() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * setup() takes the screen through create, start and resume, so onCreate's work is done when
     * it returns.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineLaunchShowsLabelsAndLanguagesAndRequestsNothing() {
        networkOff();
        MainActivity activity = launch();

        // No saved language gives index 0, so the labels are in English.
        assertEquals("Language", text(activity, R.id.tvLanguage));
        assertEquals("Mobile number", text(activity, R.id.tvMobile));
        assertEquals("Powered by Taxi", text(activity, R.id.tvCopyright));
        Spinner languages = activity.findViewById(R.id.spinLanguage);
        assertEquals(2, languages.getCount());
        assertEquals("English", languages.getItemAtPosition(0));
        assertEquals("Spanish", languages.getItemAtPosition(1));
        // GetCompany shows its progress dialog when it starts.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void companyInfoIsStoredAndShown() throws Exception {
        MainActivity activity = launch();
        ImageView logo = activity.findViewById(R.id.ivCompanyLogo);

        // Waiting for the logo covers the company request; the title and the preferences are
        // checked after it.
        assertTrue(Host.waitFor(() -> Host.logoLoaded(logo)));
        // The title joins app_name with the stored contact number formatted, so "5551234567"
        // becomes "(555) 123-4567".
        assertEquals("Taxi (555) 123-4567", text(activity, R.id.tvTitle));
        assertEquals("http://taxi-service.example/webService/TaxiWebService.asmx", sp.getString("webservice_url", null));
        assertEquals("5551234567", sp.getString("contact_no", null));
        assertEquals("http://taxi-service.example/images/logo.png", sp.getString("company_logo", null));
        assertEquals("40.7128", sp.getString("company_latitude", null));
        assertEquals("-74.006", sp.getString("company_longitude", null));
        // The stand-in's logo is green, the layout's placeholder blue.
        assertEquals(0xff2e7d32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void phoneFieldIsFilledFromSavedNumberOrDevice() {
        networkOff();
        sp.edit().putString("mobile", "5552223333").commit();
        assertEquals("(555) 222-3333", text(launch(), R.id.etMobile));

        // With no saved number and the phone permission granted, the field falls back to the
        // device's line number: "15553334444" appears as "(555) 333-4444", without the leading 1.
        sp.edit().remove("mobile").commit();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15553334444");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("(555) 333-4444", text(launch(), R.id.etMobile));
    }

    @Test
    public void phoneFieldWaitsForThePermissionAnswer() {
        networkOff();
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("5553334444");
        MainActivity activity = launch();
        String[] permission = {Manifest.permission.READ_PHONE_STATE};
        // Without the permission, the screen asks for it with request code 102, and the field
        // stays empty until the answer.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(102, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("", text(activity, R.id.etMobile));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted on the app before the granted answer is delivered, so that
        // reading the line number succeeds.
        activity.onRequestPermissionsResult(102, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("(555) 333-4444", text(activity, R.id.etMobile));
    }

    @Test
    public void languageFollowsSavedIndexAndSpinner() {
        networkOff();
        // Index 1 is Spanish: both the labels and the spinner's own entries switch language.
        sp.edit().putInt("language", 1).commit();
        MainActivity activity = launch();
        Spinner languages = activity.findViewById(R.id.spinLanguage);
        assertEquals("Idioma", text(activity, R.id.tvLanguage));
        assertEquals("Número de móvil", text(activity, R.id.tvMobile));
        assertEquals("Español", languages.getItemAtPosition(1));

        languages.setSelection(0);
        // The spinner's selection callback arrives through the main looper, so the looper is run
        // before checking.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Language", text(activity, R.id.tvLanguage));
        assertEquals("English", languages.getItemAtPosition(0));
    }

    @Test
    public void continueRejectsEmptyOrShortNumber() {
        networkOff();
        MainActivity activity = launch();
        EditText phone = activity.findViewById(R.id.etMobile);

        activity.findViewById(R.id.btnContinue).performClick();
        assertEquals("Enter your 10-digit mobile number", phone.getError().toString());

        // Clearing the error first makes the second check see an error set by the second click,
        // not the one left from the first.
        phone.setError(null);
        phone.setText("555123");
        activity.findViewById(R.id.btnContinue).performClick();
        assertEquals("Enter your 10-digit mobile number", phone.getError().toString());
        // GetClientAppEnable shows its progress dialog when it starts.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closedClientAppShowsOfficeClosedAlert() throws Exception {
        MainActivity activity = launch();
        // Continue needs the stored service address, so the test waits for the company step first.
        Host.waitFor(() -> sp.contains("webservice_url"));
        shadowOf(activity.getApplication()).clearNextStartedActivities(); // the phone-permission prompt
        String closed = "The office is closed now. Please try again later.";

        assertTrue(alertAfterContinue(activity, "5559990000", closed));
        // The number is saved, both raw and formatted, even when the office is closed.
        assertEquals("5559990000", sp.getString("mobile", null));
        assertEquals("(555) 999-0000", sp.getString("formatted_mobile", null));
        // An answer without the flag counts as closed; a call that fails says so.
        assertTrue(alertAfterContinue(activity, "5550001111", closed));
        // Without the service address the call cannot be made, which gives the failure message
        // instead of the closed one.
        sp.edit().remove("webservice_url").commit();
        assertTrue(alertAfterContinue(activity, "5556667777", "Could not reach the taxi service. Please try again."));
        // None of the three answers opens another screen.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /** Closes the alert shown last, as its OK does, enters the number and waits for a new alert. */
    private static boolean alertAfterContinue(MainActivity activity, String number, String message) throws Exception {
        // Dismissing the previous alert keeps Host.alertShown from matching it, so the wait only
        // ends on the alert that this click brings.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        ((EditText) activity.findViewById(R.id.etMobile)).setText(number);
        activity.findViewById(R.id.btnContinue).performClick();
        return Host.waitFor(() -> Host.alertShown(message));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openJobOpensCurrentJobScreen() throws Exception {
        // This number has an open job with id 101 and status 5; it routes to the current-job
        // screen, and the status is saved as current_job_status.
        Intent next = Host.login("5552223333");

        assertEquals(CurrentJobActivity.class.getName(), next.getComponent().getClassName());
        List<CurrentJob> jobs = (List<CurrentJob>) next.getSerializableExtra("current_job_info");
        assertEquals("101", jobs.get(0).getJobID());
        assertEquals(5, sp.getInt("current_job_status", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void finishedJobGoesOnToRecentJobs() throws Exception {
        // This number has two recent jobs and no open one; a current_job_status of 0 holds whether
        // 0 was saved or nothing was, since 0 is also the default.
        Intent next = Host.login("5554445555");

        assertEquals(ExistingCustomerActivity.class.getName(), next.getComponent().getClassName());
        List<RecentJob> recent = (List<RecentJob>) next.getSerializableExtra("recent_jobs");
        assertEquals(2, recent.size());
        assertEquals("Office", recent.get(0).getAddressName());
        assertEquals(0, sp.getInt("current_job_status", 0));
    }

    @Test
    public void numberWithoutJobsOpensNewCustomerScreen() throws Exception {
        // A number with neither an open nor a recent job goes to the new-customer screen.
        Intent next = Host.login("5556667777");

        assertEquals(NewCustomerActivity.class.getName(), next.getComponent().getClassName());
    }
}
