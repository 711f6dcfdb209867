/*
 * Shows a form for creating or editing one job row in the jobs table and saves it when the Done
 * menu item is chosen; a null jobID means a new job. initView loads the job into jobInfoDict,
 * fills the views and wires the row click listeners. The rounding, clock-out reminder and overtime
 * rows push sub-screens through the parent BaseContainerFragment, and the package-private update
 * methods write the edited values back into jobInfoDict, where saveJob reads them. The pay period
 * spinner drives adjustPayPeriodEndRows and fetchPayPeriodEndValues, which keep periodEndDate1 and
 * periodEndDate2 ready for saveJob. On edit, saveJob compares the new values with the stored row
 * and recalculates the job's entries when something changed.
 */
package com.jallazo.android.hourstracker.SVGFragments.AddFragments;

import static com.jallazo.android.hourstracker.Constants.*;
import static com.jallazo.android.hourstracker.DatabaseFields.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jallazo.android.hourstracker.DatabaseFields;
import com.jallazo.android.hourstracker.ExternalDbOpenHelper;
import com.jallazo.android.hourstracker.R;
import com.jallazo.android.hourstracker.SVGFragments.BaseContainerFragment;
import com.jallazo.android.hourstracker.common.CalcLib;
import com.jallazo.android.hourstracker.common.CommonLib;
import com.jallazo.android.hourstracker.common.DateLib;
import com.jallazo.android.hourstracker.common.HoursLib;
import com.jallazo.android.hourstracker.common.MoneyTextWatcher;
import com.jallazo.android.hourstracker.common.SharedSettings;
import com.jallazo.android.hourstracker.common.universalpickerdialog.UniversalPickerDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

// ############################# ADD JOB FRAGMENT ###################################
public class AddJobFragment extends Fragment
    implements View.OnClickListener, UniversalPickerDialog.OnPickListener {

  /**
   * -1 means no rounding has been loaded yet; initView turns the pair into
   * ROUNDING_MODE_NONE_VALUE and 0 when either one is still -1. Both values are handed to
   * RoundingModeFragment and stored as text by saveJob.
   */
  private int roundingMode = -1;
  private int roundingMinutes = -1;
  /**
   * Null selects insert in saveJob and the "add" title in onResume; any other value is the job row
   * to edit. initView reads it, so it has to be set before the fragment's activity is created.
   */
  public String jobID;
  /**
   * Working copy of the job's columns, keyed by the DatabaseFields names and holding text values.
   * It is loaded once while null, changed by the update methods, and read by saveJob for the
   * overtime and reminder values, which have no field on this screen.
   */
  private HashMap<String, String> jobInfoDict;

  /**
   * Keys passed to UniversalPickerDialog.setKey; onPick compares the returned key with them to
   * know which picker answered.
   */
  private int keyWeeklyPayPeriod = 1;
  private int keyTwiceMonthPayPeriod = 2;
  private int keyMonthlyPayPeriod = 3;
  /**
   * Zero-based indexes. The weekly one points into HoursLib.fetchWeekDayOptions() with Sunday as
   * 0, and the month-day ones point into the ordinal_month_days array, so index + 1 is the day of
   * the month; for example, 6 is the 7th and 20 is the 21st.
   */
  private int weeklyPayPeriodEndDay = 0;
  private int twiceMonthPayPeriodEndDay1 = 6;
  private int twiceMonthPayPeriodEndDay2 = 20;
  private int monthlyPayPeriodEndDay = 6;
  /**
   * Filled by fetchPayPeriodEndValues for the selected pay period and formatted by saveJob. Only
   * the twice-a-month branch sets periodEndDate2; the other branches reset it to null.
   */
  private Date periodEndDate1, periodEndDate2;
  /**
   * Anchor dates for the two-week and four-week cycles. They start at the current time and are
   * replaced either by the stored date on edit or by the date picker.
   */
  private Date everyTwoWeekPayPeriodEndDate = new Date();
  private Date everyFourWeekPayPeriodEndDate = new Date();

  /**
   * Inflated without a parent, so the root's layout attributes are not resolved against a
   * container. The child views are later found through activity.findViewById rather than through
   * this returned root.
   */
  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_add_job, null);
  }

  /**
   * setHasOptionsMenu makes onCreateOptionsMenu run so the Done item appears. initView looks up
   * views through getActivity(), so it runs here, after the view exists.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
      initView();
  }

  /**
   * Runs on every resume, so the title is set again when a sub-screen is popped and this screen
   * comes back.
   */
  @Override
  public void onResume() {
    super.onResume();
    Activity activity = getActivity();
    if (activity != null) {
      String title = activity.getResources().getString(R.string.add_new_job_nav_title);
      if (jobID != null) {
        title = activity.getResources().getString(R.string.edit_job_button_title);
      }
      // The cast assumes the host is an AppCompatActivity; a missing action bar only skips the
      // title.
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) { actionBar.setTitle(title); }
    }
  }

  /**
   * Hides the soft keyboard whenever this screen leaves the foreground, including when a
   * sub-screen replaces it.
   */
  @Override
  public void onPause() {
    super.onPause();
    FragmentActivity activity = getActivity();
    if (activity != null) { CommonLib.hideKeyboard(activity); }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.common_done_menu, menu);
  }

  /**
   * Only action_done is handled, and it reports true even when no activity is attached. Returning
   * false for other ids lets the rest of the menu chain handle them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case R.id.action_done:
        if (getActivity() != null) {
          saveJob();
        }
        return true;
      default:
        return false;
    }
  }

  /**
   * Reads the form and validates the title, then inserts or updates the row and navigates back. On
   * edit it also reconciles existing entries with the changed settings. With an empty title it
   * returns before anything is written, gives no message and stays on the screen.
   */
  private void saveJob() {
    // save the job
    Activity activity = getActivity();
    if (activity != null) {
      EditText jobTitle = activity.findViewById(R.id.text_job_title);
      EditText jobHourlyRate = activity.findViewById(R.id.text_rate_per_hour);
      // The overtime and reminder values come from jobInfoDict and not from views, because they
      // are edited on the sub-screens and written back by updateOverTimeHours and
      // updateClockOutReminderTime.
      String overtimeMinutes1Daily = jobInfoDict.get(DatabaseFields.JOB_DAILY_OT1_MINUTES);
      String overtimeMinutes2Daily = jobInfoDict.get(DatabaseFields.JOB_DAILY_OT2_MINUTES);
      String overtimeRate1Daily = jobInfoDict.get(DatabaseFields.JOB_DAILY_OT1_RATE);
      String overtimeRate2Daily = jobInfoDict.get(DatabaseFields.JOB_DAILY_OT2_RATE);
      String clockOutReminderDaily =
          jobInfoDict.get(DatabaseFields.JOB_CLOCK_OUT_REMINDER_DAILY);

      String overtimeMinutes1Weekly = jobInfoDict.get(DatabaseFields.JOB_WEEKLY_OT1_MINUTES);
      String overtimeMinutes2Weekly = jobInfoDict.get(DatabaseFields.JOB_WEEKLY_OT2_MINUTES);
      String overtimeRate1Weekly = jobInfoDict.get(DatabaseFields.JOB_WEEKLY_OT1_RATE);
      String overtimeRate2Weekly = jobInfoDict.get(DatabaseFields.JOB_WEEKLY_OT2_RATE);
      String clockOutReminderWeekly =
          jobInfoDict.get(DatabaseFields.JOB_CLOCK_OUT_REMINDER_WEEKLY);

      EditText taxRateEditText = activity.findViewById(R.id.text_tax_rate);

      EditText flatDeductionEditText = activity.findViewById(R.id.flat_deduction_amount);
      SwitchCompat doubleDipping = activity.findViewById(R.id.doubleDippingOvertimeSwitch);

      // Validate the title
      String jobTitleName = jobTitle.getText().toString();
      // Filtering runs before the empty-title check, so text that filters down to nothing counts
      // as empty.
      jobTitleName = CommonLib.filterInputString(jobTitleName);

      // Validate the hourly rate
      String jobHourlyRateStr = jobHourlyRate.getText().toString();
      jobHourlyRateStr = CommonLib.filterInputString(jobHourlyRateStr);
      // An empty rate is saved as "0.00"; it is replaced before cleaning, which rejects empty text.
      // On edit it is later parsed with BigDecimal, so it must be plain numeric text.
      if (jobHourlyRateStr.length() == 0) {
        jobHourlyRateStr = "0";
      }
      jobHourlyRateStr = CommonLib.cleanAmountString(jobHourlyRateStr);

      // Check to see the job title is not empty
      if (jobTitleName.length() == 0) {
        // Leaves without saving and without leaving the screen.
        return;
      }

      // double dipping
      int isDoubleDipping = DOUBLE_DIPPING_OFF_VALUE;
      // The switch state is stored as the decimal text of DOUBLE_DIPPING_ON_VALUE or
      // DOUBLE_DIPPING_OFF_VALUE, and the edit branch later parses the old value the same way.
      if (doubleDipping.isChecked()) {
        isDoubleDipping = DOUBLE_DIPPING_ON_VALUE;
      }
      String jobDoubleDipping = Integer.toString(isDoubleDipping);

      // PAY PERIOD AND PAY PERIOD END DATE
      String payPeriodType = Integer.toString(fetchPayPeriodSpinnerValue());
      // Relies on fetchPayPeriodEndValues having set periodEndDate1; initView reaches that method
      // through adjustPayPeriodEndRows before the user can press Done.
      String periodEndDate1Value =
          SharedSettings.getInstance().databaseDateFormatter.format(periodEndDate1);
      // For every pay period except twice a month, the second end date is saved as an empty
      // string. The edit branch compares this same string against the stored one.
      String periodEndDate2Value = "";
      if (periodEndDate2 != null) {
        periodEndDate2Value = SharedSettings.getInstance().databaseDateFormatter.format(periodEndDate2);
      }

      // Unlike the hourly rate and the flat deduction, the tax rate is not passed through
      // cleanAmountString; only empty text is replaced with "0".
      String taxRateStr = taxRateEditText.getText().toString();
      taxRateStr = CommonLib.filterInputString(taxRateStr);
      if (taxRateStr.length() == 0) {
        taxRateStr = "0";
      }

      String flatDeductionStr = flatDeductionEditText.getText().toString();
      flatDeductionStr = CommonLib.filterInputString(flatDeductionStr);
      if (flatDeductionStr.length() == 0) {
        flatDeductionStr = "0";
      }
      // Same treatment as the hourly rate: empty becomes "0" first, and then the amount text is
      // cleaned.
      flatDeductionStr = CommonLib.cleanAmountString(flatDeductionStr);

      ExternalDbOpenHelper dbHelperExternal =
          ExternalDbOpenHelper.getInstance(activity, DATABASE_NAME);

      // New jobs always leave the screen right after the insert. Edits leave here only when the
      // hourly rate is unchanged; otherwise the rate dialog's buttons do it.
      boolean saveAndExit = false;

      if (jobID == null) { // NEW JOB

        // The column order must match jobParams position by position: 20 columns, 20 placeholders
        // and 20 values.
        String jobInsertQuery =
            "INSERT INTO "
                + TABLE_JOBS
                + "("
                + JOB_TITLE
                + ","
                + JOB_HOURLY_RATE
                + ","
                + JOB_ROUNDING_TIME
                + ","
                + JOB_ROUNDING_MODE
                + ","
                + JOB_CLOCK_OUT_REMINDER_DAILY
                + ","
                + JOB_CLOCK_OUT_REMINDER_WEEKLY
                + ","
                + JOB_DAILY_OT1_RATE
                + ","
                + JOB_WEEKLY_OT1_RATE
                + ","
                + JOB_DAILY_OT1_MINUTES
                + ","
                + JOB_WEEKLY_OT1_MINUTES
                + ","
                + JOB_DAILY_OT2_RATE
                + ","
                + JOB_WEEKLY_OT2_RATE
                + ","
                + JOB_DAILY_OT2_MINUTES
                + ","
                + JOB_WEEKLY_OT2_MINUTES
                + ","
                + JOB_DOUBLE_DIPPING_OT
                + ","
                + JOB_PAY_PERIOD
                + ","
                + JOB_PAY_PERIOD_DATE_1
                + ","
                + JOB_PAY_PERIOD_DATE_2
                + ","
                + JOB_TAX_RATE
                + ","
                + JOB_FLAT_DEDUCTION
                + ")"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Values are bound as strings; the two rounding ints are turned into decimal text to match
        // what initView parses back.
        String[] jobParams =
            new String[] {
              jobTitleName,
              jobHourlyRateStr,
              Integer.toString(roundingMinutes),
              Integer.toString(roundingMode),
              clockOutReminderDaily,
              clockOutReminderWeekly,
              overtimeRate1Daily,
              overtimeRate1Weekly,
              overtimeMinutes1Daily,
              overtimeMinutes1Weekly,
              overtimeRate2Daily,
              overtimeRate2Weekly,
              overtimeMinutes2Daily,
              overtimeMinutes2Weekly,
              jobDoubleDipping,
              payPeriodType,
              periodEndDate1Value,
              periodEndDate2Value,
              taxRateStr,
              flatDeductionStr
            };
        // Bound arguments keep the user's title and amounts out of the SQL text itself.
        dbHelperExternal.database.execSQL(jobInsertQuery, jobParams);
        saveAndExit = true;
      } else { // EDIT JOB

        // The old row is read before the UPDATE runs, so the comparisons below see the previous
        // settings and not the ones just written.
        HashMap<String, String> oldJobDict = HoursLib.fetchJobDetails(activity, jobID);

        // The same 20 columns as the insert, with jobID bound to the final placeholder of the
        // WHERE clause; jobUpdateParams therefore has 21 entries.
        String jobUpdateQuery =
            "UPDATE "
                + TABLE_JOBS
                + " SET "
                + JOB_TITLE
                + "=?,"
                + JOB_HOURLY_RATE
                + "=?,"
                + JOB_ROUNDING_TIME
                + "=?,"
                + JOB_ROUNDING_MODE
                + "=?,"
                + JOB_CLOCK_OUT_REMINDER_DAILY
                + "=?,"
                + JOB_CLOCK_OUT_REMINDER_WEEKLY
                + "=?,"
                + JOB_DAILY_OT1_RATE
                + "=?,"
                + JOB_WEEKLY_OT1_RATE
                + "=?,"
                + JOB_DAILY_OT1_MINUTES
                + "=?,"
                + JOB_WEEKLY_OT1_MINUTES
                + "=?,"
                + JOB_DAILY_OT2_RATE
                + "=?,"
                + JOB_WEEKLY_OT2_RATE
                + "=?,"
                + JOB_DAILY_OT2_MINUTES
                + "=?,"
                + JOB_WEEKLY_OT2_MINUTES
                + "=?,"
                + JOB_DOUBLE_DIPPING_OT
                + "=?,"
                + JOB_PAY_PERIOD
                + "=?,"
                + JOB_PAY_PERIOD_DATE_1
                + "=?,"
                + JOB_PAY_PERIOD_DATE_2
                + "=?,"
                + JOB_TAX_RATE
                + "=?,"
                + JOB_FLAT_DEDUCTION
                + "=?"
                + " WHERE "
                + JOB_ID
                + "=?";

        String[] jobUpdateParams =
            new String[] {
              jobTitleName,
              jobHourlyRateStr,
              Integer.toString(roundingMinutes),
              Integer.toString(roundingMode),
              clockOutReminderDaily,
              clockOutReminderWeekly,
              overtimeRate1Daily,
              overtimeRate1Weekly,
              overtimeMinutes1Daily,
              overtimeMinutes1Weekly,
              overtimeRate2Daily,
              overtimeRate2Weekly,
              overtimeMinutes2Daily,
              overtimeMinutes2Weekly,
              jobDoubleDipping,
              payPeriodType,
              periodEndDate1Value,
              periodEndDate2Value,
              taxRateStr,
              flatDeductionStr,
              jobID
            };
        dbHelperExternal.database.execSQL(jobUpdateQuery, jobUpdateParams);

        // Either old value may be missing. A missing double-dipping flag counts as off, and a
        // missing pay period is handled in the pay-period branch.
        String oldPayPeriod = oldJobDict.get(JOB_PAY_PERIOD);
        String oldDoubleDipping1 = oldJobDict.get(JOB_DOUBLE_DIPPING_OT);
        int oldDoubleDipping = DOUBLE_DIPPING_OFF_VALUE;
        if (oldDoubleDipping1 != null) {
          oldDoubleDipping = Integer.parseInt(oldDoubleDipping1);
        }

        String oldRate1Day = oldJobDict.get(JOB_DAILY_OT1_RATE);
        // Rates are compared as BigDecimal, and BigDecimal.equals also compares scale, so "1.50"
        // against "1.5" counts as a change. Both the stored and the new text must be plain
        // numbers, since the String constructor throws on anything else, including null.
        BigDecimal oldRate1DayDn = new BigDecimal(oldRate1Day);
        BigDecimal newRate1DayDn = new BigDecimal(overtimeRate1Daily);

        String oldRate2Day = oldJobDict.get(JOB_DAILY_OT2_RATE);
        BigDecimal oldRate2DayDn = new BigDecimal(oldRate2Day);
        BigDecimal newRate2DayDn = new BigDecimal(overtimeRate2Daily);

        String oldRate1Week = oldJobDict.get(JOB_WEEKLY_OT1_RATE);
        BigDecimal oldRate1WeekDn = new BigDecimal(oldRate1Week);
        BigDecimal newRate1WeekDn = new BigDecimal(overtimeRate1Weekly);

        String oldRate2Week = oldJobDict.get(JOB_WEEKLY_OT2_RATE);
        BigDecimal oldRate2WeekDn = new BigDecimal(oldRate2Week);
        BigDecimal newRate2WeekDn = new BigDecimal(overtimeRate2Weekly);

        String oldHourlyRate = oldJobDict.get(JOB_HOURLY_RATE);
        BigDecimal oldHourlyRateDn = new BigDecimal(oldHourlyRate);
        BigDecimal newHourlyRateDn = new BigDecimal(jobHourlyRateStr);

        // The if/else chain stops at the first difference it finds, so at most one branch runs per
        // save. When the hourly rate changed, none of the later branches run, and the dialog
        // buttons decide what happens to existing entries.
        if (!oldHourlyRateDn.equals(newHourlyRateDn)) {
          // show an alert
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          // Cancelable, so dismissing the dialog without a button keeps the saved job but neither
          // updates entries nor leaves the screen.
          builder.setMessage("Do you want to update all existing time worked to this new pay rate?.");
          builder.setCancelable(true);
          // An effectively final copy is needed because jobHourlyRateStr was reassigned above, and
          // the anonymous listeners can capture only effectively final locals.
          String finalJobHourlyRateStr = jobHourlyRateStr;
          builder.setPositiveButton(
              "Update existing time",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Gives every entry of this job the new rate, then calls
                  // CalcLib.updateAllEntriesOfJob for the job.
                  String tableUpdateQuery =
                      "UPDATE "
                          + TABLE_ENTRIES
                          + " SET "
                          + ENTRY_HOURLY_RATE
                          + "=? WHERE "
                          + ENTRY_JOB_ID
                          + "=?";

                  String[] tableUpdateParams = new String[] {finalJobHourlyRateStr, jobID};
                  dbHelperExternal.database.execSQL(tableUpdateQuery, tableUpdateParams);
                  CalcLib.updateAllEntriesOfJob(activity, jobID);
                  // The dialog is closed before the activity's back handling pops this screen.
                  dialog.cancel();
                    activity.onBackPressed();
                }
              });
          builder.setNegativeButton(
              "Leave existing time as-is",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Only entries whose status equals ENTRY_STATUS_ONGOING get the new rate, and no
                  // recalculation call follows, so finished entries keep their old rate and
                  // totals.
                  String ongoingUpdateQuery =
                      "UPDATE "
                          + TABLE_ENTRIES
                          + " SET "
                          + ENTRY_HOURLY_RATE
                          + "=? WHERE "
                          + ENTRY_JOB_ID
                          + "=? AND "
                          + ENTRY_STATUS
                          + "=?";
                  String[] ongoingUpdateQuArgs =
                      new String[] {
                        finalJobHourlyRateStr,
                        jobID,
                        Integer.toString(ENTRY_STATUS_ONGOING)
                      };
                  dbHelperExternal.database.execSQL(ongoingUpdateQuery, ongoingUpdateQuArgs);
                  dialog.cancel();
                    activity.onBackPressed();
                }
              });
          AlertDialog alert = builder.create();
          alert.show();
        } else if (!Integer.toString(roundingMode)
            .equals(oldJobDict.get(JOB_ROUNDING_MODE))) {
          // rounding mode changed on existing entries
          HoursLib.updateTimeEntryForJobID(activity, jobID);
          // Only the two rounding branches call HoursLib.updateTimeEntryForJobID, and they call it
          // before CalcLib.updateAllEntriesOfJob. The stored values are compared as the same
          // decimal text that saveJob writes.
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!Integer.toString(roundingMinutes)
            .equals(oldJobDict.get(JOB_ROUNDING_TIME))) {
          // rounding minutes changed on existing entries
          HoursLib.updateTimeEntryForJobID(activity, jobID);
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        }
        // DAILY OVERTIME
        else if (!overtimeMinutes1Daily.equals(oldJobDict.get(JOB_DAILY_OT1_MINUTES))) {
          // min1 changed on existing entries
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!overtimeMinutes2Daily.equals(oldJobDict.get(JOB_DAILY_OT2_MINUTES))) {
          // min2 changed on existing entries
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!oldRate1DayDn.equals(newRate1DayDn)) {
          // Overtime minutes are compared as text, which calls equals on the values from
          // jobInfoDict, so those values must not be null. Rates are compared as BigDecimal, with
          // the scale rule noted above.
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!newRate2DayDn.equals(oldRate2DayDn)) {
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        }
        // WEEKLY OVERTIME
        else if (!overtimeMinutes1Weekly.equals(oldJobDict.get(JOB_WEEKLY_OT1_MINUTES))) {
          // min1 changed on existing entries
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!overtimeMinutes2Weekly.equals(oldJobDict.get(JOB_WEEKLY_OT2_MINUTES))) {
          // min2 changed on existing entries
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!oldRate1WeekDn.equals(newRate1WeekDn)) {
          // The weekly overtime checks mirror the daily ones; any single difference triggers one
          // recalculation of the job's entries.
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!newRate2WeekDn.equals(oldRate2WeekDn)) {
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (isDoubleDipping != oldDoubleDipping) {
          // Compares the parsed ints, so a stored flag missing from the old row counts as off.
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        }

        // PAY PERIOD AND PAY PERIOD END DATE
        else if (!payPeriodType.equals(oldPayPeriod)) {
          // pay period changed on existing entries
          int newPayPeriodVal = Integer.parseInt(payPeriodType);
          // A missing old pay period is treated as weekly. For example, a job stored with no pay
          // period and now saved as monthly falls to the else branch and is recalculated.
          int oldPayPeriodVal = PAY_PERIOD_WEEKLY_VALUE;
          if (oldPayPeriod != null) {
            oldPayPeriodVal = Integer.parseInt(oldPayPeriod);
          }
          // Switching between monthly and twice a month, in either direction, leaves the entries
          // alone because the if body is empty. Every other change of pay period type recalculates
          // them.
          if ((newPayPeriodVal == PAY_PERIOD_MONTHLY_VALUE
                  && oldPayPeriodVal == PAY_PERIOD_TWICE_PER_MONTH_VALUE)
              || (newPayPeriodVal == PAY_PERIOD_TWICE_PER_MONTH_VALUE
                  && oldPayPeriodVal == PAY_PERIOD_MONTHLY_VALUE)) {
          } else {
            CalcLib.updateAllEntriesOfJob(activity, jobID);
          }
        } else if (!periodEndDate1Value.equals(oldJobDict.get(JOB_PAY_PERIOD_DATE_1))) {
          // pay period end date changed on existing entries
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        } else if (!periodEndDate2Value.equals(oldJobDict.get(JOB_PAY_PERIOD_DATE_2))) {
          // pay period end date changed on existing entries
          CalcLib.updateAllEntriesOfJob(activity, jobID);
        }
        // when the hourly rate changed, the dialog buttons leave the screen
        saveAndExit = oldHourlyRateDn.equals(newHourlyRateDn);
      }
      // Uses the activity's back handling to pop this screen after the row is written.
      if (saveAndExit) {
          activity.onBackPressed();
      }
    }
  }

  /**
   * Turns the stored end dates back into the picker fields for the stored pay period; initView
   * only calls it when the dates it needs were parsed. Every other pay period's fields keep their
   * defaults.
   */
  private void applyPayPeriodDatesOnInitForEditJob(
      int payPeriod, Date payPeriodEndValue1, Date payPeriodEndValue2) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(payPeriodEndValue1);
    // Calendar numbers the days Sunday through Saturday, and the chain maps them to 0 through 6,
    // which is the order of the weekday picker options.
    if (payPeriod == PAY_PERIOD_WEEKLY_VALUE) {
      int day = calendar.get(Calendar.DAY_OF_WEEK);
      if (day == Calendar.SUNDAY) {
        weeklyPayPeriodEndDay = 0;
      } else if (day == Calendar.MONDAY) {
        weeklyPayPeriodEndDay = 1;
      } else if (day == Calendar.TUESDAY) {
        weeklyPayPeriodEndDay = 2;
      } else if (day == Calendar.WEDNESDAY) {
        weeklyPayPeriodEndDay = 3;
      } else if (day == Calendar.THURSDAY) {
        weeklyPayPeriodEndDay = 4;
      } else if (day == Calendar.FRIDAY) {
        weeklyPayPeriodEndDay = 5;
      } else if (day == Calendar.SATURDAY) {
        weeklyPayPeriodEndDay = 6;
      }
    } else if (payPeriod == PAY_PERIOD_MONTHLY_VALUE) {
      // The stored anchor's day of the month, minus one, gives the ordinal_month_days index; a
      // date on the 15th gives 14.
      monthlyPayPeriodEndDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;
    } else if (payPeriod == PAY_PERIOD_EVERY_TWO_WEEKS_VALUE) {
      // The two-week and four-week cycles keep the full stored date, because
      // fetchPayPeriodEndValues counts whole periods from it.
      everyTwoWeekPayPeriodEndDate = calendar.getTime();
    } else if (payPeriod == PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE) {
      everyFourWeekPayPeriodEndDate = calendar.getTime();
    } else if (payPeriod == PAY_PERIOD_TWICE_PER_MONTH_VALUE) {
      // Needs the second stored date; initView's guard ensures it is present for this pay period.
      Calendar calendar2 = Calendar.getInstance();
      calendar2.setTime(payPeriodEndValue2);
      twiceMonthPayPeriodEndDay1 = calendar.get(Calendar.DAY_OF_MONTH) - 1;
      twiceMonthPayPeriodEndDay2 = calendar2.get(Calendar.DAY_OF_MONTH) - 1;
    }
  }

  /**
   * Each row's click opens its own editor. The sub-screens get the current values through public
   * fields before they are pushed, and the cast assumes the parent fragment is a
   * BaseContainerFragment.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rounding_mode_picker_layout:
        {
          Bundle args = new Bundle();
          args.putString(FRAGMENT_TAG_NAME, TAG_FRAGMENT_ROUNDING_MODE);

          // The current pair is copied in so the rounding screen opens on the job's present
          // values.
          RoundingModeFragment roundingModeFragment = new RoundingModeFragment();
          roundingModeFragment.roundingMinutes = this.roundingMinutes;
          roundingModeFragment.roundingMode = this.roundingMode;
          roundingModeFragment.setArguments(args);
          ((BaseContainerFragment) getParentFragment())
              .replaceFragment(roundingModeFragment, true, true);
        }
        break;
      case R.id.clock_out_reminder_picker_layout:
        {
          Bundle args = new Bundle();
          args.putString(FRAGMENT_TAG_NAME, TAG_FRAGMENT_CLOCK_OUT_REMINDER);

          ClockOutReminderFragment clockOutReminderFragment = new ClockOutReminderFragment();
          clockOutReminderFragment.setArguments(args);
          // The reminder values go over as the stored text, which may be null or empty.
          String dailyReminderValue = jobInfoDict.get(JOB_CLOCK_OUT_REMINDER_DAILY);
          String weeklyReminderValue = jobInfoDict.get(JOB_CLOCK_OUT_REMINDER_WEEKLY);
          clockOutReminderFragment.dailyReminderTotalTime = dailyReminderValue;
          clockOutReminderFragment.weeklyReminderTotalTime = weeklyReminderValue;
          ((BaseContainerFragment) getParentFragment())
              .replaceFragment(clockOutReminderFragment, true, true);
        }
        break;
      case R.id.weekly_overtime_picker_layout:
        {
          Bundle args = new Bundle();
          args.putString(FRAGMENT_TAG_NAME, TAG_FRAGMENT_WEEKLY_OVERTIME);

          OvertimeFragment overtimeFragment = new OvertimeFragment();
          overtimeFragment.setArguments(args);
          String overtimeMinutes1Weekly = jobInfoDict.get(JOB_WEEKLY_OT1_MINUTES);
          String overtimeMinutes2Weekly = jobInfoDict.get(JOB_WEEKLY_OT2_MINUTES);
          String overtimeRate1Weekly = jobInfoDict.get(JOB_WEEKLY_OT1_RATE);
          String overtimeRate2Weekly = jobInfoDict.get(JOB_WEEKLY_OT2_RATE);

          overtimeFragment.overtimeMode = OT_MODE_WEEKLY;
          // Minutes are parsed as ints and rates as doubles, so the values in jobInfoDict must be
          // numeric text or parsing throws.
          overtimeFragment.ot1Minutes = Integer.parseInt(overtimeMinutes1Weekly);
          overtimeFragment.ot2Minutes = Integer.parseInt(overtimeMinutes2Weekly);
          overtimeFragment.ot1Rate = Double.parseDouble(overtimeRate1Weekly);
          overtimeFragment.ot2Rate = Double.parseDouble(overtimeRate2Weekly);
          ((BaseContainerFragment) getParentFragment())
              .replaceFragment(overtimeFragment, true, true);
        }
        break;
      case R.id.daily_overtime_picker_layout:
        {
          Bundle args = new Bundle();
          args.putString(FRAGMENT_TAG_NAME, TAG_FRAGMENT_DAILY_OVERTIME);

          OvertimeFragment overtimeFragment = new OvertimeFragment();
          overtimeFragment.setArguments(args);
          String overtimeMinutes1Daily = jobInfoDict.get(JOB_DAILY_OT1_MINUTES);
          String overtimeMinutes2Daily = jobInfoDict.get(JOB_DAILY_OT2_MINUTES);
          String overtimeRate1Daily = jobInfoDict.get(JOB_DAILY_OT1_RATE);
          String overtimeRate2Daily = jobInfoDict.get(JOB_DAILY_OT2_RATE);

          overtimeFragment.overtimeMode = OT_MODE_DAILY;
          // Same as the weekly case, but with the daily keys and OT_MODE_DAILY.
          overtimeFragment.ot1Minutes = Integer.parseInt(overtimeMinutes1Daily);
          overtimeFragment.ot2Minutes = Integer.parseInt(overtimeMinutes2Daily);
          overtimeFragment.ot1Rate = Double.parseDouble(overtimeRate1Daily);
          overtimeFragment.ot2Rate = Double.parseDouble(overtimeRate2Daily);
          ((BaseContainerFragment) getParentFragment())
              .replaceFragment(overtimeFragment, true, true);
        }
        break;
      case R.id.enable_double_dipping_layout:
        {
          Activity activity = getActivity();
          if (activity != null) {
            // toggle the switch
            SwitchCompat doubleDipping = activity.findViewById(R.id.doubleDippingOvertimeSwitch);
            // Tapping anywhere on the row flips the switch; saveJob reads the switch itself, so
            // nothing else needs updating here.
            doubleDipping.toggle();
          }
        }
        break;
      case R.id.pay_period_picker_layout:
        {
          Activity activity = getActivity();
          if (activity != null) {
            // open the spinner
            Spinner spinner = activity.findViewById(R.id.pay_period_spinner);
            // Opens the spinner's dropdown. The choice then arrives through onItemSelected, which
            // calls adjustPayPeriodEndRows.
            spinner.performClick();
          }
        }
        break;
      case R.id.weekly_pay_period_end_picker_layout:
        {
          // Opens on the current weekday index. The result comes back through onPick under
          // keyWeeklyPayPeriod.
          new UniversalPickerDialog.Builder(getActivity())
              .setTitle(getString(R.string.period_ends_text))
              .setListener(this)
              .setInputs(
                  new UniversalPickerDialog.Input(
                      weeklyPayPeriodEndDay, HoursLib.fetchWeekDayOptions()))
              .setKey(keyWeeklyPayPeriod)
              .show();
        }
        break;
      case R.id.two_week_pay_period_end_picker_layout:
        {
          FragmentActivity activity = getActivity();
          if (activity != null) {
            // The calendar starts at the current anchor so the dialog opens on it. Calendar months
            // and DatePicker months are both zero-based, so monthOfYear is passed straight
            // through.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(everyTwoWeekPayPeriodEndDate);
            DatePickerDialog.OnDateSetListener date =
                new DatePickerDialog.OnDateSetListener() {
                  @Override
                  public void onDateSet(
                      DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // Only year, month and day change, so the anchor keeps its time of day. The
                    // label is refreshed for the two-week value directly, without reading the
                    // spinner.
                    everyTwoWeekPayPeriodEndDate = calendar.getTime();
                    fetchPayPeriodEndValues(PAY_PERIOD_EVERY_TWO_WEEKS_VALUE);
                  }
                };
            new DatePickerDialog(
                    activity,
                    date,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
                .show();
          }
        }
        break;
      case R.id.twice_month_pay_period_end_picker_layout:
        {
          // Two columns, both indexing ordinal_month_days. Their order is not checked, so the
          // first day may come after the second.
          new UniversalPickerDialog.Builder(getActivity())
              .setTitle(getString(R.string.period_ends_text))
              .setListener(this)
              .setInputs(
                  new UniversalPickerDialog.Input(
                      twiceMonthPayPeriodEndDay1, getResources().getStringArray(R.array.ordinal_month_days)),
                  new UniversalPickerDialog.Input(
                      twiceMonthPayPeriodEndDay2, getResources().getStringArray(R.array.ordinal_month_days)))
              .setKey(keyTwiceMonthPayPeriod)
              .show();
        }
        break;
      case R.id.monthly_pay_period_end_picker_layout:
        {
          // A single column holding the month-day index; it is returned under keyMonthlyPayPeriod.
          new UniversalPickerDialog.Builder(getActivity())
              .setTitle(getString(R.string.period_ends_on_the_text))
              .setListener(this)
              .setInputs(
                  new UniversalPickerDialog.Input(
                      monthlyPayPeriodEndDay, getResources().getStringArray(R.array.ordinal_month_days)))
              .setKey(keyMonthlyPayPeriod)
              .show();
        }
        break;
      case R.id.four_weeks_pay_period_end_picker_layout:
        {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(everyFourWeekPayPeriodEndDate);
                DatePickerDialog.OnDateSetListener date =
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(
                                    DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // Same as the two-week picker, but it updates the four-week anchor
                                // and label.
                                everyFourWeekPayPeriodEndDate = calendar.getTime();
                                fetchPayPeriodEndValues(PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE);
                            }
                        };
                new DatePickerDialog(
                        activity,
                        date,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH))
                        .show();
            }
        }
        break;
      default:
          break;
    }
  }

  /**
   * Fills the form from jobInfoDict and wires every listener. Because the map is loaded only while
   * null, values changed on sub-screens survive when this method runs again on a rebuilt view.
   */
  private void initView() {
    Activity activity = getActivity();
    if (activity != null) {
      // Get the information about existing job when editing the job
      boolean isFirstLoad = jobInfoDict == null;
      // The lookup also runs when jobID is null; the labels and saveJob then use whatever map it
      // returns.
      if (jobInfoDict == null) {
        jobInfoDict = HoursLib.fetchJobDetails(activity, jobID);
      }

      int isDoubleDipping = DOUBLE_DIPPING_OFF_VALUE;
      String defaultHourlyRate = "0";

      // for edit job
      String jobTitle = "";
      String taxRateStr = "";
      String flatDeductionStr = "";
      // For an existing job, the title, rate, tax and deduction come from the stored row, and
      // rounding and double dipping are parsed when present.
      if (jobID != null) {
        jobTitle = jobInfoDict.get(JOB_TITLE);
        defaultHourlyRate = jobInfoDict.get(JOB_HOURLY_RATE);
        taxRateStr = jobInfoDict.get(JOB_TAX_RATE);
        flatDeductionStr = jobInfoDict.get(JOB_FLAT_DEDUCTION);

        // rounding mode
        String roundingModeStr = jobInfoDict.get(JOB_ROUNDING_MODE);
        if (roundingModeStr != null) {
          roundingMode = Integer.parseInt(roundingModeStr);
        }

        String roudingMinutesStr = jobInfoDict.get(JOB_ROUNDING_TIME);
        if (roudingMinutesStr != null) {
          roundingMinutes = Integer.parseInt(roudingMinutesStr);
        }

        // double dipping
        String isDoubleDippingStr = jobInfoDict.get(JOB_DOUBLE_DIPPING_OT);
        if (isDoubleDippingStr != null) {
          isDoubleDipping = Integer.parseInt(isDoubleDippingStr);
        }
      } else {
        // New jobs start with an empty tax field and a zero flat deduction.
        taxRateStr = "";
        flatDeductionStr = "0";
      }

      // jobTitle
      EditText jobTitleRef = activity.findViewById(R.id.text_job_title);
      jobTitleRef.setText(jobTitle);

      // add a currencySymbol prefix
      EditText hourlyRateRef = activity.findViewById(R.id.text_rate_per_hour);
      // The watcher is attached before setText, so the initial rate is already formatted with the
      // currency symbol.
      hourlyRateRef.addTextChangedListener(new MoneyTextWatcher(hourlyRateRef, CommonLib.currencySymbol));
      hourlyRateRef.setText(defaultHourlyRate);

      // SETTERS
      // rounding mode
      LinearLayout roundingModeLayout = activity.findViewById(R.id.rounding_mode_picker_layout);
      roundingModeLayout.setOnClickListener(this);

      // daily clock out reminder
      LinearLayout clockOutReminderLayout = activity.findViewById(R.id.clock_out_reminder_picker_layout);
      clockOutReminderLayout.setOnClickListener(this);

      // daily overtime hours
      LinearLayout dailyOvertimeLayout = activity.findViewById(R.id.daily_overtime_picker_layout);
      dailyOvertimeLayout.setOnClickListener(this);

      // weekly overtime hours
      LinearLayout weeklyOvertimeLayout = activity.findViewById(R.id.weekly_overtime_picker_layout);
      weeklyOvertimeLayout.setOnClickListener(this);

      // enable double dipping
      LinearLayout doubleDippingLayout = activity.findViewById(R.id.enable_double_dipping_layout);
      doubleDippingLayout.setOnClickListener(this);
      SwitchCompat doubleDipping = activity.findViewById(R.id.doubleDippingOvertimeSwitch);
      // Checked only when the stored flag equals DOUBLE_DIPPING_ON_VALUE; a new job starts
      // unchecked.
      doubleDipping.setChecked(isDoubleDipping == DOUBLE_DIPPING_ON_VALUE);

      // pay period type
      String[] payPeriodTypes =
          new String[] {
            PAY_PERIOD_WEEKLY,
            PAY_PERIOD_EVERY_TWO_WEEKS,
            PAY_PERIOD_TWICE_PER_MONTH,
            PAY_PERIOD_MONTHLY,
            PAY_PERIOD_EVERY_FOUR_WEEKS
          };
      // The array order defines the stored values: position + 1 is the pay period number, and
      // setSelection below does the reverse. Reordering it would change what every job means.
      Spinner spinner = activity.findViewById(R.id.pay_period_spinner);
      ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.pref_spinner_item, payPeriodTypes);
      adapter.setDropDownViewResource(R.layout.pref_spinner_item);
      spinner.setAdapter(adapter);
      // Also fires for the initial and programmatic selections. Running adjustPayPeriodEndRows
      // again only reapplies the visibility and recomputes the end dates.
      spinner.setOnItemSelectedListener(
          new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
              // switch on the item
              adjustPayPeriodEndRows();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
          });
      LinearLayout payPeriodSpinnerLayout = activity.findViewById(R.id.pay_period_picker_layout);
      payPeriodSpinnerLayout.setOnClickListener(this);

      // pay period end date
      LinearLayout weeklyPayPeriodEndLayout =
          activity.findViewById(R.id.weekly_pay_period_end_picker_layout);
      weeklyPayPeriodEndLayout.setOnClickListener(this);
      LinearLayout twoWeekPayPeriodEndLayout =
          activity.findViewById(R.id.two_week_pay_period_end_picker_layout);
      twoWeekPayPeriodEndLayout.setOnClickListener(this);
      LinearLayout twiceMonthPayPeriodEndLayout =
          activity.findViewById(R.id.twice_month_pay_period_end_picker_layout);
      twiceMonthPayPeriodEndLayout.setOnClickListener(this);
      LinearLayout fourWeekPayPeriodEndLayout =
              activity.findViewById(R.id.four_weeks_pay_period_end_picker_layout);
      fourWeekPayPeriodEndLayout.setOnClickListener(this);
      LinearLayout monthlyPayPeriodEndLayout =
          activity.findViewById(R.id.monthly_pay_period_end_picker_layout);
      monthlyPayPeriodEndLayout.setOnClickListener(this);

      // rounding mode AND rounding minutes
      String roundingModeStr = jobInfoDict.get(JOB_ROUNDING_MODE);
      // Read from the map for both new and edited jobs, so values written by updateRoundingValues
      // take effect when the view is rebuilt.
      String roundingTimeStr = jobInfoDict.get(JOB_ROUNDING_TIME);
      if (roundingModeStr != null) {
        roundingMode = Integer.parseInt(roundingModeStr);
      }
      if (roundingTimeStr != null) {
        roundingMinutes = Integer.parseInt(roundingTimeStr);
      }

      // If either value is unset, both are reset together. This keeps roundingMode at or above
      // ROUNDING_MODE_NONE_VALUE, which updateRoundingModeLabel uses as an array offset.
      if (roundingMode == -1 || roundingMinutes == -1) {
        roundingMode = ROUNDING_MODE_NONE_VALUE;
        roundingMinutes = 0;
      }

      // tax rate
      EditText taxRateRef = activity.findViewById(R.id.text_tax_rate);
      // On edit the stored tax text goes in as it is; a new job shows an empty field.
      taxRateRef.setText(taxRateStr);

      // flat deduction
      EditText flatDeductionRef = activity.findViewById(R.id.flat_deduction_amount);
      // The same currency formatting as the hourly rate.
      flatDeductionRef.addTextChangedListener(new MoneyTextWatcher(flatDeductionRef, CommonLib.currencySymbol));
      flatDeductionRef.setText(flatDeductionStr);

      // setup default values for the pay period end date
      String payPeriodString = jobInfoDict.get(JOB_PAY_PERIOD);
      // Without a stored pay period, the spinner stays on its first position and the weekly value
      // is used.
      int payPeriodVal = PAY_PERIOD_WEEKLY_VALUE;
      if (payPeriodString != null) {
        // Stored values start at 1 and spinner positions at 0, so weekly, stored as 1, selects
        // position 0.
        spinner.setSelection(Integer.parseInt(payPeriodString) - 1);
        payPeriodVal = Integer.parseInt(payPeriodString);
      }

      String payPeriodEndDate1str = jobInfoDict.get(JOB_PAY_PERIOD_DATE_1);
      String payPeriodEndDate2str = jobInfoDict.get(JOB_PAY_PERIOD_DATE_2);
      Date payPeriodEndValue1 = null;
      Date payPeriodEndValue2 = null;
      if (payPeriodEndDate1str != null) {
        try {
          payPeriodEndValue1 =
              SharedSettings.getInstance().databaseDateFormatter.parse(payPeriodEndDate1str);
        } catch (Exception e) {
          // A date that fails to parse is logged and stays null, which skips restoring the stored
          // end days below.
          e.printStackTrace();
        }
      }
      if (payPeriodEndDate2str != null) {
        try {
          payPeriodEndValue2 =
              SharedSettings.getInstance().databaseDateFormatter.parse(payPeriodEndDate2str);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Must run before adjustPayPeriodEndRows, which builds the end dates and labels from the
      // fields set here. Only on the first load, so that end days picked before a sub-screen
      // was opened survive the view being built again. A job stored without the end dates that
      // its pay period reads keeps the default end days.
      if (isFirstLoad && payPeriodEndValue1 != null
          && (payPeriodEndValue2 != null || payPeriodVal != PAY_PERIOD_TWICE_PER_MONTH_VALUE)) {
        applyPayPeriodDatesOnInitForEditJob(payPeriodVal, payPeriodEndValue1, payPeriodEndValue2);
      }

      // Set the rounding mode
      updateRoundingModeLabel();

      // Set the clock out reminder
      updateClockOutReminderLabel();

      // Set overtime
      updateOvertimeLabel();

      // Update pay period textview
      adjustPayPeriodEndRows();
    }
  }

  /**
   * Shows only the end-date row that matches the selected pay period, sets the footer text, and
   * recomputes the dates. A value outside the five constants leaves the visibility alone, sets an
   * empty footer, and changes no dates.
   */
  private void adjustPayPeriodEndRows() {
    Activity activity = getActivity();
    if (activity != null) {
      LinearLayout weeklyPayPeriodEndLayout =
          activity.findViewById(R.id.weekly_pay_period_end_picker_layout);
      LinearLayout twoWeekPayPeriodEndLayout =
          activity.findViewById(R.id.two_week_pay_period_end_picker_layout);
      LinearLayout monthlyPayPeriodEndLayout =
          activity.findViewById(R.id.monthly_pay_period_end_picker_layout);
      LinearLayout twiceMonthPayPeriodEndLayout =
          activity.findViewById(R.id.twice_month_pay_period_end_picker_layout);
      LinearLayout fourWeekPayPeriodEndLayout =
              activity.findViewById(R.id.four_weeks_pay_period_end_picker_layout);
      Spinner spinner = activity.findViewById(R.id.pay_period_spinner);
      TextView payPeriodFooterTextRef = activity.findViewById(R.id.pay_period_footer_label);
      String textValue = "";
      // The spinner position + 1 gives the stored pay period number, matching
      // fetchPayPeriodSpinnerValue.
      int payPeriodValue = spinner.getSelectedItemPosition() + 1;

      // Switch on the pay_period value
      if (payPeriodValue == PAY_PERIOD_WEEKLY_VALUE) {
        textValue = getString(R.string.section_job_pay_period_end_weekly);
        weeklyPayPeriodEndLayout.setVisibility(View.VISIBLE);
        twoWeekPayPeriodEndLayout.setVisibility(View.GONE);
        fourWeekPayPeriodEndLayout.setVisibility(View.GONE);
        monthlyPayPeriodEndLayout.setVisibility(View.GONE);
        twiceMonthPayPeriodEndLayout.setVisibility(View.GONE);
      } else if (payPeriodValue == PAY_PERIOD_EVERY_TWO_WEEKS_VALUE) {
          textValue = getString(R.string.section_job_pay_period_end_two_weeks);
          weeklyPayPeriodEndLayout.setVisibility(View.GONE);
          twoWeekPayPeriodEndLayout.setVisibility(View.VISIBLE);
          fourWeekPayPeriodEndLayout.setVisibility(View.GONE);
          monthlyPayPeriodEndLayout.setVisibility(View.GONE);
          twiceMonthPayPeriodEndLayout.setVisibility(View.GONE);
      } else if (payPeriodValue == PAY_PERIOD_TWICE_PER_MONTH_VALUE) {
          textValue = getString(R.string.section_job_pay_period_end_twice_month);
          weeklyPayPeriodEndLayout.setVisibility(View.GONE);
          twoWeekPayPeriodEndLayout.setVisibility(View.GONE);
          fourWeekPayPeriodEndLayout.setVisibility(View.GONE);
          monthlyPayPeriodEndLayout.setVisibility(View.GONE);
          twiceMonthPayPeriodEndLayout.setVisibility(View.VISIBLE);
      } else if (payPeriodValue == PAY_PERIOD_MONTHLY_VALUE) {
          textValue = getString(R.string.section_job_pay_period_end_monthly);
          weeklyPayPeriodEndLayout.setVisibility(View.GONE);
          twoWeekPayPeriodEndLayout.setVisibility(View.GONE);
          fourWeekPayPeriodEndLayout.setVisibility(View.GONE);
          monthlyPayPeriodEndLayout.setVisibility(View.VISIBLE);
          twiceMonthPayPeriodEndLayout.setVisibility(View.GONE);
      } else if (payPeriodValue == PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE) {
          textValue = getString(R.string.section_job_pay_period_end_four_week);
          weeklyPayPeriodEndLayout.setVisibility(View.GONE);
          twoWeekPayPeriodEndLayout.setVisibility(View.GONE);
          fourWeekPayPeriodEndLayout.setVisibility(View.VISIBLE);
          monthlyPayPeriodEndLayout.setVisibility(View.GONE);
          twiceMonthPayPeriodEndLayout.setVisibility(View.GONE);
      }
      payPeriodFooterTextRef.setText(textValue);
      // The end dates and their label are recomputed whenever the visible row changes.
      fetchPayPeriodEndValues(payPeriodValue);
    }
  }

  /**
   * For the given pay period, sets periodEndDate1 and periodEndDate2, the values saveJob stores,
   * and writes the row's "next on" label. A value matching no branch changes nothing.
   */
  private void fetchPayPeriodEndValues(int payPeriodValue) {
    Activity activity = getActivity();
    if (activity != null) {
      Date currentDate = new Date();

      if (payPeriodValue == PAY_PERIOD_WEEKLY_VALUE) {
        // The stored weekly date is whatever DateLib.nextDate returns for today and the chosen
        // weekday index, not the index itself; applyPayPeriodDatesOnInitForEditJob later reads its
        // day of the week back.
        periodEndDate1 = DateLib.nextDate(currentDate, weeklyPayPeriodEndDay, false);
        periodEndDate2 = null;
        String weekDate = SharedSettings.getInstance().displayDateFormatter.format(periodEndDate1);
        // Indexes the same weekday options that the picker shows, so the label names the picked
        // day.
        String valueStr = "Every " + HoursLib.fetchWeekDayOptions()[weeklyPayPeriodEndDay];
        valueStr = valueStr + "\n next on " + weekDate;
        TextView weekPeriodEndTextValue =
            activity.findViewById(R.id.weekly_pay_period_end_value_label);
        weekPeriodEndTextValue.setText(valueStr);

      } else if (payPeriodValue == PAY_PERIOD_EVERY_TWO_WEEKS_VALUE) {
        int lengthOfPeriod = 14;
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(everyTwoWeekPayPeriodEndDate);
        // The stored value is the anchor itself, not the next date shown in the label.
        periodEndDate1 = everyTwoWeekPayPeriodEndDate;
        periodEndDate2 = null;
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(currentDate);
        long milliseconds1 = calendar2.getTimeInMillis();
        long milliseconds2 = calendar1.getTimeInMillis();
        long diff = milliseconds1 - milliseconds2;
        // toDays truncates toward zero, so an anchor 13.5 days back counts as 13 days and an
        // anchor 2.5 days ahead counts as -2.
        long daysDiff = TimeUnit.MILLISECONDS.toDays(diff);
        // Rounds the elapsed days up to whole 14-day periods. With an anchor 10 days back:
        // ceil(10/14)=1, plus 14, so 4 days ahead. Exactly 14 back: plus 14, so today. Three days
        // ahead: ceil(-3/14) is -0.0, so 0 and the anchor itself. Twenty days ahead:
        // ceil(-20/14)=-1, minus 14, so 6 days ahead.
        int incrementFactor = Double.valueOf(
                        Math.ceil(Double.valueOf(daysDiff) / Double.valueOf(lengthOfPeriod))).intValue()
                * lengthOfPeriod;
        Date twoWeekPeriodDate = DateLib.addDaysToDate(everyTwoWeekPayPeriodEndDate, incrementFactor);
        String weekDate =
            SharedSettings.getInstance().displayDateFormatter.format(twoWeekPeriodDate);
        // The weekday name comes from the computed next date. Since the step is a whole number of
        // weeks, it is always the anchor's weekday.
        String dayOfWeek = new SimpleDateFormat(ONLY_DAY_FORMAT, Locale.getDefault()).format(twoWeekPeriodDate);
        String valueStr = "Every other ".concat(dayOfWeek);
        valueStr = valueStr.concat("\n").concat("next on ");
        valueStr = valueStr.concat(weekDate);
        TextView twoWeekPeriodEndTextValue =
            activity.findViewById(R.id.two_week_pay_period_end_value_label);
        twoWeekPeriodEndTextValue.setText(valueStr);

      } else if (payPeriodValue == PAY_PERIOD_TWICE_PER_MONTH_VALUE) {
        // The picker indexes are zero-based, so the defaults 6 and 20 become the 7th and 21st.
        int day1 = twiceMonthPayPeriodEndDay1 + 1;
        int day2 = twiceMonthPayPeriodEndDay2 + 1;
        // These two dates only feed the "next on" label; the values saved are the January-anchored
        // dates below.
        Date monthPeriodDate1 = DateLib.fetchDateFromDay(day1, currentDate);
        Date monthPeriodDate2 = DateLib.fetchDateFromDay(day2, currentDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        String date1 = String.format(Locale.getDefault(), "%02d", day1);
        // The text is built as year, "-01-" and a two-digit day, for example "-01-07" for the 7th,
        // and parsed with databaseDateFormatter. January has 31 days, so every day from 1 to 31
        // forms a real date; only the day of the month is read back on edit.
        String date1String = calendar.get(Calendar.YEAR) + "-01-" + date1;
        String date2 = String.format(Locale.getDefault(), "%02d", day2);
        String date2String = calendar.get(Calendar.YEAR) + "-01-" + date2;
        try {
          Date date1Obj = SharedSettings.getInstance().databaseDateFormatter.parse(date1String);
          Date date2Obj = SharedSettings.getInstance().databaseDateFormatter.parse(date2String);
          periodEndDate1 = date1Obj;
          periodEndDate2 = date2Obj;
          // The label shows whichever of the two fetched dates is earlier. When they are equal,
          // the second one is used.
          if (monthPeriodDate1.compareTo(monthPeriodDate2) >= 0) {
            monthPeriodDate1 = monthPeriodDate2;
          }
          String weekDate =
              SharedSettings.getInstance().displayDateFormatter.format(monthPeriodDate1);
          // Label form: the two ordinals, "of every month", then the next date on a new line.
          String valueStr =
              getResources().getStringArray(R.array.ordinal_month_days)[twiceMonthPayPeriodEndDay1];
          valueStr = valueStr.concat(" & ");
          valueStr =
              valueStr.concat(
                  getResources().getStringArray(R.array.ordinal_month_days)[twiceMonthPayPeriodEndDay2]);
          valueStr = valueStr.concat(" of every month");
          valueStr = valueStr.concat("\n").concat("next on ");
          valueStr = valueStr.concat(weekDate);
          TextView monthPeriodEndTextValue =
              activity.findViewById(R.id.twice_month_pay_period_end_value_label);
          monthPeriodEndTextValue.setText(valueStr);
        } catch (Exception e) {
          // If parsing fails, the error is logged, both end dates keep their earlier values, and
          // the label is not updated.
          e.printStackTrace();
        }

      } else if (payPeriodValue == PAY_PERIOD_MONTHLY_VALUE) {
        // Same index-to-day shift as above; the default index 6 is stored as the 7th.
        int dayOfMonth = monthlyPayPeriodEndDay + 1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        String theDay = String.format(Locale.getDefault(), "%02d", dayOfMonth);
        // Same January anchor as the twice-a-month case. The saved date is that anchor, so only
        // its day of month carries the choice, while the "next on" label uses today.
        String theDayString = calendar.get(Calendar.YEAR) + "-01-" + theDay;
        try {
          periodEndDate1 = SharedSettings.getInstance().databaseDateFormatter.parse(theDayString);
          periodEndDate2 = null;
          // The label's date comes from DateLib.fetchDateFromDay for the chosen day and today,
          // independent of the saved anchor.
          Date monthPeriodDate = DateLib.fetchDateFromDay(dayOfMonth, currentDate);
          String weekDate =
              SharedSettings.getInstance().displayDateFormatter.format(monthPeriodDate);
          String valueStr = "on the ";
          valueStr =
              valueStr.concat(
                  getResources().getStringArray(R.array.ordinal_month_days)[monthlyPayPeriodEndDay]);
          valueStr = valueStr.concat("\n").concat("next on ");
          valueStr = valueStr.concat(weekDate);
          TextView monthPeriodEndTextValue =
              activity.findViewById(R.id.monthly_pay_period_end_value_label);
          monthPeriodEndTextValue.setText(valueStr);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (payPeriodValue == PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE) {
          int lengthOfPeriod = 28;
          Calendar calendar1 = Calendar.getInstance();
          calendar1.setTime(everyFourWeekPayPeriodEndDate);
          // Same scheme as the two-week cycle with a 28-day length. An anchor 30 days back gives
          // ceil(30/28)=2, so 56 days are added, which is 26 days ahead.
          periodEndDate1 = everyFourWeekPayPeriodEndDate;
          periodEndDate2 = null;
          Calendar calendar2 = Calendar.getInstance();
          calendar2.setTime(currentDate);
          long milliseconds1 = calendar2.getTimeInMillis();
          long milliseconds2 = calendar1.getTimeInMillis();
          long diff = milliseconds1 - milliseconds2;
          long daysDiff = TimeUnit.MILLISECONDS.toDays(diff);
          int incrementFactor = Double.valueOf(
                  Math.ceil(Double.valueOf(daysDiff) / Double.valueOf(lengthOfPeriod))).intValue()
                  * lengthOfPeriod;
          Date fourWeekPeriodDate = DateLib.addDaysToDate(everyFourWeekPayPeriodEndDate, incrementFactor);
          String weekDate =
                  SharedSettings.getInstance().displayDateFormatter.format(fourWeekPeriodDate);
          String dayOfWeek = new SimpleDateFormat(ONLY_DAY_FORMAT, Locale.getDefault()).format(fourWeekPeriodDate);
          String valueStr = "Every fourth ".concat(dayOfWeek);
          valueStr = valueStr.concat("\n").concat("next on ");
          valueStr = valueStr.concat(weekDate);
          TextView fourWeekPeriodEndTextValue =
                  activity.findViewById(R.id.four_weeks_pay_period_end_value_label);
          fourWeekPeriodEndTextValue.setText(valueStr);
      }
    }
  }

  /**
   * Called with the values chosen on the rounding screen. Writing them into jobInfoDict matters
   * because initView reloads rounding from the map; the label is only refreshed when initView runs
   * again.
   */
  void updateRoundingValues(int roundingMode, int roundingMinutes) {
    this.roundingMode = roundingMode;
    this.roundingMinutes = roundingMinutes;
    // set the hashmap values
    jobInfoDict.put(JOB_ROUNDING_TIME, Integer.toString(this.roundingMinutes));
    jobInfoDict.put(JOB_ROUNDING_MODE, Integer.toString(roundingMode));
  }

  /**
   * Index 0 of rounding_mode_option_array belongs to ROUNDING_MODE_NONE_VALUE, and each later mode
   * maps to its offset from it. For any mode other than none, the minutes are shown before the
   * option text.
   */
  private void updateRoundingModeLabel() {
    Activity activity = getActivity();
    if (activity != null) {
      String roundingModeValue = getResources().getStringArray(R.array.rounding_mode_option_array)[roundingMode - ROUNDING_MODE_NONE_VALUE];
      TextView roundingModeLabel = activity.findViewById(R.id.rounding_mode_value_label);
      if (roundingMode == ROUNDING_MODE_NONE_VALUE) {
        roundingModeLabel.setText(roundingModeValue);
      } else {
        // Any value of 1 or less, including 0, reads "1 minute"; 15 reads "15 minutes" followed by
        // the option text.
        String minuteString = (roundingMinutes > 1 ? roundingMinutes + " minutes" : "1 minute");
        roundingModeLabel.setText(minuteString + " " + roundingModeValue);
      }
    }
  }

  // ---------------- CLOCK OUT REMINDER -------------- //
  void updateClockOutReminderTime(String dailyTotalTime, String weeklyTotalTime) {
    // Both totals are stored as the text that saveJob writes; updateClockOutReminderLabel treats
    // them as minutes.
    jobInfoDict.put(JOB_CLOCK_OUT_REMINDER_DAILY, dailyTotalTime);
    jobInfoDict.put(JOB_CLOCK_OUT_REMINDER_WEEKLY, weeklyTotalTime);
  }

  /**
   * If either reminder is null, the label keeps its layout text. Otherwise the minutes are split
   * into hours and minutes, and only the non-zero reminders are shown.
   */
  private void updateClockOutReminderLabel() {
    Activity activity = getActivity();
    if (activity != null) {
      final String dailyReminderTime = jobInfoDict.get(JOB_CLOCK_OUT_REMINDER_DAILY);
      final String weeklyReminderTime = jobInfoDict.get(JOB_CLOCK_OUT_REMINDER_WEEKLY);

      TextView clockOutReminderLabel = activity.findViewById(R.id.clock_out_reminder_value_label);
      if (dailyReminderTime != null && weeklyReminderTime != null) {

        // Empty text counts as zero minutes and therefore as "not set"; any other value must be
        // integer text.
        String dailyReminderTimeStr = dailyReminderTime;
        if (dailyReminderTimeStr.length() == 0) {
          dailyReminderTimeStr = "0";
        }
        String weeklyReminderTimeStr = weeklyReminderTime;
        if (weeklyReminderTimeStr.length() == 0) {
          weeklyReminderTimeStr = "0";
        }
        int dailyReminderTimeInt = Integer.parseInt(dailyReminderTimeStr);
        int weeklyReminderTimeInt = Integer.parseInt(weeklyReminderTimeStr);

        // Integer division and remainder split the minutes; 510 becomes 8 hours and 30 minutes.
        int totalHoursDaily = dailyReminderTimeInt / 60;
        int totalMinutesDaily = dailyReminderTimeInt % 60;
        int totalHoursWeekly = weeklyReminderTimeInt / 60;
        int totalMinutesWeekly = weeklyReminderTimeInt % 60;

        String weeklyTimeValue = "Weekly " + HoursLib.fetchFormattedTimeFromHourAndMinutes(totalHoursWeekly, totalMinutesWeekly);
        String dailyTimeValue = "Daily " + HoursLib.fetchFormattedTimeFromHourAndMinutes(totalHoursDaily, totalMinutesDaily);

        // Set the reminder label
        if (dailyReminderTimeInt == 0 && weeklyReminderTimeInt == 0) {
          // Both reminders at zero show "not set". Exactly one non-zero shows that one, and two
          // non-zero values stack daily over weekly. A negative value falls through to the last
          // case.
          clockOutReminderLabel.setText(getString(R.string.not_set_title));
        } else if (dailyReminderTimeInt == 0 && weeklyReminderTimeInt > 0) {
          clockOutReminderLabel.setText(weeklyTimeValue);
        } else if (dailyReminderTimeInt > 0 && weeklyReminderTimeInt == 0) {
          clockOutReminderLabel.setText(dailyTimeValue);
        } else {
          clockOutReminderLabel.setText(dailyTimeValue + "\n" + weeklyTimeValue);
        }
      }
    }
  }

  // ---------------- END CLOCK OUT REMINDER -------------- //

  // ---------------- OVERTIME --------------------------------- //
  void updateOverTimeHours(
      String overtimeMinuteStr1,
      String overtimeRateStr1,
      String overtimeMinuteStr2,
      String overtimeRateStr2,
      int mode) {
    // OT_MODE_DAILY writes the daily keys; any other mode writes the weekly keys. The label is
    // only refreshed when initView runs again.
    if (mode == OT_MODE_DAILY) {
      // set the dailyDict values
      jobInfoDict.put(JOB_DAILY_OT1_MINUTES, overtimeMinuteStr1);
      jobInfoDict.put(JOB_DAILY_OT1_RATE, overtimeRateStr1);
      jobInfoDict.put(JOB_DAILY_OT2_MINUTES, overtimeMinuteStr2);
      jobInfoDict.put(JOB_DAILY_OT2_RATE, overtimeRateStr2);

    } else {
      // set the weekly values
      jobInfoDict.put(JOB_WEEKLY_OT1_MINUTES, overtimeMinuteStr1);
      jobInfoDict.put(JOB_WEEKLY_OT1_RATE, overtimeRateStr1);
      jobInfoDict.put(JOB_WEEKLY_OT2_MINUTES, overtimeMinuteStr2);
      jobInfoDict.put(JOB_WEEKLY_OT2_RATE, overtimeRateStr2);
    }
  }

  /**
   * Both labels are built from jobInfoDict, so they reflect any values written by
   * updateOverTimeHours.
   */
  private void updateOvertimeLabel() {
    Activity activity = getActivity();
    if (activity != null) {
      TextView dailyOvertimeLabel = activity.findViewById(R.id.daily_overtime_value_label);
      updateOTLabels(
          dailyOvertimeLabel,
          jobInfoDict.get(JOB_DAILY_OT1_RATE),
          jobInfoDict.get(JOB_DAILY_OT1_MINUTES),
          jobInfoDict.get(JOB_DAILY_OT2_RATE),
          jobInfoDict.get(JOB_DAILY_OT2_MINUTES));

      TextView weeklyOvertimeLabel = activity.findViewById(R.id.weekly_overtime_value_label);
      updateOTLabels(
          weeklyOvertimeLabel,
          jobInfoDict.get(JOB_WEEKLY_OT1_RATE),
          jobInfoDict.get(JOB_WEEKLY_OT1_MINUTES),
          jobInfoDict.get(JOB_WEEKLY_OT2_RATE),
          jobInfoDict.get(JOB_WEEKLY_OT2_MINUTES));
    }
  }

  /**
   * Builds one overtime label from two tiers. A rate of exactly "1" marks a tier as off, and if
   * any value is null the label is left as it is.
   */
  private void updateOTLabels(
      TextView labelObj,
      String ot1Rate,
      String ot1Minutes,
      String ot2Rate,
      String ot2Minutes) {
    if (ot1Rate != null && ot1Minutes != null && ot2Rate != null && ot2Minutes != null) {
      String labelStr = "";
      // The comparison is on text, so "1.0" or "1.00" counts as an active tier.
      if (ot1Rate.equals("1") && ot2Rate.equals("1")) {
        labelStr = labelStr.concat(getString(R.string.none_button_title));
      } else {
        // Each active tier reads "<rate>x after <h>h, <m>m". For example, rate "1.5" with 510
        // minutes gives "1.5x after 8h, 30m", and 480 minutes gives "1.5x after 8h". With 0
        // minutes nothing follows "after ".
        if (!ot1Rate.equals("1")) {
          int min = Integer.parseInt(ot1Minutes);
          int hour = min / 60;
          int mins = min % 60;
          labelStr = labelStr.concat(ot1Rate).concat("x after ");
          if (hour > 0) {
            labelStr = labelStr.concat(Integer.toString(hour)).concat("h");
            if (mins > 0) {
              labelStr = labelStr.concat(", ");
            }
          }
          if (mins > 0) {
            labelStr = labelStr.concat(Integer.toString(mins)).concat("m");
          }
        }
        if (!ot2Rate.equals("1")) {
          int min = Integer.parseInt(ot2Minutes);
          int hour = min / 60;
          int mins = min % 60;
          // The second tier goes on a new line only when the first tier was printed.
          if (!ot1Rate.equals("1")) {
            labelStr = labelStr.concat("\n");
          }
          labelStr = labelStr.concat(ot2Rate).concat("x after ");
          if (hour > 0) {
            labelStr = labelStr.concat(Integer.toString(hour)).concat("h");
            if (mins > 0) {
              labelStr = labelStr.concat(", ");
            }
          }
          if (mins > 0) {
            labelStr = labelStr.concat(Integer.toString(mins)).concat("m");
          }
        }
      }
      // Also sets the text when neither branch added anything, which happens only if both tiers
      // are off.
      labelObj.setText(labelStr);
    }
  }
  // ---------------- END OVERTIME --------------------------------- //

  // --------------- START PAY PERIOD END  -------------------
  // UniversalPicker Listener
  @Override
  public void onPick(int[] pickedValues, int keyFromDialog) {
    // Stores the picked index or indexes for whichever key answered, then rebuilds the end dates
    // from the spinner's current pay period. An unknown key still triggers the rebuild.
    if (keyFromDialog == keyWeeklyPayPeriod) {
      weeklyPayPeriodEndDay = pickedValues[0];
    } else if (keyFromDialog == keyTwiceMonthPayPeriod) {
      // The twice-a-month picker carries the two month-day indexes.
      twiceMonthPayPeriodEndDay1 = pickedValues[0];
      twiceMonthPayPeriodEndDay2 = pickedValues[1];
    } else if (keyFromDialog == keyMonthlyPayPeriod) {
      monthlyPayPeriodEndDay = pickedValues[0];
    }
    // Uses the spinner and not the key, so the picked value appears only when that pay period is
    // the one currently selected.
    fetchPayPeriodEndValues(fetchPayPeriodSpinnerValue());
  }

  /**
   * Returns the pay period number shown by the spinner, or weekly when no activity is attached.
   * With no selection, getSelectedItemPosition returns -1, so the result is 0, which matches no
   * pay period branch.
   */
  private int fetchPayPeriodSpinnerValue() {
    int payPeriodValue = PAY_PERIOD_WEEKLY_VALUE;
    Activity activity = getActivity();
    if (activity != null) {
      Spinner spinner = activity.findViewById(R.id.pay_period_spinner);
      payPeriodValue = spinner.getSelectedItemPosition() + 1;
    }
    return payPeriodValue;
  }
  // --------------- END PAY PERIOD END  -------------------------
}
// ############################# ADD JOB FRAGMENT (END) ###################################
