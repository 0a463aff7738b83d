/*
 * Collects the rider's mobile number and language, then decides which screen comes next. onCreate
 * reads saved preferences and pre-fills the phone field from storage or from the device line
 * number. If the network is up, it also starts GetCompany; updateCompanyInfo stores the first
 * company's settings and shows its logo and contact number. Pressing continue saves the number and
 * language, then starts GetClientAppEnable. continueWithLogin(true) starts GetCurrentJob,
 * updateCurrentJobInfo either opens CurrentJobActivity or starts GetRecentJobs, and
 * updateRecentJobInfo opens the new- or existing-customer screen. Every step shares the "MyPrefs"
 * SharedPreferences held in sp.
 */
package com.pritaria.hispanoamericantaxi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritaria.hispanoamericantaxi.asyntask.GetClientAppEnable;
import com.pritaria.hispanoamericantaxi.asyntask.GetCompany;
import com.pritaria.hispanoamericantaxi.asyntask.GetCurrentJob;
import com.pritaria.hispanoamericantaxi.asyntask.GetRecentJobs;
import com.pritaria.hispanoamericantaxi.model.CModel;
import com.pritaria.hispanoamericantaxi.model.CurrentJob;
import com.pritaria.hispanoamericantaxi.model.RecentJob;
import com.pritaria.hispanoamericantaxi.utils.Utility;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code passed when the location settings screen is opened from the GPS dialog.
     */
    private static final int GPS_REQUEST_CODE = 101;
    /**
     * Request code matched in onRequestPermissionsResult for the READ_PHONE_STATE prompt.
     */
    private static final int PERMISSION_READ_STATE = 102;
    private Button btnContinue;
    private EditText etPhone;
    /**
     * Number used to pre-fill the phone field, taken from preferences or the device; null when
     * none is known.
     */
    private String telephone = null;
    private ImageView ivLogo;
    private SharedPreferences sp;
    private RelativeLayout homeLayout;
    /**
     * Backing list of languageAdapter; it is refilled in place so the adapter keeps working on the
     * same list instance.
     */
    private List<String> languageList;
    private Spinner spinLanguage;
    private ArrayAdapter<String> languageAdapter;
    private TextView tvLang, tvMobile, tvCopyright, tvTitle;
    private Toolbar toolbar;
    private Bitmap bitmap;
    private TextView tvCompanyName;

    /**
     * Reloads the label texts and spinner entries from resources, so they follow whatever language
     * Utility.updateLanguage has just set. The list is cleared and refilled rather than replaced
     * because languageAdapter holds this exact list, and notifyDataSetChanged makes the spinner
     * redraw.
     */
    private void updateLabel(int selected_pos) {
        tvLang.setText(getResources().getString(R.string.languge_txt));
        tvMobile.setText(getResources().getString(R.string.mobile_txt));
        tvCopyright.setText(getResources().getString(R.string.powered_by));
        if (languageList.size() > 0) {
            languageList.clear();
        }
        languageList.addAll(Arrays.asList(getResources().getStringArray(R.array.language_selection)));
        languageAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_main);
        // Order matters: setupToolBar creates sp, languageList and languageAdapter, and
        // bindComponents finds the text views; updateLanguage and init need both.
        setupToolBar();
        bindComponents();
        updateLanguage();
        init();
        addListeners();
        // Company details are fetched only with a connection; without one, nothing is requested
        // and only a log line is written.
        if (Utility.isNetworkAvailable(this)) {
            new GetCompany(this,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Utility.showLog(TAG, "No Network Connection Available");
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Reports to MyApplication that this screen is no longer in front; it is paired with
        // activityResumed in onResume.
        MyApplication.activityPaused();
    }

    /**
     * Besides the toolbar, this creates sp and the language spinner, so it must run before
     * anything that reads preferences. The spinner starts at the saved "language" position, or 0
     * when none is saved.
     */
    private void setupToolBar() {
        sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        languageList = new ArrayList<>();
        spinLanguage = findViewById(R.id.spinLanguage);
        if (languageList.size() > 0) {
            languageList.clear();
        }
        languageList.addAll(Arrays.asList(getResources().getStringArray(R.array.language_selection)));
        languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languageList);
        spinLanguage.setAdapter(languageAdapter);
        spinLanguage.setSelection(sp.getInt("language", 0), true);
        toolbar = findViewById(R.id.toolBar);
        tvTitle = findViewById(R.id.tvTitle);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Local variable that shadows the field; the saved number refills the phone field when the
        // user comes back to this screen.
        String telephone = sp.getString("mobile", null);
        if (telephone != null) {
            updateEditText(telephone);
        }
        updateLanguage();
        MyApplication.activityResumed();
    }

    /**
     * Maps the saved "language" index to a locale: 0 gives "en" and any other value gives "es",
     * the same order onItemSelected uses for spinner positions.
     */
    private void updateLanguage() {
        int selected_pos;
        if (sp.getInt("language", 0) == 0) {
            selected_pos = 0;
            Utility.updateLanguage(this, "en");
        } else {
            selected_pos = 1;
            Utility.updateLanguage(this, "es");
        }
        updateLabel(selected_pos);
    }

    private void updateToolBar(String company_number) {
        // Reads "contact_no" from preferences. updateCompanyInfo calls this right after apply(),
        // which updates the in-memory preferences at once, so the new number is already visible
        // here.
        tvTitle.setText(getString(R.string.app_name) + " " + Utility.getFormattedMobileNumber(sp.getString("contact_no", null)));
    }

    private void loadCompanyLogo(String image_url) {
        // NO_CACHE makes Picasso skip its memory cache, so each call loads the logo again instead
        // of reusing an in-memory copy.
        Picasso.with(this).load(image_url).memoryPolicy(MemoryPolicy.NO_CACHE).into(ivLogo);
    }

    private void showGpsDialog() {

        AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
        alertBuild.setTitle(getString(R.string.gps_disabled_text));
        alertBuild.setMessage(getString(R.string.enable_gps));
        // Not cancelable, so the user must choose either the location settings or exit, which
        // closes this activity.
        alertBuild.setCancelable(false);

        alertBuild.setPositiveButton(getString(R.string.settings_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST_CODE);
            }
        });
        alertBuild.setNegativeButton(getString(R.string.exit_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        AlertDialog alertDialog = alertBuild.create();

        alertDialog.show();

    }


    /**
     * Pre-fill order: a number saved by an earlier continue wins. Otherwise the device line number
     * is read if READ_PHONE_STATE is granted. Otherwise the permission is requested and
     * onRequestPermissionsResult finishes the work.
     */
    private void init() {
        telephone = sp.getString("mobile", null);
        if (telephone != null) {
            updateEditText(telephone);
        } else if (checkTelephonePermission()) {
            telephone = getTelephoneNumber();
            if (telephone != null) {
                updateEditText(telephone);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_STATE);
        }
    }

    private void updateEditText(String phoneNumber) {
        // Lollipop and newer format with US rules, e.g. "5551234567" shows as "(555) 123-4567";
        // older versions use the single-argument formatter. The cursor is then moved to the end of
        // the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etPhone.setText(PhoneNumberUtils.formatNumber(phoneNumber, "US"));
        } else {
            etPhone.setText(PhoneNumberUtils.formatNumber(phoneNumber));
        }
        etPhone.setSelection(etPhone.getText().toString().length());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addListeners() {
        btnContinue.setOnClickListener(this);
        spinLanguage.setOnItemSelectedListener(this);
        // The country-argument constructor of PhoneNumberFormattingTextWatcher is Lollipop API,
        // hence the TargetApi annotation; it reformats the number with US rules as the user types.
        etPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher("US"));
    }

    private void bindComponents() {
        btnContinue = findViewById(R.id.btnContinue);
        etPhone = findViewById(R.id.etMobile);
        ivLogo = findViewById(R.id.ivCompanyLogo);
        homeLayout = findViewById(R.id.rlHome);
        tvLang = findViewById(R.id.tvLanguage);
        tvMobile = findViewById(R.id.tvMobile);
        tvCopyright = findViewById(R.id.tvCopyright);
    }

    private boolean checkTelephonePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null, and asks for the permission again, when READ_PHONE_STATE is not held.
     * Otherwise it returns the SIM line number with a leading 1 removed, which is still null when
     * the device reports no number.
     */
    private String getTelephoneNumber() {
        String telephone = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_STATE);
        } else {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            telephone = getPhoneWithoutCountryCode(mTelephonyMgr.getLine1Number());
        }
        return telephone;
    }

    /**
     * Only the first company in the list is used, so the list must hold at least one entry. Its
     * URL, contact number, logo and coordinates are saved as strings, with the coordinates turned
     * to text by concatenation, before the logo and toolbar are refreshed.
     */
    public void updateCompanyInfo(List<CModel> companyList) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("webservice_url",companyList.get(0).getCompanyURL());
        editor.putString("contact_no",companyList.get(0).getContactNumber());
        editor.putString("company_logo",companyList.get(0).getCompanyLogo());
        editor.putString("company_latitude",""+companyList.get(0).getCompanyLatitude());
        editor.putString("company_longitude",""+companyList.get(0).getCompanyLongitude());
        editor.apply();
        loadCompanyLogo(companyList.get(0).getCompanyLogo());
        updateToolBar(companyList.get(0).getContactNumber());
    }


    public void updateCurrentJobInfo(List<CurrentJob> currentJob) {
        if (currentJob != null) {
            // Reads only the first job and parses its status as an int, so the list must be
            // non-empty and a non-numeric status throws NumberFormatException. Statuses 1, 3, 7
            // and 9, like a null list, lead to GetRecentJobs for the saved mobile. Any other
            // status, e.g. 2, is saved as "current_job_status" and the whole list is passed to
            // CurrentJobActivity.
            int job_status = Integer.parseInt(currentJob.get(0).getJobStatus());
            if (job_status == 1 || job_status == 3 || job_status == 7 || job_status == 9) {
                new GetRecentJobs(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
            } else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("current_job_status", job_status);
                editor.apply();
                Intent intent = new Intent(this, CurrentJobActivity.class);
                intent.putExtra("current_job_info", (Serializable) currentJob);
                startActivity(intent);
            }
        } else {
            new GetRecentJobs(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
        }
    }
    public void updateRecentJobInfo(List<RecentJob> recentJobList){
        // A null list opens NewCustomerActivity; any non-null list, even an empty one, is passed
        // as a Serializable extra to ExistingCustomerActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // instance already in the back stack and closes the activities above it.
        if(recentJobList==null){
            Intent intent = new Intent(this,NewCustomerActivity.class);
           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else{
            Intent intent = new Intent(this,ExistingCustomerActivity.class);
            intent.putExtra("recent_jobs", (Serializable) recentJobList);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public void continueWithLogin(boolean isOpen) {
        // True starts the current-job lookup for the saved mobile; false shows the office-closed
        // message and ends the chain there.
        if (isOpen) {
            new GetCurrentJob(this, MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
        } else {
            Utility.showAlertDialog(MainActivity.this, getString(R.string.office_closed_txt), null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnContinue) {
            // An empty field only shows the hint as an error; no preference is written.
            if (!TextUtils.isEmpty(etPhone.getText().toString())) {
                String phoneNumber;
                // Both branches keep only the digits, e.g. "(555) 123-4567" becomes "5551234567";
                // normalizeNumber also keeps a leading plus sign and converts letters to digits.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    phoneNumber = PhoneNumberUtils.normalizeNumber(etPhone.getText().toString());
                } else {
                    phoneNumber = etPhone.getText().toString().replaceAll("\\D", "");
                }
                SharedPreferences.Editor editor = sp.edit();
                // Saving the number and spinner position here is what makes the choices persist; a
                // language change in onItemSelected alone is not stored.
                editor.putString("mobile", phoneNumber);
                editor.putString("formatted_mobile", etPhone.getText().toString());
                editor.putInt("language", spinLanguage.getSelectedItemPosition());
                editor.apply();
                // Utility.isMobileNumberAvailable decides whether the saved number is accepted; if
                // it is not, the field shows the hint as an error and nothing is requested.
                if (Utility.isMobileNumberAvailable(this)) {
                    new GetClientAppEnable(this,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
                } else {
                    etPhone.setError(getResources().getString(R.string.mobile_hint));
                    etPhone.requestFocus();
                }
            } else {
                etPhone.setError(getString(R.string.mobile_hint));
                etPhone.requestFocus();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is English and every other position is Spanish, the same mapping
        // updateLanguage uses for the saved index.
        if (position == 0) {
            Utility.updateLanguage(this, "en");
            updateLabel(position);
        } else {
            Utility.updateLanguage(this, "es");
            updateLabel(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // Strips a leading "1" (US country code) from the device number.
    private String getPhoneWithoutCountryCode(String phone) {
        if (phone != null && phone.startsWith("1")) {
            phone = phone.substring(1, phone.length());
        }
        return phone;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_STATE:
                // Only the first result is checked, since the only request made asks for
                // READ_PHONE_STATE alone; an empty result array, as with an interrupted request,
                // changes nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Utility.showLog(TAG, permissions[0] + " Permission granted");
                        telephone = getTelephoneNumber();
                    } else {
                        Utility.showLog(TAG, permissions[0] + " Permission denied");
                        telephone = null;
                    }
                    // Even with the permission granted, the device may report no number, and then
                    // the field stays as it was.
                    if (telephone != null) {
                        updateEditText(telephone);
                    }
                }
                break;
            default:
                break;
        }
    }
}
