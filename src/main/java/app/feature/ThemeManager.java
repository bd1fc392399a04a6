/*
 * Holds the app's current theme in static fields: the chosen theme number, the style and color
 * resource ids picked for it, and the primary, dark primary and accent colors resolved from a
 * context's theme. setTheme maps a theme number to its resource ids and then calls refreshColors,
 * which fills the three color fields through the get*Color resolvers. All state is static and
 * shared by every caller, and it starts as green, theme 2.
 */
package app.feature;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import money.com.cwinvoice.R;

public class ThemeManager {
    /**
     * setTheme handles the theme numbers -5, -4, -3, 0, 1, 2 and 3. The field starts at 2,
     * matching the green resources below.
     */
    public static int themeIndex = 2;
    public static int themeStyleRes = R.style.AppThemeGreen;

    /**
     * These three start as color resource ids, but refreshColors overwrites them with resolved
     * color values, so what they hold depends on whether it has run.
     */
    public static int primaryColor = R.color.colorPrimary;
    public static int primaryDarkColor = R.color.colorPrimaryDark;
    public static int accentColor = R.color.colorAccent;

    public static int themePrimaryRes = R.color.colorPrimaryGreen;
    public static int themePrimaryDarkRes = R.color.colorPrimaryDarkGreen;
    public static int themeAccentRes = R.color.colorAccentGreen;
    public static int tabSelectedRes = R.color.tab_txt_selected_green;
    public static int tabUnselectedRes = R.color.tab_txt_unselected_green;

    /**
     * From API 21 the framework attribute is used; older versions look up the app package's own
     * colorAccent attribute by name. resolveAttribute follows references, so data holds the final
     * color value rather than a resource id.
     */
    public static int getAccentColor(Context context) {
        int id;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            id = android.R.attr.colorAccent;
        } else {
            id = context.getResources().getIdentifier("colorAccent", "attr",context.getPackageName());
        }
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Same lookup as getAccentColor, for colorPrimary.
     */
    public static int getPrimaryColor(Context context){
        int id;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            id = android.R.attr.colorPrimary;
        } else {
            id = context.getResources().getIdentifier("colorPrimary", "attr",context.getPackageName());
        }
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Same lookup as getAccentColor, for colorPrimaryDark.
     */
    public static int getPrimaryDarkColor(Context context){
        int id;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            id = android.R.attr.colorPrimaryDark;
        } else {
            id = context.getResources().getIdentifier("colorPrimaryDark", "attr",context.getPackageName());
        }
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Colors are read from the context's current theme, so they match the chosen theme only if the
     * context already uses it.
     */
    public static void refreshColors(Context context) {
        primaryColor = getPrimaryColor(context);
        primaryDarkColor = getPrimaryDarkColor(context);
        accentColor = getAccentColor(context);
    }

    /**
     * themeIndex is stored before the switch, so a number with no case, such as 4, is recorded
     * while every resource field keeps the previous theme's values; the colors are still refreshed
     * from the context. themeStyleRes is only recorded here and is not applied to the context.
     */
    public static void setTheme(Context context, int theme) {
        themeIndex = theme;

        switch (theme) {
            case -5:
                themePrimaryRes = R.color.colorPrimaryNewYear;
                themePrimaryDarkRes = R.color.colorPrimaryDarkNewYear;
                themeAccentRes = R.color.colorAccentNewYear;
                tabSelectedRes = R.color.tab_txt_selected_newyear;
                tabUnselectedRes = R.color.tab_txt_unselected_newyear;
                themeStyleRes = R.style.AppThemeNewYear;
                break;
            case -4:
                themePrimaryRes = R.color.colorPrimaryChristmas;
                themePrimaryDarkRes = R.color.colorPrimaryDarkChristmas;
                themeAccentRes = R.color.colorAccentChristmas;
                tabSelectedRes = R.color.tab_txt_selected_christmas;
                tabUnselectedRes = R.color.tab_txt_unselected_christmas;
                themeStyleRes = R.style.AppThemeChristmas;
                break;
            case -3:
                themePrimaryRes = R.color.colorPrimarySpecial;
                themePrimaryDarkRes = R.color.colorPrimaryDarkSpecial;
                themeAccentRes = R.color.colorAccentSpecial;
                tabSelectedRes = R.color.tab_txt_selected_special;
                tabUnselectedRes = R.color.tab_txt_unselected_special;
                themeStyleRes = R.style.AppThemeSpecial;
                break;
            case 0:
                themePrimaryRes = R.color.colorPrimaryBlue;
                themePrimaryDarkRes = R.color.colorPrimaryDarkBlue;
                themeAccentRes = R.color.colorAccentBlue;
                tabSelectedRes = R.color.tab_txt_selected_blue;
                tabUnselectedRes = R.color.tab_txt_unselected_blue;
                themeStyleRes = R.style.AppThemeBlue;
                break;
            case 1:
                themePrimaryRes = R.color.colorPrimaryPink;
                themePrimaryDarkRes = R.color.colorPrimaryDarkPink;
                themeAccentRes = R.color.colorAccentPink;
                tabSelectedRes = R.color.tab_txt_selected_pink;
                tabUnselectedRes = R.color.tab_txt_unselected_pink;
                themeStyleRes = R.style.AppThemePink;
                break;
            case 3:
                themePrimaryRes = R.color.colorPrimaryPurple;
                themePrimaryDarkRes = R.color.colorPrimaryDarkPurple;
                themeAccentRes = R.color.colorAccentPurple;
                tabSelectedRes = R.color.tab_txt_selected_purple;
                tabUnselectedRes = R.color.tab_txt_unselected_purple;
                themeStyleRes = R.style.AppThemePurple;
                break;
            case 2:
                themePrimaryRes = R.color.colorPrimaryGreen;
                themePrimaryDarkRes = R.color.colorPrimaryDarkGreen;
                themeAccentRes = R.color.colorAccentGreen;
                tabSelectedRes = R.color.tab_txt_selected_green;
                tabUnselectedRes = R.color.tab_txt_unselected_green;
                themeStyleRes = R.style.AppThemeGreen;
                break;
        }

        refreshColors(context);
    }

}
