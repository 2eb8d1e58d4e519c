package com.zaltavan.zaltavan;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * The connection and sample hub: owns the connection service and the trip computer, shows the
 * connection state, and hands each sample the engine delivers to the pages and the background
 * service.
 */
public class Cvtz50Fragment extends Fragment {

    /**
     * Receives the connection service's messages (101 state, 102 and 103 data, 104 device name,
     * 105 and 120 toasts), the screens' answers (160) and the engine's samples (2).
     */
    public static Handler M1;

    /**
     * One reading of the car as the engine delivers it.
     */
    public static class Sample implements Serializable {
        public int rpm, ecuRpm, vehicleSpeed, vehicleSpeedAlt, ecuSpeed, engineTemperature,
            intakeTemperature, cvtTemperature, stepMotor, slipRev, finalTorque, clutchLockupState,
            connectionMode, cvtDtcCount, ecuDtcCount, leverPositionCode, fuelTrimRaw, ignitionTimingRaw,
            fuelTrimLongB1, fuelTrimLongB2, fuelTrimShortB1, fuelTrimShortB2;
        public double ecuSpeedExact, acceleratorValue, fuelRate, consumption, fuelVolumeFactor,
            gearRatio, engineTorque, secPrsTarget, secPrs, priPrs, linePrs, clutchLockupCurrent, awdCurrent,
            batteryVoltage, elmVoltage, engineOilTemperature, afAlphaB1, afAlphaB2, afAlphaMin, afAlphaMax,
            baseFuelSchedule, baseFuelScheduleMin, baseFuelScheduleMax, mafVoltage, mafVoltageMin,
            mafVoltageMax;
        public long dtcReadTime;
        public boolean leverPositionEstimated, fuelLevelSupported, awdSupported;
        // The readings only DataChartFragment names
        public double afSen1B1, afSen1B2, hO2S2B1, hO2S2B2, enginePower, gSpeed, dGearRatio, torqueConverterRatio,
            luPressure;
        public int dStepMotor, virtualGear, deterioration, fuelLevel;
        // The readings only TripComputer names
        public long timeMillis;
        public boolean clutchEngaged;
        public int engineSpeedRaw, ambientPressure;
        public double fuelEconomy;
        // Texts start as "*", which every reader takes as no reading
        public String acceleratorText = "*", afAlphaB1Text = "*", afAlphaB2Text = "*",
            afAlphaMaxText = "*", afAlphaMinText = "*", afSen1B1Text = "*", afSen1B2Text = "*",
            awdCurrentText = "*", awdRatioText = "*", baseFuelScheduleMaxText = "*",
            baseFuelScheduleMinText = "*", baseFuelScheduleText = "*", batteryVoltageText = "*",
            calLdText = "*", clutchLockupCurrentText = "*", cvtTempCountText = "*", dGearRatioText = "*",
            dStepMotorText = "*", deteriorationIncrementText = "*", deteriorationText = "*",
            dtcLabelText = "*", ecuRpmText = "*", elmVoltageText = "*", engineHorsePowerText = "*",
            engineTorqueText = "*", finalTorqueText = "*", gSpeedText = "*", gearRatioText = "*",
            ho2s2B1Text = "*", ho2s2B2Text = "*", ignitionTimingText = "*", injPulseB1Text = "*",
            injPulseB2Text = "*", intVTimB1Text = "*", intVTimB2Text = "*", leverPositionText = "*",
            linePrsText = "*", luPrsText = "*", mafText = "*", mafVoltageMaxText = "*",
            mafVoltageMinText = "*", mafVoltageText = "*", priPrsText = "*", rpmText = "*",
            secPrsTargetText = "*", secPrsText = "*", slipRevText = "*", stepMotorText = "*",
            throttlePercentText = "*", throttleVoltageText = "*", torqueConverterRatioText = "*",
            virtualGearText = "*", label = "*", speedAbsText = "*", speedCvtText = "*",
            speedEngineText = "*", cvtTemperatureText = "*", engineTemperatureText = "*",
            engineIntakeTemperature = "*", clutchLockupText = "*", isolt1 = "*", isolt2 = "*", isolt3 = "*",
            trendText = "*";

        transient TripComputer tripComputer;

        public TripComputer getTripComputer() {
            return tripComputer;
        }
    }

    Cvtz50BluetoothService connection;
    private TripComputer tripComputer;
    private TextView statusView;
    private TextView logView;
    private Button connectButton;
    private int state = 0;
    private String deviceName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        M1 = new Handler(Looper.getMainLooper(), this::handleMessage);
        connection = new Cvtz50BluetoothService(requireContext(), M1);
        tripComputer = new TripComputer(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cvtz50, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        statusView = view.findViewById(R.id.textViewConnectionStatus);
        logView = view.findViewById(R.id.textViewConnectionLog);
        connectButton = view.findViewById(R.id.buttonConnect);
        // The monitor's long-presses use the trip computer before any sample
        ((MainActivity) requireActivity()).monitorFragment.stats = tripComputer;
        connectButton.setOnClickListener(v -> {
            if (0 == state) connect();
            else connection.disconnect();
        });
        showState();
    }

    @Override
    public void onStop() {
        tripComputer.saveAll();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        tripComputer.saveAll();
        connection.disconnect();
        connection.release();
        super.onDestroy();
    }

    /**
     * Connects the way the settings choose: 0 Bluetooth, 1 BLE, 2 Wi-Fi ("host:port"), 3 USB
     * ("vendorId:productId").
     */
    private void connect() {
        SharedPreferences prefs = requireContext().getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        String address = prefs.getString("cvtz50ConnectionAddress", "");
        try {
            switch (prefs.getInt("cvtz50ConnectionType", 0)) {
                case 0:
                    connection.connectBluetooth(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), true, false, false, false);
                    break;
                case 1:
                    connection.connectBle(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), false);
                    break;
                case 2:
                    int colon = address.lastIndexOf(':');
                    connection.connectTcp(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
                    break;
                case 3:
                    connection.connectUsb(address, prefs.getInt("cvtz50ConnectionUsbBaudRate", 38400));
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(R.string.connection_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private boolean handleMessage(Message msg) {
        if (!isAdded()) return true;
        switch (msg.what) {
            case 101:
                state = msg.arg1;
                if (0 == state) {
                    // The next connection names its own device and does not integrate across the break
                    deviceName = "";
                    tripComputer.clearPreviousSample();
                }
                showState();
                break;
            case 104:
                deviceName = msg.getData().getString("device_name");
                showState();
                break;
            case 105:
                Toast.makeText(requireContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                break;
            case 120:
                addToLog(msg.getData().getString("toast"));
                break;
            case 160:
                connection.JniApiEx(msg.getData().getString("param3"));
                break;
            case 2:
                onSample(msg.getData());
                break;
        }
        return true;
    }

    private void showState() {
        if (null == statusView) return;
        String status = 3 == state ? getString(R.string.status_connected, deviceName)
                : getString(2 == state ? R.string.status_connecting : R.string.status_not_connected);
        statusView.setText(status);
        connectButton.setText(0 == state ? R.string.button_connect : R.string.button_disconnect);
        Bundle data = new Bundle();
        data.putString("cvtz50title", getString(R.string.app_name));
        data.putString("cvtz50text", status);
        ((MainActivity) requireActivity()).sendToService(1, data);
    }

    /**
     * Keeps the last few lines the connection reported.
     */
    private void addToLog(String text) {
        String log = logView.getText() + text + "\n";
        String[] lines = log.split("\n");
        int from = Math.max(0, lines.length - 5);
        StringBuilder kept = new StringBuilder();
        for (int i = from; i < lines.length; i++) kept.append(lines[i]).append("\n");
        logView.setText(kept.toString());
    }

    private void onSample(Bundle data) {
        Sample sample = (Sample) data.getSerializable("cvtz50widgetData");
        if (null == sample) return;
        sample.tripComputer = tripComputer;
        tripComputer.onSample(sample);
        MainActivity activity = (MainActivity) requireActivity();
        activity.monitorFragment.updateDisplay(sample);
        activity.chartFragment.appendSample(sample, true);
        activity.sendToService(2, data);
    }
}
