/*
 * A text view that, on a debounced click, inflates a picker layout with three wheels (days 1 to
 * 31, the twelve month names, and years from minimumYear to maximumYear) and shows it in an
 * FMSAlertController alert. The wheels start at the stored date, or near the middle of their
 * ranges when no date is set. OK rebuilds a Date from the wheel positions, writes it through the
 * formatter into the text, stores a Calendar in the tag and clears the compound drawables, keeping
 * the right one for later restoring. setText parses its text back through the same formatter, so
 * date follows whatever String text is set.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalnolin.fmslib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * A textview which, when clicked, presents a FMSAlertController with a date picker.
 */
public class FMSDatePickerView extends AppCompatTextView {

    /**
     * Kept for inflating the picker layout and building the wheel adapters inside the click
     * handler.
     */
    private final Context context;
    /**
     * Right compound drawable saved when OK clears the drawables. It is only overwritten while a
     * right drawable is present, so a later pick keeps the saved one.
     */
    private Drawable temp;
    /**
     * Used both to show a picked date and to parse text given to setText. The default pattern
     * gives a two-digit month, a two-digit day and a four-digit year, separated by slashes.
     */
    private DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private boolean adjustGravityOnDateSet = true;
    /**
     * Null until a date is picked or a parsable String is set; an unparsable setText resets it to
     * null.
     */
    private Date date;

    /**
     * Year bounds of the wheel: item index 0 is minimumYear, so the defaults give 201 items.
     */
    private int minimumYear = 1900;
    private int maximumYear = 2100;

    public FMSDatePickerView(Context context) {
        this(context, null);
    }

    public FMSDatePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSDatePickerView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        this.context = context;

        // Instance field initializers run after super(...) returns, so onClickListener is already
        // assigned here.
        this.setOnClickListener(onClickListener);
    }

    public int getMinimumYear() {
        return minimumYear;
    }

    /**
     * Raising the minimum above the maximum pulls the maximum up to match, keeping minimum <=
     * maximum. For example, with 1900..2100, setMinimumYear(2200) makes both 2200. The recursion
     * stops because the other setter then sees equal values.
     */
    public void setMinimumYear(int minimumYear) {
        this.minimumYear = minimumYear;
        if (minimumYear > maximumYear) {
            setMaximumYear(minimumYear);
        }
    }

    public int getMaximumYear() {
        return maximumYear;
    }

    /**
     * Mirror of setMinimumYear: lowering the maximum below the minimum pulls the minimum down with
     * it.
     */
    public void setMaximumYear(int maximumYear) {
        this.maximumYear = maximumYear;
        if (maximumYear < minimumYear) {
            setMinimumYear(maximumYear);
        }
    }

    @Deprecated
    public Date date() {
        return date;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Prevent FMSDatePickerView from adjusting the gravity of the text in the TextView when a
     * date is picked. By default, when a date is picked the view's gravity is set to center.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void dontAdjustGravityOnDateSet() {
        adjustGravityOnDateSet = false;
    }


    public DateFormat getFormatter() {
        return formatter;
    }

    public void setFormatter(DateFormat formatter) {
        this.formatter = formatter;
    }

    final FMSDebouncingOnClickListener onClickListener = new FMSDebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
            // Inflated without a parent so the layout can be handed to the alert as its content
            // view.
            final LinearLayout partialView =
                    (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fms_date_picker, null, false);

            WheelView days = partialView.findViewById(R.id.dayListView);
            // The day wheel always has 31 items whatever the month; item index is day minus one.
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 31);
            numericWheelAdapter.setTextSize(18);
            days.setViewAdapter(numericWheelAdapter);
            days.setWheelBackground(0);
            days.setWheelForeground(R.drawable.fms_wheel_val);
            days.setShadowColor(0, 0, 0);

            WheelView months = partialView.findViewById(R.id.monthListView);
            DateFormat monthFormatter = new SimpleDateFormat("MMMM", Locale.US);
            String[] monthAdapter = new String[12];
            for (int i = 0; i < 12; i++) {
                // clear() drops the current time so each Calendar holds only month i. Formatting
                // with the US locale yields the twelve month names in order, matching Calendar's
                // zero-based month numbers.
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(1900, i, 1);
                monthAdapter[i] = monthFormatter.format(c.getTime());
            }

            ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<>(context, monthAdapter);
            arrayWheelAdapter.setTextSize(18);
            months.setViewAdapter(arrayWheelAdapter);
            months.setWheelBackground(0);
            months.setWheelForeground(R.drawable.fms_wheel_val);
            months.setShadowColor(0, 0, 0);

            WheelView years = partialView.findViewById(R.id.yearListView);

            NumericWheelAdapter numericYearWheelAdapter = new NumericWheelAdapter(context, minimumYear, maximumYear);

            numericYearWheelAdapter.setTextSize(18);
            years.setViewAdapter(numericYearWheelAdapter);
            years.setWheelBackground(0);
            years.setWheelForeground(R.drawable.fms_wheel_val);
            years.setShadowColor(0, 0, 0);

            if (date != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                days.setCurrentItem(cal.get(Calendar.DATE) - 1);
                // Calendar months are zero-based, matching the wheel's item index
                months.setCurrentItem(cal.get(Calendar.MONTH));

                // The year index is the offset from minimumYear, the reverse of the mapping read
                // back on OK.
                years.setCurrentItem(cal.get(Calendar.YEAR) - minimumYear);
            } else {
                // Defaults are index 15 (day 16) and index 6 (the seventh month). The year index
                // is the middle of the range: (2100 - 1900) / 2 = 100, which is year 2000.
                days.setCurrentItem(15);
                months.setCurrentItem(6);
                years.setCurrentItem((maximumYear - minimumYear) / 2);
            }

            FMSAlertController alert = new FMSAlertController(context, null, partialView,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alert.addAction(new FMSAlertAction(context.getString(R.string.fms_ok),
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                // Reverses the wheel mappings. Calendar is lenient by default, so an impossible
                // day rolls forward; for example, day 31 in a 30-day month becomes day 1 of the
                // next month.
                int year = years.getCurrentItem() + minimumYear;
                int month = months.getCurrentItem();
                int day = days.getCurrentItem() + 1;
                Calendar cal = Calendar.getInstance();
                // Clearing zeroes the time fields, so the stored Date is midnight of the picked
                // day.
                cal.clear();
                cal.set(year, month, day);
                date = cal.getTime();

                // This calls this class's setText(String), which parses the formatted text and
                // assigns date again.
                setText(formatter.format(date));
                if (adjustGravityOnDateSet)
                    setGravity(Gravity.CENTER);
                setTag(cal);

                // The right drawable is saved before all four are cleared, so
                // setRightCompoundDrawablesVisible can restore it.
                if (getCompoundDrawables()[2] != null) temp = getCompoundDrawables()[2];
                setCompoundDrawables(null,null,null,null);
            }));
            // Cancel has no handler, so date, text and drawables stay as they were.
            alert.addAction(new FMSAlertAction(R.string.fms_cancel,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));

            alert.show();
        }
    };

    @SuppressWarnings("WeakerAccess")
    public void setRightCompoundDrawablesVisible() {
        // Does nothing until a right drawable has been saved by a pick.
        if (temp != null)
            setCompoundDrawables(null,null,temp,null);
    }

    /**
     * Only calls whose argument is statically a String reach this overload; other CharSequence
     * calls go straight to the superclass and leave date unchanged.
     */
    public void setText(String text) {
        try {
            // Text the formatter can't parse, including an empty string, leaves date null rather
            // than stale.
            date = formatter.parse(text);
        } catch (Exception e) {
            date = null;
        }
        super.setText(text);
    }


}
