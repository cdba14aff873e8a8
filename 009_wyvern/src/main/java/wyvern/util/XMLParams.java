/*
 * Builds a string-keyed map from the "param" children of a parsed XMLSimple element, taking each
 * one's name and value attributes, and offers lookups and additions over that map. Children with
 * any other tag are ignored.
 */
package wyvern.util;

import java.util.HashMap;
import java.util.Map;

public
class XMLParams
{
   private Map params_;

   public
   String get(String name)
   {
      // The cast means an entry added through put that is not a String makes get throw
      // ClassCastException; getObj returns such entries uncast.
      return (String) params_.get(name);
   }

   public
   void put(String name, Object param)
   {
      params_.put(name, param);
   }

   public
   boolean containsKey(String name)
   {
      return params_.containsKey(name);
   }

   public
   Object getObj(String name)
   {
      return params_.get(name);
   }

   public
   String toString()
   {
      return new StringBuffer("XMLParams: ")
                  .append(params_)
                      .toString();
   }

   private
   void init()
   {
      params_ = new HashMap();
   }

   public
   XMLParams(XMLSimple.Element root)
   {
      init();
      XMLSimple.Element[] kids = root.getElements();
      for (int i=0; i<kids.length; i++) {
         XMLSimple.Element e = kids[i];
         String s = e.getName();
         if (s.equals("param")) {
            HashMap amap = e.getAttrs();
            String name = (String) amap.get("name");
            String val  = (String) amap.get("value");
            // A param lacking either attribute is skipped, and a repeated name keeps the value of
            // its last occurrence.
            if ((name!=null)&&(val!=null)) {
               params_.put(name, val);
            }
         }
      }
   }
}
