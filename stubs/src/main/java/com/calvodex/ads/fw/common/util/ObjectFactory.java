// Stand-in for the maker's ObjectFactory: hands out the implementation registered under a key, a scheduler for one-time and repetitive jobs, the common file store and the user adapter.
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implementations are named by the classpath resources "objectfactory.properties" (key=class name),
 * each overridable by a System property of the same key; an instance is created once per key.
 */
public class ObjectFactory {

    private static final Logger LOGGER = Logger.getLogger(ObjectFactory.class.getName());
    private static final ObjectFactory INSTANCE = new ObjectFactory();
    private final Map<String, Object> impls = new ConcurrentHashMap<>();
    private final Properties registry = new Properties();
    private final Scheduler scheduler = new Scheduler();
    private final FileAdapter fileAdapter = new FileAdapter();
    private final UserAdapter userAdapter = new UserAdapter();

    private ObjectFactory() {
        try {
            Enumeration<URL> resources = ObjectFactory.class.getClassLoader().getResources("objectfactory.properties");
            while (resources.hasMoreElements()) {
                try (InputStream in = resources.nextElement().openStream()) {
                    registry.load(in);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read objectfactory.properties", e);
        }
    }

    public static ObjectFactory getInstance() {
        return INSTANCE;
    }

    /** The implementation for the key, or null when none is registered; a true flag makes a new one. */
    public Object getImpl(String key, boolean... reload) {
        String className = System.getProperty(key, registry.getProperty(key));
        if (className == null) {
            return null;
        }
        if (reload.length > 0 && reload[0]) {
            impls.remove(key);
        }
        return impls.computeIfAbsent(key, k -> {
            try {
                return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create " + className + " for " + key, e);
            }
        });
    }

    /** The endpoint this server runs as; a single server registers none ("ADS_ENDPOINT"). */
    public static EndpointInterface getEndpoint() {
        return (EndpointInterface) INSTANCE.getImpl("ADS_ENDPOINT");
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public FileAdapter getFileAdapter() {
        return fileAdapter;
    }

    public UserAdapter getUserAdapter() {
        return userAdapter;
    }

    /**
     * Runs SCHEDULE_CLASS at SCHEDULE_TIME. The class is built with (Long, HashMap) and the job inputs
     * stored under "JOB_INPUTS_<SCHEDULE_NAME>" in the storage registered as APF_CACHE_STORAGE_IMPL, or
     * with no arguments, and its executeSchedule method is called.
     */
    public static class Scheduler {
        private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "ObjectFactory-Scheduler");
            t.setDaemon(true);
            return t;
        });
        private final Map<String, Long> scheduleIds = new ConcurrentHashMap<>();
        private final AtomicLong lastScheduleId = new AtomicLong();

        public JSONObject addOneTimeSchedule(JSONObject jobParams, Object userDetails) {
            String name = jobParams.getString("SCHEDULE_NAME");
            String className = jobParams.getString("SCHEDULE_CLASS");
            long delay = Math.max(0L, jobParams.optLong("SCHEDULE_TIME", System.currentTimeMillis()) - System.currentTimeMillis());
            Long scheduleId = scheduleIds.computeIfAbsent(name, n -> lastScheduleId.incrementAndGet());
            pool.schedule(() -> runJob(name, className, scheduleId), delay, TimeUnit.MILLISECONDS);
            jobParams.put("jobCreated", true);
            return new JSONObject().put("JobCreated", true).put("SCHEDULE_ID", scheduleId);
        }

        public void bulkAddOneTimeJobs(LinkedList<JSONObject> jobParamsList, String threadPool) {
            for (JSONObject jobParams : jobParamsList) {
                addOneTimeSchedule(jobParams, null);
            }
        }

        /** Repeats SCHEDULE_CLASS every FREQUENCY seconds (default one day) from TIME (default now). */
        public JSONObject addCalenderRepetitiveSchedule(JSONObject scheduleDetails, Object userDetails) {
            String name = scheduleDetails.getString("SCHEDULE_NAME");
            String className = scheduleDetails.getString("SCHEDULE_CLASS");
            long period = scheduleDetails.optLong("FREQUENCY", 86400L) * 1000L;
            long delay = Math.max(0L, scheduleDetails.optLong("TIME", System.currentTimeMillis()) - System.currentTimeMillis());
            Long scheduleId = scheduleIds.computeIfAbsent(name, n -> lastScheduleId.incrementAndGet());
            pool.scheduleAtFixedRate(() -> runJob(name, className, scheduleId), delay, Math.max(period, 1000L), TimeUnit.MILLISECONDS);
            return new JSONObject().put("JobCreated", true).put("SCHEDULE_ID", scheduleId);
        }

        @SuppressWarnings("unchecked")
        private static void runJob(String name, String className, Long scheduleId) {
            try {
                Class<?> jobClass = Class.forName(className);
                Object job;
                HashMap<String, String> inputs = null;
                Object storage = INSTANCE.getImpl("APF_CACHE_STORAGE_IMPL");
                if (storage != null) {
                    Object serialized = storage.getClass().getMethod("get", String.class).invoke(storage, "JOB_INPUTS_" + name);
                    inputs = serialized == null ? null : (HashMap<String, String>) CacheUtil.deSerializeObject((String) serialized);
                }
                try {
                    job = jobClass.getConstructor(Long.class, HashMap.class).newInstance(scheduleId, inputs);
                } catch (NoSuchMethodException e) {
                    job = jobClass.getDeclaredConstructor().newInstance();
                }
                jobClass.getMethod("executeSchedule").invoke(job);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Scheduled job " + name + " failed", e);
            }
        }
    }

    /** Files shared by the server, kept under <o365.data.dir>/common-files. */
    public static class FileAdapter {
        private static File file(String name) {
            File dir = new File(System.getProperty("o365.data.dir", "./data"), "common-files");
            dir.mkdirs();
            return new File(dir, new File(name).getName());
        }

        public OutputStream writeCommonFile(String name) throws Exception {
            return new FileOutputStream(file(name));
        }

        public InputStream readCommonFile(String name) throws Exception {
            return new FileInputStream(file(name));
        }
    }

    /** Names the signed-in users of the product (table AaaUser). */
    public static class UserAdapter {
        public String getUserDisplayName(Long userId) throws Exception {
            Object name = com.calvodex.ads.fw.common.db.DBUtil.getColumnValue("AaaUser", "DISPLAY_NAME",
                    new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaUser", "USER_ID"), userId, 0));
            return name == null ? null : name.toString();
        }
    }
}
