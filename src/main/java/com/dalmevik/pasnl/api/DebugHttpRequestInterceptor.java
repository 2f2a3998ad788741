/*
 * Spring REST client interceptor that logs each request and its response. It logs the URI, method
 * and every header to logcat at verbose level, then passes the call on unchanged. It also appends
 * a timestamped line for the request and one for the response to the app-private file
 * requests.log. The response is returned as received, so the interceptor does not alter the
 * exchange.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class DebugHttpRequestInterceptor implements ClientHttpRequestInterceptor {
    private static final boolean RESPONSE_DEBUGGING_IS_WORKING = false;

    private final Context mContext;
    private SimpleDateFormat mDateFormat;

    public DebugHttpRequestInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        HttpHeaders headers = request.getHeaders();

        Log.v("pasnl", "Request URI: " + request.getURI());
        Log.v("pasnl", "Request method: " + request.getMethod().name());
        for (String key : headers.keySet()) {
            Log.v("pasnl", "Request header: \"" + key + ": " + headers.get(key) + "\"");
        }
        logRequest(request);
        ClientHttpResponse response = execution.execute(request, body);
        logResponse(response);
        return response;
    }

    /**
     * Opens requests.log in append mode on every call and writes one line, such as "<timestamp>
     * --> GET <uri>". An IOException is printed and swallowed, so logging never fails the request.
     */
    private synchronized void log(String message) {
        String buffer = getDateFormat().format(new Date()) + " " + message + "\n";
        try {
            FileOutputStream fos = mContext.openFileOutput("requests.log", Context.MODE_APPEND);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos));
            writer.write(buffer);
            writer.flush();
            writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the formatter on first use, with day-month-year and 24-hour time. It is called only
     * from the synchronized log method, so this shared SimpleDateFormat is not used by two threads
     * at once.
     */
    private SimpleDateFormat getDateFormat() {
        if (mDateFormat == null) {
            mDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        }
        return mDateFormat;
    }

    private synchronized void logRequest(HttpRequest request) {
        log("--> " + request.getMethod().name() + " " + request.getURI().toString());
    }

    /**
     * Reading the status can throw. Any exception here is printed and swallowed, so the caller
     * still gets the response.
     */
    public synchronized void logResponse(ClientHttpResponse response) {
        try {
            if (response == null) {
                log("<-- NULL response");

            } else {
                log("<-- " + response.getStatusCode() + " " + response.getStatusText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
