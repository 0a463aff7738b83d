/*
 * Drives the UpdateDriverGPS service under Robolectric against a local TaxiWebService reached
 * through the JVM's HTTP proxy, using one phone number per scenario. Each test saves a mobile in
 * MyPrefs and starts the service. It then checks the job broadcast, the notification, the saved
 * status, whether the service stops itself, and the toasts shown while offline. setUp must run
 * first, because it starts the server and saves the web-service URL. tearDown stops the server
 * after each test.
 */
package com.pritaria.hispanoamericantaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pritaria.hispanoamericantaxi.model.CurrentJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.tempuri.TaxiWebService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The job-status service polling the stand-in web service for the saved mobile. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDriverGPSTest {

    private TaxiWebService service;
    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        service = TaxiWebService.startAsProxy();
        app = RuntimeEnvironment.getApplication();
        // MyPrefs holds the URL and mobile the service is started with, and the current_job_status
        // the tests read back afterwards.
        sp = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // As MainActivity leaves them before CurrentJobActivity starts the service.
        sp.edit().putString("webservice_url", "http://taxi-service.example/webService/TaxiWebService.asmx").commit();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * The mobile is committed before the service is built, so the poll looks up that number.
     * startCommand(0, 1) passes no flags and start id 1.
     */
    private ServiceController<UpdateDriverGPS> poll(String mobile) {
        sp.edit().putString("mobile", mobile).commit();
        return Robolectric.buildService(UpdateDriverGPS.class).create().startCommand(0, 1);
    }

    /**
     * Collects, in send order, the CurrentJob carried under job_status by each broadcast with the
     * app's action, skipping every other broadcast.
     */
    private List<CurrentJob> broadcastJobs() {
        List<CurrentJob> jobs = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.pritaria.hispanotaxi".equals(intent.getAction())) {
                jobs.add((CurrentJob) intent.getBundleExtra("update_job_status").getSerializable("job_status"));
            }
        }
        return jobs;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pollInBackgroundBroadcastsAndNotifies() throws Exception {
        // Marks the app as in the background, so the poll is expected to post a notification as
        // well as broadcast.
        MyApplication.activityPaused();
        ServiceController<UpdateDriverGPS> controller = poll("5552223333");

        assertTrue(Host.waitFor(() -> broadcastJobs().size() == 1));
        assertEquals("101", broadcastJobs().get(0).getJobID());
        // Job 101 is expected to leave status 5 saved; the default 0 would mean nothing was
        // stored.
        assertEquals(5, sp.getInt("current_job_status", 0));
        Notification notification = notifications().get(0);
        assertEquals("Your taxi is on the way.", shadowOf(notification).getContentText().toString());
        // The notification's tap intent must open CurrentJobActivity and carry the job list as
        // current_job_info, whose first entry is job 101.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CurrentJobActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("101", ((List<CurrentJob>) tap.getSerializableExtra("current_job_info")).get(0).getJobID());
        controller.destroy();
    }

    @Test
    public void notificationFollowsStatusOnlyInBackground() throws Exception {
        // In the foreground only the broadcast is expected: no notification is posted and no
        // status is saved.
        MyApplication.activityResumed();
        poll("5552223333");
        assertTrue(Host.waitFor(() -> broadcastJobs().size() == 1));
        assertEquals(0, notifications().size());
        assertEquals(0, sp.getInt("current_job_status", 0));

        MyApplication.activityPaused();
        poll("5551112222");
        assertTrue(Host.waitFor(() -> notifications().size() == 1));
        assertEquals("You have been picked up.", shadowOf(notifications().get(0)).getContentText().toString());
        // A third number moves the saved status to 2. The first notification then carries the text
        // for that status, which shows the existing notification is updated.
        poll("5557778888");
        assertTrue(Host.waitFor(() -> sp.getInt("current_job_status", 0) == 2));
        assertEquals("Your taxi request has been received.", shadowOf(notifications().get(0)).getContentText().toString());
    }

    @Test
    public void closedJobStopsService() throws Exception {
        ServiceController<UpdateDriverGPS> controller = poll("5554445555");

        // The job for this number is expected to be closed, so the service stops itself after
        // broadcasting job 102.
        assertTrue(Host.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf()));
        assertEquals("102", broadcastJobs().get(0).getJobID());
    }

    @Test
    public void offlinePollShowsToastEverySixSecondsUntilDestroyed() {
        // With no active network info the service treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ServiceController<UpdateDriverGPS> controller = poll("5552223333");
        // Running the main looper's pending work shows the first offline toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Network Available,Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // Six seconds of looper time yield exactly one more toast, which shows retries are six
        // seconds apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, ShadowToast.shownToastCount());
        // After destroy no retry stays scheduled: thirty more seconds add no toast, and no job was
        // ever broadcast.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, broadcastJobs().size());
    }
}
