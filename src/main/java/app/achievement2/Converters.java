/*
 * Maps the two enums to and from stored integers by ordinal, so reordering constants changes what
 * existing rows mean, and a code outside values() throws ArrayIndexOutOfBoundsException.
 */
package app.achievement2;

abstract class Converters {
    public static AchievementType toAchievementType(int code) {
        return AchievementType.values()[code];
    }
    public static AchievementMode toAchievementMode(int code) {
        return AchievementMode.values()[code];
    }
    public static int typeToCode(AchievementType type) {
        return type.ordinal();
    }
    public static int modeToCode(AchievementMode mode) {
        return mode.ordinal();
    }
}
