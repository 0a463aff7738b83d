/*
 * Fetches recent jobs for a telephone number from the company's SOAP service and hands them to
 * MainActivity. The number arrives as execute's first argument and is sent with
 * Client_GetRecentJobs to the address in the webservice_url preference. The string reply is parsed
 * into one RecentJob per Results element. onPostExecute passes a non-empty list to
 * updateRecentJobInfo, or null for an empty one, and shows a connection-failed alert only when the
 * call or the parse threw.
 */
package com.pritaria.hispanoamericantaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanoamericantaxi.MainActivity;
import com.pritaria.hispanoamericantaxi.R;
import com.pritaria.hispanoamericantaxi.model.RecentJob;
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

public class GetRecentJobs extends AsyncTask<String, List<RecentJob>, List<RecentJob>> {

    private final String TAG = "GetRecentJobs";

    private final String SOAP_ACTION = "http://tempuri.org/Client_GetRecentJobs";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "Client_GetRecentJobs";

    private MainActivity mActivity;
    /**
     * Assigned only after a successful call and parse. It stays null on any exception, and
     * onPostExecute treats null as a connection failure.
     */
    private List<RecentJob> recentJobList;

    private ProgressDialog pd;

    private SharedPreferences sp;
    private Context context;

    public GetRecentJobs(Context ctx, MainActivity mAct) {
        sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        mActivity = mAct;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected List<RecentJob> doInBackground(String... params) {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        request.addProperty("strCode", "YOUR_CLIENT_CODE");
        // Reads params[0], so execute needs at least one argument, the telephone number.
        request.addProperty("telephone", params[0]);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // The address comes from the webservice_url preference. If it was never stored, the
        // default N/A becomes the address and the request cannot succeed.
        HttpTransportSE htp = new HttpTransportSE(sp.getString("webservice_url", "N/A"));
        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

        try {
            htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
            // The service returns its XML inside one string, which is parsed a second time below.
            // A reply that is not a primitive fails the cast and ends in the catch.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

            recentJobList = parseXmlResponse(response.toString());

            Utility.showLog(TAG, recentJobList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showLog(TAG, e.getLocalizedMessage());
        }

        return recentJobList;
    }

    @Override
    protected void onPostExecute(List<RecentJob> result) {
        super.onPostExecute(result);

        // A reply with no Results elements parses to an empty list, and updateRecentJobInfo
        // receives null for it. Only a null result, from an exception, shows the alert.
        if (result != null) {
            if (result.size() > 0) {
                mActivity.updateRecentJobInfo(result);
            } else {
                mActivity.updateRecentJobInfo(null);
            }
        } else {
            Utility.showAlertDialog(context, context.getString(R.string.connection_failed_txt), null);
        }
    }

    /**
     * Each Results start tag opens a RecentJob, recognised child tags set its fields from their
     * text, and the Results end tag appends it. For example, three Results elements give a
     * three-item list in reply order. No Results elements give an empty list, since the
     * START_DOCUMENT event creates the list first.
     */
    private List<RecentJob> parseXmlResponse(String result) throws XmlPullParserException, IOException {
        Log.d(TAG, result);

        List<RecentJob> recentJobs = null;
        RecentJob model = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return unprefixed local names. The case-insensitive
        // checks below rely on that.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(result));
        int eventType = xpp.getEventType();
        String tag;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                recentJobs = new ArrayList<RecentJob>();

                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {

                tag = xpp.getName();

                if (tag.equalsIgnoreCase("Results")) {
                    model = new RecentJob();
                } else if (tag.equalsIgnoreCase("address1")) {
                    // nextText consumes the text and stops on the field's end tag, which the
                    // loop's next call then skips.
                    model.setAddress(xpp.nextText());

                    Utility.showLog(TAG, model.getAddress());
                } else if (tag.equalsIgnoreCase("name")) {
                    model.setAddressName(xpp.nextText());

                    Utility.showLog(TAG, model.getAddressName());
                } else if (tag.equalsIgnoreCase("telephone1")) {
                    model.setTelephone(xpp.nextText());

                    Utility.showLog(TAG, model.getTelephone());
                } else if (tag.equalsIgnoreCase("fkAddress")) {
                    // The address and customer keys are stored as the raw text, unconverted.
                    model.setAddressID(xpp.nextText());

                    Utility.showLog(TAG, model.getAddressID());
                } else if (tag.equalsIgnoreCase("comments")) {
                    model.setComments(xpp.nextText());

                    Utility.showLog(TAG, model.getComments());
                } else if (tag.equalsIgnoreCase("pkCustomer")) {
                    model.setCustomerID(xpp.nextText());

                    Utility.showLog(TAG, model.getCustomerID());
                }

            } else if (eventType == XmlPullParser.END_TAG) {

                Log.d(TAG, xpp.getName());
                // Only a closing Results tag commits the current record to the list.
                if (xpp.getName().equalsIgnoreCase("Results")) {
                    recentJobs.add(model);
                }
            }

            eventType = xpp.next();
        }

        return recentJobs;
    }
}
