/*
 * Mutable pair of an integer key and a string value, defaulting to 0 and "".
 */
package com.handmark.mpp.data.sports;

public class SportsStat 
{
    public int key = 0;
    public String value = "";
    
    public SportsStat()
    {
    }
    
    public SportsStat(int k)
    {
        key = k;
    }
}
