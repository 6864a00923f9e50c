/*
 * Keeps an ordered list of API hosts for one configured domain. Index 0 is always that domain, and
 * the list and current index are persisted in the "fallback" preferences. nextDomain downloads a
 * host list from fixed fallback files, advances the index and saves both. replaceUrl puts the
 * current host into "{cdomain}" and, off the configured domain, adds the brand as forcedproject,
 * looking the brand up first if it is unknown.
 */
package com.renlalin.vpnsdk.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FallbackManager {
    /**
     * Index into domains; it is saved together with the list, so the two stay consistent across
     * restarts.
     */
    private int currentDomain;
    /**
     * Brand name: the text before the fixed suffix, or null until requestProjectName finds it.
     */
    private String subdomain;
    private final String apiDomain;
    private final Context ctx;
    private ArrayList<String> domains;

    public FallbackManager(Context ctx, String apiDomain) {
        this.apiDomain = apiDomain;
        this.ctx = ctx;
        if(apiDomain.contains(".vpngn.com"))
            this.subdomain = apiDomain.replace(".vpngn.com", "");
        else
            this.subdomain = null;
        domains = new ArrayList<>();
        SharedPreferences prefs = ctx.getSharedPreferences("fallback", Context.MODE_PRIVATE);
        // Keys replace dots with "__", so "api.example.com" stores under
        // "domains_api__example__com" as one ";"-joined string.
        String storedDomains = prefs.getString("domains_" + apiDomain.replace(".", "__"), null);
        currentDomain = prefs.getInt("current_domain_"+apiDomain.replace(".", "__"), 0);
        if (storedDomains == null)
            domains.add(apiDomain);
        else
            domains.addAll(Arrays.asList(storedDomains.split(";")));
    }

    /**
     * Tries brand-specific files first when the brand is known, then the shared file, each on two
     * hosts.
     */
    private String[] getFallbackUrls() {
        if (subdomain == null) {
            return new String[] {
                    "https://s3.amazonaws.com/renlalin/vpngn.json",
                    "https://storage.googleapis.com/renlalin/vpngn.json"
            };
        }
        return new String[] {
                "https://s3.amazonaws.com/renlalin/" + subdomain + ".json",
                "https://storage.googleapis.com/renlalin/" + subdomain + ".json",
                "https://s3.amazonaws.com/renlalin/vpngn.json",
                "https://storage.googleapis.com/renlalin/vpngn.json"
        };
    }

    /**
     * Takes the first fallback URL whose body is a JSON object with an "api" array. It rebuilds
     * the list as the configured domain followed by those hosts, and advances the index with
     * wrap-around. For example, with 2 hosts loaded the size is 3, and index 2 wraps to 0. A
     * failed download or a missing array moves on to the next URL.
     */
    public boolean nextDomain() {
        // A bare client with no interceptors, so these downloads skip the placeholder rewriting.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        boolean loaded = false;
        for (String path: getFallbackUrls()) {
            Request request = new Request.Builder().url(path).build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.body() != null && response.isSuccessful()) {
                    String responseStr = response.body().string();
                    JSONArray apis = new JSONObject(responseStr).getJSONArray("api");
                    domains = new ArrayList<>();
                    domains.add(apiDomain);
                    for (int i=0; i<apis.length(); i++)
                        domains.add(apis.getString(i));
                    SharedPreferences prefs = ctx.getSharedPreferences("fallback", Context.MODE_PRIVATE);
                    currentDomain++;
                    if(currentDomain >= domains.size())
                        currentDomain=0;
                    StringBuilder toStore = new StringBuilder();
                    for (int i=0; i<domains.size(); i++) {
                        if (i != 0)
                            toStore.append(";");
                        toStore.append(domains.get(i));
                    }
                    // apply writes in the background, and the in-memory list is already updated.
                    prefs.edit().putString("domains_" + apiDomain.replace(".", "__"), toStore.toString())
                            .putInt("current_domain_" + apiDomain.replace(".", "__"), currentDomain)
                            .apply();
                    loaded = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }

    /**
     * Only the URL changes; method, headers and body are carried over.
     */
    public Request makeRequest(Request request) {
        String url = replaceUrl(request.url().toString());
        return request.newBuilder().url(url).build();
    }

    public String getCurrentDomain() {
        return domains.get(currentDomain);
    }

    /**
     * On success, the brand is set, so later replaceUrl calls skip the lookup and getFallbackUrls
     * also tries the brand files.
     */
    private boolean requestProjectName() {
        String url = "https://" + getCurrentDomain() + "/api/public/getproject";
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder()
                        .add("dom", apiDomain)
                        .build())
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.body() != null && response.isSuccessful()) {
                String responseStr = response.body().string();
                JSONObject obj = new JSONObject(responseStr);
                this.subdomain = obj.getString("vpn_brand");
                return true;
            }
        } catch (IOException | JSONException e) {
            return false;
        }
        return false;
    }

    public String replaceUrl(String url) {
        // Runs at most five lookups, advancing the index after each of the first four failures;
        // for example, with 3 hosts starting at index 1, it tries hosts 1, 2, 0, 1, 2. Landing on
        // index 0 means no forcedproject parameter is added.
        if(currentDomain > 0 && subdomain == null) {
            int tries = 4;
            while (!requestProjectName()) {
                if(tries <= 0)
                    break;
                currentDomain++;
                if(currentDomain == domains.size()) {
                    currentDomain = 0;
                }
                tries--;
            }
        }

        // A URL without "{cdomain}" keeps its host.
        String res = url.replace("{cdomain}", getCurrentDomain());

        Uri.Builder uri = Uri.parse(res).buildUpon();

        // Fallback hosts serve many brands, so the original one is named explicitly; on the
        // configured domain, or while no lookup has found the brand, no parameter is added.
        if (currentDomain > 0 && subdomain != null)
            uri.appendQueryParameter("forcedproject", subdomain);

        return uri.toString();
    }
}
