/*
 * Constructing an Assert throws the supplied exception whenever the condition is false.
 */
package com.dranerel.koloniigo.utils;

public class Assert {
	public Assert(boolean condition, RuntimeException exception){
		if(!condition)
			throw exception;
	}
}
