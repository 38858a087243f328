import com.zenvario.util.encryptedmail.PcsMimeMessage;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/* This class sends email messages to an "unencryptedBox"
 * after fetching encrypted messages from [pop3Host, pop3User, pop3Password].
 * In addition, test messages may be sent to the "encryptedMailbox".
 */
public class PcsEncryptProcess {
    private static final String POP_MAIL = "pop3";
    private static final String INBOX = "INBOX";
    private String   pop3Host   = null;
    private String   _user      = null;    // POP mail server account login id
    private String   _password  = null;    // POP mail server account password
    private boolean  _debug     = false;
    /**
     * System.getProperties() returns the JVM-wide table, so the file loaded in the constructor
     * adds to or overrides system properties, and JavaMail sessions built from props see both.
     */
    private Properties props    = System.getProperties();  //for mail server account
    
    // allow only static construction
    private PcsEncryptProcess() throws FileNotFoundException, IOException {
        BufferedInputStream in = null;
        
        try {
            in = new BufferedInputStream(new FileInputStream("PcsEncryptProcess.properties"), 2048);
            props.load(in);
            pop3Host = props.getProperty("pop3Host");
            _user = props.getProperty("pop3User");
            _password = props.getProperty("pop3Password");

            // Only the exact lowercase string "true" turns debug output on; "TRUE" or "yes" leave
            // it off, and a missing key falls back to "false".
            _debug = (props.getProperty("debug", "false").equals("true"));
        }
        catch (FileNotFoundException e) {
            // Both catches only rethrow, so a missing or unreadable properties file aborts
            // construction; the finally block still closes the stream first.
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
                in = null;
            }
        }
    }

    /*
     * Sends specified message to each of given recipient list. Hashtable must only
     * contain Strings.
     */
    public void sendEncryptedMail(String[] to, String from, String subject,
                                  String text, Hashtable encryptedHeaders) throws MessagingException, InvalidKeyException
    {
        // getDefaultInstance returns the first Session created in this JVM, so later changes to
        // props may not reach it.
        Session session = Session.getDefaultInstance(props, null);
        PcsMimeMessage msg = new PcsMimeMessage(session);
        
        // initialize the to and from
        msg.setFrom(new InternetAddress(from));
        // Every address is parsed before sending, so one malformed recipient throws before any
        // mail goes out. An empty array gives a message with no TO recipients.
        InternetAddress[] iTo = new InternetAddress[to.length];
        for (int counter=0; counter<to.length; counter++)
            iTo[counter] = new InternetAddress(to[counter]);
        msg.setRecipients(Message.RecipientType.TO, iTo);
        
        // subject, then date stamp, then encrypt text body
        msg.setSubject(subject);
        msg.setSentDate(new Date());
        // An empty or null body is left unencrypted by setEncryptedText, and then no version
        // header is set by this call.
        msg.setEncryptedText(text);

        // encrypt then set any additional headers
        try {
            // counter counts keys seen, including null keys, but is never read afterwards.
            int counter=0;
            if (encryptedHeaders != null) {
                Enumeration en = encryptedHeaders.keys();
                String sKey;
                
                while (en.hasMoreElements()) {
                    // The cast fails for a non-String key or value; the catch below prints the
                    // trace and sends the message without the remaining headers.
                    if ((sKey = (String) en.nextElement()) != null)
                        msg.setEncryptedHeader(sKey, (String) encryptedHeaders.get(sKey));
                    ++counter;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Sends to iTo explicitly rather than relying on the message's TO header.
        Transport.send(msg, iTo);
    }

    // send an encrypted test message
    private void sendTest() {
        Hashtable headerHash = new Hashtable();
        String[] to = new String[1];
        String body;
        
        // If encryptedMailbox is absent, to[0] is null and InternetAddress construction fails
        // inside sendEncryptedMail.
        to[0] = props.getProperty("encryptedMailbox");
        headerHash.put("TestHeader", "First");
        headerHash.put("AnotherTestHeader", "Second in the list");
        
        if (props.getProperty("testMessageBodyFile") != null)
            body = readFile(props.getProperty("testMessageBodyFile"));
        else
            body = "This is a test message.";
        
        try {
            sendEncryptedMail(to, "from@junk.com", "This is a subject", body, headerHash);
        }
        catch (MessagingException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /* Main function. Connects to POP3 host with username and password defined in
     * the properties file. Forwards each message, decrypted if needed, and
     * deletes it from the server.
     */
    public void processEncryptedMail()
           throws NoSuchProviderException, MessagingException {
        Session session = Session.getDefaultInstance(props, null);
        long   startTime = System.currentTimeMillis();

        // Connect to POP3 host with username and password from the properties file
        if (_debug)
            System.out.println("Getting store");
        Store store = session.getStore(POP_MAIL);
        // Port -1 tells JavaMail to use the protocol's default POP3 port.
        store.connect(pop3Host, -1, _user, _password);

        if (_debug)
            System.out.println("Getting default folder");
            
        Folder mailbox = store.getDefaultFolder();
        if (mailbox == null)
            throw new NullPointerException("No default mail folder");

        if (_debug)
            System.out.println("getting INBOX");
        mailbox = mailbox.getFolder(INBOX);
        // mailbox here is the reassigned value, so the message can only ever show null.
        if (mailbox == null)
            throw new NullPointerException("Unable to get folder: " + mailbox);

        if (_debug)
            System.out.println("Opening INBOX");
        mailbox.open(Folder.READ_WRITE);

        int msize = mailbox.getMessageCount();
        // An empty inbox returns early and closes without expunging, since nothing was marked
        // deleted.
        if (msize == 0) {
            System.out.println(mailbox + " is empty");
            mailbox.close(false);
            store.close();
            return;
        }
        System.out.println("Folder has " + msize + " messages.");

        // Get Message array, read and send messages
        if (_debug)
            System.out.println("Getting messages");
            
        Message msgA[] = mailbox.getMessages();
        
        if (_debug)
            System.out.println("Got " + msgA.length + " messages");

        //recipient(s) for "unencrypted" messages, specified in the properties file.
        InternetAddress[] iTo = new InternetAddress[1];
        // A missing unencryptedBox property makes InternetAddress throw before any message is
        // processed, so nothing is deleted.
        iTo[0] = new InternetAddress(props.getProperty("unencryptedBox"));
        
        Message M = null;
        
        for (int msgNum = 0; msgNum < msgA.length; msgNum++) {
            // process each message in the folder/inbox
            try {
                // The cast assumes the POP3 provider returns MimeMessage instances; any other
                // Message type throws ClassCastException, which is not caught here and aborts the
                // run before close(true). POP3 messages are read-only, so a MimeMessage copy is
                // what gets decrypted or forwarded (Transport.send saves changes to it).
                M = new MimeMessage((MimeMessage) msgA[msgNum]);
                
                // A version of -1 means no readable version header, so the message is forwarded as
                // is.
                if (PcsMimeMessage.getEncryptedVersion((MimeMessage) M) >= 0)
                    M = PcsMimeMessage.decryptMessage((MimeMessage) M, session);

                // Send message to the "unencrypted" mail account
                Transport.send(M, iTo);

                // Mark original message for deletion. Actual deletion occurs when
                // mailbox.close(true) is called.
                msgA[msgNum].setFlag(Flags.Flag.DELETED, true);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (MessagingException e) {
                // A message that fails to decrypt or send stays undeleted; the rest go on.
                e.printStackTrace();
            }
            catch (InvalidKeyException e) {
                // A key version mismatch leaves that message undeleted and moves on to the next.
                System.out.println("Exception processing message: " + e.toString());
            }
        }// end for

        // Passing true expunges every message flagged DELETED above.
        mailbox.close(true);
        store.close();

        long endTime  = System.currentTimeMillis(); //for performance metrics
        System.out.println(msgA.length + " messages processed in " + (endTime - startTime) + " ms."); 
    }// end processEncryptedMail
    
    private String readFile(String sFileName) {
        BufferedInputStream in = null;
        
        try {
            in = new BufferedInputStream(new FileInputStream(sFileName), 2048);
            // available() is taken as the whole file size and a single read() fills the buffer;
            // the result is decoded with the platform default charset.
            byte[] b = new byte[in.available()];
            in.read(b);
            in.close();

            return new String(b);
        }
        catch (FileNotFoundException e) {
            System.out.println(e.toString());
            // On failure the exception text becomes the returned content, so it ends up as the
            // test message body.
            return e.toString();
        }
        catch (IOException e) {
            System.out.println(e.toString());
            return e.toString();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
                in = null;
            }
        }
    }
    
    private static void showUsage(String sReason) {
        if (sReason != null)
            System.out.println(sReason + "\n");

        System.out.println("\nPcsEncryptProcess [ SEND | PROCESS ]\n");
        System.out.println("Retrieves encrypted messages from a mailbox, ");
        System.out.println("decrypts them and sends to another address (mailbox)\n");
        System.out.println(" Command line options (case insensitive)");
        System.out.println("   SEND    - Sends an encrypted (test) message to the encrypted mailbox.");
        System.out.println("   PROCESS - Normal processing as described above.");

        System.out.println("\nSettings for the source (encypted) mailbox, destination\n(unencrypted) mailbox, SMTP server, etc. are contained in\nthe PcsEncryptProcess.properties file.");
        // Always exits the JVM, including after an unrecognized option, so main never continues
        // past a usage message.
        System.exit(0);
    }

    /**
     * Program main for command line operation
     */
    public static void main (String args[]) {

        try {
            boolean bSend = false;
            boolean bProcess = false;
            
            if (args.length == 0)
                showUsage(null);
            
            // parse the command line arguments
            for (int i=0; i<args.length; i++) {
                if (("send").equalsIgnoreCase(args[i]))
                    bSend = true;
                else if (("process").equalsIgnoreCase(args[i]))
                    bProcess = true;
                else
                    showUsage("Error: Unrecognized option '" + args[i] + "'");
            }

            // The properties file is read only after arguments parse cleanly. With both SEND and
            // PROCESS, the test is sent before the inbox is processed.
            PcsEncryptProcess encProc = new PcsEncryptProcess();

            if (bSend)
                encProc.sendTest();
            if (bProcess)
                encProc.processEncryptedMail();
        }
        catch (NoSuchProviderException e) {
            // JavaMail throws NoSuchProviderException when no "pop3" store provider is on the
            // classpath.
            System.out.println(e.toString() + " ? Did you put the POP3 jar file in your classpath?");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }// end main

}// end of class
