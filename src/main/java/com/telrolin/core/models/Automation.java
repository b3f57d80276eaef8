/*
 * Models one scheduled action: either a clock time (hour and minute) with a frequency label and
 * optional date, or a repeat every so many minutes. Callers change only the fired flag, the
 * interval and the last run time after construction.
 */
package com.telrolin.core.models;

/**
 * Aurora OS
 * Modelo de automação do sistema.
 */
public class Automation {
    private String name;
    private String action;
    private int hour;
    private int minute;
    private boolean fired;
    private String frequency;
    private String specificDate;

    // Suporte a repetição por intervalo
    private int intervalMinutes;
    private long lastRunTime;

    /**
     * Every instance starts unfired, with interval 0 and last run time 0, so it is not interval
     * based until a positive interval is set.
     */
    public Automation(String name, String action, int hour, int minute, String frequency, String specificDate) {
        this.name = name;
        this.action = action;
        this.hour = hour;
        this.minute = minute;
        this.frequency = frequency;
        this.specificDate = specificDate;
        this.fired = false;
        this.intervalMinutes = 0;
        this.lastRunTime = 0;
    }

    // Construtor simplificado para Intervalo
    public Automation(String name, String action, int intervalMinutes) {
        // Hour and minute are -1 because no clock time applies. The interval is set after
        // delegating because the full constructor resets it to 0.
        this(name, action, -1, -1, "Intervalo", "");
        this.intervalMinutes = intervalMinutes;
    }

    // Construtor padrao (Diario)
    public Automation(String name, String action, int hour, int minute) {
        this(name, action, hour, minute, "Diário", "");
    }

    public String getName() { return name; }
    public String getAction() { return action; }
    public int getHour() { return hour; }
    public int getMinute() { return minute; }
    public boolean isFired() { return fired; }
    public String getFrequency() { return frequency; }
    public String getSpecificDate() { return specificDate; }
    public int getIntervalMinutes() { return intervalMinutes; }
    public long getLastRunTime() { return lastRunTime; }
    public void setFired(boolean fired) { this.fired = fired; }
    public void setIntervalMinutes(int intervalMinutes) { this.intervalMinutes = intervalMinutes; }
    public void setLastRunTime(long lastRunTime) { this.lastRunTime = lastRunTime; }
    /**
     * This goes by the interval value, not the frequency label. For example, new Automation(n, a,
     * 0) is labelled "Intervalo" yet returns false here.
     */
    public boolean isIntervalBased() { return intervalMinutes > 0; }
}
