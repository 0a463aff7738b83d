/*
 * Screen shown when the number has recent jobs: MainActivity hands them in "recent_jobs", and each
 * shows as one row with its address name and address. Toolbar and language follow
 * NewCustomerActivity.
 */
package com.pritaria.hispanoamericantaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pritaria.hispanoamericantaxi.model.RecentJob;
import com.pritaria.hispanoamericantaxi.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A read-only list: the rows are built once in onCreate, and no tap on them is handled.
 */
public class ExistingCustomerActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.existing_customer);
        SharedPreferences sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(getString(R.string.app_name) + " " + Utility.getFormattedMobileNumber(sp.getString("contact_no", null)));
        setSupportActionBar(toolbar);
        Utility.updateLanguage(this, sp.getInt("language", 0) == 0 ? "en" : "es");

        List<String> rows = new ArrayList<>();
        // Rows keep the order of the list in the intent; each row is the address name and the
        // address on two lines, e.g. "Office\n400 Park Avenue".
        for (RecentJob job : (List<RecentJob>) getIntent().getSerializableExtra("recent_jobs")) {
            rows.add(job.getAddressName() + "\n" + job.getAddress());
        }
        ListView lvRecentJobs = findViewById(R.id.lvRecentJobs);
        // simple_list_item_1 puts each string into one TextView, so the newline in a row shows as
        // a line break.
        lvRecentJobs.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported like the other screens, so that the job-status service does not notify while
        // this list is in front, even though nothing here listens for its broadcasts.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }
}
