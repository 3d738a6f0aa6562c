/*
 * Four constants, ONE to FOUR, giving how many plots make a group.
 */
package com.evlarix.kdsmart.scoring;

public enum PlotsPerGroup { 
    ONE, 
    TWO, 
    THREE, 
    FOUR 
}
