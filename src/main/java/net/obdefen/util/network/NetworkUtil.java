package net.obdefen.util.network;

import java.util.List;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * One GET request to the game's server: the url (which ends in "?") followed by the UTF-8 encoded
 * parameters, sent with the header the game's own requests carry. getData() gives the body of a
 * 200 answer, and null after any failure. One caller runs it on the main thread, so the
 * timeouts are short.
 */
public class NetworkUtil {
    private static final int TIMEOUT_MILLIS = 3000;

    private String data;

    public void doGetHttp(String url, List<NameValuePair> params) {
        data = null;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build();
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            HttpGet httpGet = new HttpGet(url + URLEncodedUtils.format(params, "UTF-8"));
            httpGet.setHeader("ClientName", "myojiAndroid");
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    data = EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            }
        } catch (Exception e) {
            data = null;
        }
    }

    public String getData() {
        return data;
    }
}
