/*
 * A greenDAO entity of fourteen nullable String fields that is also Parcelable, so the same object
 * can be stored through RemoteEditEntityDao and passed between Android components. The DAO creates
 * instances with the no-argument constructor and moves data through the setters and getters.
 * Parcel transfer goes through writeToParcel and the CREATOR, which calls the Parcel constructor.
 */
package com.ralvelix.smartcard.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/** Settings of the remote generator (ChipEditActivity), kept in one row with id "1". */
@Entity
public class RemoteEditEntity implements Parcelable {
    /**
     * The id is the text primary key; nothing generates it, so it has to be set before an insert.
     */
    @Id
    private String id;
    private String chipType;
    private String rate;
    private String rateType;
    private String time;
    private String maikuan;
    private String key1Value;
    private String key2Value;
    private String key3Value;
    private String key4Value;
    private String key1RemoteData;
    private String key2RemoteData;
    private String key3RemoteData;
    private String key4RemoteData;

    /**
     * Used by RemoteEditEntityDao.readEntity, which then sets every field from the cursor.
     */
    public RemoteEditEntity() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method and
     * not the other shifts every later field.
     */
    protected RemoteEditEntity(Parcel in) {
        id = in.readString();
        chipType = in.readString();
        rate = in.readString();
        rateType = in.readString();
        time = in.readString();
        maikuan = in.readString();
        key1Value = in.readString();
        key2Value = in.readString();
        key3Value = in.readString();
        key4Value = in.readString();
        key1RemoteData = in.readString();
        key2RemoteData = in.readString();
        key3RemoteData = in.readString();
        key4RemoteData = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString carry null, so null fields come back as null after the round
        // trip.
        dest.writeString(id);
        dest.writeString(chipType);
        dest.writeString(rate);
        dest.writeString(rateType);
        dest.writeString(time);
        dest.writeString(maikuan);
        dest.writeString(key1Value);
        dest.writeString(key2Value);
        dest.writeString(key3Value);
        dest.writeString(key4Value);
        dest.writeString(key1RemoteData);
        dest.writeString(key2RemoteData);
        dest.writeString(key3RemoteData);
        dest.writeString(key4RemoteData);
    }

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator<RemoteEditEntity> CREATOR = new Creator<RemoteEditEntity>() {
        @Override
        public RemoteEditEntity createFromParcel(Parcel in) {
            return new RemoteEditEntity(in);
        }

        @Override
        public RemoteEditEntity[] newArray(int size) {
            return new RemoteEditEntity[size];
        }
    };

    /**
     * Each getter is read by bindValues and each setter written by readEntity in
     * RemoteEditEntityDao; adding a field means adding it here, to both Parcel methods and to the
     * DAO's columns.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getChipType() { return chipType; }
    public void setChipType(String chipType) { this.chipType = chipType; }
    public String getRate() { return rate; }
    public void setRate(String rate) { this.rate = rate; }
    public String getRateType() { return rateType; }
    public void setRateType(String rateType) { this.rateType = rateType; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getMaikuan() { return maikuan; }
    public void setMaikuan(String maikuan) { this.maikuan = maikuan; }
    public String getKey1Value() { return key1Value; }
    public void setKey1Value(String key1Value) { this.key1Value = key1Value; }
    public String getKey2Value() { return key2Value; }
    public void setKey2Value(String key2Value) { this.key2Value = key2Value; }
    public String getKey3Value() { return key3Value; }
    public void setKey3Value(String key3Value) { this.key3Value = key3Value; }
    public String getKey4Value() { return key4Value; }
    public void setKey4Value(String key4Value) { this.key4Value = key4Value; }
    public String getKey1RemoteData() { return key1RemoteData; }
    public void setKey1RemoteData(String key1RemoteData) { this.key1RemoteData = key1RemoteData; }
    public String getKey2RemoteData() { return key2RemoteData; }
    public void setKey2RemoteData(String key2RemoteData) { this.key2RemoteData = key2RemoteData; }
    public String getKey3RemoteData() { return key3RemoteData; }
    public void setKey3RemoteData(String key3RemoteData) { this.key3RemoteData = key3RemoteData; }
    public String getKey4RemoteData() { return key4RemoteData; }
    public void setKey4RemoteData(String key4RemoteData) { this.key4RemoteData = key4RemoteData; }
}
