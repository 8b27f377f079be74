/*
 * Holds one schedule item's ids, plus the audit id and file path set during its run, and a JSON
 * status per stage that each stage writes as it goes. The status methods and complete are
 * synchronized on the instance, so several stages can report into the same item at once. Only the
 * first caller of complete marks the item done and sets its error flag.
 */
package com.calvodex.o365.server.scheduler;

import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One item of a schedule run (a report, audit profile or monitor) for one account, with the
 * status of each stage of its run.
 */
public class ScheduleReport {

    protected final Long id;
    protected final Long accountId;
    protected String displayName;
    protected String description;
    protected String name;
    protected boolean isDeprecated = false;
    private Long auditId;
    private String filePath;
    private boolean completed = false;
    private boolean hasError = false;
    /**
     * An EnumMap keeps its keys in the enum's declaration order, so statusToArray lists stages in
     * that order, not in the order they reported.
     */
    private final EnumMap<ScheduleConstants.ScheduleStage, JSONObject> status = new EnumMap<>(ScheduleConstants.ScheduleStage.class);

    public ScheduleReport(Long id, Long accountId) {
        this.id = id;
        this.accountId = accountId;
    }

    public Long getId() {
        return id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public Long getAuditId() {
        return auditId;
    }

    public void setAuditId(Long auditId) {
        this.auditId = auditId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public synchronized void addStatus(ScheduleConstants.ScheduleStage stage, JSONObject stageStatus) {
        status.put(stage, stageStatus);
    }

    public synchronized void addStatus(ScheduleConstants.ScheduleStage stage, String key, Object value) {
        // Merges one key into the stage's status, and creates an empty object the first time that
        // stage reports.
        status.computeIfAbsent(stage, s -> new JSONObject()).put(key, value);
    }

    /** The stages run so far, each with SCHEDULE_STAGE and its status. */
    public synchronized JSONArray statusToArray() {
        JSONArray stages = new JSONArray();
        // Each status is copied through its JSON text before SCHEDULE_STAGE is added, so the
        // stored objects stay unchanged.
        status.forEach((stage, stageStatus) -> stages.put(new JSONObject(stageStatus.toString()).put("SCHEDULE_STAGE", stage.name())));
        return stages;
    }

    synchronized boolean complete(boolean hasError) {
        // A repeated call returns false and leaves hasError as the first call set it.
        if (completed) {
            return false;
        }
        this.completed = true;
        this.hasError = hasError;
        return true;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean hasError() {
        return hasError;
    }
}
