/*
 * Immutable pair of ints with a mutable type tag that selects the toString format.
 */
package geometry;

/**
 * Pair of {@code int}s; {@link #toString()} uses the {@code <first second>} form when typeInt is 1.
 */
public final class IntPair
{
    public final int first;
    public final int second;
	public int typeInt;

    public IntPair(int a, int b)
    {
        // The two-argument form tags the pair with type 2, which falls to the default Object
        // toString.
        this(a, b, 2);
    }

    public IntPair(int a, int b, int type)
    {
        this.typeInt = type;
        this.first = a;
        this.second = b;
    }

    public String toString()
    {
        switch (typeInt)
		{
            default:
                return super.toString();
			case 1:
				// For example, first 3 and second 7 give <3 7>.
				return "<" + first + " " + second + ">";
        }
    }
}
