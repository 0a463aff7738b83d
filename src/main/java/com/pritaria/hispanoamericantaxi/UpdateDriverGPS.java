/*
 * Runs as a sticky started service that polls a SOAP web service for the client's current job.
 * onStartCommand posts a Runnable on a Handler. Each time it runs, the Runnable launches an
 * UpdateDriverLocation task when the network is up, then reposts itself after
 * Utility.INTERVAL_SIX_SECONDS. The task sends the stored phone number, parses the XML reply into
 * CurrentJob objects and, back on the main thread, compares the first job's status with the one
 * saved in SharedPreferences to decide whether to notify. Each non-null result is broadcast,
 * statuses 7 and 9 stop the service, and onDestroy clears every pending post so the loop ends.
 */
package com.pritaria.hispanoamericantaxi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pritaria.hispanoamericantaxi.model.CurrentJob;
import com.pritaria.hispanoamericantaxi.utils.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This service periodically polls the web service for the current job status.
 */
public class UpdateDriverGPS extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "UpdateDriverGPS";

    /**
     * The service itself, kept so the Runnable and the inner task can show toasts and
     * notifications without an enclosing reference.
     */
    private Context ctx;
    /**
     * Holds webservice_url, mobile and current_job_status; CancelJob and GetClientAppEnable open
     * the same "MyPrefs" file, so they read the same URL.
     */
    private SharedPreferences sp;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLocation;
    /**
     * Created with the service, which Android builds on the main thread, so run and every repost
     * execute there and only start background work through the task.
     */
    private Handler handler = new Handler();
    private double lat;
    private double lon=0;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        Log.d(TAG, "Service Created");
        sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds a client that reports connection results and failures back to this service and
     * includes the location API; connecting it is a separate step.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Check if the device supports Google Play Services.
     *
     * @return true if the device supports Google Play Services.
     */
    private boolean checkPlayServices() {
        // Any code other than SUCCESS returns false; the recoverable check only chooses which
        // message is logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Utility.showLog(TAG, "Something went wrong with error code :" + resultCode);
            } else {
                Utility.showLog(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Asks for high-accuracy fixes at the regular interval constant, while the fastest interval
     * caps how often updates are delivered when other apps request them more often.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(Utility.UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(Utility.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while already polling replaces the pending poll, so only one loop runs.
        handler.removeCallbacks(run);
        handler.post(run);
        // START_STICKY lets the system recreate the service after killing it; the intent is not
        // read, so a null restart intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Utility.showLog(TAG, "Connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client instead of building a new one.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        Utility.showLog(TAG, "onLocationChanged");
        mLocation = location;
    }

    Runnable run = new Runnable() {
        @Override
        public void run() {
            if (Utility.isNetworkAvailable(ctx)) {
                // The phone number defaults to "N/A" when none is stored. Each tick starts a new
                // task whether or not the previous one has finished, and THREAD_POOL_EXECUTOR lets
                // several run at once.
                new UpdateDriverLocation(sp.getString("webservice_url", null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
            } else {
                // While offline, this toast repeats on every tick.
                Utility.showToast(ctx, "No Network Available,Try Again");
            }
            // The repost runs in both branches, so polling continues offline. Reposting this same
            // instance is what lets removeCallbacks in onStartCommand and onDestroy find and drop
            // it.
            handler.postDelayed(this, Utility.INTERVAL_SIX_SECONDS);
        }
    };

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service Destroyed");
        if(handler!=null){
            // A null token removes all callbacks and messages, which ends the loop; a task already
            // running still completes and may broadcast.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    /**
     * Non-static inner class, so it uses the service's sp, ctx, getString, sendBroadcast and
     * stopSelf directly.
     */
    public class UpdateDriverLocation extends AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {

        private final String TAG = "Update Driver Location";
        private final String SOAP_ACTION = "http://tempuri.org/Client_GetCurrentJob";
        private final String NAMESPACE = "http://tempuri.org/";
        private final String METHOD_NAME = "Client_GetCurrentJob";
        /**
         * Stays null unless the call and the parse both succeed, so any failure produces a null
         * result that onPostExecute ignores.
         */
        private List<CurrentJob> jobList;
        private String URL = null;

        public UpdateDriverLocation(String url) {
            URL = url;
            Log.d("Update WS URL", URL);
        }

        @Override
        protected List<CurrentJob> doInBackground(String... params) {

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("strCode", "CLIENT_CODE_PLACEHOLDER");
            request.addProperty("telephone", params[0]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Sets ksoap2's flag for the .NET style of SOAP serialization that the tempuri.org
            // service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE se = new HttpTransportSE(URL);

            try {
                se.call(SOAP_ACTION, envelope);
                // The service returns its XML as a string value, which is parsed a second time
                // below.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                jobList = parseXmlResponse(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jobList;
        }

        @Override
        protected void onPostExecute(List<CurrentJob> result) {
            super.onPostExecute(result);

            if (result != null) {
                int last_job_status = sp.getInt("current_job_status", 0);
                // Only the first job's status counts, and an empty list reads as 0. For example,
                // stored 4 and received 5 while the app is in the background sends the "cab on the
                // way" notice and stores 5. A change seen while an activity is visible is not
                // stored, so it notifies once the app goes to the background.
                int current_job_status = result.size() > 0 ? Integer.parseInt(result.get(0).getJobStatus()) : 0;
                if (!MyApplication.isActivityVisible() && (last_job_status != current_job_status)) {   //If any activity is not visible means app is in background
                    // Statuses 2 and 4 share one message. Any other changed status, such as 7,
                    // sends nothing but is still saved below.
                    if (current_job_status == 5) {
                        Utility.sendNotification(ctx, getString(R.string.cab_on_theway_txt), result);
                    } else if (current_job_status == 6) {
                        Utility.sendNotification(ctx, getString(R.string.customer_pickedup_txt), result);
                    } else if ((current_job_status == 4) || (current_job_status == 2)) {
                        Utility.sendNotification(ctx, getString(R.string.req_received_txt), result);
                    }
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("current_job_status", current_job_status);
                    editor.apply();
                }

                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                // Receivers must register for this action string to get job updates.
                intent.setAction("com.pritaria.hispanotaxi");

                if (result.size() > 0) {
                    bundle.putSerializable("job_status", result.get(0));
                } else {
                    // An empty job list is broadcast as a null job, so receivers also hear when
                    // there is no current job.
                    bundle.putSerializable("job_status", null);
                }

                intent.putExtra("update_job_status", bundle);
                sendBroadcast(intent);
                // Statuses 7 and 9 end polling; stopSelf leads to onDestroy, which removes the
                // pending Runnable.
                if (current_job_status == 7 || current_job_status == 9) {
                    UpdateDriverGPS.this.stopSelf();
                }
            }
        }

        /**
         * Parsing the xml response.
         *
         * @param result the xml response.
         * @return the list of parsed jobs.
         * @throws XmlPullParserException the XmlPullParserException.
         * @throws IOException            the IOException.
         */
        private List<CurrentJob> parseXmlResponse(String result) throws XmlPullParserException,
                IOException {
            Log.d(TAG, result);
            // Stays null until the parser reports START_DOCUMENT, so a completed parse returns a
            // list that is empty when no "Results" element appears.
            List<CurrentJob> jobList = null;
            CurrentJob model = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) { //Till the end of the document
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    jobList = new ArrayList<>();
                    Log.d(TAG, "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if (tag.equalsIgnoreCase("Results")) {
                        // Each "Results" element starts a new CurrentJob; child tags found later
                        // fill that object, matched by name without regard to case.
                        model = new CurrentJob();
                        // A job without a DriverImageURL tag keeps a null image URL.
                        model.setDriverImageUrl(null);
                    } else if (tag.equalsIgnoreCase("address1")) {
                        // nextText leaves the parser on the element's end tag, so the following
                        // next() moves past it; leaf end tags read this way never reach the
                        // END_TAG branch.
                        model.setAddress(xpp.nextText());
                        Utility.showLog(TAG, model.getAddress());
                    } else if (xpp.getName().equalsIgnoreCase("addressName")) {
                        model.setAddressName(xpp.nextText());
                        Utility.showLog(TAG, model.getAddressName());
                    } else if (tag.equalsIgnoreCase("telephone1")) {
                        model.setTelephone(xpp.nextText());
                        Utility.showLog(TAG, model.getTelephone());
                    } else if (tag.equalsIgnoreCase("DriverFirstName")) {
                        model.setFirstName(xpp.nextText());
                        Utility.showLog(TAG, model.getFirstName());
                    } else if (tag.equalsIgnoreCase("DriverLastName")) {
                        model.setLastName(xpp.nextText());
                        Utility.showLog(TAG, model.getLastName());
                    } else if (tag.equalsIgnoreCase("pkJob")) {
                        model.setJobID(xpp.nextText());
                        Utility.showLog(TAG, model.getJobID());
                    } else if (tag.equalsIgnoreCase("fkJobStatus")) {
                        model.setJobStatus(xpp.nextText());
                        Utility.showLog(TAG, model.getJobStatus());
                    } else if (tag.equalsIgnoreCase("addressLatitude")) {
                        // Coordinates go through Double.parseDouble, so non-numeric text throws
                        // NumberFormatException, which doInBackground catches, leaving a null
                        // result.
                        model.setLatitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getLatitude());
                    } else if (tag.equalsIgnoreCase("addressLongitude")) {
                        model.setLongitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getLongitude());
                    } else if (tag.equalsIgnoreCase("comments")) {
                        model.setComments(xpp.nextText());
                        Utility.showLog(TAG, model.getComments());
                    } else if (tag.equalsIgnoreCase("driverLatitude")) {
                        model.setDriverLatitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getDriverLatitude());
                    } else if (tag.equalsIgnoreCase("driverLongitude")) {
                        model.setDriverLongitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, "" + model.getDriverLongitude());
                    }else if (tag.equalsIgnoreCase("LicensePlateNumber")) {
                        model.setLicensePlateNumber(xpp.nextText());
                        Utility.showLog(TAG, model.getLicensePlateNumber());
                    }else if (tag.equalsIgnoreCase("DriverImageURL")) {
                        model.setDriverImageUrl(xpp.nextText());
                        Utility.showLog(TAG, model.getDriverImageUrl());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.d(TAG, xpp.getName());
                    if (xpp.getName().equalsIgnoreCase("Results")) {
                        // A job is added only at its closing "Results" tag, after all its fields
                        // are set.
                        jobList.add(model);
                    }
                }
                eventType = xpp.next();
            }
            return jobList;
        }
    }
}
