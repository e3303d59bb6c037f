/*
 * Background thread that sleeps for a configured interval and then asks the lock manager to run
 * deadlock detection with the LOCK_YOUNGEST policy.
 */
package org.bellaria.db.lock;

import org.apache.log4j.Logger;
import org.bellaria.db.helper.AbstractDaemonThread;
import org.bellaria.db.helper.Config;


public class DeadLockDetect  extends AbstractDaemonThread{
    
    private LockManager lockManager;
    
    private final int DEFAULT_INTERVAL = 30;
    
    private int interval;
    
    private static final Logger logger 
        = Logger.getLogger(DeadLockDetect.class);
    
    public DeadLockDetect(LockManager lockManager){
        super("DeadLock Detector");
        this.lockManager = lockManager;
        // DetectInterval is read in seconds and kept in milliseconds, so the default 30 becomes
        // 30000.
        this.interval = Config.getConfig(
                "DetectInterval",DEFAULT_INTERVAL)*1000;
    }
    
    /**
     * Returns false when the interval is zero or negative, for example when DetectInterval is set
     * to 0.
     */
    public boolean checkPreconditions() {
        if(interval <= 0){
            return false;
        }
        
        return true;
    }

    /**
     * An interrupt during the sleep or detection ends this pass quietly; any other Throwable is
     * logged rather than propagated.
     */
    public void runningBody() {
        try {
            sleep(interval);
            
            lockManager.detect(LockManager.LOCK_NORUN,LockManager.LOCK_YOUNGEST);
        }catch (InterruptedException e){
            return;
        } catch (Throwable e){
            logger.error(e);
        }
    }

}
