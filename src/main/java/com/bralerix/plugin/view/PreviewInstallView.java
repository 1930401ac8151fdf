/*
 * Shows a keyboard preview with an install button, a blurred background made from the screenshot,
 * two promotion entries and an animated finger pointing at the install button. onFinishInflate
 * binds the child views and click handlers; the first onLayout calls startPreview, which shows the
 * optional theme preview and starts the finger animation. On each animation repeat
 * FingerRippleListener starts a ripple on the install button at the finger's offset. The attached
 * flag, set and cleared by the window callbacks, gates blurred-image updates and the wallpaper
 * launch, and detaching tears down the finger listener and the theme preview.
 */
package com.bralerix.plugin.view;

import common.base.analytics.Analytics;
import common.base.util.AppInstallUtils;
import common.base.util.ThemeInstaller;
import common.ui.graphics.bitmap.BitmapBlurrer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreviewHelper;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewInstallView extends RelativeLayout {

    private ImageView backgroundBlur;
    private ImageView keyboardScreenshot;
    private ImageView icon;
    private ImageView finger;
    private TextView description;
    private TextView cta;
    private ValueAnimator fingerAnimator;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    /**
     * False until the first onLayout; keeps startPreview from running again on later layout
     * passes.
     */
    private boolean layoutDone;

    private View wallpaperPromotionLayout;
    private View wallpaperPromotionIcon;
    private View wallpaperPromotionAdTag;
    private View launcherLayout;
    private View launcherIcon;
    private View launcherAdTag;

    /**
     * Checked both on the blur executor thread and again inside the runnable posted back to the UI
     * thread.
     */
    private boolean attached;

    private RippleTextView setAsWallpaper;
    private RippleTextView launcherBg;
    private RippleTextView wallpaperBg;

    /**
     * Holds a finger view and a ripple target; it stays on the animator while bindRippleListener
     * swaps only the ripple.
     */
    public static class FingerRippleListener extends AnimatorListenerAdapter {

        ImageView finger;
        RippleTextView ripple;

        public FingerRippleListener(RippleTextView view, ImageView finger) {
            this.ripple = view;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setRipple(RippleTextView view) {
            // Stops the previous target's ripple before replacing it, so this listener never
            // leaves an old button rippling.
            if (ripple != null) {
                ripple.stopRipple();
            }
            this.ripple = view;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple origin is the finger's offset from the ripple view, using left/top values
            // relative to each view's parent, e.g. finger left 300 and ripple left 100 give x 200.
            int x = finger.getLeft() - ripple.getLeft();
            int y = finger.getTop() - ripple.getTop();
            // Runs once per animator repeat, so with the 1000 ms duration set in showFinger one
            // ripple starts each second.
            ripple.startRipple(x, y);
        }
    }

    private String source;

    private FingerRippleListener rippleListener;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves v diagonally up and left by distance pixels on both axes, then jumps back and repeats
     * forever; RESTART makes each cycle end with onAnimationRepeat, which drives the ripple.
     */
    private ValueAnimator createFingerAnimator(View v, int distance, int duration) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0,
                -distance);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0,
                -distance);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, translationX,
                translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        return animator;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;

        // Removes the listener and nulls its views, so the next showFinger adds a fresh one.
        // setRipple(null) also stops the current ripple.
        if (rippleListener != null) {
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setRipple(null);
            rippleListener = null;
        }

        // clearAnimation affects only view animations; the property animator is stopped separately
        // by cancel below.
        if (finger != null) {
            finger.clearAnimation();
        }

        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (themeView != null) {
            themeView.stopAnimation();
            // themeView stays assigned after release, so inflateThemeView will not inflate a new
            // helper on a later attach.
            themeView.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        backgroundBlur = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        icon = findViewById(R.id.ic_icon);
        cta = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);

        wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        launcherLayout = findViewById(R.id.launcherLayout);

        wallpaperPromotionIcon = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperPromotionAdTag = findViewById(R.id.wallpaperPromotionAdTagTV);
        launcherIcon = findViewById(R.id.launcherGpIV);
        launcherAdTag = findViewById(R.id.launcherAdTV);

        // An empty click listener makes blockView clickable, so it consumes taps instead of
        // passing them to views underneath.
        findViewById(R.id.blockView).setOnClickListener(view -> { /* ignore */ });

        setAsWallpaper = findViewById(R.id.setAsWallpaperTV);
        launcherBg = findViewById(R.id.rtLauncherBg);
        wallpaperBg = findViewById(R.id.rtWallpaperBg);

        setAsWallpaper.setOnClickListener(v -> onSetWallpaperClicked(v));

        // Launches the promoted app if it is installed, otherwise starts installation through
        // ThemeInstaller; each branch logs its own analytics action.
        wallpaperPromotionLayout.setOnClickListener(v -> {
            Context context = v.getContext().getApplicationContext();

            if (AppInstallUtils.isInstalled(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
                AppInstallUtils.launchApp(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k");

                Analytics.logEvent(App.getAppContext(), "wallpaper_button", "start_click");
            } else {
                ThemeInstaller.install("com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k", context,
                        "emojitheme", "wallpaper_button");
                Analytics.logEvent(App.getAppContext(), "wallpaper_button", "install_click");
            }
        });

        // Same pattern as the wallpaper promotion, except the analytics event is logged before the
        // launch rather than after.
        launcherLayout.setOnClickListener(v -> {
            Context context = v.getContext().getApplicationContext();

            if (AppInstallUtils.isInstalled(context,
                    "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
                Analytics.logEvent(App.getAppContext(), "launcher_button", "start_click");
                AppInstallUtils.launchApp(context,
                        "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher");
            } else {
                ThemeInstaller.install("com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher",
                        context, "emojitheme", "launcher_button");
                Analytics.logEvent(App.getAppContext(), "launcher_button", "install_click");
            }

        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!layoutDone) {
            // Runs after super.onLayout so getWidth is valid when showFinger sets the finger's
            // left margin.
            startPreview();
            layoutDone = true;
        }
    }

    public void pauseThemePreview() {
        if (themeView != null) {
            themeView.pause();
        }
    }

    public void stopAnimations() {
        // Cancelling leaves the ripple listener attached, so restartFinger can start the same
        // animator again without binding a new listener.
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (themeView != null) {
            themeView.stopAnimation();
        }
    }

    public void hideThemePreview() {
        if (themeView != null){
            themeView.stopAnimation();
            themeView.hide();
        }
    }

    /**
     * Also resumes a paused theme preview; each promotion's icon and ad tag are hidden when its
     * app is installed and shown otherwise, so call this whenever install state may have changed.
     */
    public void updatePromotionVisibility() {
        if(themeView != null){
            themeView.resume();
        }

        Context context = getContext().getApplicationContext();

        if (AppInstallUtils.isInstalled(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            wallpaperPromotionIcon.setVisibility(GONE);
            wallpaperPromotionAdTag.setVisibility(GONE);
        } else {
            wallpaperPromotionIcon.setVisibility(VISIBLE);
            wallpaperPromotionAdTag.setVisibility(VISIBLE);
        }

        if (AppInstallUtils.isInstalled(context,
                "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            launcherIcon.setVisibility(GONE);
            launcherAdTag.setVisibility(GONE);
        } else {
            launcherIcon.setVisibility(VISIBLE);
            launcherAdTag.setVisibility(VISIBLE);
        }
    }

    public void restartFinger() {
        // showFinger creates and starts the animator on its first call; the cancel and start below
        // then restart it, so the finger motion begins again from offset zero.
        showFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

        if (themeView != null) {
            themeView.startAnimation();
        }
    }

    public void setCta(int textId) {
        if (cta != null) {
            cta.setText(textId);
        }
    }

    public void setCta(String txt) {
        if (cta != null) {
            cta.setText(txt);
        }
    }

    public void setInstallDescription(CharSequence sequence) {
        // Null or empty text leaves the previous text and visibility unchanged.
        if (description != null && !TextUtils.isEmpty(sequence)) {
            description.setText(sequence);
            description.setVisibility(VISIBLE);
        }
    }

    private void blurBitmap(final Bitmap bitmap) {
        // Each call makes a single-thread executor; shutdown lets its thread end after the blur.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread; any exception from blurring is swallowed and the
                    // background simply stays as it was.
                    final Bitmap blurred = BitmapBlurrer.blur(bitmap, 25);
                    // attached is checked before posting and again on the UI thread, since the
                    // view can detach between the two.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    backgroundBlur.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        executor.shutdown();
    }

    public void setKeyboardScreenshotImageUrl(String imageUrl) {
        // Loads into keyboardScreenshot and, when the bitmap is ready while attached, also builds
        // the blurred background from that same bitmap.
        Glide.with(getContext())
                .load(imageUrl)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurBitmap(resource);
                        }
                        // Returning false lets Glide still set the bitmap into the target; the
                        // listener only adds the blur.
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setKeyboardScreenshotRes(int res) {
        // Same flow as the URL variant, with a resource id as the model.
        Glide.with(getContext())
                .load(res)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurBitmap(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setLogo(int resId) {
        icon.setImageResource(resId);
    }

    public void setLogo(String url) {
        // Only the URL variant pads the icon, and setLogo(int) does not reset it, so a URL logo
        // followed by a resource logo keeps this padding.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(icon);
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored rather than clearing the existing one.
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    public void setSource(String source) {
        // Passed as the source extra to WallpaperActivity when the set-wallpaper button is
        // clicked.
        this.source = source;
    }

    private void showFinger() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        // Places the finger three quarters across the view's width and keeps its top margin, e.g.
        // a width of 1080 px gives a left margin of 810; before layout getWidth is 0.
        lp.setMargins(getWidth() * 3 / 4, lp.topMargin, 0, 0);
        finger.setLayoutParams(lp);

        finger.setVisibility(View.VISIBLE);

        if (fingerAnimator == null) {

            // Scales the travel with screen height at 8 px per 1080 px, so a 2160 px tall screen
            // moves 16 px; integer division truncates, so 1000 px gives 7.
            int translation = getResources().getDisplayMetrics().heightPixels * 8 / 1080;

            fingerAnimator = createFingerAnimator(finger, translation, 1000);
            bindRippleListener(installButton);

            // Started only when created; on later calls the running animator is left alone and
            // only the listener target is refreshed.
            fingerAnimator.start();
        } else {
            bindRippleListener(installButton);
        }
    }

    /**
     * The listener is added to the animator only when it is created; later calls only retarget it,
     * so each repeat starts one ripple.
     */
    private void bindRippleListener(RippleTextView ripple) {
        if (rippleListener != null) {
            rippleListener.setRipple(ripple);
        } else {
            rippleListener = new FingerRippleListener(ripple, finger);
            fingerAnimator.addListener(rippleListener);
        }
    }

    private KeyboardPreviewHelper themeView;

    public void inflateThemeView() {
        if (themeView == null) {
            // ViewStub.inflate can run only once, and the null check above ensures it is not
            // called twice; until this runs, every themeView call in the class is skipped.
            ViewStub vs = findViewById(R.id.theme_preview);
            themeView = new KeyboardPreviewHelper(vs.inflate());
        }
    }

    public void startPreview() {
        if(themeView!=null) {
            themeView.show();
        }
        showFinger();

        if(themeView!=null){
            themeView.startAnimation();
        }
    }

    private void onSetWallpaperClicked(View v) {
        Analytics.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");

        // The click is logged even when the view is detached or hidden; only the launch is
        // skipped.
        if (!attached) {
            return;
        }
        if (!isShown()) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            // ignore
        }

        // Shows the finger again and rebinds the ripple to the install button after the launch
        // attempt.
        showFinger();
    }

}
