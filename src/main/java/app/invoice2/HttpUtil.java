package app.invoice2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import j.a0;
import j.b0;
import j.e_2;
import j.q;
import j.v;
import j.w;
import j.x;
import j.z;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import money.com.cwinvoice.MyApplication;

import org.json.JSONObject;

/**
 * Blocking helpers, so call them off the main thread. On success they return the response body. On
 * any exception they return "0," followed by the message, or "0,null" if there is none.
 */
public class HttpUtil {

    public static String httpGet(String url) {
        // A fresh client is built from MyApplication.b() on every call.
        x mOkHttpClient = createClient();

        StringBuffer stringBuffer = new StringBuffer();
        try {
            z request = new z.a_2().h(url).a();
            e_2 call = mOkHttpClient.b(request);
            b0 response = FirebasePerfOkHttpClient.execute(call);
            String result = response.a().h();
            stringBuffer.append(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures come back as text, never thrown, so callers must check for the "0," prefix.
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }
        return stringBuffer.toString();
    }

    public static x createClient() {
        x.b_2 builder = MyApplication.b();

        x client = builder.a();


        return client;
    }

    public static String postMultipart(String url, HashMap<String, String> fields, File imageFile) {
        StringBuffer stringBuffer = new StringBuffer();
        try {

            x okHttpClient = createClient();

            w.a_2 builder = new w.a_2()
                    .e(w.e);

            // The image always goes first, under the field name "pic1" with the file name
            // "pic1.jpg", whatever the real file is called.
            builder.b("pic1", "pic1.jpg", a0.c(v.d("image/jpg"), imageFile));
            // HashMap iteration order is undefined, so the order of fields in the body is not
            // fixed.
            Iterator<String> keyIterator = fields.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String val = fields.get(key);
                builder.a(key, val);

            }

            w requestBody = builder.d();

            z request = new z.a_2()
                    .h(url)
                    .f(requestBody)
                    .a();

            e_2 call = okHttpClient.b(request);
            b0 response = FirebasePerfOkHttpClient.execute(call);
            String result = response.a().h();
            stringBuffer.append(result);

        } catch (Exception e) {
            e.printStackTrace();
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }

        return stringBuffer.toString();
    }

    /**
     * postFormFields builds exactly the same request, so changes here should also be made there.
     */
    public static String postForm(String url, HashMap<String, String> fields) {
        StringBuffer stringBuffer = new StringBuffer();
        try {

            x okHttpClient = createClient();
            q.a_2 builder = new q.a_2();
            Iterator<String> keyIterator = fields.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String val = fields.get(key);
                builder.a(key, val);

            }

            q requestBody = builder.b();
            z request = new z.a_2()
                    .h(url)
                    .f(requestBody)
                    .a();

            e_2 call = okHttpClient.b(request);
            b0 response = FirebasePerfOkHttpClient.execute(call);
            String result = response.a().h();
            stringBuffer.append(result);

        } catch (Exception e) {
            e.printStackTrace();
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }
        return stringBuffer.toString();
    }

    public static String postFormFields(String url, HashMap<String, String> fields) {
        StringBuffer stringBuffer = new StringBuffer();
        try {

            x okHttpClient = createClient();
            q.a_2 builder = new q.a_2();

            Iterator<String> keyIterator = fields.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String val = fields.get(key);
                builder.a(key, val);
            }

            q requestBody = builder.b();

            z request = new z.a_2()
                    .h(url)
                    .f(requestBody)
                    .a();


            e_2 call = okHttpClient.b(request);
            b0 response = FirebasePerfOkHttpClient.execute(call);
            String result = response.a().h();
            stringBuffer.append(result);

        } catch (Exception e) {
            e.printStackTrace();
            stringBuffer.append("0,");
            stringBuffer.append(e.getMessage());
        }

        return stringBuffer.toString();
    }

    public interface JsonCallback {
        void onResult(boolean isSuccess, JSONObject result);
    }
}
