/*
 * A preview screen that shows a keyboard theme with a blurred copy of its screenshot behind it, an
 * animated finger hint, and buttons for applying the theme, setting a wallpaper and opening or
 * installing two promoted apps. Inflation wires views and click handlers. The first layout pass
 * calls refresh(), which shows the keyboard preview, places the finger and starts both animations.
 * updateFingerPosition() picks the step to point at from the description's visibility, the source,
 * two stored preference flags and whether each promoted package is installed. The attached flag,
 * set by the window attach and detach callbacks, guards the work that finishes later on other
 * threads.
 */
package com.bralerix.plugin.view;

import common.base.analytics.Analytics;
import common.base.util.AppInstallUtils;
import common.base.util.ThemeInstaller;
import common.ui.graphics.bitmap.BitmapBlurrer;
import settings.data.local.prefs.Prefs;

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
import android.view.ViewGroup;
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

public class PreviewThemeView extends RelativeLayout {

    /**
     * Created lazily on the first finger placement and then reused; it repeats forever, so it runs
     * until it is cancelled.
     */
    private ValueAnimator fingerAnimator;
    private RippleTextView installButton;
    private RippleTextView setAsWallpaperButton;
    private TextView description;
    private ImageView icon;
    private ImageView keyboardScreenshot;
    private ImageView finger;
    private TextView ctaButton;
    private RippleTextView wallpaperButton;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; the image callbacks and the
     * blur task read it before touching views.
     */
    private boolean attached;
    /**
     * Stays null until inflateKeyboardPreview() inflates the stub, so every use is null-checked.
     */
    private KeyboardPreviewHelper keyboardPreview;
    /**
     * Non-null only while registered on fingerAnimator; it is created only after the animator
     * exists, so the detach code can remove it without checking the animator.
     */
    private FingerAnimatorListener animatorListener;
    /**
     * Passed on to the wallpaper screen, and a value of "splash" makes the finger point at the
     * install button whatever the saved progress.
     */
    private String source;
    private RelativeLayout previewLayout;
    private View wallpaperPromotionLayout;
    private View wallpaperPromotionIcon;
    private View wallpaperPromotionAdTag;
    private View launcherLayout;
    private View launcherIcon;
    private View launcherAdTag;
    private RippleTextView launcherButton;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ties the finger's loop to a button's ripple: on each animation repeat it starts the ripple
     * from the finger's offset relative to that button.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {

        ImageView image;
        RippleTextView button;

        public FingerAnimatorListener(RippleTextView b, ImageView im) {
            this.image = im;
            this.button = b;
        }

        public void setImage(ImageView image) {
            this.image = image;
        }

        /**
         * The old button's ripple is stopped before the swap so that only one button ripples at a
         * time.
         */
        public void replaceButton(RippleTextView b) {
            if (button != null) {
                button.stopRipple();
            }
            button = b;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Offsets use layout positions and ignore the finger's translation, so the ripple
            // starts at the finger's resting spot, not where the animation left it.
            int dx = image.getLeft() - button.getLeft();
            int dy = image.getTop() - button.getTop();
            button.startRipple(dx, dy);
        }
    }

    /**
     * Only one listener is ever added to the animator; later calls just retarget it, which avoids
     * stacked listeners starting several ripples per repeat.
     */
    private void attachAnimationListener(RippleTextView button) {
        if (animatorListener != null) {
            animatorListener.replaceButton(button);
        } else {
            animatorListener = new FingerAnimatorListener(button, finger);
            fingerAnimator.addListener(animatorListener);
        }
    }

    public void stopAnimations() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
        }
    }

    /**
     * Safe to call more than once; the stub is inflated only on the first call, since a ViewStub
     * leaves the hierarchy after inflate().
     */
    public void inflateKeyboardPreview() {
        if(keyboardPreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            keyboardPreview = new KeyboardPreviewHelper(stub.inflate());
        }
    }

    /**
     * The finger is placed between show() and startAnimation(); placement reads getWidth(), so
     * this is useful only after layout.
     */
    public void refresh() {
        if (keyboardPreview != null) {
            keyboardPreview.show();
        }
        updateFingerPosition();
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    public void pausePreview() {
        if(keyboardPreview != null) {
            keyboardPreview.pause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * The listener is removed and its view references cleared before the animator is cancelled, so
     * a cancel during teardown cannot drive a ripple on a detached button.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if(animatorListener != null) {
            fingerAnimator.removeListener(animatorListener);
            animatorListener.setImage(null);
            animatorListener.replaceButton(null);
            animatorListener = null;
        }
        if(finger != null) {
            finger.clearAnimation();
        }
        if(fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if(keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            // The helper is released but not set to null, so a later inflateKeyboardPreview()
            // keeps the released helper instead of inflating a new one.
            keyboardPreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        icon = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        wallpaperPromotionLayout = findViewById(R.id.wallpaperPromotionLayout);
        wallpaperPromotionIcon = findViewById(R.id.wallpaperPromotionGpIV);
        wallpaperPromotionAdTag = findViewById(R.id.wallpaperPromotionAdTagTV);
        launcherLayout = findViewById(R.id.launcherLayout);
        launcherIcon = findViewById(R.id.launcherGpIV);
        launcherAdTag = findViewById(R.id.launcherAdTV);
        // An empty listener makes this view clickable, so it takes touches that would otherwise
        // reach the views under it.
        findViewById(R.id.blockView).setOnClickListener(v -> {
        });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        launcherButton = findViewById(R.id.rtLauncherBg);
        wallpaperButton = findViewById(R.id.rtWallpaperBg);
        // Set before the click listeners of the two promotion layouts; each listener opens its app
        // when installed, otherwise starts the install flow, and logs which path ran.
        setAsWallpaperButton.setOnClickListener(this::onSetWallpaperClick);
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
        launcherLayout.setOnClickListener(v -> {
            Context context = v.getContext().getApplicationContext();
            if (AppInstallUtils.isInstalled(context,
                    "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
                Analytics.logEvent(App.getAppContext(), "launcher_button", "start_click");
                AppInstallUtils.launchApp(context,
                        "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher");
            } else {
                ThemeInstaller.install(
                        "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher",
                        context, "emojitheme", "launcher_button");
                Analytics.logEvent(App.getAppContext(), "launcher_button", "install_click");
            }

        });
    }

    /**
     * Ensures the first layout pass calls refresh() exactly once; later layouts, such as after
     * setLayoutParams on the finger, do not restart the animations.
     */
    private boolean laidOut;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            refresh();
            laidOut = true;
        }
    }

    /**
     * Meant to be called when the screen comes back into view: it resumes the preview and hides
     * the icon and ad tag of each promoted app that is now installed.
     */
    public void updateButtonVisibility() {
        if (keyboardPreview != null) {
            keyboardPreview.resume();
        }

        Context context = getContext().getApplicationContext();
        if (AppInstallUtils.isInstalled(context, "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
            wallpaperPromotionIcon.setVisibility(View.GONE);
            wallpaperPromotionAdTag.setVisibility(View.GONE);
        } else {
            wallpaperPromotionIcon.setVisibility(View.VISIBLE);
            wallpaperPromotionAdTag.setVisibility(View.VISIBLE);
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

    /**
     * Each call makes its own single-thread executor; shutdown() right after submitting lets that
     * thread end once the one blur task finishes.
     */
    private void blurAndShow(final Bitmap source) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BitmapBlurrer.blur(source, 25);
                    // The flag is checked on the worker and again inside the posted runnable,
                    // because the view can detach while the message waits in the queue.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    /* ignore */
                }
            }
        });
        executorService.shutdown();
    }

    private void onSetWallpaperClick(View v) {
        // The click is logged before the guard, so clicks ignored while hidden or detached are
        // still counted.
        Analytics.logEvent(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (!attached || !isShown()) return;
        try {
            Intent i = new Intent();
            i.setClass(getContext(), WallpaperActivity.class);
            i.putExtra("source", source);
            // Required because the activity is started from the application context, not from an
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(i);
        } catch (Exception e) {
            /* ignore */
        }

        // Runs even when the start fails, so the finger moves on to the next step that the stored
        // flags now select.
        updateFingerPosition();
    }

    /**
     * Declared here but assigned in onFinishInflate with the other views; only the blur task
     * writes to it.
     */
    private ImageView blurBackground;

    /**
     * Cancel then start rewinds the finger loop to its first frame; positioning first lets a new
     * target button take the ripple.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if(keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    // Places the finger hint beside the button of the next step and animates it.
    private void updateFingerPosition() {
        // The install button is the default target and stays the target whenever the description
        // is visible.
        RippleTextView targetButton = installButton;
        ViewGroup.MarginLayoutParams buttonParams =
                (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        RelativeLayout.LayoutParams fingerParams =
                (RelativeLayout.LayoutParams) finger.getLayoutParams();
        // Scales the finger's travel with screen height, for example 1920 * 8 / 1080 = 14 pixels
        // on a 1920-pixel-high screen.
        int translation =
                getResources().getDisplayMetrics().heightPixels * 8 / 1080;
        if (description.getVisibility() == VISIBLE) {
            // BELOW is a single rule slot in RelativeLayout, so each branch replaces the anchor
            // set by an earlier call rather than adding a second one.
            fingerParams.addRule(RelativeLayout.BELOW, R.id.description);
        } else {
            // Checks run in step order: keyboard not applied, wallpaper not set, wallpaper app
            // missing, launcher missing; the first unmet step is the target.
            if ("splash".equals(source)) {
                fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                buttonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
                targetButton = installButton;
            } else if (!Prefs.getBoolean(App.getAppContext(), "apply_kb")) {
                fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                buttonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
                targetButton = installButton;
            } else if (!Prefs.getBoolean(App.getAppContext(), "apply_wallpaper")) {
                fingerParams.addRule(RelativeLayout.BELOW, R.id.install_container);
                buttonParams = (ViewGroup.MarginLayoutParams) setAsWallpaperButton.getLayoutParams();
                targetButton = setAsWallpaperButton;
            } else if (!AppInstallUtils.isInstalled(App.getAppContext(),
                    "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k")) {
                fingerParams.addRule(RelativeLayout.BELOW, R.id.tvStep3);
                buttonParams =
                        (ViewGroup.MarginLayoutParams) wallpaperPromotionLayout.getLayoutParams();
                // The margins come from the promotion layout while the ripple goes to the
                // wallpaper button inside it.
                targetButton = wallpaperButton;
            } else if (!AppInstallUtils.isInstalled(App.getAppContext(),
                    "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher")) {
                fingerParams.addRule(RelativeLayout.BELOW, R.id.wallpaperPromotionLayout);
                buttonParams = (MarginLayoutParams) launcherLayout.getLayoutParams();
                targetButton = launcherButton;
            } else {
                fingerParams.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                // Once every step is done the wallpaper flag is cleared, so the next call targets
                // the set-wallpaper button, unless the keyboard flag is also false.
                Prefs.putBoolean(App.getAppContext(), "apply_wallpaper", false);
                buttonParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
                targetButton = installButton;
            }
        }
        // Places the finger at three quarters of the view's width, for example 810 on a 1080-wide
        // view, whatever the target button.
        int fingerLeft = getWidth() * 3 / 4;
        fingerParams.setMargins(fingerLeft,
                buttonParams.height / 2 + buttonParams.topMargin, 0, 0);
        finger.setLayoutParams(fingerParams);
        finger.setVisibility(VISIBLE);
        // The animator is created and started only once; later calls just retarget its listener,
        // and after a cancel it runs again only through restartAnimation().
        if (fingerAnimator == null) {

            fingerAnimator = createFingerAnimator(finger, translation, 1000);
            attachAnimationListener(targetButton);
            fingerAnimator.start();
        } else {
            attachAnimationListener(targetButton);
        }
    }

    /**
     * Moves the view diagonally from its place to handLength pixels up and left; RESTART makes it
     * jump back each cycle, which is when onAnimationRepeat fires.
     */
    private ValueAnimator createFingerAnimator(View view, int handLength, int duration) {
        ValueAnimator animator =
                ObjectAnimator.ofPropertyValuesHolder(view,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -handLength),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -handLength));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    public void setCta(int res) {
        if (ctaButton != null) {
            ctaButton.setText(res);
        }
    }

    /**
     * Null or empty text changes nothing, so the description keeps its previous text and
     * visibility, which decides whether the finger anchors below it.
     */
    public void setInstallDescription(CharSequence txt) {
        if (description != null && !TextUtils.isEmpty(txt)) {
            description.setText(txt);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Returning false from both callbacks lets Glide still put the bitmap into the screenshot
        // view; the blurred copy goes only to the background.
        Glide.with(getContext()).load(url).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean
                    isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurAndShow(resource);
                }
                return false;
            }
        }).into(keyboardScreenshot);
    }

    /**
     * Same flow as the URL overload but loads a resource id.
     */
    public void setKeyboardScreenshotRes(int res) {
        Glide.with(getContext()).load(res).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean
                    isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurAndShow(resource);
                }
                return false;
            }
        }).into(keyboardScreenshot);
    }

    public void setLogo(int res) {
        icon.setImageResource(res);
    }

    /**
     * A null listener is ignored, so this cannot clear an existing listener.
     */
    public void setOnInstallListener(View.OnClickListener listener) {
        if (listener == null) return;
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener == null) return;
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Unlike the resource overload, this pads the icon before loading the image from the URL.
     */
    public void setLogo(String iconUrl) {
        int padding =
                getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(iconUrl).into(icon);
    }

    public void setCta(String buttonText) {
        if (ctaButton != null) {
            ctaButton.setText(buttonText);
        }
    }
}
