/*
 * Sends form-encoded POST requests through OkHttp, with each call passed through Firebase
 * Performance so it is measured. postAsync queues the call and reports through HttpCallback on an
 * OkHttp background thread, while postSync blocks the caller and returns the body text.
 */
package app.invoice2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class HttpRequests {

    public static void postAsync(String url, HashMap<String, String> params, HttpCallback callback) {
        try {
            // client with timeouts of 60, 10 and 30 seconds
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // Create form body
            FormBody.Builder formBuilder = new FormBody.Builder();
            // HashMap iteration order is unspecified, so the order of fields in the body is not
            // fixed.
            for (String key : params.keySet()) {
                formBuilder.add(key, params.get(key));
            }
            FormBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Call call = okHttpClient.newCall(request);
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // onSuccess fires for any HTTP response, including 4xx and 5xx, so callers
                    // must check responseCode themselves.
                    String responseBody = response.body().string();
                    if (callback != null) {
                        callback.onSuccess(response.code(), responseBody);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        // Transport failures such as timeouts or refused connections arrive here
                        // and are reported with code -1 and the exception message.
                        callback.onFailure(-1, e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Errors raised while building the request, such as a malformed URL or a null params
            // map, land here and are also reported as -1.
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(-1, e.getMessage());
            }
        }
    }

    /**
     * Blocks the calling thread until the response arrives, using OkHttp's default timeouts;
     * params must be non-null. An IOException yields an empty string, so an empty result can mean
     * either failure or an empty body.
     */
    public static String postSync(String url, HashMap<String, String> params) {
        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String key : params.keySet()) {
            formBuilder.add(key, params.get(key));
        }
        FormBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        String responseBody = "";
        try {
            Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            responseBody = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    /**
     * responseCode carries the HTTP status on success and -1 on every failure path.
     */
    public interface HttpCallback {
        void onSuccess(int responseCode, String responseBody);

        void onFailure(int responseCode, String errorMessage);
    }
}
