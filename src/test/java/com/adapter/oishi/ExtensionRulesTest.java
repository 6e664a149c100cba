/*
 * Checks the Kotlin extension helpers under Robolectric by calling them from Java through their
 * generated classes and asserting on the strings, booleans or drawables they produce. Numeric
 * grouping, Thai Buddhist-era dates, countdown text, auction timing and QR rendering each get
 * their own test. The TextView helpers write into a shared view, which is read back right after
 * each call.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.adapter.oishi.Extension.StringExtKt;
import com.adapter.oishi.Model.AuctionLatesBidding;
import com.adapter.oishi.Model.AuctionModel;
import com.google.gson.Gson;

import org.junit.Test;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapter.com.extention.BooleanKtKt;
import adapter.com.extention.ImageViewKtKt;
import adapter.com.extention.TextViewKt;

/** The extension helpers' rules: numbers, dates in the Buddhist era, countdowns, QR codes. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionRulesTest {

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets a fresh view, and the
     * setters within one test overwrite its text in turn.
     */
    private final TextView text = new TextView(RuntimeEnvironment.getApplication());

    @Test
    public void numbersAreGroupedAndOtherTextIsKept() {
        assertEquals("1,234,567", StringExtKt.numberFormat("1234567"));
        // Numbers under a thousand keep their decimal part and gain no separator.
        assertEquals("12.5", StringExtKt.numberFormat("12.5"));
        TextViewKt.setTextDecimal(text, "2500");
        assertEquals("2,500", text.getText().toString());
        // Non-numeric input is shown unchanged rather than failing.
        TextViewKt.setTextDecimal(text, "abc");
        assertEquals("abc", text.getText().toString());
    }

    @Test
    public void datesAreShownInTheBuddhistEra() {
        // The Thai formatter's own year (Gregorian on Android; the host JVM's Thai calendar is
        // already Buddhist) plus 543.
        int year = Integer.parseInt(new SimpleDateFormat("yyyy", new Locale("th", "TH")).format(new Date(124, 2, 5))) + 543;
        assertEquals("5 มีนาคม " + year, StringExtKt.getConvertDate("2024-03-05"));
        // substring(2, 4) keeps the last two digits of the four-digit year, so 2567 becomes "67".
        assertEquals("5 มี.ค. " + String.valueOf(year).substring(2, 4), StringExtKt.formatDateShot("2024-03-05"));
        assertEquals("not a date", StringExtKt.formatDateShot("not a date"));
        TextViewKt.setTextFormatShot(text, "2024-03-05");
        // Unlike formatDateShot, this setter shows the full four-digit year.
        assertEquals("5 มี.ค. " + year, text.getText().toString());
    }

    @Test
    public void countdownsShowDaysOnlyWhenADayRemains() {
        // 90061000 ms is 90061 s, which is one day of 86400 s plus 3661 s, or 01:01:01.
        assertEquals("1 วัน 01:01:01", StringExtKt.countdownAuction("90061000"));
        assertEquals("00:59:59", StringExtKt.countdownAuction("3599000"));
        TextViewKt.setTextDateTime(text, 3725000L);
        assertEquals("Time left 01:02:05", text.getText().toString());
        TextViewKt.setTextDateTime(text, 50L * 3600 * 1000);
        // Fifty hours gives the floored count of whole days, 2, with no clock part.
        assertEquals("Time left 2", text.getText().toString());
    }

    @Test
    public void auctionTimeoutComparesMilliseconds() {
        assertFalse(BooleanKtKt.isTimeoutAuction(false, "2024-01-01 10:00:00.000", "2024-01-01 09:59:59.500"));
        // Equal timestamps already count as timed out.
        assertTrue(BooleanKtKt.isTimeoutAuction(false, "2024-01-01 10:00:00.000", "2024-01-01 10:00:00.000"));
        // Extra time: the new finish is later than the latest bid's, counted to the millisecond.
        AuctionModel model = new Gson().fromJson("{\"itemid\":\"A001\"}", AuctionModel.class);
        model.setAuctionLatesBidding(new AuctionLatesBidding());
        model.getAuctionLatesBidding().setAuctionfinish("2024-01-01 10:00:01.100");
        assertTrue(BooleanKtKt.isExtraTime(false, model, "2024-01-01 10:00:02.050"));
        assertFalse(BooleanKtKt.isExtraTime(false, model, "2024-01-01 10:00:01.050"));
    }

    @Test
    public void qrCodeIsDrawnAtTheGivenSize() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        ImageViewKtKt.setQRCode(image, "CODE-123", 200, 200);
        // This cast expects setQRCode to have set a BitmapDrawable and throws ClassCastException
        // otherwise.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(bitmap);
        assertEquals(200, bitmap.getWidth());
    }
}
