package com.obvavia.jsm;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavia.jsm.service.XMLQueryService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class JSMTraceTest
{
  @Test
  void tracingOnWritesTheServiceTrace() throws Exception
  {
    Path system = Files.createTempDirectory("system");
    Path trace = system.resolve("trace");
    Files.writeString(system.resolve("manager.properties"), "trace=*YES\ntrace.directory=" + trace + "\n");
    Files.copy(Path.of("system/XMLQueryService.properties"), system.resolve("XMLQueryService.properties"));
    System.setProperty("jsm.system", system.toString());

    ConsoleSession session = ConsoleSession.load(ConsoleSession.unlicensed(XMLQueryService.class));
    session.type("LOAD FILE(" + system.resolve("missing.xml") + ")");

    String text = Files.readString(trace.resolve("XMLQueryService.txt"));
    assertTrue(text.contains("Command  : SERVICE_LOAD SERVICE(XMLQueryService)"), text);
    assertTrue(text.contains("Response : SERVICE_LOAD OK XMLQueryService loaded"), text);
    assertTrue(text.contains("Failure  : LOAD") && text.contains("FileNotFoundException"), text);
  }
}
