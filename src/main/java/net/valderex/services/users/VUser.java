/*
 * Holds one user's profile, body, location, account flags and permission masks as nullable public
 * fields, with getters and setters that only read or assign them, so no value is checked or
 * derived from another. Related users (coach, doctor, director, physio), the atts, zones and
 * headunits objects and the metadata map are held by reference, not copied. toString renders the
 * fields on one line with the password masked. compareTo uses sortTier to rank users by full name,
 * then email, then id.
 */
package net.valderex.services.users;

import au.com.valderex.enums.UnitMeasurement;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import net.valderex.services.users.headunit.VUserHeadunit;

/**
 * Because every field is public, code can bypass the setters, and because the setters are plain
 * assignments, both paths behave the same. Every field is a reference type and starts null, so
 * unboxing an unset one such as getIsPremium() or getHeight() into a primitive throws
 * NullPointerException.
 */
public class VUser implements Comparable<VUser>, Serializable {

    /**
     * Last of the three sort keys in compareTo, reached only when neither user has a full name or
     * an email.
     */
    public Long id;
    public String md5;
    public String uuid;
    public String colour;
    public Integer score;
    public String avatar;
    public String formatTime;
    public String formatDate;
    public String weekStart;
    /**
     * Second sort key: compareTo orders two users by email only when both lack a
     * first-and-last-name pair. It compares case-sensitively with String.compareTo, so 'Zed@x'
     * sorts before 'amy@x'.
     */
    public String email;
    public String tn;
    public String nic;
    public String initials;
    /**
     * Kept independently of dobDayOfYear and of atts.dob; setting one updates neither of the
     * others.
     */
    public Long dob;
    public Integer dobDayOfYear;
    public Integer height;
    public Double weight;
    public Integer threshold;
    public Integer maxHr;
    public Integer atHr;
    public String skype;
    public String twitter;
    /**
     * Together with lastname this is the first sort key; a user with only one of the two set is
     * ranked by email or id instead.
     */
    public String firstname;
    public String lastname;
    public String tags;
    public String comments;
    public String locale;
    public Integer altitude;
    public String timezone;
    public String localtime;
    public String localday;
    public Double lat;
    public Double lon;
    public String country;
    public String state;
    public String locality;
    /**
     * Stored separately from isPremium; nothing in this class compares the expiry with the current
     * time or sets isPremium from it.
     */
    public Long premiumExpiryTs;
    public Boolean isPremium;
    /**
     * hasPwr and hasPowerMeter are separate flags with their own setters; neither is derived from
     * the other or from powermeterManufacturers.
     */
    public Boolean hasPwr;
    public Boolean hasPowerMeter;
    public Boolean hasBpm;
    public Long modifiedTime;
    public Long createdTime;
    public Long lastLogin;
    public UnitMeasurement metric;
    public String uicfg;
    public Boolean hasFiles;
    public Boolean hasPlanBuilder;
    public Boolean hasWorkoutBuilder;
    public Boolean hasPlanService;
    public Long latestFileTs;
    public String powermeterManufacturers;
    /**
     * Holds the pwr and bpm zone lists by reference; toString does not print it.
     */
    public VUserZones zones;

    public String alert;
    public Long coachServiceId;
    public Long dailySurveyId;
    /**
     * Coach, doctor, director and physio are whole VUser objects, and toString prints each through
     * this same method, so a linked user's fields appear nested inside the outer string.
     */
    public VUser coach;
    public VUser doctor;
    public VUser director;
    public VUser physio;
    public Long systemNoticeId;

    /**
     * String-keyed values of any type. setMetadata stores the given map itself, so later changes
     * by the caller show through getMetadata and toString.
     */
    public Map<String,Object> metadata;

    /**
     * Held as given; only toString masks it, while getPassword returns the stored value.
     */
    public String password;
    /**
     * toString prints this through Object's default toString, since VUserAttribute defines none,
     * so the output shows a class name and hash code rather than its values.
     */
    public VUserAttribute atts;

    /**
     * The mask fields are boxed and start null; alertsMask is an Integer while the others are
     * Long, so it holds 32 bits rather than 64.
     */
    public Long attsMask;
    public Long prefsMask;
    public Long ratingsMask;
    public Long featuresMask;
    public Long sportsMask;
    public Integer alertsMask;
    public Long coachPrefsMask;

    /**
     * Stored and returned by reference; toString prints it through the list's own toString, which
     * calls each VUserHeadunit's toString.
     */
    public List<VUserHeadunit> headunits;

    /**
     * delegateTs keeps its getter and setter but is left out of toString.
     */
    @Deprecated
    public Long delegateTs;

    /**
     * With no fields set, sortTier returns 3 until a name pair, email or id is assigned.
     */
    public VUser() {
    }

    /**
     * Sets only id, so such a user sorts in tier 2 by id unless a name pair or email is set later.
     */
    public VUser(Long id) {
        this.id = id;
    }

    public String getAlert() {
        return alert;
    }

    public Integer getAlertsMask() {
        return alertsMask;
    }

    public Integer getAltitude() {
        return altitude;
    }

    public Integer getAtHr() {
        return atHr;
    }

    public VUserAttribute getAtts() {
        return atts;
    }

    public Long getAttsMask() {
        return attsMask;
    }

    public String getAvatar() {
        return avatar;
    }

    public VUser getCoach() {
        return coach;
    }

    public Long getCoachPrefsMask() {
        return coachPrefsMask;
    }

    public Long getCoachServiceId() {
        return coachServiceId;
    }

    public String getColour() {
        return colour;
    }

    public String getComments() {
        return comments;
    }

    public String getCountry() {
        return country;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Long getDailySurveyId() {
        return dailySurveyId;
    }

    public Long getDelegateTs() {
        return delegateTs;
    }

    public VUser getDirector() {
        return director;
    }

    public Long getDob() {
        return dob;
    }

    public Integer getDobDayOfYear() {
        return dobDayOfYear;
    }

    public VUser getDoctor() {
        return doctor;
    }

    public String getEmail() {
        return email;
    }

    public Long getFeaturesMask() {
        return featuresMask;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getFormatDate() {
        return formatDate;
    }

    public String getFormatTime() {
        return formatTime;
    }

    public Boolean getHasBpm() {
        return hasBpm;
    }

    public Boolean getHasFiles() {
        return hasFiles;
    }

    public Boolean getHasPlanBuilder() {
        return hasPlanBuilder;
    }

    public Boolean getHasPlanService() {
        return hasPlanService;
    }

    public Boolean getHasPowerMeter() {
        return hasPowerMeter;
    }

    public Boolean getHasPwr() {
        return hasPwr;
    }

    public Boolean getHasWorkoutBuilder() {
        return hasWorkoutBuilder;
    }

    /**
     * Returns the stored list itself, so changes made through it are changes to this user's
     * headunits.
     */
    public List<VUserHeadunit> getHeadunits() {
        return headunits;
    }

    public Integer getHeight() {
        return height;
    }

    public Long getId() {
        return id;
    }

    public String getInitials() {
        return initials;
    }

    /**
     * Returns null when never set, so a caller using it directly in a condition must guard against
     * unboxing a null.
     */
    public Boolean getIsPremium() {
        return isPremium;
    }

    public Long getLastLogin() {
        return lastLogin;
    }

    public String getLastname() {
        return lastname;
    }

    public Double getLat() {
        return lat;
    }

    public Long getLatestFileTs() {
        return latestFileTs;
    }

    public String getLocalday() {
        return localday;
    }

    public String getLocale() {
        return locale;
    }

    public String getLocality() {
        return locality;
    }

    public String getLocaltime() {
        return localtime;
    }

    public Double getLon() {
        return lon;
    }

    public Integer getMaxHr() {
        return maxHr;
    }

    public String getMd5() {
        return md5;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public UnitMeasurement getMetric() {
        return metric;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public String getNic() {
        return nic;
    }

    /**
     * Returns the stored value unmasked, unlike toString.
     */
    public String getPassword() {
        return password;
    }

    public VUser getPhysio() {
        return physio;
    }

    public String getPowermeterManufacturers() {
        return powermeterManufacturers;
    }

    public Long getPrefsMask() {
        return prefsMask;
    }

    public Long getPremiumExpiryTs() {
        return premiumExpiryTs;
    }

    public Long getRatingsMask() {
        return ratingsMask;
    }

    public Integer getScore() {
        return score;
    }

    public String getSkype() {
        return skype;
    }

    public Long getSportsMask() {
        return sportsMask;
    }

    public String getState() {
        return state;
    }

    public Long getSystemNoticeId() {
        return systemNoticeId;
    }

    public String getTags() {
        return tags;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getTn() {
        return tn;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getUicfg() {
        return uicfg;
    }

    public String getUuid() {
        return uuid;
    }

    public String getWeekStart() {
        return weekStart;
    }

    public Double getWeight() {
        return weight;
    }

    public VUserZones getZones() {
        return zones;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setAlertsMask(Integer alertsMask) {
        this.alertsMask = alertsMask;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public void setAtHr(Integer atHr) {
        this.atHr = atHr;
    }

    public void setAtts(VUserAttribute atts) {
        this.atts = atts;
    }

    public void setAttsMask(Long attsMask) {
        this.attsMask = attsMask;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCoach(VUser coach) {
        this.coach = coach;
    }

    public void setCoachPrefsMask(Long coachPrefsMask) {
        this.coachPrefsMask = coachPrefsMask;
    }

    public void setCoachServiceId(Long coachServiceId) {
        this.coachServiceId = coachServiceId;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDailySurveyId(Long dailySurveyId) {
        this.dailySurveyId = dailySurveyId;
    }

    public void setDelegateTs(Long delegateTs) {
        this.delegateTs = delegateTs;
    }

    public void setDirector(VUser director) {
        this.director = director;
    }

    /**
     * Leaves dobDayOfYear as it was.
     */
    public void setDob(Long dob) {
        this.dob = dob;
    }

    public void setDobDayOfYear(Integer dobDayOfYear) {
        this.dobDayOfYear = dobDayOfYear;
    }

    public void setDoctor(VUser doctor) {
        this.doctor = doctor;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFeaturesMask(Long featuresMask) {
        this.featuresMask = featuresMask;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setFormatDate(String formatDate) {
        this.formatDate = formatDate;
    }

    public void setFormatTime(String formatTime) {
        this.formatTime = formatTime;
    }

    public void setHasBpm(Boolean hasBpm) {
        this.hasBpm = hasBpm;
    }

    public void setHasFiles(Boolean hasFiles) {
        this.hasFiles = hasFiles;
    }

    public void setHasPlanBuilder(Boolean hasPlanBuilder) {
        this.hasPlanBuilder = hasPlanBuilder;
    }

    public void setHasPlanService(Boolean hasPlanService) {
        this.hasPlanService = hasPlanService;
    }

    public void setHasPowerMeter(Boolean hasPowerMeter) {
        this.hasPowerMeter = hasPowerMeter;
    }

    public void setHasPwr(Boolean hasPwr) {
        this.hasPwr = hasPwr;
    }

    public void setHasWorkoutBuilder(Boolean hasWorkoutBuilder) {
        this.hasWorkoutBuilder = hasWorkoutBuilder;
    }

    /**
     * Stores the caller's list itself, so later edits to that list are visible through this user.
     */
    public void setHeadunits(List<VUserHeadunit> headunits) {
        this.headunits = headunits;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    /**
     * Sets only the flag; premiumExpiryTs is left as it was.
     */
    public void setIsPremium(Boolean isPremium) {
        this.isPremium = isPremium;
    }

    public void setLastLogin(Long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLatestFileTs(Long latestFileTs) {
        this.latestFileTs = latestFileTs;
    }

    public void setLocalday(String localday) {
        this.localday = localday;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setLocaltime(String localtime) {
        this.localtime = localtime;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setMaxHr(Integer maxHr) {
        this.maxHr = maxHr;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public void setMetric(UnitMeasurement metric) {
        this.metric = metric;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setNic(String nic) {
        this.nic = nic;
    }

    /**
     * Assigns the value as given, with no transformation.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhysio(VUser physio) {
        this.physio = physio;
    }

    public void setPowermeterManufacturers(String powermeterManufacturers) {
        this.powermeterManufacturers = powermeterManufacturers;
    }

    public void setPrefsMask(Long prefsMask) {
        this.prefsMask = prefsMask;
    }

    public void setPremiumExpiryTs(Long premiumExpiryTs) {
        this.premiumExpiryTs = premiumExpiryTs;
    }

    public void setRatingsMask(Long ratingsMask) {
        this.ratingsMask = ratingsMask;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public void setSportsMask(Long sportsMask) {
        this.sportsMask = sportsMask;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setSystemNoticeId(Long systemNoticeId) {
        this.systemNoticeId = systemNoticeId;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTn(String tn) {
        this.tn = tn;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setUicfg(String uicfg) {
        this.uicfg = uicfg;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWeekStart(String weekStart) {
        this.weekStart = weekStart;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setZones(VUserZones zones) {
        this.zones = zones;
    }

    /**
     * Builds one line listing most fields in a fixed order. Most string fields are wrapped in
     * single quotes, so a null shows as 'null': a user with id 7 and no email begins User{id=7,
     * email='null'.
     */
    @Override
    public String toString() {
        // The password slot prints '****' whenever a password is set and null otherwise, so the
        // output reveals only whether one exists.
        return "User{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", md5='" + md5 + '\'' +
                ", uuid='" + uuid + '\'' +
                ", colour='" + colour + '\'' +
                ", score=" + score +
                ", tn='" + tn + '\'' +
                ", nic='" + nic + '\'' +
                ", initials='" + initials + '\'' +
                ", dob=" + dob +
                ", dobDayOfYear=" + dobDayOfYear +
                ", height=" + height +
                ", weight=" + weight +
                ", threshold=" + threshold +
                ", maxHr=" + maxHr +
                ", atHr=" + atHr +
                ", skype='" + skype + '\'' +
                ", twitter='" + twitter + '\'' +
                ", avatar='" + avatar + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", locale='" + locale + '\'' +
                ", altitude=" + altitude +
                ", timezone='" + timezone + '\'' +
                ", localtime='" + localtime + '\'' +
                ", localday=" + localday +
                ", formatTime='" + formatTime + '\'' +
                ", formatDate='" + formatDate + '\'' +
                ", weekStart=" + weekStart +
                ", tags='" + tags + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", country='" + country + '\'' +
                ", state='" + state + '\'' +
                ", locality='" + locality + '\'' +
                ", premiumExpiryTs=" + premiumExpiryTs +
                ", isPremium=" + isPremium +
                ", hasPwr=" + hasPwr +
                ", hasBpm=" + hasBpm +
                ", modifiedTime=" + modifiedTime +
                ", createdTime=" + createdTime +
                ", metric=" + metric +
                ", uicfg='" + uicfg + '\'' +
                ", hasFiles=" + hasFiles +
                ", hasPlanBuilder=" + hasPlanBuilder +
                ", hasWorkoutBuilder=" + hasWorkoutBuilder +
                ", latestFileTs=" + latestFileTs +
                ", powermeterManufacturers='" + powermeterManufacturers + '\'' +
                ", hasPowerMeter=" + hasPowerMeter +
                ", lastLogin=" + lastLogin +
                ", alert='" + alert + '\'' +
                ", comments='" + comments + '\'' +
                ", coachServiceId=" + coachServiceId +
                ", dailySurveyId=" + dailySurveyId +
                ", coach=" + coach +
                ", doctor=" + doctor +
                ", director=" + director +
                ", physio=" + physio +
                ", systemNoticeId=" + systemNoticeId +
                ", result=" + null +
                ", headunits=" + headunits +
                ", metadata=" + metadata +
                ", password='" + (password == null ? null : "****") + '\'' +
                ", atts=" + atts +
                ", attsMask=" + attsMask +
                ", prefsMask=" + prefsMask +
                ", ratingsMask=" + ratingsMask +
                ", featuresMask=" + featuresMask +
                ", sportsMask=" + sportsMask +
                ", alertsMask=" + alertsMask +
                ", hasPlanService=" + hasPlanService +
                ", coachPrefsMask=" + coachPrefsMask +
                '}';
    }

    /**
     * Orders users first by which key they have (full name, then email, then id, then none), then by
     * that key. Names are used only when all four name
     * values are present. Otherwise email is used, then id. With none of these it returns 0, so
     * those users keep their relative order in a stable sort.
     */
    @Override
    public int compareTo(VUser o) {
        // A null argument throws NullPointerException here. A user with firstname 'Ann' and
        // lastname 'Lee' is tier 0 and returns -1 against one with only email 'a@x' (tier 1),
        // however the strings compare.
        int tier = sortTier(), otherTier = o.sortTier();
        if (tier != otherTier)
            return tier < otherTier ? -1 : 1;
        // Both sides share a tier here, so either both have full names or neither does; users
        // without full names fall through to email, even when the first names differ.
        if (firstname != null && o.firstname != null && lastname != null && o.lastname != null) {
            // Equal first names fall back to last name: 'Ann Lee' against 'Ann Ng' compares 'Lee'
            // with 'Ng' and gives a negative result. Comparison is case-sensitive through
            // String.compareTo. Two users with identical first and last names return 0 even when
            // their emails or ids differ, so sorted collections treat them as the same key.
            if (firstname.equals(o.firstname))
                return lastname.compareTo(o.lastname);
            else
                return firstname.compareTo(o.firstname);
        } else if (email != null && o.email != null) {
            // Reached only in tier 1, where both emails are non-null, so this call never sees a
            // null.
            return email.compareTo(o.email);
        } else if (id != null && o.id != null) {
            // Reached only in tier 2, where both ids are set; Long.compareTo orders numerically,
            // so id 9 sorts before id 10.
            return id.compareTo(o.id);
        } else {
            // Only tier 3 gets here, where neither user has a name pair, an email or an id.
            return 0;
        }
    }

    /**
     * Ranks which key a user can be sorted by. The checks run in key order, so a user with both a
     * full name and an email is tier 0. compareTo relies on both sides of an equal tier holding
     * the same key, which keeps every branch after the tier test free of one-sided nulls.
     */
    private int sortTier() {
        if (firstname != null && lastname != null) return 0;
        if (email != null) return 1;
        if (id != null) return 2;
        return 3;
    }
}
