/*
 * Opens the SQLite database that holds a single monthly statistics table, and creates that table
 * the first time the database is opened. An upgrade or a downgrade drops the table and creates it
 * again empty, so stored rows do not survive a change of schema version.
 */
package com.zaltavan.zaltavan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class StatisticsDbHelper extends SQLiteOpenHelper {
    public StatisticsDbHelper(Context context) {
        // 4 is the schema version, and any change to it runs onUpgrade or onDowngrade, which both
        // discard every row.
        super(context, "DBCvtz50Statistics", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no primary key or unique constraint, so keeping one row per Year and Month
        // is left to the code that writes it.
        db.execSQL("create table Cvtz50Statistics (" +
                "Year integer, Month integer, " +
                "Step4PriPrsAvg real, Step4PriPrsMin real, Step4PriPrsPoints integer, " +
                "Step4PercentSuccess integer, Step4PercentTotal integer, Step196Total integer, " +
                "TemperatureMax integer, TemperatureColdCount integer, TemperatureOkCount integer, TemperatureHotCount integer, TemperatureAvg real, TemperatureAvgPoints integer, " +
                "Distance real, Liters real, Hours real, DistanceCvtOnly real, HoursCvtOnly real, Deterioration integer, RunHours real " +
                ");");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Cvtz50Statistics");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Cvtz50Statistics");
        onCreate(db);
    }
}
