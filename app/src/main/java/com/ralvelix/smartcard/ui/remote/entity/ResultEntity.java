/*
 * A mutable record of twelve fields, each with a plain getter and setter and no checks. Nothing
 * fills or validates them, so Strings stay null and the three ints stay 0 until a caller sets
 * them.
 */
package com.ralvelix.smartcard.ui.remote.entity;

/** The statistics record of one key write (states 0 = failed, 2 = written). */
public class ResultEntity {
    private String blue832Id;
    private String remoteId;
    private int keyStyle;
    /**
     * lat and log are Strings as well, passed through unchanged.
     */
    private String lat;
    private String log;
    private String devInfo;
    private String devShape;
    private int keyIndex;
    private int states;
    private String macId;
    private String stmId;
    /**
     * Voltage is kept as text, not a number, so any parsing or formatting is up to its users.
     */
    private String voltage;

    public String getBlue832Id() { return blue832Id; }
    public void setBlue832Id(String blue832Id) { this.blue832Id = blue832Id; }
    public String getRemoteId() { return remoteId; }
    public void setRemoteId(String remoteId) { this.remoteId = remoteId; }
    public int getKeyStyle() { return keyStyle; }
    public void setKeyStyle(int keyStyle) { this.keyStyle = keyStyle; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLog() { return log; }
    public void setLog(String log) { this.log = log; }
    public String getDevInfo() { return devInfo; }
    public void setDevInfo(String devInfo) { this.devInfo = devInfo; }
    public String getDevShape() { return devShape; }
    public void setDevShape(String devShape) { this.devShape = devShape; }
    public int getKeyIndex() { return keyIndex; }
    public void setKeyIndex(int keyIndex) { this.keyIndex = keyIndex; }
    /**
     * An unset states reads 0, the same value the class comment gives for a failed write, so an
     * unset record looks like a failed one.
     */
    public int getStates() { return states; }
    public void setStates(int states) { this.states = states; }
    public String getMacId() { return macId; }
    public void setMacId(String macId) { this.macId = macId; }
    public String getStmId() { return stmId; }
    public void setStmId(String stmId) { this.stmId = stmId; }
    public String getVoltage() { return voltage; }
    public void setVoltage(String voltage) { this.voltage = voltage; }
}
