package com.quanonix.idevicecloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.quanonix.idevicecloud.R;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;

public class StockUtil 
{
    private static final int STATUS_BAR_BKG_ID = 100;

    private static int sStatusBarHeight = 0; 

    /**
     * Get status bar height
     * 
     * @param res
     * @return status bar height in pixels, 75 if it cannot be read
     */
    public static int getStatusBarHeight(Resources res) {
        // The value is cached across calls. A zero or negative reading is retried on the next
        // call, but the 75 fallback is positive, so after one exception the lookup is never tried
        // again.
        if(sStatusBarHeight <= 0)   // zero or negative, try to get it.
        {
            try
            {
                int id = res.getIdentifier("status_bar_height", "dimen", "android");
                sStatusBarHeight = res.getDimensionPixelSize(id);
            } catch(Exception e)
            {
                sStatusBarHeight = 75;
            }
        }
        return sStatusBarHeight;
    }
    
    /**
     * Get current common theme color. <br>
     * You can use this value to initialize your status bar color to match others.
     * 
     * @param mContext : Get this color for which activity, get inside your activity's <b>onCreate()</b>
     * @return
     */
    public static int getCommonThemeColor(Context mContext)
    {
        return HtcCommonUtil.getCommonThemeColor(mContext, 8);
    }
    
    public static class MyThemeChangeObserver implements HtcCommonUtil.ThemeChangeObserver
    {
        private boolean mIsThemeChanged = false;
        /**
         * Only flags 0 and 1 set the mark, and nothing here clears it. The caller resets it
         * through setThemeChanged.
         */
        public void onThemeChange(int nFlag) {
            if(1 == nFlag ||
               0 == nFlag   )
            {
                mIsThemeChanged = true;
            }
        }
        public void setThemeChanged(final boolean isThemeChanged)
        {
            mIsThemeChanged = isThemeChanged;
        }
        public boolean isThemeChanged()
        {
            return mIsThemeChanged;
        }
    }
    
    private static class RecreateRunnable implements Runnable
    {
        private Activity mActivity = null;
        private boolean  mIsThemeChanged = false;
        public RecreateRunnable(Activity activity, boolean isThemeChanged)
        {
            // Assign the Activity object to mActivity
            mActivity = activity;
            // Assign if isThemeChanged value is true or false
            mIsThemeChanged = isThemeChanged;
        }
        
        public void run() {
            // The notification is conditional, but the recreate always runs.
            if(mIsThemeChanged)
            {
                // notify for theme change
                HtcCommonUtil.notifyChange(mActivity, 4);
            }
            mActivity.recreate();
        }
    }

    /**
     * Initial your status bar color.
     * 
     * @param context : context
     * @param window  : the window whose background is set
     * 
     * @return Layer drawable object, you may need this to change your window background image.
     */
    public static LayerDrawable initStatusBarColorByLayerDrawable(Context context, Window window)
    {
        int categoryColor = getCommonThemeColor(context);
        Drawable[] drawables = new Drawable[]{ new ColorDrawable(categoryColor),
                                               context.getResources().getDrawable(R.drawable.common_app_bkg)};
        LayerDrawable windowBkg = new LayerDrawable(drawables);
        // Layer 1 starts below the status bar, so the colour layer stays visible behind the bar.
        windowBkg.setLayerInset(1, 0, getStatusBarHeight(context.getResources()), 0, 0);
        // switchStatusBarBkg later replaces layer 0 by looking up this id.
        windowBkg.setId(0, STATUS_BAR_BKG_ID);
        window.setBackgroundDrawable(windowBkg);
        // This lets the window background, including the colour strip, draw behind the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        return windowBkg;
    }
    
    /**
     * Update your window's background image.<br> 
     * 
     */
    public static void switchStatusBarBkg(int orientation, Resources res, LayerDrawable windowBkg, ActionBarExt mActionBarExt,
                                          Drawable colorDrawable, Drawable statusbarTTDrawable, 
                                          Drawable actionbarTTDrawable, Drawable actionbarDrawable)
    {
        // This anchors the bitmap to the top of its layer instead of scaling it to fill the layer.
        if(statusbarTTDrawable instanceof BitmapDrawable)
        {
            ((BitmapDrawable)statusbarTTDrawable).setGravity(Gravity.TOP);
        }
        // The bottom inset shrinks the colour layer to a strip as tall as the status bar. For
        // example, with heightPixels 1920 and a bar height of 75, the inset is 1845, which leaves
        // a 75 px strip at the top.
        windowBkg.setLayerInset(0, 0, 0, 0, res.getDisplayMetrics().heightPixels - getStatusBarHeight(res));
        // The textured pair is used only in portrait and only when both drawables are non-null. In
        // any other case both the strip and the action bar fall back to their plain drawables.
        if(Configuration.ORIENTATION_LANDSCAPE != orientation && null != statusbarTTDrawable && null != actionbarTTDrawable)
        {
            windowBkg.setDrawableByLayerId(STATUS_BAR_BKG_ID, statusbarTTDrawable);
            mActionBarExt.setBackgroundDrawable(actionbarTTDrawable);
        }
        else
        {
            windowBkg.setDrawableByLayerId(STATUS_BAR_BKG_ID, colorDrawable);
            mActionBarExt.setBackgroundDrawable(actionbarDrawable);
        }
    }
    
    /**
     * Recreate client activity after theme changed callback done.
     * 
     * @param isThemeChanged : set this as true when you need to do theme change.
     * @param activity       : the activity you want to recreate.
     */
    public static void postRecreateRunnable(Activity activity, boolean isThemeChanged)
    {
        // Posting to the next animation frame lets the current theme-change callback return before
        // the activity is recreated.
        activity.getWindow().getDecorView().postOnAnimation(new RecreateRunnable(activity, isThemeChanged));
    }
}
