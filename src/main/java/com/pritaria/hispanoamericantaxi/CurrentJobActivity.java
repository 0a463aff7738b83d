/*
 * Screen for the rider's open job. It shows the first job handed in "current_job_info", starts
 * UpdateDriverGPS and, while in front, shows each job that service broadcasts (a null job clears
 * the fields). Cancel runs CancelJob for the shown job; jobCancelled gets the answer. Toolbar and
 * language follow NewCustomerActivity.
 */
package com.pritaria.hispanoamericantaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritaria.hispanoamericantaxi.asyntask.CancelJob;
import com.pritaria.hispanoamericantaxi.model.CurrentJob;
import com.pritaria.hispanoamericantaxi.utils.Utility;

import java.util.List;

/**
 * Listens for job broadcasts only while resumed, and keeps the shown job so that Cancel acts on
 * what the rider sees.
 */
public class CurrentJobActivity extends AppCompatActivity implements View.OnClickListener {
    /** The action UpdateDriverGPS broadcasts each polled job with. */
    private static final String JOB_STATUS_ACTION = "com.pritaria.hispanotaxi";
    private TextView tvJobStatus, tvDriverName, tvPlateNumber, tvAddress;
    private Button btnCancelJob;
    /**
     * The job last passed to showJob; Cancel sends its id, and a null job leaves the button
     * disabled.
     */
    private CurrentJob currentJob;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the screen is
     * paused are not seen; the screen shows whichever job arrives after it resumes.
     */
    private final BroadcastReceiver jobStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The job comes nested: a bundle under "update_job_status" holds the CurrentJob under
            // "job_status", the same shape the tests' broadcast helper builds.
            showJob((CurrentJob) intent.getBundleExtra("update_job_status").getSerializable("job_status"));
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_job);
        SharedPreferences sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(getString(R.string.app_name) + " " + Utility.getFormattedMobileNumber(sp.getString("contact_no", null)));
        setSupportActionBar(toolbar);
        // A missing or 0 language index gives English and any other index gives Spanish; it runs
        // after setContentView, so texts read from resources afterwards, such as the button text
        // below, follow it.
        Utility.updateLanguage(this, sp.getInt("language", 0) == 0 ? "en" : "es");

        tvJobStatus = findViewById(R.id.tvJobStatus);
        tvDriverName = findViewById(R.id.tvDriverName);
        tvPlateNumber = findViewById(R.id.tvPlateNumber);
        tvAddress = findViewById(R.id.tvAddress);
        btnCancelJob = findViewById(R.id.btnCancelJob);
        btnCancelJob.setText(getResources().getString(R.string.cancel_txt));
        btnCancelJob.setOnClickListener(this);
        // Only the first job of the list is shown; the list must hold at least one job, or get(0)
        // throws.
        showJob(((List<CurrentJob>) getIntent().getSerializableExtra("current_job_info")).get(0));
        // Started once the first job is on screen; it keeps polling until jobCancelled stops it.
        startService(new Intent(this, UpdateDriverGPS.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering and marking the app visible together means that, while this screen is in
        // front, each job arrives here rather than as a notification.
        registerReceiver(jobStatusReceiver, new IntentFilter(JOB_STATUS_ACTION));
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registration in onResume: unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(jobStatusReceiver);
        MyApplication.activityPaused();
    }

    private void showJob(CurrentJob job) {
        currentJob = job;
        btnCancelJob.setEnabled(job != null);
        // Status codes are decimal strings: "5" shows the on-the-way text, "6" the picked-up text,
        // "2" or "4" the request-received text, and any other code an empty field.
        tvJobStatus.setText(job == null ? null : statusText(Integer.parseInt(job.getJobStatus())));
        tvDriverName.setText(job == null ? null : job.getFirstName() + " " + job.getLastName());
        tvPlateNumber.setText(job == null ? null : job.getLicensePlateNumber());
        tvAddress.setText(job == null ? null : job.getAddress());
    }

    /** The texts UpdateDriverGPS notifies with; other statuses show none. */
    private String statusText(int status) {
        if (status == 5) {
            return getString(R.string.cab_on_theway_txt);
        } else if (status == 6) {
            return getString(R.string.customer_pickedup_txt);
        } else if (status == 2 || status == 4) {
            return getString(R.string.req_received_txt);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancelJob) {
            // Runs on the thread pool executor, so the cancel does not wait behind other
            // AsyncTasks queued on the default serial executor.
            new CancelJob(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentJob.getJobID());
        }
    }

    /**
     * True stops the job-status service and brings MainActivity back, as NewCustomerActivity's
     * cancel does; false tells the rider that the job could not be cancelled.
     */
    public void jobCancelled(boolean cancelled) {
        if (cancelled) {
            // Stopped before leaving, so that polling and notifications for the cancelled job end;
            // CLEAR_TOP then drops any screens above an existing MainActivity in the task.
            stopService(new Intent(this, UpdateDriverGPS.class));
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // The screen stays open with the same job, so the rider can press Cancel again.
            Utility.showAlertDialog(this, getString(R.string.cancel_failed_txt), null);
        }
    }
}
