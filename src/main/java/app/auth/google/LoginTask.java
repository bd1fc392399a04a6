/*
 * Checks a sign-in token with a server on a background thread. doInBackground POSTs a form with
 * auth_token and app_id and, on an HTTP success, stores the JSON fields id and userId.
 * onPostExecute runs on the main thread: it closes the optional dialog from onPreExecute, then
 * calls either onLoginSuccess with the stored ids or onLoginFailure together with a toast.
 */
package app.auth.google;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.prefs.AppHelper;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * execute must be given exactly these parameters in order: URL, auth token, app id.
 */
public class LoginTask extends AsyncTask<String, Void, Boolean> {

    public Context context = null;
    /**
     * These fields are written on the worker thread and read in onPostExecute; they stay empty
     * unless the login succeeds.
     */
    public String authId = "";
    public String userId = "";

    public ProgressDialog progressDialog;
    public LoginListener listener = null;
    public boolean showProgress;

    public interface LoginListener {
        void onLoginSuccess(String id_, String userId_);
        void onLoginFailure(String msg_);
    }

    public LoginTask(Context context_, LoginListener cb_, Boolean showProgress_) {
        context = context_;
        listener = cb_;
        showProgress = showProgress_;
    }

    @Override
    public Boolean doInBackground(String... params_) {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();

            // With fewer than three parameters, the index exception is caught below and the result
            // is false.
            String url_ = params_[0];
            String authToken = params_[1];
            String appId_ = params_[2];

            FormBody formBody = new FormBody.Builder()
                    .add("auth_token", authToken)
                    .add("app_id", appId_)
                    .build();

            Request request = new Request.Builder()
                    .url(url_)
                    .post(formBody)
                    .build();
            // The FirebasePerfOkHttpClient wrapper runs the call synchronously and records it for
            // performance monitoring.
            Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));

            // isSuccessful means a 2xx status. A missing "id" or "userId" key throws a
            // JSONException, which the catch turns into false.
            if (response.isSuccessful()) {
                String json = response.body().string();
                JSONObject jo = new JSONObject(json);
                authId = jo.getString("id");
                userId = jo.getString("userId");
                return true;
            }
            // string() closes the body of a success; any other reply is closed here.
            response.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onPostExecute(Boolean result_) {
        try {
            // The dialog is null when showProgress was false.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            progressDialog = null;
        }

        // On failure the toast is shown whether or not a listener is set.
        if(result_) {
            if(listener!=null) listener.onLoginSuccess(authId, userId);
        }
        else {
            if(listener!=null) listener.onLoginFailure("Fail");
            AppHelper.showToast(context, "Login fail !");
        }

        super.onPostExecute(result_);
    }

    @Override
    public void onPreExecute() {
        // The dialog is indeterminate, and ProgressDialog.show also makes it cancelable.
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, "", "登入驗證中...", true);
        }

        super.onPreExecute();
    }
}
