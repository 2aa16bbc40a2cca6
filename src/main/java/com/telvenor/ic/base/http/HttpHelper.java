/*
 * Blocking helpers that send signed GET and form POST requests with Apache HttpClient and return
 * the response body as text, or null on any failure. Each call builds a fresh client with the
 * shared pool, connect and read timeouts. It then adds headers for the app name, the cached app
 * version, a fixed user name and a lowercase signature token, and reads the body line by line. For
 * POST the token signs the URL-encoded form body plus a fixed salt. For GET it signs the salt
 * alone, so the token does not depend on the URL.
 */
package com.telvenor.ic.base.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.util.SignUtil;
import com.telvenor.ic.base.util.TagUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * http请求上传和下载工具
 */
public class HttpHelper {

    private static String tag = TagUtils.buildTag(HttpHelper.class);
    /**
     * Milliseconds to wait for a connection from the client's pool; the next two are the TCP
     * connect and socket read timeouts, also in milliseconds.
     */
    private static int connManagerTimeout = 10000;
    private static int connectTimeout = 30000;
    private static int soTimeout = 30000;

    /**
     * Filled lazily by getAppVersion and reused for the rest of the process.
     */
    private static String appVersion;

    public static String postForm(Context context, List<NameValuePair> params,String url) {
        BufferedReader in = null;
        String result = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // 从连接池获取连接的超时
            ConnManagerParams.setTimeout(httpParams, connManagerTimeout);
            // 连接超时和读取超时
            HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
            HttpPost post = new HttpPost(url);
            // Pairs are URL-encoded as UTF-8; for example a=1 and b=x y become a=1&b=x+y.
            UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(params, "utf-8");
            // The encoded body is read once for signing and then set as the request entity, so the
            // signed text matches the form that is sent; readStream joins lines without
            // separators.
            String input = readStream(encodedFormEntity.getContent()) + "YOUR_SIGN_SALT";
            String token = SignUtil.sign(input);
            post.addHeader("X-TELVENOR-APPNAME", context.getString(R.string.AppName));
            post.addHeader("X-TELVENOR-APPVERSION", getAppVersion(context));
            post.addHeader("X-TELVENOR-USERNAME", "appuser");
            // The token is lower-cased before sending, so the header value does not depend on the
            // letter case SignUtil returns.
            post.addHeader("X-TELVENOR-PASSWORD", token.toLowerCase());
            post.setEntity(encodedFormEntity);
            HttpResponse httpResponse = httpClient.execute(post);
            in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Every line gets the platform line separator appended, so the result ends with one
            // even when the body did not.
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            result = sb.toString();
        } catch (ConnectTimeoutException e) {
            // 超时返回 null
        } catch (Exception e) {
            // 出错返回 null
        } finally {
            // Closing the reader also closes the response stream; a failure to close is ignored
            // because the result is already set.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public static String get(Context context, String url) {
        String ret = null;
        HttpClient httpClient;
        HttpResponse response;
        BufferedReader br = null;
        try {
            httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            ConnManagerParams.setTimeout(params, connManagerTimeout);
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, soTimeout);
            // A GET has no body, so only the salt is signed and every GET carries the same token.
            String token = SignUtil.sign( "YOUR_SIGN_SALT");

            HttpGet get = new HttpGet(url);
            get.addHeader("X-TELVENOR-APPNAME", context.getString(R.string.AppName));
            get.addHeader("X-TELVENOR-APPVERSION", getAppVersion(context));
            get.addHeader("X-TELVENOR-USERNAME", "appuser");
            get.addHeader("X-TELVENOR-PASSWORD", token.toLowerCase());

            response = httpClient.execute(get);
            br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = br.readLine()) != null) {
                sb.append(line + NL);
            }
            ret = sb.toString();
        } catch (ConnectTimeoutException e) {
            // 超时返回 null
        } catch (Exception e) {
            // 出错返回 null
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        // 服务端出错页面按失败处理
        if (ret != null && ret.contains("报歉，由于程序问题导致出错，请联系示例网")) {
            // A response holding the server's error-page text becomes null, the same result as a
            // network failure.
            ret = null;
        }

        return ret;
    }

    private static String getAppVersion(Context context) {
        // If the version is still empty the package lookup runs; when the lookup fails, the field
        // stays unset and is tried again on the next call.
        if (TextUtils.isEmpty(appVersion)) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return appVersion;
    }

    /**
     * Reads the stream into one string with line breaks removed and closes it afterwards; on an IO
     * error it returns whatever was read before the failure.
     */
    private static String readStream(InputStream is) {
        InputStreamReader isr = null;
        BufferedReader in = null;
        StringBuffer buffer = new StringBuffer();
        try {
            isr = new InputStreamReader(is);
            in = new BufferedReader(isr);
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (IOException e) {
            // 读取出错时返回已读到的内容
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return buffer.toString();
    }

}
