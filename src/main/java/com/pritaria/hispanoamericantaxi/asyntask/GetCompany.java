/*
 * Fetches company settings from a fixed SOAP endpoint on a background thread and hands them to
 * MainActivity. onPreExecute shows a blocking spinner on the UI thread. doInBackground sends a
 * GetCompanyInfo request naming the app and turns the string reply into CModel records with
 * parseXmlResponse. onPostExecute, back on the UI thread, dismisses the spinner and either passes
 * a non-empty list to updateCompanyInfo or shows a connection-failed alert.
 */
package com.pritaria.hispanoamericantaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanoamericantaxi.MainActivity;
import com.pritaria.hispanoamericantaxi.R;
import com.pritaria.hispanoamericantaxi.model.CModel;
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

public class GetCompany extends AsyncTask<Void, List<CModel>, List<CModel>> {

    private final String TAG = "GetCompany";

    /**
     * Company info always comes from this fixed address, while the job tasks in this package read
     * their address from the webservice_url preference instead.
     */
    private final String URL = "http://taxi-service.example/webService/TaxiWebService.asmx";
    private final String SOAP_ACTION = "http://tempuri.org/GetCompanyInfo";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetCompanyInfo";

    private MainActivity mActivity;
    /**
     * Assigned only when both the call and the parse succeed. After any exception it stays null,
     * which onPostExecute treats as a failure. An AsyncTask instance runs only once, so it starts
     * null for each run.
     */
    private List<CModel> dataList;

    private ProgressDialog pd;

    private SharedPreferences sp;
    private Context context;

    public GetCompany(Context ctx, MainActivity mAct) {
        sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        mActivity = mAct;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.pleaseWait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until onPostExecute dismisses it, on success and
        // on failure alike.
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected List<CModel> doInBackground(Void... params) {

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        request.addProperty("strCode", "YOUR_CLIENT_CODE");
        // The service is told which company to return through the app_name string resource, so
        // changing that resource changes the company requested.
        request.addProperty("strCompanyName", context.getString(R.string.app_name));
        // dotNet makes ksoap2 qualify the parameters the way .NET ASMX services expect, so that
        // this .asmx endpoint binds strCode and strCompanyName.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE htp = new HttpTransportSE(URL);
        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        // Asks the server to close the connection after replying rather than keep it open for
        // reuse.
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

        try {
            htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
            // The service returns its data as one string that holds an XML document, so the
            // primitive is read as text and parsed a second time below. A reply that is not a
            // primitive fails this cast and lands in the catch.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

            dataList = parseXmlResponse(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showLog(TAG, e.getLocalizedMessage());
        }

        return dataList;
    }

    @Override
    protected void onPostExecute(List<CModel> result) {
        super.onPostExecute(result);

        pd.dismiss();

        // An empty list means the XML parsed but held no table elements. It is reported the same
        // way as a network failure.
        if (result != null && result.size() > 0) {
            mActivity.updateCompanyInfo(result);
        } else {
            Utility.showAlertDialog(context, context.getString(R.string.connection_failed_txt), null);
        }
    }

    /**
     * Makes one pass over the pull-parser events. A table start tag opens a new CModel, known
     * child tags fill its fields from their text, and a table end tag appends it. For example, two
     * table elements give a two-item list. Zero give an empty list, not null, because the first
     * event, START_DOCUMENT, creates the list.
     */
    private List<CModel> parseXmlResponse(String result) throws XmlPullParserException, IOException {
        Log.d(TAG, result);

        List<CModel> cList = null;
        CModel model = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns local names without any prefix, so the comparisons
        // below match whatever prefix the reply uses.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(result));
        int eventType = xpp.getEventType();
        String tag;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                cList = new ArrayList<CModel>();

                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {

                tag = xpp.getName();

                // Names are compared ignoring case, so Table and TABLE both match.
                if (tag.equalsIgnoreCase("table")) {
                    model = new CModel();
                } else if (tag.equalsIgnoreCase("companyName")) {
                    // nextText consumes the element's text and leaves the parser on its end tag.
                    // The loop's next call then moves past that end tag, so field end tags never
                    // reach the END_TAG branch.
                    model.setCompanyName(xpp.nextText());

                    Utility.showLog(TAG, model.getCompanyName());
                } else if (xpp.getName().equalsIgnoreCase("WebServiceURL")) {
                    model.setCompanyURL(xpp.nextText());

                    Utility.showLog(TAG, model.getCompanyURL());
                } else if (tag.equalsIgnoreCase("companyLatitude")) {
                    // The text must be numeric. Anything else throws NumberFormatException and
                    // aborts the entire parse.
                    model.setCompanyLatitude(Double.parseDouble(xpp.nextText()));

                    Utility.showLog(TAG, model.getCompanyLatitude() + "");
                } else if (tag.equalsIgnoreCase("companyLongitude")) {
                    model.setCompanyLongitude(Double.parseDouble(xpp.nextText()));

                    Utility.showLog(TAG, model.getCompanyLongitude() + "");
                } else if (xpp.getName().equalsIgnoreCase("companyLogoURL")) {
                    model.setCompanyLogo(xpp.nextText());

                    Utility.showLog(TAG, model.getCompanyLogo());
                } else if (tag.equalsIgnoreCase("contactNumber")) {
                    model.setContactNumber(xpp.nextText());

                    Utility.showLog(TAG, model.getContactNumber());
                }
            } else if (eventType == XmlPullParser.END_TAG) {

                Log.d(TAG, xpp.getName());
                if (xpp.getName().equalsIgnoreCase("table")) {
                    cList.add(model);
                }
            }

            eventType = xpp.next();
        }

        return cList;
    }
}
