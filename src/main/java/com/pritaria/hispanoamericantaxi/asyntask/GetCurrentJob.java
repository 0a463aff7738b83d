/*
 * Looks up the current job for a telephone number through the company's SOAP service and reports
 * it to MainActivity. The caller passes the number as the first execute argument. doInBackground
 * sends it with Client_GetCurrentJob to the address stored under webservice_url in MyPrefs, and
 * parseXmlResponse turns each Results element of the string reply into a CurrentJob. onPostExecute
 * then handles three outcomes: a non-empty list, an empty list passed on as null, or a failed call
 * that shows an alert.
 */
package com.pritaria.hispanoamericantaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanoamericantaxi.MainActivity;
import com.pritaria.hispanoamericantaxi.R;
import com.pritaria.hispanoamericantaxi.model.CurrentJob;
import com.pritaria.hispanoamericantaxi.utils.Utility;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetCurrentJob extends AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {

    private final String TAG = "GetCurrentJob";

    private final String SOAP_ACTION = "http://tempuri.org/Client_GetCurrentJob";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "Client_GetCurrentJob";

    private MainActivity mActivity;
    /**
     * Set only when the call and the parse succeed. On any exception it remains null, which
     * onPostExecute reads as a connection failure.
     */
    private List<CurrentJob> jobList;

    private ProgressDialog pd;

    private SharedPreferences sp;
    private Context context;

    public GetCurrentJob(Context ctx, MainActivity mAct) {
        sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        mActivity = mAct;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected List<CurrentJob> doInBackground(String... params) {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        request.addProperty("strCode", "YOUR_CLIENT_CODE");
        // Reads params[0], so execute must receive at least one argument, the telephone number
        // sent as the telephone parameter.
        request.addProperty("telephone", params[0]);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // The endpoint comes from the webservice_url preference. If that preference was never
        // written, the literal N/A becomes the address and the request cannot succeed, which ends
        // in the catch with a null result.
        HttpTransportSE htp = new HttpTransportSE(sp.getString("webservice_url", "N/A"));
        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

        try {
            htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
            // The reply is a single string containing XML. It is read as text here and parsed
            // again below.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

            jobList = parseXmlResponse(response.toString());

            // Reached only after a successful parse, which returns a list and not null.
            Utility.showLog(TAG, jobList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showLog(TAG, e.getLocalizedMessage());
        }

        return jobList;
    }

    @Override
    protected void onPostExecute(List<CurrentJob> result) {
        super.onPostExecute(result);

        // There are three outcomes. Jobs found go to updateCurrentJobInfo as a list. A reply that
        // parsed but held no Results elements reaches the same method as null. A null result,
        // meaning the call or the parse threw, shows the connection-failed alert instead.
        if (result != null) {
            if (result.size() > 0) {
                mActivity.updateCurrentJobInfo(result);
            } else {
                mActivity.updateCurrentJobInfo(null);
            }
        } else {
            Utility.showAlertDialog(context, context.getString(R.string.connection_failed_txt), null);
        }
    }

    /**
     * Each Results start tag opens a CurrentJob, known child tags fill it from their text, and the
     * matching Results end tag appends it. For example, a reply with two Results elements yields
     * two jobs in reply order. A reply with none yields an empty list, because START_DOCUMENT, the
     * first event, creates the list.
     */
    private List<CurrentJob> parseXmlResponse(String result) throws XmlPullParserException, IOException {
        Log.d(TAG, result);

        List<CurrentJob> jobList = null;
        CurrentJob model = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces enabled, getName gives local names without prefixes, and every
        // comparison below ignores case.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(result));
        int eventType = xpp.getEventType();
        String tag;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                jobList = new ArrayList<CurrentJob>();

                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {

                tag = xpp.getName();

                if (tag.equalsIgnoreCase("Results")) {
                    model = new CurrentJob();
                    // Set to null explicitly, so a record without a DriverImageURL element reports
                    // null whatever CurrentJob's default is.
                    model.setDriverImageUrl(null);
                } else if (tag.equalsIgnoreCase("address1")) {
                    // nextText reads the element's text and stops on its end tag. The loop's next
                    // call skips that end tag, so only Results end tags matter below.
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
                } else if (tag.equalsIgnoreCase("fkJobStatus")) {
                    // The status is kept as the raw text of fkJobStatus, with no conversion.
                    model.setJobStatus(xpp.nextText());

                    Utility.showLog(TAG, model.getJobStatus());
                } else if (tag.equalsIgnoreCase("addressLatitude")) {
                    // This coordinate and the three that follow must be numeric text. A
                    // NumberFormatException from any of them aborts the whole parse, and the task
                    // returns null.
                    model.setLatitude(Double.parseDouble(xpp.nextText()));

                    Utility.showLog(TAG, model.getLatitude() + "");
                } else if (tag.equalsIgnoreCase("addressLongitude")) {
                    model.setLongitude(Double.parseDouble(xpp.nextText()));

                    Utility.showLog(TAG, model.getLongitude() + "");
                } else if (tag.equalsIgnoreCase("comments")) {
                    model.setComments(xpp.nextText());

                    Utility.showLog(TAG, model.getComments());
                } else if (tag.equalsIgnoreCase("pkJob")) {
                    model.setJobID(xpp.nextText());

                    Utility.showLog(TAG, model.getJobID());
                } else if (tag.equalsIgnoreCase("driverLatitude")) {
                    model.setDriverLatitude(Double.parseDouble(xpp.nextText()));

                    Utility.showLog(TAG, model.getDriverLatitude() + "");
                } else if (tag.equalsIgnoreCase("driverLongitude")) {
                    model.setDriverLongitude(Double.parseDouble(xpp.nextText()));

                    Utility.showLog(TAG, model.getDriverLongitude() + "");
                } else if (tag.equalsIgnoreCase("LicensePlateNumber")) {
                    model.setLicensePlateNumber(xpp.nextText());

                    Utility.showLog(TAG, model.getLicensePlateNumber());
                } else if (tag.equalsIgnoreCase("DriverImageURL")) {
                    model.setDriverImageUrl(xpp.nextText());

                    Utility.showLog(TAG, model.getDriverImageUrl());
                }

            } else if (eventType == XmlPullParser.END_TAG) {

                Log.d(TAG, xpp.getName());
                // A job is added to the list only when its Results element closes.
                if (xpp.getName().equalsIgnoreCase("Results")) {
                    jobList.add(model);
                }
            }

            eventType = xpp.next();
        }

        return jobList;
    }
}
