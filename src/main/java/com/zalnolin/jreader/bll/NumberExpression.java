package com.zalnolin.jreader.bll;

import android.util.Log;

public class NumberExpression {
    /**
     * One inclusive span; a value matches when it lies in [min, max] and value % modulus equals
     * remainder.
     */
    public static class NumberRange {
        private final int min;
        private final int max;
        private final int remainder;
        private final int modulus;

        NumberRange(int min, int max, int remainder, int modulus) {
            this.min=min;
            this.max=max;
            this.remainder=remainder;
            this.modulus=modulus;
        }

        boolean matches(int value) {
            // Example: 5-15/3 stores remainder 5%3=2, so 5, 8, 11 and 14 match, but 6 does not.
            return value>=min && value<=max && value%modulus==remainder;
        }

        int getMin() {
            return min;
        }

        int getMax() {
            return max;
        }

        @Override
        public String toString() {
            // Prints only the span; the step or parity is not shown.
            return min != max ? min + "-" + max : "" + min;
        }
    }

    private final NumberRange ranges[];
    private final int min;
    private final int max;

    public NumberExpression(String pattern, int maxValidValue) {
        // The input is lowercased so "E" and "O" suffixes work; the -1 limit keeps empty parts, so
        // "1,2," or "" fails as an invalid pattern.
        String patternParts[] = pattern.toLowerCase().split(",",-1);
        Log.v("parts", "" + patternParts.length);
        ranges = new NumberRange[patternParts.length];
        int max = 0, min = Integer.MAX_VALUE;
        for (int i=0; i<ranges.length; i++) {
            String rangeSpec = patternParts[i];
            try {
                if (rangeSpec.matches("\\*/\\d+"))
                    // Matches */2,  etc
                    ranges[i]=new NumberRange(1, maxValidValue, 0, Integer.parseInt(rangeSpec.substring(2)));
                else if (rangeSpec.matches("\\d+"))
                    // Matches 15, etc
                    ranges[i]=new NumberRange(Integer.parseInt(rangeSpec), Integer.parseInt(rangeSpec), 0, 1);
                else if (rangeSpec.matches("\\d*-\\d*")) {
                    // Matches 8-24, 13-, etc
                    String rangeParts[] = rangeSpec.split("-",-1);
                    // An empty lower bound becomes 0 and is rejected below; an empty upper bound
                    // becomes Integer.MAX_VALUE and is rejected unless maxValidValue is
                    // Integer.MAX_VALUE.
                    int thisMin = rangeParts[0].length()==0 ? 0 : Integer.parseInt(rangeParts[0]);
                    int thisMax = rangeParts[1].length()==0 ? Integer.MAX_VALUE : Integer.parseInt(rangeParts[1]);
                    if (thisMax<thisMin)
                        throw new IllegalArgumentException("Invalid pattern: " + rangeSpec);
                    ranges[i]=new NumberRange(thisMin, thisMax, 0, 1);
                }
                else if (rangeSpec.matches("\\d*-\\d*/\\d+")) {
                    // Matches 4-66/2
                    String rangeParts[] = rangeSpec.split("/",-1);
                    String subset[] = rangeParts[0].split("-",-1);
                    int thisMin = subset[0].length()==0 ? 0 : Integer.parseInt(subset[0]);
                    int thisMax = subset[1].length()==0 ? Integer.MAX_VALUE : Integer.parseInt(subset[1]);
                    int divisor = Integer.parseInt(rangeParts[1]);
                    if (thisMax<thisMin)
                        throw new IllegalArgumentException("Invalid pattern: " + rangeSpec);
                    // The remainder is taken from thisMin, so steps count from the range start:
                    // 4-10/3 matches 4, 7 and 10.
                    ranges[i]=new NumberRange(thisMin, thisMax, thisMin%divisor, divisor);
                }
                else if (rangeSpec.matches("\\d*-\\d*[eo]")) {
                    // Matches even-odd
                    String rangeParts[] = rangeSpec.substring(0, rangeSpec.length()-1).split("-",-1);
                    int thisMin = rangeParts[0].length()==0 ? 0 : Integer.parseInt(rangeParts[0]);
                    int thisMax = rangeParts[1].length()==0 ? Integer.MAX_VALUE : Integer.parseInt(rangeParts[1]);
                    if (thisMax<thisMin)
                        throw new IllegalArgumentException("Invalid pattern: " + rangeSpec);
                    char c = rangeSpec.charAt(rangeSpec.length()-1);
                    // 'o' gives remainder 1 and 'e' gives 0 modulo 2, so "3-9e" matches 4, 6 and
                    // 8.
                    ranges[i]=new NumberRange(thisMin, thisMax, c=='o' ? 1 : 0, 2);
                }
                else
                    throw new IllegalArgumentException("Invalid pattern: " + rangeSpec);

                max = Math.max(max, ranges[i].getMax());
                // The running maximum is checked after each part, so the first part over the limit
                // throws.
                if (max>maxValidValue)
                    throw new IllegalArgumentException("Invalid pattern: more than maxValidValue!");

                min = Math.min(min, ranges[i].getMin());
                // The running minimum reaches 0 only if some part starts at 0, such as "0", "0-5"
                // or "-5".
                if (min==0)
                    throw new IllegalArgumentException("Invalid pattern: Cannot be 0!");
            }
            catch(NumberFormatException e) {
                // parseInt also throws here for numbers too large for an int, so these become an
                // invalid pattern as well.
                throw new IllegalArgumentException("Invalid pattern: " + rangeSpec);
            }
        }
        this.max=max;
        this.min=min;
    }

    public NumberRange[] getRanges() {
        return ranges;
    }

    public String toString() {
        String str="Ranges : ";
        for (NumberRange r: ranges)
            str += "[" + r.min + "-" + r.max + "]";
        return str;
    }

    public boolean matches(int n) {
        if (n<min || n>max)
            return false;
        for (NumberRange r: ranges)
            if (r.matches(n))
                return true;
        return false;
    }

    public int getMinimum() {
        return min;
    }

    public int getMaximum() {
        return max;
    }
}
