/*
 * Opens each screen that follows login the way MainActivity routes to it: Host.login runs the
 * launch flow with a number, and the screen is built from the intent it returns, so its extras are
 * the ones MainActivity put. The new-customer test covers the call button and the cancel prompt,
 * the existing-customer test the recent-job rows, and the current-job tests the status broadcasts
 * and cancelling through the service, which is started before each test and stopped after it.
 */
package com.pritaria.hispanoamericantaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.pritaria.hispanoamericantaxi.model.CurrentJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.tempuri.TaxiWebService;

/** The screens after login, each opened as MainActivity routes the rider's number. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private TaxiWebService service;

    @Before
    public void setUp() throws Exception {
        service = TaxiWebService.startAsProxy();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * The caller must pass the class that the number routes to, e.g. 5554445555 for
     * ExistingCustomerActivity, since the extras come from that route.
     */
    private static <T extends Activity> T open(Class<T> screen, String number) throws Exception {
        return Robolectric.buildActivity(screen, Host.login(number)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newCustomerCallsCompanyAndCancelAsksFirst() throws Exception {
        NewCustomerActivity activity = open(NewCustomerActivity.class, "5556667777");
        // The title is app_name plus the formatted contact number, as on the launch screen.
        assertEquals("Taxi (555) 123-4567", activity.getSupportActionBar().getTitle());
        assertEquals("Call", text(activity, R.id.btnCallTaxi));

        activity.findViewById(R.id.btnCallTaxi).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the raw stored number, not to the formatted one in the title.
        assertEquals("tel:5551234567", call.getDataString());

        activity.findViewById(R.id.btnCancel).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to cancel?", shadowOf(prompt).getMessage().toString());
        // No leaves the screen open; the looper is idled so that the dialog's dismissal is
        // processed before checking.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnCancel).performClick();
        // Yes finishes the screen and reopens MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void existingCustomerListsRecentJobs() throws Exception {
        ListView rows = open(ExistingCustomerActivity.class, "5554445555").findViewById(R.id.lvRecentJobs);

        assertEquals(2, rows.getAdapter().getCount());
        // Each row is the address name and the address, joined by a newline.
        assertEquals("Office\n400 Park Avenue", rows.getAdapter().getItem(0));
        assertEquals("Gym\n88 River Road", rows.getAdapter().getItem(1));
    }

    @Test
    public void currentJobFollowsStatusBroadcastsAndCancels() throws Exception {
        CurrentJobActivity activity = open(CurrentJobActivity.class, "5552223333");
        // The first job of the login intent has status "5", hence the on-the-way text.
        assertEquals("Your taxi is on the way.", text(activity, R.id.tvJobStatus));
        assertEquals("Luis Garcia", text(activity, R.id.tvDriverName));
        assertEquals("TX-4821", text(activity, R.id.tvPlateNumber));
        assertEquals("12 Main Street", text(activity, R.id.tvAddress));
        // onCreate starts the job-status service.
        assertEquals(UpdateDriverGPS.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Only the status and the plate are set; the test checks just those fields.
        CurrentJob pickedUp = new CurrentJob();
        pickedUp.setJobStatus("6");
        pickedUp.setLicensePlateNumber("TX-4821");
        broadcast(activity, pickedUp);
        assertEquals("You have been picked up.", text(activity, R.id.tvJobStatus));
        // A null job empties the fields and disables Cancel.
        broadcast(activity, null);
        assertEquals("", text(activity, R.id.tvJobStatus));
        assertEquals("", text(activity, R.id.tvPlateNumber));
        assertFalse(activity.findViewById(R.id.btnCancelJob).isEnabled());
    }

    @Test
    public void cancelClosesOpenJobOnlyOnce() throws Exception {
        // The login intent is kept, so that a second screen can later be opened with the same job.
        Intent jobScreen = Host.login("5552223333");
        CurrentJobActivity activity = Robolectric.buildActivity(CurrentJobActivity.class, jobScreen).setup().get();
        // Without the service address the call fails, and the rider is told so.
        SharedPreferences sp = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String url = sp.getString("webservice_url", null);
        // Removing the address makes the cancel fail.
        sp.edit().remove("webservice_url").commit();
        activity.findViewById(R.id.btnCancelJob).performClick();
        assertTrue(Host.waitFor(() -> Host.alertShown("The taxi could not be cancelled.")));
        assertFalse(activity.isFinishing());

        // Dismissed, so that the later alert check can only match a new alert.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With the address back, the cancel succeeds: the service is stopped and MainActivity is
        // started.
        sp.edit().putString("webservice_url", url).commit();
        activity.findViewById(R.id.btnCancelJob).performClick();
        assertTrue(Host.waitFor(activity::isFinishing));
        assertEquals(UpdateDriverGPS.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The stand-in has closed job 101, so a second cancel of it fails.
        CurrentJobActivity again = Robolectric.buildActivity(CurrentJobActivity.class, jobScreen).setup().get();
        // Built from the same intent, so this screen shows job 101 again.
        again.findViewById(R.id.btnCancelJob).performClick();
        assertTrue(Host.waitFor(() -> Host.alertShown("The taxi could not be cancelled.")));
        assertFalse(again.isFinishing());
    }

    /**
     * Sends what UpdateDriverGPS sends: the action the receiver filters on, with the job in a
     * bundle under "update_job_status" and "job_status"; idling the looper delivers it before the
     * caller checks.
     */
    private static void broadcast(Activity activity, CurrentJob job) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("job_status", job);
        activity.sendBroadcast(new Intent("com.pritaria.hispanotaxi").putExtra("update_job_status", bundle));
        shadowOf(activity.getMainLooper()).idle();
    }
}
