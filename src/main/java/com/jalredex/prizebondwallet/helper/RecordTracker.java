/*
 * Static, process-wide bookkeeping that decides whether an ad or the CLD and QS features may be
 * offered. It works from configured limits and from counters persisted through LocalDataStore.
 * initDailyState loads the counters and zeroes them once the calendar day has changed, configure
 * sets the limits, and the record methods bump and save the counters. Each shouldShow check also
 * needs the success count to be below successLimit and more than intervalMs to have passed since
 * the last success. LocalDataStore must already be created with a context before any of this runs.
 */
package com.jalredex.prizebondwallet.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class RecordTracker {
    private static String rewardFailMessage = "", rewardInfoMessage = "";

    private static int successLimit, intervalMs;
    private static int adFrequency;

    private static int adThreshold, cldThreshold, qsThreshold;
    private static int adCount, totalSuccessRecord, totalCldRecord, totalQsRecord;
    private static Date lastRecord;

    static {
        // The gap defaults to 15 minutes until configure overrides it. successLimit and the
        // thresholds stay 0 until then, so isWithinLimit is false before configure.
        intervalMs = 1000 * 60 * 15;
        adFrequency = 1;
    }

    public static void initDailyState() {
        try {
            lastRecord = LocalDataStore.getInstance().getDate("LastRecord");
            totalSuccessRecord = LocalDataStore.getInstance().getInt("TotalSuccessRecord");
            totalCldRecord = LocalDataStore.getInstance().getInt("TotalCLDRecord");
            totalQsRecord = LocalDataStore.getInstance().getInt("TotalQSRecord");

            if (lastRecord == null) {
                // With no stored record, the last record is placed one interval in the past, so
                // the time gap is met almost at once.
                lastRecord = new Date(new Date().getTime() - intervalMs);
                LocalDataStore.getInstance().putDate("LastRecord", lastRecord);
            }

            // Reset the daily counters once the stored record is from an earlier day
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            Date today = new Date(), previous = new Date();
            try {
                // Formatting and then parsing with a day-only pattern truncates both dates to
                // midnight, so only calendar days are compared. For example, 23:50 yesterday
                // against 00:10 today triggers the reset, while 00:10 and 23:50 on the same day do
                // not.
                today = dateFormat.parse(dateFormat.format(new Date()));
                previous = dateFormat.parse(dateFormat.format(lastRecord));
            } catch (Exception error) {
                error.printStackTrace();
            }

            if (today.getTime() > previous.getTime()) {
                lastRecord = new Date(new Date().getTime() - intervalMs);
                totalSuccessRecord = totalCldRecord = totalQsRecord = 0;

                LocalDataStore.getInstance().putDate("LastRecord", lastRecord);
                LocalDataStore.getInstance().putInt("TotalSuccessRecord", totalSuccessRecord);
                LocalDataStore.getInstance().putInt("TotalCLDRecord", totalCldRecord);
                LocalDataStore.getInstance().putInt("TotalQSRecord", totalQsRecord);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void setAdCount(int adCount) {
        RecordTracker.adCount = adCount;
    }

    public static void setRewardInfoMessage(String message) {
        rewardInfoMessage = message;
    }

    public static void configure(String[] values) {
        try {
            successLimit = Integer.valueOf(values[0]);
            // Converts minutes to milliseconds; for example, "20" gives 1,200,000. A value that
            // fails to parse stops here and leaves this and the later fields unchanged.
            intervalMs = Integer.valueOf(values[1]) * 60 * 1000;
            adFrequency = Integer.valueOf(values[2]);

            adThreshold = Integer.valueOf(values[3]);
            cldThreshold = Integer.valueOf(values[4]);
            qsThreshold = Integer.valueOf(values[5]);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public static void recordSuccess() {
        lastRecord = new Date();
        totalSuccessRecord++;

        LocalDataStore.getInstance().putDate("LastRecord", lastRecord);
        LocalDataStore.getInstance().putInt("TotalSuccessRecord", totalSuccessRecord);
    }

    private static boolean isWithinLimit() {
        // Example: with successLimit 5, a 15-minute interval, 3 successes so far and the last one
        // at 10:00, this is false until just after 10:15.
        return totalSuccessRecord < successLimit && lastRecord.getTime() + intervalMs < new Date().getTime();
    }

    public static boolean shouldShowAd(){
        // Strictly greater: with adThreshold 2, the ad becomes eligible from adCount 3. The CLD
        // and QS checks below follow the same rule.
        return isWithinLimit() && adCount > adThreshold;
    }

    public static void setRewardFailMessage(String message) {
        rewardFailMessage = message;
    }

    public static boolean shouldShowCld(){
        return isWithinLimit() && totalCldRecord > cldThreshold;
    }

    public static boolean shouldShowQs(){
        return isWithinLimit() && totalQsRecord > qsThreshold;
    }

    public static String getRewardInfoMessage() {
        return rewardInfoMessage;
    }

    public static String getRewardFailMessage(){
        return rewardFailMessage;
    }

    public static int getAdFrequency(){
        return adFrequency;
    }

    public static void recordCld() {
        totalCldRecord++;
        LocalDataStore.getInstance().putInt("TotalCLDRecord", totalCldRecord);
    }

    public static void recordQs() {
        totalQsRecord++;
        LocalDataStore.getInstance().putInt("TotalQSRecord", totalQsRecord);
    }
}
