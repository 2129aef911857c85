/*
 * Stand-in for the OkHttpUtils library, which no registry here serves: only the members that the
 * app calls. The download itself is done by okhttp3.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static OkHttpClient client = new OkHttpClient();

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** A GET of one URL; the callback is called on the main thread. */
    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public GetBuilder build() {
            return this;
        }

        public void execute(final FileCallBack callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            // No onBefore or onAfter calls are made here, whereas the library also calls both on
            // the main thread around a request.
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        final File file = callback.saveFile(response);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(file, 0);
                            }
                        });
                    } catch (IOException e) {
                        onFailure(call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
