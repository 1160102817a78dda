/*
 * Tests Main end to end by running it against the programs in a tools directory, then reading the
 * log those programs append to, so each test checks which commands ran and in what order. The key
 * passed to Main is built from an RDP text and an access key. A separate test checks repalce's
 * placeholder handling directly.
 */
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs Main with the stand-ins in stubs/ (the build puts them on PATH and sets STUBS_LOG).
 */
public class MainTest {

    private static final String RDP = "full address:s:rdsh.example.test\n"
            + "gatewayhostname:s:gw.example.test\n"
            + "domain:s:CORP\n"
            + "username:s:alice\n"
            + "remoteapplicationprogram:s:||notepad\n"
            + "password 51:b:{key}\n";

    /**
     * If STUBS_LOG is unset, new File(null) throws NullPointerException and no test can run.
     */
    private final File log = new File(System.getenv("STUBS_LOG"));

    @Before
    public void clearLog() {
        // Each test starts with no log, so record() sees only what that test caused.
        log.delete();
    }

    /**
     * Encodes the JSON as UTF-8 and then Base64, giving the first argument Main receives.
     */
    private static String key() {
        JSONObject json = new JSONObject();
        json.put("args", RDP);
        json.put("accessKey", "pw");
        return Base64.getEncoder().encodeToString(json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private String record() throws Exception {
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void launchAddsCredentialOpensRdpAndDeletesCredential() throws Exception {
        Main.main(new String[]{key(), "stubs/"});

        String delete = "cmdkey /delete:gw.example.test\n";
        // Polls up to 50 times at 100 ms (about 5 s) for the delete line, then goes on so the
        // assertions show the log.
        for (int i = 0; i < 50 && !record().contains(delete); i++) {
            Thread.sleep(100);
        }
        String record = record();
        int add = record.indexOf("cmdkey /add:gw.example.test /user:CORP\\alice /pass:pw\n");
        // the stand-in's hex of "pw" fills the placeholder; the other lines stay as given
        int rdp = record.indexOf(".rdp\n" + RDP.replace("{key}", "70007700"));
        assertTrue(record, add >= 0 && record.contains("mstsc ") && rdp >= 0);
        // The credential is deleted only after it was added and the RDP file was written.
        assertTrue(record, record.indexOf(delete) > Math.max(add, rdp));
    }

    @Test
    public void missingCryptToolStopsBeforeCmdkeyAndMstsc() throws Exception {
        try {
            // This directory holds no tools, so Main must fail before running cmdkey or mstsc.
            Main.main(new String[]{key(), "target/no-tools/"});
            fail("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            assertFalse(record(), record().contains("cmdkey") || record().contains("mstsc"));
        }
    }

    @Test
    public void repalceReplacesEachClosedSpan() {
        assertEquals("aKbKc", Main.repalce("a{x}b{y}c", "K"));
        assertEquals("no placeholder", Main.repalce("no placeholder", "K"));
        // An unclosed opening brace is left as written.
        assertEquals("aKb{c", Main.repalce("a{x}b{c", "K"));
        assertEquals("a}b{c}d", Main.repalce("a}b{c}d", "K"));
    }
}
