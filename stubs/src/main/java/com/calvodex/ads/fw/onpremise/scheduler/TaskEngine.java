// Stand-in for the maker's scheduler framework: its task engine. Every o365.scheduler.poll.seconds (default 60) it finds
// the enabled schedules (Scheduled_Task) whose next run time (Task_Input.SCHEDULE_TIME) is due, stores the next one from
// the schedule's Periodic or Calendar row, and runs the task class that TaskEngine_Task registers for the TASK_NAME on a
// worker thread.
package com.calvodex.ads.fw.onpremise.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskEngine {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    /** Task_Input.ADMIN_STATUS of a scheduled instance, as the backup check of UpdateManagerUtil reads it. */
    private static final int INSTANCE_SCHEDULED = 3;
    private static ScheduledExecutorService poller;
    private static ExecutorService workers;

    public static synchronized void start() {
        if (poller != null) {
            return;
        }
        long seconds = Long.getLong("o365.scheduler.poll.seconds", 60L);
        poller = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "TaskEngine"));
        workers = Executors.newCachedThreadPool(r -> daemon(r, "TaskEngine-worker"));
        poller.scheduleWithFixedDelay(TaskEngine::poll, seconds, seconds, TimeUnit.SECONDS);
        LOGGER.log(Level.INFO, "Task engine started, polling every {0} s", seconds);
    }

    public static synchronized void stop() {
        if (poller != null) {
            poller.shutdownNow();
            workers.shutdownNow();
            poller = null;
            LOGGER.log(Level.INFO, "Task engine stopped");
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Gives each enabled schedule seen for the first time its first run time, and runs those that are due. */
    static void poll() {
        long now = System.currentTimeMillis();
        List<Object[]> due = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT st.SCHEDULE_ID, t.TASK_ID, t.CLASS_NAME, ti.INSTANCE_ID, ti.SCHEDULE_TIME"
                     + " FROM Scheduled_Task st JOIN TaskEngine_Task t ON t.TASK_NAME = st.TASK_NAME"
                     + " LEFT JOIN Task_Input ti ON ti.SCHEDULE_ID = st.SCHEDULE_ID WHERE st.ADMIN_STATUS = ?")) {
            ps.setInt(1, SchedulerUtil.ADMIN_STATUS_ENABLE);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new Object[]{rs.getLong(1), rs.getObject(2), rs.getString(3), rs.getObject(4), rs.getObject(5)});
                }
            }
            for (Object[] row : rows) {
                Long scheduleId = (Long) row[0];
                Long next = nextRunTime(c, scheduleId, now);
                if (row[3] == null) {
                    RelationalAPI.executeUpdate(c, "INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, SCHEDULE_TIME) VALUES (?, ?, ?, ?)",
                            Arrays.asList(scheduleId, row[1], INSTANCE_SCHEDULED, next));
                } else if (row[4] != null && ((Number) row[4]).longValue() <= now) {
                    RelationalAPI.executeUpdate(c, "UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE INSTANCE_ID = ?", Arrays.asList(next, row[3]));
                    due.add(row);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Task engine could not read the schedules", e);
        }
        for (Object[] row : due) {
            workers.submit(() -> run((String) row[2], (Long) row[0]));
        }
    }

    private static void run(String className, Long scheduleId) {
        try {
            LOGGER.log(Level.INFO, "Running {0} for schedule {1}", new Object[]{className, scheduleId});
            ((Task) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(scheduleId);
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "Task " + className + " of schedule " + scheduleId + " failed", e);
        }
    }

    /**
     * The run after now: a Periodic schedule repeats every TIME_PERIOD UNIT_OF_TIME; a Calendar one runs at TIME_OF_DAY
     * (minutes after midnight) each day, or on its DAY_OF_WEEK days (1 = Sunday) when weekly. Null when it has neither.
     */
    static Long nextRunTime(Connection c, Long scheduleId, long now) throws SQLException {
        List<Object> id = List.of(scheduleId);
        try (PreparedStatement ps = RelationalAPI.prepare(c, "SELECT TIME_PERIOD, UNIT_OF_TIME FROM Periodic WHERE SCHEDULE_ID = ?", id);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return now + TimeUnit.valueOf(rs.getString(2).toUpperCase()).toMillis(rs.getLong(1));
            }
        }
        try (PreparedStatement ps = RelationalAPI.prepare(c, "SELECT REPEAT_FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK FROM Calendar WHERE SCHEDULE_ID = ?", id);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            String days = String.valueOf(rs.getString(3)).replaceAll("[^1-7]", "");
            boolean weekly = String.valueOf(rs.getString(1)).toUpperCase().startsWith("WEEK") && !days.isEmpty();
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(now);
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            time.add(Calendar.MINUTE, (int) rs.getLong(2));
            while (time.getTimeInMillis() <= now || weekly && !days.contains(String.valueOf(time.get(Calendar.DAY_OF_WEEK)))) {
                time.add(Calendar.DAY_OF_MONTH, 1);
            }
            return time.getTimeInMillis();
        }
    }
}
