/*
 * Plain mutable holder for two int values, with no behavior of its own.
 */
package unnamed;

public class IntPair
{
    public int first;
    public int second;
}
