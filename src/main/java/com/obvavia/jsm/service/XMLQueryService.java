package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.JSMContainer;
import com.obvavia.jsm.JSMException;
import com.obvavia.jsm.JSMList;
import com.obvavia.jsm.JSMManager;
import com.obvavia.jsm.JSMResource;
import com.obvavia.jsm.JSMResponse;
import com.obvavia.jsm.JSMService;
import com.obvavia.jsm.JSMTrace;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
  <pre>
  ----------------------------------------------------------------------------
  <b>Object Name:</b>   XMLQueryService

  <b>Description:</b>   XMLQueryService is the DOM XML Query Service class of the JSM
                        (JAVA Service Manager) interface.
 </pre>
*/
public final class XMLQueryService implements JSMService
{

  //.......................................................... INSTANCE FIELDS

  private Document                          m_doc                   = null;
  private boolean                           m_bValidating           = false;
  private boolean                           m_bNamespaceAware       = false;
  private Node                              m_currentNode           = null;
  private XPath                             m_xPath                 = null;
  private XMLQueryServiceNamespaceContext   m_namespaceContext      = null;

  private JSMTrace                          m_trace                 = null;
  private JSMResource                       m_serviceResource       = null;


  //............................................................. CONSTRUCTOR(S)

  //----------------------------------------------------------------------------
  // XMLQueryService
  //----------------------------------------------------------------------------
  /**
   Create a new instance of the class.
  */
  public XMLQueryService( )
  {
    super( );

    // Throwing here means an unlicenced instance is never created.
    if (JSMManager.isLicenced(this) == false)
          throw new IllegalArgumentException(
                       "Class is not licenced : "
                       + getClass( ).getName( ));
  }

  //............................................................... INTERFACES

  //------------------------------------------------------ JSMService Interface

  //----------------------------------------------------------------------------
  // service
  //----------------------------------------------------------------------------
  /**
   Pass the service container to the service.
  */
  public final void service( JSMContainer container )
  {
    // Command handlers read messages from m_serviceResource without a null check, so this must run
    // before any command.
    m_trace = container.getServiceTrace( );
    m_serviceResource = container.getServiceResource( );
  }


  //----------------------------------------------------------------------------
  // command
  //----------------------------------------------------------------------------
  /**
   Execute the JSM command.
  */
  public final JSMResponse command( JSMCommand command )
                        throws JSMException
  {
    JSMResponse   response;

    try
    {
      if (m_trace != null)
      {
        m_trace.print( command );
      }

      // Execute the command.
      response = runCommand( command );

      if (m_trace != null)
      {
        m_trace.print( command, response );
      }
    }
    catch (Throwable ex)
    {
      if (m_trace != null)
      {
        m_trace.print( command, ex );
      }

      // Any failure, including runtime errors, becomes an error response instead of reaching the
      // caller.
      response = new JSMResponse( ex );
    }

    return response;
  }


  //........................................................... PRIVATE METHODS

  //----------------------------------------------------------------------------
  // runCommand
  //----------------------------------------------------------------------------
  /**
   Execute the JSM command.
  */
  private final JSMResponse runCommand( JSMCommand command )
                        throws Exception
  {
    JSMResponse   response;

    //............................................ Process JSM generic commands.
    if (command.equals( "SERVICE_LOAD" ))
    {
      response = new JSMResponse( "OK",
                                  m_serviceResource.getResource( "message.001" ));
    }
    else if (command.equals( "SERVICE_UNLOAD" ))
    {
      response = new JSMResponse( "OK",
                                  m_serviceResource.getResource( "message.002" ));
    }

    //...................................................... Process commands.
    else if (command.equals( "LOAD" ))
    {
      response = commandLOAD( command );
    }
    else if (command.equals( "SET" ))
    {
      response = commandSET( command );
    }
    else if (command.equals( "RESET" ))
    {
      response = commandRESET( command );
    }
    else if (command.equals( "QUERY" ))
    {
      response = commandQUERY( command );
    }

    //Unknown Command.
    else
    {
      // Unknown commands return an error response rather than throwing.
      response = new JSMResponse( "ERROR",
                                  m_serviceResource.getResource( "message.003" )
                                   + " " + command.getCommand( ));
    }

    return response;
  }

  //---------------------------------------------------------------- Commands

  //----------------------------------------------------------------------------
  // commandLOAD
  //----------------------------------------------------------------------------
  /**
   Execute the 'LOAD' SERVICE command and build the command response.
  */
  private final JSMResponse commandLOAD( JSMCommand command )
                        throws Exception
  {
    String                file;
    String                validate;
    String                namespaceaware;
    DocumentBuilderFactory    factory;
    DocumentBuilder       builder;

    //............................................. Extract cmd keyword values.
    file           = getKeywordString( command, "FILE", true );
    validate       = getKeywordString( command, "VALIDATE", "*NO" );
    namespaceaware = getKeywordString( command, "NAMESPACEAWARE", "*NO" );

    //........................................ Free previous loaded XML file.
    reset( );

    //................................................. Load the XML file.
    factory = DocumentBuilderFactory.newInstance( );
    // Only "*YES", in any case, enables validation. Any other value, including an empty one,
    // leaves it off.
    factory.setValidating( validate.equalsIgnoreCase( "*YES" ));
    factory.setNamespaceAware( namespaceaware.equalsIgnoreCase( "*YES" ));

    // Do not resolve external entities while parsing.
    factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

    // setFeature above throws if the parser does not support these features, and command() turns
    // that into an error response.
    builder = factory.newDocumentBuilder( );
    // Stores the settings the builder actually reports. makeXPath and getXPathInstance depend on
    // the namespace flag.
    m_bValidating = builder.isValidating( );
    m_bNamespaceAware = builder.isNamespaceAware( );
    if (m_trace != null  ){
      m_trace.println("DocumentBuilder.isValidating( ) = " + m_bValidating);
      m_trace.println("DocumentBuilder.isNamespaceAware( ) = " + m_bNamespaceAware);
    }

    // Errors, such as a validating parse finding the document breaks its DTD, fail the LOAD.
    builder.setErrorHandler( new DefaultHandler( ) {
      public void error( SAXParseException ex ) throws SAXParseException { throw ex; } } );

    // The previous document was already dropped by reset(), so a failed parse leaves no document
    // loaded rather than the old one.
    m_doc = builder.parse( new File( file ));


    //.................................. Return success command response.
    return new JSMResponse( "OK",
                            m_serviceResource.getResource( "message.006" ),
                            command.getFieldList( ));
  }

  //----------------------------------------------------------------------------
  // commandSET
  //----------------------------------------------------------------------------
  /**
   Execute the 'SET' SERVICE command and build the command response.
  */
  private final JSMResponse commandSET( JSMCommand command )
                        throws Exception
  {
    // CURRENTNODE is always evaluated against the whole document, not the current node. No match
    // gives null, which makes later queries search the whole document again, as *DOCUMENT does.
    String      currentnode;

    //............................................. Extract cmd keyword values.
    currentnode  = getKeywordString( command, "CURRENTNODE", true );

    //........................................ Set location within XML file.
    if (currentnode.equalsIgnoreCase("*DOCUMENT") == true) {
      // Reset query location to the start of the document.
      m_currentNode = null;
    }
    else {
      // Search the document for the specified XPATH
      m_currentNode = evaluateXPathAsNode(currentnode, m_doc);

    }

    //.................................. Return success command response.
    return new JSMResponse( "OK",
                            m_serviceResource.getResource( "message.007" ));
  }


  //----------------------------------------------------------------------------
  // commandRESET
  //----------------------------------------------------------------------------
  /**
   Execute the 'RESET' SERVICE command and build the command response.
  */
  private final JSMResponse commandRESET( JSMCommand command )
                        throws Exception
  {

    //............................................ Clear objects to reset.
    reset( );

    //.................................. Return success command response.
    return new JSMResponse( "OK",
                            m_serviceResource.getResource( "message.008" ));
  }


  private final void reset( )
  {
      // Free the XML document.
      m_doc = null;

      // Reset location within XML file.
      m_currentNode = null;
      m_namespaceContext = null;
  }


  //----------------------------------------------------------------------------
  // commandQUERY
  //----------------------------------------------------------------------------
  /**
   Execute the 'QUERY' SERVICE command and build the command response.
  */
  private final JSMResponse commandQUERY( JSMCommand command )
                        throws Exception
  {
    String      nodes;

    JSMList     list;
    NodeList    nodesList;
    Node        node;

    int         valueCount;
    // Five slots bound the NODESVALUE1 to NODESVALUE5 keywords. Unused slots stay "".
    String[]    nodesvalue = { "", "", "", "", "" };

    //............................................. Extract cmd keyword values.
    nodes   = getKeywordString( command, "NODES", true );


    valueCount = 1;
    nodesvalue[0] = getKeywordString( command, "NODESVALUE1", ".");

    // Check if they need additional nodesvalue
    nodesvalue[1] = getKeywordString( command, "NODESVALUE2", false );
    // Value keywords are read in order and stop at the first empty one, so NODESVALUE3 is ignored
    // when NODESVALUE2 is empty. valueCount ends between 1 and 5.
    if (!isStringEmpty(nodesvalue[1]))
    {
       ++valueCount;
       nodesvalue[2] = getKeywordString( command, "NODESVALUE3", false );
       if (!isStringEmpty(nodesvalue[2]))
       {
          ++valueCount;
          nodesvalue[3] = getKeywordString( command, "NODESVALUE4", false );
          if (!isStringEmpty(nodesvalue[3]))
          {
              ++valueCount;
              nodesvalue[4] = getKeywordString( command, "NODESVALUE5", false );
              if (!isStringEmpty(nodesvalue[4]))
              {
                  ++valueCount;
              }
          }
       }
    }


    //..................................... Get the internal list parameters.
    list = command.getList( );

    // Verify that the list is valid.
    if ((list == null) ||
        (list.getFieldCount( ) < 1))
    {
        // A missing list, or one without fields, fails before the previous list contents are
        // cleared.
        return new JSMResponse( "ERROR", m_serviceResource.getResource( "message.004" ));
    }

    // Verify that the list had enough fields
    if (valueCount > list.getFieldCount( ))
    {
       // Values beyond the list's field count are dropped, not reported as an error; only a trace
       // line records it.
       valueCount = list.getFieldCount( );
       if (m_trace != null) {
           m_trace.println(m_serviceResource.getResource( "message.005"));
       }
    }

    // Clear any previous entries.
    list.clear( );


    //........................................................ Search XML file.

    // Search the document for the specified XPATH nodes.
    if (m_currentNode == null) {
        // With no current node set, the search starts at the document. Otherwise NODES is
        // evaluated relative to the node chosen by SET.
        nodesList = evaluateXPathAsNodeSet(nodes,m_doc);
    } else {
        nodesList = evaluateXPathAsNodeSet(nodes,m_currentNode);
    }

    // Process each node found in the document.
    for (int i=0; i<nodesList.getLength(); ++i)
    {
       // Create a new entry array.
       String[] data = list.newEntryArray( );

       // Fill the entry array.
       for (int j=0; j<valueCount; ++j)
       {
          String     value;

          value = "";
          // The node depends only on i, so every column of a row is read from the same node.
          node = nodesList.item( i );

          // Check for the special nodesvalue
          if (nodesvalue[j].equalsIgnoreCase("*LOCALNAME"))
          {
              value = getLocalName(node);
          }
          else if (nodesvalue[j].equalsIgnoreCase("*NAMESPACEPREFIX"))
          {
              // DOM returns null here when the node has no prefix, so this column can hold null.
              value = node.getPrefix();
          }
          else if (nodesvalue[j].equalsIgnoreCase("*NAMESPACEURI"))
          {
              value = node.getNamespaceURI();
          }
          else if (nodesvalue[j].equalsIgnoreCase("*NODENAME"))
          {
              value = node.getNodeName();
          }
          else if (nodesvalue[j].equalsIgnoreCase("*XPATH") ||
                      nodesvalue[j].equalsIgnoreCase("*XPATH_CONCISE")) {
              // Passing true builds the position-only form described in makeXPath.
              value = makeXPath(node,(nodesvalue[j].equalsIgnoreCase("*XPATH_CONCISE")));
          }
          else if ((nodesvalue[j].equals(".")) ||
                      (nodesvalue[j].equalsIgnoreCase("*NODEVALUE"))) {
              // "." is the default for NODESVALUE1, so a query with no value keywords returns each
              // node's text content in one column.
              value = node.getTextContent();
          }
          else {
              // Any other value is an XPath expression evaluated relative to the found node, and
              // its string result becomes the column.
              value = evaluateXPathAsString(nodesvalue[j],node);
          }

          data[j] = value;
       }

       // Add the entry to the list.
       list.add( data );
    }

    //.................................. Return success command response.
    return new JSMResponse( "OK",
                            m_serviceResource.getResource( "message.009" ),
                            list );
  }


  // ---------------------------------------------------------------- XPath Logic

        //----------------------------------------------------------------------------
        // evaluateXPathAsNode
        //----------------------------------------------------------------------------
        /**
        * Execute the xpath expression and return the Node result
        *
        */
        private final Node evaluateXPathAsNode(String xpath, Node searchNode)
                            throws XPathExpressionException
        {
           return (Node)getXPathInstance(searchNode).evaluate(xpath,searchNode,XPathConstants.NODE);
        }


        //----------------------------------------------------------------------------
        // evaluateXPathAsNodeSet
        //----------------------------------------------------------------------------
        /**
        * Execute the XPATH expression and return the nodeset result
        *
        */
        private final NodeList evaluateXPathAsNodeSet(String xpath, Node searchNode)
                            throws XPathExpressionException
        {
           return (NodeList)getXPathInstance(searchNode).evaluate(xpath,searchNode,XPathConstants.NODESET);
        }


        //----------------------------------------------------------------------------
        // evaluateXPathAsString
        //----------------------------------------------------------------------------
        /**
        * Execute the xpath expression and return the string result
        *
        */
        private final String evaluateXPathAsString(String xpath, Node searchNode)
                            throws XPathExpressionException
        {
           return getXPathInstance(searchNode).evaluate(xpath,searchNode);
        }


        //----------------------------------------------------------------------------
        // getLocalName
        //----------------------------------------------------------------------------
        /**
        * Get the local part of a node name
        *
        */
        private final String getLocalName(Node node)
        {
            String localName = "";
            String nodeName = node.getNodeName();
            // Splits at the first colon, so "ns:item" gives "item". A name without a prefix is
            // returned unchanged.
            int colon = nodeName.indexOf(":");
            if (colon == -1)
            {
                localName = nodeName;
            }
            else
            {
                localName = nodeName.substring(colon + 1);
            }
            return localName;
        }

        //----------------------------------------------------------------------------
        // getXPathInstance
        //----------------------------------------------------------------------------
        /**
        * Get the xpath instance with the namespace context
        *
        */
        private final XPath getXPathInstance(Node searchNode)
        {

             // Check if we need to create a new xpath or can use existing
             if (m_xPath == null) {
                 // One XPath object is created on first use and reused for every evaluation for
                 // the life of the service.
                 m_xPath = XPathFactory.newInstance().newXPath();
             }


             // Check for namespace context
             if (m_bNamespaceAware) {
                  // This applies only after a namespace-aware LOAD. m_bNamespaceAware survives
                  // RESET and keeps the last LOAD's value.
                  if (m_namespaceContext == null) {
                      m_namespaceContext = new XMLQueryServiceNamespaceContext();
                  }
                  // The context is rebound to each search node, so prefixes in an expression
                  // resolve against the declarations in scope at that node.
                  m_namespaceContext.setNodeForNamespaceContext(searchNode);

                  //add it to the XPath
                  m_xPath.setNamespaceContext(m_namespaceContext);
             }

             return m_xPath;
        }


        //----------------------------------------------------------------------------
        // makeXPath
        //----------------------------------------------------------------------------
        /**
        * recursively create the xpath for a node
        *
        */
        private final String makeXPath(Node node, boolean concise)
        {
            String path = null;
            Node parent = node.getParentNode();
            // An unprefixed XPath step matches only elements in no namespace, so an element in a
            // default namespace is stepped to by its name instead ("*[name()='item']").
            String name = ((node.getPrefix() == null) && (node.getNamespaceURI() != null))
                          ? "*[name()='" + node.getNodeName() + "']" : node.getNodeName();

            // Only the document element has the document as parent, so its step carries no
            // position, e.g. "/root" rather than "/root[1]". This is where the recursion ends.
            if (parent == node.getOwnerDocument()) {
                // Namespace-aware paths keep the prefix ("ns:item") so they resolve through the
                // namespace context. Otherwise the prefix is dropped ("item").
                if (m_bNamespaceAware) {
                    path = "/" + name;
                }
                else {
                    path = "/" + getLocalName(node);
                }
            }
            else {
                int pos = makeXPathPos(node,concise);
                if (concise) {
                    path = String.format("/*[%d]",pos);
                }
                else if (m_bNamespaceAware) {
                    path = String.format("/%s[%d]",name,pos);
                }
                else {
                    path = String.format("/%s[%d]",getLocalName(node),pos);
                }

                // A node without a parent, such as an attribute in DOM, yields just its own step.
                if (parent != null) {
                    path = makeXPath(parent,concise) + path;
                }
            }
            return path;
        }

        //----------------------------------------------------------------------------
        // makeXPathPos
        //----------------------------------------------------------------------------
        /**
        * Determine the position of a nodes xpath
        *
        */
        private final int makeXPathPos(Node node, boolean concise) {
            // Positions are 1-based as in XPath. Text, comment and other non-element siblings
            // never count.
            int pos = 1;
            String name = node.getNodeName();
            Node prevSibling = node.getPreviousSibling();
            while (prevSibling != null) {
                if (prevSibling.getNodeType() == Node.ELEMENT_NODE) {
                   // Non-concise steps count only earlier siblings with the same qualified name,
                   // so for children a, b, a the second a gets 2. Concise steps count every
                   // earlier element, so it gets 3.
                   if ((concise) || (name.equals(prevSibling.getNodeName()))) {
                      ++pos;
                   }
                }
                prevSibling = prevSibling.getPreviousSibling();
            }
            return pos;
        }


    //------------------------------------------------------------ Keyword Values

    /**
   Get a command keyword value; throw if it is required and not specified.

   @return Command keyword value or an empty String.
*/
private final String

getKeywordString( JSMCommand  command
                , String     keyword
                , boolean    required )

                throws Exception
{
   String   value;

   // Get keyword value.
   value = command.getKeywordValue( keyword );

      // Check for empty value.
      if  (isStringEmpty( value ))
          {

          // See if keyword is required.
          if  (required == true)
              {
              // Required keywords treat an empty value the same as a missing one.
              throw new JSMException( m_serviceResource.getResource( "message.011" )
                                             + " " + keyword );
              }
          else
              {

              // Non-required keywords never return null, so callers can call String methods on the
              // result directly.
              if  (value == null)
                  {
                  value = "";
                  }
              }
          }

   return value;
}

/**
   Get a command keyword value, or the default if it is not specified.

   @return Command keyword value or the default.
*/
private final String

getKeywordString( JSMCommand  command
                , String     keyword
                , String    dflt)

                throws Exception
{
   // Get keyword value.
   String value = command.getKeywordValue( keyword );

      // Check for missing value.
      if  (value == null)
          value = dflt;

   // Only a missing keyword takes the default. An empty value is returned as it is.
   return value;
}

  //-------------------------------------------------------------- Static Tests

  /**
   Return true if the specified String is null or EMPTY.

   @return True if the specified String is null or EMPTY.
*/
private static boolean

isStringEmpty( String  text )
{
   // Text holding only whitespace counts as not empty.
   boolean  empty;

   // Check for empty string.
   if  (text == null)
       {
       empty = true;
       }
   else if  (text.length( ) == 0)
             {
             empty = true;
             }
   else
       {
       empty = false;
       }

   return empty;
}

} // End of XMLQueryService.
