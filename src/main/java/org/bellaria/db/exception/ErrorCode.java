/*
 * Defines the numeric error codes used across the database and turns any of them into readable
 * text. Each code is a public static final int, and codes are grouped into blocks by their leading
 * digits. getMessage converts a code to its decimal string and hands it to ErrorMessages, which
 * uses that string as the key into one shared resource bundle and can fill placeholders from a
 * list of arguments. If two constants had the same value, both would resolve to the same text.
 * Every lookup failure is swallowed and comes back as an empty string, never as an exception.
 */
package org.bellaria.db.exception;

import java.util.AbstractList;

/**
 * ErrorCodeTest reads every public field of this class through reflection, calling field.get(null)
 * and casting the result to Integer. Every public field must therefore stay a static int constant,
 * and each needs a message stored under its decimal value in the errors bundle, or the test
 * reports that code.
 */
public class ErrorCode{

    /************************************************************************************************************************************
     * Error Code. Note: all error codes MUST be UNIQUE because a single error message resource bundle pools all the following error codes.
     ***********************************************************************************************************************************/
    public static final int RUNTIME_ERROR_BASE                 = 100000; 

    /**
     * General runtime codes run upward from the 100000 base. The message key is simply the value
     * written out, so NO_IMPLEMENTATION is looked up as "100001", with no prefix or padding.
     */
    public static final int NO_IMPLEMENTATION                  = 100001; // for functions still not implemented yet.
    public static final int NULL_SESSION_ERROR                 = 100002; // session context is null 
    public static final int RUNTIME_IO_ERROR                   = 100003; // unknown IO error 
    public static final int PARSE_ERROR                        = 100004; // parsing error 
    public static final int INVALID_LICENSE                    = 100005; // invalid license
    public static final int TRANSFORMER_ERROR                  = 100006; // exceptions when using Transformer
    public static final int DTD_NORMALIZER_ERROR               = 100007; // exceptions when using validating-normalizing algorithmn
    public static final int INTERNAL_ERROR                     = 100008; // internal error
    /**
     * From here the block keeps numbering one by one up to SERVER_IS_RUNNING at 100019. None of
     * these lines carries an inline note, so the bundle text is the only description a caller will
     * see.
     */
    public static final int UNKNOWN_HOST_ERROR                 = 100009;
    public static final int FILE_NOT_FOUND_ERROR               = 100010;
    public static final int LICENSE_EXPIRED                    = 100011;
    public static final int VIOLATE_COLLECTION_NUMBER_LIMIT    = 100012; // collection number>licence defined
    public static final int VIOLATE_DOCUMENT_NUMBER_LIMIT      = 100013; //document number > licence defined
    public static final int OPERATION_NOT_RECOGNIZED           = 100014; 
    public static final int INVALID_INPUT_PARAM                = 100015;
    public static final int INVALID_NAME_CHARACTER             = 100016;
    public static final int DB_SERVER_SHUTDOWN                 = 100017;
    public static final int CONNECTION_FAILED                  = 100018;
    public static final int SERVER_IS_RUNNING                  = 100019;

    /**
     * No constant in this class holds 100020, 100021 or 100022. A new runtime code can take one of
     * them, but its value must first be checked against every block below, because all keys share
     * one flat bundle.
     */
    public static final int SERVICE_NOT_AVAILABLE              = 100023;
    public static final int VIOLATE_VIEWGROUP_NUMBER_LIMIT     = 100024;
    public static final int VIOLATE_VIEW_NUMBER_LIMIT          = 100025;
    public static final int DOCUMENT_INDEX_OUT_OF_BOUNDS       = 100026;
    public static final int CANT_UPDATE_IN_READ_ONLY_MODE      = 100027;
    /**
     * This is the highest runtime code, at 100028. The BTree base starts at 110000, so this block
     * still has room to grow before it reaches the next range.
     */
    public static final int FAILT_TO_START_DAEMONTHREAD        = 100028;

    /*********************************************************************************
     * BTree Error code
     *  -- 110000: BTree base error code
     ********************************************************************************/
    public static final int BTREE_ERROR_BASE              = 110000; 
    /**
     * BTree codes run 110001 to 110003, skip to 110010, and then count up one at a time to
     * NULL_BTREE_PAGE at 110031.
     */
    public static final int BTREE_BUFFER_OVERFLOW         = 110001;
    public static final int BTREE_DATA_SIZE_OVERFLOW      = 110002;
    public static final int BTREE_USE_FREEPAGE            = 110003;
    public static final int BTREE_NOT_FOUND               = 110010;
    public static final int BTREE_INVALID                 = 110011;
    public static final int BTREE_FILENUMBER_OVERFLOW     = 110012;
    public static final int BTREE_IO_ERROR                = 110013;
    public static final int BTREE_INVALID_BTREEPAGE       = 110014;
    public static final int BTREE_INVALID_DATAPAGE        = 110015;
    /**
     * Several names in this group lack the BTREE_ prefix, but their values still place them in the
     * 110000 range. Only the value decides the bundle key.
     */
    public static final int INVALID_BTREE_NAME            = 110016;
    public static final int ENTRY_ALREADY_EXIST           = 110017;
    public static final int ENTRY_NOEXIST                 = 110018;
    public static final int DATA_LENGTH_NOT_MATCH         = 110019;
    public static final int BTREE_INT_PAGE_NUMBER         = 110020;
    public static final int BTREE_LEFTMOST_PAGE_MISSING   = 110021;
    public static final int KEY_LENGTH_NOT_MATCH          = 110022;
    public static final int BTREE_ALREADY_OPENED          = 110023;
    public static final int SETTING_NODE_SIZE_TOO_BIG     = 110024;
    public static final int INVALID_CHANGE_NODE_SIZE      = 110025;
    public static final int PENDING_KEY_TYPE              = 110026;
    public static final int KEY_TYPE_MISMATCH             = 110027;
    public static final int BTREE_INVALID_CLONE_PATH      = 110028;
    public static final int BTREE_KEY_IS_NOT_ENOUGH      = 110029;
    public static final int BTREE_MINKEY_IS_LARGER_THAN_MAXKEY      = 110030;
    public static final int NULL_BTREE_PAGE              = 110031;
    /* SuperBTree */
    public static final int SUPERBTREE_HAS_TOO_MANY_LAYERS = 110101;
    /* Hyperbtree */
    public static final int HYPERBTREE_HAS_DELETED          = 110202;
    /* TrackFile */
    public static final int BTREE_TRACKFILE_IO_ERROR       = 110300;

    /**
     * Inside the BTree block, smaller sub-ranges mark their source: 1101xx for SuperBTree, 1102xx
     * for Hyperbtree and 1103xx for TrackFile. BTREE_DEBUG sits alone at 111000.
     */
    public static final int BTREE_DEBUG                    = 111000;

   /*********************************************************************************
    * Log Error code:
    *  -- 120000: LOG_ERROR_BASE
    ********************************************************************************/ 
    public static final int LOG_ERROR_BASE                 = 120000;
    /**
     * Log codes count one by one from 120001 to 120017 with no gaps. A new log code would take
     * 120018.
     */
    public static final int LOG_FILE_NOT_EXIST             = 120001;
    public static final int LOG_FILE_IO_ERROR              = 120002;
    public static final int LSN_FILE_IO_ERROR              = 120003;
    public static final int LOG_FILE_NO_RECORDS            = 120004;
    public static final int LOG_RECORD_NOT_EXIST           = 120005;
    public static final int LSN_NOT_EXIST                  = 120006;
    public static final int INVALID_LOG_RECORD             = 120007;
    public static final int LOG_RECORD_TOO_LARGE           = 120008;
    public static final int INVALID_LOG_BUFFER_SIZE        = 120009;
    public static final int INVALID_LOG_FILE_SIZE          = 120010;
    public static final int LOG_NO_FREE_SPACE              = 120011;
    public static final int LOG_BYTE_ARRAY_IS_NULL         = 120012;
    public static final int LOG_LARGE_THAN_READ_CHUNK      = 120013;
    public static final int LOG_BYTE_ARRAY_IS_ERROR        = 120014;
    public static final int LOG_UNDO_FAILED                = 120015;
    public static final int LOG_REDO_FAILED                = 120016;
    public static final int LOG_RECORD_HEADER_CANNOT_READ  = 120017;


    /*************************************************************************************
     * Lock error code start at 140000
     ************************************************************************************/
    public static final int LOCK_ERROR_BASE               = 140000;
    /**
     * No constant in this class falls in the 130000s, so lock codes follow the log block directly
     * at 140001. They count up without gaps to 140014.
     */
    public static final int LOCK_ERROR_INSTANCE_TYPE      = 140001;
    public static final int LOCK_NO_LOCKER                = 140002;
    public static final int LOCK_ERROR_MODE               = 140003;
    public static final int LOCK_NO_LOCK                  = 140004;
    public static final int LOCK_NO_LOCKABLEOBJECT        = 140005;
    public static final int LOCK_NO_UPGRADE               = 140006;
    public static final int LOCK_DEAD_LOCK                = 140007;
    public static final int LOCK_NO_GRANT                 = 140008;
    public static final int LOCK_INVALID                  = 140009;
    public static final int LOCK_NULL                     = 140010;
    public static final int LOCK_NO_HOLD                  = 140011;
    public static final int LOCK_NULL_OBJECT              = 140012;
    public static final int LOCK_PUT_ERROR                = 140013;
    public static final int LOCK_INTERRUPTED              = 140014;

   /***********************************************************************************
    * Transaction error code
    *   - start from 160000
    **********************************************************************************/
    public static final int TXN_ERROR_BASE                         = 160000;
    /**
     * Transaction codes split into hundreds inside the 160000 block: 1600xx for general
     * transaction failures, 1601xx for begin, 1602xx for commit and abort, 1603xx for checkpoint
     * and 1604xx for recovery. The general group runs from 160001 to 160015.
     */
    public static final int TXN_NOT_EXIST                          = 160001;
    public static final int TXN_NOT_SUPPORTED                      = 160002;
    public static final int TXN_NEST_NOT_SUPPORTED                 = 160003;
    public static final int TRANSACTION_LACK_PRECOMMIT             = 160004;
    public static final int TXN_TOO_MANY_IN_MEMORY                 = 160005;
    public static final int TXN_FAILED_CONF_DIR                    = 160006;
    public static final int TXN_CONFIG_LOAD_FAILED                 = 160007;
    public static final int TXN_ENV_SAVE_FAILED                    = 160008;
    public static final int TXN_AUTO_BEGIN_FAILED                  = 160009;
    public static final int TXN_AUTO_COMMIT_FAILED                 = 160010;
    public static final int TXN_AUTO_ROLLBACK_FAILED               = 160011;
    public static final int TXN_INVALID                            = 160012;
    public static final int TXNID_CONF_IO_ERROR                    = 160013;
    public static final int TXN_NON_TXN_SESSIONCONTEXT_EXIST       = 160014;
    public static final int TXN_TURN_OFF_TXN_FAILED                = 160015;
    
    /**
     * These begin-time codes take 160100 to 160102. A further begin check belongs at 160103 or
     * above to stay inside this sub-range.
     */
    public static final int ILLEGAL_FLAG_BEGIN_TXN                     = 160100;
    public static final int ILLEGAL_COMBINATION_FLAG_BEGIN_TXN         = 160101;
    public static final int MAXIMUM_ACTIVE_TXNS                        = 160102;
    /**
     * Commit, abort and undo codes share the 1602xx sub-range, 160200 to 160204.
     */
    public static final int COMMIT_FAILURE                             = 160200;
    public static final int ABORT_FAILURE                              = 160201;
    public static final int UNDO_FAILURE                               = 160202;
    public static final int RECOMMITED_FAILURE                         = 160203;
    public static final int REABORTTED_FAILURE                         = 160204;
    
    /**
     * Checkpoint codes start their own sub-range at 160300.
     */
    public static final int CHECKPOINT_OVERTIME                        = 160300;
    public static final int CHECKPOINT_FAILURE                         = 160301;
    public static final int IN_CHECKPOINT_PROCESS                      = 160302;
    
    /**
     * Recovery-in-progress opens the 1604xx sub-range and is its only entry.
     */
    public static final int IN_RECOVER_PROCESS                         = 160400;

    /*********************************************************************************
     * config file error
     *   - start from 19 0000
     ********************************************************************************/
    public static final int CONFIG_FILE_ERROR_BASE                  = 190000; 
    /**
     * Config file codes use just 190001 to 190003 of their block.
     */
    public static final int CONFIG_FILE_READ_ERROR                  = 190001;
    public static final int CONFIG_FILE_WRITE_ERROR                 = 190002;
    public static final int CONFIG_FILE_CREATE_ERROR                = 190003;


    /*********************************************************************************
     * database error code
     *   - start from 20 0000
     ********************************************************************************/
    public static final int DATABASE_ERROR_BASE                     = 200000;
    /**
     * Database codes begin at 200001. The values skip in places, so each new code needs checking
     * against its neighbours, not just appending the next number.
     */
    public static final int COLLECTION_NOT_FOUND                    = 200001;
    public static final int COLLECTION_ALREADY_EXIST                = 200002;
    public static final int DATABASE_IO_ERROR                       = 200003;
    public static final int DATABASE_OPERATIONAL_ERROR              = 200004;
    public static final int DATABASE_INVALID_LOCATION               = 200005;
    public static final int DATABASE_ALREADY_EXISTS                 = 200006;
    public static final int DATABASE_NOT_FOUND                      = 200007;
    /**
     * The value jumps from 200007 to 200012, so no constant here holds 200008 to 200011.
     */
    public static final int BELLARIA_HOME_NOT_DEFINED                 = 200012;

    /**
     * 200013 and 200014 follow BELLARIA_HOME_NOT_DEFINED without a gap.
     */
    public static final int DATABASE_INTERNAL_ERROR                 = 200013;
    public static final int COLLECTION_NAME_IS_NULL                 = 200014;

    /**
     * 200015 and 200016 are skipped before the session-related codes.
     */
    public static final int GET_ALL_SESSION_ID_FAILED               = 200017;
    public static final int KILL_SESSION_FAILED                     = 200018;

    /**
     * 200019 follows with no gap. 200020 is then skipped before DATABASE_METADATA_LOAD_FAILED.
     */
    public static final int INVALID_DATABASE                        = 200019;

    /**
     * From 200021 the values count up one by one, except that 200030 is skipped between the
     * shutdown timeout and shutdown mode codes.
     */
    public static final int DATABASE_METADATA_LOAD_FAILED           = 200021;
    public static final int CLOSE_SESSION_FAILED                    = 200022;
    public static final int DATABASE_RESERVED_COL_NAME              = 200023;
    public static final int DATABASE_COL_DELETE_FAILED              = 200024;
    public static final int DATABASE_DROP_ERROR                     = 200025;
    public static final int DATABASE_METADATA_INDEX_LOAD_FAILED     = 200026;
    public static final int DATABASE_METADATA_WRITE_FAILED          = 200027;
    public static final int DATABASE_METADATA_INDEX_WRITE_FAILED    = 200028;
    public static final int DATABASE_NORMAL_SHUTDOWN_TIMEOUT        = 200029;
    public static final int DATABASE_INVALID_SHUTDOWN_MODE          = 200031;
    public static final int DATABASE_CREATE_COLLECTION_FAILED       = 200032;
    public static final int DATABASE_DELETE_COLLECTION_FAILED       = 200033;
    public static final int DATABASE_PROPERTY_NOT_FOUND             = 200034;
    public static final int DATABASE_RESOURCE_NOT_FOUND             = 200035;
    public static final int DATABASE_NO_EMPTY_PROPERTY              = 200036;
    public static final int DATABASE_ACL_NOT_ATTACHED               = 200037;
    public static final int DATABASE_SYS_PROPERTY_CANNOT_MODIFY     = 200038;
    public static final int DATABASE_RENAME_COLLECTION_FAILED       = 200039;
    public static final int SCHEMA_NAME_IS_NULL                     = 200040;
    public static final int DATABASE_ACL_ALREADY_ATTACHED           = 200041;
    public static final int DATABASE_CANNOT_MOVE_TO_CHILD_COLLECTION  = 200042;
    public static final int DATABASE_METADATA_RETRIEVAL_FAILED      = 200043;
    public static final int PUT_INTO_CACHE_ERROR                    = 200044;
    public static final int REMOVE_FROM_CACHE_ERROR                 = 200045;
    public static final int GET_FROM_CACHE_ERROR                    = 200046;
    public static final int CONTAIN_KEY_IN_CACHE_ERROR              = 200047;
    public static final int DATABASE_EXTEND_COL_DIR_FAILED          = 200048;
    public static final int LIST_COLLECTION_DIRS_FAILED             = 200049;
    /**
     * DATABASE_IS_READONLY holds 250000, well above the 2000xx values around it. Its bundle key is
     * therefore "250000", and database codes added at 200050 and up will not collide with it.
     */
    public static final int DATABASE_IS_READONLY                    = 250000;


    /*********************************************************************************
     * backup error code
     *   - start from 34 0000
     ********************************************************************************/
    public static final int BACKUP_ERROR_BASE                     = 340000;
    /**
     * Backup codes mostly step by ten from 340010 to 340300, with a few at fives such as 340015
     * and 340215. This leaves gaps for related codes to slot in beside the ones they extend.
     */
    public static final int DATABASE_BACKUP_FAILED                = 340010;
    /**
     * SQE_BACKUP_FAILED sits at 340015, five above DATABASE_BACKUP_FAILED. The restore block below
     * uses the same pairing.
     */
    public static final int SQE_BACKUP_FAILED                     = 340015;
    public static final int BACKUP_DIR_IS_NULL                    = 340020;
    public static final int BACKUP_ALREADY_EXISTS                 = 340030;
    public static final int BACKUP_FILE_COPY_ERROR                = 340050;
    public static final int BACKUP_INVALID_NAME                   = 340060;
    public static final int BACKUP_IN_PROCESS                     = 340070;
    public static final int DELETE_BACKUP_FAILED                  = 340100;
    public static final int BACKUP_LIST_FAILED                    = 340110;
    public static final int BACKUP_INCONSISTENTSTATE              = 340120;
    /**
     * From here the values climb in bigger steps: 340200 and up, ending at BACKUP_NOT_EXIST at
     * 340300.
     */
    public static final int BACKUP_DISABLED                       = 340200;
    public static final int BACKUP_CONTROL_FILE_NOT_FOUND         = 340210;
    public static final int BACKUP_CONTROL_FILE_READ_FAILED       = 340215;
    public static final int BACKUP_LONG_TXN_FOUND                 = 340220;
    public static final int BACKUP_DEST_EXIST                     = 340230;
    public static final int BACKUP_MOVE_COPY_FAILED               = 340240;
    public static final int BACKUP_MOVE_DELETE_FAILED             = 340250;
    public static final int BACKUP_RENAME_FAILED                  = 340260;
    public static final int BACKUP_LAST_BACKUP_NOT_FOUND          = 340270;
    public static final int BACKUP_DATA_NOT_CHANGED               = 340280;
    public static final int BACKUP_DATA_ONLY_REMOVED              = 340290;
    public static final int BACKUP_NOT_EXIST                      = 340300;

    /*********************************************************************************
     * archive error code
     *   - start from 35 0000
     ********************************************************************************/
    public static final int ARCHIVE_ERROR_BASE = 350000;
    /**
     * Archive codes step by ten, from 350010 to 350050.
     */
    public static final int ARCHIVE_ERROR_LOG_INFO = 350010;
    public static final int ARCHIVE_DIR_IS_NULL = 350020;
    public static final int ARCHIVE_FILE_WRITE_ERROR = 350030;
    public static final int ARCHIVE_CONTROL_FILE_NOT_FOUND = 350040;
    public static final int ARCHIVE_LESS_THAN_CURRENT = 350050;

    /*********************************************************************************
     * restore error code
     *   - start from 36 0000
     ********************************************************************************/
    public static final int RESTORE_ERROR_BASE = 360000;
    /**
     * Restore codes step by ten, except SQE_RESTORE_FAILED at 360021, which sits just after
     * DATABASE_RESTORE_FAILED at 360020.
     */
    public static final int RESTORE_FILE_COPY_ERROR = 360010;
    public static final int DATABASE_RESTORE_FAILED = 360020;
    public static final int SQE_RESTORE_FAILED = 360021;
    public static final int RESTORE_DIR_IS_NULL = 360030;
    public static final int RESTORE_MUST_IN_SEQUENCE = 360040;
    public static final int RESTORE_MUST_BASE_ON_FULL_BACKUP = 360050;
    
    /*********************************************************************************
     * recover error code
     *   - start from 37 0000
     ********************************************************************************/
    public static final int RECOVER_ERROR_BASE = 370000;
    /**
     * The recover block holds a single code, 370010.
     */
    public static final int SQE_RECOVER_FAILED = 370010;


    /*********************************************************************************
     * Scheduler error code
     *   - start from 38 0000
     ********************************************************************************/
    public static final int SCHEDULER_ERROR_BASE              = 380000;
    /**
     * Scheduler codes count one by one from 380001 to 380005.
     */
    public static final int SCHEDULER_NAME_NOT_EXIST          = 380001;
    public static final int SCHEDULER_NAME_EXIST              = 380002;
    public static final int SCHEDULER_INVALID_TASK            = 380003;
    public static final int SCHEDULER_INVALID_TRIGGER         = 380004;
    public static final int SCHEDULER_MANAGER_INIT_ERROR      = 380005;

    /*********************************************************************************
     * Index error code
     *   - start from 40 0000
     ********************************************************************************/
    public static final int INDEX_ERROR_BASE = 400000;
    /**
     * Index codes count one by one with no gaps from 400001 to 400037. A new index code would take
     * 400038.
     */
    public static final int INDEX_NAME_ALREADY_EXISTS = 400001;
    public static final int INDEX_PATH_ALREADY_EXISTS = 400002;
    public static final int INVALID_INDEX_TYPE = 400003;
    public static final int INVALID_INDEX_NAME = 400004;
    public static final int INDEX_IS_NULL = 400005;
    public static final int INDEX_NAME_IS_NULL = 400006;
    public static final int INVALID_INDEX_PATH = 400007;
    public static final int INDEX_NULLKEY_EXIST = 400008;
    public static final int INDEX_KEY_EXIST_IN_INSERT = 400009;
    public static final int INDEX_KEY_NOT_EXIST = 400010;
    public static final int INDEX_NOT_FOUND = 400011;
    public static final int INDEX_LOOKUP_ERROR = 400012;
    public static final int INDEX_IO_ERROR = 400013;
    public static final int INDEX_DBM_OPEN_FAILED = 400014;
    public static final int INDEX_DBM_RESTORE_ERROR = 400015;
    public static final int INDEX_TTREE_LOOKUP_FAILED = 400016;
    public static final int INDEX_TTREE_STORE_FAILED = 400017;
    public static final int INDEX_TTREE_DELETE_FAILED = 400018;
    public static final int INDEX_TTREEMAP_LOOKUP_FAILED = 400019;
    public static final int INDEX_TTREEMAP_FIRSTKEY_FAILED = 400020;
    public static final int INDEX_TTREEMAP_LASTKEY_FAILED = 400021;
    public static final int INDEX_TTREEMAP_STORE_FAILED = 400022;
    public static final int INDEX_CLOSE_ERROR = 400023;
    public static final int INDEX_DEFRAG_FAILED = 400024;
    public static final int INDEX_STORE_FAILED = 400025;
    public static final int INDEX_METADATA_UPDATE_FAILED = 400026;
    public static final int INDEX_OPEN_ERROR = 400027;
    public static final int INDEX_KEY_TYPE_ERROR = 400028;
    public static final int INDEX_FULLTEXT_METADATA_IO_ERROR = 400029;
    public static final int INDEX_KEY_TYPE_VALUE_NOT_MATCH = 400030;
    public static final int INDEX_FULLTEXT_NOT_FOUND = 400031;
    public static final int INDEX_FULLTEXT_ANALYZER_NOT_FOUND = 400032;
    public static final int INDEX_FULLTEXT_ANALYZER_NAME_ALREADY_EXIST = 400033;
    public static final int INDEX_FULLTEXT_ANALYZER_CREATION_ERR = 400034;
    public static final int INDEX_FULLTEXT_ANALYZER_CONFIG_ERR = 400035;
    public static final int INDEX_FULLTEXT_WRONG_ANALYZER_TYPE = 400036;
    public static final int INDEX_FULLTEXT_ANALYZER_NAME_NOT_FOUND = 400037;

    /*********************************************************************************
     * Data type convertion error code
     *   - start from 92 0000
     ********************************************************************************/
    public static final int CONVERTER_ERROR_BASE                    = 920000;
    /**
     * Converter codes jump to the 920000 block and use 920001 to 920003.
     */
    public static final int CONVERTER_BYTE_ARRAY_NO_CONVERTER       = 920001;
    public static final int CONVERTER_ENCODING_ERROR                = 920002;
    public static final int CONVERTER_DECODING_ERROR                = 920003;

    /*********************************************************************************
     * Static Methods
     ********************************************************************************/
    public static final String getMessage(int errorCode) {
        // The result is the bundle text stored under the code, or an empty string if the bundle
        // cannot be loaded, the key is absent, or anything else throws. A caller cannot tell a
        // missing message from one that is empty.
        String message;
        // For example, 100004 becomes the key "100004". The bundle entries must be written the
        // same way.
        String errorCodeStr = Integer.toString(errorCode);
        try{
            // getInstance loads the bundle on first use and declares Exception. If loading fails,
            // the catch below returns an empty string, and the next call tries the load again.
            ErrorMessages errorMessages = ErrorMessages.getInstance();
            message = errorMessages.getMessage(errorCodeStr);
        }
        catch(Exception e){
            // Catching Exception also covers MissingResourceException for a code with no bundle
            // entry.
            message = "";
        }
        return message;
    }

    /**
     * Fills the code's message pattern with the list elements through MessageFormat: element 0
     * replaces {0}, element 1 replaces {1}, and so on. For example, a pattern "Index {0} not
     * found" with the list ["idx1"] yields "Index idx1 not found".
     */
    public static final String getMessage(int errorCode, AbstractList params) {
        String message;
        String errorCodeStr = Integer.toString(errorCode);
        try{
            ErrorMessages errorMessages = ErrorMessages.getInstance();
            // Each element must be a String, because ErrorMessages casts it. A non-String element,
            // a null list or a malformed pattern throws inside this try and ends up as an empty
            // string. An empty list returns the raw pattern unformatted, so its braces and quotes
            // appear as written.
            message = errorMessages.getMessage(errorCodeStr, params);
        }
        catch(Exception e){
            // Any failure here gives the same empty result as a missing key.
            message = "";
        }
        return message;
    }
}
