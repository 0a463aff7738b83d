/*
 * Asks the Client_GetClientAppEnable SOAP call whether the client app is enabled for a phone
 * number. It shows a spinner the user cannot dismiss, sends the number passed to execute along
 * with the web service URL from the shared preferences, and parses the string reply for
 * "ClientAppEnabled" values. When the call succeeds, MainActivity.continueWithLogin receives the
 * decision. When it fails, only a connection-failed alert appears.
 */
package com.pritaria.hispanoamericantaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.hispanoamericantaxi.MainActivity;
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

public class GetClientAppEnable extends AsyncTask<String, List<Boolean>, List<Boolean>> {

    private final String TAG = "GetClientAppEnable";
    private final String SOAP_ACTION = "http://tempuri.org/Client_GetClientAppEnable";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "Client_GetClientAppEnable";
    /**
     * Gets the login decision; context is kept separately for the dialogs and string lookups.
     */
    private MainActivity mActivity;
    private SharedPreferences sp;
    private List<Boolean> resultList;
    private ProgressDialog pd;
    private Context context;

    public GetClientAppEnable(Context ctx, MainActivity mAct){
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
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected List<Boolean> doInBackground(String... params) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        request.addProperty("strCode", "CLIENT_CODE_PLACEHOLDER");
        Utility.showLog(TAG,""+params[0]);
        request.addProperty("telephone", params[0]);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // With no stored URL the address is "N/A", the call throws, and the connection-failed
        // alert follows.
        HttpTransportSE htp = new HttpTransportSE(sp.getString("webservice_url","N/A"));
        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        // Asks the server to close the connection after replying, so this call does not keep it
        // open.
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));
        try {
            htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            // Any exception leaves resultList null, and onPostExecute then reports the failure.
            resultList = parseXmlResponse(response.toString());
            Utility.showLog(TAG,resultList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showLog(TAG,e.getLocalizedMessage());
        }
        return resultList;
    }

    @Override
    protected void onPostExecute(List<Boolean> result) {
        super.onPostExecute(result);

        // pd always exists here because onPreExecute runs before this method.
        pd.dismiss();
        if(result!=null){
            // The last "ClientAppEnabled" value decides; an answer without one counts as false.
            if(!result.isEmpty() && result.get(result.size()-1)){
                mActivity.continueWithLogin(true);
            }else{
                mActivity.continueWithLogin(false);
            }
        }else{
            // On failure continueWithLogin is not called at all, so the alert is the only response
            // the user sees.
            Utility.showAlertDialog(context, context.getString(R.string.connection_failed_txt), null);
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
    private List<Boolean> parseXmlResponse(String result) throws XmlPullParserException, IOException {
        Log.d(TAG, result);
        // Created at START_DOCUMENT, so a parse that completes returns a non-null list, empty if
        // no "ClientAppEnabled" tag appears.
        List<Boolean> clientAppResult=null;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(result));
        int eventType = xpp.getEventType();


        while (eventType != XmlPullParser.END_DOCUMENT) { //Till the end of the document
            if (eventType == XmlPullParser.START_DOCUMENT) {
                clientAppResult = new ArrayList<>();
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equalsIgnoreCase("ClientAppEnabled")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so
                    // "True" counts as enabled while "1" or "yes" counts as disabled.
                    clientAppResult.add(Boolean.parseBoolean(xpp.nextText()));
                    // Logs the first value even when several tags append more.
                    Utility.showLog(TAG,String.valueOf(clientAppResult.get(0)));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // End tags are only logged and do not change the list.
                Log.d(TAG, xpp.getName());
                Utility.showLog(TAG,xpp.getName());
            }
            eventType = xpp.next();
        }
        return clientAppResult;
    }
}
