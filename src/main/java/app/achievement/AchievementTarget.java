/*
 * Pairs one achievement definition with its progress record, which may be null until the first
 * matching event, and exposes values used for ordering, mode filtering and display. Icon, title
 * and description are plain fields that callers fill in later.
 */
package app.achievement;

import android.graphics.drawable.Drawable;

import app.achievement2.Achievement;
import app.achievement2.AchievementMode;
import app.achievement2.Goal;

public class AchievementTarget implements Target {

    private Drawable icon;
    private String title;
    private String descriptionText;
    private final Achievement achievementData;
    private Goal progress;

    public AchievementTarget(Achievement achievementinit, Goal progress) {
        this.achievementData = achievementinit;
        this.progress = progress;
    }

    @Override
    public int getSortKey() {
        // Ordering follows the achievement's line number, not its id.
        return achievementData.getLineNumber();
    }

    @Override
    public boolean appliesTo(AchievementMode mode) {
        // An achievement in BOTH mode applies to every requested mode; any other mode must match
        // exactly.
        return achievementData.getMode().equals(AchievementMode.BOTH) || achievementData.getMode().equals(mode);
    }

    public Achievement getAchievement() {
        return achievementData;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getIconName() {
        // Drops the first five characters of the text; a text shorter than five characters throws
        // StringIndexOutOfBoundsException.
        return "ic_ziel_"+achievementData.getText().substring(5);
    }

    @Override
    public int getId() {
        return achievementData.getId();
    }

    public int getProgressValue() {
        // A missing progress record counts as zero.
        return progress == null ? 0 : progress.getValue();
    }

    public String getTitleName() {
        return achievementData.getText();
    }

    public String getDescriptionName() {
        // The description name is the title name with "_long" appended.
        return achievementData.getText()+"_long";
    }

    public Goal getProgress() {
        return progress;
    }

    public int getTargetValue() {
        return achievementData.getTarget();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return descriptionText;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setProgress(Goal progress) {
        this.progress = progress;
    }

    public void setTitle(String text) {
        title = text;
    }

    public void setDescription(String text) {
        descriptionText = text;
    }

    @Override
    public String toString() {
        return "EZ["+achievementData+"]";
    }
}
