/*
 * Runs WrapperPostProcessor as the post-processor of a service pack and checks the
 * conf/wrapper.conf it leaves under server.home. Before each applyPatch, UpdateManagerUtil.init
 * receives the same properties. backUpDir is set to Patch/<patchversion>/<context>, and the
 * earlier wrapper.conf is expected in its wrapperConf folder. The first test checks the rewrite,
 * the backup and that a second run adds nothing twice. The second test checks a removed option
 * that also appears commented out.
 */
package com.zoho.mickey.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WrapperPostProcessorTest {
    @TempDir
    Path home;

    @Test
    void servicePackRewritesWrapperConfOnceAndKeepsABackup() throws Exception {
        System.setProperty("server.home", home.toString());
        Files.createDirectories(home.resolve("conf"));
        // Classpath entries 1 and 3 leave a gap, yet the new conf.jar entry is expected as
        // classpath.4, after the highest index; removing additional.1 leaves -Xmx512m at 2, so
        // file.encoding lands at additional.3.
        String original = "wrapper.java.classpath.1=../lib/a.jar\nwrapper.java.classpath.3=../lib/b.jar\n"
                + "wrapper.java.additional.1=-Dcheck.tomcatport=true\nwrapper.java.additional.2=-Xmx512m\n";
        Files.writeString(home.resolve("conf/wrapper.conf"), original);
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("patchversion", "SP1");
        props.setProperty("context", "ctx");
        props.setProperty("postprocessors", WrapperPostProcessor.class.getName());
        UpdateManagerUtil.init(props);
        System.setProperty("backUpDir", home.resolve("Patch/SP1/ctx").toString());

        assertEquals(1, UpdateManager.applyPatch(props, null, true));
        String updated = Files.readString(home.resolve("conf/wrapper.conf"));
        assertFalse(updated.contains("check.tomcatport"));
        assertTrue(updated.contains("wrapper.java.classpath.4=../lib/conf.jar"));
        assertTrue(updated.contains("wrapper.java.additional.3=-Dfile.encoding=UTF-8"));
        assertTrue(updated.contains("#include.required ../conf/framework_wrapper.conf"));
        // The backup must match the starting text exactly, not the rewritten file.
        assertEquals(original, Files.readString(home.resolve("Patch/SP1/ctx/wrapperConf/wrapper.conf")));

        assertEquals(1, UpdateManager.applyPatch(props, null, true));
        String again = Files.readString(home.resolve("conf/wrapper.conf"));
        for (String added : new String[] {"conf.jar", "file.encoding", "#include.required"}) {
            // indexOf equal to lastIndexOf means each added text occurs at most once after the
            // second run.
            assertEquals(again.indexOf(added), again.lastIndexOf(added));
        }
    }

    @Test
    void anOptionCommentedOutAboveTheActiveOneLeavesTheNextLineActive() throws Exception {
        System.setProperty("server.home", home.toString());
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/wrapper.conf"), "#wrapper.java.additional.1=-Dcheck.tomcatport=true\nwrapper.java.additional.1=-Dcheck.tomcatport=true\n"
                + "wrapper.java.additional.2=-Xmx512m\n");
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("patchversion", "SP2");
        props.setProperty("context", "ctx");
        props.setProperty("postprocessors", WrapperPostProcessor.class.getName());
        UpdateManagerUtil.init(props);
        System.setProperty("backUpDir", home.resolve("Patch/SP2/ctx").toString());

        assertEquals(1, UpdateManager.applyPatch(props, null, true));
        String updated = Files.readString(home.resolve("conf/wrapper.conf"));
        // The commented copy is kept, the active check.tomcatport line is dropped, and -Xmx512m
        // keeps index 2 right after it; startsWith leaves room for the lines added further down.
        assertTrue(updated.startsWith("#wrapper.java.additional.1=-Dcheck.tomcatport=true\nwrapper.java.additional.2=-Xmx512m\n"), updated);
    }
}
