/*
 * Builds by hand a host folder under target for DataQueue, pointed to by jsm.ibmi. Library QGPL
 * holds two queues, ORDERS and KEYED, each a .DTAQ folder whose size file holds two numbers. The
 * tests write, read and clear entries, first in order and then by key, and check that an unknown
 * queue or library and an overlong message are refused.
 */
package com.obvavia.jsm.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Data queues on the IBM i stand-in (stubs/native), made by hand as the README says. */
class DataQueueTest
{
  static final Path HOST = Path.of("target", "ibmi-dtaq");

  static
  {
    // This must be in place before any DataQueue is built; a static initializer runs when the
    // class is initialised.
    System.setProperty("jsm.ibmi", HOST.toString());
  }

  @BeforeAll
  static void host() throws Exception
  {
    // Leftovers from an earlier run are deleted; reverse order removes children before their
    // folders.
    if (Files.exists(HOST))
      Files.walk(HOST).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    for (String[] q : new String[][] { { "ORDERS", "20 0" }, { "KEYED", "20 4" } })
    {
      Path dir = Files.createDirectories(HOST.resolve("QGPL").resolve(q[0] + ".DTAQ"));
      Files.writeString(dir.resolve("size"), q[1]);
    }
  }

  @Test
  void writeThenReadInOrderClearAndWait() throws Exception
  {
    // Case and surrounding spaces do not matter: " qgpl " and "orders" find QGPL/ORDERS.
    DataQueue queue = new DataQueue(" qgpl ", "orders");
    assertTrue(queue.write("first"));
    assertTrue(queue.write("second".getBytes("Cp037")));
    // Entries come out in the order written, and the string form is read back as text.
    assertEquals("first", queue.readString(0));
    // Bytes given in Cp037 come back unchanged as bytes.
    assertArrayEquals("second".getBytes("Cp037"), queue.read(0));
    // On an empty queue, a wait of 0 returns null at once.
    assertNull(queue.read(0));

    queue.write("gone");
    assertTrue(queue.clear());
    long start = System.nanoTime();
    // clear removed "gone", so a wait of 1 lasts about a second before giving null.
    assertNull(queue.readString(1));
    assertTrue(System.nanoTime() - start >= 900_000_000L, "waited about a second");
  }

  @Test
  void keyedWriteReadAndClear() throws Exception
  {
    DataQueue queue = new DataQueue("QGPL", "KEYED");
    queue.write("A", "one");
    queue.write("B", "two");
    queue.write("A", "three");
    // Reading by key skips entries with other keys: "two" comes out ahead of the A entries written
    // before it.
    assertEquals("two", queue.readString("B", 0));
    // Entries for the same key come out in write order, so A gives "one" before "three".
    assertEquals("one", queue.readString("A", 0));
    queue.write("B", "four");
    // Clearing A removes only A's remaining entry; B's "four" stays.
    assertTrue(queue.clear("A"));
    assertNull(queue.readString("A", 0));
    assertEquals("four", queue.readString("B", 0));
  }

  @Test
  void missingQueueAndLongMessageAreRefused() throws Exception
  {
    // The refusal's message carries the system's message id.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> new DataQueue("QGPL", "NOSUCH"))
        .getMessage().contains("CPF9801"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> new DataQueue("NOLIB", "ORDERS"))
        .getMessage().contains("CPF9810"));
    DataQueue queue = new DataQueue("QGPL", "ORDERS");
    // ORDERS's size file starts with 20, and a 21-character message is refused.
    assertThrows(IllegalArgumentException.class, () -> queue.write("x".repeat(21)));
  }
}
