/*
 * Checks PcsMimeMessage round trips: messages are built with the encrypted setters, then saved,
 * serialised and parsed back, and the decrypting getters must return the clear values. A version
 * header other than the expected one must make every getter refuse with InvalidKeyException.
 * decryptMessage must also carry a binary body through byte for byte.
 */
package com.zenvario.util.encryptedmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;

public class PcsMimeMessageTest {
    private Session session = Session.getInstance(new Properties());

    /**
     * Set followed by add leaves two values under one name, and set followed by remove leaves
     * none, so the read-back can tell a removed header from a kept one.
     */
    private PcsMimeMessage encryptedMessage() throws Exception {
        PcsMimeMessage msg = new PcsMimeMessage(session);
        msg.setSubject("Plain subject");
        msg.setEncryptedHeader("TestHeader", "First");
        msg.addEncryptedHeader("TestHeader", "Second");
        msg.setEncryptedHeader("Removed", "Gone");
        msg.removeEncryptedHeader("Removed");
        msg.setEncryptedText("Secret text");
        return msg;
    }

    private PcsMimeMessage readBack(PcsMimeMessage msg) throws Exception {
        msg.saveChanges();
        // Parsing the bytes again checks what was actually written to the stream, not the
        // in-memory headers.
        return new PcsMimeMessage(session, PcsMimeMessage.getInputStream(msg));
    }

    @Test
    public void readsEncryptedMessageBack() throws Exception {
        PcsMimeMessage msg = readBack(encryptedMessage());

        assertArrayEquals(new String[] {"First", "Second"}, msg.getEncryptedHeader("TestHeader"));
        // A header that was never encrypted, here Subject, still comes back through
        // getEncryptedHeader in clear.
        assertArrayEquals(new String[] {"Plain subject"}, msg.getEncryptedHeader("Subject"));
        assertNull(msg.getEncryptedHeader("Removed"));
        assertEquals("Secret text", msg.getEncryptedContent());

        Map headers = new HashMap();
        for (Iterator it = msg.getEncryptedAllHeaders(); it.hasNext(); ) {
            Header h = (Header) it.next();
            // Map.put keeps the last value for a repeated name, hence Second rather than First
            // below.
            headers.put(h.getName(), h.getValue());
        }
        assertEquals("Plain subject", headers.get("Subject"));
        assertEquals("Second", headers.get("TestHeader"));
        // The version header and the prefixed raw names must not appear in the decrypted list.
        assertNull(headers.get(PcsMimeMessage.EncryptedVersionHeader));
        assertNull(headers.get(PcsMimeMessage.EncryptedPrefix + "TestHeader"));
    }

    @Test
    public void refusesOtherKeyVersion() throws Exception {
        PcsMimeMessage msg = encryptedMessage();
        // Set after the encrypted setters, so it replaces whatever version the message carried
        // before saving.
        msg.setHeader(PcsMimeMessage.EncryptedVersionHeader, "2");
        final PcsMimeMessage other = readBack(msg);

        assertThrows(InvalidKeyException.class, () -> other.getEncryptedHeader("TestHeader"));
        assertThrows(InvalidKeyException.class, () -> other.getEncryptedAllHeaders());
        assertThrows(InvalidKeyException.class, () -> other.getEncryptedContent());
    }

    @Test
    public void decryptsMessageWithNonTextBody() throws Exception {
        PcsMimeMessage msg = new PcsMimeMessage(session);
        msg.setEncryptedHeader("TestHeader", "First");
        // Bytes 0 and 255 would not survive a text conversion, so this body tests binary handling.
        msg.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {0, 1, 2, (byte) 255}, "application/octet-stream")));

        MimeMessage result = PcsMimeMessage.decryptMessage(readBack(msg), session);
        // Serialised and parsed again so that the check covers the written form of the decrypted
        // message.
        result = new MimeMessage(session, PcsMimeMessage.getInputStream(result));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        result.getDataHandler().writeTo(body);

        assertEquals("First", result.getHeader("TestHeader")[0]);
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, body.toByteArray());
    }
}
