/*
 * Sends the device's push token to the app's server each time Firebase issues a new one.
 * onTokenRefresh reads the token and starts a background task. That task passes the token and
 * platform details to a REST GET call, using a URL taken from string resources.
 */
package tw.edu.pu.fcm;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.edu.pu.act.R;
import tw.edu.pu.resource.ServerResource;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();


    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // The network call runs in an AsyncTask, off the main thread.
        new UpdateMachineData(token).execute(1000);
    }

    private class UpdateMachineData extends AsyncTask<Integer, Integer, String> {

        private String regId = "";
        public UpdateMachineData(String regId) {
            this.regId = regId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * The five values are passed by position: the token, the platform name, the OS release,
         * the hardware serial and the model.
         */
        @Override
        protected String doInBackground(Integer... value) {
            ServerResource sr = ServerResource.getInstance(getApplicationContext());
            String result = "" ;


            try{

                Map<String, String> map = new HashMap<String, String>();
                List<String> paValuesList = new ArrayList<String>();

                paValuesList.add(regId);
                paValuesList.add("android");
                paValuesList.add(""+Build.VERSION.RELEASE);
                paValuesList.add(Build.SERIAL);
                paValuesList.add(""+Build.MODEL);

                result = sr.getWebServiceDataUsingGet4Rest(getResources().getString(R.string.URL_UPDATEMACHINE), paValuesList);
                Log.d(TAG,"updateMachine end and result is "+ result);
            }catch (Exception e){
                Log.d(TAG,"error is : "+e.toString());
            }

            return "更新完成";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

    }


}
