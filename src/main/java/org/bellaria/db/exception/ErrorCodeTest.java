/*
 * Checks reflectively that every public constant of ErrorCode has a non-empty message, prints each
 * code that lacks one, and prints a pass line only when none do.
 */
package org.bellaria.db.exception;

import java.lang.reflect.Field;

public class ErrorCodeTest {
    public static void main (String[] args){
	ErrorCodeTest test = new ErrorCodeTest();
	test.run();
    }
    
    private void run(){
	try{
	    boolean noerror=true;
	    Class ec = Class.forName("org.bellaria.db.exception.ErrorCode");
	    Field[] eclist = ec.getFields();
	    for (int i=0; i<eclist.length; i++){
		Field field = eclist[i];
		// Passing null works only because every field is static, and the cast assumes each one is
		// an int.
		Integer code = (Integer)field.get(null);
		String msg = ErrorCode.getMessage(code.intValue());
		if (msg == null || msg.length() == 0) {
		    System.out.println("No message for:" + code.intValue());
		    if(noerror) noerror = false;
		}
	    }

	    if(noerror){
		System.out.println("All codes passed.");
	    }

	} catch (ClassNotFoundException e){
	    e.printStackTrace();
	}catch (IllegalAccessException e){
	    e.printStackTrace();
	}
    }
}
