/*
 * Sends every API call through one shared Retrofit client whose base URL holds the host
 * placeholder "{cdomain}". RetryInterceptor rewrites each request through FallbackManager to the
 * current host. When a call fails, it asks FallbackManager to load a fresh host list and move on.
 * EscapeInterceptor runs innermost: it unwraps bodies that arrive as one quoted, escaped string,
 * and turns any failure into a synthetic 999 response, which RetryInterceptor treats as failure.
 * All state is static, and setApiDomain must run before any request, or RetryInterceptor throws.
 */
package com.renlalin.vpnsdk.rest;

import android.content.Context;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Built lazily by getRetrofitClient and cleared by both setters, so the next getApiInterface
     * picks up new settings.
     */
    private static Retrofit retrofit = null;

    /**
     * Null until setApiDomain runs; getUrl needs it set.
     */
    private static FallbackManager fallbackManager = null;

    private static boolean logging = false;

    public static void setLogging(boolean enabled) {
        logging = enabled;
        // Dropping the cached Retrofit makes the next getApiInterface build a client with the new
        // logging level.
        retrofit = null;
    }

    /**
     * With limit -1, split keeps trailing empty pieces: "example.com" gives 2 parts and becomes
     * "client-api.example.com", while "api.example.com" or "example.com." gives 3 parts and is
     * used unchanged.
     */
    public static void setApiDomain(Context ctx, String domain) {
        // A bare two-part domain gets the "client-api." prefix
        if (domain.split("\\.", -1).length == 2)
            fallbackManager = new FallbackManager(ctx, "client-api." + domain);
        else
            fallbackManager = new FallbackManager(ctx, domain);
        retrofit = null;
    }

    /**
     * Each call builds a new client, so logging changes only reach clients built afterwards.
     */
    public static OkHttpClient getHttpClient() {

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();

        if (logging) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }

        // Application interceptors run in the order added, so each of RetryInterceptor's attempts
        // passes through logging and then EscapeInterceptor. A failure therefore reaches
        // RetryInterceptor as a 999 response rather than an exception. OkHttp's own connection
        // retries still happen beneath all three.
        return new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(new EscapeInterceptor())
                .connectTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Relative endpoint paths resolve against this base, so each request URL carries the
     * "{cdomain}" host until RetryInterceptor replaces it.
     */
    private static Retrofit getRetrofitClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://{cdomain}/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getHttpClient())
                    .build();
        }
        return retrofit;
    }

    public static ApiInterface getApiInterface() {
        return getRetrofitClient().create(ApiInterface.class);
    }

    /**
     * Lets callers that build URLs outside Retrofit get the same host substitution and query
     * parameter.
     */
    public static String getUrl(String url) {
        return fallbackManager.replaceUrl(url);
    }

    /**
     * Code 999 lies outside the standard HTTP status range, so it can serve as an in-band failure
     * marker; the "{}" body keeps the Gson converter from failing on an empty body.
     */
    private static Response failedResponse(Request request) {
        return new okhttp3.Response.Builder().request(request).protocol(Protocol.HTTP_1_1).message("").body(
                ResponseBody.create("{}", MediaType.parse("application/json"))
        ).code(999).build();
    }

    static final class RetryInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            if (fallbackManager == null)
                throw new IOException("API domain is invalid");

            // Allows up to five rewritten attempts, 4 down to 0. A 999 response or an exception
            // loads the next host, and a failed list load sets retries to -1 to end the loop. A
            // normal response is returned, even one with an HTTP error status such as 500.
            for (int retries = 4; retries >= 0; retries--) {
                try (Response response = chain.proceed(fallbackManager.makeRequest(request))) {
                    if (response.code() == 999) {
                        if(!fallbackManager.nextDomain()) {
                            retries = -1;
                        }
                    } else {
                        // Real-Url names the host that answered, so callers can tell which
                        // fallback served the call.
                        return response.newBuilder().header("Real-Url", fallbackManager.getCurrentDomain()).build();
                    }
                } catch (Exception e) {
                    if(!fallbackManager.nextDomain()) {
                        retries = -1;
                    }
                }
            }
            // The final attempt sends the request as received, without makeRequest.
            try (Response response = chain.proceed(request)) {
                return response.newBuilder().header("Real-Url", fallbackManager.getCurrentDomain()).build();
            } catch (IOException e) {
                throw new IOException("Request failed while using " + fallbackManager.getCurrentDomain());
            }
        }
    }
    final static class EscapeInterceptor implements Interceptor {
        public String unescapeJavaString(String st) {

            StringBuilder sb = new StringBuilder(st.length());

            for (int i = 0; i < st.length(); i++) {
                char ch = st.charAt(i);
                if (ch == '\\') {
                    // A lone backslash at the end is treated as an escaped backslash, so one
                    // backslash is appended.
                    char nextChar = (i == st.length() - 1) ? '\\' : st
                            .charAt(i + 1);
                    // Octal escape?
                    if (nextChar >= '0' && nextChar <= '7') {
                        // Octal digits are read greedily up to three with no upper bound, so \1234
                        // gives octal 123 ('S') followed by a literal '4'.
                        String code = "" + nextChar;
                        i++;
                        if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                && st.charAt(i + 1) <= '7') {
                            code += st.charAt(i + 1);
                            i++;
                            if ((i < st.length() - 1) && st.charAt(i + 1) >= '0'
                                    && st.charAt(i + 1) <= '7') {
                                code += st.charAt(i + 1);
                                i++;
                            }
                        }
                        sb.append((char) Integer.parseInt(code, 8));
                        continue;
                    }
                    switch (nextChar) {
                        case '\\':
                            ch = '\\';
                            break;
                        case 'b':
                            ch = '\b';
                            break;
                        case 'f':
                            ch = '\f';
                            break;
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case '\"':
                            ch = '\"';
                            break;
                        case '\'':
                            ch = '\'';
                            break;
                        // Hex Unicode: u????
                        case 'u':
                            // With fewer than four characters after the 'u', a literal 'u' is
                            // appended, the backslash is dropped, and the following characters are
                            // copied as plain text.
                            if (i >= st.length() - 5) {
                                ch = 'u';
                                break;
                            }
                            // Non-hex digits throw NumberFormatException, which intercept catches
                            // and turns into a 999 response.
                            int code = Integer.parseInt(
                                    "" + st.charAt(i + 2) + st.charAt(i + 3)
                                            + st.charAt(i + 4) + st.charAt(i + 5), 16);
                            sb.append(Character.toChars(code));
                            // Skips the 'u' and its four digits; continue bypasses the i++ below,
                            // because the loop's own increment finishes the skip.
                            i += 5;
                            continue;
                        // Any other escaped character, such as JSON's "\/", stands for itself.
                        default:
                            ch = nextChar;
                            break;
                    }
                    i++;
                }
                sb.append(ch);
            }
            return sb.toString();
        }

        /**
         * Only a body that starts and ends with a double quote, such as "{\"ok\":true}" with its
         * outer quotes, is unescaped and stripped, giving {"ok":true}. A body of a single quote
         * character makes substring throw, which also ends in a 999 response.
         */
        String transformBody(String body)  {
            if (body != null) {
                if (body.startsWith("\"") && body.endsWith("\"")) {
                    String unescapeString = unescapeJavaString(body);
                    return unescapeString.substring(1, unescapeString.length() - 1);
                }
            }
            return body;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) {
            okhttp3.Request request = chain.request();
            try {
                // string() reads the whole body into memory, so streamed endpoints are buffered
                // here too. The rebuilt body keeps the original content type, and any failure in
                // proceeding, reading or unescaping returns failedResponse instead of throwing.
                try (okhttp3.Response response = chain.proceed(request)) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            String transformed = transformBody(responseBody.string());

                            ResponseBody body = ResponseBody.Companion.create(transformed, responseBody.contentType());

                            return response.newBuilder()
                                    .body(body)
                                    .build();
                        }
                        return response;
                }
            } catch (Exception e) {
                return failedResponse(request);
            }
        }
    }
}
