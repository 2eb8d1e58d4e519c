/*
 * Holds the settings that text is laid out with (paint, text direction, break strategy and
 * hyphenation frequency) and compares them according to the device's API level. A Params is made
 * either through Builder, which fills level-dependent defaults and then calls the package
 * constructor, or by copying a platform PrecomputedText.Params. On API 29 and later it also keeps
 * a matching platform Params object; below that level the field is null. Comparison, hashing and
 * string output each read only the paint properties that the running API level offers, so the same
 * two instances can compare differently on different devices.
 */
package app.text;

import android.os.Build;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

/**
 * Spannable text together with its text layout parameters.
 */
public abstract class PrecomputedSpannable implements Spannable {

	/**
	 * Params class is used for specific text layout parameters.
	 */
	public static final class Params {
		/**
		 * Non-null only on API 29 and later, in both constructors.
		 */
		final android.text.PrecomputedText.Params params;
		private final TextPaint textPaint;
		private final TextDirectionHeuristic textDirection;
		private final int breakStrategy;
		private final int hyphenationFrequency;

		/* package */Params(TextPaint paint, TextDirectionHeuristic textDir, int strategy, int frequency) {
			// Only from API 29 is the platform builder used; on older levels the plain fields
			// below are the only record of the settings.
			if (Build.VERSION.SDK_INT >= 29) {
				params = new android.text.PrecomputedText.Params.Builder(paint)
						.setBreakStrategy(strategy)
						.setHyphenationFrequency(frequency)
						.setTextDirection(textDir)
						.build();
			} else {
				params = null;
			}
			textPaint = paint;
			textDirection = textDir;
			breakStrategy = strategy;
			hyphenationFrequency = frequency;
		}

		/**
		 * Checks whether the given parameters give the same text layout, not taking the text direction into account.
		 * <p>
		 * Use {@link #equals(Object)} to compare the text direction too.
		 *
		 * @param other a text layout parameters to check
		 */
		public boolean isSameTextLayout(Params other) {
			// Below API 23 break strategy and hyphenation frequency are skipped, so two Params
			// differing only there count as the same layout.
			if (Build.VERSION.SDK_INT >= 23) {
				if (breakStrategy != other.getBreakStrategy()) {
					return false;
				}
				if (hyphenationFrequency != other.getHyphenationFrequency()) {
					return false;
				}
			}
			// Float properties are compared with !=, so values must match exactly; e.g. text sizes
			// 14f and 14.5f fail here.
			if (textPaint.getTextSize() != other.getTextPaint().getTextSize()) {
				return false;
			}
			if (textPaint.getTextScaleX() != other.getTextPaint().getTextScaleX()) {
				return false;
			}
			if (textPaint.getTextSkewX() != other.getTextPaint().getTextSkewX()) {
				return false;
			}
			// Letter spacing and font feature settings take part only from API 21;
			// TextUtils.equals treats two null feature strings as equal.
			if (Build.VERSION.SDK_INT >= 21) {
				if (textPaint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()) {
					return false;
				}
				if (!TextUtils.equals(textPaint.getFontFeatureSettings(), other.getTextPaint().getFontFeatureSettings())) {
					return false;
				}
			}
			if (textPaint.getFlags() != other.getTextPaint().getFlags()) {
				return false;
			}
			// API 24 and later compare the whole locale list, API 17 to 23 the single text locale,
			// and below 17 locale is not compared.
			if (Build.VERSION.SDK_INT >= 24) {
				if (!textPaint.getTextLocales().equals(other.getTextPaint().getTextLocales())) {
					return false;
				}
			} else if (Build.VERSION.SDK_INT >= 17) {
				if (!textPaint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
					return false;
				}
			}
			// A null typeface matches only another null typeface; otherwise Typeface.equals
			// decides.
			if (textPaint.getTypeface() == null) {
				if (other.getTextPaint().getTypeface() != null) {
					return false;
				}
			} else if (!textPaint.getTypeface().equals(other.getTextPaint().getTypeface())) {
				return false;
			}
			return true;
		}

		/**
		 * Returns the requested break strategy.
		 *
		 * @see Builder#setBreakStrategy2(int)
		 */
		public int getBreakStrategy() {
			return breakStrategy;
		}

		/**
		 * Returns the requested hyphenation frequency.
		 *
		 * @see Builder#setHyphenationFrequency2(int)
		 */
		public int getHyphenationFrequency() {
			return hyphenationFrequency;
		}

		/**
		 * Returns the requested text direction.
		 *
		 * @see Builder#setTextDirection2(TextDirectionHeuristic)
		 */
		public TextDirectionHeuristic getTextDirection() {
			return textDirection;
		}

		/**
		 * Returns the requested text paint.
		 *
		 * @see Builder#Builder(TextPaint)
		 */
		public TextPaint getTextPaint() {
			return textPaint;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Params)) {
				return false;
			}
			Params right = (Params) o;
			if (!isSameTextLayout(right)) {
				return false;
			}
			// Direction is compared by reference and only from API 18, where Builder gives it a
			// non-null default.
			return Build.VERSION.SDK_INT < 18 || textDirection == right.getTextDirection();
		}

		@Override
		public int hashCode() {
			// Each branch hashes the paint properties that exist at that API level, plus
			// direction, strategy and frequency; API 24 and later use the locale list, and API 17
			// to 23 the single locale.
			if (Build.VERSION.SDK_INT >= 24) {
				return ObjectsCompat.hash(
						textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(),
						textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocales(),
						textPaint.getTypeface(), textPaint.isElegantTextHeight(), textDirection,
						breakStrategy, hyphenationFrequency);
			} else if (Build.VERSION.SDK_INT >= 21) {
				return ObjectsCompat.hash(
						textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(),
						textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocale(),
						textPaint.getTypeface(), textPaint.isElegantTextHeight(), textDirection,
						breakStrategy, hyphenationFrequency);
			} else if (Build.VERSION.SDK_INT >= 18) {
				return ObjectsCompat.hash(
						textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(),
						textPaint.getFlags(), textPaint.getTextLocale(), textPaint.getTypeface(),
						textDirection, breakStrategy, hyphenationFrequency);
			} else if (Build.VERSION.SDK_INT >= 17) {
				return ObjectsCompat.hash(
						textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(),
						textPaint.getFlags(), textPaint.getTextLocale(),
						textPaint.getTypeface(), textDirection, breakStrategy, hyphenationFrequency);
			} else {
				return ObjectsCompat.hash(
						textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(),
						textPaint.getFlags(), textPaint.getTypeface(), textDirection, breakStrategy,
						hyphenationFrequency);
			}
		}

		@Override
		public String toString() {
			// Produces a brace-wrapped, comma-separated list such as {textSize=14.0,
			// textScaleX=1.0, ...}, adding letter spacing, locale and variation settings only
			// where the level provides them.
			StringBuilder builder = new StringBuilder();
			builder.append("{");
			builder.append("textSize=" + textPaint.getTextSize());
			builder.append(", textScaleX=" + textPaint.getTextScaleX());
			builder.append(", textSkewX=" + textPaint.getTextSkewX());
			if (Build.VERSION.SDK_INT >= 21) {
				builder.append(", letterSpacing=" + textPaint.getLetterSpacing());
				builder.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());
			}
			if (Build.VERSION.SDK_INT >= 24) {
				builder.append(", textLocale=" + textPaint.getTextLocales());
			} else if (Build.VERSION.SDK_INT >= 17) {
				builder.append(", textLocale=" + textPaint.getTextLocale());
			}
			builder.append(", typeface=" + textPaint.getTypeface());
			if (Build.VERSION.SDK_INT >= 26) {
				builder.append(", variationSettings=" + textPaint.getFontVariationSettings());
			}
			builder.append(", textDir=" + textDirection);
			builder.append(", breakStrategy=" + breakStrategy);
			builder.append(", hyphenationFrequency=" + hyphenationFrequency);
			builder.append("}");
			return builder.toString();
		}

		/**
		 * Builder class for creating Params.
		 */
		public static class Builder {
			private final TextPaint textPaint;
			private TextDirectionHeuristic textDirection;
			private int breakStrategy;
			private int hyphenationFrequency;

			/**
			 * Builder constructor.
			 *
			 * @param paint A text paint instance to be used when drawing text.
			 */
			public Builder(TextPaint paint) {
				// The paint is stored by reference, and the built Params keeps that same
				// reference, so later changes to the paint show through.
				textPaint = paint;
				// From API 23 the defaults are high-quality breaking and normal hyphenation (both
				// 1); below that both are 0.
				if (Build.VERSION.SDK_INT >= 23) {
					breakStrategy = 1;  // High quality
					hyphenationFrequency = 1;  // Normal
				} else {
					breakStrategy = 0;
					hyphenationFrequency = 0;
				}

				// From API 18 direction defaults to first-strong with a left-to-right fallback;
				// below that it stays null, and equals never compares it there.
				if (Build.VERSION.SDK_INT >= 18) {
					textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
				} else {
					textDirection = null;
				}
			}

			/**
			 * Set the line break strategy.
			 *
			 * @param strategy the line break strategy
			 * @return this builder, useful for chained calls
			 */
			public Builder setBreakStrategy2(int strategy) {
				breakStrategy = strategy;
				return this;
			}

			/**
			 * Set the hyphenation frequency.
			 *
			 * @param frequency Desired frequency for hyphenation
			 * @return this builder, useful for chained calls
			 */
			public Builder setHyphenationFrequency2(int frequency) {
				hyphenationFrequency = frequency;
				return this;
			}

			/**
			 * Set the text direction heuristic.
			 *
			 * @param textDir The text direction heuristic for resolving bidi behavior.
			 * @return this builder, useful for chained calls
			 */
			public Builder setTextDirection2(TextDirectionHeuristic textDir) {
				textDirection = textDir;
				return this;
			}

			/**
			 * Builds {@link Params} instance
			 *
			 * @return {@link Params} instance
			 */
			public Params build2() {
				// Each call creates a new Params from the current builder values, so one builder
				// can produce several instances.
				return new Params(textPaint, textDirection, breakStrategy, hyphenationFrequency);
			}
		}

		/**
		 * Copies every setting out of the platform params but keeps the platform object itself
		 * only on API 29 and later.
		 */
		public Params(android.text.PrecomputedText.Params params) {
			textPaint = params.getTextPaint();
			textDirection = params.getTextDirection();
			breakStrategy = params.getBreakStrategy();
			hyphenationFrequency = params.getHyphenationFrequency();
			this.params = Build.VERSION.SDK_INT < 29 ? null : params;
		}
	}
}
