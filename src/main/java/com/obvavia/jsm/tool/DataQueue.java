package com.obvavia.jsm.tool;

import com.obvavia.jsm.JSMEncoding;

import java.io.UnsupportedEncodingException;

/**
 * Encapsulates an IBM 400 data queue, permitting access from within a
 * program through the Java Service Manager (JSM).
 * <p>
 * The DataQueue class has the following system dependencies :
 * <ul>
 * <li>IBM 400 systems only.</li>
 * <li>The Java Service Manager must be functional.</li>
 * <li>The data queue MUST BE PHYSICALLY PRESENT ON THE IBM 400 prior
 * to instantiation of this class.</li>
 * <li>The data queue key length cannot exceed <code>KEY_LENGTH</code>
 * and the message length cannot exceed <code>MESSAGE_LENGTH</code>.</li>
 * <li>Object operations must be authorised.</li>
 * </ul>
 */
    public final class DataQueue {
/**
 * Maximum key length supported by queue.
 */
   public static final int    KEY_LENGTH = 256;
/**
 * Maximum queue name supported.
 */
   public static final int    QUEUE_LENGTH = 10;
/**
 * Maximum library name supported.
 */
   public static final int    LIBRARY_LENGTH = 10;
/**
 * Maximum authority support.
 */
   public static final int    AUTHORITY_LENGTH = 10;
/**
 * Maximum message length supported by queue.
 */
   public static final int    MESSAGE_LENGTH = 64512;
/**
 * Empty string returned by a successful authority check.
 */
   private static final String EMPTY_STRING = "";

/**
 * CCSID of host job.
 */
   private int                m_ccsid = 0;
/**
 * Maximum key length for data queue.
 */
   private int                m_keyLength = 0;
/**
 * Maximum message length for data queue.
 */
   private int                m_messageLength = 0;
/**
 * Encoding of host system.
 */
   private String             m_encoding = null;
/**
 * Byte queue name.
 */
   private byte[]             m_byteQueue = new byte[0];
/**
 * Byte library name.
 */
   private byte[]             m_byteLibrary = new byte[0];

  static {
       // The native methods of this class are bound from this library when the class is
       // initialised, so the class cannot be used at all where the library does not load.
       System.loadLibrary("JSMDTAQ");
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
   * Native check implementation, performed in native driver against specified library, queue
   * and authority, encapsulated as byte arrays.
   */
   private native byte[] checkObject(byte[] library, byte[] queue, byte[] authorityHost);

  /**
   * Obtain data queue key length for specified library and object, encapsulated as byte array.
   */
   private native int getKeyLength(byte[] library, byte[] queue);

  /**
   * Obtain data queue message length for specified library and object, encapsulated as byte array.
   */
   private native int getMessageLength(byte[] library, byte[] queue);

  /**
   *  Clear the specified data queue, encapsulated as reference to byte arrays.
   */
   private native boolean clearQueue(byte[] byteLibrary, byte[] byteQueue);

  /**
   * Clear the specified data queue against key, encapsulated as reference to byte arrays.
   */
   private native boolean clearQueueKey(byte[] byteLibrary, byte[] byteQueue, byte[] byteKey);

  /**
   * Send message to the specified data queue, encapsulated as reference to byte arrays.
   */
   private native boolean sendQueue(byte[] byteLibrary, byte[] byteQueue, byte[] byteMessage);

  /**
   * Send message to the specified data queue against key, encapsulated as reference to byte arrays.
   */
   private native boolean sendQueueKey(byte[] byteLibrary, byte[] byteQueue, byte[] byteMessage, byte[] byteKey);

  /**
   * Receive message from the specified data queue, encapsulated as reference to byte arrays.
   */
   private native byte[] receiveQueue(byte[] byteLibrary, byte[] byteQueue, int waitSeconds);

  /**
   * Receive message from the specified data queue against key, encapsulated as reference to byte arrays.
   */
   private native byte[] receiveQueueKey(byte[] byteLibrary, byte[] byteQueue, byte[] byteKey, int waitSeconds);

  /**
   * Instantiate an object representation of a physical data queue after
   * checking the queue meets the requirements specified in the description
   * of the class.
   * <i>(Useful constants are through the class)</i>
   * @param library
   *        String containing data queue library.
   * @param queue
   *        String containing data queue.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public DataQueue (String library, String queue)
                     throws UnsupportedEncodingException,
                            IllegalArgumentException {
      // Order matters below: the encoding is needed before any name is converted, and both byte
      // names must be set before check() and the length queries, which pass them to native code.
      String tempLibrary, tempQueue, checkResult;
// Usual check for null arguments.
      if (library == null) throw new IllegalArgumentException
                                   ("DataQueue : library parameter " +
                                    "cannot be null");
      // Both names are trimmed and upper-cased further down, so null has to be stopped before
      // those calls.
      if (queue == null) throw new IllegalArgumentException
                                   ("DataQueue : queue parameter " +
                                    "cannot be null");
// Obtain encoding for string to byte conversion from CCSID of job.
      m_ccsid = getCCSID();
      try {
         // Every later string-to-byte conversion, and every string built from queue data, uses
         // this encoding. A CCSID with no known encoding therefore stops construction instead of
         // leaving the encoding null.
         m_encoding = JSMEncoding.getEncoding(m_ccsid);
        }
      catch (Exception jsmexc) {
         // Any failure of the lookup becomes IllegalArgumentException, and the original exception
         // is not kept.
         throw new IllegalArgumentException
                   ("DataQueue : cannot determine host encoding");
        }
// Work with local temps to eliminate original formatting in parameter.
      tempQueue = queue.trim().toUpperCase();
      // Trimming and upper-casing mean " qgpl " and "QGPL" produce the same bytes.
      tempLibrary = library.trim().toUpperCase();
// Construct and validate byte arrays for host use.
      m_byteQueue = tempQueue.getBytes(m_encoding);
      // The limits below apply to the encoded byte count, not to the character count.
      m_byteLibrary = tempLibrary.getBytes(m_encoding);
      // A name that is blank after trimming encodes to zero bytes. It is rejected here too, under
      // the same message as an over-long name.
      if (m_byteLibrary.length > 0 &&
          m_byteLibrary.length <= LIBRARY_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("DataQueue : library parameter " +
                        "exceeds valid library length");
      if (m_byteQueue.length > 0 &&
          m_byteQueue.length <= QUEUE_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("DataQueue : queue parameter " +
                        "exceeds valid queue length");
// Check authority at construction time.
      checkResult = check();
      // check() with no argument tests *USE. Only an empty result lets construction go on; any
      // other text is carried into the exception message.
      if (checkResult.equals(EMPTY_STRING)) {
         }
      else throw new IllegalArgumentException
                       ("DataQueue : object authority " +
                        "check failure : " + checkResult);
// Finalise primary integrity requirement for physical queue
// as have length specific information.
      m_keyLength = getKeyLength(m_byteLibrary, m_byteQueue);
      // Lengths are queried only after the queue has passed the authority check. They are kept as
      // the per-instance bounds for every key and message below.
      m_messageLength = getMessageLength(m_byteLibrary, m_byteQueue);
      // Queues larger than the class limits are refused here, so the per-call checks never allow
      // more than KEY_LENGTH or MESSAGE_LENGTH bytes.
      if (m_keyLength > KEY_LENGTH) throw new IllegalArgumentException
                                           ("DataQueue : key length " +
                                            "exceeds supported key size");
      if (m_messageLength > MESSAGE_LENGTH) throw new IllegalArgumentException
                                                   ("DataQueue : message length " +
                                                    "exceeds supported message size");
     }

  /**
   * Check the data queue is accessible with *USE authority.
   * <i>(Useful constants are through the class)</i>
   * @return
   *        <code>String</code> empty if authorised, otherwise the failure text.
   */
   public final String check()
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // The constructor relies on this form for its authority test.
      return check("*USE");
     }
  /**
   * Check the data queue is accessible with the specified authority.
   * <i>(Useful constants are through the class)</i>
   * @param authority
   *        String containing authority operation.
   * @return
   *        <code>String</code> empty if authorised, otherwise the failure text.
   */
   public final String check(String authority)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      String thisReturn;
      byte[] byteAuthority;
// Basic check for null argument.
      if (authority == null) throw new IllegalArgumentException
                                       ("DataQueue : authority parameter is null");
      // Authority is trimmed and upper-cased, so "*use" checks the same as "*USE". The 10-byte
      // limit applies after that.
      byteAuthority = authority.trim().toUpperCase().getBytes(m_encoding);
      if (byteAuthority.length >= 0 &&
          byteAuthority.length <= AUTHORITY_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("DataQueue : authority parameter " +
                        "exceeds valid authority length");
// Perform the check against the requested authority, returning
// the result as string.
      byteAuthority = checkObject(m_byteLibrary, m_byteQueue, byteAuthority);
      // A null from the native check is an error, distinct from an empty result.
      if (byteAuthority == null) throw new IllegalArgumentException
                                       ("DataQueue : cannot determine object authority");
      else {
         // trim() removes blanks and control characters at both ends, so a blank-filled result
         // becomes the empty string that the constructor accepts.
         thisReturn = new String(byteAuthority, m_encoding).trim().toUpperCase();
        }
      return thisReturn;
     }

  /**
   * Obtain the determined character encoding.
   * @return
   *          <code>String</code> encoding of data queue data.
   */
   public final String getEncoding() {
      return m_encoding;
     }

  /**
   * Obtain the maximum key size for the data queue.
   * @return
   *          <code>int</code> key length for data queue.
   */
   public final int getKeyLength() {
      return m_keyLength;
     }

  /**
   * Obtain the maximum message size for the data queue.
   * @return
   *          <code>int</code> message length for data queue.
   */
   public final int getMessageLength() {
      return m_messageLength;
     }

  /**
   *  Clear the data queue.
   */
   public final boolean clear() {
      // No argument checks are made; the outcome of the native clear is returned as is.
      return clearQueue(m_byteLibrary, m_byteQueue);
     }

  /**
   * Clear the data queue against given key.
   * @param key
   *        String containing key to clear against.
   * @return
   *        <code>true</code> if successful otherwise <code>false</code>!
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean clear(String key)
                        throws UnsupportedEncodingException,
                               IllegalArgumentException {
      // Unlike the names, the key is neither trimmed nor upper-cased before conversion. A queue
      // reporting a key length of 0 rejects every non-empty key at the check below.
      byte[] byteKey = key.getBytes(m_encoding);
// Check the key is of appropriate length prior to submission.
      if (byteKey.length > m_keyLength) throw new IllegalArgumentException
                                               ("DataQueue : key parameter " +
                                                "exceeds size of data queue key");
      return clearQueueKey(m_byteLibrary, m_byteQueue, byteKey);
     }

  /**
   * Write message to specified data queue.
   * @param message
   *        String containing message to write onto queue.
   * @return
   *        <code>true</code> if successful otherwise <code>false</code>!
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean write(String message)
                        throws UnsupportedEncodingException,
                               IllegalArgumentException {
      // Bytes are counted after conversion, so in a multi-byte encoding a message with fewer
      // characters than m_messageLength can still be rejected.
      byte[] byteMessage = message.getBytes(m_encoding);
// Check the message is of appropriate length prior to submission.
      if (byteMessage.length > m_messageLength) throw
            new IllegalArgumentException
                   ("DataQueue : message parameter " +
                    "exceeds size of data queue message");
      return sendQueue(m_byteLibrary, m_byteQueue, byteMessage);
     }

  /**
   * Write message to specified data queue.
   * @param message
   *        byte[] containing message to write onto queue.
   * @return
   *        <code>true</code> if successful otherwise <code>false</code>!
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean write(byte[] message)
                        throws UnsupportedEncodingException,
                               IllegalArgumentException {
      // These bytes are sent as given, with no encoding step; only their length is checked.
      if (message.length > m_messageLength) throw
            new IllegalArgumentException
                   ("DataQueue : message parameter " +
                    "exceeds size of data queue message");
      return sendQueue(m_byteLibrary, m_byteQueue, message);
     }

  /**
   * Write message to specified data queue against given key.
   * @param key
   *        String containing key to write against.
   * @param message
   *        String containing message to write onto queue.
   * @return
   *        <code>true</code> if successful otherwise <code>false</code>!
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean write(String key, String message)
                        throws UnsupportedEncodingException,
                               IllegalArgumentException {
      // Neither key nor message is trimmed or upper-cased.
      byte[] byteKey = key.getBytes(m_encoding);
      byte[] byteMessage = message.getBytes(m_encoding);
// Check the key and message are of appropriate length prior to submission.
      if (byteKey.length > m_keyLength) throw new IllegalArgumentException
                                               ("DataQueue : key parameter " +
                                                "exceeds size of data queue key");
      if (byteMessage.length > m_messageLength) throw new IllegalArgumentException
                                                       ("DataQueue : message parameter " +
                                                        "exceeds size of data queue message");
      // The native call takes the message before the key, the reverse of this method's parameter
      // order.
      return sendQueueKey(m_byteLibrary, m_byteQueue, byteMessage, byteKey);
     }

  /**
   * Write message to specified data queue against given key.
   * @param key
   *        String containing key to write against.
   * @param message
   *        byte[] containing message to write onto queue.
   * @return
   *        <code>true</code> if successful otherwise <code>false</code>!
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean write(String key, byte[] message)
                        throws UnsupportedEncodingException,
                               IllegalArgumentException {
      // The key is converted with the job encoding, while the message bytes go through unchanged.
      byte[] byteKey = key.getBytes(m_encoding);
// Check the key and message are of appropriate length prior to submission.
      if (byteKey.length > m_keyLength) throw new IllegalArgumentException
                                               ("DataQueue : key parameter " +
                                                "exceeds size of data queue key");
      if (message.length > m_messageLength) throw new IllegalArgumentException
                                                   ("DataQueue : message parameter " +
                                                    "exceeds size of data queue message");
      // Same native argument order as above: message first, then key.
      return sendQueueKey(m_byteLibrary, m_byteQueue, message, byteKey);
     }

  /**
   * Read message from specified data queue.
   * @param waitSeconds
   *        <code>int</code> containing the wait time in seconds.
   * @return
   *        <code>byte[]</code> containing specified message.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final byte[] read(int waitSeconds)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
// Check wait time should be zero, a positive number or -1 for indefinite.
      if (waitSeconds < -1) throw new IllegalArgumentException
                                     ("DataQueue : illegal wait time parameter");
      // readString passes a null result from here on as null.
      return receiveQueue(m_byteLibrary, m_byteQueue, waitSeconds);
     }

  /**
   * Read String from specified data queue.
   * @param waitSeconds
   *        <code>int</code> containing the wait time in seconds.
   * @return
   *        <code>String</code> containing specified message.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final String readString(int waitSeconds)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      byte[] tempRead = read(waitSeconds);
      // Null is passed through rather than turned into an empty string.
      if (tempRead == null) {
         return null;
        }
       else {
         // Decoded with the job encoding and not trimmed, so trailing blanks in the message stay
         // in the string.
         return new String(tempRead, m_encoding);
        }
     }

  /**
   * Read message from specified data queue against given key read.
   * @param key
   *        String containing key to read against.
   * @param waitSeconds
   *        <code>int</code> containing the wait time in seconds.
   * @return
   *        <code>byte[]</code> containing specified message.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final byte[] read(String key, int waitSeconds)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // The key is checked before the wait time, so an over-long key is reported even when the
      // wait time is also invalid.
      byte[] byteKey = key.getBytes(m_encoding);
// Check the key is of appropriate length prior to submission.
      if (byteKey.length > m_keyLength) throw new IllegalArgumentException
                                               ("DataQueue : key parameter " +
                                                "exceeds size of data queue key");
// Check wait time should be zero, a positive number or -1 for indefinite.
      if (waitSeconds < -1) throw new IllegalArgumentException
                                     ("DataQueue : illegal wait time parameter");
      // Here the native order is key then wait, matching this method.
      return receiveQueueKey(m_byteLibrary, m_byteQueue, byteKey, waitSeconds);
     }

  /**
   * Read message from specified data queue against given key read.
   * @param key
   *        String containing key to read against.
   * @param waitSeconds
   *        <code>int</code> containing the wait time in seconds.
   * @return
   *        <code>String</code> containing specified message.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final String readString(String key, int waitSeconds)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      byte[] tempRead = read(key, waitSeconds);
      // Null is passed through unchanged, as in readString(int).
      if (tempRead == null) {
         return null;
        }
       else {
         return new String(tempRead, m_encoding);
        }
     }
    }
