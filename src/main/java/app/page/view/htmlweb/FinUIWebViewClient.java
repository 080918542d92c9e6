package app.page.view.htmlweb;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class FinUIWebViewClient extends WebViewClient {

    public final AppConfig appConfig;

    /**
     * Receiver of page events; null makes every forward a no-op.
     */
    public final PageEventListener listener;

    public FinUIWebViewClient(AppConfig appConfig, PageEventListener listener) {
        this.appConfig = appConfig;
        this.listener = listener;
    }

    public final WebResourceResponse resolveFinFileResponse(Context context, String url) {
        WebResourceResponse response = null;
        if (!TextUtils.isEmpty(url) && url.startsWith("finfile://")) {
            FinAppTrace.d("FinUIWebViewClient", "interceptResource mAppConfig=" + appConfig + " url=" + url);
            File imgFile = new File(appConfig.getFinFileAbsolutePath(context, url));
            if (imgFile.exists() || imgFile.isFile()) {
                try {
                    // The open stream is handed to the WebView inside the response.
                    response = new WebResourceResponse("image/*", "UTF-8",
                            new FileInputStream(imgFile));
                    // Headers let any origin read the file and send Content-Type; they are
                    // attached only from Lollipop, where setResponseHeaders exists.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Access-Control-Allow-Origin", "*");
                    headers.put("Access-Control-Allow-Headers", "Content-Type");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        response.setResponseHeaders(headers);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                FinAppTrace.e("file is not exists:" + imgFile.getAbsolutePath());
            }
        }
        return response;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (listener != null) {
            listener.onVisitedHistoryUpdated(view, url, isReload);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageFinished2(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (listener != null) {
            listener.onPageStarted2(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (listener != null) {
            // This older callback carries no request, so the error is reported as main frame with
            // the given description.
            listener.onResourceError(view, failingUrl, true, description);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        FinAppTrace.d("FinUIWebViewClient", "shouldInterceptRequest request url : " + url);
        WebResourceResponse response = resolveFinFileResponse(view.getContext(), url);
        return response == null ? super.shouldInterceptRequest(view, request) : response;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The newer callback passes the request's own frame flag and no description text.
            listener.onResourceError(view, request.getUrl().toString(), request.isForMainFrame(), null);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        FinAppTrace.d("FinUIWebViewClient", "shouldInterceptRequest url : " + url);
        WebResourceResponse response = resolveFinFileResponse(view.getContext(), url);
        return response == null ? super.shouldInterceptRequest(view, url) : response;
    }

    /**
     * The callbacks named with a 2 run after the superclass has handled the event.
     */
    public interface PageEventListener {
        void onPageStarted2(WebView view, String url);
        void onVisitedHistoryUpdated(WebView view, String url, boolean isReload);
        void onResourceError(WebView view, String url, boolean isForMainFrame, String description);
        void onPageFinished2(WebView view, String url);
    }
}
