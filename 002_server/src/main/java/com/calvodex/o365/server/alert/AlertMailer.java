/*
 * One daemon thread sends queued alert mails in order. addMail appends to an unbounded queue; run
 * takes each mail, rewrites its attachments through checkAndCompressAttachFiles and passes it to
 * MailAction.sendMail. stopMailer sets the stop flag, interrupts the thread and drops the
 * instance, so the next getInstance builds a new one.
 */
package com.calvodex.o365.server.alert;

import com.calvodex.ads.fw.mail.MailAction;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the product's alert mails one after another on its own thread, and packs mail
 * attachments into one zip where asked.
 */
public class AlertMailer extends Thread {

    private static final Logger logger = Logger.getLogger("O365Logger");
    /** Attachments above this many bytes in all (o365.mail.attachment.max.bytes) are zipped. */
    static final long MAX_ATTACHMENT_BYTES = Long.getLong("o365.mail.attachment.max.bytes", 10L * 1024 * 1024);
    private static AlertMailer instance = null;
    private final BlockingQueue<JSONObject> mails = new LinkedBlockingQueue<>();
    private volatile boolean stopped = false;

    private AlertMailer() {
        super("O365AlertMailer");
        setDaemon(true);
    }

    public static synchronized AlertMailer getInstance() {
        if (instance == null) {
            instance = new AlertMailer();
        }
        return instance;
    }

    public void addMail(JSONObject mail) {
        mails.add(mail);
    }

    @Override
    public void run() {
        // The flag is checked between mails; a thread blocked in take leaves through the interrupt
        // instead.
        while (!stopped) {
            try {
                JSONObject mail = mails.take();
                // Zipping comes first so the mail that is sent names the zip; a failure here skips
                // that mail, which is logged and dropped.
                checkAndCompressAttachFiles(mail);
                MailAction.sendMail(mail);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                logger.log(Level.INFO, "Alert mail not sent", e);
            }
        }
    }

    public static synchronized void stopMailer() {
        if (instance != null) {
            instance.stopped = true;
            instance.interrupt();
            instance = null;
        }
    }

    /**
     * Replaces the mail's attachments (FILE_NAME in DIRECTORY_PATH) by one zip of them when
     * COMPRESS_FILE is set or they are too large together.
     */
    public static void checkAndCompressAttachFiles(JSONObject mailObject) throws Exception {
        // optJSONArray gives null when FILE_NAME is missing or is not an array, so such a mail is
        // left unchanged.
        JSONArray files = mailObject.optJSONArray("FILE_NAME");
        if (files == null || files.length() == 0) {
            return;
        }
        File directory = new File(mailObject.optString("DIRECTORY_PATH", "."));
        long size = 0;
        for (int i = 0; i < files.length(); i++) {
            // File.length is 0 for a missing file, so a missing name adds nothing to the total.
            size += new File(directory, fileName(files.get(i))).length();
        }
        // Example: files of 6 MiB and 5 MiB make 11 MiB, above the 10 MiB default, so they are
        // zipped. Files of 4 and 5 MiB stay as they are unless COMPRESS_FILE is true. A total
        // equal to the limit is not zipped.
        if (!mailObject.optBoolean("COMPRESS_FILE") && size <= MAX_ATTACHMENT_BYTES) {
            return;
        }
        File zip = new File(directory, "attachments_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < files.length(); i++) {
                File file = new File(directory, fileName(files.get(i)));
                // Only existing regular files become entries, each under its base name.
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), out);
                    out.closeEntry();
                }
            }
        }
        // FILE_NAME becomes the zip alone. DIRECTORY_PATH is kept, so the zip resolves in the same
        // directory, and the original files stay on disk.
        mailObject.put("FILE_NAME", new JSONArray().put(zip.getName()));
    }

    private static String fileName(Object file) {
        // An object entry gives its SERVER_FILE_NAME, or an empty string when that is missing; any
        // other entry gives its string form.
        return file instanceof JSONObject ? ((JSONObject) file).optString("SERVER_FILE_NAME") : String.valueOf(file);
    }
}
