/*
 * Immutable page-and-offset coordinate with value equality, so it can serve as a hash key.
 */
package org.bellaria.db.index.btree.hbt;


public final class NodePosition {
    
    private final int pageNo;

    private final int offsetInPage;

    public NodePosition(int pageNo, int offsetInPage) {
        this.pageNo = pageNo;
        this.offsetInPage = offsetInPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getOffsetInPage() {
        return offsetInPage;
    }
    
    /**
     * Two positions are equal only when both page number and offset match; null or any other type
     * is unequal.
     */
    public boolean equals(Object obj){
        if(obj instanceof NodePosition){
            NodePosition npObj = (NodePosition)obj;
            if(this.pageNo == npObj.pageNo 
                    && this.offsetInPage == npObj.offsetInPage){
                return true;
            }
        }

        return false;
    }
    
    /**
     * Both fields feed the hash, so equal positions hash alike; for example page 2, offset 5 gives
     * 2 * 37 + 5 = 79.
     */
    public int hashCode() {
        int hc = pageNo;
        hc = hc * 37 + offsetInPage;
        return hc;
    }

}
