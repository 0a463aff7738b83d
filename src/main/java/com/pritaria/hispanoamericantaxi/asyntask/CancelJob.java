/*
 * Cancels a job through the Client_CancelTaxi SOAP call. onPreExecute shows a spinner the user
 * cannot dismiss. doInBackground sends the job id passed as the first execute argument to the web
 * service URL stored in the shared preferences, then parses the string reply for "Result"
 * elements. onPostExecute closes the spinner and tells CurrentJobActivity the outcome through
 * jobCancelled.
 */
package com.pritaria.hispanoamericantaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanoamericantaxi.CurrentJobActivity;
import com.pritaria.hispanoamericantaxi.R;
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

public class CancelJob extends AsyncTask<String, List<String>, List<String>> {

    private final String TAG = "CancelJob";
    private final String SOAP_ACTION = "http://tempuri.org/Client_CancelTaxi";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "Client_CancelTaxi";
    /**
     * Receives the outcome; context is kept separately to build the dialog and read strings.
     */
    private CurrentJobActivity mActivity;
    private SharedPreferences sp;
    private List<String> resultList;
    private ProgressDialog pd;
    private Context context;

    public CancelJob(Context ctx, CurrentJobActivity mAct){
        sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        mActivity = mAct;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.cancel_taxi_pleaseWait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected List<String> doInBackground(String... params) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        request.addProperty("strCode", "CLIENT_CODE_PLACEHOLDER");
        Utility.showLog(TAG,""+params[0]);
        request.addProperty("intJob", params[0]);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // With no stored URL the address is "N/A", the call throws, and the task ends on the
        // failure path.
        HttpTransportSE htp = new HttpTransportSE(sp.getString("webservice_url","N/A"));
        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        // Asks the server to close the connection after replying, so this call does not leave a
        // kept-alive connection behind.
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));
        try {
            htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            // Any exception leaves resultList null, which onPostExecute reports as a failed cancel.
            resultList = parseXmlResponse(response.toString());
            Utility.showLog(TAG,resultList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showLog(TAG,e.getLocalizedMessage());
        }
        return resultList;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);

        // onPreExecute always runs first, so pd exists here; it is closed before the activity is
        // told the outcome.
        pd.dismiss();
        if(result!=null){
            // Any "Result" element, whatever its text, counts as a successful cancel. An empty
            // list, like a failed call, reports failure.
            if(result.size()>0){
                mActivity.jobCancelled(true);
            }else{
                mActivity.jobCancelled(false);
            }
        }else{
            mActivity.jobCancelled(false);
        }
    }

    /**
     * Parsing xml response
     *
     * @param result xml response
     * @return list of parsed data
     * @throws XmlPullParserException
     * @throws IOException
     */
    private List<String> parseXmlResponse(String result) throws XmlPullParserException, IOException {
        Log.d(TAG, result);
        // Created at START_DOCUMENT, so a parse that completes returns a non-null list.
        List<String> cancelResult=null;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(result));
        int eventType = xpp.getEventType();


        while (eventType != XmlPullParser.END_DOCUMENT) { //Till the end of the document
            if (eventType == XmlPullParser.START_DOCUMENT) {
                cancelResult = new ArrayList<>();
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equalsIgnoreCase("Result")) {
                    // Every "Result" text is appended, but the log line always shows the first
                    // one.
                    cancelResult.add(xpp.nextText());
                    Utility.showLog(TAG,cancelResult.get(0));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // End tags are only logged and do not change the list.
                Log.d(TAG, xpp.getName());
                Utility.showLog(TAG,xpp.getName());
            }
            eventType = xpp.next();
        }
        return cancelResult;
    }
}
