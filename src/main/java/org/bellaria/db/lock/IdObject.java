/*
 * Identifies a lockable thing by a type code, a numeric id and, optionally, the object itself.
 * Equality and hashing are defined over those parts so instances can act as keys. toString renders
 * them as XML-like text for lock dumps.
 */
package org.bellaria.db.lock;

public class IdObject {
    private byte type;
    
    private long id;
    
    private Object lockObj;
    
    /**
     * Id-only form: lockObj stays null, so this equals only other id-only instances with the same
     * type and id.
     */
    public IdObject(byte type,long id){
        this.type = type;
        this.id = id;
    }
    
    /**
     * Uses the object's hashCode as the id and OBJECT_OBJECT as the type; a null obj throws
     * NullPointerException.
     */
    public IdObject(Object obj){
        this.type = LockManager.OBJECT_OBJECT;
        this.id = obj.hashCode();
        this.lockObj = obj;
    }
    
    public IdObject(byte type,Object obj){
        this.type = type;
        this.id = obj.hashCode();
        this.lockObj = obj;
    }
    
    /**
     * Keeps only the low 32 bits of id; for example, id 0x100000005 hashes to 5, while equals
     * still compares the full long.
     */
    public int hashCode() {
        return (int)this.id;
    }
    
    public boolean equals(Object obj){
        if (obj == this) {
            return true;
        }      
        
        if (!(obj instanceof IdObject)){
            return false;
        }      
              
        IdObject idObj = (IdObject)obj;
        // Type and id must match first; then the objects must be the same reference (both null
        // counts) or equal by their own equals, so two distinct objects with colliding hashCodes
        // stay unequal.
        if(type == idObj.type
                && id == idObj.id){
            if(lockObj == idObj.lockObj){
                return true;
            }else if(lockObj != null
                    && idObj.lockObj != null
                    && lockObj.equals(idObj.lockObj)){
                return true;
            }
        }
        
        return false;
    }
    
    public String toString(){
        StringBuffer msg = new StringBuffer();
        String lineSep = System.getProperty("line.separator");
        String typeStr;
        switch(type){
        case LockManager.OBJECT_OBJECT:
            typeStr = "object";
            break;
        case LockManager.OBJECT_BTREE:
            typeStr = "btree";
            break;
        case LockManager.OBJECT_COLLECTION:
            typeStr = "collection";
            break;
        case LockManager.OBJECT_DOCUMENT:
            typeStr = "document";
            break;
        case LockManager.OBJECT_XMLNODE:
            typeStr = "xmlnode";
            break;
        case LockManager.OBJECT_IN_MEMROY:
            typeStr =  "in-memory";
            break;
        case LockManager.OBJECT_COL_READLALL:
            typeStr =  "col_readall";
            break;
        case LockManager.OBJECT_COL_BACKUP:
            typeStr =  "col_backup";
            break;
        case LockManager.OBJECT_UDI:
            typeStr =  "UDI";
            break;
        case LockManager.OBJECT_FTI:
            typeStr =  "FTI";
            break;
        case LockManager.OBJECT_CAI:
            typeStr =  "CAI";
            break;
        // Type codes outside the listed constants print as their decimal value.
        default:
            typeStr = new Integer(type).toString();
        }
        
        msg.append("<object>").append(lineSep)
           .append("<type>").append(typeStr).append("</type>").append(lineSep)
           .append("<id>").append(id).append("</id>").append(lineSep);
        if(lockObj != null){
            msg.append("<value>").append(lockObj).append("</value>").append(lineSep);
        }else{
            msg.append("<value>").append("null").append("</value>").append(lineSep);
        }
        msg.append("</object>").append(lineSep);
        return msg.toString();
    }
    
    public long getId(){
        return this.id;
    }
    
    public byte getType(){
        return this.type;
    }
    
    public Object getObject(){
        return this.lockObj;
    }
}
