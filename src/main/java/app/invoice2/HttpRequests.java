package app.invoice2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import j.b0;
import j.e_2;
import j.f_2;
import j.q;
import j.x;
import j.z;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class HttpRequests {

    /**
     * Null callbacks are allowed. Every failure, whether thrown while building the request or
     * reported by the call, reaches onFailure with code -1.
     */
    public static void postAsync(String url, HashMap<String, String> params, HttpCallback callback) {
        try {
            // client with timeouts of 60, 10 and 30 seconds
            x okHttpClient = new x.b_2()
                    .c(60, TimeUnit.SECONDS)
                    .g(10, TimeUnit.SECONDS)
                    .e(30, TimeUnit.SECONDS)
                    .a();

            // Create form body
            q.a_2 formBuilder = new q.a_2();
            for (String key : params.keySet()) {
                formBuilder.a(key, params.get(key));
            }
            q formBody = formBuilder.b();

            z request = new z.a_2()
                    .h(url)
                    .f(formBody)
                    .a();

            e_2 call = okHttpClient.b(request);
            FirebasePerfOkHttpClient.enqueue(call, new f_2() {
                @Override
                public void a(e_2 call, b0 response) throws IOException {
                    String responseBody = response.a().h();
                    if (callback != null) {
                        // This fires for any response that arrives.
                        callback.onSuccess(response.d(), responseBody);
                    }
                }

                @Override
                public void b(e_2 call, IOException e) {
                    if (callback != null) {
                        callback.onFailure(-1, e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(-1, e.getMessage());
            }
        }
    }

    /**
     * Building the request sits outside the try, so a null params throws to the caller. Only an
     * IOException from the call is swallowed, and the result is then "".
     */
    public static String postSync(String url, HashMap<String, String> params) {
        x okHttpClient = new x();
        q.a_2 formBuilder = new q.a_2();
        for (String key : params.keySet()) {
            formBuilder.a(key, params.get(key));
        }
        q formBody = formBuilder.b();

        z request = new z.a_2()
                .h(url)
                .f(formBody)
                .a();
        String responseBody = "";
        try {
            b0 response = FirebasePerfOkHttpClient.execute(okHttpClient.b(request));
            responseBody = response.a().h();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    public interface HttpCallback {
        void onSuccess(int responseCode, String responseBody);

        void onFailure(int responseCode, String errorMessage);
    }
}
