/*
 * Describes a playable item and can be serialized. Text fields default to empty strings, the
 * schedule ID to 0, mDar to NaN and both access levels to ALLOW_WITH_ADS. Instances come only from
 * Builder: create() copies the builder's working object, so later setter calls on that builder do
 * not change videos already created. getAccess picks the free or the subscriber access level from
 * a subscription status.
 */
package com.welvinia.channelapp;

import java.io.Serializable;

public class Video implements Serializable {
    /**
     * Two values apply to each video, one for free users and one for subscribers.
     */
    public enum Access {
        ALLOW,
        ALLOW_WITH_ADS,
        DISALLOW,
        HIDE,
    }

    // item ID
    private String mId = "";

    // item title
    private String mTitle = "";

    // item subtitle
    private String mSubtitle = "";

    // item description
    private String mDescription = "";

    // item image
    private String mImage = "";

    // url for video
    private String mUrl = "";

    // captions
    private String mCaptions = "";

    // item duration
    private String mDuration = "";

    // pre-roll
    private String mPreRoll = "";

    // Mid Roll Cue Points
    private String mMidrollCuePoints = "";

    // live playout schedule id
    private long mLivePlayoutScheduleId = 0;

    /**
     * NaN until dar() sets it; NaN never equals anything, so test it with Float.isNaN.
     */
    private float mDar = Float.NaN;

    private Access mFreeAccess = Access.ALLOW_WITH_ADS;

    private Access mSubscriberAccess = Access.ALLOW_WITH_ADS;

    /**
     * Null when there is no trailer; copies share the same trailer object.
     */
    private Video mTrailer = null;

    /**
     * Private so that only Builder can create instances.
     */
    private Video() {
    }

    /**
     * Copies each field one by one; a new field must be added here, or create() will silently drop
     * it.
     */
    private Video(Video value) {
        mId = value.mId;
        mTitle = value.mTitle;
        mSubtitle = value.mSubtitle;
        mDescription = value.mDescription;
        mImage = value.mImage;
        mUrl = value.mUrl;
        mCaptions = value.mCaptions;
        mDuration = value.mDuration;
        mPreRoll = value.mPreRoll;
        mMidrollCuePoints = value.mMidrollCuePoints;
        mLivePlayoutScheduleId = value.mLivePlayoutScheduleId;
        mDar = value.mDar;
        mFreeAccess = value.mFreeAccess;
        mSubscriberAccess = value.mSubscriberAccess;
        mTrailer = value.mTrailer;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImage() {
        return mImage;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public String getCaptions() {
        return this.mCaptions;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getPreRoll() {
        return this.mPreRoll;
    }

    public String getMidrollCuePoints() {
        return mMidrollCuePoints;
    }

    public long getLivePlayoutScheduleId() {
        return mLivePlayoutScheduleId;
    }

    public float getDar() {
        return mDar;
    }

    public Access getFreeAccess() {
        return mFreeAccess;
    }

    public Access getSubscriberAccess() {
        return mSubscriberAccess;
    }

    /**
     * Only SUBSCRIBED gets subscriber access; NONE and EXPIRED both get the free access level.
     */
    public Access getAccess(SubscriptionUtil.Status subscriptionStatus) {
        return subscriptionStatus == SubscriptionUtil.Status.SUBSCRIBED ? getSubscriberAccess() : getFreeAccess();
    }

    public Video getTrailer() {
        return mTrailer;
    }

    public static class Builder {
        /**
         * Working instance that the setters change; it is never handed out directly.
         */
        private Video video = new Video();

        /**
         * Returns a copy. Building a video titled "A", then calling title("B") and create() again,
         * gives two videos, and the first keeps "A".
         */
        public Video create() {
            return new Video(video);
        }

        public Builder id(String id) {
            video.mId = id;
            return this;
        }

        public Builder title(String title) {
            video.mTitle = title;
            return this;
        }

        public Builder subtitle(String subtitle) {
            video.mSubtitle = subtitle;
            return this;
        }

        public Builder description(String description) {
            video.mDescription = description;
            return this;
        }

        public Builder image(String image) {
            video.mImage = image;
            return this;
        }

        public Builder url(String url) {
            video.mUrl = url;
            return this;
        }

        public Builder captions(String captions) {
            video.mCaptions = captions;
            return this;
        }

        public Builder duration(String duration) {
            video.mDuration = duration;
            return this;
        }

        public Builder preRoll(String preRoll) {
            video.mPreRoll = preRoll;
            return this;
        }

        public Builder midrollCuePoints(String midrollCuePoints) {
            video.mMidrollCuePoints = midrollCuePoints;
            return this;
        }

        /**
         * 0 is the "no schedule" value that callers such as the subcategory list test for.
         */
        public Builder livePlayoutScheduleId(long livePlayoutScheduleId) {
            video.mLivePlayoutScheduleId = livePlayoutScheduleId;
            return this;
        }

        public Builder dar(float dar) {
            video.mDar = dar;
            return this;
        }

        public Builder freeAccess(Access access) {
            video.mFreeAccess = access;
            return this;
        }

        public Builder subscriberAccess(Access access) {
            video.mSubscriberAccess = access;
            return this;
        }

        /**
         * Stores the reference, not a copy, so the trailer object is shared with the caller.
         */
        public Builder trailer(Video trailer) {
            video.mTrailer = trailer;
            return this;
        }
    }
}
