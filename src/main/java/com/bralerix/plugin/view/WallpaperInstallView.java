/*
 * Shows an install screen for a keyboard theme: the theme's wallpaper, a blurred copy of it as a
 * backdrop, two promotion rows and an animated finger pointing at one button. After inflation the
 * view finds its children and wires each promotion row to launch or install its package. It also
 * saves the wallpaper to a file and loads it with Glide, then blurs the loaded bitmap on a worker
 * thread and posts the result back. The first layout pass places the finger and starts an endless
 * diagonal animator, whose listener fires a ripple on the target button at each repeat. The
 * attached flag is shared with the blur thread and gates every late UI update, and detaching tears
 * down the listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import common.base.analytics.Analytics;
import common.base.util.AppInstallUtils;
import common.base.util.ThemeInstaller;
import common.sdk.manager.SdkManager;
import common.ui.graphics.bitmap.BitmapBlurrer;
import common.ui.graphics.bitmap.BitmapSaver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.manager.App;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Built only from a layout file: child views exist from onFinishInflate, and the finger can be
 * placed only once a layout pass has given this view a width.
 */
public class WallpaperInstallView extends RelativeLayout {

    // 键盘截屏背景，模糊处理
    private ImageView blurBackground;
    // 文字提示
    private TextView description;
    // 壁纸贴图
    private ImageView keyboardScreenshot;
    // 手指
    private ImageView finger;
    // 整体的点击区域的按钮
    private RelativeLayout previewLayout;
    // 小安装按钮
    private RippleTextView installButton;
    // 手指聚焦的按钮,手指动画停顿会产生点击,ripple 动画
    private RippleTextView launcherBg, wallpaperBg;
    // 手指动画
    private ValueAnimator fingerAnimator;
    // 小广告下载按钮
    private TextView ctaButton;
    // 小广告布局
    private View wallpaperPromotionLayout, wallpaperPromotionGpIcon, wallpaperPromotionAdTag;
    /**
     * The store icon and ad tag of each row are hidden by updatePromotionVisibility once that
     * row's package is installed.
     */
    private View launcherLayout, launcherGpIcon, launcherAdTag;
    // 手指监听
    private FingerRippleListener fingerListener;
    /**
     * attached follows window attachment and is read on the blur thread as well as the UI thread;
     * laidOut makes onLayout place the finger only once.
     */
    private boolean attached, laidOut;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // region finger look
    private void attachFingerListener(RippleTextView rippleTextView) {
        // Precondition: fingerAnimator must already exist, since a new listener is added to it;
        // layoutFinger creates the animator before calling here. A reused listener stops the
        // ripple on its old button first, inside setRippleView.
        if (fingerListener != null) {
            fingerListener.setRippleView(rippleTextView);
        } else {
            fingerListener = new FingerRippleListener(rippleTextView, finger);
            // Added only when created; a reused instance only changes its ripple target.
            fingerAnimator.addListener(fingerListener);
        }
    }
    // endregion

    private void setBlurredBackground(final Bitmap bitmap) {
        // Each call runs the blur off the UI thread on a new single-thread executor, which is shut
        // down so its thread ends with the blur. Any exception from the blur is swallowed and the
        // background is simply left unblurred.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurredBitmap = BitmapBlurrer.blur(bitmap, 25);
                    // Checked twice: here, so nothing is posted after detach, and again inside the
                    // posted runnable, in case detach happens between post and run.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Moves the view from its laid-out spot up and left by size pixels on both axes over period
     * ms, then jumps back (RESTART) and repeats forever; each jump fires onAnimationRepeat, which
     * is when the ripple starts.
     */
    private ValueAnimator createFingerAnimator(View view, int size, int period) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -size);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -size);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, translationX, translationY);
        animator.setDuration(period);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        return animator;
    }

    /**
     * getIdentifier returns 0 when the package has no drawable named "wallpaper"; in that case, or
     * if the lookup throws, the bundled keyboard_background is used.
     */
    private int getWallpaperResId(Resources resources, String packageName) {
        try {
            int resid = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (resid != 0) {
                return resid;
            }
        } catch (Exception e) {
        }
        return R.drawable.keyboard_background;
    }

    /**
     * Writes wallpaper.jpg into the app's external files directory and returns that file. It
     * returns null when the directory is unavailable, when the save reports failure, or when any
     * step throws. Called on the calling thread from loadKeyboardScreenshot.
     */
    private File saveWallpaperToFile(Context context) {
        try {
            File screenshotDir = context.getExternalFilesDir(null);
            if (screenshotDir == null) {
                return null;
            }
            final Resources resources = context.getResources();
            int resId = getWallpaperResId(resources, context.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
            File wallFile = new File(screenshotDir, "wallpaper.jpg");
            if (BitmapSaver.save(bitmap, wallFile)) {
                return wallFile;
            }
        } catch (final Exception ignored) {
        }
        return null;
    }

    /**
     * 计算手指的位置
     */
    private void layoutFinger() {
        // The target button is chosen in this order: config type 1 points at the install button
        // below the description. Otherwise the wallpaper row is the target while its package is
        // missing. Failing that, the launcher row is the target while its package is missing. When
        // both packages are installed, the wallpaper row is the target again.
        ViewGroup.MarginLayoutParams marginLayoutParams;
        LayoutParams layoutParams = (LayoutParams) finger.getLayoutParams();
        RippleTextView rippleTextView;
        if (SdkManager.getInstance().getConfig(getContext()).getType() == 1) {
            rippleTextView = installButton;
            layoutParams.addRule(RelativeLayout.BELOW, R.id.description);
            marginLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if (!AppInstallUtils.isInstalled(App.getAppContext(), "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) { // 广告没下载，位置为广告首部
            rippleTextView = wallpaperBg;
            marginLayoutParams = (ViewGroup.MarginLayoutParams) wallpaperPromotionLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
        } else if (!AppInstallUtils.isInstalled(App.getAppContext(), "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) { // 广告下载了，位置为Launcher广告下载按钮的位置
            rippleTextView = launcherBg;
            marginLayoutParams = (ViewGroup.MarginLayoutParams) launcherLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.wallpaperPromotionLayout);
        } else {
            rippleTextView = wallpaperBg;
            marginLayoutParams = (ViewGroup.MarginLayoutParams) wallpaperPromotionLayout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
        }
        // The finger sits three quarters across this view and, below its anchor, half the target
        // row's height plus that row's top margin down. Example: width 1080, height 120 and
        // topMargin 20 give margins (810, 80). getWidth() is only meaningful after layout, hence
        // the call from onLayout.
        layoutParams.setMargins(3 * getWidth() / 4, marginLayoutParams.height / 2 + marginLayoutParams.topMargin, 0, 0);
        finger.setLayoutParams(layoutParams);
        finger.setVisibility(VISIBLE);

        // The animator is created and started on the first call only; later calls just retarget
        // the listener. Offset example: a screen 1920 pixels high gives 8*1920/1080 = 14 pixels
        // after integer division.
        if (fingerAnimator == null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            fingerAnimator = createFingerAnimator(finger, 8 * displayMetrics.heightPixels / 1080, 1000);
            attachFingerListener(rippleTextView);
            fingerAnimator.start();
        } else {
            attachFingerListener(rippleTextView);
        }
    }

    /**
     * 停止手指的动画
     */
    public void stopFingerAnimation() {
        // cancel keeps the animator and its listener, so restartFingerAnimation can start it again
        // from the first frame.
        if (null != fingerAnimator) {
            fingerAnimator.cancel();
        }
    }

    /**
     * 初始化手指动画位置
     */
    public void initFingerLayout() {
        layoutFinger();
    }

    /**
     * 停止手指的动画
     */
    public void pauseFingerAnimation() {
        // Cancels rather than pauses, so a later start begins from the finger's laid-out position.
        stopFingerAnimation();
    }

    /**
     * 更新广告的显示状态
     */
    public void updatePromotionVisibility() {
        // Each row shows its store icon and ad tag only while its package is missing. The finger
        // is then re-placed, because its target depends on the same install checks.
        Context appContext = getContext().getApplicationContext();
        if (AppInstallUtils.isInstalled(appContext, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            wallpaperPromotionGpIcon.setVisibility(GONE);
            wallpaperPromotionAdTag.setVisibility(GONE);
        } else {
            wallpaperPromotionGpIcon.setVisibility(VISIBLE);
            wallpaperPromotionAdTag.setVisibility(VISIBLE);
        }

        if (AppInstallUtils.isInstalled(appContext, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
            launcherGpIcon.setVisibility(GONE);
            launcherAdTag.setVisibility(GONE);
        } else {
            launcherGpIcon.setVisibility(VISIBLE);
            launcherAdTag.setVisibility(VISIBLE);
        }

        restartFingerAnimation();
    }

    /**
     * 初始化背景
     */
    public void loadKeyboardScreenshot() {
        // A null file, from a failed save, still goes to Glide. Both callbacks return false, so
        // Glide still puts the bitmap into the sharp preview, and the same bitmap is then blurred
        // for the backdrop.
        Glide.with(getContext())
                .load(saveWallpaperToFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {

                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            setBlurredBackground(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing attached makes pending blur results be dropped. Removing the listener, nulling
        // its views and the field means the next layoutFinger adds a fresh listener.
        attached = false;
        // A listener exists only once the animator has been created, so fingerAnimator is non-null
        // inside this branch.
        if (fingerListener != null) {
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFingerView(null);
            fingerListener.setRippleView(null);
            fingerListener = null;
        }
        if (finger != null) {
            finger.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        // All lookups must come before the click wiring and loadKeyboardScreenshot, which use
        // these fields.
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        // 壁纸广告
        wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        wallpaperPromotionGpIcon = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperPromotionAdTag = findViewById(R.id.wallpaperPromotionAdTagTV);
        // launcher广告
        launcherLayout = findViewById(R.id.launcherLayout);
        launcherGpIcon = findViewById(R.id.launcherGpIV);
        launcherAdTag = findViewById(R.id.launcherAdTV);
        // 手指聚焦点
        launcherBg = findViewById(R.id.rtLauncherBg);
        wallpaperBg = findViewById(R.id.rtWallpaperBg);

        // Each row's click either launches its package and logs start_click when it is installed,
        // or asks ThemeInstaller to install it and logs install_click. The launcher row logs
        // before launching, and the wallpaper row logs after.
        wallpaperPromotionLayout.setOnClickListener(v -> {
            Context appContext = v.getContext().getApplicationContext();
            if (AppInstallUtils.isInstalled(appContext, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
                AppInstallUtils.launchApp(appContext, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k");
                Analytics.logEvent(App.getAppContext(), "wallpaper_button_set_wall", "start_click");
            } else {
                ThemeInstaller.install("com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k", appContext, "emojitheme", "keyboard_button_set_wall");
                Analytics.logEvent(App.getAppContext(), "wallpaper_button_set_wall", "install_click");
            }
        });
        launcherLayout.setOnClickListener(v -> {
            Context appContext = v.getContext().getApplicationContext();
            if (AppInstallUtils.isInstalled(appContext, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
                Analytics.logEvent(App.getAppContext(), "launcher_button_set_wall", "start_click");
                AppInstallUtils.launchApp(appContext, "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher");
            } else {
                ThemeInstaller.install("com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher", appContext, "emojitheme", "keyboard_button_set_wall");
                Analytics.logEvent(App.getAppContext(), "launcher_button_set_wall", "install_click");
            }
        });
        loadKeyboardScreenshot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // laidOut is never reset, so after a detach and re-attach the finger is not re-placed
        // here; restartFingerAnimation or initFingerLayout must be called instead.
        if (!laidOut) {
            initFingerLayout();
            laidOut = true;
        }
    }

    /**
     * 重新播放手指动画
     */
    public void restartFingerAnimation() {
        // On the first call layoutFinger has just started the animator, and it is then cancelled
        // and started again. On later calls this cancel and start restarts the finger motion from
        // its first frame against the newly chosen target.
        layoutFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    public void setInstallDescription(CharSequence description) {
        // Null or empty text is ignored, leaving the current text and visibility as they are.
        if (this.description != null && !TextUtils.isEmpty(description)) {
            this.description.setText(description);
            this.description.setVisibility(VISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored rather than clearing one already set.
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

    /**
     * 手指点击
     */
    public static class FingerRippleListener extends AnimatorListenerAdapter {
        /**
         * Both fields are set to null by onDetachedFromWindow after the listener has been removed
         * from the animator.
         */
        ImageView fingerView;
        RippleTextView rippleView;

        public FingerRippleListener(RippleTextView rippleView, ImageView fingerView) {
            this.rippleView = rippleView;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        public void setRippleView(RippleTextView rippleView) {
            // Stopping the old button's ripple before the swap means no ripple keeps running on a
            // button the finger no longer points at.
            if (this.rippleView != null) {
                this.rippleView.stopRipple();
            }
            this.rippleView = rippleView;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple starts at the finger's offset from the button's left and top edges. Both
            // views must still be set; onDetachedFromWindow removes this listener before nulling
            // them.
            int x = fingerView.getLeft() - rippleView.getLeft();
            int y = fingerView.getTop() - rippleView.getTop();
            rippleView.startRipple(x, y);
        }

    }

}
