// Stand-in for the maker's server host: it opens the database (loading the schema on a cold start), creates and starts the
// services that conf/server.properties names and the scheduler's task engine, logs to <o365.data.dir>/logs/server.log,
// and stops and destroys them when the process is asked to end. Before the services it starts the Microsoft 365
// stand-in (m365.M365StandIn) on the port of o365.ms.url when o365.ms.standin is true, and stops it at the end.
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.m365.M365StandIn;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.onpremise.scheduler.TaskEngine;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import sun.misc.Signal;

public class Starter {
    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static final List<Service> SERVICES = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        loadSettings();
        File logDir = new File(System.getProperty("o365.data.dir", "./data"), "logs");
        logDir.mkdirs();
        FileHandler log = new FileHandler(new File(logDir, "server.log").getPath(), true);
        log.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(log);
        M365StandIn standIn = M365StandIn.startFromSettings();
        CountDownLatch ended = new CountDownLatch(1);
        // The services stop on the signal itself, while logging still works; the hook covers any other way out.
        for (String signal : new String[]{"TERM", "INT"}) {
            Signal.handle(new Signal(signal), s -> ended.countDown());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::stopServices));
        startServices();
        ended.await();
        stopServices();
        if (standIn != null) {
            standIn.stop();
        }
        log.close();
        System.exit(0);
    }

    /** Settings of conf/server.properties become system properties, unless the command line set them already. */
    public static void loadSettings() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = Starter.class.getClassLoader().getResourceAsStream("conf/server.properties")) {
            if (in != null) {
                settings.load(in);
            }
        }
        for (String key : settings.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
        // The server's home, where it keeps the files it writes (custom option files under conf/): the data folder.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File(System.getProperty("o365.data.dir", "./data")).getAbsolutePath());
        }
    }

    /** Opens the database, then creates and starts each service of the setting "services" in turn. */
    public static synchronized List<Service> startServices() throws Exception {
        PersistenceInitializer.initializeDB(null);
        LOGGER.log(Level.INFO, "Database {0} open, cold start: {1}",
                new Object[]{RelationalAPI.getURL(), PersistenceInitializer.isColdStart()});
        for (String name : System.getProperty("services", "").split(",")) {
            if (name.isBlank()) {
                continue;
            }
            Service service = (Service) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            service.create(null);
            service.start();
            SERVICES.add(service);
            LOGGER.log(Level.INFO, "Service {0} started", name.trim());
        }
        TaskEngine.start();
        return Collections.unmodifiableList(new ArrayList<>(SERVICES));
    }

    /** Stops and destroys the started services, the last started first. */
    public static synchronized void stopServices() {
        TaskEngine.stop();
        Collections.reverse(SERVICES);
        for (Service service : SERVICES) {
            try {
                service.stop();
                service.destroy();
                LOGGER.log(Level.INFO, "Service {0} stopped", service.getClass().getName());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Service " + service.getClass().getName() + " did not stop cleanly", e);
            }
        }
        SERVICES.clear();
        PersistenceInitializer.stopDB();
    }
}
