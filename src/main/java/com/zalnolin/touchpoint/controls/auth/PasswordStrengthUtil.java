/*
 * Maps a password's zxcvbn score (0 to 4) onto three app levels, through one shared instance that
 * is created on the first getInstance call so a single Zxcvbn estimator is reused by later
 * callers.
 */
package com.zalnolin.touchpoint.controls.auth;

import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

public class PasswordStrengthUtil {
    private static PasswordStrengthUtil passwordStrengthUtil;
    private final Zxcvbn zxcvbn;

    public static final int LOW_STRENGTH = 1;
    public static final int MEDIUM_STRENGTH = 2;
    public static final int HIGH_STRENGTH = 3;

    private PasswordStrengthUtil() {
        zxcvbn = new Zxcvbn();
    }

    public static PasswordStrengthUtil getInstance() {
        if (passwordStrengthUtil == null) {
            passwordStrengthUtil = new PasswordStrengthUtil();
        }
        return passwordStrengthUtil;
    }

    public int checkPasswordStrength(String password) {
        Strength strength = zxcvbn.measure(password);

        // Scores 0 and 1 give LOW, 2 gives MEDIUM, and 3 and 4 give HIGH; for example, a score of
        // 3 returns 3.
        switch (strength.getScore()) {
            case 0:
            case 1:
                return LOW_STRENGTH;
            case 2:
                return MEDIUM_STRENGTH;
            case 3:
            case 4:
                return HIGH_STRENGTH;
        }

        // Any score outside 0 to 4 falls back to LOW.
        return LOW_STRENGTH;
    }
}
