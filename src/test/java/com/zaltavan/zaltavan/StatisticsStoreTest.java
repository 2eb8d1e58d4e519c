/*
 * Tests StatisticsStore's monthly table: how a session merges into its month's row, how it behaves
 * when an import or restore file is missing, and a backup round trip through Cvtz50BackupAgent.
 * Each test gets a new store on the Robolectric application in setUp, and tearDown closes it.
 * Tests write rows only through merge, which fixes the year and most counters. They read rows back
 * through row, which reloads the table on every call.
 */
package com.zaltavan.zaltavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StatisticsStoreTest {
    private Context context;
    private StatisticsStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new StatisticsStore(context);
    }

    @After
    public void tearDown() {
        store.close();
    }

    /**
     * loadAll is called again each time, so the row seen is the one after the latest merge. The
     * cast is needed because the list's elements come back as Object.
     */
    private StatisticsStore.StatisticsRow row(int index) {
        return (StatisticsStore.StatisticsRow) store.loadAll().get(index);
    }

    /**
     * Every call passes the same 1, 2, 3, then 4, 5, 6, then 1.5, 2.0, 0.5 into the counter slots,
     * and liters is always distance / 10. Two merges into one month therefore show summing as
     * doubled constants, for example 1.5 + 1.5 = 3.0 hours.
     */
    private void merge(int month, double priAvg, double priMin, int priPoints, int tempMax, double tempAvg, int tempPoints, double distance, int deterioration, double runHours) {
        store.mergeRow(2026, month, priAvg, priMin, priPoints, 1, 2, 3, tempMax, 4, 5, 6, tempAvg, tempPoints,
                distance, distance / 10, 1.5, 2.0, 0.5, deterioration, runHours);
    }

    @Test
    public void aSessionMergesIntoItsMonthByTheRules() {
        merge(4, 2.0, 0.5, 10, 90, 60.0, 3, 100.0, 7, 40.0);
        merge(4, 4.0, 0.3, 30, 85, 80.0, 1, 50.0, 5, 30.0);
        assertEquals(1, store.loadAll().size());
        StatisticsStore.StatisticsRow r = row(0);
        // Pressure averages are weighted by points: (2.0 × 10 + 4.0 × 30) / 40 = 3.5. The minimum
        // is min(0.5, 0.3) and the points add up, 10 + 30 = 40.
        assertEquals(3.5, r.Step4PriPrsAvg, 1e-9);
        assertEquals(0.3, r.Step4PriPrsMin, 1e-9);
        assertEquals(40, r.Step4PriPrsPoints);
        assertEquals(2, r.Step4PercentSuccess);
        assertEquals(4, r.Step4PercentTotal);
        assertEquals(6, r.Step196Total);
        // Temperature max is max(90, 85), not a sum. The average is weighted like pressure: (60 ×
        // 3 + 80 × 1) / 4 = 65.
        assertEquals(90, r.TemperatureMax);
        assertEquals(8, r.TemperatureColdCount);
        assertEquals(65.0, r.TemperatureAvg, 1e-9);
        assertEquals(4, r.TemperatureAvgPoints);
        assertEquals(150.0, r.Distance, 1e-9);
        assertEquals(15.0, r.Liters, 1e-9);
        assertEquals(3.0, r.Hours, 1e-9);
        // Deterioration and run hours keep the larger value, 7 over 5 and 40 over 30, instead of
        // adding up to 12 and 70.
        assertEquals(7, r.Deterioration);
        assertEquals(40.0, r.RunHours, 1e-9);
    }

    @Test
    public void mergeEdgeCases() {
        // no prior row: stored as given
        merge(5, 0.7, 0.6, 2, 80, 70.0, 2, 10.0, 1, 5.0);
        assertEquals(0.7, row(0).Step4PriPrsAvg, 1e-9);
        // a session without pressure points keeps the stored pressure values
        merge(5, 0.0, 0.0, 0, 80, 70.0, 2, 10.0, 1, 5.0);
        assertEquals(0.7, row(0).Step4PriPrsAvg, 1e-9);
        assertEquals(0.6, row(0).Step4PriPrsMin, 1e-9);
        assertEquals(2, row(0).Step4PriPrsPoints);
        // a stored row without points takes the session's values
        merge(6, 0.0, 0.0, 0, 0, 0.0, 0, 0.0, 0, 0.0);
        // Again the Min check is what tells the cases apart: with 0 stored points the session's
        // 0.8 must replace the stored 0.0, not lose to it. row(1) being month 6 expects loadAll to
        // list month 5 first.
        merge(6, 0.9, 0.8, 3, 0, 0.0, 0, 0.0, 0, 0.0);
        assertEquals(0.9, row(1).Step4PriPrsAvg, 1e-9);
        assertEquals(0.8, row(1).Step4PriPrsMin, 1e-9);
        assertEquals(3, row(1).Step4PriPrsPoints);
        // a month with no temperature points keeps a plain zero average
        assertEquals(0.0, row(1).TemperatureAvg, 0.0);
        // The zero is also checked as CSV text, which must be exactly nine-decimal zero in field
        // 12 of the second CSV line.
        assertTrue(store.toCsv().split("\n")[1].split(",")[12].equals("0.000000000"));
    }

    @Test
    public void aFileThatCannotBeReadLeavesTheTable() {
        merge(2, 0.5, 0.4, 2, 95, 61.5, 3, 100.0, 2, 11.0);
        // The file is never created, so the import cannot open it. The toast must name the file,
        // and the month-2 row must survive with its distance of 100.
        StatisticsStore.transferViaUri(context, 1, new Intent().setData(Uri.fromFile(new File(context.getFilesDir(), "missing.csv"))));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("missing.csv"));
        assertEquals(1, store.loadAll().size());
        assertEquals(100.0, row(0).Distance, 1e-9);
        // With no backup file present, this must also fail with a toast and leave the single row
        // in place.
        StatisticsStore.backupFile(context, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed, file not found: "));
        assertEquals(1, store.loadAll().size());
    }

    /**
     * Opens or creates a file in the app's files directory, read-write, to serve as the backup
     * state descriptor the agent writes to.
     */
    private static ParcelFileDescriptor state(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void backupAgentSavesTheStatisticsAndRestoresTheTable() throws Exception {
        merge(8, 0.5, 0.4, 2, 95, 61.5, 3, 55.0, 2, 11.0);
        Cvtz50BackupAgent agent = Robolectric.buildBackupAgent(Cvtz50BackupAgent.class).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state is passed in, as on a first backup. The keys are collected so that a
        // failed assertion prints every key actually written.
        agent.onBackup(null, out, state("new"));
        ArrayList<String> keys = new ArrayList<>();
        BackupDataEntity stats = null;
        for (BackupDataEntity e : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) {
            keys.add(e.key());
            if (e.key().endsWith("cvtz50stats")) stats = e;
        }
        // This runs before stats is used, so a missing entity fails here and not as a
        // NullPointerException at the next line.
        assertTrue(keys.toString(), keys.contains("cvtz50stats:cvtz50stats"));
        byte[] saved = stats.data();

        // The table is emptied and given a different month-9 row with distance 1. After the
        // restore, exactly the month-8 row with 55 must remain, which shows the restore replaces
        // the table and does not merge into it.
        store.replaceAll("");
        merge(9, 0.5, 0.4, 2, 95, 61.5, 3, 1.0, 2, 11.0);
        BackupDataInput in = BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("cvtz50stats:cvtz50stats", saved)).build();
        agent.onRestore(in, 1, state("restored"));
        assertEquals(1, store.loadAll().size());
        assertEquals(8, row(0).Month);
        assertEquals(55.0, row(0).Distance, 1e-9);
    }
}
