package com.obvavia.jsm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class JSMManagerTest
{
  /** Runs the start command (JSMManager from the project root), types the lines and reads one response line each. */
  private static String[] start(String... lines) throws Exception
  {
    Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.obvavia.jsm.JSMManager")
        .redirectErrorStream(true).start();
    try
    {
      Writer in = new OutputStreamWriter(process.getOutputStream());
      in.write(String.join("\n", lines) + "\n");
      in.close();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String[] answers = new String[lines.length];
      for (int i = 0; i < lines.length; i++)
        do
          answers[i] = out.readLine();
        while (answers[i].startsWith("HTTP instance"));
      return answers;
    }
    finally
    {
      process.destroy();
    }
  }

  @Test
  void consoleAnswersErrorsAndGoesOn() throws Exception
  {
    String[] answers = start("QUERY NODES(//a)", "not a (command", "SERVICE_LOAD SERVICE(RubyService)", "SERVICE_UNLOAD");
    assertEquals("ERROR No service is loaded : QUERY", answers[0]);
    assertTrue(answers[1].startsWith("ERROR Keyword(value) expected"), answers[1]);
    assertTrue(answers[2].startsWith("OK"), answers[2]);
    assertTrue(answers[3].startsWith("OK"), answers[3]);
  }

  @Test
  void licensedServiceIsRefused() throws Exception
  {
    assertArrayEquals(new String[] { "ERROR Class is not licenced : com.obvavia.jsm.service.XMLQueryService" },
        start("SERVICE_LOAD SERVICE(XMLQueryService)"));
  }

  @Test
  void commandLineRules() throws Exception
  {
    JSMCommand command = new JSMCommand("  query nodes(count(//a[f(@x)]))  Empty()  SERVICE_LIST(A, B:P7.2) SERVICE_FIELDS(X)");
    assertTrue(command.equals("QUERY"));
    assertEquals("count(//a[f(@x)])", command.getKeywordValue("NODES"));
    assertEquals("", command.getKeywordValue("EMPTY"));
    assertNull(command.getKeywordValue("MISSING"));
    assertEquals(Collections.list(command.getKeywords()), java.util.List.of("NODES", "EMPTY"));
    assertArrayEquals(new String[] { "A", "B" }, command.getList().getNameArray());
    assertEquals("P7.2", command.getList().getFieldArray()[1].getDataType());
    assertTrue(command.getFieldList().contains("x"));

    for (String bad : new String[] { "", "CMD KEY(open", "CMD KEY", "CMD K Y(1)", "(X)" })
      assertThrows(JSMException.class, () -> new JSMCommand(bad), bad);
  }

  @Test
  void csvValues()
  {
    assertArrayEquals(new String[] { "a", "", "b,c", "say \"hi\"", " d " },
        JSMCSVTokenizer.getStringArray("a,,\"b,c\",\"say \"\"hi\"\"\", d ", ',', false));
    assertArrayEquals(new String[] { "a", "", "b,c", "d" }, JSMCSVTokenizer.getStringArray("a,, \"b,c\" , d ", true));
    assertArrayEquals(new String[] { "x", "y" }, JSMCSVTokenizer.getStringArray("x y", ' ', true));

    JSMStringBuffer buffer = new JSMStringBuffer(16);
    JSMCSVTokenizer.encodeValue(buffer, "plain", ',', false);
    buffer.append(',');
    JSMCSVTokenizer.encodeValue(buffer, "a,\"b\"", ',', false);
    assertEquals("plain,\"a,\"\"b\"\"\"", buffer.toString());
    assertArrayEquals(new String[] { "plain", "a,\"b\"" }, JSMCSVTokenizer.getStringArray(buffer.toString(), false));
  }
}
