/*
 * Holds six constant int arrays of 17 entries each and no methods. Interface fields are implicitly
 * public, static and final, so any implementing class can read them by their short names. Final
 * fixes only each array reference, not its elements.
 */
package com.zaltavan.zaltavan;

public interface LookupTables
{
	final static int[] tableA = {1 , 3 , -20, 16	,
								-1 , -3 , -3, 7		,
					 			1 , 3 , -3, -23		,
								-3 , 10 , 1, 3		,	14 };
	final static int[] tableB = { 0 , 1 , 3 , -20, 16, -1,
								 0 , -3 , -3 , 7 , 1 , 3,
								 0 , -3 , -22 , 9 , 1 };
	final static int[] tableC = { -31 , -29 , -5 ,0	 , -16	, -27,
							   	   -17 ,  -22 , -29	,0 , -16 ,  -35,
							       -18  , -15  , -31 , -17  , 0 	};
	final static int[] tableD = { 0 , 1 , 0 , 3 , -20 , 16 , -1,
								 -3 , -3 , 7 , 1 , 3 , 10 , 0,
								 -27 , 2 , 11 };
	final static int[] tableE = { 0 , 0 , 5 , 0 , 15 , 10 , 3,
							       0 , 16 , -3 , 0 , 14 , 17 , 0 ,
							       1 , 15 , 0 };
	final static int[] tableF = { 0 , 11 , 16, 0, 0, 0, 0,
							       21 , -34 , 1 , 0 , 16 , 14 , -35,
							       -3 , 14 , 21 };

};
