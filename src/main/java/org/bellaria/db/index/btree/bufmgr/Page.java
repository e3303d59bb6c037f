/*
 * Pairs a page's raw bytes with its PageNumber. Equality and hashing use only the page number, so
 * Pages for the same page match whatever their data.
 */
package org.bellaria.db.index.btree.bufmgr;

public final class Page {

   byte[] pageData;

   public byte[] getPageData() {
      return pageData;
   }

   public PageNumber getPageNumber() {
      return pageNumber;
   }

   PageNumber pageNumber;

   /**
    * Tree id and page in file become -1. The file number stays 0 because a negative file number is
    * skipped.
    */
   Page() {
      pageNumber = new PageNumber(-1, -1, -1);
   }

   public Page(PageNumber p) {
      pageNumber = new PageNumber(p);
   }

   public boolean equals(Object data) {
      if (data instanceof Page) {
         return pageNumber.equals(((Page)data).pageNumber);
      } else {
         return false;
      }
   }

   public int hashCode() {
      return pageNumber.hashCode();
   }

}
