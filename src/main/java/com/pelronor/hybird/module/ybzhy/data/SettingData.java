/*
 * Holds the face-capture and liveness settings in one shared instance and persists them to the
 * private SharedPreferences file "DB". updateData fills each persisted field from that file,
 * supplying a default for any missing key, and saveData writes the same fields back under the same
 * keys in one commit. Callers load through getInstance().updateData(context), change values
 * through the setters, then call saveData to keep them across restarts. personId is neither saved
 * nor loaded, so it exists only in memory for the life of the process.
 */
package com.pelronor.hybird.module.ybzhy.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingData {
    /**
     * API_QUERY:查询
     */
    public static final int API_QUERY=0;
    /**
     * API_ADD:添加
     */
    public static final int API_ADD=1;
    /**
     * API_RECOG:识别
     */
    public static final int API_RECOG=2;
    /**
     * API_DELETE:删除
     */
    public static final int API_DELETE=3;

    public static final int API_MODEL=4;

    public static final int API_GETMODEL = 5;

    public static final int API_COMPN=6;

    public static final String GROUP_ID="666";

    /**
     * Values for the language field; LANGUAGE_CHINA is the default both at construction and when
     * the stored key is missing.
     */
    public static final int LANGUAGE_CHINA = 0;
    public static final int LANGUAGE_ENGLISH = 1;


    private String serverAddr;
    private int poseNum;
    private boolean alive;
    private boolean voice;
    private boolean quality;
    private boolean sideMotion;
    private boolean introduce;
    private int aliveLevel;
    private int lostFace;
    /**
     * Read through getAliveFirstMotion, written through setFirstMotion and stored under the key
     * "alivefirstmotion", so three different names refer to this one value.
     */
    private int firstMotion;
    private int timeout;
    private int sideTimeout;
    private int language=LANGUAGE_CHINA;
    private int SingleAliveMotionTime;
    private int CameraId;
    private int aliveMotionNum;

    /**
     * Not written by saveData or read by updateData, so it starts at 0 in each new process.
     */
    private long personId;

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public int getCameraId() {
        return CameraId;
    }

    public void setCameraId(int cameraId) {
        CameraId = cameraId;
    }

    public int getAliveMotionNum() {
        return aliveMotionNum;
    }

    public void setAliveMotionNum(int aliveMotionNum) {
        this.aliveMotionNum = aliveMotionNum;
    }

    public int getSingleAliveMotionTime() {
        return SingleAliveMotionTime;
    }

    public void setSingleAliveMotionTime(int singleAliveMotionTime) {
        SingleAliveMotionTime = singleAliveMotionTime;
    }

    public int getPoseNum() {
        return poseNum;
    }

    public void setPoseNum(int poseNum) {
        this.poseNum = poseNum;
    }

    public int getLostFace() {
        return lostFace;
    }

    public void setLostFace(int lostFace) {
        this.lostFace = lostFace;
    }

    public int getAliveLevel() {
        return aliveLevel;
    }

    public void setAliveLevel(int aliveLevel) {
        this.aliveLevel = aliveLevel;
    }

    public int getAliveFirstMotion() {
        return firstMotion;
    }

    public void setFirstMotion(int firstMotion) {
        this.firstMotion = firstMotion;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getSideTimeout() {
        return sideTimeout;
    }

    public void setSideTimeout(int sideTimeout) {
        this.sideTimeout = sideTimeout;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getLanguage() {
        return language;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public boolean isQuality() {
        return quality;
    }

    public void setQuality(boolean quality) {
        this.quality = quality;
    }

    public boolean isSideMotion() {
        return sideMotion;
    }

    public void setSideMotion(boolean sideMotion) {
        this.sideMotion = sideMotion;
    }

    public boolean isIntroduce() {
        return introduce;
    }

    public void setIntroduce(boolean introduce) {
        this.introduce = introduce;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    /**
     * Writes each setting except personId under its preference key and returns the result of
     * commit, which writes synchronously and is false if storing failed. The keys here must match
     * those read in updateData, or a saved value is replaced by its default on the next load.
     */
    public boolean saveData(Context context) {
        SharedPreferences share = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();

        // If serverAddr is null, putString removes the key, so the next updateData falls back to
        // the default address.
        edit.putString("serverAddr", serverAddr);
        edit.putInt("poseNum", poseNum);
        edit.putInt("alivefirstmotion", firstMotion);
        edit.putInt("timeout", timeout);
        edit.putInt("sideTimeout", sideTimeout);
        edit.putInt("lostFace", lostFace);
        edit.putInt("aliveLevel", aliveLevel);
        edit.putBoolean("alive", alive);
        edit.putBoolean("voice", voice);
        edit.putBoolean("quality", quality);
        edit.putBoolean("sideMotion", sideMotion);
        edit.putBoolean("introduce", introduce);
        edit.putInt("language", language);
        edit.putInt("SingleAliveMotionTime", SingleAliveMotionTime);
        edit.putInt("CameraId", CameraId);
        edit.putInt("aliveMotionNum", aliveMotionNum);

        return edit.commit();
    }
    /**
     * Overwrites every persisted field with the stored value, or with the default given here when
     * the key is absent. On first run, with an empty file, all defaults apply, for example poseNum
     * 3, timeout 30 and aliveMotionNum 2. Any value set through a setter but not yet saved is
     * lost.
     */
    public void updateData(Context context) {
        SharedPreferences share = context.getSharedPreferences("DB",Context.MODE_PRIVATE);

        serverAddr    = share.getString("serverAddr", "http://203.0.113.10:8326/bioframe-api");
        alive         = share.getBoolean("alive", true);
        voice         = share.getBoolean("voice", true);
        quality       = share.getBoolean("quality", false);
        sideMotion    = share.getBoolean("sideMotion", false);
        introduce     = share.getBoolean("introduce", true);
        poseNum       = share.getInt("poseNum", 3);
        // Read from "alivefirstmotion", the key saveData uses for firstMotion.
        firstMotion   = share.getInt("alivefirstmotion", 6);
        timeout       = share.getInt("timeout", 30);
        sideTimeout   = share.getInt("sideTimeout", 6);
        lostFace      = share.getInt("lostFace", 1);
        aliveLevel    = share.getInt("aliveLevel", 2);
        language      = share.getInt("language",LANGUAGE_CHINA);
        SingleAliveMotionTime = share.getInt("SingleAliveMotionTime",8);
        CameraId              = share.getInt("CameraId",1);
        aliveMotionNum        = share.getInt("aliveMotionNum",2);
    }

    /**
     *     单例模式
     */
    private static SettingData mInstance = null;
    /**
     * Creates the instance on the first call and returns that same object afterwards. Until
     * updateData runs, its fields are zero, false or null, except language, which is
     * LANGUAGE_CHINA.
     */
    public static SettingData getInstance(){
        if(mInstance == null){
            mInstance = new SettingData();
        }
        return mInstance;
    }

}
