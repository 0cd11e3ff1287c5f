/*
 * A greenDAO entity keyed by its String id that also travels between screens as a Parcelable
 * extra. The parcel constructor and writeToParcel handle all nineteen fields, sixteen strings and
 * three ints, in one fixed order, so a field added to one side must be added to the other at the
 * same spot. Unlike CarBrandEntity, null strings stay null after a round trip, so readers such as
 * RemoteControlListActivity check dDes.
 */
package com.ralvelix.smartcard.ui.remote.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/** One remote as the server lists it; rows of the update list are kept by RemoteControlEntityDao. */
@Entity
public class RemoteControlEntity implements Parcelable {
    @Id
    private String id;
    /**
     * Shown as the row text in the remote lists and in the update dialog, and used as
     * BeiqiActivity's title.
     */
    private String dName;
    /**
     * Read by DownloadCallback: it becomes ContextCurrenRemoteType, and type 9 files are cut
     * instead of decrypted.
     */
    private int dType;
    private String videoUrl;
    private int userFeedback;
    private String desImgs;
    private String calcStrs;
    private String remark;
    private String fccid;
    private int devType;
    private String fileUuid;
    private String dYear;
    private String dMode;
    private String dMachineType;
    /**
     * May be null; RemoteControlListActivity sends an empty tip in that case.
     */
    private String dDes;
    private String dChip;
    private String dUpdateTime;
    private String dRate;
    private String dImgurl;

    /**
     * Leaves every String null and every int 0 until setters or a parcel fill them.
     */
    public RemoteControlEntity() {
    }

    /**
     * Each read must match writeToParcel's order and type; reading an int where a string was
     * written would misread every later field.
     */
    protected RemoteControlEntity(Parcel in) {
        id = in.readString();
        dName = in.readString();
        dType = in.readInt();
        videoUrl = in.readString();
        userFeedback = in.readInt();
        desImgs = in.readString();
        calcStrs = in.readString();
        remark = in.readString();
        fccid = in.readString();
        devType = in.readInt();
        fileUuid = in.readString();
        dYear = in.readString();
        dMode = in.readString();
        dMachineType = in.readString();
        dDes = in.readString();
        dChip = in.readString();
        dUpdateTime = in.readString();
        dRate = in.readString();
        dImgurl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, dName, dType, videoUrl and userFeedback, then the remaining
        // strings, with devType between fccid and fileUuid.
        dest.writeString(id);
        dest.writeString(dName);
        dest.writeInt(dType);
        dest.writeString(videoUrl);
        dest.writeInt(userFeedback);
        dest.writeString(desImgs);
        dest.writeString(calcStrs);
        dest.writeString(remark);
        dest.writeString(fccid);
        dest.writeInt(devType);
        dest.writeString(fileUuid);
        dest.writeString(dYear);
        dest.writeString(dMode);
        dest.writeString(dMachineType);
        dest.writeString(dDes);
        dest.writeString(dChip);
        dest.writeString(dUpdateTime);
        dest.writeString(dRate);
        dest.writeString(dImgurl);
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static CREATOR; newArray only allocates an array of nulls
     * for the framework.
     */
    public static final Creator<RemoteControlEntity> CREATOR = new Creator<RemoteControlEntity>() {
        @Override
        public RemoteControlEntity createFromParcel(Parcel in) {
            return new RemoteControlEntity(in);
        }

        @Override
        public RemoteControlEntity[] newArray(int size) {
            return new RemoteControlEntity[size];
        }
    };

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    /**
     * getDName and getdName both return dName, so either spelling reads the same value; setDName
     * is the only setter for it.
     */
    public String getDName() { return dName; }
    public String getdName() { return dName; }
    public void setDName(String dName) { this.dName = dName; }
    public int getDType() { return dType; }
    public void setDType(int dType) { this.dType = dType; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public int getUserFeedback() { return userFeedback; }
    public void setUserFeedback(int userFeedback) { this.userFeedback = userFeedback; }
    public String getDesImgs() { return desImgs; }
    public void setDesImgs(String desImgs) { this.desImgs = desImgs; }
    public String getCalcStrs() { return calcStrs; }
    public void setCalcStrs(String calcStrs) { this.calcStrs = calcStrs; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getFccid() { return fccid; }
    public void setFccid(String fccid) { this.fccid = fccid; }
    public int getDevType() { return devType; }
    public void setDevType(int devType) { this.devType = devType; }
    public String getFileUuid() { return fileUuid; }
    public void setFileUuid(String fileUuid) { this.fileUuid = fileUuid; }
    /**
     * The accessors from dYear on use a lowercase d after get and set, so Java callers must use
     * that spelling.
     */
    public String getdYear() { return dYear; }
    public void setdYear(String dYear) { this.dYear = dYear; }
    public String getdMode() { return dMode; }
    public void setdMode(String dMode) { this.dMode = dMode; }
    public String getdMachineType() { return dMachineType; }
    public void setdMachineType(String dMachineType) { this.dMachineType = dMachineType; }
    public String getdDes() { return dDes; }
    public void setdDes(String dDes) { this.dDes = dDes; }
    public String getdChip() { return dChip; }
    public void setdChip(String dChip) { this.dChip = dChip; }
    public String getdUpdateTime() { return dUpdateTime; }
    public void setdUpdateTime(String dUpdateTime) { this.dUpdateTime = dUpdateTime; }
    public String getdRate() { return dRate; }
    public void setdRate(String dRate) { this.dRate = dRate; }
    public String getdImgurl() { return dImgurl; }
    public void setdImgurl(String dImgurl) { this.dImgurl = dImgurl; }
}
