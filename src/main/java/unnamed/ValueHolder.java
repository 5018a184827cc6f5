/*
 * Wraps one public int that starts at 0, set through the private four-argument constructor.
 */
package unnamed;

public final class ValueHolder {
	
	public int value;
	
	private ValueHolder(int first,int second,int third,int fourth) {
		this.set(first,second,third,fourth);
	}
	
	// only the second argument is stored
	public final void set(int first,int second,int third,int fourth) {
		this.value = second;
	}
	
	public ValueHolder() {
		this(0,0,0,0);
	}

}
