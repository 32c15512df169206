/*
 * Declares an abstract Spannable text type and its Params, a value object holding the paint, text
 * direction, line-break strategy and hyphenation frequency used to lay text out. A Params comes
 * from Builder, which seeds defaults by API level, or it wraps an existing platform
 * PrecomputedText.Params. On API 28 and later, each Builder-made Params also carries a platform
 * params object built from the same values, and equality then defers to it. Below that level,
 * equals, hashCode and toString read only the paint and layout attributes that exist on the
 * running API level, so two Params compare by their values rather than by identity.
 */
package text;

import android.os.Build;
import android.text.Layout;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import util.HashUtils;

public abstract class PrecomputedSpannable implements Spannable {
   
    /**
     * All four values are final, so a Params never changes after construction. A different setting
     * needs a new Builder or a new call to build.
     */
    public static final class Params {
        private final TextPaint textPaint;
        private final TextDirectionHeuristic textDirection;
        private final int breakStrategy;
        private final int hyphenationFrequency;
        
        /**
         * This is non-null only on API 28 and later or when wrapping a platform object. When it is
         * null, equals uses the field-by-field comparison below.
         */
        final PrecomputedText.Params nativeParams;
        
        /**
         * Package-private; Builder.build is the public route. On API 28 and later the same four
         * values also build the platform object, so both views of the settings stay in step.
         */
        Params(TextPaint paint, TextDirectionHeuristic textDir, int strategy, int frequency) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                nativeParams = new PrecomputedText.Params.Builder(paint)
                        .setBreakStrategy(strategy)
                        .setHyphenationFrequency(frequency)
                        .setTextDirection(textDir)
                        .build();
            } else {
                nativeParams = null;
            }
            textPaint = paint;
            textDirection = textDir;
            breakStrategy = strategy;
            hyphenationFrequency = frequency;
        }
        
        public int getBreakStrategy() {
            return breakStrategy;
        }
       
        public int getHyphenationFrequency() {
            return hyphenationFrequency;
        }
        
        public TextDirectionHeuristic getTextDirection() {
            return textDirection;
        }
      
        public TextPaint getTextPaint() {
            return textPaint;
        }
      
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null || !(o instanceof Params)) {
                return false;
            }
            Params other = (Params) o;
            // When this side has platform params, the platform equals alone decides. If the other
            // side has none, equals(null) yields false.
            if (nativeParams != null) {
                return nativeParams.equals(other.nativeParams);
            }
            int sdk = Build.VERSION.SDK_INT;
            // Break strategy and hyphenation frequency belong to API 23 (M) layouts, so they are
            // compared only from that level on.
            if (sdk >= Build.VERSION_CODES.M) {
                if (breakStrategy != other.getBreakStrategy()) {
                    return false;
                }
                if (hyphenationFrequency != other.getHyphenationFrequency()) {
                    return false;
                }
            }
            // Directions are compared by reference, so two Params match only when they hold the
            // same heuristic instance, such as the same TextDirectionHeuristics constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (textDirection != other.getTextDirection()) {
                    return false;
                }
            }
            // Size, scale and skew exist on every level and are compared as exact floats, so 14.0
            // and 14.0001 count as different.
            if (textPaint.getTextSize() != other.getTextPaint().getTextSize()) {
                return false;
            }
            if (textPaint.getTextScaleX() != other.getTextPaint().getTextScaleX()) {
                return false;
            }
            if (textPaint.getTextSkewX() != other.getTextPaint().getTextSkewX()) {
                return false;
            }
            // Letter spacing, font feature settings and elegant text height arrive with API 21.
            // The feature strings go through TextUtils.equals, so two null strings match.
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        textPaint.getLetterSpacing() != other.getTextPaint().getLetterSpacing()) {
                    return false;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.equals(
                        textPaint.getFontFeatureSettings(), other.getTextPaint().getFontFeatureSettings())) {
                    return false;
                }
                if (textPaint.isElegantTextHeight() != other.getTextPaint().isElegantTextHeight()) {
                    return false;
                }
            }
            // Paint flags such as antialias, fake bold or underline are packed into one int and
            // compared together.
            if (textPaint.getFlags() != other.getTextPaint().getFlags()) {
                return false;
            }
            // From API 24 the whole locale list is compared, and from API 17 the single text
            // locale. Below API 17, locales are not compared at all.
            if (sdk >= Build.VERSION_CODES.N) {
                if (!textPaint.getTextLocales().equals(other.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!textPaint.getTextLocale().equals(other.getTextPaint().getTextLocale())) {
                    return false;
                }
            }
            // Two null typefaces match, while a null typeface never matches a non-null one.
            if (textPaint.getTypeface() == null) {
                if (other.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if (!textPaint.getTypeface().equals(other.getTextPaint().getTypeface())) {
                return false;
            }
            return true;
        }
     
        @Override
        public int hashCode() {
            // Hashes the paint and layout attributes through HashUtils.hash, with the primitives
            // boxed into its varargs array. The attribute set shrinks as the API level drops:
            // letter spacing and elegant height join from API 21, and locales join from API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return HashUtils.hash(
                        textPaint.getTextSize(),
                        textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(),
                        textPaint.getLetterSpacing(),
                        textPaint.getFlags(),
                        textPaint.getTextLocales(),
                        textPaint.getTypeface(),
                        textPaint.isElegantTextHeight(),
                        textDirection,
                        breakStrategy,
                        hyphenationFrequency
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return HashUtils.hash(
                        textPaint.getTextSize(),
                        textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(),
                        textPaint.getLetterSpacing(),
                        textPaint.getFlags(),
                        textPaint.getTextLocale(),
                        textPaint.getTypeface(),
                        textPaint.isElegantTextHeight(),
                        textDirection,
                        breakStrategy,
                        hyphenationFrequency
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return HashUtils.hash(
                        textPaint.getTextSize(),
                        textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(),
                        textPaint.getFlags(),
                        textPaint.getTextLocale(),
                        textPaint.getTypeface(),
                        textDirection,
                        breakStrategy,
                        hyphenationFrequency
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return HashUtils.hash(
                        textPaint.getTextSize(),
                        textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(),
                        textPaint.getFlags(),
                        textPaint.getTextLocale(),
                        textPaint.getTypeface(),
                        textDirection,
                        breakStrategy,
                        hyphenationFrequency
                );
            } else {
                return HashUtils.hash(
                        textPaint.getTextSize(),
                        textPaint.getTextScaleX(),
                        textPaint.getTextSkewX(),
                        textPaint.getFlags(),
                        textPaint.getTypeface(),
                        textDirection,
                        breakStrategy,
                        hyphenationFrequency
                );
            }
        }
      
        /**
         * Produces debug text of the paint and layout settings. Font variation settings appear
         * only from API 26, where Paint exposes them.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("{");
            builder.append("textSize=").append(textPaint.getTextSize());
            builder.append(", textScaleX=").append(textPaint.getTextScaleX());
            builder.append(", textSkewX=").append(textPaint.getTextSkewX());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.append(", letterSpacing=").append(textPaint.getLetterSpacing());
                builder.append(", elegantTextHeight=").append(textPaint.isElegantTextHeight());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.append(", textLocale=").append(textPaint.getTextLocales());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.append(", textLocale=").append(textPaint.getTextLocale());
            }
            builder.append(", typeface=").append(textPaint.getTypeface());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.append(", variationSettings=").append(textPaint.getFontVariationSettings());
            }
            builder.append(", textDir=").append(textDirection);
            builder.append(", breakStrategy=").append(breakStrategy);
            builder.append(", hyphenationFrequency=").append(hyphenationFrequency);
            builder.append("}");
            return builder.toString();
        }
        
        /**
         * Copies the four values out of a platform params object and keeps that object as
         * nativeParams, so equals then defers to the platform comparison. PrecomputedText.Params
         * exists only from API 28.
         */
        public Params(PrecomputedText.Params params) {
            textPaint = params.getTextPaint();
            textDirection = params.getTextDirection();
            breakStrategy = params.getBreakStrategy();
            hyphenationFrequency = params.getHyphenationFrequency();
            nativeParams = params;
        }
        
        /**
         * The paint is fixed at construction. The other three values start at level-dependent
         * defaults and can be overridden in any order before build.
         */
        public static class Builder {
            private final TextPaint paint;
            private TextDirectionHeuristic textDirection;
            private int breakStrategy;
            private int hyphenationFrequency;
           
            public Builder(TextPaint paint) {
                this.paint = paint;
                // From API 23 the defaults are high-quality breaking with normal hyphenation.
                // Below that, the simple, no-hyphenation constants are stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY;
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL;
                } else {
                    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE;
                    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE;
                }
                // Below API 18 the direction stays null. equals skips direction there, while
                // hashCode still includes the null in its array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                } else {
                    textDirection = null;
                }
            }
           
            public Builder setBreakStrategy(int strategy) {
                breakStrategy = strategy;
                return this;
            }

            public Builder setHyphenationFrequency(int frequency) {
                hyphenationFrequency = frequency;
                return this;
            }
          
            public Builder setTextDirection(TextDirectionHeuristic textDir) {
                textDirection = textDir;
                return this;
            }
           
            /**
             * Each call creates a new Params from the current values, so one builder can produce
             * several variants.
             */
            public Params build() {
                return new Params(paint, textDirection, breakStrategy, hyphenationFrequency);
            }
        }
    }
}
