/*
 * Copies user profile attributes into protobuf setting builders, one method per setting. Each
 * method changes its builder only when the user's attributes and the needed value are present.
 * Otherwise it leaves the builder untouched.
 */
package valderex.com.au.services.tasks.workers;

import au.com.valderex.enums.Gender;

import java.io.File;

import net.valderex.services.users.VUser;

import valderex.com.au.proto.Stages;
import valderex.com.au.utils.DateUtils;

public class DashConfigMergeUserAttributesTask {

    public final VUser user;
    public final File file;

    public DashConfigMergeUserAttributesTask(VUser user, File file) {
        this.user = user;
        this.file = file;
    }

    public final void mergeWeight(final Stages.pb_setting.Builder userWeightSetting) {
        "mergeWeight user.getAtts()=".concat("" + user.getAtts());
        "mergeWeight user.getAtts().getWeight()=".concat("" + (user.getAtts() != null ? user.getAtts().getWeight() : null));
        // Weight is scaled by ten and truncated; for example, 72.35 becomes 723.5 and then 723.
        if (user.getAtts() != null && user.getAtts().getWeight() != null) {
            final int newWeightValue = (int) (user.getAtts().getWeight() * 10.0);
            "mergeWeight Changing value from ".concat("" + userWeightSetting.getIntValue()).concat(" to ").concat("" + newWeightValue);
            userWeightSetting.setIntValue(newWeightValue);
            // The built message is discarded, so the change lives in the builder the caller passed
            // in.
            userWeightSetting.build();
        }
    }

    public final void mergeGender(final Stages.pb_setting.Builder userGenderSetting) {
        if (user.getAtts() != null && user.getAtts().getGender() != null) {
            // Only male maps to Male; any other non-null gender is written as Female.
            final String newStrValue = (user.getAtts().getGender() == Gender.male) ? "Male" : "Female";
            userGenderSetting.setStrValue(newStrValue);
            userGenderSetting.build();
        }
    }

    public final void mergeAge(final Stages.pb_setting.Builder userAgeSetting) {
        // Entering requires a date of birth in the attributes, but the top-level user date of
        // birth is preferred when set.
        if (user.getAtts() != null && user.getAtts().getDob() != null) {

            Integer age = DateUtils.getAge(
                    (user.getDob() != null) ? user.getDob() : user.getAtts().getDob()
            );

            // If no age can be derived, the builder keeps its old value.
            if (age != null) {
                userAgeSetting.setIntValue(age);
            }

            userAgeSetting.build();
        }
    }

    public final void mergeMaxHr(final Stages.pb_setting.Builder userMaxHrSetting) {
        // Max heart rate, threshold watts and threshold bpm are copied unchanged whenever present.
        if (user.getAtts() != null && user.getAtts().getMaxHr() != null) {
            userMaxHrSetting.setIntValue(user.getAtts().getMaxHr());
            userMaxHrSetting.build();
        }
    }

    public final void mergeThresholdWatts(final Stages.pb_setting.Builder userThresholdWattsSetting) {
        if (user.getAtts() != null && user.getAtts().getThresholdWatts() != null) {
            userThresholdWattsSetting.setIntValue(user.getAtts().getThresholdWatts());
            userThresholdWattsSetting.build();
        }
    }

    public final void mergeThresholdBpm(final Stages.pb_setting.Builder userThresholdBpmSetting) {
        if (user.getAtts() != null && user.getAtts().getThresholdBpm() != null) {
            userThresholdBpmSetting.setIntValue(user.getAtts().getThresholdBpm());
            userThresholdBpmSetting.build();
        }
    }
}
