/*
 * With jsm.ibmi pointing at target/ibmi-msgq, sends texts to the system operator's queue, a user's
 * queue and a queue in a named library. It then reads back the file each text lands in. Names are
 * upper-cased in the file paths, and each send adds one line.
 */
package com.obvavia.jsm.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Message queues on the IBM i stand-in (stubs/native): each text sent lands in the queue's file. */
class MessageQueueTest
{
  static final Path HOST = Path.of("target", "ibmi-msgq");

  static
  {
    System.setProperty("jsm.ibmi", HOST.toString());
  }

  @Test
  void sendReachesTheQueuesFile() throws Exception
  {
    Files.createDirectories(HOST);
    // Sends add to the files, so files from earlier runs are deleted first.
    Files.deleteIfExists(HOST.resolve("SYSOPR.MSGQ"));
    Files.deleteIfExists(HOST.resolve("USER/BOB.MSGQ"));
    Files.deleteIfExists(HOST.resolve("MYLIB/ALERTS.MSGQ"));

    assertTrue(MessageQueue.queueSystemOperator().send("Disk almost full"));
    assertTrue(MessageQueue.queueSystemOperator().send("Backup done"));
    assertTrue(MessageQueue.queueUser("bob").send("Hello Bob"));
    assertTrue(MessageQueue.queueSpecified("alerts", "mylib").send("Job ended"));

    // Two sends to the same queue give two lines in sending order.
    assertEquals(List.of("Disk almost full", "Backup done"), Files.readAllLines(HOST.resolve("SYSOPR.MSGQ")));
    // A user's queue lands under USER with the name upper-cased.
    assertEquals(List.of("Hello Bob"), Files.readAllLines(HOST.resolve("USER/BOB.MSGQ")));
    assertEquals(List.of("Job ended"), Files.readAllLines(HOST.resolve("MYLIB/ALERTS.MSGQ")));
  }
}
