/*
 * Launches MainActivity under Robolectric with TaxiWebService acting as the JVM's HTTP proxy,
 * waits until the screen shows a title and the logo, then prints the title, logo state, language
 * choice, mobile field, button and footer text. The service starts before the activity so that the
 * activity's first requests go to it. It is stopped in finally so its server shuts down even when
 * a lookup or the wait fails.
 */
package com.pritaria.hispanoamericantaxi;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.tempuri.TaxiWebService;

/**
 * The app's start (README): Robolectric, the app's host here, launches the manifest's launcher
 * activity, MainActivity, with the stand-in web service answering, lets the company info arrive
 * and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TaxiWebService service = TaxiWebService.startAsProxy();
        try {
            // setup() takes the activity through create, start and resume, so any requests it
            // makes on start are already under way here.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView title = activity.findViewById(R.id.tvTitle);
            ImageView logo = activity.findViewById(R.id.ivCompanyLogo);
            // Printing waits until the logo is loaded and the title is non-empty, because the
            // company info behind them arrives after setup returns.
            Host.waitFor(() -> Host.logoLoaded(logo) && title.getText().length() > 0);
            Spinner languages = activity.findViewById(R.id.spinLanguage);
            System.out.println("Title:      " + title.getText());
            System.out.println("Logo:       " + (Host.logoLoaded(logo) ? "company logo loaded" : "placeholder"));
            System.out.println(((TextView) activity.findViewById(R.id.tvLanguage)).getText() + ": "
                    + languages.getSelectedItem() + " (of " + languages.getCount() + ")");
            System.out.println(((TextView) activity.findViewById(R.id.tvMobile)).getText() + ": ["
                    + ((EditText) activity.findViewById(R.id.etMobile)).getText() + "]");
            System.out.println("Button:     " + ((TextView) activity.findViewById(R.id.btnContinue)).getText());
            System.out.println("Footer:     " + ((TextView) activity.findViewById(R.id.tvCopyright)).getText());
        } finally {
            service.stop();
        }
    }
}
