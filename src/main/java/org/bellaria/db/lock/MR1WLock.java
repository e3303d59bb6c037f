package org.bellaria.db.lock;

import org.bellaria.db.exception.BellaRiaException;
import org.bellaria.db.exception.ErrorCode;

/**
 * Allows many readers or one writer. Readers wait while a writer holds the lock; a writer waits
 * while any reader or writer holds it.
 */
public class MR1WLock {
	   private int writeCount;
	   private int readCount;
	   private String name;

   public static final int READ  = 0;
   public static final int WRITE = 1;

   public MR1WLock() 
   {
       readCount = 0;
       writeCount = 0;
   }
   
   public MR1WLock(String name){
       this();
       this.name = name;
   }
   
   public String getName(){
       return this.name;
   }
   
   public synchronized void getLock(int mode) throws BellaRiaException
   {
	   try
	   {
		   switch (mode){
		   case READ:
			   while (writeCount>0){
				   wait();
			   }
			   
			   readCount ++;
			   break;
		   case WRITE:
			   while (writeCount >0 ||
					  readCount >0){
				   wait();
			   }
			   
			   writeCount ++;
			   break;
		   }
	   }
	   catch (InterruptedException ite)
	   {
		   // On interrupt the message is printed and the lock is not taken: the caller gets
		   // BellaRiaException 140014, as from Lock.lock.
		   System.err.println(ite.getMessage());
		   throw new BellaRiaException(ErrorCode.LOCK_INTERRUPTED, ite.getMessage());
	   }
   }
   
   public synchronized void releaseLock(int mode)
   {
	   switch (mode){
	   case READ:
		   readCount --;
		   // Every waiter wakes and rechecks its while condition before proceeding.
		   notifyAll();
		   break;
	   case WRITE:
		   writeCount --;
		   notifyAll();
		   break;
	   }
   }
}
