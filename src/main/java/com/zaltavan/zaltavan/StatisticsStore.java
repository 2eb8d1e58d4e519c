/*
 * Keeps monthly statistics keyed by Year and Month in the table that StatisticsDbHelper creates,
 * and moves them to and from a comma-separated text format. Each instance opens a writable
 * database in its constructor and must be released with close(); the two static transfer methods
 * create their own instance and close it when they finish. Export writes a 10-character version
 * header followed by one line of 21 values per row. Import either replaces the whole table or
 * merges each line into the stored row for its month through mergeRow, following the rules in the
 * comment above the class.
 */
package com.zaltavan.zaltavan;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/*
 * Merging of a row into an existing row of the same year and month:
 *
 * Year, Month - key, not touched
 * Step4PriPrsAvg - weighted average, weight Step4PriPrsPoints
 * Step4PriPrsMin - min of mins
 * Step4PriPrsPoints - sum
 * Step4PercentSuccess, Step4PercentTotal, Step196Total - sum
 * TemperatureMax - max of maxes
 * Temperature counts (cold, within range, hot) - sum
 * TemperatureAvg - weighted average, weight TemperatureAvgPoints
 * Distance, Liters, Hours, DistanceCvtOnly, HoursCvtOnly - sum
 * Deterioration - max
 * RunHours - max
 */
public class StatisticsStore {
    /**
     * Owns the connection; closing the helper in close() also closes the database opened from it.
     */
    private StatisticsDbHelper dbHelper;
    /**
     * Opened writable once per instance, and every query, update and transaction in this class
     * goes through it.
     */
    private SQLiteDatabase database;

    /**
     * Same order as the table's columns and as the 21 fields of each CSV line; replaceAll inserts
     * fields by position, so this list, the CREATE TABLE statement and toCsv must change together.
     */
    private String[] columnNames = new String[]{"Year", "Month",
            "Step4PriPrsAvg", "Step4PriPrsMin", "Step4PriPrsPoints",
            "Step4PercentSuccess", "Step4PercentTotal", "Step196Total",
            "TemperatureMax", "TemperatureColdCount", "TemperatureOkCount", "TemperatureHotCount", "TemperatureAvg", "TemperatureAvgPoints",
            "Distance", "Liters", "Hours", "DistanceCvtOnly", "HoursCvtOnly", "Deterioration", "RunHours"};


    /**
     * Getting the writable database here runs the helper's onCreate or onUpgrade when needed, so a
     * version mismatch clears the table as soon as a store is built.
     */
    public StatisticsStore(Context context) {
        dbHelper = new StatisticsDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /*
     * Class to hold one row consisting of values of each column
     */
    public final class StatisticsRow {
        /**
         * Fields match the table columns one to one by name and type; readRow fills them and toCsv
         * writes them in columnNames order.
         */
        public int Year, Month;
        public double Step4PriPrsAvg, Step4PriPrsMin;
        public int Step4PriPrsPoints, Step4PercentSuccess, Step4PercentTotal, Step196Total;
        public int TemperatureMax, TemperatureColdCount, TemperatureOkCount, TemperatureHotCount;
        public double TemperatureAvg;
        public int TemperatureAvgPoints;
        public double Distance, Liters, Hours, DistanceCvtOnly, HoursCvtOnly;
        public int Deterioration;
        public double RunHours;
    }

    /*
     * Initialize an object with data from one row of a database table
     */
    private StatisticsRow readRow(Cursor cursor) {
        // Reads the row at the cursor's current position, so the caller must already have moved it
        // onto a row; a null or empty cursor gives null. Columns are looked up by name, so their
        // order in the projection does not matter, but each name must be in it.
        if (cursor == null || cursor.getCount() == 0)
            return null;

        StatisticsRow row = new StatisticsRow();
        row.Year = cursor.getInt(cursor.getColumnIndex("Year"));
        row.Month = cursor.getInt(cursor.getColumnIndex("Month"));
        row.Step4PriPrsAvg = cursor.getDouble(cursor.getColumnIndex("Step4PriPrsAvg"));
        row.Step4PriPrsMin = cursor.getDouble(cursor.getColumnIndex("Step4PriPrsMin"));
        row.Step4PriPrsPoints = cursor.getInt(cursor.getColumnIndex("Step4PriPrsPoints"));
        row.Step4PercentSuccess = cursor.getInt(cursor.getColumnIndex("Step4PercentSuccess"));
        row.Step4PercentTotal = cursor.getInt(cursor.getColumnIndex("Step4PercentTotal"));
        row.Step196Total = cursor.getInt(cursor.getColumnIndex("Step196Total"));
        row.TemperatureMax = cursor.getInt(cursor.getColumnIndex("TemperatureMax"));
        row.TemperatureColdCount = cursor.getInt(cursor.getColumnIndex("TemperatureColdCount"));
        row.TemperatureOkCount = cursor.getInt(cursor.getColumnIndex("TemperatureOkCount"));
        row.TemperatureHotCount = cursor.getInt(cursor.getColumnIndex("TemperatureHotCount"));
        row.TemperatureAvg = cursor.getDouble(cursor.getColumnIndex("TemperatureAvg"));
        row.TemperatureAvgPoints = cursor.getInt(cursor.getColumnIndex("TemperatureAvgPoints"));
        row.Distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
        row.Liters = cursor.getDouble(cursor.getColumnIndex("Liters"));
        row.Hours = cursor.getDouble(cursor.getColumnIndex("Hours"));
        row.DistanceCvtOnly = cursor.getDouble(cursor.getColumnIndex("DistanceCvtOnly"));
        row.HoursCvtOnly = cursor.getDouble(cursor.getColumnIndex("HoursCvtOnly"));
        row.Deterioration = cursor.getInt(cursor.getColumnIndex("Deterioration"));
        row.RunHours = cursor.getDouble(cursor.getColumnIndex("RunHours"));
        return row;
    }

    /*
     * Load one row of the statistics table.
     */
    private StatisticsRow findRow(int year, int month) {
        // Year and Month are formatted with Locale.US, so the WHERE clause gets plain ASCII digits
        // whatever the device locale. Because the table has no unique key, only the first matching
        // row is read. The cursor is closed on return, after readRow has copied its values into
        // primitives.
        try (Cursor cu = database.query("Cvtz50Statistics", columnNames, "Year=" + String.format(Locale.US, "%d", year) + " AND Month=" + String.format(Locale.US, "%d", month), null, null, null, null)) {

            if (cu == null || cu.getCount() == 0)
                return null;

            cu.moveToFirst();
            return readRow(cu);
        }
    }

    /*
     * Save statistics DB into/from a CSV file located in SdCard or internal app files.
     *
     * The file format for import/export is the same as CSV but with a header record as follows:
     *
     * CVTZXXXXXX
     *
     * Where "XXXXXX" is the zero padded version code of this application.
     */
    public static void backupFile(Context ctx, int importOrExport) {
        // An importOrExport of 0 exports, and any other value imports by replacing the whole
        // table. The store opened here is closed at the end on both paths.
        StatisticsStore pas = new StatisticsStore(ctx);

        File file = null;
        // Use file from external drive if it's mounted, otherwise use file from app's files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                file = new File(Environment.getExternalStorageDirectory(), "ZaltaVan_stats_backup.dat");
            } catch (Exception e) {
                // If building the path on shared storage throws, the app-specific external
                // directory is tried with the same file name.
                try {
                    file = new File(ctx.getExternalFilesDir(null), "ZaltaVan_stats_backup.dat");
                } catch (Exception ignored) {
                }
            }
        } else {
            try {
                // Without mounted external storage, the backup lives in the app's internal files
                // directory.
                file = new File(ctx.getFilesDir(), "ZaltaVan_stats_backup.dat");
            } catch (Exception ignored) {
            }
        }

        if (importOrExport == 0) {
            // Export to file
            try {
                if (!file.exists())
                    file.createNewFile();

                int versionNumber = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                // The header is CVTZ plus the version code zero-padded to six digits; for example,
                // version code 42 gives CVTZ000042, which is ten characters. The CSV follows with
                // no line break, which is why import drops exactly the first 10 characters.
                String version = String.format(Locale.US, "CVTZ%06d", versionNumber);
                // append is false, so an existing backup is overwritten rather than extended.
                FileWriter fw = new FileWriter(file.getAbsolutePath(), false);
                try (BufferedWriter bw = new BufferedWriter(fw)) {
                    bw.write(version + pas.toCsv());
                }
                Toast.makeText(ctx, ctx.getString(R.string.saved_to) + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(ctx, "Failure: " + e.getMessage() + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Import from file
            try {
                String content = "";
                long sz = file.length();
                // Empty files are rejected, and so is any file too long for the int-sized char
                // buffer below.
                if (!file.exists() || sz < 1 || sz > 0x7fffffff)
                    Toast.makeText(ctx, ctx.getString(R.string.import_failed_file_not_exist) + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                else {
                    try (FileReader reader = new FileReader(file)) {
                        // The buffer is sized from the byte length, and one read fills at most
                        // that many characters. A shorter count only shows a warning; the
                        // characters that were read are still used.
                        char[] buf = new char[(int) sz];
                        int readCount = reader.read(buf);
                        if (readCount != sz)
                            Toast.makeText(ctx, "Incomplete read of " + file.getAbsolutePath() + ". Read chars " + readCount + " of " + sz, Toast.LENGTH_SHORT).show();
                        content = new String(buf, 0, readCount);
                        // Drops the 10-character version header without checking its contents.
                        content = content.substring(10);
                    } catch (Exception e) {
                        Toast.makeText(ctx, e.getMessage() + " - Failure reading " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }
                }
                // content is still empty when the file was rejected or reading failed before it
                // was set, so in those cases the table is left as it was.
                if (content.length() > 0) {
                    pas.replaceAll(content);
                    Toast.makeText(ctx, ctx.getString(R.string.import_completed), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(ctx, "Failure: " + e.getMessage() + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        }
        pas.close();
    }

    /*
     * Save statistics DB into/from a CSV file based on Uri.
     *
     * The file format for import/export is the same as CSV but with a header record as follows:
     *
     * CVTZXXXXXX
     *
     * Where "XXXXXX" is the zero padded version code of this application.
     */
    public static void transferViaUri(Context ctx, int importOrExport, Intent data) {
        // A null Intent returns at once, before any database is opened.
        if (data == null)
            return;

        Uri uri = data.getData();
        StatisticsStore pas = new StatisticsStore(ctx);
        // 0 exports to the Uri, 1 replaces the table and 2 merges rows into it; any other value
        // reads the text but writes nothing.
        if (importOrExport == 0) {
            try {
                int versionNumber = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                String version = String.format(Locale.US, "CVTZ%06d", versionNumber);
                // Mode "w" opens the target for writing, and try-with-resources closes both the
                // descriptor and the stream. getBytes encodes with the platform default charset.
                try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                    fileOutputStream.write((version + pas.toCsv()).getBytes());
                }
                Toast.makeText(ctx, ctx.getString(R.string.export_completed), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(ctx, "Failure: " + e.getMessage() + uri.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            try {
                String text = "";
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    // requireNonNull turns a null stream from the resolver into an exception,
                    // which the catch below reports as a read failure.
                    try (
                            InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))
                    ) {
                        String line;
                        // readLine strips "\n" or "\r\n" and a single "\n" is appended back, so
                        // line endings reach the parsers in the form their split on "\n" expects.
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                            stringBuilder.append("\n");
                        }
                    }
                    text = stringBuilder.toString();
                    // Removes the 10-character header that export writes, without checking it.
                    text = text.substring(10);
                } catch (Exception e) {
                    Toast.makeText(ctx, e.getMessage() + " - Failure reading " + uri.toString(), Toast.LENGTH_SHORT).show();
                }

                // Empty text, meaning the read failed, leaves the table untouched.
                if (text.length() > 0) {
                    if (1 == importOrExport)
                        pas.replaceAll(text);
                    else if (2 == importOrExport)
                        pas.importCsvRows(text);
                    Toast.makeText(ctx, ctx.getString(R.string.import_completed), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(ctx, "Failure: " + e.getMessage() + uri.toString(), Toast.LENGTH_LONG).show();
            }
        }
        pas.close();
    }

    /**
     * Builds one line per row in Year then Month order, with 21 fields in columnNames order and a
     * "\n" after each line. Locale.US keeps "." as the decimal mark so commas stay unambiguous
     * separators, and doubles get nine decimals; for example, 1.5 becomes 1.500000000. Any
     * exception stops the loop and returns the lines built so far, and an empty table gives an
     * empty string.
     */
    public String toCsv() {
        String csv = "";
        try {
            ArrayList aRows = loadAll();
            for (Object o : aRows) {
                StatisticsRow row = (StatisticsRow) o;
                csv += String.format(Locale.US,
                        "%d,%d,%.9f,%.9f,%d,%d,%d,%d,%d,%d,%d,%d,%.9f,%d,%.9f,%.9f,%.9f,%.9f,%.9f,%d,%.9f\n",
                        row.Year, row.Month, row.Step4PriPrsAvg, row.Step4PriPrsMin,
                        row.Step4PriPrsPoints, row.Step4PercentSuccess, row.Step4PercentTotal, row.Step196Total,
                        row.TemperatureMax, row.TemperatureColdCount, row.TemperatureOkCount, row.TemperatureHotCount,
                        row.TemperatureAvg, row.TemperatureAvgPoints, row.Distance, row.Liters, row.Hours,
                        row.DistanceCvtOnly, row.HoursCvtOnly, row.Deterioration, row.RunHours);
            }
        } catch (Exception ignored) {
        }
        return csv;
    }

    /**
     * Merges each line through mergeRow inside one transaction, so a month already stored, or
     * repeated within the input, is combined into one row rather than duplicated.
     */
    public void importCsvRows(String csvString) {
        database.beginTransaction();
        String[] rows = csvString.split("\n");
        for (String row : rows) {
            // Lines shorter than 3 characters, such as blank or trailing ones, are skipped.
            if (row.length() < 3)
                continue;
            try {
                String[] arrValues = row.split(",");
                ArrayList<Double> numbers = new ArrayList<>();
                // Every field is parsed as a double, and integer columns are then truncated by
                // intValue, so 3.9 becomes 3. A non-numeric field or fewer than 21 fields throws
                // and skips only that line; fields past the 21st are ignored.
                for (String token : arrValues)
                    numbers.add(Double.valueOf(token));

                int Year = numbers.get(0).intValue();
                int Month = numbers.get(1).intValue();
                double Step4PriPrsAvg = numbers.get(2);
                double Step4PriPrsMin = numbers.get(3);
                int Step4PriPrsPoints = numbers.get(4).intValue();
                int Step4PercentSuccess = numbers.get(5).intValue();
                int Step4PercentTotal = numbers.get(6).intValue();
                int Step196Total = numbers.get(7).intValue();
                int TemperatureMax = numbers.get(8).intValue();
                int TemperatureColdCount = numbers.get(9).intValue();
                int TemperatureOkCount = numbers.get(10).intValue();
                int TemperatureHotCount = numbers.get(11).intValue();
                double TemperatureAvg = numbers.get(12);
                int TemperatureAvgPoints = numbers.get(13).intValue();
                double Distance = numbers.get(14);
                double Liters = numbers.get(15);
                double Hours = numbers.get(16);
                double DistanceCvtOnly = numbers.get(17);
                double HoursCvtOnly = numbers.get(18);
                int Deterioration = numbers.get(19).intValue();
                double RunHours = numbers.get(20);

                try {
                    mergeRow(Year, Month, Step4PriPrsAvg, Step4PriPrsMin,
                            Step4PriPrsPoints, Step4PercentSuccess, Step4PercentTotal, Step196Total,
                            TemperatureMax, TemperatureColdCount, TemperatureOkCount, TemperatureHotCount,
                            TemperatureAvg, TemperatureAvgPoints,
                            Distance, Liters, Hours, DistanceCvtOnly, HoursCvtOnly, Deterioration, RunHours);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }
        // The transaction is committed even when some lines were skipped.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Deletes every row, then inserts the lines as given, all in one transaction so the delete and
     * the inserts commit together. Unlike importCsvRows, nothing is merged here, so repeated Year
     * and Month lines become separate rows.
     */
    public void replaceAll(String csvRows) {
        try {
            database.beginTransaction();
            database.execSQL("DELETE FROM Cvtz50Statistics");
            String[] rows = csvRows.split("\n");
            for (String row : rows) {
                if (row.length() < 3)
                    continue;
                try {
                    // Bind the values instead of inserting the raw text into the statement
                    String[] values = row.split(",");
                    StringBuilder placeholders = new StringBuilder();
                    for (int i = 0; i < values.length; i++)
                        placeholders.append(i == 0 ? "?" : ",?");
                    // Values are bound as strings, and SQLite's column affinity stores numeric
                    // text as INTEGER or REAL. A line whose field count is not 21 fails the insert
                    // and is skipped.
                    database.execSQL("INSERT INTO Cvtz50Statistics VALUES(" + placeholders + ")", values);
                } catch (Exception ignored) {
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns every row as a StatisticsRow in a raw list, ordered by Year then Month. An empty
     * table gives an empty list rather than null, and 100 is only the starting capacity.
     */
    public ArrayList loadAll() {
        ArrayList rows = new ArrayList<StatisticsRow>(100);
        StatisticsRow row;
        try (Cursor cu = database.query("Cvtz50Statistics", columnNames, null, null, null, null, "Year ASC, Month ASC")) {
            if (cu != null && cu.getCount() != 0) {
                cu.moveToFirst();
                // readRow reads the current position, so moveToNext after each row walks the
                // cursor until it is past the last row.
                while (!cu.isAfterLast()) {
                    row = readRow(cu);
                    rows.add(row);
                    cu.moveToNext();
                }
            }
        }
        return rows;
    }

    /**
     * Closes the helper and its database; the instance must not be used after this call.
     */
    public void close() {
        dbHelper.close();
    }

    /*
     * Insert/Merge a row in the statistics table
     */
    public void mergeRow(int year, int month,
                         double step4PriPrsAvgIn, double step4PriPrsMinIn, int step4PriPrsPointsIn,
                         int step4PercentSuccessIn, int step4PercentTotalIn, int step196TotalIn,
                         int temperatureMaxIn, int temperatureColdCountIn, int temperatureOkCountIn, int temperatureHotCountIn,
                         double temperatureAvgIn, int temperatureAvgPointsIn,
                         double distanceIn, double litersIn, double hoursIn,
                         double distanceCvtOnlyIn, double hoursCvtOnlyIn,
                         int deteriorationIn,
                         double runHours) {

        // Locals start as the incoming values. With no stored row for the month they are inserted
        // unchanged; otherwise each is combined with the stored row following the class comment.
        int step4PriPrsPoints = step4PriPrsPointsIn;
        int step4PercentSuccess = step4PercentSuccessIn;
        int step4PercentTotal = step4PercentTotalIn;
        int step196Total = step196TotalIn;
        int temperatureMax = temperatureMaxIn;
        int temperatureColdCount = temperatureColdCountIn;
        int temperatureOkCount = temperatureOkCountIn;
        int temperatureHotCount = temperatureHotCountIn;
        int temperatureAvgPoints = temperatureAvgPointsIn;
        int deterioration = deteriorationIn;

        double distance = distanceIn;
        double liters = litersIn;
        double hours = hoursIn;
        double distanceCvtOnly = distanceCvtOnlyIn;
        double hoursCvtOnly = hoursCvtOnlyIn;
        double step4PriPrsMin = step4PriPrsMinIn;

        double step4PriPrsAvg = step4PriPrsAvgIn;
        double temperatureAvg = temperatureAvgIn;

        // findRow returns only the first stored row for this month, or null when there is none.
        StatisticsRow prevRow = findRow(year, month);
        if (prevRow != null) {
            // Pressure values combine only when both sides have points: with none stored the
            // incoming values stand, and with none incoming the stored ones are kept. Example: a
            // stored average of 10 over 2 points and an incoming 16 over 4 give (4*16 + 10*2)/6 =
            // 14, the smaller of the two minimums, and 6 points.
            if (prevRow.Step4PriPrsPoints > 0) {
                if (step4PriPrsPoints > 0) {
                    step4PriPrsAvg = (step4PriPrsPointsIn * step4PriPrsAvgIn + prevRow.Step4PriPrsAvg * prevRow.Step4PriPrsPoints) / (step4PriPrsPointsIn + prevRow.Step4PriPrsPoints);
                    step4PriPrsMin = prevRow.Step4PriPrsMin < step4PriPrsMinIn ? prevRow.Step4PriPrsMin : step4PriPrsMinIn;
                    step4PriPrsPoints += prevRow.Step4PriPrsPoints;
                } else {
                    step4PriPrsAvg = prevRow.Step4PriPrsAvg;
                    step4PriPrsMin = prevRow.Step4PriPrsMin;
                    step4PriPrsPoints = prevRow.Step4PriPrsPoints;
                }
            }
            // Counters are plain sums; for example, 3 stored plus 5 incoming gives 8.
            step4PercentSuccess += prevRow.Step4PercentSuccess;
            step4PercentTotal += prevRow.Step4PercentTotal;
            step196Total += prevRow.Step196Total;

            temperatureMax = prevRow.TemperatureMax > temperatureMaxIn ? prevRow.TemperatureMax : temperatureMaxIn;
            temperatureColdCount += prevRow.TemperatureColdCount;
            temperatureOkCount += prevRow.TemperatureOkCount;
            temperatureHotCount += prevRow.TemperatureHotCount;
            // Weighted by point counts in the same way as the pressure average; with no points on
            // either side the incoming value is kept.
            if (temperatureAvgPointsIn + prevRow.TemperatureAvgPoints > 0)
                temperatureAvg = (temperatureAvgPointsIn * temperatureAvgIn + prevRow.TemperatureAvg * prevRow.TemperatureAvgPoints) / (temperatureAvgPointsIn + prevRow.TemperatureAvgPoints);
            temperatureAvgPoints += prevRow.TemperatureAvgPoints;

            distance += prevRow.Distance;
            liters += prevRow.Liters;
            hours += prevRow.Hours;

            distanceCvtOnly += prevRow.DistanceCvtOnly;
            hoursCvtOnly += prevRow.HoursCvtOnly;

            // Deterioration and RunHours keep the larger of the stored and incoming values instead
            // of adding them.
            deterioration = prevRow.Deterioration > deteriorationIn ? prevRow.Deterioration : deterioration;

            runHours = prevRow.RunHours > runHours ? prevRow.RunHours : runHours;
        }

        ContentValues values = new ContentValues();
        values.put("Year", year);
        values.put("Month", month);
        values.put("Step4PriPrsAvg", step4PriPrsAvg);
        values.put("Step4PriPrsMin", step4PriPrsMin);
        values.put("Step4PriPrsPoints", step4PriPrsPoints);
        values.put("Step4PercentSuccess", step4PercentSuccess);
        values.put("Step4PercentTotal", step4PercentTotal);
        values.put("Step196Total", step196Total);
        values.put("TemperatureMax", temperatureMax);
        values.put("TemperatureColdCount", temperatureColdCount);
        values.put("TemperatureOkCount", temperatureOkCount);
        values.put("TemperatureHotCount", temperatureHotCount);
        values.put("TemperatureAvg", temperatureAvg);
        values.put("TemperatureAvgPoints", temperatureAvgPoints);
        values.put("Distance", distance);
        values.put("Liters", liters);
        values.put("Hours", hours);
        values.put("DistanceCvtOnly", distanceCvtOnly);
        values.put("HoursCvtOnly", hoursCvtOnly);
        values.put("Deterioration", deterioration);
        values.put("RunHours", runHours);

        // Updates every row with this Year and Month, and inserts a new row only when none
        // matched. So the first merge for a month creates its row and later merges rewrite it.
        if (database.update("Cvtz50Statistics", values, "Year=" + String.format(Locale.US, "%d", year) + " AND Month" + "=" + String.format(Locale.US, "%d", month), null) == 0)
            database.insert("Cvtz50Statistics", null, values);
    }
}
