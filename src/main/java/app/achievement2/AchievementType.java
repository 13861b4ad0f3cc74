package app.achievement2;

/*
 * Erfolgsklassen einer Errungenschaft; fromKey ordnet die Schlüsseltexte zu.
 */
public enum AchievementType {
    /**
     * Each code equals the constant's ordinal, but Converters stores the ordinal. Inserting or
     * reordering constants therefore changes what stored rows mean.
     */
    DEMO(0),
    // Hilfe gelesen
    HELP(1),
    // Karte benutzt
    MAP(2),
    // Anzahl gezählter Ampeln
    TL_PASSED(3),
    TL_PASSED_GREEN(4),
    // Extraerfolge
    EXTRA(5),
    // Freund geworben
    INVITE(6),
    SOCIAL_SHARE(7),
    SPEED_LIMIT(8),
    // X kcal verbrannt
    BURN_CALORIES(9),
    // Sonnenmodus benutzt
    TEST_SUNMODE(10),
    // erweiterte Sprachausgabe benutzt
    TEST_EXT_VOICEOUT(11),
    RATE_APP(12),
    // X m Aufstieg erreicht
    HEIGHT_CLIMBED(13),
    // X km an einem Stück
    KM_STRAIGHT(14),
    // X km in allen Fahrten zusammen
    KM_TOTAL(15),
    // X km an einem Tag zusammen
    KM_DAY_TOTAL(16);

    /**
     * Converters does not read this field; it stores ordinal() instead.
     */
    public final int code;

    AchievementType(int code) {
        this.code = code;
    }

    /**
     * Keys differ from the constant names and match case-sensitively. An unknown or null key
     * throws IllegalArgumentException, so this never returns null.
     */
    public static AchievementType fromKey(String text) {
        if ("USE_DEMO".equals(text))
            return DEMO;
        else if ("USE_HELP".equals(text))
            return HELP;
        else if ("USE_MAP".equals(text))
            return MAP;
        else if ("TL_COUNT".equals(text))
            return TL_PASSED;
        else if ("GREEN_SUCC".equals(text))
            return TL_PASSED_GREEN;
        else if ("EXTRA".equals(text))
            return EXTRA;
        else if ("USE_INVITE".equals(text))
            return INVITE;
        else if ("USE_SHARE".equals(text))
            return SOCIAL_SHARE;
        else if ("SPEED_LIMIT".equals(text))
            return SPEED_LIMIT;
        else if ("CHOC_DRIVE".equals(text))
            return BURN_CALORIES;
        else if ("OPT_SUN".equals(text))
            return TEST_SUNMODE;
        else if ("OPT_CHATTY".equals(text))
            return TEST_EXT_VOICEOUT;
        else if ("RATE_APP".equals(text))
            return RATE_APP;
        else if ("GAIN_SUM".equals(text))
            return HEIGHT_CLIMBED;
        else if ("DIST_DRIVE".equals(text))
            return KM_STRAIGHT;
        else if ("SUM_DRIVE".equals(text))
            return KM_TOTAL;
        else if ("DAY_DRIVE".equals(text))
            return KM_DAY_TOTAL;
        else
            throw new IllegalArgumentException("Text " + text + " konnte nicht identifiziert werden");
    }
};
