/*
 * Holds one sound choice per alert category plus one for the ceased notice, as plain fields with a
 * getter and setter each. Nothing checks or parses the strings, so whatever a caller stores is
 * handed back unchanged.
 */
package com.zenrotro.speedtrappro.player;

/**
 * The sound of each category and of the ceased notice, as Uri strings.
 */
public class AlertSoundSet {
    /**
     * Each field stays null until its setter is called, so a getter returns null for a sound never
     * chosen.
     */
    private String fixedSound;
    private String mobileSound;
    private String boxSound;
    private String overtakingSound;
    private String trafficLightSound;
    private String tutorSound;
    private String ztlSound;
    /**
     * Not tied to any category: this one goes with the ceased notice.
     */
    private String ceasedSound;

    public String getFixedSound() {
        return fixedSound;
    }

    public void setFixedSound(String sound) {
        fixedSound = sound;
    }

    public String getMobileSound() {
        return mobileSound;
    }

    public void setMobileSound(String sound) {
        mobileSound = sound;
    }

    public String getBoxSound() {
        return boxSound;
    }

    public void setBoxSound(String sound) {
        boxSound = sound;
    }

    public String getOvertakingSound() {
        return overtakingSound;
    }

    public void setOvertakingSound(String sound) {
        overtakingSound = sound;
    }

    public String getTrafficLightSound() {
        return trafficLightSound;
    }

    public void setTrafficLightSound(String sound) {
        trafficLightSound = sound;
    }

    public String getTutorSound() {
        return tutorSound;
    }

    public void setTutorSound(String sound) {
        tutorSound = sound;
    }

    public String getZtlSound() {
        return ztlSound;
    }

    public void setZtlSound(String sound) {
        ztlSound = sound;
    }

    public String getCeasedSound() {
        return ceasedSound;
    }

    public void setCeasedSound(String sound) {
        ceasedSound = sound;
    }
}
