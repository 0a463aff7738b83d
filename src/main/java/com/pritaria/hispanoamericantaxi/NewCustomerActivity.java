/*
 * Screen shown when no recent jobs exist for the number. It offers a direct call to the company or
 * a confirmed return to MainActivity. onCreate runs setupToolBar first because it creates sp, then
 * applies the saved language before init sets the button and label texts from resources. Both
 * buttons share one onClick handler.
 */
package com.pritaria.hispanoamericantaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritaria.hispanoamericantaxi.dialog.PopupDialog;
import com.pritaria.hispanoamericantaxi.utils.Utility;

public class NewCustomerActivity extends AppCompatActivity implements View.OnClickListener{
    private Button btnCall,btnCancel;
    private TextView tvNoCustomer;
    private SharedPreferences sp;
    private static final String TAG = "NewCustomer";
    private Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_customer);
        setupToolBar();
        // A saved index of 0 selects "en" and any other value selects "es", the same rule
        // MainActivity uses.
        if (sp.getInt("language", 0) == 0) {
            Utility.updateLanguage(this, "en");
        } else {
            Utility.updateLanguage(this, "es");
        }
        bindComponents();
        init();
        addListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells MyApplication this screen is in front; onPause reports the opposite.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    private void setupToolBar() {
        sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        toolbar = findViewById(R.id.toolBar);
        // The title is the app name followed by the formatted company number that MainActivity
        // stored under "contact_no".
        toolbar.setTitle(getString(R.string.app_name) + " " + Utility.getFormattedMobileNumber(sp.getString("contact_no", null)));
        setSupportActionBar(toolbar);
    }
    private void addListeners() {
        btnCall.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void init() {
        sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        btnCall.setText(getResources().getString(R.string.call_txt));
        btnCancel.setText(getResources().getString(R.string.cancel_txt));
        tvNoCustomer.setText(getResources().getString(R.string.no_customer_txt));

    }

    private void bindComponents() {
        btnCall = findViewById(R.id.btnCallTaxi);
        btnCancel = findViewById(R.id.btnCancel);
        tvNoCustomer = findViewById(R.id.tvNoCustomerData);
    }

    @Override
    public void onClick(View v) {
        if(v==btnCall){
            // ACTION_CALL dials at once without a dialer confirmation and needs the CALL_PHONE
            // permission; with no saved number, the URI holds "N/A".
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sp.getString("contact_no", "N/A")));
            startActivity(intent);
        }if(v==btnCancel){
            // Asks for confirmation first. Yes closes this screen and brings MainActivity forward,
            // clearing any activities above an existing instance; No only dismisses the popup.
            PopupDialog.showAlertDialog(this,getResources().getString(R.string.cancel_prompt_msg),getResources().getString(R.string.yes_txt), getResources().getString(R.string.no_txt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewCustomerActivity.this.finish();
                    Intent intent = new Intent(NewCustomerActivity.this,MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }
}
