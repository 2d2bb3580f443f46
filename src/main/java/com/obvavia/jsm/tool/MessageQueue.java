package com.obvavia.jsm.tool;

import com.obvavia.jsm.JSMEncoding;

import java.io.UnsupportedEncodingException;

/**
 * Encapsulates a physical message queue for sending operations. Along with
 * the exceptions of the java library, these are thrown,
 * <ul>
 * <li><code>IllegalArgumentException</code> -
 * illegal parameter specified.</li>
 * <li><code>UnsupportedEncodingException</code> -
 * string to byte conversion error.</li>
 * </ul>
 * <p>
 * The MessageQueue class has the following system dependencies :
 * <ul>
 * <li>IBM 400 systems only.</li>
 * <li>The Java Service Manager must be functional.</li>
 * <li>Message text cannot exceed <code>MESSAGE_LENGTH</code> bytes.</li>
 * <li>Object operations must be authorised.</li>
 * </ul>
 */
    public final class MessageQueue {
/**
 * Maximum queue name supported.
 */
   public static final int    QUEUE_LENGTH = 10;
/**
 * Maximum library name supported.
 */
   public static final int    LIBRARY_LENGTH = 10;
/**
 * Maximum message length restriction.
 */
   public static final int    MESSAGE_LENGTH = 6000;
/**
 * Fixed length for queue and library names concatenated.
 */
   public static final int    MESSAGEQUEUE_LENGTH = QUEUE_LENGTH +
                                                    LIBRARY_LENGTH;
/**
 * CCSID of host job.
 */
   private int                m_ccsid = 0;
/**
 * Encoding of host system.
 */
   private String             m_encoding = null;
/**
 * Byte record compounding queue and library.
 */
   private byte[]             m_byteMessageQueue = new byte[0];

  static {
       // Both native methods of this class come from this library, loaded when the class is
       // initialised.
       System.loadLibrary("JSMMSGQ");
    }

  /**
   * Obtain the CCSID of the current job by JNI provider method.
   * 
   * 
   * @return
   *          <code>int</code> bound value of the CCSID.
   */
   private native int getCCSID();

  /**
   * Send message to the specified message queue, encapsulated as reference
   * to byte arrays.
   */
   private native boolean sendMessage(byte[] byteMessageQueue, byte[] byteMessage);

  /**
   * Instantiation of the architecturally defined *SYSOPR queue.
   */
   public final static MessageQueue queueSystemOperator()
                                    throws UnsupportedEncodingException {
      // The special value goes to the single-argument constructor. That constructor places it at
      // the start of the 20-byte record with blanks after it.
      return new MessageQueue("*SYSOPR");
     }

  /**
   * Instantiation of the architecturally defined *ALLACT queue.
   */
   public final static MessageQueue queueActiveUsers()
                                    throws UnsupportedEncodingException {
      return new MessageQueue("*ALLACT");
     }

  /**
   * Instantiation of the architecturally defined *HSTLOG queue.
   */
   public final static MessageQueue queueHistoryLog()
                                    throws UnsupportedEncodingException {
      return new MessageQueue("*HSTLOG");
     }

  /**
   * Instantiation of the queue of the given user profile.
   */
   public final static MessageQueue queueUser(String userProfile)
                                    throws UnsupportedEncodingException,
                                           IllegalArgumentException {
// Usual check for null arguments.
      if (userProfile == null) throw new IllegalArgumentException
                                       ("MessageQueue : user profile " +
                                        "cannot be null");
      // The profile name fills the queue part of the record and "*USER" the library part.
      return new MessageQueue(userProfile, "*USER");
     }

  /**
   * Instantiation of user defined object.
   */
   public final static MessageQueue queueSpecified(String queue, String library)
                                    throws UnsupportedEncodingException,
                                           IllegalArgumentException {
// Usual check for null arguments.
      if (queue == null) throw new IllegalArgumentException
                                       ("MessageQueue : queue " +
                                        "cannot be null");
      // The private constructors call trim() on their arguments directly, so null must be stopped
      // here.
      if (library == null) throw new IllegalArgumentException
                                       ("MessageQueue : library " +
                                        "cannot be null");
      // Names longer than ten bytes are truncated, not rejected. Only the first QUEUE_LENGTH and
      // LIBRARY_LENGTH bytes are copied.
      return new MessageQueue(queue, library);
     }

  /**
   * Private basic instantiation to cope with the pre-defined queues at
   * construction time.
   */
   private MessageQueue (String queue)
                         throws UnsupportedEncodingException {
      String tempQueue;
      byte[] tempBytes;
      // For example, "*SYSOPR" plus 20 blanks is 27 characters. The first 20 bytes copied below
      // give "*SYSOPR" followed by 13 blanks.
      tempQueue = queue.trim().toUpperCase();
// Pad string with blanks to the full queue and library length, working
// with local temps to eliminate original format of parameters.
      tempQueue = tempQueue + "                    ";
// Obtain encoding for string to byte conversion from CCSID of job.
      m_ccsid = getCCSID();
      try {
         m_encoding = JSMEncoding.getEncoding(m_ccsid);
        }
      catch (Exception jsmexc) {
         throw new IllegalArgumentException
                   ("MessageQueue : cannot determine host encoding");
        }
// Convert padded string and take the fixed length record from it.
      tempBytes = tempQueue.getBytes(m_encoding);
      // In a single-byte encoding the 20 appended blanks alone reach MESSAGEQUEUE_LENGTH. This
      // test keeps the copy loop from reading past the converted bytes.
      if (tempBytes.length < MESSAGEQUEUE_LENGTH) throw new
                                                      IllegalArgumentException
                                                      ("MessageQueue : queue " +
                                                       "parameter cannot be padded to " +
                                                       MESSAGEQUEUE_LENGTH +
                                                       " bytes");
      // The record is always exactly 20 bytes whatever the name length; anything past byte 20 is
      // dropped.
      m_byteMessageQueue = new byte[MESSAGEQUEUE_LENGTH];
      for (int loopIndex = 0; loopIndex < MESSAGEQUEUE_LENGTH; loopIndex++) {
         m_byteMessageQueue[loopIndex] = tempBytes[loopIndex];
        }
     }

  /**
   * Private instantiation of a queue in the given library.
   */
   private MessageQueue (String queue, String library)
                         throws UnsupportedEncodingException {
      String tempQueue, tempLibrary;
      byte[] tempBytesQueue, tempBytesLibrary;
      tempQueue = queue.trim().toUpperCase();
      tempLibrary = library.trim().toUpperCase();
// Pad strings with blanks to the queue and library lengths, working
// with local temps to eliminate original format of parameters.
      tempQueue = tempQueue + "          ";
      // Each part gets 10 blanks, enough to fill its fixed field even when the trimmed name is
      // empty.
      tempLibrary = tempLibrary + "          ";
// Obtain encoding for string to byte conversion from CCSID of job.
      m_ccsid = getCCSID();
      try {
         m_encoding = JSMEncoding.getEncoding(m_ccsid);
        }
      catch (Exception jsmexc) {
         throw new IllegalArgumentException
                   ("MessageQueue : cannot determine host encoding");
        }
// Convert padded queue and library and build the fixed length record
// from both.
      tempBytesQueue = tempQueue.getBytes(m_encoding);
      tempBytesLibrary = tempLibrary.getBytes(m_encoding);
      // Both parts are checked before the record is built, so neither copy loop can read past its
      // array.
      if (tempBytesQueue.length < QUEUE_LENGTH) throw new
                                                      IllegalArgumentException
                                                      ("MessageQueue : queue " +
                                                       "parameter cannot be padded to " +
                                                       QUEUE_LENGTH +
                                                       " bytes");
      if (tempBytesLibrary.length < LIBRARY_LENGTH) throw new
                                                      IllegalArgumentException
                                                      ("MessageQueue : library " +
                                                       "parameter cannot be padded to " +
                                                       LIBRARY_LENGTH +
                                                       " bytes");
      // Bytes 0-9 hold the queue and bytes 10-19 the library. For example, "QSYSOPR" and "QSYS"
      // give "QSYSOPR   QSYS      ".
      m_byteMessageQueue = new byte[MESSAGEQUEUE_LENGTH];
      for (int loopIndex = 0; loopIndex < QUEUE_LENGTH; loopIndex++) {
         m_byteMessageQueue[loopIndex] = tempBytesQueue[loopIndex];
        }
      for (int loopIndex = 0; loopIndex < LIBRARY_LENGTH; loopIndex++) {
         m_byteMessageQueue[loopIndex + QUEUE_LENGTH] = tempBytesLibrary[loopIndex];
        }
     }

  /**
   * Obtain the determined character encoding.
   * @return
   *          <code>String</code> encoding of message queue data.
   */
   public final String getEncoding() {
      return m_encoding;
     }

  /**
   * Write message to specified queue without reply.
   * @param message
   *        String containing message to write onto queue.
   * @return
   *        <code>true</code> if successful otherwise <code>false</code>.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean send(String message)
                        throws UnsupportedEncodingException,
                               IllegalArgumentException {
      // The limit is on converted bytes, not characters.
      byte[] byteMessage = message.getBytes(m_encoding);
// Check the length of the message is within the acceptable range
// before passing message onto physical queue.
      if (byteMessage.length > MESSAGE_LENGTH) throw
            new IllegalArgumentException
                   ("MessageQueue : message parameter " +
                    "exceeds size of valid message text");
      // The native send receives the fixed 20-byte record rather than separate names.
      return sendMessage(m_byteMessageQueue, byteMessage);
     }
    }
