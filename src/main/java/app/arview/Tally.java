/*
 * A plain mutable counter that starts at zero.
 */
package app.arview;

public class Tally
{
    public int count = 0;
    
}
