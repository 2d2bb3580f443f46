package com.obvavia.jsm.tool;

import com.obvavia.jsm.JSMEncoding;

import java.io.UnsupportedEncodingException;

/**
 * Encapsulates an IBM 400 user space, permitting direct access from
 * within a program through the Java Service Manager (JSM).
 * <p>
 * The UserSpace class has the following system dependencies :
 * <ul>
 * <li>IBM 400 systems only.</li>
 * <li>The Java Service Manager must be functional.</li>
 * <li>The user space must exist, or be created with <code>create</code>,
 * before it is read or written.</li>
 * <li>Object operations must be authorised.</li>
 * </ul><p>
 * Positions count from 1, the start of the user space.
 */
   public final class UserSpace {
/**
 * Minimum size of user space supported.
 */
   public static final int              MIN_LENGTH = 1;
/**
 * Maximum size of user space supported.
 */
   public static final int              MAX_LENGTH = 16776704;
/**
 * Default user space size used when none is stated on creation.
 */
   public static final int              DEFAULT_SIZE = 8192;
/**
 * Maximum user space name supported.
 */
   public static final int              NAME_LENGTH = 10;
/**
 * Maximum library name supported.
 */
   public static final int              LIBRARY_LENGTH = 10;
/**
 * Maximum authority support.
 */
   public static final int              AUTHORITY_LENGTH = 10;
/**
 * Maximum description length supported.
 */
   public static final int              DESCRIPTION_LENGTH = 50;
/**
 * Default authority on creation.
 */
   public static final String          DEFAULT_AUTHORITY = "*CHANGE";
/**
 * Default description on creation.
 */
   public static final String          DEFAULT_DESCRIPTION =
                                           "Created by Java Service Manager (JSM)";
/**
 * Reference to object authorities.
 */
   public static final String           AUTHORITY_ALL = "*ALL";
/**
 * Reference to object authorities.
 */
   public static final String           AUTHORITY_USE = "*USE";
/**
 * Reference to object authorities.
 */
   public static final String           AUTHORITY_EXCLUDE = "*EXCLUDE";
/**
 * Reference to object authorities.
 */
   public static final String           AUTHORITY_CHANGE = "*CHANGE";
/**
 * Reference to object authorities.
 */
   public static final String           AUTHORITY_LIBCRTAUT = "*LIBCRTAUT";

/**
 * CCSID of host job.
 */
   private int                          m_ccsid = 0;
/**
 * Encoding of host system.
 */
   private String                       m_encoding = null;
/**
 * Byte user space name.
 */
   private byte[]                       m_byteName = new byte[0];
/**
 * Byte library name.
 */
   private byte[]                       m_byteLibrary = new byte[0];

  static {
         // The native methods of this class are bound from this library when the class is
         // initialised.
         System.loadLibrary("JSMUSRSPCE");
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
   * Native check implementation, performed in native driver against specified
   * library, user space and authority, encapsulated as byte arrays.
   */
   private native byte[] checkObject(byte[] byteLibrary, byte[] byteName, byte[] byteAuthorityHost);

  /**
   * Create the specified user space, encapsulated as reference to byte arrays.
   */
   private native boolean createSpace(byte[] byteLibrary, byte[] byteName,
                                      int initialSize, byte[] byteAuthority,
                                      byte[] byteDescription);

  /**
   * Delete the specified user space, encapsulated as reference to byte arrays.
   */
   private native boolean deleteSpace(byte[] byteLibrary, byte[] byteName);

  /**
   * Write data to the specified user space at the start position.
   */
   private native boolean writeSpace(byte[] byteLibrary, byte[] byteName,
                                     int startPosition, byte[] byteWrite);

  /**
   * Read data from the specified user space at the start position.
   */
   private native byte[] readSpace(byte[] byteLibrary, byte[] byteName,
                                   int startPosition, int readLength);

  /**
   * Instantiate an object representation of a user space after
   * checking the library and name are valid.
   * <i>(Useful constants are through the class)</i>
   * @param library
   *        String containing user space library.
   * @param name
   *        String containing user space.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public UserSpace(String library, String name)
                   throws UnsupportedEncodingException,
                          IllegalArgumentException {
      // Unlike DataQueue, no host check is made here. An instance can therefore be built for a
      // space that does not exist yet and then passed to create().
      String tempName, tempLibrary;
// Usual check for null arguments.
      if (library == null) throw new IllegalArgumentException
                                   ("UserSpace : library parameter " +
                                    "cannot be null");
      if (name == null) throw new IllegalArgumentException
                                   ("UserSpace : name parameter " +
                                    "cannot be null");
// Obtain encoding for string to byte conversion from CCSID of job.
      m_ccsid = getCCSID();
      try {
         // All later conversions use this encoding, so construction stops if none can be found for
         // the job CCSID.
         m_encoding = JSMEncoding.getEncoding(m_ccsid);
        }
      catch (Exception jsmexc) {
         throw new IllegalArgumentException
                   ("UserSpace : cannot determine host encoding");
        }
// Work with local temps to eliminate original formatting in parameter.
      tempName = name.trim().toUpperCase();
      // Names are trimmed and upper-cased, and the limits below apply to their encoded bytes.
      tempLibrary = library.trim().toUpperCase();
// Construct and validate byte arrays for host use.
      m_byteName = tempName.getBytes(m_encoding);
      m_byteLibrary = tempLibrary.getBytes(m_encoding);
      // Blank names encode to zero bytes and are rejected with the same message as over-long ones.
      if (m_byteLibrary.length > 0 &&
          m_byteLibrary.length <= LIBRARY_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : library parameter " +
                        "exceeds valid library length");
      if (m_byteName.length > 0 &&
          m_byteName.length <= NAME_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : name parameter " +
                        "exceeds valid name length");
     }

  /**
   * Obtain the determined character encoding.
   * @return
   *          <code>String</code> encoding of user space data.
   */
   public final String getEncoding() {
      return m_encoding;
     }

  /**
   * Check the user space is accessible with *USE authority.
   * @return
   *        <code>String</code> result of the authority check.
   */
   public final String check()
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // Nothing else in this class calls check(), so create, read, write and delete run without a
      // prior authority test.
      return check(AUTHORITY_USE);
     }
  /**
   * Check the user space is accessible with the specified authority.
   * <i>(Useful constants are through the class)</i>
   * @param authority
   *        String containing authority operation.
   * @return
   *        <code>String</code> result of the authority check.
   */
   public final String check(String authority)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      String thisReturn;
      byte[] byteAuthority;
// Basic check for null argument.
      if (authority == null) throw new IllegalArgumentException
                                       ("UserSpace : authority parameter is null");
      // Authority is trimmed and upper-cased before the 10-byte limit is applied.
      byteAuthority = authority.trim().toUpperCase().getBytes(m_encoding);
      if (byteAuthority.length >= 0 &&
          byteAuthority.length <= AUTHORITY_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : authority parameter " +
                        "exceeds valid authority length");
// Perform the check against the requested authority, returning
// the result as string.
      byteAuthority = checkObject(m_byteLibrary, m_byteName, byteAuthority);
      // A null result is reported as an exception. Any other result is returned trimmed and
      // upper-cased.
      if (byteAuthority == null) throw new IllegalArgumentException
                                       ("UserSpace : cannot determine object authority");
      else {
         thisReturn = new String(byteAuthority, m_encoding).trim().toUpperCase();
        }
      return thisReturn;
     }

  /**
   * Instantiate the object on to the host system at default size.
   * <i>(Useful constants are through the class)</i>
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean create()
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // The defaults are 8192 bytes, *CHANGE authority and the default description. That
      // description is 37 characters, within DESCRIPTION_LENGTH (50).
      return create(DEFAULT_SIZE, DEFAULT_AUTHORITY, DEFAULT_DESCRIPTION);
     }

  /**
   * Instantiate the object on to the host system at specified size.
   * <i>(Useful constants are through the class)</i>
   * @param length
   *        <code>int</code> size of initial object.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean create(int length)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      return create(length, DEFAULT_AUTHORITY, DEFAULT_DESCRIPTION);
     }

  /**
   * Instantiate the object on to the host system at specified size using
   * specified description.
   * <i>(Useful constants are through the class)</i>
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean create(int length, String description)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      return create(length, DEFAULT_AUTHORITY, description);
     }

  /**
   * Instantiate the object on to the host system at specified size using
   * specified authority and description.
   * <i>(Useful constants are through the class)</i>
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean create(int length, String authority, String description)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      byte[] byteAuthority;
      byte[] byteDescription;
      String tempAuthority;
      String tempDescription;
// Usual check for null arguments.
      if (authority == null) throw new IllegalArgumentException
                                       ("UserSpace : authority parameter " +
                                        "cannot be null");
      // Only null is refused; a description that is empty after trimming is accepted.
      if (description == null) throw new IllegalArgumentException
                                        ("UserSpace : description parameter " +
                                         "cannot be null");
// Check the length is within the supported user space size.
      if (length >= MIN_LENGTH &&
          length <= MAX_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : invalid initial size value");
// Work with local temps to eliminate original formatting in parameter.
      tempAuthority = authority.trim().toUpperCase();
      // The description keeps its case, while the authority is upper-cased, so "*change" is
      // accepted.
      tempDescription = description.trim();
// Only the listed object authorities are accepted.
      if (tempAuthority.equals(AUTHORITY_CHANGE) ||
          tempAuthority.equals(AUTHORITY_ALL) ||
          tempAuthority.equals(AUTHORITY_EXCLUDE) ||
          tempAuthority.equals(AUTHORITY_USE) ||
          tempAuthority.equals(AUTHORITY_LIBCRTAUT)) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : invalid authority value");
// Construct and validate byte arrays for host use.
      byteAuthority = tempAuthority.getBytes(m_encoding);
      // *LIBCRTAUT, the longest accepted authority, is exactly AUTHORITY_LENGTH (10) characters.
      byteDescription = tempDescription.getBytes(m_encoding);
      if (byteAuthority.length > 0 &&
          byteAuthority.length <= AUTHORITY_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : authority parameter " +
                        "exceeds valid authority length");
      // A zero-byte description passes this check.
      if (byteDescription.length >= 0 &&
          byteDescription.length <= DESCRIPTION_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : description parameter " +
                        "exceeds valid description length");
// Construct the object and return the result to the caller.
      return createSpace(m_byteLibrary, m_byteName, length,
                         byteAuthority, byteDescription);
     }

  /**
   * Delete the user space from the host system.
   */
   public final boolean delete() {
      // The outcome of the native delete is returned as is; no existence or authority check is
      // made first.
      return deleteSpace(m_byteLibrary, m_byteName);
     }

  /**
   * Write the data to the start of the user space.
   * <i>(Useful constants are through the class)</i>
   * @param data
   *        String containing data to write onto user space.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean write(String data)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // Positions count from 1, so MIN_LENGTH here means the first byte of the space.
      return write(MIN_LENGTH, data);
     }

  /**
   * Write the data to the user space at the specified start position.
   * <i>(Useful constants are through the class)</i>
   * @param position
   *        <code>int</code> start position of data.
   * @param data
   *        String containing data to write onto user space.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final boolean write(int position, String data)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // The bound below is MAX_LENGTH, not the size this space was created with. For example,
      // position 16776700 with 10 bytes ends at 16776709, above 16776704, and is refused.
      byte[] byteData = data.getBytes(m_encoding);
// Check range of start position within overall length of user space.
      if (position >= MIN_LENGTH &&
          position <= MAX_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : invalid start position value");
// Check data can be entirely included within the overall length of user space.
      if ((position + byteData.length - 1) > MAX_LENGTH) throw new IllegalArgumentException
                                                             ("UserSpace : data parameter " +
                                                              "exceeds size of user space");
// Perform write operation in accordance with prior operations and return.
      return writeSpace(m_byteLibrary, m_byteName, position, byteData);
     }

  /**
   * Read the data from start of the user space with specified read length.
   * <i>(Useful constants are through the class)</i>
   * @param length
   *        <code>int</code> length of data to read.
   * @return
   *        <code>byte[]</code> containing user space data.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final byte[] read(int length)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // Reading from MIN_LENGTH means reading from the first byte of the space.
      return read(MIN_LENGTH, length);
     }

  /**
   * Read the data from start of the user space with specified read length
   * as a string.
   * <i>(Useful constants are through the class)</i>
   * 
   * @see #read(int, int)
   * @param length
   *        <code>int</code> length of data to read.
   * @return
   *        <code>String</code> containing user space data.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final String readString(int length)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // This calls read(int, int) directly with position 1, the same as read(length).
      byte[] tempRead = read(MIN_LENGTH, length);
      // Null from the native read is passed through rather than turned into an empty string.
      if (tempRead == null) {
         return null;
        }
       else {
         // Decoded with the job encoding and not trimmed, so trailing blanks read from the space
         // stay in the string.
         return new String(tempRead, m_encoding);
        }
     }

  /**
   * Read the data from the user space with specified position and read
   * length as a string.
   * <i>(Useful constants are through the class)</i>
   * 
   * @see #read(int, int)
   * @param position
   *        <code>int</code> start position of data.
   * @param length
   *        <code>int</code> length of data to read.
   * @return
   *        <code>String</code> containing user space data.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final String readString(int position, int length)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
      // Range checks happen in read(int, int): the position must be from 1 to MAX_LENGTH, and
      // the last byte read, position + length - 1, must not exceed MAX_LENGTH.
      byte[] tempRead = read(position, length);
      // Null is passed through unchanged, as in readString(int).
      if (tempRead == null) {
         return null;
        }
       else {
         return new String(tempRead, m_encoding);
        }
     }

  /**
   * Read the data from the user space with specified position and
   * read length.
   * <i>(Useful constants are through the class)</i>
   * @param position
   *        <code>int</code> start position of data.
   * @param length
   *        <code>int</code> length of data to read.
   * @return
   *        <code>byte[]</code> containing user space data.
   * @throws IllegalArgumentException
   *         Thrown when one of the illegal arguments is specified
   *         to the defined method.
   * @throws UnsupportedEncodingException
   *         Thrown if one of the string to byte conversions fails
   *         due to an unsupported encoding.
   */
   public final byte[] read(int position, int length)
                       throws UnsupportedEncodingException,
                              IllegalArgumentException {
// Check range of start position within overall length of user space.
      if (position >= MIN_LENGTH &&
          position <= MAX_LENGTH) {
         }
      else throw new IllegalArgumentException
                       ("UserSpace : invalid start position value");
// Check data can be read entirely from the overall length of user space.
      if ((position + length - 1) > MAX_LENGTH) throw new IllegalArgumentException
                                                    ("UserSpace : read length parameter " +
                                                     "exceeds size of user space");
// Perform read operation in accordance with prior operations and return.
      return readSpace(m_byteLibrary, m_byteName, position, length);
     }
    }
