/*
 * Plugs the statistics store into Android's backup framework as one keyed entity. On backup it
 * exports the store as CSV text, wraps it with writeUTF and writes the bytes under the key
 * cvtz50stats. On restore it reads that entity back, decodes it with readUTF and replaces the
 * store's contents. Each pass opens its own StatisticsStore and closes it afterwards, so only the
 * context is kept between calls.
 */
package com.zaltavan.zaltavan;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

class StatsBackupHelper implements BackupHelper {

    private Context context;

    public StatsBackupHelper(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        try {
            StatisticsStore store = new StatisticsStore(context);

            String stats = store.toCsv();
            store.close();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF adds a two-byte length prefix, so the encoded CSV must fit in 65535 bytes.
            dos.writeUTF(stats);

            byte[] buffer = baos.toByteArray();
            int len = buffer.length;

            // The header length must match the byte count passed to writeEntityData.
            data.writeEntityHeader("cvtz50stats", len);
            data.writeEntityData(buffer, len);
        } catch (Exception ex) {
        }
    }

    @Override
    public void restoreEntity(BackupDataInputStream data) {
        // Entities under any other key are skipped.
        if (data.getKey().equals("cvtz50stats")) {
            try {
                byte[] buffer = new byte[data.size()];
                data.read(buffer);
                ByteArrayInputStream baos = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(baos);
                String stats = dis.readUTF();

                StatisticsStore store = new StatisticsStore(context);
                store.replaceAll(stats);
                store.close();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void writeNewStateDescription(ParcelFileDescriptor newState) {
    }
}
