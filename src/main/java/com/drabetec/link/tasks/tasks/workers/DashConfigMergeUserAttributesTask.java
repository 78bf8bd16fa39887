/*
 * Copies a user's profile attributes into Dash protobuf setting builders, with one method for each
 * setting. Each method leaves the builder unchanged when the user has no attributes or that
 * attribute is null. The builder is changed in place, and the results of build() are discarded, so
 * the caller's builder carries the new value. The file field is stored but is not read by these
 * methods.
 */
package com.drabetec.link.tasks.tasks.workers;

import au.com.valderex.enums.Gender;

import java.io.File;

import net.valderex.services.users.VUser;

import valderex.com.au.proto.Stages;
import valderex.com.au.utils.DateUtils;

public class DashConfigMergeUserAttributesTask
{
    public final VUser user;
    public final File file;

    public DashConfigMergeUserAttributesTask(VUser user, File file)
    {
        this.user = user;
        this.file = file;
    }

    public final void mergeGender(Stages.pb_setting.Builder setting)
    {
        if (user.getAtts() != null && user.getAtts().getGender() != null)
        {
            Gender gender = user.getAtts().getGender();
            // Every value other than male, including any other enum constant, is written as
            // "Female".
            if (gender == Gender.male)
            {
                setting.setStrValue("Male");
            }
            else
            {
                setting.setStrValue("Female");
            }
            setting.build();
        }
    }

    public final void mergeAge(Stages.pb_setting.Builder setting)
    {
        if (user.getAtts() != null && user.getAtts().getDob() != null)
        {
            // The guard checks only the attributes' dob, but the age uses the user's own dob when
            // it is set. If getAge yields null, no value is set.
            Integer age = DateUtils.getAge(user.getDob() != null ? user.getDob() : user.getAtts().getDob());
            if (age != null)
            {
                setting.setIntValue(age);
            }
            setting.build();
        }
    }

    public final void mergeWeight(Stages.pb_setting.Builder setting)
    {
        if (user.getAtts() != null && user.getAtts().getWeight() != null)
        {
            // set weight in dash format
            int newWeight = (int) (user.getAtts().getWeight() * 10.0);

            setting.setIntValue(newWeight);
            setting.build();
        }
    }

    public final void mergeMaxHr(Stages.pb_setting.Builder setting)
    {
        if (user.getAtts() != null && user.getAtts().getMaxHr() != null)
        {
            // The Integer is unboxed; the null check above keeps this from throwing.
            setting.setIntValue(user.getAtts().getMaxHr());
            setting.build();
        }
    }

    public final void mergeThresholdBpm(Stages.pb_setting.Builder setting)
    {
        if (user.getAtts() != null && user.getAtts().getThresholdBpm() != null)
        {
            setting.setIntValue(user.getAtts().getThresholdBpm());
            setting.build();
        }
    }

    public final void mergeThresholdWatts(Stages.pb_setting.Builder setting)
    {
        if (user.getAtts() != null && user.getAtts().getThresholdWatts() != null)
        {
            setting.setIntValue(user.getAtts().getThresholdWatts());
            setting.build();
        }
    }

}
