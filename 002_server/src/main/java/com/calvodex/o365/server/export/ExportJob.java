package com.calvodex.o365.server.export;

import com.calvodex.o365.server.jobs.Job;

/**
 * The job of writing one export file; it knows the file once the export has chosen it.
 */
public class ExportJob extends Job {

    private boolean isMailExport = false;
    private String filePath = null;

    public ExportJob(String name, Long userId, Long accountId) {
        super(name, userId, accountId);
    }

    public void setIsMailExport(boolean isMailExport) {
        this.isMailExport = isMailExport;
    }

    public void setIsHidden(boolean hidden) {
        if (hidden) {
            hideJob();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
