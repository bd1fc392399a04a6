/*
 * Runs blocking OkHttp requests (one GET, one multipart upload carrying an image, and form POSTs),
 * each on a client from createClient and passed through Firebase Performance. Every request method
 * returns the response body as text, or on any exception the string "0," followed by the exception
 * message, so callers tell outcomes apart by content rather than by catching. Since each call
 * blocks until the response arrives, these methods belong off Android's main thread.
 */
package app.invoice2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import money.com.cwinvoice.MyApplication;

import org.json.JSONObject;

public class HttpUtil {

    public static String httpGet(String url) {
        // A fresh client is built from MyApplication.getHttpClientBuilder() on every call.
        OkHttpClient mOkHttpClient = createClient();

        StringBuffer stringBuffer = new StringBuffer();
        try {
            Request request = new Request.Builder().url(url).build();
            Call call = mOkHttpClient.newCall(request);
            // Non-2xx responses are not treated as errors; their body is returned just like a
            // success.
            Response response = FirebasePerfOkHttpClient.execute(call);
            String result = response.body().string();
            stringBuffer.append(result);
        } catch (Exception e) {
            e.printStackTrace();
            // A null exception message appends the text "null", giving "0,null".
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }
        return stringBuffer.toString();
    }

    /**
     * Calls build() on whatever builder MyApplication.getHttpClientBuilder() returns, so timeouts,
     * interceptors and similar settings all come from that builder.
     */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = MyApplication.getHttpClientBuilder();

        OkHttpClient client = builder.build();


        return client;
    }

    public static String postMultipart(String url, HashMap<String, String> fields, File imageFile) {
        StringBuffer stringBuffer = new StringBuffer();
        try {

            OkHttpClient okHttpClient = createClient();

            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // The image part always goes first under field pic1 with file name pic1.jpg and type
            // image/jpg; the file is read while execute writes the request, so a missing or
            // unreadable file ends in the catch below.
            builder.addFormDataPart("pic1", "pic1.jpg", RequestBody.create(MediaType.parse("image/jpg"), imageFile));
            // Text fields follow the image in HashMap order, which is unspecified.
            Iterator<String> keyIterator = fields.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String val = fields.get(key);
                builder.addFormDataPart(key, val);

            }

            MultipartBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            Call call = okHttpClient.newCall(request);
            Response response = FirebasePerfOkHttpClient.execute(call);
            String result = response.body().string();
            stringBuffer.append(result);

        } catch (Exception e) {
            e.printStackTrace();
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }

        return stringBuffer.toString();
    }

    public static String postForm(String url, HashMap<String, String> fields) {
        StringBuffer stringBuffer = new StringBuffer();
        try {

            OkHttpClient okHttpClient = createClient();
            // Each entry becomes one URL-encoded field; a null fields map throws inside the try
            // and comes back as the "0," error string.
            FormBody.Builder builder = new FormBody.Builder();
            Iterator<String> keyIterator = fields.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String val = fields.get(key);
                builder.add(key, val);

            }

            FormBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            Call call = okHttpClient.newCall(request);
            Response response = FirebasePerfOkHttpClient.execute(call);
            String result = response.body().string();
            stringBuffer.append(result);

        } catch (Exception e) {
            e.printStackTrace();
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }
        return stringBuffer.toString();
    }

    /**
     * Builds and sends the same form POST as postForm and returns the same body or error string.
     */
    public static String postFormFields(String url, HashMap<String, String> fields) {
        StringBuffer stringBuffer = new StringBuffer();
        try {

            OkHttpClient okHttpClient = createClient();
            FormBody.Builder builder = new FormBody.Builder();

            Iterator<String> keyIterator = fields.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String val = fields.get(key);
                builder.add(key, val);
            }

            FormBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();


            Call call = okHttpClient.newCall(request);
            Response response = FirebasePerfOkHttpClient.execute(call);
            String result = response.body().string();
            stringBuffer.append(result);

        } catch (Exception e) {
            e.printStackTrace();
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }

        return stringBuffer.toString();
    }

    /**
     * Carries a success flag and a JSON object for callers that receive results asynchronously.
     */
    public interface JsonCallback {
        void onResult(boolean isSuccess, JSONObject result);
    }
}
