/*
 * Shows a toast overlay configured by a JSON string. showToast parses the title, icon, image,
 * duration and mask, then lets setImage pick a drawable, a spinner or a loaded picture, and
 * applyLayoutSize resize the box. Unless it is a loading toast, it queues hideRunnable on the
 * handler so the view goes GONE after the duration. hide, a new showToast and detachment from the
 * window each cancel that pending hide. Images from a path or URL load asynchronously and reach
 * the ImageView through ToastImageRunnable.
 */
package app.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.applet.load.FinAppState;
import app.image.BitmapLoadCallback;
import app.image.ImageLoader;
import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppTrace;

import org.json.JSONObject;

public class ToastView extends LinearLayout {

    public LinearLayout toastLayout;
    public ImageView toastImage;
    public ProgressBar loadingView;
    public TextView toastText;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this view. hideRunnable runs on that thread.
     */
    public Handler handler;
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public ToastView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);

        inflate(context, R.layout.fin_applet_toast_view, this);
        toastLayout = (LinearLayout) findViewById(R.id.toast_layout);
        toastImage = (ImageView) findViewById(R.id.toast_image);
        loadingView = (ProgressBar) findViewById(R.id.toast_loading);
        toastText = (TextView) findViewById(R.id.toast_text);

        handler = new Handler();
    }

    /**
     * Decides what sits above the text. Empty or "none" shows nothing and lets the box wrap its
     * content. "success" and "error" show bundled drawables, and "loading" shows the spinner. Any
     * other value is treated as an image location.
     */
    private void setImage(String image) {
        if (TextUtils.isEmpty(image)) {
            loadingView.setVisibility(View.GONE);
            toastImage.setVisibility(View.GONE);
            applyLayoutSize(false);
        } else if ("success".equals(image)) {
            loadingView.setVisibility(View.GONE);
            toastImage.setVisibility(View.VISIBLE);
            toastImage.setImageResource(R.drawable.fin_applet_toast_success);
            applyLayoutSize(true);
        } else if ("error".equals(image)) {
            loadingView.setVisibility(View.GONE);
            toastImage.setVisibility(View.VISIBLE);
            toastImage.setImageResource(R.drawable.finapplet_public_toast_error);
            applyLayoutSize(true);
        } else if ("loading".equals(image)) {
            loadingView.setVisibility(View.VISIBLE);
            toastImage.setVisibility(View.GONE);
            applyLayoutSize(true);
        } else if ("none".equals(image)) {
            loadingView.setVisibility(View.GONE);
            toastImage.setVisibility(View.GONE);
            applyLayoutSize(false);
        } else {
            loadingView.setVisibility(View.GONE);
            toastImage.setVisibility(View.VISIBLE);
            String imageUrl;
            // A value starting with "http" (which covers https) is used as given. Anything else is
            // treated as relative, so "img/a.png" becomes the mini app source path followed by
            // "img/a.png".
            if (image.startsWith("http")) {
                imageUrl = image;
            } else {
                imageUrl = FinAppState.appConfig.getMiniAppSourcePath(getContext()) + image;
            }
            ImageLoader.Companion.with(getContext()).load(imageUrl, new BitmapLoadCallback() {
                @Override
                public void onLoadSuccess(Bitmap image) {
                    Bitmap bitmap = (Bitmap) image;
                    // Posting to the image view applies the bitmap on that view's thread. On
                    // failure nothing is posted and the view keeps its previous drawable.
                    getToastImage(ToastView.this).post(new ToastImageRunnable(ToastView.this, bitmap));
                }

                @Override
                public void onLoadFailure() {
                }
            });
            // The box is sized for an image immediately, before the load completes.
            applyLayoutSize(true);
        }
    }

    private void setMask(boolean mask) {
        if (mask) {
            // Returning true consumes every touch on this view, so touches on the overlay are not
            // passed on to views behind it while the toast shows.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    public void hide() {
        setVisibility(GONE);
        cancelHide();
    }

    @Override
    public void onDetachedFromWindow() {
        cancelHide();
        super.onDetachedFromWindow();
    }

    /**
     * With an icon or spinner the box is fixed at 120 dp and the text gets a 10 dp top gap.
     * Otherwise the box wraps its content and the gap is 0.
     */
    public final void applyLayoutSize(boolean showImage) {
        ViewGroup.LayoutParams layoutParams = toastLayout.getLayoutParams();
        LinearLayout.LayoutParams textParams = (LayoutParams) toastText.getLayoutParams();
        if (showImage) {
            layoutParams.height = CommonUtilsKt.viewDipToPx(this, 120);
            textParams.topMargin = CommonUtilsKt.viewDipToPx(this, 10);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textParams.topMargin = CommonUtilsKt.viewDipToPx(this, 0);
        }
    }

    public void showToast(boolean showLoading, String toastInfo) {
        // Drops a hide still pending from an earlier toast; without this, that hide would close
        // the new toast early.
        cancelHide();

        long duration = 1500;
        String title = null;
        String icon = null;
        String image = null;
        boolean mask = false;
        try {
            // If parsing fails, every option keeps its default: no title, no icon or image, 1500
            // ms and no mask. When parsing succeeds, optString returns "" for a missing key, never
            // null.
            JSONObject toastJson = new JSONObject(toastInfo);
            title = toastJson.optString("title");
            icon = toastJson.optString("icon");
            image = toastJson.optString("image");
            duration = toastJson.optLong("duration", 1500L);
            mask = toastJson.optBoolean("mask", false);
        } catch (Exception e) {
            FinAppTrace.e("ToastView", e.getMessage());
        }

        // For example, {"title":"Hi"} parses to icon "" and image "". Both are non-null and not
        // "none", so the text is limited to 7 ems. Both are null only when parsing fails.
        if ((icon != null && !icon.equals("none")) || (image != null && !image.equals("none"))) {
            toastText.setMaxEms(7);
            toastText.setMaxLines(2);
        } else {
            toastText.setMaxEms(-1);
            toastText.setMaxLines(2);
        }
        toastText.setText(title);
        setMask(mask);

        // A loading toast ignores the icon, image and duration and gets no scheduled hide. It
        // stays visible until hide or another showToast.
        if (showLoading) {
            setImage("loading");
        } else {
            // A non-empty image takes precedence over the icon. When both are empty, setImage("")
            // shows no picture.
            if ((!TextUtils.isEmpty(image))) {
                setImage(image);
            } else {
                setImage(icon);
            }
            handler.postDelayed(hideRunnable, duration);
        }

        setVisibility(VISIBLE);
    }

    public void cancelHide() {
        // Removes only the queued hideRunnable; nothing happens when none is queued.
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    public static ImageView getToastImage(ToastView view) {
        return view.toastImage;
    }
}
