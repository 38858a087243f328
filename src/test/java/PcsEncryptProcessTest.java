/*
 * Drives PcsEncryptProcess.main end to end against a fresh GreenMail server in each test and then
 * inspects the mailboxes. The send tests expect one message in the encrypted user's inbox whose
 * headers and body decrypt with Rijndael_Algorithm. The process tests fill that inbox, run
 * "process", and expect decrypted copies in the unencrypted user's inbox, with the handled
 * originals removed. The only state shared between tests is the JVM system property
 * testMessageBodyFile, which is cleared after each one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zenvario.util.encryptedmail.PcsMimeMessage;
import com.zenvario.util.encryptedmail.rijndael.Rijndael_Algorithm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/*
 * Runs the program's jobs against GreenMail on its test ports (SMTP 3025,
 * POP3 3110), as PcsEncryptProcess.properties names them.
 */
public class PcsEncryptProcessTest {
    private GreenMail greenMail;
    private GreenMailUser encrypted;
    private GreenMailUser unencrypted;
    /**
     * This session is used only to build messages for delivery; no transport is taken from it, so
     * no mail properties are needed.
     */
    private Session session = Session.getInstance(new Properties());

    @BeforeEach
    public void startMailServer() {
        // A new server for each test means every test starts with empty inboxes.
        greenMail = new GreenMail(ServerSetupTest.SMTP_POP3);
        greenMail.start();
        encrypted = greenMail.setUser("encrypted@localhost", "encrypted", "secret");
        unencrypted = greenMail.setUser("unencrypted@localhost", "unencrypted", "secret");
    }

    @AfterEach
    public void stopMailServer() {
        greenMail.stop();
        // Cleared so that a body file named by one test cannot change what a later send reads.
        System.clearProperty("testMessageBodyFile");
    }

    private MimeMessage[] inbox(GreenMailUser user) throws Exception {
        // Messages are read straight from the server's store through the IMAP host manager; the
        // indexed assertions below assume this list is in delivery order.
        List stored = greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
        MimeMessage[] msgs = new MimeMessage[stored.size()];
        for (int counter=0; counter<msgs.length; counter++)
            msgs[counter] = ((StoredMessage) stored.get(counter)).getMimeMessage();
        return msgs;
    }

    private static String decryptBody(MimeMessage msg) throws Exception {
        String sText = (String) msg.getContent();
        // The body must start with the encrypted prefix; only the text after it is hex cipher
        // text, and decryptString trims any trailing line break.
        assertEquals(PcsMimeMessage.EncryptedPrefix, sText.substring(0, PcsMimeMessage.EncryptedPrefix.length()));
        return Rijndael_Algorithm.decryptString(sText.substring(PcsMimeMessage.EncryptedPrefix.length()));
    }

    @Test
    public void sendMailsEncryptedTestMessage() throws Exception {
        PcsEncryptProcess.main(new String[] {"send"});

        MimeMessage[] received = inbox(encrypted);
        assertEquals(1, received.length);
        assertEquals("1", received[0].getHeader("X-PcsEncrypt-version")[0]);
        // The original header name must not appear in clear; its value is expected only under the
        // X-PcsEncrypt- name.
        assertNull(received[0].getHeader("TestHeader"));
        assertEquals("First", Rijndael_Algorithm.decryptString(received[0].getHeader("X-PcsEncrypt-TestHeader")[0]));
        assertEquals("Second in the list",
                     Rijndael_Algorithm.decryptString(received[0].getHeader("X-PcsEncrypt-AnotherTestHeader")[0]));
        assertEquals("This is a test message.", decryptBody(received[0]));
    }

    @Test
    public void sendReadsBodyFromNamedFile() throws Exception {
        File body = File.createTempFile("body", ".txt");
        body.deleteOnExit();
        FileOutputStream out = new FileOutputStream(body);
        out.write("Body from a file.".getBytes("UTF-8"));
        out.close();
        System.setProperty("testMessageBodyFile", body.getPath());

        // Upper case here expects the command word to be matched regardless of case.
        PcsEncryptProcess.main(new String[] {"SEND"});

        assertEquals("Body from a file.", decryptBody(inbox(encrypted)[0]));
    }

    private MimeMessage encryptedMessage(String sVersion) throws Exception {
        PcsMimeMessage msg = new PcsMimeMessage(session);
        msg.setFrom("from@junk.com");
        msg.setSubject("Encrypted " + sVersion);
        msg.setEncryptedHeader("TestHeader", "First");
        msg.setEncryptedText("Secret text");
        // setHeader replaces any value already present, so the message carries exactly the version
        // passed in.
        msg.setHeader(PcsMimeMessage.EncryptedVersionHeader, sVersion);
        msg.saveChanges();
        return msg;
    }

    private MimeMessage plainMessage() throws Exception {
        MimeMessage plain = new MimeMessage(session);
        plain.setFrom("from@junk.com");
        plain.setSubject("Plain");
        plain.setText("Plain text");
        plain.saveChanges();
        return plain;
    }

    @Test
    public void processForwardsAndDeletesWhatMatches() throws Exception {
        // The version 1 and plain messages are expected to be forwarded and deleted, while the
        // version 2 one stays, so the version header decides what matches.
        encrypted.deliver(encryptedMessage("1"));
        encrypted.deliver(plainMessage());
        encrypted.deliver(encryptedMessage("2"));

        PcsEncryptProcess.main(new String[] {"process"});

        MimeMessage[] forwarded = inbox(unencrypted);
        assertEquals(2, forwarded.length);
        assertEquals("Encrypted 1", forwarded[0].getSubject());
        assertEquals("First", forwarded[0].getHeader("TestHeader")[0]);
        assertNull(forwarded[0].getHeader("X-PcsEncrypt-TestHeader"));
        // Content is trimmed because the forwarded text may carry a trailing line break.
        assertEquals("Secret text", ((String) forwarded[0].getContent()).trim());
        assertEquals("Plain", forwarded[1].getSubject());
        assertEquals("Plain text", ((String) forwarded[1].getContent()).trim());

        MimeMessage[] left = inbox(encrypted);
        assertEquals(1, left.length);
        assertEquals("Encrypted 2", left[0].getSubject());
    }

    @Test
    public void processExpungesWhatWasForwardedWhenOneForwardFails() throws Exception {
        encrypted.deliver(plainMessage());
        // A multipart type with a boundary but no parts, so handling this message is expected to
        // fail after the plain one before it was handled.
        encrypted.deliver(new MimeMessage(session, new ByteArrayInputStream(
            ("Subject: Broken\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\nNo parts\r\n").getBytes("US-ASCII"))));

        PcsEncryptProcess.main(new String[] {"process"});

        // The plain message must still be forwarded and expunged, while the failing one stays in
        // the inbox.
        assertEquals("Plain", inbox(unencrypted)[0].getSubject());
        MimeMessage[] left = inbox(encrypted);
        assertEquals(1, left.length);
        assertEquals("Broken", left[0].getSubject());
    }
}
