/*
 * Parses XML with SAX into a tree of Element nodes, each holding its tag name, attribute map and
 * ordered children. xmlin runs the parser with this object as handler. startElement attaches each
 * new node to the innermost open node on stack_ and pushes it, and endElement pops it. The node
 * popped when the stack empties becomes root_. Because stack_ and root_ are instance fields,
 * concurrent parses on one instance would mix their state. print writes a tree to standard output,
 * indenting two spaces per level.
 */
package wyvern.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public
class XMLSimple extends DefaultHandler
{
   public static
   Element readString(String xmlstring)
      throws Exception
   {
      XMLSimple simple = new XMLSimple();
      // getBytes encodes with the platform default charset, so the parser sees non-ASCII text in
      // that encoding.
      ByteArrayInputStream bais = new ByteArrayInputStream(xmlstring.getBytes());
      return simple.xmlin(bais);
   }

   public
   Element xmlin(File file)
      throws Exception
   {
      // The finally block closes the stream even when parsing throws.
      String path = file.getCanonicalPath();
      InputStream in = new BufferedInputStream(new FileInputStream(path));
      try {
         return xmlin(in);
      } finally {
         in.close();
      }
   }

   public
   Element xmlin(InputStream in)
      throws Exception
   {

      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();

      parser.parse(in, this);

      // This is the outermost element, which endElement stored when it closed.
      return root_;
   }

   public
   void startDocument()
   {
      // Clearing the stack keeps nodes left by an aborted earlier parse from becoming parents in
      // this one.
      stack_.clear();
   }

   public
   void startElement(String uri, String localName, String qName, Attributes attrs)
   {
      Element element = new Element(qName);
      if (!stack_.isEmpty()) {
         // The head of stack_ is the innermost open element, so children are appended in document
         // order.
         Element parent = (Element) stack_.get(0);
         ArrayList elementList = parent.getChildren();
         elementList.add(element);
      }
      stack_.addFirst(element);
      // Attributes are keyed by qualified name.
      if (attrs != null) {
         // Process the attributes.
         HashMap map = element.getAttrs();
         int len = attrs.getLength();
         for (int i=0; i<len; i++) {
            String qname = attrs.getQName(i);
            String val   = attrs.getValue(i);
            map.put(qname, val);
         }
      }
   }

   public
   void endElement(String uri, String localName, String qName)
   {
      Element node = (Element) stack_.removeFirst();
      // For <a><b/></a>, closing b leaves a on the stack; closing a empties it, so a becomes
      // root_.
      if (stack_.isEmpty()) {
         root_ = node;
      }
   }

   // SAX ErrorHandler methods
   public
   void error(SAXParseException sx)
   {
      // Recoverable errors and warnings are only printed, so parsing continues; fatal errors fall
      // through to DefaultHandler, which throws them.
      sx.printStackTrace();
   }

   public
   void warning(SAXParseException sx)
   {
      sx.printStackTrace();
   }

   public static
   String makePadding(int repeats)
   {
      // A count of zero yields an empty string, and a negative count makes the StringBuffer
      // constructor throw NegativeArraySizeException.
      StringBuffer sb = new StringBuffer(repeats);
      for (int i=0; i<repeats; i++) {
         sb.append(' ');
      }
      return sb.toString();
   }

   public
   void printTree()
   {
      // Before any parse root_ is null, so nothing is printed.
      print(root_, 0);
   }

   private final
   void print(Element element, int depth)
   {
      if (element==null)return;
      // Depth 2 gives four spaces.
      String pad = makePadding(depth*2);
      System.out.println(new StringBuffer().append(pad)
                            .append(element.getName())
                                .append(':')
                                    .toString());
      HashMap amap = element.getAttrs();
      // HashMap order is unspecified, so attribute lines may not follow their order in the
      // document, while children keep document order.
      Iterator itor= amap.keySet().iterator();
      while (itor.hasNext()) {
         String aname = (String) itor.next();
         String avalu = (String) amap.get(aname);
         System.out.println(new StringBuffer().append(pad)
                               .append(" - ")
                                   .append(aname)
                                       .append(": ")
                                           .append(avalu)
                                               .toString());
      }
      ArrayList children = element.getChildren();
      if (!children.isEmpty()) {
         itor = children.iterator();
         while (itor.hasNext()) {
            Element e = (Element) itor.next();
            print(e, depth+1);
         }
      }
   }

   public static
   void main(String[] args)
      throws Exception
   {
      // readString parses with its own instance; xmls is used only to call print.
      XMLSimple xmls = new XMLSimple();
      Element root = readString(SAMPLE_XML);
      xmls.print(root, 0);
   }

   // inner class "Element"
   public static
   class Element
   {
      private String name_;
      private HashMap attrs_;
      private ArrayList children_;
      /**
       * Returns the live map, which startElement fills through this getter.
       */
      public HashMap getAttrs()
      {
         return attrs_;
      }
      public String getName()
      {
         return name_;
      }
      public ArrayList getChildren()
      {
         return children_;
      }
      public Element[] getElements()
      {
         // Copies into a new array, so later changes to the child list do not affect it.
         return (Element[]) children_.toArray(new Element[children_.size()]);
      }
      public void addChild(Element e)
      {
         children_.add(e);
      }
      public String toString()
      {
         return name_;
      }
      /**
       * Only children tagged "param" carry over into the result.
       */
      public XMLParams toParams()
      {
         return new XMLParams(this);
      }
      public Element(String name)
      {
         name_ = name;
         attrs_= new HashMap();
         children_ = new ArrayList();
      }
   }
   // end inner class "Element"

   static private final String SAMPLE_XML =
      "<PlayMusic>"
    + "  <path value=\"wiz/foo/bar/faw.mid\"/>"
    + "  <clip-name value=\"Kingdom Fanfare\"/>"
    + "  <fade-when-stopping/>"
    + "  <loop>"
    + "    <level-2 attr1=\"attribute #1!\" attr2=\"attribute #2!\">"
    + "      <level-3 har=\"har har har\"/>"
    + "    </level-2>"
    + "  </loop>"
    + "  <wait-before-replay seconds=\"300\" pause=\"30\"/>"
    + "  <stop-playing-on-enter/>"
    + "  <repeat-n-times n=\"5\"/>"
    + "</PlayMusic>"
    ;

   Element root_;
   /**
    * Open elements, innermost at the head.
    */
   LinkedList stack_;

   private
   void init()
   {
      stack_ = new LinkedList();
   }

   public
   XMLSimple()
   {
      init();
   }
}
