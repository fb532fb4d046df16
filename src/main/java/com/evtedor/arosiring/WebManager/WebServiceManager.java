/*
 * Runs one HTTP request off the UI thread and hands the reply body to a MyActivity. doInBackground
 * takes the url and parameters from the first map and has WebUtils turn the parameters into a
 * query string for get or a JSON body otherwise. It then sends the request with OkHttp.
 * onPostExecute runs on the main thread and calls onActivityRequestResult with the flag from
 * hasError, the construction-time request code and the raw body.
 */
package com.evtedor.arosiring.WebManager;

import android.os.AsyncTask;
import android.util.Log;

import com.evtedor.arosiring.Activities.MyActivity;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// <Params,Progress,Result>
public class WebServiceManager extends AsyncTask<HashMap<String,String>,Void,String> {
    private static final String TAG = "WebServiceManager";
    private MyActivity myActivity;
    /**
     * This value is passed back unchanged, so the activity can match a reply to the call that
     * started it.
     */
    private int requestCode;
    private String type = "";

    public WebServiceManager(MyActivity myActivity, int requestCode, String type){
        this.myActivity = myActivity;
        this.requestCode = requestCode;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {

    }

    // params[0] holds the url under the "url" key, the rest are request parameters
    @Override
    protected String doInBackground(HashMap<String, String>... params) {
        String url = params[0].get("url");
        String body = "";
        // The url entry is removed before the body is built, so it is never sent as a parameter;
        // this also changes the caller's map.
        params[0].remove("url");
        if (type.equals("get"))
            url = WebUtils.makeBody(params[0], url, type);
        else
            body = WebUtils.makeBody(params[0], url, type);
        return sendHttpRequest(url, body, type);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try{
            // Any exception thrown by the activity's handler is caught and logged here, so it does
            // not propagate out of the main-thread callback.
            myActivity.onActivityRequestResult(hasError(result), requestCode, result);
        }catch (Exception e){
            Log.e(TAG,e.getMessage() + "");
        }
    }

    private String sendHttpRequest(String url, String body, String type){
        OkHttpClient client;
        String res = "";
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .build();

            MediaType JSON = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(JSON, body);

            Request.Builder builder;
            builder = new Request.Builder()
                    .url(url)
                    .addHeader("Connection", "close")
                    .addHeader("content-type", "application/json");
            // An unknown type string leaves flag at -1, so no method call is made and OkHttp's
            // builder default of GET applies.
            int flag = -1;
            switch (type){
                case "get":
                    flag = 0;
                    break;
                case "post":
                    flag = 1;
                    break;
                case "put":
                    flag = 2;
                    break;
                case "delete":
                    flag = 3;
                    break;
            }
            switch (flag) {
                case 0:
                    builder.get();
                    break;
                case 1:
                    builder.post(requestBody);
                    break;
                case 2:
                    builder.put(requestBody);
                    break;
                case 3:
                    builder.delete(requestBody);
                    break;
            }

            Request request = builder.build();
            Response response = client.newCall(request).execute();
            // Any failure, such as a 30-second timeout or an unreachable host, is logged and
            // leaves res as the empty string.
            res = response.body().string();
        }catch (Exception e){
            Log.e(TAG, e.getMessage() + "");
        }
        return res;
    }

    private boolean hasError(String result){
        boolean res = false;
        try{
            // A null result throws here, is logged and yields false; any non-empty string yields
            // true.
            if (!result.equals(""))
                res = true;
        }catch (Exception e){
            Log.e(TAG, e.getMessage() + "");
        }
        return res;
    }
}
