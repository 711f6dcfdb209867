/*
 * Static helpers used across the app for time formats and locale, bitmap scaling and Base64
 * conversion, currency formatting and parsing, permission requests, a subscription flag kept in
 * AppPreferences, keyboard and screen handling, and a small database schema upgrade. The static
 * currencySymbol is shared state. setCurrentCurrencySymbol loads it from the settings table, and
 * the currency formatting and parsing helpers read it, so it should be loaded before they run. The
 * time helpers read the stored time-format setting from SharedSettings rather than the device
 * setting.
 */
package com.jallazo.android.hourstracker.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.jallazo.android.hourstracker.Constants;
import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.SVGFragments.BaseContainerFragment;
import com.jallazo.android.hourstracker.SVGFragments.subsettings.SubscriptionFragment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class CommonLib {
    /**
     * Null until setCurrentCurrencySymbol finds a settings row. While it is null,
     * cleanAmountString throws NullPointerException at String.replace.
     */
    public static String currencySymbol;

    /**
     * Reads the device's 12/24-hour preference, not the value stored in settings.
     */
    public static int fetchDeviceTimeFormat(Context context) {
        if(DateFormat.is24HourFormat(context)) {
            return Constants.TIME_FORMAT_24_HOURS;
        } else {
            return Constants.TIME_FORMAT_12_HOURS;
        }
    }

    public static boolean is24HourTimeFormat() {
        String storedTimeFormat = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_TIME_FORMAT);
        // An absent setting gives false. A non-numeric stored value throws NumberFormatException.
        if(storedTimeFormat != null && Integer.parseInt(storedTimeFormat) == Constants.TIME_FORMAT_24_HOURS)
            return true;
        else return false;
    }

    public static String fetch12or24HourTimeFromDate(Date date) {
        String storedTimeFormat = SharedSettings.getInstance().settingsDictionary.get(DatabaseFields.SETTINGS_TIME_FORMAT);
        // An absent setting defaults to 24-hour here, whereas is24HourTimeFormat returns false
        // when the setting is absent.
        int timeFormat = (storedTimeFormat != null) ? Integer.parseInt(storedTimeFormat) : Constants.TIME_FORMAT_24_HOURS;
        return (timeFormat == Constants.TIME_FORMAT_12_HOURS) ? SharedSettings.getInstance().timeFormatter12Hour.format(date) : SharedSettings.getInstance().timeFormatter24Hour.format(date);
    }

    public static Locale getCurrentLocale(Context context) {
        Locale result = null;
        // From API 24 the first entry of the locale list is used. Older versions expose only a
        // single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            result = context.getResources().getConfiguration().locale;
        }
        return result;
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean equalsBundles(Bundle one, Bundle two) {
        Set<String> setOne = one.keySet();
        // Passes only when every key of two is also in one. The loop then fails on any key of one
        // that two lacks, since two.get returns null, so the key sets must match exactly. A null
        // value in one throws NullPointerException.
        if (!setOne.containsAll(two.keySet())) return false;

        for (String key : setOne) {
            if (!one.get(key).equals(two.get(key))) return false;
        }
        return true;
    }

    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        // Scales the longer side to maxSize and keeps the aspect ratio. For example, 400x200 with
        // maxSize 100 gives ratio 2 and a size of 100x50, while 200x400 gives 50x100. A square
        // image takes the else branch.
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }


    public static String getBase64StringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static String extractMimeType(String url) {

        // Group 1 captures type/subtype made only of letters and digits. For example,
        // "data:image/PNG;base64,AAA" returns "image/png". Input without a comma after the prefix
        // does not match and returns "".
        String regex = "^data:([a-zA-Z0-9]+/[a-zA-Z0-9]+).*,.*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find())
            return matcher.group(1).toLowerCase();
        return "";
    }

    public static String formatCurrencyDouble(double amount) {

        String ret = null;
        // Uses the default locale's currency layout but replaces its symbols, so only
        // currencySymbol's text changes. For example, 12.5 with "$" in a US locale gives "$12.50".
        final DecimalFormat formatter = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        if (formatter != null) {
            final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setCurrencySymbol(currencySymbol);
            formatter.setDecimalFormatSymbols(symbols);
            ret = formatter.format(amount);
        } else
            ret = fallBackFormatter(amount);

        return ret;
    }

    public static String formatAmountFromString(String amount) {
        // Throws NumberFormatException for a non-numeric string. The value passes through double,
        // so digits beyond double precision are lost.
        return formatAmountFromDecimal(new BigDecimal(amount));
    }

    private static String formatAmountFromDecimal(BigDecimal amount) {
        return formatCurrencyDouble(amount.doubleValue());
    }

    private static String fallBackFormatter(double amount) {
        return currencySymbol + String.valueOf(amount);
    }

    public static String filterInputString(String input) {
        if (input == null)
            return "";
        return input.trim();
    }

    public static String cleanAmountString(String amount) {
        // Treats the input as a count of cents. For example, "$1,234.56" becomes "123456", then
        // 123456.00 after setScale, then 1234.56 after dividing by 100 at scale 2. "5" gives
        // "0.05". A minus sign is removed, and input with no digits leaves "", which makes new
        // BigDecimal throw NumberFormatException.
        String cleanString = amount.replaceAll("[,.]", "");
        cleanString = cleanString.replace(currencySymbol, "");
        cleanString = cleanString.replaceAll("[^0-9]", "");
        BigDecimal parsed = new BigDecimal(cleanString);
        parsed = parsed.setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
        return parsed.toString();
    }

    public static float convertSpToPixels(float sp, Context context) {
        // COMPLEX_UNIT_SP scales by the display's scaledDensity, so the user's font size setting
        // changes the result.
        return TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static Bitmap convertBase64ToBitmap(String base64string) {
        // Base64.decode throws IllegalArgumentException on bad Base64. decodeByteArray returns
        // null when the bytes are not a decodable image.
        byte[] b = Base64.decode(base64string, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }


    /**
     * A null object gives "". Anything else is converted with toString and trimmed.
     */
    public static String fetchFilteredString(Object obj) {
        String value = "";
        if (obj != null)
            value = CommonLib.filterInputString(obj.toString());
        return value;
    }

    public static void askForPermissions(String permissionNames[], Handler.Callback callback, Context context) {
        // Each outcome calls callback.handleMessage directly rather than posting to a Handler.
        // KEY_PERMISSION_STATUS holds the result, and on denial KEY_PERMISSION_NAME holds the
        // denied list as a single string.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean(Constants.KEY_PERMISSION_STATUS, true);
                message.setData(bundle);
                callback.handleMessage(message);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean(Constants.KEY_PERMISSION_STATUS, false);
                bundle.putString(Constants.KEY_PERMISSION_NAME, deniedPermissions.toString());
                message.setData(bundle);
                callback.handleMessage(message);
            }
        };

        TedPermission.with(context)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use the services\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(permissionNames).check();

    }


    public static boolean isSubscriptionActive(Activity activity) {
            AppPreferences appPreferences = new AppPreferences(activity);
            boolean isSubActive = false;
            // Any exception while reading, such as a value that was never stored, leaves the
            // result false.
            try {
                isSubActive = appPreferences.getInt(Constants.KEY_SUB_PREF) == Constants.SUBSCRIPTION_ACTIVE ? true : false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSubActive;
    }

    public static void shouldActivateSubscription(Context context, boolean shouldActive) {
        AppPreferences appPreferences = new AppPreferences(context);
        if (shouldActive) {
            appPreferences.put(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_ACTIVE);
        } else {
            appPreferences.put(Constants.KEY_SUB_PREF, Constants.SUBSCRIPTION_NOT_ACTIVE);
        }

    }
    public static void hideKeyboard(Activity activity) {
        // Uses the window's focused view. Without one there is no token to hide the keyboard from,
        // so nothing happens.
        View view = activity.getWindow().getCurrentFocus();
        if(view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getScale(Context context){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Returns screen width as a percentage of 842 px, truncated. For example, 1080 px gives
        // 128.26, which becomes 128.
        Double val = (double) size.x / (double) 842;
        val = val * 100d;
        return val.intValue();
    }

    /**
     * A deviceWidth of 0 divides to infinity, which intValue turns into Integer.MAX_VALUE.
     */
    public static int getScale(Context context, double deviceWidth){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a screen 1080 px wide with deviceWidth 360 gives 3.0, which becomes 300.
        Double val = (double) size.x / deviceWidth;
        val = val * 100d;
        return val.intValue();
    }

    public static String fractionFormattedNumberFromDouble(Double number) {
        // Prints up to two decimals and drops trailing zeros, using the default locale's
        // separator. For example, 2.5 gives "2.5", 3.0 gives "3" and 1.234 gives "1.23".
        DecimalFormat df = new DecimalFormat("#.##");
       return df.format(number);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if(activity!=null){
            InputMethodManager imm = (InputMethodManager)   activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentView = activity.getCurrentFocus();
            if(currentView== null){
                return;
            }
            // No null check on imm here, unlike hideKeyboard.
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);

        }
    }

    public static void userDidSignificantEvent() {

    }
    static JSONObject cursorToJson(Cursor cursor) {
        JSONObject resultSet = new JSONObject();
        if(cursor != null) {
            // Rewinds before the first row so every row is read wherever the cursor was left.
            // Values are keyed by column name, so each row overwrites the one before and the
            // object ends with the last row's values. The cursor is closed here.
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                int totalColumn = cursor.getColumnCount();
                for(int i =0 ; i < totalColumn ; i++ ) {
                    String columnName = cursor.getColumnName(i);
                    try {
                        // JSONObject.put throws only on a null name or a non-finite number. Such
                        // columns are skipped silently.
                        resultSet.put( columnName, cursor.getString(i));
                    } catch (Exception e) {
                    }
                }
            }
            cursor.close();
        }
        return resultSet;
    }

    public static String databaseFormatTimeStringFromDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATABASE_DATE_AND_TIME_FORMAT, Locale.getDefault());
        String frmStr = null;
        try {
            // A null date throws inside format, which is caught and makes the method return null.
            frmStr = simpleDateFormat.format(date);
        } catch (Exception e ) {
            e.printStackTrace();
        }

        return frmStr;
    }
    public static void databaseToJSON(Context context) {

        ArrayList<String> tableNames = new ArrayList<String>();
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        Cursor cursor = externalDbOpenHelper.database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table'", null);

        if(cursor != null) {
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()) {
                String name = cursor.getString(0);
                // android_metadata is the table Android adds to every database for locale data, so
                // it is left out.
                if (!name.equals("android_metadata")) {
                    tableNames.add(name);
                }
            }
            cursor.close();
        }
        for(int i = 0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            cursor = externalDbOpenHelper.database.rawQuery("SELECT * FROM " + tableName, null);
            // cursorToJson closes each per-table cursor.
            cursorToJson(cursor);
        }
    }

    public static void setCurrentCurrencySymbol(Context context) {
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        Cursor cursor = externalDbOpenHelper.database
                .rawQuery("SELECT " + DatabaseFields.SETTINGS_CURRENCY_SYMBOL + " FROM settings",
                        null);
        if(cursor != null) {
            try {
                // With several settings rows the last row's symbol wins. With none, currencySymbol
                // keeps its previous value.
                while (cursor.moveToNext()) {
                    int symbolIndex = cursor.getColumnIndex(DatabaseFields.SETTINGS_CURRENCY_SYMBOL);
                    currencySymbol = cursor.getString(symbolIndex);
                }
            } finally {
                // Closes the cursor even if reading a column throws.
                cursor.close();
            }
        }
    }

    public static void upgradeDatabaseVersion(Context context) {
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        AppPreferences appPreferences = new AppPreferences(context);
        // A preference that was never written reads as 0, which means the column has not been
        // added yet.
        int versionNumber = appPreferences.getInt(Constants.KEY_DATABASE_VERSION_NUMBER, 0);

        // The guard stops ALTER TABLE from running a second time, which would fail on a duplicate
        // column.
        if(versionNumber == 0) {
            externalDbOpenHelper.database.execSQL("ALTER TABLE settings ADD "
                    + DatabaseFields.SETTINGS_DATABASE_VERSION + " INTEGER NOT NULL DEFAULT 1", new String[] {});
        }

        // Must be written before updateDBVersionInFile, which reads it back. Tracing a first run:
        // the preference is 0, the column is added with default 1, the preference becomes 1, and
        // the settings column is set to 2. Later runs skip the ALTER and write 2 again.
        appPreferences.put(Constants.KEY_DATABASE_VERSION_NUMBER, 1);

        updateDBVersionInFile(context);
    }

    private static void updateDBVersionInFile(Context context) {
        ExternalDbOpenHelper externalDbOpenHelper = ExternalDbOpenHelper.getInstance(context, Constants.DATABASE_NAME);
        AppPreferences appPreferences = new AppPreferences(context);
        int versionNumber = appPreferences.getInt(Constants.KEY_DATABASE_VERSION_NUMBER, 0);
        // The value stored in the settings column is always one more than the preference.
        ++versionNumber;

        externalDbOpenHelper.database.execSQL("UPDATE settings SET " + DatabaseFields.SETTINGS_DATABASE_VERSION + "=?",
                new String[] { String.valueOf(versionNumber) });
    }

    public static void setDividerColor(NumberPicker picker) {
        // Reaches the private NumberPicker field by reflection. If no field has that name, the
        // loop ends and the picker is unchanged.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(Color.LTGRAY));
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (Resources.NotFoundException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
                break;
            }
        }
    }

    public static void showNativeAlert(String title, String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, null)
                .show();
    }

    public static void showGenericError(String message, Activity activity) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }


    public static String formatWeekRange(Date date1, Date date2) {
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(date1);
        endCal.setTime(date2);

        String finalString = "";
        // Same month and year gives the start day as two digits, a dash, then the formatted end
        // date. The same year but a different month formats the start as "d MMM", for example "30
        // Jan" in an English locale. Otherwise both dates use displayDateFormatter.
        if(startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)) {
            finalString = finalString.concat(String.format(Locale.getDefault(), "%02d", startCal.get(Calendar.DAY_OF_MONTH))).concat("-").concat(SharedSettings.getInstance().displayDateFormatter.format(date2));
        } else if(startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
            finalString = finalString.concat(sdf.format(date1)).concat("-").concat(SharedSettings.getInstance().displayDateFormatter.format(date2));
        } else {
            finalString = finalString.concat(SharedSettings.getInstance().displayDateFormatter.format(date1)).concat("-").concat(SharedSettings.getInstance().displayDateFormatter.format(date2));
        }

        return finalString;
    }

    public static MathContext fetchHighPrecisionDecimalHandler() {
        // 16 significant digits, with ties rounded to the even neighbour. For example, 2.5 at
        // precision 1 becomes 2.
        return new MathContext(16, RoundingMode.HALF_EVEN);
    }

    public static MathContext fetchNormalPrecisionDecimalHandler() {
        return new MathContext(16, RoundingMode.HALF_EVEN);
    }

    public static String trimStart(String s, String trimChars)
    {
        int startIndex;
        for (startIndex = 0; startIndex < s.length(); startIndex++)
        {
            char c = s.charAt(startIndex);
            // Stops at the first character that is neither whitespace nor in trimChars. A null
            // trimChars trims whitespace only. For example, trimStart("00 12", "0") stops at index
            // 3 and returns "12". If every character is trimmed, the result is "".
            if (!Character.isWhitespace(c) && (trimChars == null || trimChars.indexOf(c) < 0))
            {
                break;
            }
        }
        // When nothing is trimmed, the same instance is returned.
        if (startIndex == 0)
        {
            return s;
        }
        else
        {
            return s.substring(startIndex);
        }
    }

    public static String trimEnd(String s, String trimChars)
    {
        int endIndex;
        for (endIndex = 0; endIndex < s.length(); endIndex++)
        {
            // endIndex counts characters from the end. For example, trimEnd("12.00", "0.") trims
            // three characters and returns "12".
            char c = s.charAt(s.length() - endIndex - 1);
            if (!Character.isWhitespace(c) && (trimChars == null || trimChars.indexOf(c) < 0))
            {
                break;
            }
        }
        if (endIndex == 0)
        {
            return s;
        }
        else
        {
            return s.substring(0, s.length() - endIndex);
        }
    }

    public static void showSubscriptionPrompt(Fragment fragmentToShow) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.FRAGMENT_TAG_NAME, Constants.TAG_FRAGMENT_SUBSCRIPTION);

        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
        subscriptionFragment.setArguments(bundle);
        ((BaseContainerFragment)(fragmentToShow.getParentFragment())).replaceFragment(subscriptionFragment, true, true);
    }

}
