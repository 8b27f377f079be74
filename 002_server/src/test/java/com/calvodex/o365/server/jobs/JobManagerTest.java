package com.calvodex.o365.server.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs are written to O365Jobs; those a stopped server left running are failed on the next start. */
class JobManagerTest {

    static class TestJob extends Job {
        TestJob(String name) {
            super(name, 1L, 7L);
        }
    }

    @BeforeAll
    static void database() {
        System.setProperty("o365.db.url", "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    }

    private static Row row(Job job) throws Exception {
        return CommonUtil.getPersistence().get("O365Jobs", new Criteria(Column.getColumn("O365Jobs", "JOB_ID"), job.getJobId(), 0)).getFirstRow("O365Jobs");
    }

    @Test
    void completedJobIsStoredAndLeftOverJobsFail() throws Exception {
        TestJob done = new TestJob("report");
        done.setTotal(2);
        done.increaseSuccessCount();
        done.increaseErrorCount();
        done.completeJobWithError("o365.reports.stopped_by_user", true);
        Row stored = row(done);
        assertEquals("FAILED", stored.get("STATUS"));
        assertEquals(1L, ((Number) stored.get("ERROR_COUNT")).longValue());

        TestJob running = new TestJob("task");
        running.setRunning(true);
        JobManager.getInstance().updateAllLiveJobsToDB();
        assertEquals("RUNNING", row(running).get("STATUS"));

        JobManager.getInstance().updateAllFailedJobsInDB();
        assertEquals("FAILED", row(running).get("STATUS"));
        assertTrue(JobManager.getAllLiveJobs().containsKey(running.getJobId()));
    }
}
