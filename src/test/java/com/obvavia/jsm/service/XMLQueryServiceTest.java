/*
 * Each test writes an XML text to a.xml in the temporary folder and loads a fresh XMLQueryService
 * into a console session. LOAD FILE parses the file, and QUERY selects nodes with the NODES
 * expression, giving one row per node with its NODESVALUEn columns in SERVICE_LIST order. SET
 * CURRENTNODE moves the context used by relative queries, and RESET drops the loaded document, so
 * later queries fail.
 */
package com.obvavia.jsm.service;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavia.jsm.ConsoleSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLQueryServiceTest
{
  @TempDir
  Path dir;

  /**
   * This only writes the file; each test then parses it with its own LOAD FILE.
   */
  private ConsoleSession load(String xml) throws Exception
  {
    Files.writeString(dir.resolve("a.xml"), xml);
    ConsoleSession session = ConsoleSession.load(ConsoleSession.unlicensed(XMLQueryService.class));
    assertEquals("OK XMLQueryService loaded\n", session.output());
    return session;
  }

  @Test
  void loadQueryAndCurrentNode() throws Exception
  {
    ConsoleSession session = load("<root><group><item id='1'>one</item><item id='2'>two</item></group>"
        + "<group><other/><item id='3'>three</item></group></root>");
    assertEquals("OK XML file loaded\n", session.type("LOAD FILE(" + dir.resolve("a.xml") + ")"));
    // The rows follow document order; "." gives an element's text and @id its attribute.
    assertEquals("OK Query completed\none,1\ntwo,2\nthree,3\n",
        session.type("QUERY NODES(//item) NODESVALUE1(.) NODESVALUE2(@id) SERVICE_LIST(VALUE,ID)", ""));
    assertEquals("OK Current node set\n", session.type("SET CURRENTNODE(/root/group[2])"));
    // From group[2], the relative path item matches only the third item. *XPATH counts position
    // among same-named siblings, giving item[1]. *XPATH_CONCISE counts among all element children,
    // so that item is *[2] after other.
    assertEquals("OK Query completed\nthree,item,/root/group[2]/item[1],/root/*[2]/*[2]\n",
        session.type("QUERY NODES(item) NODESVALUE1(.) NODESVALUE2(*LOCALNAME) NODESVALUE3(*XPATH) NODESVALUE4(*XPATH_CONCISE) "
            + "SERVICE_LIST(V,N,X,C)", ""));
    assertEquals("OK XML query service reset\n", session.type("RESET"));
    // After RESET no document is loaded, so the query fails.
    assertTrue(session.type("QUERY NODES(//item) SERVICE_LIST(V)", "").startsWith("ERROR"));
  }

  @Test
  void namespaceAwareQuery() throws Exception
  {
    ConsoleSession session = load("<r xmlns:p='urn:p'><p:item>x</p:item><item>y</item></r>");
    // With namespaces on, the prefix p in the query matches the element the document declares
    // under p.
    session.type("LOAD FILE(" + dir.resolve("a.xml") + ") NAMESPACEAWARE(*YES)");
    // Only p:item is selected; the plain item y is not.
    assertEquals("OK Query completed\nx,item,p,urn:p,/r/p:item[1]\n",
        session.type("QUERY NODES(//p:item) NODESVALUE1(.) NODESVALUE2(*LOCALNAME) NODESVALUE3(*NAMESPACEPREFIX) "
            + "NODESVALUE4(*NAMESPACEURI) NODESVALUE5(*XPATH) SERVICE_LIST(V,L,P,U,X)", ""));
    // A default namespace: both generated paths select the node again.
    Files.writeString(dir.resolve("d.xml"), "<r xmlns='urn:d'><s/><item>y</item></r>");
    session.type("LOAD FILE(" + dir.resolve("d.xml") + ") NAMESPACEAWARE(*YES)");
    // local-name() ignores the default namespace, so the item is found without a prefix.
    String paths = session.type("QUERY NODES(//*[local-name()='item']) NODESVALUE1(*XPATH) NODESVALUE2(*XPATH_CONCISE) "
        + "SERVICE_LIST(X,C)", "");
    for (String path : paths.split("\n")[1].split(","))
      assertEquals("OK Query completed\ny\n", session.type("QUERY NODES(" + path + ") SERVICE_LIST(V)", ""), path);
  }

  @Test
  void validatingLoad() throws Exception
  {
    ConsoleSession session = load("<!DOCTYPE r [<!ELEMENT r EMPTY>]><r><x/></r>");
    // The DTD declares r EMPTY, but r holds x, so a validating load fails.
    assertTrue(session.type("LOAD FILE(" + dir.resolve("a.xml") + ") VALIDATE(*YES)").startsWith("ERROR"));
    Files.writeString(dir.resolve("a.xml"), "<!DOCTYPE r [<!ELEMENT r EMPTY>]><r/>");
    assertEquals("OK XML file loaded\n", session.type("LOAD FILE(" + dir.resolve("a.xml") + ") VALIDATE(*YES)"));
  }

  @Test
  void errors() throws Exception
  {
    ConsoleSession session = load("<r/>");
    // Without SERVICE_LIST there is no list for the rows, so QUERY is refused.
    assertEquals("ERROR QUERY needs a working list of at least one field\n", session.type("QUERY NODES(//r)"));
    assertEquals("ERROR Required keyword not specified : FILE\n", session.type("LOAD FILE()"));
    assertEquals("ERROR Unknown command : FETCH\n", session.type("FETCH"));
  }
}
