package com.zenvario.util.encryptedmail;

import com.zenvario.util.encryptedmail.rijndael.Rijndael_Algorithm;
import com.zenvario.util.encryptedmail.rijndael.Rijndael_Properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/*
 * MimeMessage representing one raw RFC822 email message, "decrypted"
 * headers, and "decrypted" message body. Non-encrypted headers  are also
 * "accepted".
 * Email message headers carried in the encrypted message are assigned
 * a simple tag that identifies it as an encrypted header.
 * The tag precedes the encrypted contents of the original header and
 * together forms the header name (i.e. everything before the ':').
 * Current tag/header prefix is the string '"X-PcsEncrypt-"', 
 * which precedes the original header name.
 * An encrypted header looks like:  "X-PcsEncrypt-X-OriginalHeader:  data-value"
 *
 * Encrypted email body text is tagged in much the same way by prefixing
 * with the same tag string, i.e. "X-PcsEncrypt-".
 *
 * Resulting email "hides" the original headers and message body content
 * that were encrypted. One plain text header identifies the encryption
 * process version key.
 * The encryption key version plain text header is named:
 * 
 *        "X-PcsEncrypt-version: "
 *
 */
public class PcsMimeMessage extends MimeMessage 
{
    // keeps track of whether or not a message has been flagged as encrypted
    // via the encryption key "version" header
    // this allows us to only set the key once for a given JavaMail Message
    private boolean bEncryptionFlagged;
    
    /**
     * Static and shared by all instances; each constructor and decryptMessage re-reads it, so a
     * later read replaces it for every message.
     */
    private static int nEncryptingVersion = -1;       // current key version
    /**
     * Cached per message; -1 means not yet read or not found.
     */
    private int nMailEncryptVersion = -1;    // this message's key version
    private static final String VersionMismatch = 
            "Text encrypted with key version different from that specified in Rijndael.properties";

    // These tags prefix encrypted headers and body.  They are plain text.
    public static final String EncryptedPrefix = 
                       "X-PcsEncrypt-";
    /**
     * Plain-text header whose value is the key version number used for this message.
     */
    public static final String EncryptedVersionHeader = 
            EncryptedPrefix + "version";  // Used to identify this encrypt message


    /**
     * Constructor from an empty MIME message document
     */
    public PcsMimeMessage(Session session) {
        super(session);
        bEncryptionFlagged = false;
        findEncryptingVersion();
    }


    /**
     * Constructor from an existing MIME message document
     */
    public PcsMimeMessage(Session session, InputStream in)
            throws MessagingException {
        super(session, in);
        bEncryptionFlagged = false;
        findEncryptingVersion();
    }

    // convert the underlying message to an input stream that we can
    // re-construct a message from
    public static InputStream getInputStream(MimeMessage msg) 
            throws IOException, MessagingException 
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        msg.writeTo(byteStream);
        byteStream.flush();
        // Copies the full serialized message into memory so it can be re-parsed independently of
        // the source message.
        ByteArrayInputStream bis = new ByteArrayInputStream(byteStream.toByteArray());
        byteStream.close();
        return bis;
    }
    
    // Reads the encryption key version stored in the 
    // rijndael properties file.
    // @return the version of the current encryption key or -1 if
    // the key is invalid/missing
    private static int findEncryptingVersion() 
    {
        // A missing version parses to -1. An unparsable value leaves the previous static value
        // unchanged instead of resetting it to -1.
        String sVersion = Rijndael_Properties.getProperty("version", "-1");

        try {
            nEncryptingVersion = Integer.parseInt(sVersion);
        }
        catch (Exception oX) {
        }
        return nEncryptingVersion;
    }
    
    public int getEncryptingVersion() {
        return nEncryptingVersion;
    }


    /**
     * Adds a new header with the prefixed name and encrypted value.
     * The encrypted version of the value will likely be different
     * than the original.  Only sensitive non-header (i.e. %From:, %To:, etc.) 
     * should be encrypted.
     * @param name Name of the header - What you want to call it.
     * @param value Value of the header - What you want to put in it.
     * @exception MessagingException if unable to add the header
     * @exception InvalidKeyException if there was a problem reading the
     * current cipher key.
     */
    public void addEncryptedHeader(String name, String value)
           throws MessagingException, InvalidKeyException { 
        // Null name or value is silently ignored and does not set the version header.
        if (name != null && value != null) {
            addHeader(EncryptedPrefix + name,
                            Rijndael_Algorithm.encryptString(value));
            // The version header is written only on the first encrypted field of this instance.
            setEncryptedVersion();
        }
    }// end addEncryptedHeader

    
    /**
     * Sets the header with the prefixed name and encrypted value.
     * The encrypted version of the value will likely be different
     * than the original.
     * @param name Name of the header - What you want to call it.
     * @param value Value of the header - What you want to put in it.
     * @exception MessagingException if unable to set the header
     * @exception InvalidKeyException if there was a problem reading the
     * current cipher key.
     */
    public void setEncryptedHeader(String name, String value)
           throws MessagingException, InvalidKeyException {
        if (name != null && value != null) {
            setHeader(EncryptedPrefix + name, 
                            Rijndael_Algorithm.encryptString(value));
            setEncryptedVersion();
        }
    }// end setEncryptedHeader


    /**
     * Remove all previously set header(s) matching the prefixed
     * version of the specified name.
     * @param name Name of the header - What you want to call it.
     * @exception MessagingException if unable to remove the header(s)
     */
    public void removeEncryptedHeader(String name)
           throws MessagingException {
         // A header named "X-PcsEncrypt-version" is protected only by callers never passing
         // "version".
         removeHeader(EncryptedPrefix + name);
    }// end removeEncryptedHeader

    
    /**
     * Return all headers stored in this message; including the non-encrypted
     * base case of all headers.
     * Will automatically decrypt any encrypted headers (those tagged with
     * EncryptedPrefix) in this message.
     *
     * @exception MessagingException if unable to read the headers
     * @exception InvalidKeyException if there was a problem reading the
     * current cipher key.
     */
    public Iterator getEncryptedAllHeaders()
            throws MessagingException, InvalidKeyException { 
        Enumeration headers = getAllHeaders();
        if (headers == null)
            return null;
        
        ArrayList encryptedList = new ArrayList();

        while (headers.hasMoreElements()) {
            Header h = (Header)headers.nextElement();
            String name = h.getName();

            if (name.startsWith(EncryptedPrefix)) {
                // The version header has the prefix too but holds plain text, so it must be
                // skipped before decrypting.
                if (name.equals(EncryptedVersionHeader))
                    // skip over the "version" header 
                    continue;
                
                // make sure the text is encrypted w/ the same version number
                // as the software knows about
                if (getEncryptedVersion() != nEncryptingVersion) {
                    throw new InvalidKeyException(VersionMismatch);
                }
                    
                // For example, "X-PcsEncrypt-Subject" becomes "Subject".
                name = name.substring(EncryptedPrefix.length());    
                String sValue = Rijndael_Algorithm.decryptString(h.getValue());
                h = new Header(name, sValue);
            }
            encryptedList.add(h);
        }
        return encryptedList.iterator();
    }// end getEncryptedAllHeaders

    
    /**
     * Return headers from the encrypted and/or token headerList that 
     * match the given name.
     * Will automatically decrypt any matching headers tagged with EncryptedPrefix
     * in this message.
     *
     * @param name - base token matching name.
     * @exception MessagingException if unable to read the headers
     * @exception InvalidKeyException if there was a problem reading the
     * current cipher key.
     */
    public String[] getEncryptedHeader(String name)
            throws MessagingException, InvalidKeyException { 
        if (name == null || name.length() == 0)
            return null;
        
        ArrayList encryptedList = new ArrayList();

        // gets headers whose name is "X-PcsEncrypt-" + name
        String value[] = getHeader(EncryptedPrefix + name);
        
        if (value != null) {
            // make sure the text is encrypted w/ the same version number
            // as the software knows about
            if (getEncryptedVersion() != nEncryptingVersion) {
                // Thrown only when at least one prefixed header exists; plain headers alone never
                // trigger it.
                throw new InvalidKeyException(VersionMismatch);
            }

            for (int counter=0; counter<value.length; counter++) {
                String sVal = Rijndael_Algorithm.decryptString(value[counter]);
                encryptedList.add(sVal);
            }
        }
        
        // call base method to get list of non-encrypted headers and encrypted (or not)
        // headers not stored in %X-PcsEncrypt- versions
        value = getHeader(name);

        if (value != null) {
            for (int counter=0; counter<value.length; counter++) {
                encryptedList.add(value[counter]);
            }
        }

        // Returns null rather than an empty array when nothing matched.
        if (encryptedList.size() == 0)
            return null;
        
        return (String[])encryptedList.toArray(new String[encryptedList.size()]);
    }// end getEncryptedHeader


    /**
     * Sets the message text contents, encrypted and prefixed with EncryptedPrefix.
     * @param text The text contents to set.
     * @exception MessagingException if unable to set the text contents
     * @exception InvalidKeyException if there was a problem reading the
     * current cipher key.
     */
    public void setEncryptedText(String text)
           throws MessagingException, InvalidKeyException { 
        // Empty text is not encrypted and does not mark the message as encrypted.
        if (text != null && text.length() > 0) {
            // The prefix goes before the ciphertext so readers can tell encrypted bodies from
            // plain ones.
            setText(EncryptedPrefix + 
                          Rijndael_Algorithm.encryptString(text));
            setEncryptedVersion();
        }
    }// end setEncryptedText

        
    /**
     * Removes the EncryptedPrefix tag from the front of the
     * message text if available and decrypts the rest.
     * @exception MessagingException, IOException, InvalidKeyException
     */
    //
    // Encapsulate the call to getContent() to:
    // o Only decrypt String content tagged with EncryptedPrefix
    // o Refuse to decipher anything whose version number header differs
    //   from the current key version
    // o if encrypted, remove the EncryptedPrefix tag and return decrypted 
    //   contents
    // o Only supports decryption of a single content, not multipart
    public Object getEncryptedContent()
           throws IOException, MessagingException, InvalidKeyException 
    { 
        Object contents = getContent();
        // Multipart or unprefixed content is returned unchanged without any version check.
        if (contents instanceof String &&
           ((String)contents).startsWith(EncryptedPrefix)) 
        {
            // make sure the text is encrypted w/ the same version number
            // as the software knows about
            if (getEncryptedVersion() != nEncryptingVersion) {
                throw new InvalidKeyException(VersionMismatch);
            }
            
            String sTemp = ((String)contents).substring(EncryptedPrefix.length());
            contents = Rijndael_Algorithm.decryptString(sTemp);
        }
        
        return contents;
    }// end getEncryptedContent

    
    // Return this message's encrypted version number.
    // Will only read the version number from the message's headers once
    // return the #, or -1 if it can't find one
    private int getEncryptedVersion() throws MessagingException {
        // A negative value is re-read on every call, so a missing or unparsable header is looked
        // up each time.
        if (nMailEncryptVersion < 0) {
            String sVersions[] = getHeader(EncryptedVersionHeader);
            
            if (sVersions != null && sVersions.length > 0) {
                try {
                    nMailEncryptVersion = Integer.parseInt(sVersions[0]);
                }
                catch (Exception oX) {
                }
            }
        }
        
        return nMailEncryptVersion;
    }
    
    // set the encrypted version in this message. This method will only
    // 'flag' this message as encrypted and set the version number once
    private void setEncryptedVersion() throws MessagingException {
        // based on flag indicating version number has been set for this message
        if (!bEncryptionFlagged) {
            // Uses the static key version at the time of the first encrypted field, e.g. "3" for
            // key version 3.
            setHeader(EncryptedVersionHeader, "" + nEncryptingVersion);
            bEncryptionFlagged = true;
        }
    }

    // This is a static method that finds the specified message's 
    // encrypted version number. It does *not* set the message's 
    // encryption flag or version number. 
    // Note: returns -1 if it can't find one
    public static int getEncryptedVersion(MimeMessage msg) throws MessagingException {
        String sVersions[] = msg.getHeader(EncryptedVersionHeader);
        
        if (sVersions != null && sVersions.length > 0) {
            try {
                // Only the first version header counts; an unparsable value gives -1.
                return Integer.parseInt(sVersions[0]);
            }
            catch (Exception oX) {
            }
        }
        
        return -1;
    }
    
    /*
     * given a mimemessage, contents will be decrypted and returned
     * If the same encryption key version as used to encrypt the message is not
     * set in the rijndael properties file, an InvalidKeyException will be thrown.
     */
    public static MimeMessage decryptMessage(MimeMessage msg, Session sess)
            throws InvalidKeyException, MessagingException, IOException 
    {
        // Check the version of the message being decrypted
        int nMsgVersion = PcsMimeMessage.getEncryptedVersion(msg);
        
        // Unencrypted messages return the same instance, not a copy.
        if (nMsgVersion < 0)
            // this message is not encrypted
            return msg;

        // get current version of the key from the rijndael properties file
        int nKeyVersion = findEncryptingVersion();
        
        // if the same version encrypted this as in the key file, proceed
        if (nMsgVersion == nKeyVersion && nKeyVersion >= 0) {
            // A plain MimeMessage is built, so the result carries no encryption state.
            MimeMessage result = new MimeMessage(sess);// create a new mimemessage

            Enumeration headers = msg.getAllHeaders();
            if (headers != null) {
                while (headers.hasMoreElements()) {
                    Header h = (Header)headers.nextElement();
                    String name = h.getName();
                    String sValue = h.getValue();
                        
                    if (name.startsWith(PcsMimeMessage.EncryptedPrefix)) {
                        if (name.equals(PcsMimeMessage.EncryptedVersionHeader))
                            // skip over the "version" header 
                            continue;
    
                        name = name.substring(PcsMimeMessage.EncryptedPrefix.length());
                        sValue = Rijndael_Algorithm.decryptString(sValue);
                    }

                    // addHeader keeps duplicates and source order, including Content-Type, so the
                    // rebuilt message keeps the original's MIME headers.
                    result.addHeader(name, sValue);
                }
            }
            
            Object mContents = msg.getContent();

            if (mContents instanceof String) {
                String sText = (String)mContents;
                
                if (sText.startsWith(PcsMimeMessage.EncryptedPrefix)) {
                    sText = sText.substring(PcsMimeMessage.EncryptedPrefix.length());
                    sText = Rijndael_Algorithm.decryptString(sText);
                }

                // setText replaces the content type with text/plain, overriding the copied
                // Content-Type header.
                result.setText(sText);
            }
            else if (mContents instanceof Multipart)
                result.setContent((Multipart)mContents);
            else
                result.setDataHandler(msg.getDataHandler());

            return result;
        }
        else
            throw new InvalidKeyException(VersionMismatch);
    }
            
}// end PcsMimeMessage
