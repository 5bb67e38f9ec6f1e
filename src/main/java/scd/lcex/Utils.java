/*
 * Groups static helpers that each work from the Context they are given: showing and hiding the
 * soft keyboard, turning dp into pixels, reading the toolbar and tab heights from the theme and
 * resources, turning off nested scrolling in a view tree, checking whether a service runs, and
 * showing a one-button message dialog. No state is kept between calls.
 */
package scd.lcex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import android.support.v4.widget.NestedScrollView;

public class Utils {


    public static boolean showKeyboard(final Context appContext, View view) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a soft request, not a forced one; the result says
        // whether the request was accepted.
        return imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean hideKeyboard(final Context appContext, View view) {
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window the view belongs to, so the view must already be
        // attached for its window token to count.
        return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The cast truncates. Example: 10dp at density 1.5 gives 15, and 3dp at 1.33 gives 3 (3.99).
     */
    public static int dip2pix(final Context appContext, int dp) {
        float d = appContext.getResources().getDisplayMetrics().density;
        return (int) (dp * d);
    }


    public static int getToolbarHeight(final Context appContext) {

        // The attribute is read through the theme, so the height follows whatever theme the
        // context is using.
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = appContext.getTheme().obtainStyledAttributes(attrs);
        // Returns 0 when the theme does not define actionBarSize.
        int toolbarHeight = (int) ta.getDimension(0, 0);
        // TypedArray must be recycled after use; the dimension is already copied out into
        // toolbarHeight by this point.
        ta.recycle();
        return toolbarHeight;

    }

    public static int getTabsHeight(final Context appContext) {
        // See R.dimen.tabsHeight
        return (int) appContext.getResources().getDimension(R.dimen.tabsHeight);
    }


    /**
     * Walks descendants depth-first through every nested ViewGroup. A NestedScrollView is itself a
     * ViewGroup, so it is checked first.
     */
    public static void removeScrollFlags(ViewGroup parentView) {

        int childCount = parentView.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View childView = parentView.getChildAt(i);

            if (childView instanceof NestedScrollView) {

                // Target reached: remove scrolling.
                ((NestedScrollView) childView).setNestedScrollingEnabled(false);
                // Only the first NestedScrollView at this level is changed: siblings after it are
                // not visited, but subtrees of earlier siblings were already searched.
                break;

            } else if (childView instanceof ViewGroup) {

                // If Child is a ViewGroup, recursive call until we reach the target child.
                removeScrollFlags((ViewGroup) childView);

            }

        }

    }


    public static boolean isServiceRunning(final Context appContext, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name. On newer Android versions getRunningServices
        // reports only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        return false;
    }


    public static void showMessageDialog(final Context appContext, final String message, final String title, final String subtitle) {

        CustomDialog alertDialog = new CustomDialog(appContext, 0);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // A null subtitle is left unset, while title and message are passed on even if null.
        if (subtitle != null) alertDialog.setSubtitle(subtitle);

        // The empty listener is enough, because the dialog dismisses itself after a button click.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",

            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing. Just allow dialog to be closed by itself.
                }
            });

        // Cancelable, so the back key closes the dialog as well as the OK button does.
        alertDialog.setCancelable(true);
        alertDialog.show();

    }

    /**
     * Resource ids of 0 or below count as absent and become null, so 0 means "no subtitle".
     */
    public static void showMessageDialog(final Context appContext, int message, int title, int subtitle) {
        // Example: message id R.string.x, title id R.string.y and subtitle 0 show both strings and
        // leave the subtitle unset.
        showMessageDialog(appContext,
                (message > 0) ? appContext.getResources().getString(message) : null,
                (title > 0) ? appContext.getResources().getString(title) : null,
                (subtitle > 0) ? appContext.getResources().getString(subtitle) : null
        );
    }


}
