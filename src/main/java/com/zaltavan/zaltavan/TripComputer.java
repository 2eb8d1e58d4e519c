/*
 * Turns a stream of vehicle samples passed to onSample into running statistics: a smoothed fuel
 * rate, an averaged fuel level and range, distance, fuel and time totals, pressure minima and
 * means, shift counters, battery state and standstill-to-speed times. Each call compares the new
 * sample with the two kept before it, so clearPreviousSample breaks that chain. Lifetime totals
 * persist in SharedPreferences through saveTotals. Per-session fields are merged into a
 * StatisticsStore row by archiveSession, which reopens the store if saveAll has closed it.
 */
package com.zaltavan.zaltavan;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fields ending in A, the maxima and the lifetime totals survive archiveSession; fields ending in
 * B or Cvt and the session fields are zeroed by it.
 */
class TripComputer {
	public double secPrsMax = 0.0D;
	public double priPrsMax = 0.0D;
	public double meanA = 0.0D;
	private double meanB = 0.0D;
	public double minA = 0.0D;
	private double minB = 0.0D;
	public int countA = 0;
	private int countB = 0;
	private boolean inDrive = false;
	public boolean sessionChanged = false;
	private long lastShiftTime = 0L;
	public int gearShiftCount = 0;
	private int gearShiftCountCvt = 0;
	public int shiftCount = 0;
	private int shiftCountCvt = 0;
	private long lastStartTime = 0L;
	private boolean startFlag = false;
	public boolean shiftFlag = false;
	public int shiftEvents = 0;
	private boolean rpmFlag = false;
	private int maxRpm = 0;
	private int lowRpmCount = 0;
	private int midRpmCount = 0;
	private int highRpmCount = 0;
	private double meanLoad = 0.0D;
	private int loadCount = 0;
	private long lastSampleTime = 0L;
	public double shiftTime50 = 0.0D;
	public double shiftTime100 = 0.0D;
	public double shiftTime150 = 0.0D;
	public double shiftTime200 = 0.0D;
	public double totalDistance = 0.0D;
	private double sessionDistance = 0.0D;
	public double totalDistanceCvtOnly = 0.0D;
	private double sessionDistanceCvt = 0.0D;
	public double totalLiters = 0.0D;
	private double sessionLiters = 0.0D;
	public double totalHours = 0.0D;
	private double sessionHours = 0.0D;
	public double totalHoursCvtOnly = 0.0D;
	private double sessionHoursCvt = 0.0D;
	/**
	 * Starts at -1 so that a first saveTotals with every total at zero still writes.
	 */
	private double lastSavedTotal = -1.0D;
	public boolean batteryVoltageNotification = false;
	private boolean batteryAlert = false;
	private boolean fuelLevelMax = false;
	private boolean fuelLevelLinearized = false;
	public int batteryState = 0;
	private boolean stepFourTestsEnabled = true;

	/**
	 * lastSample and previousSample are the two samples before the current one; battery checks
	 * need both.
	 */
	private Cvtz50Fragment.Sample lastSample = null;
	private Cvtz50Fragment.Sample previousSample = null;
	private SharedPreferences prefs;

	public int fuelPercent = 0;
	public int fuelLevelSamples = 0;
	private int lastRpm = 0;
	private double lastTemp = 0.0D;
	/**
	 * Receives pairs of fuel used and distance from onSample; its ratio, scaled by
	 * fuelVolumeFactor, becomes fuelRate.
	 */
	UnitConversions.DualRollingAverage integrator = new UnitConversions().new DualRollingAverage(1000);
	/**
	 * Keeps recent fuel level readings; fuelPercent is its maximum or mean.
	 */
	UnitConversions.RollingAverage averager = new UnitConversions().new RollingAverage(100);
	public String fuelText = "*";
	public String fuelPercentText = "*";
	public double fuelRate = 0.0D;

	private StatisticsStore archive = null;
	private Context context;

	/**
	 * Reads the feature switches, then loads the five totals only when keeping consumption between
	 * sessions is on, which is the default; otherwise they start at zero. The archive is opened at
	 * once.
	 */
	public TripComputer(Context ctx) {
		this.context = ctx;
		this.prefs = ctx.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
		this.stepFourTestsEnabled = this.prefs.getBoolean("cvtz50Step4TestsEnable", true);
		this.batteryVoltageNotification = this.prefs.getBoolean("cvtz50batteryVoltageNotification", false);
		this.fuelLevelMax = this.prefs.getBoolean("cvtz50FuelLevelMax", false);
		this.fuelLevelLinearized = this.prefs.getBoolean("cvtz50FuelLevelLinearized", false);

		if (this.prefs.getBoolean("cvtz50KeepConsumptionBetweenSessions", true)) {
			this.totalDistance = (double) this.prefs.getFloat("cvtz50totaldistance", 0.0F);
			this.totalDistanceCvtOnly = (double) this.prefs.getFloat("cvtz50totaldistanceCvtOnly", 0.0F);
			this.totalLiters = (double) this.prefs.getFloat("cvtz50totalliters", 0.0F);
			this.totalHours = (double) this.prefs.getFloat("cvtz50totalhours", 0.0F);
			this.totalHoursCvtOnly = (double) this.prefs.getFloat("cvtz50totalhoursCvtOnly", 0.0F);
		}

		this.archive = new StatisticsStore(this.context);
	}

	/**
	 * Sets archive to null after closing, which is what makes archiveSession open a new store.
	 */
	public void flushArchive() {
		if (this.archive != null) {
			this.archive.close();
			this.archive = null;
		}
	}

	/**
	 * Zeroes the totals and persists them. The write happens unless the last saved totals were
	 * already zero.
	 */
	public synchronized void resetTotals() {
		this.totalDistance = 0.0D;
		this.totalDistanceCvtOnly = 0.0D;
		this.totalLiters = 0.0D;
		this.totalHours = 0.0D;
		this.totalHoursCvtOnly = 0.0D;
		this.saveTotals();
	}

	/**
	 * The sum of the five totals decides whether to write: they only grow until a reset zeroes
	 * them, so any change to distance, liters or hours changes the sum.
	 */
	public synchronized void saveTotals() {
		// skip writing when the stored totals have not changed
		double total = this.totalDistance + this.totalDistanceCvtOnly + this.totalLiters + this.totalHours + this.totalHoursCvtOnly;
		// Exact comparison: totals of 10 and 5 after a save of 15 skip the write; any added
		// distance breaks equality.
		if (total == this.lastSavedTotal) {
			return;
		}

		this.lastSavedTotal = total;
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putFloat("cvtz50totaldistance", (float) this.totalDistance);
		editor.putFloat("cvtz50totaldistanceCvtOnly", (float) this.totalDistanceCvtOnly);
		editor.putFloat("cvtz50totalliters", (float) this.totalLiters);
		editor.putFloat("cvtz50totalhours", (float) this.totalHours);
		editor.putFloat("cvtz50totalhoursCvtOnly", (float) this.totalHoursCvtOnly);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Order matters: the session is merged before the archive it writes to is closed, and the
	 * backup service is told only after both.
	 */
	public void saveAll() {
		this.saveTotals();
		this.archiveSession();
		this.flushArchive();
		BackupManager.dataChanged("com.zaltavan.zaltavan");
	}

	public synchronized void archiveSession() {
		try {
			// saveAll closes the archive while samples may still come
			if (this.archive == null) this.archive = new StatisticsStore(this.context);
			// Calendar field 1 is the year and 2 the zero-based month, so each month gets its own
			// merged row.
			this.archive.mergeRow(Calendar.getInstance().get(1), Calendar.getInstance().get(2),
					this.meanB, this.minB, this.countB, this.gearShiftCountCvt, this.shiftCountCvt,
					this.shiftEvents, this.maxRpm, this.lowRpmCount, this.midRpmCount, this.highRpmCount,
					this.meanLoad, this.loadCount, this.sessionDistance, this.sessionLiters,
					this.sessionHours, this.sessionDistanceCvt, this.sessionHoursCvt,
					this.lastRpm, this.lastTemp);
		} catch (Exception ignored) {
		}

		// The session fields are zeroed even when the merge throws, so that session's data is then
		// lost; lastRpm and lastTemp are kept.
		this.meanB = 0.0D;
		this.minB = 0.0D;
		this.countB = 0;
		this.shiftCountCvt = 0;
		this.gearShiftCountCvt = 0;
		this.shiftEvents = 0;
		this.maxRpm = 0;
		this.lowRpmCount = 0;
		this.midRpmCount = 0;
		this.highRpmCount = 0;
		this.meanLoad = 0.0D;
		this.loadCount = 0;
		this.sessionDistance = 0.0D;
		this.sessionLiters = 0.0D;
		this.sessionHours = 0.0D;
		this.sessionDistanceCvt = 0.0D;
		this.sessionHoursCvt = 0.0D;
	}

	public synchronized void clearPreviousSample() {
		// With no last sample, the next onSample skips integration, the totals and the battery
		// checks.
		this.previousSample = this.lastSample = null;
	}

	public void onSample(Cvtz50Fragment.Sample sample) {
		synchronized (this) {
			// Any exception skips the rest of the call, including the shift of lastSample, so the
			// next call compares against an older sample.
			try {
				if (!sample.engineTemperatureText.equals("*") && this.lastSample != null && !this.lastSample.engineTemperatureText.equals("*")) {
					double elapsedMillis = (double) (sample.timeMillis - this.lastSample.timeMillis);
					// Gaps of one minute (1/60 hour) or more are not integrated.
					double elapsedHours = elapsedMillis / 3600000.0D;
					// only integrate over gaps shorter than one minute
					if (elapsedHours < 0.016666666666666666D) {
						// Trapezoid rule: rates 6 and 4 over 36000 ms (0.01 h) give (6 + 4) * 0.01
						// / 2 = 0.05.
						double fuelUsed = (sample.fuelRate + this.lastSample.fuelRate) * elapsedHours / 2.0D;
						double pulseSum = (double) (sample.ecuSpeed + this.lastSample.ecuSpeed);
						this.integrator.addSamples(fuelUsed, elapsedHours * pulseSum / 2.0D);
					}
				}

				// fuelText uses the default locale, unlike fuelPercentText, which forces
				// Locale.US.
				this.fuelText = String.format("%.1f", Double.valueOf(this.fuelRate = sample.fuelVolumeFactor * this.integrator.expireAndGetRatio(600000)));
				// A fuel level above 100 discards the averaged history.
				if (sample.fuelLevel > 100) {
					this.averager.clear();
				} else if (!sample.trendText.equals("*")) {
					this.averager.add(sample.fuelLevel);
				}

				this.fuelPercent = (int) Math.round(this.fuelLevelMax ? this.averager.max() : this.averager.average());
				if (this.fuelLevelLinearized) {
					// quadratic correction of the level: 1.6x - 0.6x^2
					double level = (double) this.fuelPercent;
					double quadraticTerm = Math.pow(level / 100.0D, 2.0D) * -0.6D;
					double currentLevel = (double) this.fuelPercent;
					// Example: an average of 50 gives (0.5 * 1.6 - 0.25 * 0.6) * 100 = 65; 0 and
					// 100 stay unchanged.
					this.fuelPercent = (int) Math.round((quadraticTerm + currentLevel / 100.0D * 1.6D) * 100.0D);
				}

				// Shows "*" until the averager holds at least one reading.
				this.fuelPercentText = this.averager.size() > 0 ? String.format(Locale.US, "%d", Integer.valueOf(this.fuelPercent)) : "*";
				// Moving or fuel flowing adds to the main totals. Otherwise, with bit 0 of
				// connectionMode set and bit 1 clear, time and vehicleSpeed distance go to the
				// CVT-only totals.
				if (this.lastSample != null && (sample.ecuSpeed > 0 || sample.fuelRate > 0.001D)) {
					double elapsedMillis = (double) (sample.timeMillis - this.lastSample.timeMillis);
					double elapsedHours = elapsedMillis / 3600000.0D;
					if (elapsedHours < 0.016666666666666666D) {
						this.totalHours += elapsedHours;
						this.sessionHours += elapsedHours;
						// Distance is the mean of the two ecuSpeed values times the elapsed hours:
						// 60 and 80 over 0.01 h add 0.7.
						this.totalDistance += elapsedHours * (double) (sample.ecuSpeed + this.lastSample.ecuSpeed) / 2.0D;
						this.sessionDistance += elapsedHours * (double) (sample.ecuSpeed + this.lastSample.ecuSpeed) / 2.0D;
						this.totalLiters += (sample.fuelRate + this.lastSample.fuelRate) * elapsedHours / 2.0D;
						this.sessionLiters += elapsedHours * (sample.fuelRate + this.lastSample.fuelRate) / 2.0D;
					}
				} else if (this.lastSample != null && (sample.connectionMode & 2) == 0 && (sample.connectionMode & 1) != 0) {
					double elapsedMillis = (double) (sample.timeMillis - this.lastSample.timeMillis);
					double elapsedHours = elapsedMillis / 3600000.0D;
					if (elapsedHours < 0.016666666666666666D) {
						this.totalHoursCvtOnly += elapsedHours;
						this.sessionHoursCvt += elapsedHours;
						this.totalDistanceCvtOnly += elapsedHours * (double) (sample.vehicleSpeed + this.lastSample.vehicleSpeed) / 2.0D;
						this.sessionDistanceCvt += elapsedHours * (double) (sample.vehicleSpeed + this.lastSample.vehicleSpeed) / 2.0D;
					}
				}

				// The range is updated only once more than 0.1 of distance is recorded and the
				// vehicle is moving or burning fuel.
				if (this.totalDistance > 0.1D && (sample.ecuSpeed > 0 || sample.fuelRate > 0.001D) && this.totalLiters * sample.fuelVolumeFactor > 0.0D) {
					// Example: distance 100, liters 10, fuelVolumeFactor 1 and 50 percent give 10 * 0.5 * 60
					// = 300. Without liters the range is left as it was.
					double distancePerLiter = this.totalDistance / (this.totalLiters * sample.fuelVolumeFactor);
					double percent = (double) this.fuelPercent;
					this.fuelLevelSamples = (int) (distancePerLiter * (percent / 100.0D) * 60.0D);
				}

				// Both pressure maxima are raised here and never lowered.
				if (sample.secPrs > this.secPrsMax) {
					this.secPrsMax = sample.secPrs;
				}

				if (sample.priPrs > this.priPrsMax) {
					this.priPrsMax = sample.priPrs;
				}

				// Battery checks need three samples, each within 30 s of the next; a longer gap
				// disarms the alert.
				if (this.batteryVoltageNotification && this.lastSample != null && this.previousSample != null && sample.timeMillis - this.lastSample.timeMillis < 30000L && this.lastSample.timeMillis - this.previousSample.timeMillis < 30000L) {
					// The alert arms when both earlier samples show rpm above 500 and more than 13
					// V.
					if (this.lastSample.rpm > 500 && this.previousSample.rpm > 500 && this.lastSample.batteryVoltage > 13.0D && this.previousSample.batteryVoltage > 13.0D) {
						this.batteryAlert = true;
					}

					if (this.lastSample.rpm < 500 || this.previousSample.rpm < 500 || this.previousSample.batteryVoltage < 13.0D) {
						this.batteryAlert = false;
					}

					// Every one of the three samples must show the engine running, by rpm, or by
					// ecuRpm when bit 0 of connectionMode is clear. Example: previousSample at
					// 13.5 V and lastSample at 12.5 V leave an armed alert in place, because only
					// previousSample's voltage disarms it, so batteryState becomes 1. Nothing here
					// sets batteryState back to 0.
					if ((this.previousSample.rpm > 500 || (this.previousSample.connectionMode & 1) == 0 && this.previousSample.ecuRpm > 500) && (this.lastSample.rpm > 500 || (this.lastSample.connectionMode & 1) == 0 && this.lastSample.ecuRpm > 500) && (sample.rpm > 500 || (sample.connectionMode & 1) == 0 && sample.ecuRpm > 500) && this.lastSample.batteryVoltage > 1.0D && this.batteryAlert) {
						if (this.lastSample.batteryVoltage < 13.0D) {
							this.batteryState = 1;
						} else if (this.lastSample.batteryVoltage > 15.0D) {
							this.batteryState = 2;
						}
					}
				} else {
					this.batteryAlert = false;
				}

				// inDrive latches above 5 and clears only in P, R or N; other lever positions keep
				// its value.
				if (sample.vehicleSpeed > 5) {
					this.inDrive = true;
				}

				if (sample.leverPositionText.contentEquals("P") || sample.leverPositionText.contentEquals("R") || sample.leverPositionText.contentEquals("N")) {
					this.inDrive = false;
				}

				// The test sample needs a warm CVT, standstill, an engaged clutch, step motor 4,
				// line and secondary pressure within 0.1 of 0.7, a forward lever and a latched
				// inDrive.
				if (sample.cvtTemperature >= 50 && sample.vehicleSpeed == 0 && sample.clutchEngaged && 4 == sample.stepMotor && Math.abs(sample.linePrs - 0.7D) < 0.1D && Math.abs(sample.secPrs - 0.7D) < 0.1D && (sample.leverPositionText.contentEquals("D") || sample.leverPositionText.contentEquals("L") || sample.leverPositionText.contentEquals("Ds") || sample.leverPositionText.contentEquals("S") || sample.leverPositionText.contentEquals("M1")) && this.inDrive) {
					// The first qualifying sample seeds each minimum.
					if (this.countA == 0) {
						this.minA = sample.priPrs;
					}

					if (this.countB == 0) {
						this.minB = sample.priPrs;
					}

					// sessionChanged is only ever set here and in the start check, never cleared.
					if (this.stepFourTestsEnabled) {
						this.sessionChanged = true;
					}

					if (sample.priPrs < this.minA) {
						this.minA = sample.priPrs;
					}

					if (sample.priPrs < this.minB) {
						this.minB = sample.priPrs;
					}

					// running means of the voltage over all samples
					double previousMean = this.meanA;
					double previousCount = (double) this.countA;
					double weightedSum = previousMean * previousCount + sample.priPrs;
					++this.countA;
					double newCount = (double) this.countA;
					// Example: mean 2.0 over 3 samples plus 3.0 gives (6.0 + 3.0) / 4 = 2.25.
					this.meanA = weightedSum / newCount;
					weightedSum = this.meanB * (double) this.countB + sample.priPrs;
					++this.countB;
					double newCountB = (double) this.countB;
					this.meanB = weightedSum / newCountB;
				}

				// lastStartTime moves on every fast sample, so the 10 s window runs from the last
				// sample at 40 or more.
				if (sample.vehicleSpeed >= 40 && -30 != sample.stepMotor) {
					this.startFlag = true;
					this.lastStartTime = sample.timeMillis;
				} else if (!sample.clutchEngaged) {
					this.startFlag = false;
				}

				// Clearing startFlag counts one stop per arming. Example: the last fast sample at
				// 0 ms and standstill at 8000 ms count; at 12000 ms they do not.
				if (sample.cvtTemperature >= 50 && sample.vehicleSpeed == 0 && sample.clutchEngaged && -30 < sample.stepMotor && sample.timeMillis - this.lastStartTime < 10000L && (sample.leverPositionText.contentEquals("D") || sample.leverPositionText.contentEquals("L") || sample.leverPositionText.contentEquals("Ds") || sample.leverPositionText.contentEquals("S") || sample.leverPositionText.contentEquals("M1")) && this.startFlag) {
					this.startFlag = false;
					++this.shiftCount;
					++this.shiftCountCvt;
					// gearShiftCount also needs step motor exactly 4; shiftCount counts any step
					// above -30.
					if (4 == sample.stepMotor) {
						++this.gearShiftCount;
						++this.gearShiftCountCvt;
					}

					if (this.stepFourTestsEnabled) {
						this.sessionChanged = true;
					}
				}

				if (sample.stepMotor <= 190) {
					this.rpmFlag = true;
				}

				// A run of qualifying samples above 190 is counted once; rpmFlag is set again only
				// when the step motor comes back to 190 or below. shiftFlag is true only on the
				// counting sample.
				if (this.rpmFlag && sample.stepMotor > 190 && sample.secPrsTarget - sample.secPrs > 0.5D && sample.rpm - sample.engineSpeedRaw > 200) {
					++this.shiftEvents;
					this.rpmFlag = false;
					this.shiftFlag = true;
				} else {
					this.shiftFlag = false;
				}

				// Requires connectionMode exactly 1, stricter than the bit tests elsewhere.
				if (1 == sample.connectionMode && this.lastSample != null) {
					// lastShiftTime marks a move off zero while connectionMode is exactly 1.
					if (1 == this.lastSample.connectionMode && this.lastSample.vehicleSpeed == 0 && sample.vehicleSpeed > 0) {
						this.lastShiftTime = sample.timeMillis;
					}

					double sinceStartMillis = (double) (sample.timeMillis - this.lastShiftTime);
					double sinceStartSeconds = sinceStartMillis / 1000.0D;
					// Only one threshold is recorded per sample: a jump from 40 to 110 sets
					// shiftTime50 alone. Later crossings overwrite earlier times.
					if (sample.acceleratorValue > 7.5D && sinceStartSeconds < 300.0D) {
						if (this.lastSample.vehicleSpeed < 50 && sample.vehicleSpeed >= 50) {
							this.shiftTime50 = sinceStartSeconds;
						} else if (this.lastSample.vehicleSpeed < 100 && sample.vehicleSpeed >= 100) {
							this.shiftTime100 = sinceStartSeconds;
						} else if (this.lastSample.vehicleSpeed < 150 && sample.vehicleSpeed >= 150) {
							this.shiftTime150 = sinceStartSeconds;
						} else if (this.lastSample.vehicleSpeed < 200 && sample.vehicleSpeed >= 200) {
							this.shiftTime200 = sinceStartSeconds;
						}
					}
				}

				// Both values are kept only for the archive row.
				this.lastRpm = sample.deterioration;
				this.lastTemp = sample.fuelEconomy;
				// sample the load statistics at most every 30 seconds
				if (sample.timeMillis - this.lastSampleTime > 30000L || 0L == this.lastSampleTime) {
					// Gaps of 60 s or more skip both the load statistics and the archive merge but
					// still reset the clock.
					if (sample.timeMillis - this.lastSampleTime < 60000L) {
						if ((sample.connectionMode & 1) != 0 && sample.ambientPressure > 0) {
							if (sample.cvtTemperature > this.maxRpm) {
								this.maxRpm = sample.cvtTemperature;
							}

							double previousMean = this.meanLoad;
							double previousCount = (double) this.loadCount;
							double weightedSum = previousMean * previousCount + (double) sample.cvtTemperature;
							++this.loadCount;
							double newCount = (double) this.loadCount;
							this.meanLoad = weightedSum / newCount;
							// Integer buckets: below 50 is low, 50 to 89 is mid, 90 and up is
							// high.
							if (sample.cvtTemperature < 50) {
								++this.lowRpmCount;
							} else if (sample.cvtTemperature < 90) {
								++this.midRpmCount;
							} else {
								++this.highRpmCount;
							}
						}

						// Runs whether or not the load data was updated, so session fields hold
						// only one 30-to-60 s window before merging.
						this.archiveSession();
					}

					this.lastSampleTime = sample.timeMillis;
				}

				// The history shifts last, because every check above reads the older samples.
				this.previousSample = this.lastSample;
				this.lastSample = sample;
			} catch (Exception ignored) {
			}
		}
	}
}
