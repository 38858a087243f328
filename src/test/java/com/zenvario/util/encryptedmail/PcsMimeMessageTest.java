package com.zenvario.util.encryptedmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Header;
import javax.mail.Session;

import org.junit.jupiter.api.Test;

public class PcsMimeMessageTest {
    private Session session = Session.getInstance(new Properties());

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
        return new PcsMimeMessage(session, PcsMimeMessage.getInputStream(msg));
    }

    @Test
    public void readsEncryptedMessageBack() throws Exception {
        PcsMimeMessage msg = readBack(encryptedMessage());

        assertArrayEquals(new String[] {"First", "Second"}, msg.getEncryptedHeader("TestHeader"));
        assertArrayEquals(new String[] {"Plain subject"}, msg.getEncryptedHeader("Subject"));
        assertNull(msg.getEncryptedHeader("Removed"));
        assertEquals("Secret text", msg.getEncryptedContent());

        Map headers = new HashMap();
        for (Iterator it = msg.getEncryptedAllHeaders(); it.hasNext(); ) {
            Header h = (Header) it.next();
            headers.put(h.getName(), h.getValue());
        }
        assertEquals("Plain subject", headers.get("Subject"));
        assertEquals("Second", headers.get("TestHeader"));
        assertNull(headers.get(PcsMimeMessage.EncryptedVersionHeader));
        assertNull(headers.get(PcsMimeMessage.EncryptedPrefix + "TestHeader"));
    }

    @Test
    public void refusesOtherKeyVersion() throws Exception {
        PcsMimeMessage msg = encryptedMessage();
        msg.setHeader(PcsMimeMessage.EncryptedVersionHeader, "2");
        final PcsMimeMessage other = readBack(msg);

        assertThrows(InvalidKeyException.class, () -> other.getEncryptedHeader("TestHeader"));
        assertThrows(InvalidKeyException.class, () -> other.getEncryptedAllHeaders());
        assertThrows(InvalidKeyException.class, () -> other.getEncryptedContent());
    }
}
