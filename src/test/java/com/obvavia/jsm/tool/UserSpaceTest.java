/*
 * Creates, writes, reads and deletes user spaces in QGPL under target/ibmi-usrspc, checking the
 * backing file directly. The file's size equals the created length, text is stored as Cp037 (CCSID
 * 37) bytes, and positions start at 1. The tests also check reads and writes at and past the end,
 * refused authority and description values, and the last byte of a space of MAX_LENGTH.
 */
package com.obvavia.jsm.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User spaces on the IBM i stand-in (stubs/native), CCSID 37. */
class UserSpaceTest
{
  static final Path HOST = Path.of("target", "ibmi-usrspc");

  static
  {
    System.setProperty("jsm.ibmi", HOST.toString());
  }

  @BeforeAll
  static void host() throws Exception
  {
    Files.createDirectories(HOST.resolve("QGPL"));
    // Spaces left from an earlier run are removed, so each test creates them anew.
    for (String name : new String[] { "SPACE1", "SPACE2", "BIG" })
      Files.deleteIfExists(HOST.resolve("QGPL/" + name + ".USRSPC"));
  }

  @Test
  void createWriteReadDelete() throws Exception
  {
    UserSpace space = new UserSpace("qgpl", "space1");
    // Before creation, check answers with a message starting with the system's message id;
    // afterwards it answers with "".
    assertTrue(space.check().startsWith("CPF9801"));
    assertTrue(space.create(100, "*use", "Test space"));
    assertEquals("", space.check());
    Path file = HOST.resolve("QGPL/SPACE1.USRSPC");
    assertEquals(100, Files.size(file));

    assertTrue(space.write(11, "Hello"));
    assertEquals("Hello", space.readString(11, 5));
    // Position 11 is file offset 10, so bytes 10 up to 15 hold the five letters in Cp037.
    assertArrayEquals("Hello".getBytes("Cp037"), Arrays.copyOfRange(Files.readAllBytes(file), 10, 15));

    assertTrue(space.delete());
    assertFalse(Files.exists(file));
  }

  @Test
  void boundsAuthorityAndDescription() throws Exception
  {
    UserSpace space = new UserSpace("QGPL", "SPACE2");
    assertTrue(space.create(10, "*CHANGE", ""));
    // On a 10-byte space, position 10 is the last byte, so one byte can be read there.
    assertEquals(1, space.read(10, 1).length);
    // Two bytes from position 10 would pass the end, so the read gives null and the write gives
    // false.
    assertNull(space.read(10, 2));
    assertFalse(space.write(10, "ab"));
    // *NONE is refused as authority, and so is a description longer than 50 characters; an empty
    // description is accepted.
    assertThrows(IllegalArgumentException.class, () -> space.create(10, "*NONE", "d"));
    assertThrows(IllegalArgumentException.class, () -> space.create(10, "*CHANGE", "x".repeat(51)));

    // the last byte of the largest space can be written and read
    UserSpace big = new UserSpace("QGPL", "BIG");
    assertTrue(big.create(UserSpace.MAX_LENGTH));
    // Position MAX_LENGTH addresses the last byte of the largest space.
    assertTrue(big.write(UserSpace.MAX_LENGTH, "Z"));
    assertEquals("Z", big.readString(UserSpace.MAX_LENGTH, 1));
    // Past the end of the largest space the read throws, while on the small space it returned
    // null.
    assertThrows(IllegalArgumentException.class, () -> big.read(UserSpace.MAX_LENGTH, 2));
    assertTrue(big.delete());
  }
}
